// Stand-in for the ad service's request (com.google.ads.AdRequest), which is not rebuilt here.
// It carries nothing.
package com.google.ads;

/**
 * The library's AdRequest also takes keywords.
 */
public final class AdRequest {
    public AdRequest() {
    }
}

// Part of the licence-server stand-in: the answer of a licence check.
package com.android.vending.licensing;

/**
 * The library's callback also has applicationError.
 */
public interface LicenseCheckerCallback {
    /**
     * The licence server allows this app.
     */
    void allow();

    /**
     * The licence server refuses this app.
     */
    void dontAllow();
}

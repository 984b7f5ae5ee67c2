// Stand-in for the licence server. It ALWAYS refuses: every check calls dontAllow() and never
// allow(). There is no key and no way to make it pass.
package com.android.vending.licensing;

import android.content.Context;

/**
 * The library's constructor also takes a policy and a public key.
 */
public final class LicenseChecker {
    /**
     * The context is taken as a real checker would take it, and not used.
     */
    public LicenseChecker(Context context) {
    }

    /**
     * Answers at once, on the calling thread, with a refusal.
     */
    public final void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }
}

/*
 * Checks that the Google Play services package is installed and enabled, which alerts depend on; a
 * missing package counts as false.
 */
package com.galrovia.maghaven;

import android.content.Context;
import android.content.pm.PackageManager;

/** What the phone can do for the app. */
final class App {

    private App() {}

    /** Alerts come through Google Play services: it must be installed and enabled. */
    static boolean canAlert(Context c) {
        try {
            return c.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

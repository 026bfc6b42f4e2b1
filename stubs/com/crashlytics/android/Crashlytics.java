/*
 * Stand-in for the Crashlytics crash-reporting service, which no registry serves in a version
 * that has start(Context). It lets the application start and reports nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}

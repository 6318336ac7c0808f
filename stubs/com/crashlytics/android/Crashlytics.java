package com.crashlytics.android;

import com.jalvadex.log.Log;

/**
 * Stand-in for Crashlytics' crash reporter, which is not served: it reports to the app's log
 * instead of to Crashlytics' servers.
 */
public class Crashlytics {

    public static void setString(String key, String value) {
        Log.i("crashlytics: " + key + " = " + value);
    }

    public static void logException(Throwable throwable) {
        Log.e(Log.tag, "crashlytics: exception", throwable);
    }
}

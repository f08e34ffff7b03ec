/*
 * Stand-in for Crashlytics (crash reporting), which no registry serves: it keeps the custom keys
 * the app sets in memory and reports nothing anywhere.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, String> keys = new HashMap<>();

    public static void setString(String key, String value) {
        // Kept in memory only; real Crashlytics attaches these keys to crash reports.
        keys.put(key, value);
    }
}

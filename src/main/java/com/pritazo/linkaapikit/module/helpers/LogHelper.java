/*
 * Passes tag and message straight to Android's Log, at error or info level.
 */
package com.pritazo.linkaapikit.module.helpers;

import android.util.Log;

public class LogHelper {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}

/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.helpers;

import android.util.Log;

public class LogHelper {
    static final String TAG = "taflib";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logx(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}

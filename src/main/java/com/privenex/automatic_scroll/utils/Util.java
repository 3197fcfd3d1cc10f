/*
 * True on API 19 and up.
 */
package com.privenex.automatic_scroll.utils;

import android.os.Build;

public class Util {
    public static boolean isFromKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

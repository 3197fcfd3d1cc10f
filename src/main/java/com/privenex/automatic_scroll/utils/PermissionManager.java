/*
 * Asks the system whether the app may draw overlays, which the widget's window needs.
 */
package com.privenex.automatic_scroll.utils;

import android.provider.Settings;

import com.privenex.automatic_scroll.App;

public class PermissionManager {
    public static boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(App.i());
    }
}

/*
 * Answers whether both start conditions hold, checking the overlay permission first; these are the
 * same two that MainActivity checks in onResume.
 */
package com.privenex.automatic_scroll.utils;

import com.privenex.automatic_scroll.server.ServerManager;

public class FeatureUtil {
    /* The overlay permission, and the accessibility service enabled. */
    public static boolean hasStartConditions() {
        return PermissionManager.hasOverlayPermission() && ServerManager.isAccessibilityServiceEnabled();
    }
}

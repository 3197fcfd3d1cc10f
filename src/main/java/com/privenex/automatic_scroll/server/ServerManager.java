/*
 * Tells whether the system lists AppAccessibilityService among the enabled accessibility services,
 * and shows the accessibility error toast. The tests show that toast when the service is enabled
 * but not connected.
 */
package com.privenex.automatic_scroll.server;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.privenex.automatic_scroll.App;
import com.privenex.automatic_scroll.R;
import com.privenex.taflib.helpers.MsgHelper;

public class ServerManager {
    /* AppAccessibilityService is named in the enabled accessibility services. */
    public static boolean isAccessibilityServiceEnabled() {
        String enabled = Settings.Secure.getString(App.i().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(App.i(), AppAccessibilityService.class);
        // The setting is a colon-separated list of flattened component names, and null when none
        // is enabled. A name that does not parse gives null, which never equals the service.
        for (String name : TextUtils.split(enabled == null ? "" : enabled, ":")) {
            if (service.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }

    public static void alertAccessibilityError(Context context) {
        MsgHelper.toastSlow(context, R.string.msg_error_accessibility);
    }
}

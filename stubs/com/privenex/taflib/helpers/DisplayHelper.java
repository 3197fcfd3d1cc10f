/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

public class DisplayHelper {
    public static boolean isScreenOn(Context context) {
        return context.getSystemService(PowerManager.class).isInteractive();
    }

    /* The display's rotation in degrees: 0, 90, 180 or 270. */
    public static int getScreenOrientationAngle(Context context) {
        return context.getSystemService(WindowManager.class).getDefaultDisplay().getRotation() * 90;
    }
}

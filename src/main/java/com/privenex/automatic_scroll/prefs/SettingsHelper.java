/*
 * Reads the user's settings by key through PrefBase, giving each one a type and a default. Numbers
 * are kept as strings and turned into ints when read. The start position is not stored; it is
 * worked out from the current display on each call.
 */
package com.privenex.automatic_scroll.prefs;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.privenex.automatic_scroll.tafscroll.eventor.Eventor;
import com.privenex.taflib.helpers.PrefBase;

/* The settings; each getter's default is the one that res/xml/settings.xml shows. */
public class SettingsHelper extends PrefBase {
    /**
     * Written from the notification permission answer; no getter here reads it.
     */
    public static final String KEY_PREF_NOTIFICATION_GRANTED = "notificationGranted";
    public static final String KEY_PREF_LANGUAGE = "language";
    public static final String KEY_PREF_PAGING_DELAY = "pagingDelay";
    public static final String KEY_PREF_SPEED_LEVEL = "speedLevel";
    public static final String KEY_PREF_SCROLL_SPEED = "scrollSpeed";
    public static final String KEY_PREF_PAGING_MODE = "pagingMode";
    public static final String KEY_PREF_INFINITE_PAGING = "infinitePaging";
    public static final String KEY_PREF_SCROLL_TECHNIQUE = "scrollTechnique";
    public static final String KEY_PREF_SCROLL_TIMEOUT = "scrollTimeout";
    public static final String KEY_PREF_REVERSE_SCROLL_DIRECTION = "reverseScrollDirection";

    final Context mContext;

    public SettingsHelper(Context context) {
        super(context);
        mContext = context;
    }

    /* Pixels a second. */
    public int getScrollSpeed() {
        // A continuous step of 500 ms moves half this many pixels: the default 200 gives 100.
        return getIntString(KEY_PREF_SCROLL_SPEED, "200");
    }

    /* Seconds. */
    public int getPagingDelay() {
        return getIntString(KEY_PREF_PAGING_DELAY, "3");
    }

    public Eventor.PagingMode getPagingMode() {
        // The stored text must be the name of a PagingMode constant, NONE or PAGE; Enum.valueOf
        // throws IllegalArgumentException for any other text.
        return Eventor.PagingMode.valueOf(getString(KEY_PREF_PAGING_MODE, "NONE"));
    }

    public boolean getInfinitePaging() {
        return getBoolean(KEY_PREF_INFINITE_PAGING, false);
    }

    /* Seconds, 0 for none. */
    public int getScrollTimeout() {
        return getIntString(KEY_PREF_SCROLL_TIMEOUT, "0");
    }

    /* The centre of the screen. */
    public Point getScrollStartPos() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Recomputed on each call, so after a rotation it follows the new size: 320x470 gives
        // (160, 235), and 470x320 gives (235, 160).
        return new Point(metrics.widthPixels / 2, metrics.heightPixels / 2);
    }

    public boolean getReverseScrollDirection() {
        return getBoolean(KEY_PREF_REVERSE_SCROLL_DIRECTION, false);
    }

    /* "1" or "2" fingers, "0" for the default. */
    public String getScrollTechnique() {
        return getString(KEY_PREF_SCROLL_TECHNIQUE, "0");
    }

    /* Empty for the system's. */
    public String getLanguage() {
        return getString(KEY_PREF_LANGUAGE, "");
    }

    public void setNotificationGranted(boolean granted) {
        setBoolean(KEY_PREF_NOTIFICATION_GRANTED, granted);
    }
}

/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.helpers;

import android.content.Context;

public class ResHelper {
    public static String getResString(Context context, int resId) {
        return context.getString(resId);
    }
}

/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MsgHelper {
    /* A long toast, shown on the main thread whatever thread calls. */
    public static void toastSlow(Context context, String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
    }

    public static void toastSlow(Context context, int resId) {
        toastSlow(context, context.getString(resId));
    }
}

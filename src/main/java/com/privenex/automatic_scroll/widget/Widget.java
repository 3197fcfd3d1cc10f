/*
 * Adds a small overlay window whose buttons call AppService's static actions, and removes it
 * again. show and hide set mShowing at once on the caller's thread and post the window work to the
 * main looper. Calls from any thread therefore run in the order made, so a hide after a show
 * removes the view that show added.
 */
package com.privenex.automatic_scroll.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.privenex.automatic_scroll.App;
import com.privenex.automatic_scroll.R;
import com.privenex.automatic_scroll.server.AppService;

/* The floating widget: an overlay with Up, Down, Pause and Close while scrolling is activated. */
public class Widget {
    static Widget sInstance;

    final Context mContext;
    final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set before the post, so isShowing answers at once on any thread while the window work is
     * still queued.
     */
    volatile boolean mShowing;
    View mView;

    Widget(Context context) {
        mContext = context;
    }

    /* One for the running application. */
    public static synchronized Widget i() {
        if (sInstance == null || sInstance.mContext != App.i())
            sInstance = new Widget(App.i());
        return sInstance;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /* Any thread; the window is added on the main thread. */
    public void show() {
        mShowing = true;
        mUiHandler.post(() -> {
            // With a null root, the window's layout comes from the LayoutParams given to addView
            // below.
            mView = LayoutInflater.from(mContext).inflate(R.layout.widget, null);
            mView.findViewById(R.id.up).setOnClickListener(v -> AppService.scrollUpAction());
            mView.findViewById(R.id.down).setOnClickListener(v -> AppService.scrollDownAction());
            mView.findViewById(R.id.pause).setOnClickListener(v -> AppService.stopScrollingAction());
            mView.findViewById(R.id.close).setOnClickListener(v -> AppService.stopGlobalActivationAction());
            // TYPE_APPLICATION_OVERLAY needs the overlay permission; FLAG_NOT_FOCUSABLE leaves key
            // input with the window beneath.
            mContext.getSystemService(WindowManager.class).addView(mView, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        });
    }

    public void hide() {
        mShowing = false;
        mUiHandler.post(() -> {
            mContext.getSystemService(WindowManager.class).removeView(mView);
            mView = null;
        });
    }
}

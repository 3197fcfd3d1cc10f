/*
 * Keeps the service's four state flags (started, activated, scrolling and globalActivation) in a
 * private preferences file of their own. Each getter reads the file, so every reader sees the last
 * committed value. resetRemoteFlags clears them all, but first copies started into a Flags object
 * that recovery reads through savedFlags.
 */
package com.privenex.automatic_scroll.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.privenex.automatic_scroll.App;

/* The service's flags, in SharedPreferences of their own so that they outlive the process. */
public class ServerFlags {
    static ServerFlags sInstance;

    /* The flags as they were before resetRemoteFlags: what recovery reads. */
    public static class Flags {
        public boolean started;
    }

    final Context mContext;
    final SharedPreferences mPrefs;
    /**
     * Only started is copied; it holds the value from the last resetRemoteFlags, and false before
     * any call.
     */
    final Flags mSaved = new Flags();

    ServerFlags(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("serverFlags", Context.MODE_PRIVATE);
    }

    /* One for the running application. */
    public static synchronized ServerFlags i() {
        // Rebuilt when App.i() is a different Application object, so the preferences come from the
        // current one.
        if (sInstance == null || sInstance.mContext != App.i())
            sInstance = new ServerFlags(App.i());
        return sInstance;
    }

    public boolean started() {
        return mPrefs.getBoolean("started", false);
    }

    public boolean activated() {
        return mPrefs.getBoolean("activated", false);
    }

    public boolean scrolling() {
        return mPrefs.getBoolean("scrolling", false);
    }

    public boolean globalActivation() {
        return mPrefs.getBoolean("globalActivation", false);
    }

    public void setStarted(boolean value) {
        // commit writes before it returns, so the flag is on disk even if the process dies right
        // after; the other setters do the same.
        mPrefs.edit().putBoolean("started", value).commit();
    }

    public void setActivated(boolean value) {
        mPrefs.edit().putBoolean("activated", value).commit();
    }

    public void setScrolling(boolean value) {
        mPrefs.edit().putBoolean("scrolling", value).commit();
    }

    public void setGlobalActivation(boolean value) {
        mPrefs.edit().putBoolean("globalActivation", value).commit();
    }

    /* Keeps a copy of the flags for savedFlags(), then clears them. */
    public void resetRemoteFlags() {
        mSaved.started = started();
        // clear removes every key in the file, so all four getters read false afterward.
        mPrefs.edit().clear().commit();
    }

    public Flags savedFlags() {
        return mSaved;
    }
}

/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/* Settings over the default SharedPreferences, the ones that PreferenceActivity writes. */
public class PrefBase {
    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    protected final SharedPreferences mPrefs;
    private final List<PrefsListener> mListeners = new CopyOnWriteArrayList<>();
    // Kept in a field: SharedPreferences holds its listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener = (prefs, key) -> {
        for (PrefsListener listener : mListeners)
            listener.onPrefChanged(key);
    };

    public PrefBase(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    public void addPrefsListener(PrefsListener listener) {
        mListeners.add(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    protected String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    /* List preferences store their numbers as strings. */
    protected int getIntString(String key, String defValue) {
        return Integer.parseInt(getString(key, defValue));
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    protected void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}

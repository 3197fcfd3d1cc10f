/*
 * Keeps the Application object and one SettingsHelper in static fields from onCreate on, so static
 * helpers elsewhere reach a Context and the settings without being handed one. getLocalizedContext
 * builds on both to give resources in the chosen language.
 */
package com.privenex.automatic_scroll;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.privenex.automatic_scroll.prefs.SettingsHelper;

import java.util.Locale;

/* The Application: holds the settings, and gives a context to the classes that have none. */
public class App extends Application {
    static App sInstance;
    static SettingsHelper sSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static fields start as null, so i() and settings() return null until this onCreate has
        // run.
        sInstance = this;
        sSettings = new SettingsHelper(this);
    }

    public static App i() {
        return sInstance;
    }

    public static SettingsHelper settings() {
        return sSettings;
    }

    /* The application context in the language of the language setting, the system's when it is empty. */
    public static Context getLocalizedContext() {
        String language = settings().getLanguage();
        if (language.isEmpty())
            return sInstance;
        // A copy of the current configuration, so setting its locale leaves the application's own
        // resources untouched; language "fr" gives a context whose resources resolve for
        // Locale("fr").
        Configuration config = new Configuration(sInstance.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return sInstance.createConfigurationContext(config);
    }
}

package com.beltetro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the language picked in the settings ("en" or "am") in its own preferences file and
 * applies it to the resources, so every screen inflated afterwards is in that language.
 */
public class LocaleManager {
    private static final String PREF_NAME = "beltetro_locale";
    private static final String LANGUAGE = "language";

    /**
     * Stores the language and applies it at once to the context's resources and the
     * application's.
     */
    public static Context setNewLocale(Context context, String language) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(LANGUAGE, language).apply();
        return updateResources(context, language);
    }

    /**
     * Applies the stored language, if one was picked, to the context's resources and the
     * application's; without one the device language stays. Returns the same context, so it can
     * be used in attachBaseContext as well as before setContentView.
     */
    public static Context setLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String language = prefs.getString(LANGUAGE, null);
        if (language == null) {
            return context;
        }
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        updateConfiguration(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateConfiguration(appContext.getResources(), locale);
        }
        return context;
    }

    private static void updateConfiguration(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

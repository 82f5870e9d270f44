package game;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import game.base.MyApplication;

import java.util.Locale;

public class LocaleUtils {

    /**
     * Wrap the given Context with the user's stored locale.
     * On Android N+, creates a new Context via configuration.
     * On older versions, updates the context's resources configuration directly.
     */
    public static Context wrapContext(Context baseContext) {
        // On N and later a new Context is returned, so callers must use the return value. Below N
        // the given context is changed in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return applyStoredLocale(baseContext);
        } else {
            updateLocale(baseContext);
            return baseContext;
        }
    }

    /**
     * Set the application-wide locale to the given Locale.
     * Updates resources, configuration, and persists the locale choice.
     */
    public static void setAppLocale(Locale locale) {
        Context appContext = MyApplication.instance;
        Resources res = appContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // This changes the shared Configuration object before updateConfiguration applies it to
        // the application resources.
        conf.setLocale(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocales(new LocaleList(locale));
            appContext.createConfigurationContext(conf);
        }

        res.updateConfiguration(conf, dm);
        // The locale is saved before the restart so that wrapContext picks it up in the new
        // process.
        saveLocale(locale);
        AppUtils.restartApp();
    }

    /** Create a wrapped context for Android N+ with the stored locale applied. */
    private static Context applyStoredLocale(Context baseContext) {
        Configuration conf = baseContext.getResources().getConfiguration();
        Locale prefLocale = getContextLocale(baseContext);
        String storedLanguage = PreferenceUtils.getSharedString(baseContext, "locale_language", "", null);
        String storedCountry = PreferenceUtils.getSharedString(baseContext, "locale_country", "", null);

        // Language and any stored country are compared. A stored "en"/"GB" over an active en_US
        // gives en_GB, and a stored "en" with no country keeps en_US.
        if (!TextUtils.isEmpty(storedLanguage) && !isSameLanguage(prefLocale, storedLanguage, storedCountry)) {
            prefLocale = new Locale(storedLanguage, storedCountry);
        }

        conf.setLocale(prefLocale);
        conf.setLocales(new LocaleList(prefLocale));
        return baseContext.createConfigurationContext(conf);
    }

    /** Get the current locale from context configuration. */
    public static Locale getContextLocale(Context baseContext) {
        Configuration conf = baseContext.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the first entry of the locale list is used.
            return conf.getLocales().get(0);
        }
        return conf.locale;
    }

    /** Get the user's stored locale preference from SharedPreferences, falling back to system default. */
    public static Locale getStoredLocale() {
        // Each part falls back on its own to the current locale. A stored language with no stored
        // country therefore gets the current country.
        Locale defaultLocale = getContextLocale(MyApplication.instance);
        String language = PreferenceUtils.getSharedString(MyApplication.instance, "locale_language",
                defaultLocale.getLanguage(), null);
        String country = PreferenceUtils.getSharedString(MyApplication.instance, "locale_country",
                defaultLocale.getCountry(), null);
        return new Locale(language, country);
    }

    /**
     * Check whether the locale's language equals the given language, and its country the given
     * country if there is one.
     */
    public static boolean isSameLanguage(Locale locale, String language, String country) {
        // An empty country matches any country.
        return locale.getLanguage().equals(language) && (TextUtils.isEmpty(country) || locale.getCountry().equals(country));
    }

    /** Check if the given language/country matches the current active locale. */
    public static boolean isCurrentLocale(String language, String country) {
        String stored = PreferenceUtils.getSharedString(MyApplication.instance, "locale_language", "", null);
        // A stored language takes priority over the active locale. Both language and country must
        // then match exactly.
        if (!TextUtils.isEmpty(stored)) {
            String storedCountry = PreferenceUtils.getSharedString(MyApplication.instance, "locale_country", "", null);
            return language.equals(stored) && country.equals(storedCountry);
        }
        Locale current = getContextLocale(MyApplication.instance);
        String currentLang = current.getLanguage();
        String currentCountry = current.getCountry();
        return currentLang.equals(language) && currentCountry.equals(country);
    }

    /** Persist the given locale to SharedPreferences. */
    public static void saveLocale(Locale locale) {
        PreferenceUtils.putSharedString(MyApplication.instance, "locale_language", locale.getLanguage(), null);
        PreferenceUtils.putSharedString(MyApplication.instance, "locale_country", locale.getCountry(), null);
    }

    /**
     * Update the context's config/resources to use the stored locale.
     * Used on versions before Android N.
     */
    public static void updateLocale(Context context) {
        Locale prefLocale = getContextLocale(context);
        String storedLanguage = PreferenceUtils.getSharedString(context, "locale_language", "", null);
        String storedCountry = PreferenceUtils.getSharedString(context, "locale_country", "", null);
        Locale targetLocale = prefLocale;

        // Same rule as applyStoredLocale: a matching language, and country if one is stored, keep
        // the current locale.
        if (!TextUtils.isEmpty(storedLanguage) && !isSameLanguage(prefLocale, storedLanguage, storedCountry)) {
            targetLocale = new Locale(storedLanguage, storedCountry);
        }

        Configuration conf = context.getResources().getConfiguration();
        conf.setLocale(targetLocale);
        Resources resources = context.getResources();
        resources.updateConfiguration(conf, resources.getDisplayMetrics());
    }
}

// Stand-in for EasyPrefs' Prefs (not served): static access to the app's default preferences.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Just edit and getString; the real class has more getters.
 */
public final class Prefs {
    private static SharedPreferences preferences;

    private Prefs() {
    }

    public static void initPrefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}

// Stand-in for the secure storage library's SecurePreferences (not served): the same static calls,
// kept in a private SharedPreferences file.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;

public final class SecurePreferences {
    private static final String FILE = "SecurePreferences";

    private SecurePreferences() {
    }

    public static void setValue(Context context, String key, String value) {
        // Stored as plain text; the real library encrypts values.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }
}

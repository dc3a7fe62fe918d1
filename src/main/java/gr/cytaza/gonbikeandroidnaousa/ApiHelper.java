package gr.cytaza.gonbikeandroidnaousa;

import android.content.Context;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The server's address and credentials. They come from resource values, which point at this
 * machine; setupContext copies the address and the global credentials into SecurePreferences,
 * where the screens read them, unless a value is stored there already.
 */
public class ApiHelper {

    private static Context context;

    public static void setupContext(Context c) {
        // The application context, so the static field holds no activity.
        context = c.getApplicationContext();
        keep("api_url", R.string.api_url);
        keep("api_username_global", R.string.api_username_global);
        keep("api_password_global", R.string.api_password_global);
    }

    private static void keep(String key, int resource) {
        // Only an empty stored value is replaced, so a stored value survives later calls; an empty
        // resource leaves it empty.
        if (SecurePreferences.getStringValue(context, key, "").isEmpty()) {
            SecurePreferences.setValue(context, key, context.getString(resource));
        }
    }

    /**
     * Read straight from resources, not from SecurePreferences; every getter needs setupContext
     * first.
     */
    public static String getAPI_username() {
        return context.getString(R.string.api_username);
    }

    public static String getAPI_password() {
        return context.getString(R.string.api_password);
    }

    public static String getAPI_email() {
        return context.getString(R.string.api_email);
    }

    public static String getAPI_payment_url() {
        // With no address stored this gives "/payment".
        return SecurePreferences.getStringValue(context, "api_url", "") + "/payment";
    }
}

package com.pritazo.linkaapikit.module.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.pritazo.linkaapikit.module.helpers.LogHelper;

/**
 * The kit's configuration, handed in by the app that uses it: its context, the merchant server's
 * address and the app's API protocol (key, secret, button setting).
 */
public class LinkaAPIServiceConfig {

    public interface LinkaAPIProtocol {
        String LinkaMerchantAPI_getAPIKey();

        String LinkaMerchantAPI_getSecretKey();

        boolean LinkaMerchantAPI_getIsButtonUsed();
    }

    public static Context applicationContext;
    static String merchantApiUrl;
    private static LinkaAPIProtocol apiProtocol;

    public static void init(Context context, String merchantApiUrl, LinkaAPIProtocol protocol) {
        // Keeps the application context, not the one passed in, so an activity handed in here is
        // not held.
        applicationContext = context.getApplicationContext();
        // Retrofit needs a base URL that ends in "/", so the slash is added when it is missing.
        LinkaAPIServiceConfig.merchantApiUrl = merchantApiUrl.endsWith("/") ? merchantApiUrl : merchantApiUrl + "/";
        apiProtocol = protocol;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static LinkaAPIProtocol getAPIProtocol() {
        return apiProtocol;
    }

    public static void log(String message) {
        LogHelper.i("LinkaAPIKit", message);
    }

    public static String getSecureAndroidId() {
        return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The newest position any provider knows, or null without one or without the permission.
     */
    public static Location getLastKnownLocation() {
        LocationManager lm = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are asked.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                // The newest fix by time wins, whatever its accuracy.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}

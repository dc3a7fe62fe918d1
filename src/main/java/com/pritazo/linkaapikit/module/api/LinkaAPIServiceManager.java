/*
 * Builds and caches the Retrofit client for the merchant API and turns failed responses into a
 * LinkaAPIServiceResponse. getInstanceMerchant builds the client on first use and rebuilds it
 * whenever the configured address differs from the one it was built with.
 * LinkaAPIServiceConfig.init must therefore run first; otherwise the address is null and building
 * fails with an exception. Endpoints post to paths under that address, sending the access token in
 * the x-access-token header and the rest as form fields.
 */
package com.pritazo.linkaapikit.module.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The merchant server's API, through Retrofit, at the configured address.
 */
public class LinkaAPIServiceManager {

    public interface LinkaMerchantAPIService {
        @FormUrlEncoded
        @POST("merchant_api/fetch_access_token")
        Call<LinkaMerchantAPIServiceResponse> fetch_access_token(@Field("api_key") String apiKey, @Field("secret_key") String secretKey);

        @POST("merchant_api/test_access_token")
        Call<LinkaMerchantAPIServiceResponse> test_access_token(@Header("x-access-token") String accessToken);

        @FormUrlEncoded
        @POST("merchant_api/fetch_lock")
        Call<LinkaMerchantlockAPIServiceResponse> fetch_lock(@Header("x-access-token") String accessToken, @Field("lock_serial_no") String lockSerialNo);

        @POST("merchant_api/fetch_all_locks")
        Call<LinkaMerchantlockListAPIServiceResponse> fetch_all_locks(@Header("x-access-token") String accessToken);

        @FormUrlEncoded
        @POST("merchant_api/bond_lock")
        Call<LinkaMerchantlockAPIServiceResponse> bond_lock(@Header("x-access-token") String accessToken, @Field("lock_serial_no") String lockSerialNo);

        /**
         * Location is sent as strings, and the counters as numbers; the answer uses the
         * single-lock response class.
         */
        @FormUrlEncoded
        @POST("merchant_api/merchant_activities")
        Call<LinkaMerchantlockAPIServiceResponse> merchant_activities(@Header("x-access-token") String accessToken,
                @Field("lock_serial_no") String lockSerialNo, @Field("linka_uuid") String linkaUuid, @Field("platform") String platform,
                @Field("os_version") String osVersion, @Field("fw_version") String fwVersion, @Field("api_version") String apiVersion,
                @Field("pac") int pac, @Field("actuations") long actuations, @Field("temperature") double temperature,
                @Field("battery_percent") int batteryPercent, @Field("msg_desc") String msgDesc, @Field("latitude") String latitude,
                @Field("longitude") String longitude, @Field("linka_activity_status") int linkaActivityStatus);

        @FormUrlEncoded
        @POST("merchant_api/register_new_lock_keys")
        Call<LinkaMerchantlockAPIServiceResponse> register_new_lock_keys(@Header("x-access-token") String accessToken,
                @Field("lock_serial_no") String lockSerialNo, @Field("v1_master_key") String v1MasterKey, @Field("v2_admin_key") String v2AdminKey);

        /**
         * The answer's data carries both master_key and v2_admin_key.
         */
        @FormUrlEncoded
        @POST("merchant_api/gen_master_key")
        Call<LinkaAPIServiceResponse.GenMasterKeyResponse> gen_master_key(@Header("x-access-token") String accessToken, @Field("lock_serial_no") String lockSerialNo);
    }

    private static LinkaMerchantAPIService merchant;
    private static String merchantUrl;

    public static synchronized LinkaMerchantAPIService getInstanceMerchant() {
        // Compares against the address the cached client was built with, so a later init with a
        // new address takes effect on the next call.
        if (merchant == null || !LinkaAPIServiceConfig.merchantApiUrl.equals(merchantUrl)) {
            merchantUrl = LinkaAPIServiceConfig.merchantApiUrl;
            // Answers are handed on on the main thread, as Retrofit does on Android by itself.
            final Handler main = new Handler(Looper.getMainLooper());
            // Gson fills the response classes by field name, such as statusCode, message and
            // data.access_token.
            merchant = new Retrofit.Builder().baseUrl(merchantUrl).addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(main::post).build().create(LinkaMerchantAPIService.class);
        }
        return merchant;
    }

    /**
     * The error a response carries: its body when that is not a success, else its error body, else
     * null.
     */
    public static LinkaAPIServiceResponse extractErrorFromResponse(Response response) {
        if (response == null) {
            return null;
        }
        // A null body fails instanceof and falls through to the error body.
        if (response.body() instanceof LinkaAPIServiceResponse) {
            LinkaAPIServiceResponse body = (LinkaAPIServiceResponse) response.body();
            // A statusCode of 200 gives null, meaning no error; 401 returns the body itself.
            return LinkaAPIServiceResponse.isSuccess(body) ? null : body;
        }
        try {
            // Any failure to read or parse the error body yields null, which
            // LinkaAPIServiceResponse.isNetworkError reports as a network error.
            return response.errorBody() == null ? null : new Gson().fromJson(response.errorBody().string(), LinkaAPIServiceResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}

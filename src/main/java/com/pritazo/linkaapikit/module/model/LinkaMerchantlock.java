/*
 * Asks the merchant API, through Retrofit, for a lock's keys and hands the outcome to one
 * callback. On success the callback gets a key pair; on failure it gets null, a result code and
 * showDialog set. The key pair holds the two strings from the response in final fields.
 */
package com.pritazo.linkaapikit.module.model;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A merchant's lock and the keys that open it.
 */
public class LinkaMerchantlock {

    public interface AccessKeyObtainCallback {
        void onObtain(LinkaMerchantlockAccessKey key, boolean success, boolean showDialog, int resultCode);
    }

    public static class LinkaMerchantlockAccessKey {
        private final String adminKey_2;
        private final String v2_adminKey_2;

        public LinkaMerchantlockAccessKey(String adminKey_2, String v2_adminKey_2) {
            this.adminKey_2 = adminKey_2;
            this.v2_adminKey_2 = v2_adminKey_2;
        }

        public String getAdminKey_2() {
            return adminKey_2;
        }

        public String getV2_AdminKey_2() {
            return v2_adminKey_2;
        }
    }

    /**
     * Gets the lock's keys from the merchant server; resultCode 0 on success, -1 without an answer,
     * else the server's status code.
     */
    public static void createAccessKey(Linka lk, final AccessKeyObtainCallback cb) {
        // For each request exactly one of onResponse or onFailure calls cb, so cb must handle both
        // outcomes.
        LinkaMerchantAPIServiceImpl.gen_master_key(lk, new Callback<LinkaAPIServiceResponse.GenMasterKeyResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Response<LinkaAPIServiceResponse.GenMasterKeyResponse> response) {
                LinkaAPIServiceResponse.GenMasterKeyResponse body = response == null ? null : response.body();
                if (LinkaAPIServiceResponse.isSuccess(body) && body.data != null) {
                    cb.onObtain(new LinkaMerchantlockAccessKey(body.data.master_key, body.data.v2_admin_key), true, false, 0);
                } else {
                    // The result code on failure comes from one of three cases. A null response
                    // gives -1. A parsed body gives its statusCode, even when the only problem is
                    // a missing data field. No body gives the HTTP code, so an HTTP 500 with no
                    // parsed body gives 500.
                    cb.onObtain(null, false, true, response == null ? -1 : body != null ? body.statusCode : response.code());
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Throwable t) {
                cb.onObtain(null, false, true, -1);
            }
        });
    }
}

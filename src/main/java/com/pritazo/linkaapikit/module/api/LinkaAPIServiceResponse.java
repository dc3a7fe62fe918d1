package com.pritazo.linkaapikit.module.api;

/**
 * The merchant server's answer: statusCode 200 is success, any other is an error with a message;
 * no answer at all is a network error.
 */
public class LinkaAPIServiceResponse {

    public int statusCode;
    public String message;

    public static boolean isSuccess(LinkaAPIServiceResponse response) {
        return response != null && response.statusCode == 200;
    }

    /**
     * Null counts as neither success nor error; only isNetworkError is true for it.
     */
    public static boolean isError(LinkaAPIServiceResponse response) {
        return response != null && response.statusCode != 200;
    }

    public static boolean isNetworkError(LinkaAPIServiceResponse response) {
        return response == null;
    }

    public static class GenMasterKeyResponse extends LinkaAPIServiceResponse {
        public Data data;

        /**
         * Gson fills these by field name, so they must match the server's JSON keys.
         */
        public static class Data {
            public String master_key;
            public String v2_admin_key;
        }
    }
}

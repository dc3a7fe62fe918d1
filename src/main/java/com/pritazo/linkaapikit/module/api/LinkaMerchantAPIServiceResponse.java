/*
 * Token answer: data.access_token holds what fetch_access_token returns.
 */
package com.pritazo.linkaapikit.module.api;

public class LinkaMerchantAPIServiceResponse extends LinkaAPIServiceResponse {
    public Data data;

    public static class Data {
        public String access_token;
    }
}

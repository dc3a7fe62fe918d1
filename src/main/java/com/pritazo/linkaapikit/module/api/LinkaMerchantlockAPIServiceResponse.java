/*
 * Answer naming one lock, by serial number and name, for several merchant endpoints.
 */
package com.pritazo.linkaapikit.module.api;

public class LinkaMerchantlockAPIServiceResponse extends LinkaAPIServiceResponse {
    public Data data;

    public static class Data {
        public String lock_serial_no;
        public String name;
    }
}

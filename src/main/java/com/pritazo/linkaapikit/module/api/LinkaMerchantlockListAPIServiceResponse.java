/*
 * Answer of fetch_all_locks: data lists each lock's serial number and name.
 */
package com.pritazo.linkaapikit.module.api;

import java.util.List;

public class LinkaMerchantlockListAPIServiceResponse extends LinkaAPIServiceResponse {
    public List<Data> data;

    public static class Data {
        public String lock_serial_no;
        public String name;
    }
}

/*
 * Lazily builds one LockBLEManager with the application context from LinkaAPIServiceConfig.
 * getInstance is synchronized, so concurrent first calls still create one instance, and every
 * caller shares its manager.
 */
package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;

/**
 * Holds the one BLE manager that every lock controller shares.
 */
public class LocksController {

    private static LocksController instance;

    public LockBLEManager lockBLEServiceProxy;

    private LocksController() {
        lockBLEServiceProxy = new LockBLEManager(LinkaAPIServiceConfig.getApplicationContext());
    }

    public static synchronized LocksController getInstance() {
        if (instance == null) {
            instance = new LocksController();
        }
        return instance;
    }
}

/*
 * Wraps the system KeyguardManager so callers can ask whether the device lock is secure. create
 * looks the service up from a Context and returns null when the lookup yields none, so its result
 * must be null-checked before isSecure is called.
 */
package com.zallador.talsec.security;

import android.app.KeyguardManager;
import android.content.Context;

public class AppContextHolder {

    public final KeyguardManager keyguardManager;

    public AppContextHolder(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    public boolean isSecure() {
        return keyguardManager.isDeviceSecure();
    }

    public static AppContextHolder create(Context context) {
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        if(keyguardManager != null) {
            return new AppContextHolder(keyguardManager);
        } else {
            return null;
        }
    }

}

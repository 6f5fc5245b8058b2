/*
 * Contract through which the security layer fetches configuration and a threat-status listener,
 * and delivers alerts, reported events and suspicious-app findings per package.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;

public interface SecurityCallback {
    ConfigProvider.SecurityInfo getSecurityInfo();

    SessionHandle.ProgressListener getThreatStatus();

    void onAlert(Integer threatCode);

    void reportEvent(Integer threatCode, String threatMessage);

    void onSuspiciousApps(String packageName, ArrayList<SuspiciousAppInfo> suspiciousAppInfo);
}

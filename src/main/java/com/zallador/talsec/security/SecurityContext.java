/*
 * Holds the app and device data that reports need, as a process-wide singleton exposed through
 * ReportContext. getInstance builds it only on the first call: it gathers the installation id, a
 * device profile, the signing hash and installer name, the secure store key names and the config
 * mail. Later calls return that same object and ignore their arguments.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

public class SecurityContext implements ReportContext {
    public final String appId;
    public final PrefsStore settings;
    public final String sessionKey;
    public final AppInfo appInfo;
    public final String watcherMail;
    public final PayloadSource deviceProfile;
    public final StatisticsStore tracker;
    /**
     * volatile makes a fully constructed instance visible to other threads through the
     * unsynchronized first null check.
     */
    public static volatile SecurityContext instance;

    public SecurityContext(String appId, PrefsStore settings, String sessionKey,
                           AppInfo appInfo, String watcherMail, PayloadSource deviceProfile) {
        this.appId = appId;
        this.settings = settings;
        this.sessionKey = sessionKey;
        this.appInfo = appInfo;
        this.watcherMail = watcherMail;
        this.deviceProfile = deviceProfile;
        // The tracker is created fresh for each context rather than passed in.
        this.tracker = new StatisticsStore();
    }

    @Override
    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public String getWatcherMail() {
        return watcherMail;
    }

    @Override
    public StatisticsStore getTracker() {
        return this.tracker;
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public PayloadSource getDeviceProfile() {
        return this.deviceProfile;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getBaseUrl() {
        // The value is read from settings on every call, so it reflects the stored value at that
        // moment rather than one captured at construction.
        return settings.readValue();
    }

    public static SecurityContext getInstance(StorageProvider storageProvider,
                                              TalsecConfig config,
                                              Context context,
                                              ConfigProvider.AppIdentityProvider scanInfo) {
        // Double-checked locking: the second null test inside the lock stops two threads that both
        // passed the first test from each building a context.
        if (instance == null) {
            synchronized (SecurityContext.class) {
                if (instance == null) {
                    String sessionKey = InstallationIdProvider.getInstallationId();

                    DeviceInfoFactory deviceProfile =
                            DeviceInfoFactory.FACTORY.create(context);

                    String certHash = ReportContext.getSignatureHash(context);
                    String installerName = ReportContext.getInstallerName(context);
                    AppInfo appInfo = new AppInfo(context.getPackageName(), scanInfo, certHash, installerName);

                    // keyNames from the secure store becomes appId.
                    instance = new SecurityContext(
                            storageProvider.getSecureStore().keyNames,
                            storageProvider.getPrefsStore(),
                            sessionKey,
                            appInfo,
                            config.getWatcherMail(),
                            deviceProfile);
                }
            }
        }
        return instance;
    }
}

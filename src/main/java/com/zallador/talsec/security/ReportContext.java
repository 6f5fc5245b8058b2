/*
 * Gives reports and checks their view of the protected app and this installation through accessors
 * that implementations supply. Two static helpers ask PackageManager for the hash of the signing
 * certificate and the name of the installing package. Each helper returns null when there is no
 * answer or the platform call throws.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * What the reports and checkers know of the protected app and this installation.
 */
public interface ReportContext {
    AppInfo getAppInfo();

    String getWatcherMail();

    StatisticsStore getTracker();

    String getSessionKey();

    PayloadSource getDeviceProfile();

    String getAppId();

    String getBaseUrl();

    /** The SHA-256 hash (Base64) of the app's first signing certificate, or null. */
    static String getSignatureHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            // Without signing info, or with an empty signer list, there is no certificate to hash,
            // so the result is null instead of an exception.
            Signature[] signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first signer is hashed, so an app signed by several certificates is
            // represented by the first one alone.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The package that installed the app, or null. */
    static String getInstallerName(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            // getInstallSourceInfo exists from API level 30; older devices fall back to the older
            // getInstallerPackageName call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return manager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return manager.getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }
}

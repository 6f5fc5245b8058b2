/*
 * Checks whether the running app still has its expected identity and records what it finds.
 * Allowed signing-certificate hashes and package names come from config. Signatures are read
 * through PackageManager, hashed with hashBytes, Base64-encoded and compared with
 * config.getCertificates(). Three checks pass their inputs to the native methods n, j and h
 * together with two random one-byte values, and decode the native output with the same pair.
 * Findings go into inherited detail, list and certificate stores, keyed by strings that unmask
 * builds at run time. initialize calls runChecks, which runs runAllChecks through evaluate and
 * process; that sets the ADB and signature flags and returns a CheckResult.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;

import com.zallador.talsec_security.security.api.Natives;
import com.zallador.talsec_security.security.api.MemoryRewrite;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.random.Random;

/**
 * Extends ThreatReporter, whose putDetail, putList and saveCertificates, together with the
 * inherited preferences, receive the results of the checks below.
 */
public final class AppIntegrityChecker extends ThreatReporter {

    /**
     * config supplies getCertificates, the allowed Base64 digests, and getNames, the package names
     * used by the package-name check and the native installer check.
     */
    public final AppInfo config;
    public final ConfigProvider configProvider;

    /**
     * dispatcher, flags and callback are handed to ThreatReporter; config is then the source of
     * every allowed hash and name compared below.
     */
    public AppIntegrityChecker(ReportDispatcher dispatcher, BitFlags flags, SecurityCallback callback, AppInfo config, ConfigProvider configProvider) {
        super(dispatcher, flags, callback);
        this.config = config;
        this.configProvider = configProvider;
    }

    /**
     * Returns true only when every hash is found in config.getCertificates(); an empty list
     * returns true without reading the allowed list. Example: hashes [A, B] with allowed [A] stops
     * at B and returns false.
     */
    public final boolean allInAllowedList(List<String> hashes) {
        for (String h : hashes) {
            boolean found = false;
            for (String hh : this.config.getCertificates()) {
                if (h.equals(hh)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first hash found in config.getCertificates(), so hashes [A, B] with
     * allowed [A] gives true; an empty list gives false. Cost is the number of hashes times the
     * number of allowed entries.
     */
    public final boolean anyInAllowedList(List<String> hashes) {
        for (String h : hashes) {
            for (String hh : this.config.getCertificates()) {
                if (h.equals(hh)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets a file descriptor from the native method n for the path from getPackageResourcePath. It
     * then scans the archive entries whose names match a pattern and compares each parsed
     * certificate's digest with the allowed hashes. Returns true at the first match and false
     * otherwise, recording a detail on both failure paths.
     */
    public final boolean isApkCertificateTrusted(Context context) {
        // k1 and k2 are fresh random bytes on each call; the same pair must reach encodeString,
        // the native call and decodeInt, or the descriptor cannot be decoded.
        byte k1 = ArraysKt.first(Random.Default.nextBytes(1));
        byte k2 = ArraysKt.first(Random.Default.nextBytes(1));
        byte[] checkerResult = Natives.INSTANCE.n(encodeString(context.getPackageResourcePath(), k1, k2), k1, k2);
        byte[] resultTag = {};
        unmask(resultTag, new byte[]{});
        Integer fd = decodeInt(checkerResult, k1, k2, new String(resultTag, StandardCharsets.UTF_8).intern());
        // A null decode means there is no usable descriptor, so the method ends here without
        // recording a detail.
        if (fd == null) return false;
        // adoptFd takes ownership of the descriptor, and try-with-resources closes both the stream
        // and the descriptor on every exit, including the early return inside the loop.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
             ZipInputStream zipIn = new ZipInputStream(new FileInputStream(pfd.getFileDescriptor()))) {

            byte[] unusedText = {};
            unmask(unusedText, new byte[]{});
            new String(unusedText, StandardCharsets.UTF_8).intern();
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                byte[] namePattern = {};
                unmask(namePattern, new byte[]{});
                if (entry.getName().matches(new String(namePattern, StandardCharsets.UTF_8).intern())) {
                    byte[] certificateType = {};
                    unmask(certificateType, new byte[]{});
                    CertificateFactory certFactory = CertificateFactory.getInstance(new String(certificateType, StandardCharsets.UTF_8).intern());
                    // generateCertificate reads from the current entry of zipIn; the loop then
                    // moves on with getNextEntry.
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(zipIn);

                    // Same hash form as getSignatureHash: the digest of the encoded certificate,
                    // Base64 without line breaks, so it compares directly with the allowed
                    // strings.
                    String hash = new String(Base64.encode(hashBytes(cert.getEncoded()), Base64.NO_WRAP), StandardCharsets.UTF_8);

                    for (String h : this.config.getCertificates()) {
                        if (h.equals(hash)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a parse or I/O error, is recorded with the exception message,
            // or an unmasked fallback when the message is null, and counts as not trusted.
            byte[] errorKey = {};
            unmask(errorKey, new byte[]{});
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                byte[] fallbackMessage = {};
                unmask(fallbackMessage, new byte[]{});
                errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
            }
            putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
            return false;
        }

        // no certificate entry of the APK matched the allowed hashes
        byte[] errorKey = {};
        unmask(errorKey, new byte[]{});
        byte[] errorValue = {};
        unmask(errorValue, new byte[]{});
        putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), new String(errorValue, StandardCharsets.UTF_8).intern());
        return false;
    }

    /**
     * Reads a global setting through the ContentResolver; 0 is returned when the setting is
     * absent, which isAdbEnabled treats as disabled.
     */
    public final int getAdbEnabledValue(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] settingBytes = {};
        unmask(settingBytes, new byte[]{});
        String settingName = new String(settingBytes, StandardCharsets.UTF_8).intern();
        return Settings.Global.getInt(contentResolver, settingName, 0);
    }

    /**
     * Turns a missing package into an empty array, so callers such as hasTrustedSignatures need no
     * exception handling.
     */
    public final Signature[] getSignaturesSafe(Context context) {
        try {
            return this.getSignatures(context);
        } catch (PackageManager.NameNotFoundException e) {
            return new Signature[]{};
        }
    }

    /**
     * Uses the legacy GET_SIGNATURES flag. A null PackageInfo and a null signatures field both
     * become an empty array, while NameNotFoundException from getPackageInfo propagates.
     */
    public final Signature[] getSignatures(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pck = this.getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (pck == null) return new Signature[]{};

        if (pck.signatures == null) {
            return new Signature[]{};
        }
        return pck.signatures;
    }

    /**
     * Returns exactly what areSignaturesTrusted returns for the current signatures; see that
     * method for which cases yield true.
     */
    public final boolean hasTrustedSignatures(Context context) {
        if (!areSignaturesTrusted(this.getSignaturesSafe(context))) {
            return false;
        }
        return true;
    }

    /**
     * Sends the encoded allowed hashes to the native method j and decodes a pair from its output
     * with the same random keys. Returns false only when decodePair gives null. Any non-null pair
     * returns true, and each non-null component is recorded: the string as a detail and the
     * certificate through saveCertificates.
     */
    public final boolean verifyLibraryHashes(Context context) {
        var k1 = ArraysKt.first(Random.Default.nextBytes(1));
        var k2 = ArraysKt.first(Random.Default.nextBytes(1));
        var result = Natives.INSTANCE.j(context, encodeStrings(config.getCertificates(), k1, k2), k1, k2);
        byte[] resultTag = {};
        unmask(resultTag, new byte[]{});
        Pair<String, X509Certificate> taskResult = decodePair(result, k1, k2, new String(resultTag, StandardCharsets.UTF_8).intern());
        if (taskResult == null) {
            return false;
        } else {
            if (taskResult.component1() != null) {
                byte[] valueKey = {};
                unmask(valueKey, new byte[]{});
                putDetail(new String(valueKey, StandardCharsets.UTF_8).intern(), taskResult.component1());
            }
            if (taskResult.component2() != null) {
                byte[] certificateKey = {};
                unmask(certificateKey, new byte[]{});
                saveCertificates(new String(certificateKey, StandardCharsets.UTF_8).intern(), Collections.singletonList(taskResult.component2()));
            }
            return true;
        }
    }

    /**
     * Only the value 1 counts as enabled; 0, a missing setting or any other number gives false.
     */
    public final boolean isAdbEnabled(Context context) {
        return getAdbEnabledValue(context) == 1;
    }

    /**
     * Returns isPackageNameSafe for the running package, which is true when the name is not among
     * config.getNames().
     */
    public final boolean isPackageNameTampered(Context context) {
        String actualPackageName = context.getPackageName();
        return isPackageNameSafe(context, actualPackageName);
    }

    /**
     * Passes config.getNames() to the native method h. A non-null decoded string is recorded as a
     * detail and makes the result true; null gives false with nothing recorded.
     */
    public final boolean checkInstallerSource(Context context) {
        var k1 = ArraysKt.first(Random.Default.nextBytes(1));
        var k2 = ArraysKt.first(Random.Default.nextBytes(1));
        String[] packages = this.config.getNames();
        byte[] nativeResult = Natives.INSTANCE.h(context, encodeStrings(packages, k1, k2), k1, k2);
        byte[] resultTag = {};
        unmask(resultTag, new byte[]{});
        var result = decodeString(nativeResult, k1, k2, new String(resultTag, StandardCharsets.UTF_8).intern());
        if (result != null) {
            byte[] valueKey = {};
            unmask(valueKey, new byte[]{});
            putDetail(new String(valueKey, StandardCharsets.UTF_8).intern(), result);
            return true;
        }
        return false;
    }

    public final boolean isLegacyAdbEnabled(Context context) {
        // Because of short-circuit evaluation, the setting is read only below API 26; on newer
        // versions the result is always false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isAdbEnabled(context);
    }

    /**
     * Chosen by checkSignatures from API 28, where signingInfo and GET_SIGNING_CERTIFICATES are
     * used instead of the legacy signatures field.
     */
    public final boolean checkSigningInfo(Context context) throws PackageManager.NameNotFoundException {
        List<String> sh;

        PackageInfo pans = this.getPackageInfo(context, PackageManager.GET_SIGNING_CERTIFICATES);
        // if pans is null, means, we can not check, let's assume its ok
        if (pans == null) return true;
        SigningInfo ans = pans.signingInfo;
        // if ans is null, means, we can not check, let's assume its ok
        if (ans == null) return true;

        // With several signers the rule is strict and every APK contents signer must be allowed.
        // With one signer the rotation history is checked, and a single allowed certificate in it
        // is enough.
        if (ans.hasMultipleSigners()) {
            var ss = ans.getApkContentsSigners();
            if (ss != null && ss.length != 0) {
                try {
                    // multiple signers, each one of them must be in the allowed list
                    sh = this.getSignatureHashes(ss);
                    if (!allInAllowedList(sh)) {
                        // at least one of them is not in the allowed list
                        byte[] keySuffix = {};
                        unmask(keySuffix, new byte[]{});
                        // The unmasked suffix is appended to both report keys; the legacy path
                        // passes an empty suffix instead.
                        this.reportUntrustedSignatures(new String(keySuffix, StandardCharsets.UTF_8).intern(), ss, sh);
                        return false;
                    } else {
                        // every signature is OK
                        return true;
                    }
                } catch (CodedErrorException e) {
                    byte[] errorKey = {};
                    unmask(errorKey, new byte[]{});
                    String errorMessage = e.getMessage();
                    if (errorMessage == null) {
                        byte[] fallbackMessage = {};
                        unmask(fallbackMessage, new byte[]{});
                        errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
                    }
                    putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
                    return false;
                }
            } else {
                // no signers available, treated as a failure
                byte[] errorKey = {};
                // An empty or null signer list is recorded as a detail and fails the check, unlike
                // a null PackageInfo or SigningInfo, which pass.
                unmask(errorKey, new byte[]{});
                byte[] errorValue = {};
                unmask(errorValue, new byte[]{});
                putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), new String(errorValue, StandardCharsets.UTF_8).intern());
                return false;
            }
        } else {
            // getSigningCertificateHistory lists the current certificate and earlier ones from key
            // rotation, so anyInAllowedList accepts the app when any of them is allowed.
            var ss = ans.getSigningCertificateHistory();
            if (ss != null && ss.length != 0) {
                try {
                    // at least one certificate of the signing history must be allowed
                    sh = this.getSignatureHashes(ss);
                    if (!anyInAllowedList(sh)) {
                        // none of them is trusted
                        byte[] keySuffix = {};
                        unmask(keySuffix, new byte[]{});
                        this.reportUntrustedSignatures(new String(keySuffix, StandardCharsets.UTF_8).intern(), ss, sh);
                        return false;
                    } else {
                        // trusted, yay
                        return true;
                    }
                } catch (CodedErrorException e) {
                    byte[] errorKey = {};
                    unmask(errorKey, new byte[]{});
                    String errorMessage = e.getMessage();
                    if (errorMessage == null) {
                        byte[] fallbackMessage = {};
                        unmask(fallbackMessage, new byte[]{});
                        errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
                    }
                    putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
                    return false;
                }
            } else {
                byte[] errorKey = {};
                unmask(errorKey, new byte[]{});
                byte[] errorValue = {};
                unmask(errorValue, new byte[]{});
                putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), new String(errorValue, StandardCharsets.UTF_8).intern());
                return false;
            }
        }
    }

    /**
     * Used below API 28, where every entry of the legacy signatures array must be allowed. A null
     * PackageInfo passes, an empty or null array fails with a recorded detail, and
     * NameNotFoundException propagates to checkSignatures.
     */
    public final boolean checkLegacySignatures(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pans = this.getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (pans == null) return true;
        var ss = pans.signatures;
        if (ss != null && ss.length != 0) {
            try {
                List<String> sh = this.getSignatureHashes(ss);
                // check if ALL signatures are in the allowed list
                if (!allInAllowedList(sh)) {
                    // nope, some or all signatures are not OK
                    this.reportUntrustedSignatures("", ss, sh);
                    return false;
                } else {
                    // yay, they are all OK!
                    return true;
                }
            } catch (CodedErrorException e) {
                byte[] errorKey = {};
                unmask(errorKey, new byte[]{});
                String errorMessage = e.getMessage();
                if (errorMessage == null) {
                    byte[] fallbackMessage = {};
                    unmask(fallbackMessage, new byte[]{});
                    errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
                }
                putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
                return false;
            }
        } else {
            // means, package with no signatures was installed
            byte[] errorKey = {};
            unmask(errorKey, new byte[]{});
            byte[] errorValue = {};
            unmask(errorValue, new byte[]{});
            putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), new String(errorValue, StandardCharsets.UTF_8).intern());
            return false;
        }
    }


    /**
     * Runs every check in a fixed order and returns a CheckResult built from the negated outcomes.
     * The ADB flag and the SIGNATURE_TAMPERED flag in the inherited preferences are updated as
     * side effects before the result is built.
     */
    public final CheckResult runAllChecks(Context context) {
        // ADB
        if (isLegacyAdbEnabled(context)) {
            // ADB is enabled
            preferences.updateFlag(BitFlags.BitPosition.ADB_ENABLED, true);
        } else {
            preferences.updateFlag(BitFlags.BitPosition.ADB_ENABLED, false);
        }

        //Signature checks - e.g. certificate

        boolean signaturesFailed = hasTrustedSignatures(context);

        // The flag receives the raw hasTrustedSignatures result, before the package-name result is
        // ORed in below.
        preferences.updateFlag(BitFlags.BitPosition.SIGNATURE_TAMPERED, signaturesFailed);

        // try package name checker
        boolean containerFailed = isPackageNameTampered(context);

        // The first CheckResult argument is therefore false when either hasTrustedSignatures or
        // the package-name check returned true.
        signaturesFailed |= containerFailed;

        boolean otherChecksFailed = false;
        // The compound |= evaluates its right side every time, so both native checks run and
        // record their details even after the first returns true.
        otherChecksFailed |= checkInstallerSource(context);
        otherChecksFailed |= verifyLibraryHashes(context);

        // The third argument is negated, so a true from checkSignatures becomes false in
        // CheckResult.
        boolean signaturesValid = checkSignatures(context);

        return new CheckResult(
                !signaturesFailed,
                !otherChecksFailed,
                !signaturesValid
        );
    }

    public void runChecks(Context context) {
        // runAllChecks is wrapped in a ResultSupplier lambda, so it runs when evaluate invokes it;
        // process receives whatever evaluate returns.
        process(evaluate((BaseSecurityCheck.ResultSupplier) () -> runAllChecks(context)));
    }

    /**
     * Linear search of config.getNames() that returns false on the first exact match. Otherwise
     * the running package name is recorded as a detail and true is returned, so an empty names
     * array always yields true.
     */
    public final boolean isPackageNameSafe(Context context, String actualPackageName) {
        for (String pkg : this.config.getNames()) {
            if (pkg.equals(actualPackageName)) {
                return false;
            }
        }
        byte[] valueKey = {};
        unmask(valueKey, new byte[]{});
        putDetail(new String(valueKey, StandardCharsets.UTF_8).intern(), context.getPackageName());
        return true;
    }

    /**
     * Chooses checkSigningInfo from API 28 and checkLegacySignatures below that, and returns their
     * result directly. Only NameNotFoundException reaches the catch, where it is recorded and
     * false is returned.
     */
    public final boolean checkSignatures(Context context) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? this.checkSigningInfo(context) : this.checkLegacySignatures(context);
        } catch (PackageManager.NameNotFoundException e) {
            byte[] errorKey = {};
            unmask(errorKey, new byte[]{});
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                byte[] fallbackMessage = {};
                unmask(fallbackMessage, new byte[]{});
                errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
            }
            putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
        }
        return false;
    }

    /**
     * Hashes the signature with getSignatureHash and searches config.getCertificates() for an
     * exact match; CodedErrorException from hashing propagates.
     */
    public final boolean isSignatureTrusted(Signature signature) throws CodedErrorException {
        String signatureHash = getSignatureHash(signature);
        boolean isInAllowedList = false;
        for (String s : this.config.getCertificates()) {
            if (s.equals(signatureHash)) {
                isInAllowedList = true;
                break;
            }
        }
        return isInAllowedList;
    }

    /**
     * Constant false; no device state is read.
     */
    public final boolean isDeviceCompromised() {
        return false;
    }

    /**
     * Returns false only when the array holds a single signature found in the allowed list. An
     * empty array, or one with more than one signature, records an unmasked detail and returns
     * true. A single untrusted signature records its hash and certificate and also returns true.
     */
    public final boolean areSignaturesTrusted(Signature[] signatures) {
        if (signatures.length == 0) {
            byte[] valueKey = {};
            unmask(valueKey, new byte[]{});
            byte[] value = {};
            unmask(value, new byte[]{});
            putDetail(new String(valueKey, StandardCharsets.UTF_8).intern(), new String(value, StandardCharsets.UTF_8).intern());
            return true;
        } else if (signatures.length == 1) {
            if (!checkSignatureTrusted(signatures[0])) {
                // The hash detail is stored before the certificate is parsed, so a parse error
                // still leaves the hash recorded; errors are recorded but do not change the true
                // result.
                try {
                    byte[] hashKey = {};
                    unmask(hashKey, new byte[]{});
                    putDetail(new String(hashKey, StandardCharsets.UTF_8).intern(), getSignatureHash(signatures[0]));
                    byte[] certificateKey = {};
                    unmask(certificateKey, new byte[]{});
                    saveCertificates(new String(certificateKey, StandardCharsets.UTF_8).intern(), Collections.singletonList(getCertificate(signatures[0])));
                } catch (Exception e) {
                    byte[] errorKey = {};
                    unmask(errorKey, new byte[]{});
                    String errorMessage = e.getMessage();
                    if (errorMessage == null) {
                        byte[] fallbackMessage = {};
                        unmask(fallbackMessage, new byte[]{});
                        errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
                    }
                    putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
                }
                return true;
            }
            return false;
        } else {
            byte[] valueKey = {};
            unmask(valueKey, new byte[]{});
            byte[] value = {};
            unmask(value, new byte[]{});
            putDetail(new String(valueKey, StandardCharsets.UTF_8).intern(), new String(value, StandardCharsets.UTF_8).intern());
            return true;
        }
    }

    @Override
    public boolean isTampered() {
        return false;
    }

    /**
     * Parses the raw signature bytes as a certificate, using a factory type built by unmask.
     * CertificateException propagates, and the cast requires the factory to return an X.509
     * certificate.
     */
    public static X509Certificate getCertificate(Signature signature) throws CertificateException {
        byte[] certificateType = {};
        unmask(certificateType, new byte[]{});
        CertificateFactory certFactory = CertificateFactory.getInstance(new String(certificateType, StandardCharsets.UTF_8).intern());
        return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
    }

    /**
     * Returns null when the PackageManager or the package name is null, which callers treat as an
     * empty or passing result; NameNotFoundException from the lookup is not caught here.
     */
    public final PackageInfo getPackageInfo(Context context, int flag) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        PackageInfo ans = null;
        if (pm != null && packageName != null) {
            ans = pm.getPackageInfo(packageName, flag);
        }

        return ans;
    }

    /**
     * Wraps isSignatureTrusted so that a hashing failure is recorded as a detail and read as
     * untrusted.
     */
    public final boolean checkSignatureTrusted(Signature signature) {
        try {
            return isSignatureTrusted(signature);
        } catch (CodedErrorException e) {
            byte[] errorKey = {};
            unmask(errorKey, new byte[]{});
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                byte[] fallbackMessage = {};
                unmask(fallbackMessage, new byte[]{});
                errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
            }
            putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
        }
        return false;
    }

    /**
     * Takes the digest of the signature's raw bytes and encodes it as Base64 without line wraps.
     * The string is built before the digest array is passed to MemoryRewrite, so the returned
     * value does not depend on that array afterwards.
     */
    public final String getSignatureHash(Signature signature) throws CodedErrorException {
        byte[] digest = hashBytes(signature.toByteArray());
        String afterHash = Base64.encodeToString(digest, Base64.NO_WRAP);
        MemoryRewrite.rewriteWithRandomness(digest);
        return afterHash;
    }

    /**
     * Keeps the input order, so hashes.get(i) belongs to signatures[i] when both are passed to
     * reportUntrustedSignatures; the first hashing error aborts the whole list.
     */
    public final List<String> getSignatureHashes(Signature[] signatures) throws CodedErrorException {
        List<String> ans = new ArrayList<>();
        for (Signature s : signatures) {
            ans.add(getSignatureHash(s));
        }
        return ans;
    }

    // Decodes the obfuscated byte array in place, driven by a flattened state machine.
    private static void unmask(byte[] data, byte[] key) {
        // source aliases data, and keyBuffer later aliases key, so both caller arrays are changed
        // in place; key is indexed at the same positions as data, so it must be at least as long.
        byte[] source = data;
        byte[] keyBuffer = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCounter = 0;
        // Each pass maps state to a switch key, and the chosen case sets the next state; the loop
        // ends only in the case that returns.
        int state = -894652659;
        byte[] dataBuffer = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = stateShifted + stateHigh - (stateShifted & stateHigh);
            int stateKey = (stateMixed ^ 0x56e7650f) + (stateMixed & 0x56e7650f) * 2;
            int flag = 1;
            // The lines above mix state into the switch key; only the listed cases do work, and
            // any other key resets state in default.
            switch (stateKey - 1434379843 + (~stateKey & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Rewrites one key byte from two key bytes, so the key content changes
                        // during the run.
                        int length = dataBuffer.length;
                        int negTail = 0 - tailIndex;
                        int notNegTail = ~negTail;
                        int target = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((negTail | 0x23ed3929) & length);
                        byte current = keyBuffer[target];
                        int lengthAgain = dataBuffer.length;
                        byte previous = keyBuffer[(lengthAgain ^ notNegTail) + (negTail | lengthAgain) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBuffer[target] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Processes one 4-byte group: when wordIndex is a multiple of 4, index3 is
                        // wordIndex + 3 and index2 is wordIndex + 2, and the key and data bytes
                        // are each assembled into a 32-bit word.
                        int index3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuffer[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int index1 = IndexMath.compute(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyUpperMid = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyUpperMid - 1 - (~(keyBuffer[wordIndex] & 0xff) | keyUpperMid);
                        byte dataByte3 = (byte) dataBuffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuffer[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = dataBuffer[index1] & 0xff;
                        int dataLowMid = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuffer[wordIndex] & 0xff;
                        int dataWord = (dataLowMid + dataUpper - (dataLowMid & dataUpper) & ~dataByte0) + dataByte0;
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1 and the
                        // shift amount is 1 >>> 31 = 0; keyWord is used unshifted.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) equals a ^ b, so xored is the key word XOR the data
                        // word, before one final adjustment.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The result is written back low byte first across the four group
                        // positions.
                        dataBuffer[wordIndex] = (byte) result;
                        dataBuffer[index1] = (byte) (result >>> 8);
                        dataBuffer[index2] = (byte) (result >>> 16);
                        dataBuffer[index3] = (byte) (result >>> 24);
                        // (w ^ 4) + (w & 4) * 2 equals w + 4, which is the start of the next
                        // group.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = dataBuffer.length;
                        int negRemainder = 0 - dataBuffer.length % 4;
                        long position = wordIndex;
                        // limit equals length minus length % 4, the end of the whole groups. For
                        // length 10 the groups start at 0 and 4, and the last 2 bytes are left to
                        // the tail cases.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        // Whichever branch ran above, a true less overrides state here, so the
                        // loop stays on groups while any remain.
                        if (less != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        // Reads the key byte at length - tailCounter. Because the NaN comparison
                        // yields 1, flag stays 1 and the next state is always -34715366; tailIndex
                        // then takes the value of tailCounter.
                        int length = dataBuffer.length;
                        int negCounter = 0 - tailCounter;
                        double value = (byte) keyBuffer[(length ^ negCounter) + (length & negCounter) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailIndex = tailCounter;
                        continue;
                    }
                case 614184219:
                    {
                        // Tail step: the data and key bytes at length - tailIndex are combined as
                        // k + d - 2(k & d), which equals k ^ d, and the result is stored in
                        // dataBuffer.
                        int length = dataBuffer.length;
                        int negTail = 0 - tailIndex;
                        int partialIndex = OffsetMath.compute(negTail, -4, 1, length);
                        int dataLength = dataBuffer.length;
                        byte dataByte = dataBuffer[(dataLength ^ negTail) + (dataLength & negTail) * 2];
                        int lengthAgain = dataBuffer.length;
                        int posTail = 0 - negTail;
                        byte keyByte = keyBuffer[(~posTail & lengthAgain) * 2 - (lengthAgain ^ posTail)];
                        dataBuffer[PositionMath.compute(0, length & 2 | partialIndex, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants sum to -1, so tailCounter becomes tailIndex - 1; once
                        // tailIndex is below 2, the case leaves the switch through break.
                        tailCounter = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long bound = 2;
                        int less = (current < bound ? -1 : current == bound ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // (a ^ b) - 2(~a & b) equals a - b, so flag is 0 when length - length % 4
                        // is not positive, meaning there is no whole 4-byte group; the buffers are
                        // then bound and wordIndex reset.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBuffer = key;
                        dataBuffer = source;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // tailCounter starts at length % 4, the number of bytes after the last
                        // whole group; a count of 0 leaves the switch through break.
                        tailCounter = dataBuffer.length % 4;
                        long remainder = tailCounter;
                        long one = 1;
                        int less = (remainder < one ? -1 : remainder == one ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through the break statements in the two tail cases; it sets the state
            // for the next pass.
            state = -518432968;
        }
    }

    /**
     * Stores the hash list first and then parses every signature as a certificate, appending key
     * to both unmasked key names. If parsing fails, the error is recorded as a detail, the hash
     * list stays stored and no certificates are saved.
     */
    public final void reportUntrustedSignatures(String key, Signature[] signatures, List<String> hashes) {
        try {
            byte[] hashesKey = {};
            unmask(hashesKey, new byte[]{});
            putList(new String(hashesKey, StandardCharsets.UTF_8).intern() + key, hashes);
            List<X509Certificate> certificatesList = new ArrayList<>();
            for (Signature signature : signatures) {
                certificatesList.add(getCertificate(signature));
            }
            byte[] certificatesKey = {};
            unmask(certificatesKey, new byte[]{});
            saveCertificates(new String(certificatesKey, StandardCharsets.UTF_8).intern() + key, certificatesList);
        } catch (Exception e) {
            byte[] errorKey = {};
            unmask(errorKey, new byte[]{});
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                byte[] fallbackMessage = {};
                unmask(fallbackMessage, new byte[]{});
                errorMessage = new String(fallbackMessage, StandardCharsets.UTF_8).intern();
            }
            putDetail(new String(errorKey, StandardCharsets.UTF_8).intern(), errorMessage);
        }
    }

    @Override
    public void initialize(Context context) {
        runChecks(context);
    }

    /**
     * The digest algorithm name comes from unmask, and a new MessageDigest is created on each
     * call. NoSuchAlgorithmException is rethrown as CodedErrorException with the shared errorCode
     * and the original cause attached.
     */
    public static byte[] hashBytes(byte[] bytes) throws CodedErrorException {
        try {
            byte[] algorithm = {};
            unmask(algorithm, new byte[]{});
            MessageDigest md = MessageDigest.getInstance(new String(algorithm, StandardCharsets.UTF_8).intern());
            return md.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            byte[] errorMessage = {};
            unmask(errorMessage, new byte[]{});
            throw new CodedErrorException(CodedErrorException.errorCode, new String(errorMessage, StandardCharsets.UTF_8).intern(), e);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}

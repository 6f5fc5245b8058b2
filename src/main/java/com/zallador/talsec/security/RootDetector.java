/*
 * Runs a series of device probes (build tags, file existence and writability, shell command
 * output, an environment path search, installed packages, running processes, recent usage stats,
 * an explicit activity launch and several native exchanges). A probe that hits records a label and
 * detail through putDetail and returns true. initialize calls runChecks, which ORs the probes into
 * three groups and stores their inverted results as a CheckResult in result, and then startChecks,
 * which runs the package-profile scan only while result is null or passed. That scan keeps the
 * matched package name in packageStore, so the next run tests it before scanning again. Labels,
 * commands, paths and expected values are built at each call site by running decode on a byte
 * array and key and reading the array back as an interned UTF-8 String.
 */
package com.zallador.talsec.security;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.zallador.talsec_security.security.api.Natives;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

public class RootDetector extends AbstractDetector {
    /**
     * Holds the package name that findHiddenPackage last matched; checkHiddenPackage tests it
     * first and clears it when it no longer fits the profile.
     */
    public final KeyValueStore packageStore;
    /**
     * Set by runChecks; startChecks reads it to decide whether the package-profile scan runs at
     * all.
     */
    public CheckResult result;
    /**
     * Copied from the callback's security info once, at construction; runChecks adds an extra
     * checkLocated probe only when this is 2 or 3, and a null value skips that probe.
     */
    public final Integer sdkLevel;
    /**
     * Read once from the dispatcher. In several probes, true puts the real package name, process
     * name or command into the detail, and false puts a decoded fixed string there instead;
     * checkEncodedPaths instead appends the matched entry to the command only when this is true.
     */
    public final boolean plainStrings;

    /**
     * The level and flag are read here once, so the probes work from these stored copies rather
     * than asking the callback or dispatcher again.
     */
    public RootDetector(ReportDispatcher reportDispatcher, BitFlags bitFlags, SecurityCallback securityCallback, KeyValueStore packageStore) {
        super(reportDispatcher, bitFlags, securityCallback);
        this.sdkLevel = securityCallback.getSecurityInfo().getLevel();
        this.plainStrings = reportDispatcher.isThreatOptimisationEnabled();
        this.packageStore = packageStore;
    }

    /**
     * Matches a non-system package by its component counts, requested permissions and APK size.
     */
    public final boolean matchesPackageProfile(PackageManager manager, String packageName) {
        // Any exception thrown in this block returns false through the catch at the end, for
        // example a name that PackageManager does not know or a failure while reading the APK
        // size.
        try {
            // Component and permission arrays are requested so their lengths can be compared; each
            // null array below ends the test with false, so a package missing any one component
            // kind can never match.
            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                    | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            if (packageInfo == null) {
                return false;
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo == null) {
                return false;
            }
            // Packages carrying FLAG_SYSTEM are rejected before any counting.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return false;
            }
            ActivityInfo[] activities = packageInfo.activities;
            if (activities == null) {
                return false;
            }
            ServiceInfo[] services = packageInfo.services;
            if (services == null) {
                return false;
            }
            ActivityInfo[] receivers = packageInfo.receivers;
            if (receivers == null) {
                return false;
            }
            ProviderInfo[] providers = packageInfo.providers;
            if (providers == null) {
                return false;
            }
            // First profile: exactly 2 activities, 2 services, 1 receiver and 1 provider. A
            // package with 2/1/1/1 skips this block and is tested against the second profile
            // further down; any other count combination fails there.
            if (activities.length == 2 && services.length == 2 && receivers.length == 1 && providers.length == 1) {
                String[] requestedPermissions = packageInfo.requestedPermissions;
                // Fewer than 8 requested permissions is rejected outright, before the candidate
                // sets are built.
                if (requestedPermissions == null || requestedPermissions.length < 8) {
                    return false;
                }
                Charset charset = StandardCharsets.UTF_8;
                // Three candidate permission sets of 9, 9 and 8 names are built; the package
                // passes when it requests every name of at least one set.
                String[] firstPermissions = new String[9];
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                firstPermissions[0] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[1] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[2] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[3] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[4] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[5] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[6] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[7] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                firstPermissions[8] = new String(encoded, charset).intern();
                // The HashSet drops duplicate names, so containsAll compares distinct names only.
                Set<String> firstSet = new HashSet<>(Arrays.asList(firstPermissions));
                String[] secondPermissions = new String[9];
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[0] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[1] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[2] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[3] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[4] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[5] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[6] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[7] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                secondPermissions[8] = new String(encoded, charset).intern();
                Set<String> secondSet = new HashSet<>(Arrays.asList(secondPermissions));
                String[] thirdPermissions = new String[8];
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[0] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[1] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[2] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[3] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[4] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[5] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[6] = new String(encoded, charset).intern();
                encoded = new byte[]{};
                decode(encoded, new byte[]{});
                thirdPermissions[7] = new String(encoded, charset).intern();
                Set<String> thirdSet = new HashSet<>(Arrays.asList(thirdPermissions));
                Set<String> requested = new HashSet<>(Arrays.asList(packageInfo.requestedPermissions));
                // False only when none of the three sets is fully present. For example, a package
                // that requests all of secondSet but lacks one name from each of the other two
                // sets passes this test.
                if (!requested.containsAll(firstSet) && !requested.containsAll(secondSet) && !requested.containsAll(thirdSet)) {
                    return false;
                }
                // File.length() gives 0 for a missing file, which becomes 0 KB and fails the range
                // test. Integer division truncates: 40959 bytes gives 39 KB.
                long sizeKb = new File(applicationInfo.sourceDir).length() / 1024L;
                // Accepted sizes are 20 to 40 KB or 9216 to 20480 KB, both inclusive. For example,
                // 41 KB lies outside both ranges and returns false, while 10000 KB passes the
                // second.
                if ((sizeKb < 20L || sizeKb > 40L) && (sizeKb < 9216L || sizeKb > 20480L)) {
                    return false;
                }
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                String label = new String(labelBytes, charset).intern();
                String detail;
                // With plainStrings the real package name is reported; otherwise a decoded fixed
                // string replaces it.
                if (plainStrings) {
                    detail = packageName;
                } else {
                    byte[] hiddenBytes = {};
                    decode(hiddenBytes, new byte[]{});
                    detail = new String(hiddenBytes, charset).intern();
                }
                // The detail is recorded before true is returned, so findHiddenPackage and
                // checkHiddenPackage only pass the boolean on.
                putDetail(label, detail);
                return true;
            }
            // Second profile: 2 activities, 1 service, 1 receiver and 1 provider. The permission
            // and size tests that follow match the first profile, but here the detail is always a
            // decoded string, whatever plainStrings holds.
            if (activities.length != 2 || services.length != 1 || receivers.length != 1 || providers.length != 1) {
                return false;
            }
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions == null || requestedPermissions.length < 8) {
                return false;
            }
            Charset charset = StandardCharsets.UTF_8;
            String[] firstPermissions = new String[9];
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            firstPermissions[0] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[1] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[2] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[3] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[4] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[5] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[6] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[7] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            firstPermissions[8] = new String(encoded, charset).intern();
            Set<String> firstSet = new HashSet<>(Arrays.asList(firstPermissions));
            String[] secondPermissions = new String[9];
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[0] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[1] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[2] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[3] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[4] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[5] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[6] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[7] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            secondPermissions[8] = new String(encoded, charset).intern();
            Set<String> secondSet = new HashSet<>(Arrays.asList(secondPermissions));
            String[] thirdPermissions = new String[8];
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[0] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[1] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[2] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[3] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[4] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[5] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[6] = new String(encoded, charset).intern();
            encoded = new byte[]{};
            decode(encoded, new byte[]{});
            thirdPermissions[7] = new String(encoded, charset).intern();
            Set<String> thirdSet = new HashSet<>(Arrays.asList(thirdPermissions));
            Set<String> requested = new HashSet<>(Arrays.asList(packageInfo.requestedPermissions));
            if (!requested.containsAll(firstSet) && !requested.containsAll(secondSet) && !requested.containsAll(thirdSet)) {
                return false;
            }
            long sizeKb = new File(applicationInfo.sourceDir).length() / 1024L;
            if ((sizeKb < 20L || sizeKb > 40L) && (sizeKb < 9216L || sizeKb > 20480L)) {
                return false;
            }
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            String detail = new String(detailBytes, charset).intern();
            putDetail(label, detail);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs a round trip with the native layer under a fresh pair of random bytes. A package list
     * decoded from natives.b is turned into APK paths, the paths are encoded and handed to
     * natives.c, and a decoded true answer records a detection.
     */
    public final boolean checkNative(Context context) {
        Random.Default random = Random.Default;
        // Two independent random bytes are drawn on each call, and the same pair is passed to both
        // native calls and to every decode and encode helper in this method.
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        Natives natives = Natives.INSTANCE;
        byte[] encoded = natives.b(first, second);
        byte[] saltBytes = {};
        decode(saltBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // A null result from decodeStrings ends the check with false before any package lookup.
        String[] packageNames = decodeStrings(encoded, first, second, new String(saltBytes, charset).intern());
        if (packageNames == null) {
            return false;
        }
        // getSourceDirs drops packages that are not installed or have no sourceDir, so the encoded
        // array may be shorter than packageNames, or empty.
        byte[] response = natives.c(encodeStrings(getSourceDirs(context, packageNames), first, second), first, second);
        byte[] responseSaltBytes = {};
        decode(responseSaltBytes, new byte[]{});
        // A null Boolean counts the same as false.
        Boolean detected = decodeBoolean(response, first, second, new String(responseSaltBytes, charset).intern());
        if (detected != null && detected) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            putDetail(label, new String(detailBytes, charset).intern());
            return true;
        }
        return false;
    }

    /**
     * Builds an explicit intent for a decoded package and class name and tries to start it. A
     * launch that throws nothing counts as a hit, and the activity really does start as a side
     * effect.
     */
    public final boolean checkIntentLaunch(Context context) {
        Intent intent = new Intent();
        byte[] packageBytes = {};
        decode(packageBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String packageName = new String(packageBytes, charset).intern();
        byte[] classBytes = {};
        decode(classBytes, new byte[]{});
        intent.setClassName(packageName, new String(classBytes, charset).intern());
        try {
            // An unknown component or a refused launch throws here, and the catch turns that into
            // false without recording anything.
            context.startActivity(intent);
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            putDetail(label, new String(detailBytes, charset).intern());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Delegates to isLocated and, on a hit, records the probed name itself as the detail.
     */
    public final boolean checkLocated(String name) {
        boolean found = isLocated(name);
        if (found) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            putDetail(new String(labelBytes, charset).intern(), name);
        }
        return found;
    }

    /**
     * Tries each name of StringTable.binaryNames against the directories of binaryPaths through
     * checkFileInPaths and stops at the first hit, which checkFileInPaths has already recorded.
     * The order of the names decides which hit is reported.
     */
    public final boolean checkBinaryFiles() {
        String[] names = StringTable.binaryNames;
        for (String name : names) {
            if (checkFileInPaths(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the first listed path that exists.
     */
    public final boolean checkBusyBoxApps() {
        // Existence only: File.exists is also true for a directory. The first existing entry in
        // list order is the one reported.
        for (String p : StringTable.busyBoxPaths) {
            if (new File(p).exists()) {
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                putDetail(new String(labelBytes, charset).intern(), p);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the first listed path that is writable.
     */
    public final boolean checkManagementApps() {
        // canWrite is false for a path that does not exist, so only existing, writable entries
        // count; the first one in list order is reported.
        for (String p : StringTable.readOnlyPaths) {
            if (new File(p).canWrite()) {
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                putDetail(new String(labelBytes, charset).intern(), p);
                return true;
            }
        }
        return false;
    }

    /**
     * Tries four decoded key and expected-value pairs through checkOutputEquals in order and stops
     * at the first match. That call records its own detail, so at most one detail is written here.
     */
    public final boolean checkBinaries() {
        byte[] firstKeyBytes = {};
        decode(firstKeyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String firstKey = new String(firstKeyBytes, charset).intern();
        byte[] firstValueBytes = {};
        decode(firstValueBytes, new byte[]{});
        boolean found = checkOutputEquals(firstKey, new String(firstValueBytes, charset).intern());
        // Starts true and is cleared only when all four comparisons miss.
        boolean result = true;
        if (!found) {
            byte[] secondKeyBytes = {};
            decode(secondKeyBytes, new byte[]{});
            String secondKey = new String(secondKeyBytes, charset).intern();
            byte[] secondValueBytes = {};
            decode(secondValueBytes, new byte[]{});
            if (!checkOutputEquals(secondKey, new String(secondValueBytes, charset).intern())) {
                byte[] thirdKeyBytes = {};
                decode(thirdKeyBytes, new byte[]{});
                String thirdKey = new String(thirdKeyBytes, charset).intern();
                byte[] thirdValueBytes = {};
                decode(thirdValueBytes, new byte[]{});
                if (!checkOutputEquals(thirdKey, new String(thirdValueBytes, charset).intern())) {
                    byte[] fourthKeyBytes = {};
                    decode(fourthKeyBytes, new byte[]{});
                    String fourthKey = new String(fourthKeyBytes, charset).intern();
                    byte[] fourthValueBytes = {};
                    decode(fourthValueBytes, new byte[]{});
                    if (!checkOutputEquals(fourthKey, new String(fourthValueBytes, charset).intern())) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    public boolean checkPropertyOne() {
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // A null output from execCommandSafe counts as a miss.
        String value = ShellCommand.execCommandSafe(new String(keyBytes, charset).intern());
        if (value != null) {
            byte[] expectedBytes = {};
            decode(expectedBytes, new byte[]{});
            // The output must equal the decoded expected string exactly; nothing is trimmed before
            // the comparison.
            if (value.equals(new String(expectedBytes, charset).intern())) {
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                String label = new String(labelBytes, charset).intern();
                byte[] detailBytes = {};
                decode(detailBytes, new byte[]{});
                putDetail(label, new String(detailBytes, charset).intern());
                return true;
            }
        }

        return false;
    }

    /**
     * Reports when the looked-up value equals one of three expected strings.
     */
    public final boolean checkPropertyMatch() {
        // Same lookup as checkPropertyOne, but three decoded values are accepted. They are tried
        // in order, and the comparison stops at the first equal one.
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String value = ShellCommand.execCommandSafe(new String(keyBytes, charset).intern());
        if (value != null) {
            byte[] firstBytes = {};
            decode(firstBytes, new byte[]{});
            if (!value.equals(new String(firstBytes, charset).intern())) {
                byte[] secondBytes = {};
                decode(secondBytes, new byte[]{});
                if (!value.equals(new String(secondBytes, charset).intern())) {
                    byte[] thirdBytes = {};
                    decode(thirdBytes, new byte[]{});
                    if (!value.equals(new String(thirdBytes, charset).intern())) {
                        return false;
                    }
                }
            }
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            // The detail is the value actually seen, so the report shows which of the three
            // accepted values matched.
            putDetail(new String(labelBytes, charset).intern(), value);
            return true;
        }

        return false;
    }

    /**
     * Reports when the looked-up integer value equals 1.
     */
    public final boolean checkIntegerValue() {
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String prop = new String(keyBytes, charset).intern();
        // Compared with 1 through Integer.equals, so a value of 2 or 0 is a miss.
        Integer value = ShellCommand.invokeIntMethod(prop);
        if (value.equals(1)) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String s = new String(labelBytes, charset).intern();
            byte[] separatorBytes = {};
            decode(separatorBytes, new byte[]{});
            // Detail is the key, a decoded separator and the value, for example the key followed
            // by the separator and 1.
            putDetail(s, prop + new String(separatorBytes, charset).intern() + value);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets an encoded int array from natives.l under a fresh random byte pair. A non-empty decoded
     * array is recorded through handleIds.
     */
    public final boolean checkNativeIds() {
        Random.Default random = Random.Default;
        // Starts true and is cleared when the array is null or empty, so the result is true
        // exactly when ids were recorded.
        boolean found = true;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.l(first, second);
        byte[] saltBytes = {};
        decode(saltBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        int[] ids = decodeInts(encoded, first, second, new String(saltBytes, charset).intern());
        if (ids != null && ids.length > 0) {
            handleIds(ids);
        } else {
            found = false;
        }
        return found;
    }

    /**
     * Inverted probe: a hit is the absence of the decoded path, and then a decoded fixed detail is
     * recorded.
     */
    public final boolean checkMissingFile() {
        byte[] pathBytes = {};
        decode(pathBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String path = new String(pathBytes, charset).intern();
        boolean exists = new File(path).exists();
        boolean missing = !exists;
        if (!exists) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            putDetail(label, new String(detailBytes, charset).intern());
        }
        return missing;
    }

    /**
     * Same integer test as checkIntegerValue, but it records a fixed decoded detail instead of the
     * value.
     */
    public final boolean checkIntegerFlag() {
        byte[] keyBytes = {};
        decode(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (ShellCommand.invokeIntMethod(new String(keyBytes, charset).intern()).equals(1)) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            putDetail(label, new String(detailBytes, charset).intern());
            return true;
        }
        return false;
    }

    /** Looks for a file in every directory listed in an environment variable. */
    public final boolean checkEnvPath() {
        byte[] variableBytes = {};
        decode(variableBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // System.getenv returns null when the variable is unset, and then the probe returns false.
        String ePath = System.getenv(new String(variableBytes, charset).intern());
        if (ePath != null) {
            byte[] separatorBytes = {};
            decode(separatorBytes, new byte[]{});
            // String.split treats the decoded separator as a regular expression.
            String[] paths = ePath.split(new String(separatorBytes, charset).intern());
            for (String p : paths) {
                byte[] nameBytes = {};
                decode(nameBytes, new byte[]{});
                // Each listed directory is joined with one decoded file name, and the first
                // directory in which it exists is reported.
                File f = new File(p, new String(nameBytes, charset).intern());
                boolean result = f.exists();
                if (result) {
                    byte[] labelBytes = {};
                    decode(labelBytes, new byte[]{});
                    putDetail(new String(labelBytes, charset).intern(), p);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the Android build tags.
     */
    public final boolean checkBuildTags() {
        boolean result;
        String tags = Build.TAGS;
        if (tags != null) {
            byte[] tagBytes = {};
            decode(tagBytes, new byte[]{});
            // A substring test, so the decoded tag also matches when it sits inside a longer tag.
            // A null Build.TAGS is a miss.
            result = tags.contains(new String(tagBytes, StandardCharsets.UTF_8).intern());
        } else {
            result = false;
        }

        if (result) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            // The whole tags string is recorded, not only the part that matched.
            putDetail(new String(labelBytes, StandardCharsets.UTF_8).intern(), tags);
        }

        return result;
    }

    /** Records the ids that a native check found. */
    public final void handleIds(int[] ids) {
        // Arrays.toString formats the ids, for example [3, 7], and they are stored under
        // LABEL_ONE.
        putDetail(LABEL_ONE, Arrays.toString(ids));
    }

    /**
     * Same flow as checkNativeIds, but it reads natives.q.
     */
    public final boolean checkNativeIdsSecondary() {
        Random.Default random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.q(first, second);
        byte[] saltBytes = {};
        decode(saltBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        int[] ids = decodeInts(encoded, first, second, new String(saltBytes, charset).intern());
        if (ids != null && ids.length > 0) {
            handleIds(ids);
            return true;
        }
        return false;
    }

    /**
     * Gets an encoded flag from natives.a under a fresh random byte pair. A null or false decoded
     * value is a miss.
     */
    public final boolean checkNativeFlag() {
        Random.Default random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.a(first, second);
        byte[] saltBytes = {};
        decode(saltBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Boolean detected = decodeBoolean(encoded, first, second, new String(saltBytes, charset).intern());
        if (detected != null && detected) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            putDetail(label, new String(detailBytes, charset).intern());
            return true;
        }
        return false;
    }

    /**
     * Same flow as checkNativeFlag, but it reads natives.m; runChecks counts this one in the first
     * group and checkNativeFlag in the second.
     */
    public final boolean checkNativeFlagSecondary() {
        Random.Default random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.m(first, second);
        byte[] saltBytes = {};
        decode(saltBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Boolean detected = decodeBoolean(encoded, first, second, new String(saltBytes, charset).intern());
        if (detected != null && detected) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] detailBytes = {};
            decode(detailBytes, new byte[]{});
            putDetail(label, new String(detailBytes, charset).intern());
            return true;
        }
        return false;
    }

    /**
     * Resolves each package name to its installed APK path. The input order is kept and
     * unresolvable names are skipped.
     */
    public final String[] getSourceDirs(Context context, String[] packageNames) {
        List<String> sourceDirs = new ArrayList<>();
        for (String packageName : packageNames) {
            ApplicationInfo applicationInfo = getApplicationInfo(context, packageName);
            if (applicationInfo != null) {
                String sourceDir = applicationInfo.sourceDir;
                if (sourceDir != null) {
                    sourceDirs.add(sourceDir);
                }
            }
        }
        // Returns an empty array when no name resolves.
        return sourceDirs.toArray(new String[0]);
    }

    @Override
    public boolean isSecure() {
        // Fixed at false for this detector.
        return false;
    }

    /**
     * Runs every probe once and groups them into the three flags of a CheckResult.
     */
    public void runChecks(Context context) {
        // The CheckResult that evaluate returns is assigned to result and then passed to apply, so
        // startChecks can read it afterwards.
        super.apply(result = evaluate(() -> {
            // The non-short-circuit | is used throughout, so every probe runs and records its
            // detail even after an earlier one has hit. Replacing it with || would skip the later
            // probes and their details.
            boolean found = checkBuildTags() | checkNative(context);
            byte[] keyBytes = {};
            decode(keyBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String key = new String(keyBytes, charset).intern();
            byte[] expectedBytes = {};
            decode(expectedBytes, new byte[]{});
            // rootFound carries into firstGroup, so build tags, the native package check, this
            // shell comparison, the busybox paths, the binary files and the environment path all
            // count toward the first flag.
            boolean rootFound = found | checkOutputEquals(key, new String(expectedBytes, charset).intern())
                    | checkBusyBoxApps() | checkBinaryFiles() | checkEnvPath();
            Integer level = sdkLevel;
            // Level 2 or 3 adds one checkLocated probe, and a null level skips it.
            if (level != null && (level.intValue() == 2 || sdkLevel.intValue() == 3)) {
                byte[] nameBytes = {};
                decode(nameBytes, new byte[]{});
                rootFound |= checkLocated(new String(nameBytes, charset).intern());
            }
            // The package, process, command-output and usage probes run here with false, so they
            // match only rootAppPackages and the decoded marker, not allAppsPackages.
            boolean firstGroup = rootFound | checkMissingFile() | checkManagementApps()
                    | checkRunningProcesses(context, false) | checkEncodedPaths(false)
                    | checkInstalledPackages(context, false) | checkUsageStats(context, false)
                    | checkNativeFlagSecondary() | checkIntegerValue();
            boolean nativeFlag = checkNativeFlag();
            byte[] suffixBytes = {};
            decode(suffixBytes, new byte[]{});
            // The second group is checkNativeFlag, checkCommandPrefixes with a decoded suffix, and
            // checkBinaries.
            boolean secondGroup = nativeFlag | checkCommandPrefixes(new String(suffixBytes, charset).intern()) | checkBinaries();
            byte[] fileBytes = {};
            decode(fileBytes, new byte[]{});
            boolean fileFound = checkFileInPaths(new String(fileBytes, charset).intern());
            byte[] locatedBytes = {};
            decode(locatedBytes, new byte[]{});
            boolean pathFound = fileFound | checkLocated(new String(locatedBytes, charset).intern());
            byte[] commandBytes = {};
            decode(commandBytes, new byte[]{});
            // thirdChecks combines a second command-prefix probe with the file and locate results
            // above, the integer flag, both native id probes and both property probes.
            boolean thirdChecks = checkCommandPrefixes(new String(commandBytes, charset).intern()) | pathFound
                    | checkIntegerFlag() | checkNativeIds() | checkNativeIdsSecondary() | checkPropertyOne()
                    | checkPropertyMatch();
            // checkIntentLaunch is called only after every member of thirdChecks has already run,
            // which makes it the last probe of the pass.
            boolean thirdGroup = checkIntentLaunch(context) | thirdChecks;
            // Each flag is inverted, so a field is true when its group found nothing. If only
            // checkBuildTags hits, the result is (false, true, true).
            return new CheckResult(!firstGroup, !secondGroup, !thirdGroup);
        }));
    }

    /**
     * For each entry of StringTable.commandPrefixes, runs the prefix, a decoded separator and
     * subStr as one command. Any non-null output counts as a hit; its content is not inspected.
     */
    public final boolean checkCommandPrefixes(String subStr) {
        for (String prefix : StringTable.commandPrefixes) {
            byte[] separatorBytes = {};
            decode(separatorBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            if (ShellCommand.execCommandSafe(prefix + new String(separatorBytes, charset).intern() + subStr) != null) {
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                String label = new String(labelBytes, charset).intern();
                byte[] detailSeparatorBytes = {};
                decode(detailSeparatorBytes, new byte[]{});
                // The detail uses a separately decoded separator between the prefix and subStr.
                putDetail(label, prefix + new String(detailSeparatorBytes, charset).intern() + subStr);
                return true;
            }
        }

        return false;
    }

    public final boolean checkFileInPaths(String name) {
        for (String path : StringTable.binaryPaths) {
            // Plain concatenation with no separator added: a directory entry "/a/" with name "b"
            // gives "/a/b", while "/a" would give "/ab".
            String fullPath = path + name;
            if (new File(fullPath).exists()) {
                byte[] labelBytes = {};
                decode(labelBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                putDetail(new String(labelBytes, charset).intern(), path + name);
                return true;
            }
        }

        return false;
    }

    public final boolean isLocated(String name) {
        boolean found = false;
        try {
            // The name itself is run as the command. Non-null output means found, and any
            // exception is swallowed as not found.
            if (ShellCommand.execCommand(name) != null) {
                found = true;
            }
        } catch (Exception e) {
            // A failed lookup counts as not found.
        }
        return found;
    }

    /**
     * Returns the package's ApplicationInfo with no extra flags, or null when there is no
     * PackageManager or the name is unknown.
     */
    public final ApplicationInfo getApplicationInfo(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            // From API 33 the ApplicationInfoFlags overload is used, and earlier releases use the
            // int overload; both request flags 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0));
            } else {
                return pm.getApplicationInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return null;
    }

    /**
     * Cache first: the stored name is tested with matchesPackageProfile, and a hit returns without
     * scanning. If the stored package was removed, getPackageInfo throws, the profile test returns
     * false, the store is cleared and the full scan runs.
     */
    public final boolean checkHiddenPackage(PackageManager manager) {
        if (manager == null) {
            return false;
        }
        String stored = packageStore.get();
        if (stored != null) {
            if (matchesPackageProfile(manager, stored)) {
                return true;
            }
            packageStore.clear();
        }
        return findHiddenPackage(manager);
    }

    /**
     * Looks for known package names among the apps with recent usage records and reports the first
     * match.
     */
    public final boolean checkUsageStats(Context context, boolean allApps) {
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        byte[] serviceBytes = {};
        decode(serviceBytes, new byte[]{});
        // The service name is decoded and the returned object is cast to UsageStatsManager; a null
        // manager ends the probe with false.
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(new String(serviceBytes, charset).intern());
        if (usageStatsManager == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The query covers daily buckets over the last 100,000,000 ms, about 27.8 hours.
        List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 100000000L, now);
        if (statsList == null) {
            return false;
        }
        for (UsageStats stats : statsList) {
            String packageName = stats.getPackageName();
            if (packageName != null) {
                // With allApps, allAppsPackages is tried first, then rootAppPackages, then the
                // decoded marker. Matching uses contains, so a listed fragment anywhere in a
                // package name counts.
                if (allApps) {
                    for (String known : StringTable.allAppsPackages) {
                        if (packageName.contains(known)) {
                            if (!plainStrings) {
                                byte[] hiddenBytes = {};
                                decode(hiddenBytes, new byte[]{});
                                packageName = new String(hiddenBytes, charset).intern();
                            }
                            putDetail(label, packageName);
                            return true;
                        }
                    }
                }
                for (String known : StringTable.rootAppPackages) {
                    if (packageName.contains(known)) {
                        if (!plainStrings) {
                            byte[] hiddenBytes = {};
                            decode(hiddenBytes, new byte[]{});
                            packageName = new String(hiddenBytes, charset).intern();
                        }
                        putDetail(label, packageName);
                        return true;
                    }
                }
                // The marker is decoded again for each usage entry that reaches this point.
                byte[] markerBytes = {};
                decode(markerBytes, new byte[]{});
                if (packageName.contains(new String(markerBytes, charset).intern())) {
                    if (!plainStrings) {
                        byte[] hiddenBytes = {};
                        decode(hiddenBytes, new byte[]{});
                        packageName = new String(hiddenBytes, charset).intern();
                    }
                    putDetail(label, packageName);
                    return true;
                }
            }
        }
        return false;
    }

    public void startChecks(Context context) {
        // The scan runs only before runChecks has stored a result or after a passing one. It does
        // not update result itself.
        if (result == null || result.isPassed()) {
            super.apply(evaluate(() -> {
                boolean found = checkHiddenPackage(context.getPackageManager());

                // Only the first flag depends on the scan; the other two are fixed at true.
                return new CheckResult(!found, true, true);
            }));
        }
    }

    public final boolean checkOutputEquals(String key, String expected) {
        byte[] prefixBytes = {};
        decode(prefixBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The command is a decoded prefix followed by key.
        String output = ShellCommand.execCommandSafe(new String(prefixBytes, charset).intern() + key);
        boolean matches;
        // Null output or any difference from expected, including trailing whitespace, is a miss.
        if (output != null && output.equals(expected)) {
            matches = true;
        } else {
            matches = false;
        }
        if (matches) {
            byte[] labelBytes = {};
            decode(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] separatorBytes = {};
            decode(separatorBytes, new byte[]{});
            // The detail is the key, a decoded separator and the expected value.
            putDetail(label, key + new String(separatorBytes, charset).intern() + expected);
        }
        return matches;
    }

    /**
     * Decodes an obfuscated string in place using the given key.
     */
    private static void decode(byte[] data, byte[] key) {
        // Works on the caller's arrays: input aliases data and later output aliases input, while
        // keyBytes aliases key. Callers build their String from the same array after this returns,
        // so they read the in-place writes.
        byte[] input = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int nextIndex = 0;
        // Drives a loop in which each pass derives a switch key from state through shifts and
        // masks. Each case does one step and sets the next state, and only the returning case
        // leaves the method.
        int state = -894652659;
        byte[] output = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + high - (shifted & high);
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int flag = 1;
            // Setting an unrecognised state lands in default, which sets one fixed state and loops
            // again.
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Rewrites one key byte inside key itself, so the caller's key array
                        // changes too.
                        int length = output.length;
                        int negated = 0 - tailIndex;
                        int inverted = ~negated;
                        int position = (length | negated) - (0x23ed3929 & inverted & length) + ((negated | 0x23ed3929) & length);
                        byte current = keyBytes[position];
                        int sameLength = output.length;
                        byte neighbour = keyBytes[(sameLength ^ inverted) + (negated | sameLength) * 2 + 1];
                        int negatedCurrent = (byte) 0 - (byte) current;
                        // By the identity 2(a & ~b) - (a ^ b) = a - b with b = -current, this
                        // stores neighbour + current, truncated to a byte.
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (neighbour & ~negatedCurrent)) - (byte) (neighbour ^ negatedCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For an offset that is a multiple of 4, offset | 0xfffffffc is -4, so
                        // index3 is offset + 3. For offset 0 that gives 3.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        // Likewise ~offset | 0xfffffffd is -1 when offset is a multiple of 4, so
                        // index2 is offset + 2.
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int index1 = BitMixer.mix(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) output[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = output[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = output[index1] & 0xff;
                        int dataShifted = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = output[offset] & 0xff;
                        int dataWord = (dataShifted + dataUpper - (dataShifted & dataUpper) & ~dataByte0) + dataByte0;
                        // key is read at the same positions as data, so a key shorter than data
                        // throws ArrayIndexOutOfBoundsException.
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, and 1 >>>
                        // 31 is 0; keyWord is shifted by 0.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // Uses the identity a + b - 2(a & b) = a ^ b, so xored is shiftedKey ^
                        // dataWord.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The result is written back low byte first: bits 0-7 at offset, then bits
                        // 8-15, 16-23 and 24-31 at index1, index2 and index3.
                        output[offset] = (byte) word;
                        output[index1] = (byte) (word >>> 8);
                        output[index2] = (byte) (word >>> 16);
                        output[index3] = (byte) (word >>> 24);
                        // (offset ^ 4) + 2(offset & 4) equals offset + 4, the next 4-byte word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = output.length;
                        int negatedTail = 0 - output.length % 4;
                        long position = offset;
                        // Evaluates to length - length % 4, the end of the last whole word. For a
                        // 10-byte array the limit is 8, so the words at 0 and 4 are processed.
                        long limit = (length ^ negatedTail) + (length & negatedTail) * 2;
                        // 1 when offset is still below the limit, else 0.
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (below != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                // The only exit from the loop.
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = output.length;
                        int negated = 0 - nextIndex;
                        // (length ^ n) + 2(length & n) is length - nextIndex, the first tail byte
                        // not yet handled.
                        double value = (byte) keyBytes[(length ^ negated) + (length & negated) * 2];
                        // The comparison with NaN yields 1, so flag stays 1 and the next state is
                        // -34715366.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // tailIndex counts the tail bytes left to process, from length % 4 down to
                        // 1.
                        tailIndex = nextIndex;
                        continue;
                    }
                case 614184219:
                    {
                        int length = output.length;
                        int negated = 0 - tailIndex;
                        int combined = BitCombiner.combine(negated, -4, 1, length);
                        int sameLength = output.length;
                        // Reads data at length - tailIndex. For length 10 with 2 tail bytes, that
                        // is 8 and then 9.
                        byte dataByte = output[(sameLength ^ negated) + (sameLength & negated) * 2];
                        int otherLength = output.length;
                        int restored = 0 - negated;
                        // 2(L & ~r) - (L ^ r) equals L - r, so the key byte comes from the same
                        // position as the data byte.
                        byte keyByte = keyBytes[(~restored & otherLength) * 2 - (otherLength ^ restored)];
                        // (k + d) - 2(k & d) is k ^ d, so each tail byte is XORed with its key
                        // byte.
                        output[BitBlender.blend(0, length & 2 | combined, negated * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two masks are bitwise complements, so this sum is tailIndex - 1.
                        nextIndex = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long two = 2;
                        // The break after the last tail byte, when tailIndex is below 2, leaves
                        // the switch to the state assignment that follows it.
                        int below = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // Setup: this case binds keyBytes and output and resets offset to 0.
                        int length = data.length;
                        // tail is data.length % 4, and the test below computes length - tail by
                        // the identity (a ^ b) - 2(~a & b) = a - b. For 7 bytes that is 4, one
                        // whole word; for 3 bytes it is 0, which clears flag.
                        int tail = 0 - (0 - data.length % 4);
                        if ((length ^ tail) - (~length & tail) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        output = input;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // A length divisible by 4 has no tail bytes, and then the break leaves the
                        // switch right away.
                        nextIndex = output.length % 4;
                        long current = nextIndex;
                        long one = 1;
                        int below = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through the two breaks above; every other case continues or returns.
            state = -518432968;
        }
    }

    /**
     * Scans activities that answer a decoded intent action and stores the first package that fits
     * matchesPackageProfile.
     */
    public final boolean findHiddenPackage(PackageManager manager) {
        try {
            byte[] actionBytes = {};
            decode(actionBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String action = new String(actionBytes, charset).intern();
            // The flag value 131072 is passed unchanged to queryIntentActivities; an entry without
            // activityInfo or a package name is skipped.
            for (ResolveInfo info : manager.queryIntentActivities(new Intent(action), 131072)) {
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo != null) {
                    String packageName = activityInfo.packageName;
                    // Packages failing the profile, system apps among them, are skipped. A package
                    // listed for several activities is tested once for each entry.
                    if (packageName == null || !matchesPackageProfile(manager, packageName)) {
                        continue;
                    }
                    // Stored so the next checkHiddenPackage tests this package before a full scan.
                    packageStore.put(packageName);
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while scanning counts as not found.
        }
        return false;
    }

    /**
     * Installed packages check with relation to allApps parameter.
     */
    public final boolean checkInstalledPackages(Context context, boolean allApps) {
        // Reports the first listed package that getApplicationInfo can resolve.
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        // allApps adds allAppsPackages, tried before rootAppPackages.
        if (allApps) {
            for (String packageName : StringTable.allAppsPackages) {
                if (getApplicationInfo(context, packageName) != null) {
                    if (!plainStrings) {
                        byte[] hiddenBytes = {};
                        decode(hiddenBytes, new byte[]{});
                        packageName = new String(hiddenBytes, charset).intern();
                    }
                    putDetail(label, packageName);
                    return true;
                }
            }
        }
        // List order decides which installed package is reported when several are present.
        for (String packageName : StringTable.rootAppPackages) {
            if (getApplicationInfo(context, packageName) != null) {
                if (!plainStrings) {
                    byte[] hiddenBytes = {};
                    decode(hiddenBytes, new byte[]{});
                    packageName = new String(hiddenBytes, charset).intern();
                }
                putDetail(label, packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches running process names against the package lists and the decoded marker, in the same
     * order as checkUsageStats.
     */
    public final boolean checkRunningProcesses(Context context, boolean allApps) {
        byte[] labelBytes = {};
        decode(labelBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String label = new String(labelBytes, charset).intern();
        byte[] serviceBytes = {};
        decode(serviceBytes, new byte[]{});
        // The service name is decoded and cast to ActivityManager; a null manager or a null
        // process list ends the probe with false.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(new String(serviceBytes, charset).intern());
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        // The first process whose name contains a listed fragment is reported.
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            String processName = info.processName;
            if (processName != null) {
                if (allApps) {
                    for (String known : StringTable.allAppsPackages) {
                        if (processName.contains(known)) {
                            if (!plainStrings) {
                                byte[] hiddenBytes = {};
                                decode(hiddenBytes, new byte[]{});
                                processName = new String(hiddenBytes, charset).intern();
                            }
                            putDetail(label, processName);
                            return true;
                        }
                    }
                }
                for (String known : StringTable.rootAppPackages) {
                    if (processName.contains(known)) {
                        if (!plainStrings) {
                            byte[] hiddenBytes = {};
                            decode(hiddenBytes, new byte[]{});
                            processName = new String(hiddenBytes, charset).intern();
                        }
                        putDetail(label, processName);
                        return true;
                    }
                }
                // The marker is decoded again for each process that reaches this point.
                byte[] markerBytes = {};
                decode(markerBytes, new byte[]{});
                if (processName.contains(new String(markerBytes, charset).intern())) {
                    if (!plainStrings) {
                        byte[] hiddenBytes = {};
                        decode(hiddenBytes, new byte[]{});
                        processName = new String(hiddenBytes, charset).intern();
                    }
                    putDetail(label, processName);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void initialize(Context context) {
        // runChecks must come first so result is set when startChecks reads it; reversed, the
        // first initialize would always run the package scan because result would still be null.
        runChecks(context);
        startChecks(context);
    }

    /** Runs three commands and matches their output against the known package lists. */
    public final boolean checkEncodedPaths(boolean strong) {
        // Runs three decoded commands in order and reports the first one whose output contains a
        // listed package or the decoded marker; strong adds allAppsPackages to the search.
        byte[] categoryBytes = {};
        decode(categoryBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String category = new String(categoryBytes, charset).intern();
        byte[] firstBytes = {};
        decode(firstBytes, new byte[]{});
        String p1 = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        String p2 = new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        decode(thirdBytes, new byte[]{});
        String[] suCmds = {p1, p2, new String(thirdBytes, charset).intern()};
        // A null output skips to the next command.
        for (int i = 0; i < 3; i++) {
            String cmd = suCmds[i];
            String results = ShellCommand.execCommandSafe(cmd);
            if (results != null) {
                if (strong) {
                    for (String p : StringTable.allAppsPackages) {
                        if (results.contains(p)) {
                            if (plainStrings) {
                                byte[] separatorBytes = {};
                                decode(separatorBytes, new byte[]{});
                                // With plainStrings the detail is the command, a decoded separator
                                // and the matched package; without it, the detail is the command
                                // alone.
                                cmd = cmd + new String(separatorBytes, charset).intern() + p;
                            }
                            putDetail(category, cmd);
                            return true;
                        }
                    }
                }

                // Reassigning cmd affects only this pass's detail, because the next pass reads
                // suCmds afresh.
                for (String p : StringTable.rootAppPackages) {
                    if (results.contains(p)) {
                        if (plainStrings) {
                            byte[] separatorBytes = {};
                            decode(separatorBytes, new byte[]{});
                            cmd = cmd + new String(separatorBytes, charset).intern() + p;
                        }
                        putDetail(category, cmd);
                        return true;
                    }
                }
                byte[] markerBytes = {};
                decode(markerBytes, new byte[]{});
                // For a marker match with plainStrings, a decoded suffix replaces the package name
                // in the detail.
                if (results.contains(new String(markerBytes, charset).intern())) {
                    if (plainStrings) {
                        byte[] separatorBytes = {};
                        decode(separatorBytes, new byte[]{});
                        String separator = new String(separatorBytes, charset).intern();
                        byte[] suffixBytes = {};
                        decode(suffixBytes, new byte[]{});
                        cmd = cmd + separator + new String(suffixBytes, charset).intern();
                    }
                    putDetail(category, cmd);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isEnabled() {
        // Fixed at true for this detector.
        return true;
    }
}

/*
 * Compares device identity data with stored marker strings and records every hit it finds. The
 * data includes build properties, telephony identifiers, shell command output, file contents,
 * directory presence and indicators from DeviceIndicatorChecker. Each literal (command, path,
 * needle, report key) is rebuilt at call time by decode and then interned. A matching check
 * records a detail through putDetail and returns true. initialize calls runChecks, which gathers
 * the checks into three groups, turns each group into one negated flag of a CheckResult, and hands
 * that to evaluate and dispatch.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Every check reports through putDetail or reportJson, which are not declared here and so come
 * from BaseSecurityHandler. The constructor only forwards its arguments to the base class.
 */
public class DebugDetector extends BaseSecurityHandler {

    public DebugDetector(ReportDispatcher dispatcher, BitFlags preferences, SecurityCallback callback) {
        super(dispatcher, preferences, callback);
    }

    /**
     * Runs the shell command made of a decoded prefix followed by cmd. The whole output is then
     * compared, ignoring case, with each candidate, so a candidate that only appears inside the
     * output does not count. The first equal candidate is recorded under event and ends the
     * search. A null output from execCommandSafe returns false at once.
     */
    public final boolean checkListMatch(String cmd, String[] candidates, String event, boolean activated) {
        byte[] prefix = {};
        decode(prefix, new byte[]{});
        var output = ShellCommand.execCommandSafe(new String(prefix, StandardCharsets.UTF_8).intern() + cmd);
        if (output == null) return false;
        for (String item : candidates) {
            if (output.equalsIgnoreCase(item)) {
                if (activated) putDetail(event, item); else putDetail(event, item);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles namedGroups entries that have no tag list. Any non-empty command output counts as a
     * hit, and the recorded value is the entry's title, not the output itself. Empty output
     * returns false.
     */
    public final boolean reportTaggedItem(SecretPair entry, String item) {
        if (!item.isEmpty()) {
            byte[] key = {};
            decode(key, new byte[]{});
            putDetail(new String(key, StandardCharsets.UTF_8).intern(), entry.title); return true;
        } return false;
    }

    /**
     * Records the subscriber ID when it contains the decoded needle. containsSafe turns a null ID
     * into a miss instead of an exception. The ID is read again for the report rather than reused.
     */
    public final boolean checkSubscriberId(TelephonyManager telephonyManager) {
        byte[] needle = {};
        decode(needle, new byte[]{});
        if (containsSafe(telephonyManager.getSubscriberId(), new String(needle, StandardCharsets.UTF_8).intern())) {
            byte[] key = {};
            decode(key, new byte[]{});
            putDetail(new String(key, StandardCharsets.UTF_8).intern(), telephonyManager.getSubscriberId()); return true;
        } return false;
    }

    /**
     * Same pattern as checkSubscriberId, applied to the voicemail number. A null number is a miss.
     */
    public final boolean checkVoiceMailNumber(TelephonyManager telephonyManager) {
        byte[] needle = {};
        decode(needle, new byte[]{});
        if (containsSafe(telephonyManager.getVoiceMailNumber(), new String(needle, StandardCharsets.UTF_8).intern())) {
            byte[] key = {};
            decode(key, new byte[]{});
            putDetail(new String(key, StandardCharsets.UTF_8).intern(), telephonyManager.getVoiceMailNumber()); return true;
        } return false;
    }

    /**
     * Looks only at the first line of the decoded file. An empty file gives a null line and counts
     * as a miss. Any exception, such as a missing or unreadable file, is swallowed, so the method
     * returns false. On a hit, both the key and the value come from decoded constants, so nothing
     * read from the file is reported.
     */
    public final boolean checkFirstLineOfFile() {
        byte[] path = {};
        decode(path, new byte[]{});
        String filePath = new String(path, StandardCharsets.UTF_8).intern();
        try (var reader = new BufferedReader(new FileReader(filePath))) {
            var firstLine = reader.readLine();
            byte[] marker = {};
            decode(marker, new byte[]{});
            if (firstLine != null && firstLine.contains(new String(marker, StandardCharsets.UTF_8).intern())) {
                byte[] key = {};
                decode(key, new byte[]{});
                String reportKey = new String(key, StandardCharsets.UTF_8).intern();
                byte[] value = {};
                decode(value, new byte[]{});
                putDetail(reportKey, new String(value, StandardCharsets.UTF_8).intern()); return true;
            }
        } catch (Exception e) { }
        return false;
    }

    /**
     * Delegates to checkFileLineContains with a decoded path, report key and keyword. That method
     * lowercases each line before searching, so the keyword can only match if it is itself lower
     * case.
     */
    public final boolean checkFileKeyword() {
        byte[] path = {};
        decode(path, new byte[]{});
        String filePath = new String(path, StandardCharsets.UTF_8).intern();
        byte[] key = {};
        decode(key, new byte[]{});
        String reportKey = new String(key, StandardCharsets.UTF_8).intern();
        byte[] keyword = {};
        decode(keyword, new byte[]{});
        return checkFileLineContains(filePath, reportKey, new String(keyword, StandardCharsets.UTF_8).intern());
    }

    /**
     * Runs a decoded command and requires its whole output to equal one entry of
     * StringConstants.pairStrings, ignoring case.
     */
    public final boolean checkFileListMatch() {
        byte[] cmd = {};
        decode(cmd, new byte[]{});
        String command = new String(cmd, StandardCharsets.UTF_8).intern();
        byte[] event = {};
        decode(event, new byte[]{});
        return checkListMatch(command, StringConstants.pairStrings, new String(event, StandardCharsets.UTF_8).intern(), true);
    }

    /**
     * Same as checkFileListMatch, except that the candidate list holds just one decoded string.
     */
    public final boolean checkPrimaryPathMatch() {
        byte[] cmd = {};
        decode(cmd, new byte[]{});
        String command = new String(cmd, StandardCharsets.UTF_8).intern();
        byte[] candidate = {};
        decode(candidate, new byte[]{});
        String[] candidates = { new String(candidate, StandardCharsets.UTF_8).intern() };
        byte[] event = {};
        decode(event, new byte[]{});
        return checkListMatch(command, candidates, new String(event, StandardCharsets.UTF_8).intern(), true);
    }

    /**
     * Same structure as checkPrimaryPathMatch. Only the decoded command, candidate and event
     * differ.
     */
    public final boolean checkSecondaryPathMatch() {
        byte[] cmd = {};
        decode(cmd, new byte[]{});
        String command = new String(cmd, StandardCharsets.UTF_8).intern();
        byte[] candidate = {};
        decode(candidate, new byte[]{});
        String[] candidates = { new String(candidate, StandardCharsets.UTF_8).intern() };
        byte[] event = {};
        decode(event, new byte[]{});
        return checkListMatch(command, candidates, new String(event, StandardCharsets.UTF_8).intern(), true);
    }

    /**
     * BOARD is lowercased with Locale.ENGLISH before the substring test, so the result does not
     * depend on the device's locale rules. A needle with capital letters therefore never matches.
     * A null BOARD is a miss.
     */
    public final boolean checkBoard() {
        byte[] needle = {};
        decode(needle, new byte[]{});
        if (Build.BOARD != null && Build.BOARD.toLowerCase(Locale.ENGLISH).contains(new String(needle, StandardCharsets.UTF_8).intern())) {
            byte[] key = {};
            decode(key, new byte[]{});
            String reportKey = new String(key, StandardCharsets.UTF_8).intern();
            byte[] value = {};
            decode(value, new byte[]{});
            putDetail(reportKey, new String(value, StandardCharsets.UTF_8).intern()); return true;
        } return false;
    }

    /**
     * Same lowercase substring test as checkBoard, applied to Build.BOOTLOADER.
     */
    public final boolean checkBootloader() {
        byte[] needle = {};
        decode(needle, new byte[]{});
        if (Build.BOOTLOADER != null && Build.BOOTLOADER.toLowerCase(Locale.ENGLISH).contains(new String(needle, StandardCharsets.UTF_8).intern())) {
            byte[] key = {};
            decode(key, new byte[]{});
            String reportKey = new String(key, StandardCharsets.UTF_8).intern();
            byte[] value = {};
            decode(value, new byte[]{});
            putDetail(reportKey, new String(value, StandardCharsets.UTF_8).intern()); return true;
        } return false;
    }

    /**
     * Unlike checkBoard, BRAND is tested case-sensitively and without a null check. The first
     * tertiaryStrings entry found in it is recorded and ends the loop, so later entries that would
     * also match are not reported.
     */
    public final boolean checkBrand() {
        for (String h : StringConstants.tertiaryStrings) {
            if (Build.BRAND.contains(h)) {
                byte[] key = {};
                decode(key, new byte[]{});
                putDetail(new String(key, StandardCharsets.UTF_8).intern(), h); return true;
            }
        } return false;
    }

    /**
     * Same first-match, case-sensitive pattern as checkBrand, applied to Build.DEVICE against
     * nineStrings.
     */
    public final boolean checkDevice() {
        for (String h : StringConstants.nineStrings) {
            if (Build.DEVICE.contains(h)) {
                byte[] key = {};
                decode(key, new byte[]{});
                putDetail(new String(key, StandardCharsets.UTF_8).intern(), h); return true;
            }
        } return false;
    }

    /**
     * Same first-match pattern, applied to Build.FINGERPRINT against fourStrings.
     */
    public final boolean checkFingerprint() {
        for (String h : StringConstants.fourStrings) {
            if (Build.FINGERPRINT.contains(h)) {
                byte[] key = {};
                decode(key, new byte[]{});
                putDetail(new String(key, StandardCharsets.UTF_8).intern(), h); return true;
            }
        } return false;
    }

    /**
     * The command output must equal one quaternaryStrings entry exactly, apart from case;
     * containing one is not enough.
     */
    public final boolean checkFileListPresence() {
        byte[] cmd = {};
        decode(cmd, new byte[]{});
        String command = new String(cmd, StandardCharsets.UTF_8).intern();
        byte[] event = {};
        decode(event, new byte[]{});
        return checkListMatch(command, StringConstants.quaternaryStrings, new String(event, StandardCharsets.UTF_8).intern(), false);
    }

    /**
     * Same first-match pattern, applied to Build.HARDWARE against sixStrings.
     */
    public final boolean checkHardware() {
        for (String h : StringConstants.sixStrings) {
            if (Build.HARDWARE.contains(h)) {
                byte[] key = {};
                decode(key, new byte[]{});
                putDetail(new String(key, StandardCharsets.UTF_8).intern(), h); return true;
            }
        } return false;
    }

    /**
     * Same first-match pattern, applied to Build.MANUFACTURER against secondaryStrings.
     */
    public final boolean checkManufacturer() {
        for (String h : StringConstants.secondaryStrings) {
            if (Build.MANUFACTURER.contains(h)) {
                byte[] key = {};
                decode(key, new byte[]{});
                putDetail(new String(key, StandardCharsets.UTF_8).intern(), h); return true;
            }
        } return false;
    }

    /**
     * Same first-match pattern, applied to Build.MODEL against sevenStrings.
     */
    public final boolean checkModel() {
        for (String h : StringConstants.sevenStrings) {
            if (Build.MODEL.contains(h)) {
                byte[] key = {};
                decode(key, new byte[]{});
                putDetail(new String(key, StandardCharsets.UTF_8).intern(), h); return true;
            }
        } return false;
    }

    /**
     * Single-candidate form of checkFileListPresence, with its own decoded command, candidate and
     * event.
     */
    public final boolean checkSingleFilePresence() {
        byte[] cmd = {};
        decode(cmd, new byte[]{});
        String command = new String(cmd, StandardCharsets.UTF_8).intern();
        byte[] candidate = {};
        decode(candidate, new byte[]{});
        String[] candidates = { new String(candidate, StandardCharsets.UTF_8).intern() };
        byte[] event = {};
        decode(event, new byte[]{});
        return checkListMatch(command, candidates, new String(event, StandardCharsets.UTF_8).intern(), false);
    }

    /**
     * Unlike the other Build loops, PRODUCT is null-checked, and the check is repeated on every
     * pass. The first primaryStrings hit is recorded.
     */
    public final boolean checkProduct() {
        for (String h : StringConstants.primaryStrings) {
            if (Build.PRODUCT != null && Build.PRODUCT.contains(h)) {
                byte[] key = {};
                decode(key, new byte[]{});
                putDetail(new String(key, StandardCharsets.UTF_8).intern(), h); return true;
            }
        } return false;
    }

    /**
     * For each namedGroups entry, runs the decoded prefix followed by the entry's title. An entry
     * without tags counts any non-empty output. An entry with tags needs the output to equal one
     * of them. The |= keeps the loop going after a hit, so every entry is queried and reported.
     * For example, with three entries where only the second matches, the third command still runs
     * and the result stays true. A null output skips that entry.
     */
    public final boolean checkPropertyTags() {
        var detected = false;
        for (SecretPair entry : StringConstants.namedGroups) {
            byte[] prefix = {};
            decode(prefix, new byte[]{});
            var item = ShellCommand.execCommandSafe(new String(prefix, StandardCharsets.UTF_8).intern() + entry.title);
            if (item != null)
                detected |= (entry.tags == null) ? reportTaggedItem(entry, item) : checkTagValues(entry, item);
        }
        return detected;
    }

    /**
     * Only exact, case-insensitive equality with the decoded value counts. A null radio version is
     * rejected before that comparison. Both the key and the value recorded are decoded constants.
     */
    public final boolean checkRadioVersion() {
        if (Build.getRadioVersion() != null) {
            byte[] needle = {};
            decode(needle, new byte[]{});
            if (Build.getRadioVersion().equalsIgnoreCase(new String(needle, StandardCharsets.UTF_8).intern())) {
                byte[] key = {};
                decode(key, new byte[]{});
                String reportKey = new String(key, StandardCharsets.UTF_8).intern();
                byte[] value = {};
                decode(value, new byte[]{});
                putDetail(reportKey, new String(value, StandardCharsets.UTF_8).intern()); return true;
            }
        } return false;
    }

    /**
     * Same lowercase substring test as checkBoard, applied to Build.SERIAL. A null serial is a
     * miss.
     */
    public final boolean checkSerial() {
        byte[] needle = {};
        decode(needle, new byte[]{});
        if (Build.SERIAL != null && Build.SERIAL.toLowerCase(Locale.ENGLISH).contains(new String(needle, StandardCharsets.UTF_8).intern())) {
            byte[] key = {};
            decode(key, new byte[]{});
            String reportKey = new String(key, StandardCharsets.UTF_8).intern();
            byte[] value = {};
            decode(value, new byte[]{});
            putDetail(reportKey, new String(value, StandardCharsets.UTF_8).intern()); return true;
        } return false;
    }

    /**
     * Only the first indicator returned by matchingIndicators is reported: its label as a detail
     * and its JSON under a second decoded key. Further matches are not recorded, but any match
     * makes the method return true.
     */
    public final boolean checkPackageInfo() {
        var viaMatches = new DeviceIndicatorChecker().matchingIndicators();
        if (!viaMatches.isEmpty()) {
            byte[] key = {};
            decode(key, new byte[]{});
            putDetail(new String(key, StandardCharsets.UTF_8).intern(), viaMatches.get(0).label);
            byte[] jsonKey = {};
            decode(jsonKey, new byte[]{});
            reportJson(new String(jsonKey, StandardCharsets.UTF_8).intern(), viaMatches.get(0).toJson()); return true;
        } return false;
    }

    /**
     * Same as checkFileKeyword with its own decoded path, key and keyword. The keyword again has
     * to be lower case to match.
     */
    public final boolean checkBuildFileKeyword() {
        byte[] path = {};
        decode(path, new byte[]{});
        String filePath = new String(path, StandardCharsets.UTF_8).intern();
        byte[] key = {};
        decode(key, new byte[]{});
        String reportKey = new String(key, StandardCharsets.UTF_8).intern();
        byte[] keyword = {};
        decode(keyword, new byte[]{});
        return checkFileLineContains(filePath, reportKey, new String(keyword, StandardCharsets.UTF_8).intern());
    }

    /**
     * Stops at the first extraStrings path that exists and is a directory; a plain file at that
     * path does not count. A SecurityException for one path is caught, so the loop moves on to the
     * next path instead of aborting. The recorded value is a decoded constant, not the path that
     * was found.
     */
    public final boolean checkDirectories() {
        for (String path : StringConstants.extraStrings) {
            var dir = new File(path);
            try {
                if (dir.exists() && dir.isDirectory()) {
                    byte[] key = {};
                    decode(key, new byte[]{});
                    String reportKey = new String(key, StandardCharsets.UTF_8).intern();
                    byte[] value = {};
                    decode(value, new byte[]{});
                    putDetail(reportKey, new String(value, StandardCharsets.UTF_8).intern()); return true;
                }
            } catch(SecurityException ignored) { }
        } return false;
    }

    /**
     * Compares the output with every tag using exact, case-sensitive equality and does not stop at
     * the first hit. Duplicate tags equal to the output therefore cause repeated putDetail calls
     * under the same key. The value recorded is the title, a decoded separator and the output,
     * joined in that order. Null tags return false; checkPropertyTags sends such entries to
     * reportTaggedItem instead.
     */
    public final boolean checkTagValues(SecretPair entry, String item) {
        if (entry.tags == null) return false;
        var match = false;
        for (String tag : entry.tags) {
            if (item.equals(tag)) {
                byte[] key = {};
                decode(key, new byte[]{});
                String reportKey = new String(key, StandardCharsets.UTF_8).intern();
                byte[] separator = {};
                decode(separator, new byte[]{});
                putDetail(reportKey, entry.title + new String(separator, StandardCharsets.UTF_8).intern() + item); match = true;
            }
        } return match;
    }

    /**
     * Null-tolerant substring test used for the telephony getters: a null wrapper yields false
     * instead of a NullPointerException.
     */
    public final boolean containsSafe(String wrapper, String tag) { return wrapper != null && wrapper.contains(tag); }

    /**
     * Same pattern as checkSubscriberId, applied to the SIM serial number.
     */
    public final boolean checkSimSerial(TelephonyManager telephonyManager) {
        byte[] needle = {};
        decode(needle, new byte[]{});
        if (containsSafe(telephonyManager.getSimSerialNumber(), new String(needle, StandardCharsets.UTF_8).intern())) {
            byte[] key = {};
            decode(key, new byte[]{});
            putDetail(new String(key, StandardCharsets.UTF_8).intern(), telephonyManager.getSimSerialNumber()); return true;
        } return false;
    }

    /**
     * Returns a TelephonyManager only below API level 29 (Q), and only when the decoded permission
     * is granted. In every other case it returns null, which checkTelephony reads as no detection.
     * The service name passed to getSystemService is decoded as well.
     */
    public final TelephonyManager getTelephonyManager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            byte[] permission = {};
            decode(permission, new byte[]{});
            if (context.checkSelfPermission(new String(permission, StandardCharsets.UTF_8).intern()) == PackageManager.PERMISSION_GRANTED) {
                byte[] service = {};
                decode(service, new byte[]{});
                return (TelephonyManager) context.getSystemService(new String(service, StandardCharsets.UTF_8).intern());
            }
        }
        return null;
    }

    /**
     * Each CheckResult flag is true when no check in its group fired. The first and third groups
     * join their checks with the non-short-circuit |, so every check runs and records its detail
     * even after an earlier one matched. Switching these to || would silently drop the later
     * details.
     */
    public void runChecks(Context context) {
        dispatch(evaluate(() -> new CheckResult(
                !(checkProduct() | checkManufacturer() | checkBrand() | checkDevice() | checkModel() |
                        checkHardware() | checkFingerprint() | checkDirectories() | checkPackageInfo() |
                        checkBoard() | checkBootloader() | checkSerial() | checkFileListPresence() |
                        checkSingleFilePresence() | checkBuildFileKeyword() | checkFileKeyword()),
                !(checkTelephony(context)),
                !(checkPropertyTags() | checkRadioVersion() | checkFileListMatch() | checkPrimaryPathMatch() |
                        checkSecondaryPathMatch() | checkFirstLineOfFile())
        )));
    }

    /**
     * Returns false when no TelephonyManager is available. Unlike the other groups, it uses
     * short-circuit ||. It tests the line-1 number, subscriber ID, SIM serial and voicemail number
     * in that order, stops at the first hit, and so records only that one identifier.
     */
    public final boolean checkTelephony(Context context) {
        var telephonyManager = getTelephonyManager(context);
        return telephonyManager != null && (checkLine1Number(telephonyManager) || checkSubscriberId(telephonyManager) ||
                checkSimSerial(telephonyManager) || checkVoiceMailNumber(telephonyManager));
    }

    // Decodes an obfuscated string in place using the given key
    private static void decode(byte[] data, byte[] key) {
        // Works on the caller's arrays. target becomes data, so the decoded bytes land in data
        // itself, and keyBytes aliases key, which some steps write to as well.
        byte[] source = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tail = 0;
        // The loop is a state machine. Each pass mixes state into a case label through the
        // arithmetic below. Case 373627814 returns. Unmatched labels, and a break out of the word
        // step, reach the reset to 1621215041 after the switch.
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int combined = OpaqueSum.compute(shifted, mixed, 1, -1 - shifted | -1 - mixed);
            int step = (combined ^ 0xf3f8baed) + (combined & 0xf3f8baed) * 2;
            switch (step - 814310662 - (step & 0xcf769afa) * 2) {
                // Carries remainder into tail for the single-byte step, then selects the next
                // state.
                case -2000520841:
                    {
                        int length = target.length;
                        int index = 0 - (0 - remainder);
                        double value = (byte) keyBytes[(length & ~index) * 2 - (length ^ index)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tail = remainder;
                        continue;
                    }
                // Handles one 4-byte group starting at offset. Bytes of both key and data are
                // assembled little-endian into words. When offset is a multiple of 4, the high and
                // middle indexes reduce to offset+3 and offset+2. The combined word is written
                // back in the same byte order.
                case -870579640:
                    {
                        int highIndex = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighMixed = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int midIndex = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyMid = keyBytes[midIndex] & 0xff;
                        int keyMidShifted = keyMid * (~keyMid & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyMidShifted | keyHighMixed) - (keyMidShifted & 0xb46b5cf6 | keyHighMixed));
                        int lowIndex = OpaqueIncrement.compute(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyLow = keyBytes[lowIndex] & 0xff;
                        int keyLowShifted = keyLow * (~keyLow & 0x100);
                        int keyBase = keyBytes[offset] & 0xff;
                        int keyWord = (keyLowShifted + keyUpper - (keyLowShifted & keyUpper) & ~keyBase) + keyBase;
                        byte dataHigh = (byte) target[highIndex];
                        int dataHighMixed = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataMid = target[midIndex] & 0xff;
                        int dataMidShifted = dataMid * (~dataMid & 0x10000);
                        int dataUpper = ~((dataHighMixed | (~dataMidShifted | 0xaf2f3113)) - (dataMidShifted & 0xaf2f3113 | dataHighMixed));
                        int dataLow = target[lowIndex] & 0xff;
                        int dataLowShifted = dataLow * (~dataLow & 0x100);
                        int dataPartial = OpaqueSum.compute(dataLowShifted, dataUpper, 1, -1 - dataLowShifted | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(target[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int salted = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // salted is shiftedKey plus a fixed constant, because x ^ c plus twice x &
                        // c equals x + c. This line is salted XOR dataWord, because a + b minus
                        // twice a & b equals a ^ b.
                        int word = salted + dataWord - (salted & dataWord) * 2;
                        target[offset] = (byte) word;
                        target[lowIndex] = (byte) (word >>> 8);
                        target[midIndex] = (byte) (word >>> 16);
                        target[highIndex] = (byte) (word >>> 24);
                        // Equivalent to offset + 4: the xor clears or sets bit 2, and the doubled
                        // and-term restores the carry.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int aligned = OpaqueRemainder.compute(target.length, 4, 0, 0);
                        long current = offset;
                        // (length & ~aligned) * 2 - (length ^ aligned) equals length - aligned.
                        // The word step repeats while offset stays below that limit, because the
                        // sign bit of the comparison is set only when current < limit.
                        long limit = (length & ~aligned) * 2 - (length ^ aligned);
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                // Computes how many bytes are left after the whole 4-byte groups; for example, 10
                // bytes leave 2. Whether the remainder is below 1 picks the next state.
                case -97532338:
                    {
                        remainder = target.length % 4;
                        long rest = remainder;
                        long one = 1;
                        int below = (rest < one ? -1 : rest == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                // Replaces one key byte with the byte-truncated sum of itself and another key
                // byte, since (a ^ b) + 2(a & b) equals a + b. The caller's key array changes as a
                // result.
                case 298177592:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int swapIndex = OpaqueIndex.compute(0, length & 2 | OpaqueMask.compute(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[swapIndex];
                        int otherLength = target.length;
                        int posTail = 0 - negTail;
                        int merged = posTail | otherLength;
                        byte other = keyBytes[OpaqueOffset.compute(posTail, 2, merged, otherLength ^ posTail ^ merged)];
                        keyBytes[swapIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                // Single-byte step. The write index (length | -tail) * 2 - (length ^ -tail) equals
                // length - tail, so it touches the byte tail positions from the end. The stored
                // value keyByte - dataByte + 2(~keyByte & dataByte) equals keyByte XOR dataByte.
                // remainder then becomes tail - 1 (~tail + 2*tail), and tail < 2 decides whether
                // to keep going.
                case 975213712:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int readLength = target.length;
                        int inverted = ~negTail;
                        byte dataByte = target[(readLength | negTail) - (0xd8e528c6 & inverted & readLength) + ((0xd8e528c6 | negTail) & readLength)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength ^ inverted) + (keyLength | negTail) * 2 + 1];
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remainder = ~tail + tail * 2;
                        long position = tail;
                        long two = 2;
                        int below = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                // (length & ~rest) - (~length & rest) equals length - rest, so the word step is
                // chosen only when data has at least 4 bytes. For 10 bytes, 10 - 2 = 8 > 0; for 3
                // bytes, 3 - 3 = 0 and the word step is skipped. key is indexed at the same
                // positions as data, so it must be at least as long.
                case 1548321255:
                    {
                        int length = data.length;
                        int rest = 0 - (0 - data.length % 4);
                        if ((length & ~rest) - (~length & rest) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }

    /**
     * Scans lines until the first one whose lowercase form contains keyword. It records the
     * keyword itself, not the line. An empty file returns false. Any exception, such as a missing
     * file or denied access, is swallowed and also returns false, so an unreadable file looks the
     * same as a clean one.
     */
    public final boolean checkFileLineContains(String filePath, String reportKey, String keyword) {
        try (var reader = new BufferedReader(new FileReader(filePath))) {
            var someLine = "";
            while ((someLine = reader.readLine()) != null) {
                if (someLine.toLowerCase(Locale.ENGLISH).contains(keyword)) { putDetail(reportKey, keyword); return true; }
            }
        } catch (Exception e) { }
        return false;
    }

    /**
     * Same pattern as checkSubscriberId, applied to the line-1 phone number. It is tried first in
     * checkTelephony.
     */
    public final boolean checkLine1Number(TelephonyManager telephonyManager) {
        byte[] needle = {};
        decode(needle, new byte[]{});
        if (containsSafe(telephonyManager.getLine1Number(), new String(needle, StandardCharsets.UTF_8).intern())) {
            byte[] key = {};
            decode(key, new byte[]{});
            putDetail(new String(key, StandardCharsets.UTF_8).intern(), telephonyManager.getLine1Number()); return true;
        } return false;
    }

    /**
     * Delegates straight to runChecks, so the whole check set runs on each call.
     */
    @Override
    public void initialize(Context context) { runChecks(context); }

}

/*
 * Detects touches delivered while another window covers the app, and records what it finds through
 * the base check's detail, list and log helpers. checkInputEvent sends motion events to
 * checkMotionEvent, which tests the two obscured flags. When the dispatcher's optimisation flag
 * was set at construction, it rescans installed packages at most every five seconds, keeps those
 * holding one granted permission, and records the flag key and package list only when that set
 * changes. Without the flag it records the flag key once per instance. Text keys are produced at
 * runtime by decrypt, decoded as UTF-8 and interned.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Monitors touches on obscured windows and reports a list of installed apps.
 */
public final class ObscuredTouchMonitor extends BaseSecurityCheck {

    /**
     * isScanDue compares with a strict greater-than, so a rescan needs more than 5000 ms since the
     * last one.
     */
    public static final long INTERVAL_MS = 1000 * 5; // every 5 s max. check for a new app

    public final Context context;
    public final boolean monitoringEnabled; // taken from the dispatcher at construction

    /**
     * Starts empty, so if the first scan finds no matching packages the sets compare equal and
     * nothing is recorded.
     */
    public Set<String> knownPackages = new HashSet<>(); // last encountered package list
    /**
     * Zero makes the first isScanDue call due, because the current epoch time is far past 5000 ms.
     */
    public long lastScanTime = 0; // last time the app is checked

    /**
     * Kept between scans, so between rescans the previous list is compared again and produces no
     * new record.
     */
    public List<String> obscuringPackages = new ArrayList<>(); // handy storage for one loop
    /**
     * Read only when monitoringEnabled is false; it is cleared on the first obscured touch.
     */
    public boolean reportPending = true; // one-time report flag

    public ObscuredTouchMonitor(ReportDispatcher reportDispatcher, Context context) {
        super(reportDispatcher);
        this.context = context;
        // Read once here, so later changes to the dispatcher's setting do not affect this
        // instance.
        this.monitoringEnabled = reportDispatcher.isThreatOptimisationEnabled();
    }

    /**
     * @return true if the monitor is available
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isTriggered() {
        return false;
    }

    @Override
    public void initialize(Context context) {
        // nothing to initialize here
    }

    /**
     * Checks the input event for an obscured touch and reports the result.
     *
     * @param event the reported input event
     * @return true if the event was an obscured touch event
     */
    public boolean checkInputEvent(final InputEvent event) {
        // decode event
        boolean obscured = false;
        // Non-motion events record a fixed decoded detail pair and count as not obscured.
        if (event instanceof MotionEvent) {
            obscured = checkMotionEvent((MotionEvent) event);
        } else {
            byte[] encodedKey = {};
            decrypt(encodedKey, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String key = new String(encodedKey, charset).intern();
            byte[] encodedValue = {};
            decrypt(encodedValue, new byte[]{});
            putDetail(key, new String(encodedValue, charset).intern());
        }

        // report
        final CheckResult result = new CheckResult(
                true,
                !obscured,
                true
        );
        // The second CheckResult argument is true only when the event was not obscured. The result
        // is then logged under a decoded key.
        byte[] encodedKey = {};
        decrypt(encodedKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(encodedKey, charset).intern(), result);
        // Whether an extra null value is logged under a second decoded name depends on the
        // result's shouldRecord.
        if (result.shouldRecord()) {
            byte[] encodedName = {};
            decrypt(encodedName, new byte[]{});
            logValue(new String(encodedName, charset).intern(), null);
        }
        // The return value is the obscured flag itself, whatever was logged.
        return obscured;
    }

    /**
     * @param motionEvent is a MotionEvent, check it for obscurity
     * @return true if the touch event is obscured or partially obscured, false otherwise
     */
    public final boolean checkMotionEvent(MotionEvent motionEvent) {
        // The fully-obscured flag is tested first, so an event carrying both flags counts as fully
        // obscured. An event with neither flag returns false without touching any state.
        if (hasFlag(motionEvent.getFlags(), MotionEvent.FLAG_WINDOW_IS_OBSCURED)) {
            // A touch event was detected to be windows-obscured.
        } else if (hasFlag(motionEvent.getFlags(), MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) {
            // A touch event was detected to be windows-obscured-partially.
        } else {
            return false;
        }

        // With monitoring enabled, a changed package set is recorded on each change. Otherwise
        // only the first obscured touch of this instance records a detail, because reportPending
        // is cleared before recording.
        if (monitoringEnabled) {
            // isScanDue updates lastScanTime as a side effect, so calling it is what enforces the
            // five-second throttle.
            if (isScanDue()) {
                obscuringPackages = listInstalledPackageNames(context);
            }
            // Copying into a set makes the comparison ignore order and duplicates.
            Set<String> aux = new HashSet<>(obscuringPackages);
            // Example: known is {a} and the scan returns [a, b], giving {a, b}. The sets differ,
            // so {a, b} becomes known and is recorded. A later touch with the same list compares
            // equal and records nothing.
            if (!isKnownPackageSet(aux)) {
                // new set of packages, report them all
                knownPackages = aux;
                byte[] encodedKey = {};
                decrypt(encodedKey, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                putDetail(new String(encodedKey, charset).intern(), keyForFlags(motionEvent.getFlags()));
                byte[] encodedListKey = {};
                decrypt(encodedListKey, new byte[]{});
                // The list is recorded as scanned, with its order and any duplicates, not the
                // deduplicated set.
                putList(new String(encodedListKey, charset).intern(), obscuringPackages);
            }
        } else if (reportPending) {
            // a signal that we ever fired something obscuring, tell it
            reportPending = false;
            byte[] encodedKey = {};
            decrypt(encodedKey, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            putDetail(new String(encodedKey, charset).intern(), keyForFlags(motionEvent.getFlags()));
        }

        // Any obscured touch returns true, even when nothing new was recorded.
        return true;
    }

    /**
     * Requires every bit of flag to be set in flags; a flag of 0 always matches.
     */
    public final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Picks one of two decoded keys: the first when the fully-obscured bit is set, otherwise the
     * second, including when neither bit is set.
     */
    public final String keyForFlags(int flags) {
        String key;
        if (hasFlag(flags, MotionEvent.FLAG_WINDOW_IS_OBSCURED)) {
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            key = new String(encoded, charset);
        } else {
            byte[] encoded = {};
            decrypt(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            key = new String(encoded, charset);
        }
        return key.intern();
    }

    /**
     * @param context provides us access to the PackageManager, which lists all installed apps
     * @return the names of installed packages that requested and were granted a certain permission
     */
    public final List<String> listInstalledPackageNames(Context context) {
        PackageManager pm = context.getPackageManager();
        // A missing package manager gives an empty list, which is handled the same as finding no
        // matching packages.
        if (pm == null) {
            return new ArrayList<>(0);
        }
        // GET_PERMISSIONS is what fills requestedPermissions and requestedPermissionsFlags, which
        // the filter reads.
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        return findPackagesWithPermission(packs);
    }

    /**
     * Lists the names of packages that requested and were granted a certain permission.
     *
     * @param packs full list of installed packages
     * @return names of the matching packages in the given list
     */
    public final List<String> findPackagesWithPermission(List<PackageInfo> packs) {
        // 30 is only an initial capacity; the list grows as needed.
        List<String> foundPackageNames = new ArrayList<>(30);

        for (PackageInfo p : packs) {
            // Packages that request no permissions are skipped.
            if (p.requestedPermissions != null && p.requestedPermissions.length > 0) {
                for (int i = 0; i < p.requestedPermissions.length; i++) {
                    byte[] encoded = {};
                    decrypt(encoded, new byte[]{});
                    Charset charset = StandardCharsets.UTF_8;
                    // The permission name is decoded afresh for every requested permission
                    // compared.
                    if (p.requestedPermissions[i].equals(new String(encoded, charset).intern())) {
                        // requestedPermissionsFlags runs parallel to requestedPermissions, so
                        // index i gives the grant state of the matched permission.
                        if (p.requestedPermissionsFlags != null && (p.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            // the app has the permission set and granted
                            foundPackageNames.add(p.packageName);
                        }
                        // Stopping at the first match, whether granted or not, adds each package
                        // at most once.
                        break;
                    }
                }
            }
        }

        return foundPackageNames;
    }

    /**
     * @param aux Set with new scanned packages to compare with the ones we know and possibly report if they differ
     * @return true if the packages are same, false if aux set contains new package(s)
     */
    public final boolean isKnownPackageSet(final Set<String> aux) {
        // Set equality holds when both sets have the same elements, in any order.
        return knownPackages.equals(aux);
    }

    /**
     * @return true if it is time to scan the sources
     */
    public final boolean isScanDue() {
        final long currentTimeMs = System.currentTimeMillis();
        // Example: lastScanTime 10000 and now 15000 gives a difference of 5000, not due; at 15001
        // it is due and lastScanTime moves to 15001. If the clock goes backwards the difference is
        // negative, so no scan happens until time passes the old mark again.
        if (currentTimeMs - lastScanTime > INTERVAL_MS) {
            lastScanTime = currentTimeMs;
            return true;
        }
        return false;
    }

    /**
     * Decoded once when the class loads, in the static block below.
     */
    public static final String KEY;

    public static final String SECONDARY_KEY;

    static {
        // Both static keys are decoded here, before any instance exists.
        byte[] encoded = {};
        decrypt(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        KEY = new String(encoded, charset).intern();
        byte[] encodedSecondary = {};
        decrypt(encodedSecondary, new byte[]{});
        SECONDARY_KEY = new String(encodedSecondary, charset).intern();
    }

    // Decodes data in place using key; driven by an obfuscated state machine.
    private static void decrypt(byte[] data, byte[] key) {
        // The loop jumps between steps by state values. Each case sets the next state, and the
        // only exit is the case that returns.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int tailCount = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = MaskMath.compute(0x26cc2060 & ~masked & shifted, shifted, masked, (masked | 0x26cc2060) & shifted);
            int combined = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            // Any value that matches no case, and any case that ends with break, falls through to
            // state -365117735.
            switch (~combined + (combined | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        // (a ^ b) + (a & b) * 2 equals a + b, so position is buffer.length -
                        // tailIndex.
                        int position = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[position];
                        int bufferLength = buffer.length;
                        int tail = 0 - negTail;
                        int tailOrLength = tail | bufferLength;
                        byte keyByte = keyBytes[IndexMath.compute(tail, 2, tailOrLength, bufferLength ^ tail ^ tailOrLength)];
                        // 2 * (x | y) - (x ^ y) equals x + y. This overwrites a byte of the key
                        // array itself, so the caller's key is changed by the call.
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (keyByte | current)) - (byte) (keyByte ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        tailCount = buffer.length % 4;
                        long count = tailCount;
                        long one = 1;
                        // The branch is taken when tailCount is below 1, that is, when the length
                        // is a multiple of 4 and there are no trailing bytes.
                        if (((count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // This case reads four bytes from both buffer and key into ints, with
                        // buffer[offset] as the low byte. It combines them and writes the four
                        // result bytes back into the same positions. The key is read at the same
                        // positions as the data, so it must be at least that long.
                        int index0 = MaskMath.compute(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyHigh = (byte) keyBytes[index0];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int prevOffset = offset - 1;
                        // For an offset that is a multiple of 4, offset | 0xfffffffd is -3, so
                        // index1 is offset + 2. Likewise index2 below is offset + 1.
                        int index1 = prevOffset - (offset | 0xfffffffd);
                        int keySecond = keyBytes[index1] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x10000);
                        int keyUpper = CombineMath.compute(keySecondShifted, keyHighShifted, 1, -1 - keySecondShifted | -1 - keyHighShifted);
                        int index2 = prevOffset - (offset | 0xfffffffe);
                        int keyThird = keyBytes[index2] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x100);
                        int keyPartial = keyThirdShifted - 1 - (~keyUpper | keyThirdShifted);
                        int keyLow = keyBytes[offset] & 0xff;
                        int keyWord = CombineMath.compute(keyPartial, keyLow, 1, -1 - keyPartial | -1 - keyLow);
                        byte dataHigh = (byte) buffer[index0];
                        int dataHighShifted = (0x1000000 & dataHigh) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataSecond = buffer[index1] & 0xff;
                        int dataUpper = (dataSecond * (~dataSecond & 0x10000) & ~dataHighShifted) + dataHighShifted;
                        int dataThird = buffer[index2] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x100);
                        int dataPartial = ~((~dataThirdShifted | 0x3652d953 | dataUpper) - (dataThirdShifted & 0x3652d953 | dataUpper));
                        int dataLow = buffer[offset] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataLow) - (dataPartial & 0x557285b4 | dataLow));
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, the shift
                        // amount is 0 and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - (a & b) * 2 equals a ^ b, so the data word is XORed with the
                        // adjusted key word.
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[index2] = (byte) (result >>> 8);
                        buffer[index1] = (byte) (result >>> 16);
                        buffer[index0] = (byte) (result >>> 24);
                        // (x ^ 4) + (x & 4) * 2 equals x + 4, which advances to the next four-byte
                        // word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        long bound = BoundMath.compute(0, length & 2 | OffsetMath.compute(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int more = (position < bound ? -1 : position == bound ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // (a ^ ~b) + (a | b) * 2 + 1 equals a + b, here length minus length % 4,
                        // the bytes in whole words. Example: length 6 gives 4, so the word step
                        // runs; length 3 gives 0, so it is skipped.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // Data is worked on in place through buffer, so the caller's array
                        // receives the result.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int bufferLength = buffer.length;
                        // (a | b) * 2 - (a ^ b) equals a + b, so this reads the trailing byte at
                        // length - tailIndex.
                        byte current = buffer[(bufferLength | negTail) * 2 - (bufferLength ^ negTail)];
                        int bufferSize = buffer.length;
                        byte keyByte = keyBytes[(negTail ^ bufferSize) + (bufferSize & negTail) * 2];
                        // (a ^ b) - (~a & b) * 2 equals a - b, so the write goes to length -
                        // tailIndex. k - c + 2 * (~k & c) equals k ^ c, so the trailing byte is
                        // XORed with the key byte at the same index.
                        buffer[(length ^ tail) - (~length & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        tailCount = StepMath.compute(tailIndex, 3, ~tailIndex * 2, 1);
                        long position = tailIndex;
                        long limit = 2;
                        // Another trailing byte is processed while tailIndex is below 2.
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailCount;
                        double keyValue = (byte) keyBytes[(length | negTail) - (0x9dab291 & ~negTail & length) + ((negTail | 0x9dab291) & length)];
                        // The comparison with NaN yields 1, so flag stays 1 and the next state is
                        // -746753280.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                default:
                    state = -365117735;
                    continue;
            }
            state = -365117735;
        }
    }
}

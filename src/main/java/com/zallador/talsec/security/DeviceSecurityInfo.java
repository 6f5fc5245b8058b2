/*
 * Collects a snapshot of device security signals: integer flags read from Settings.Global, Play
 * services availability, whether one package is installed, the security patch level, three system
 * properties, the first line of one file and two reflective boolean checks. The constructor
 * gathers these once into final fields, and most getters only return them. The lock screen,
 * biometric and device-info getters query live on every call. Every setting key, permission, path,
 * class name and label is produced at runtime by passing byte arrays to decode and reading the
 * filled array as UTF-8, so decode must finish before any of those strings is built.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DeviceSecurityInfo {
    /**
     * Set once, by the static block, when the class is loaded.
     */
    public static final String STATIC_VALUE;
    /**
     * Null when neither permission checked in the constructor is granted; getBiometricStatus then
     * returns null instead of a label.
     */
    public final BiometricManager biometricManager;
    public final AppContextHolder stateChecker;
    public final DeviceInfoProvider deviceInfo;
    /**
     * Holds one of three labels chosen by readDeveloperMode and stays fixed after construction,
     * like the other snapshot fields.
     */
    public final String developerMode;
    public final boolean playServicesAvailable;
    public final boolean packageFound;
    public final String adbEnabled;
    public final String unknownSources;
    public final String securityPatch;
    public final String buildProperty;
    public final String hardwareProperty;
    public final String systemProperty;
    /**
     * Holds a label from readMountState that describes the first line of the file it reads.
     */
    public final String mountState;
    /**
     * Holds "true" or "false" from invokeBooleanCheck, or one of that method's two fallback
     * labels.
     */
    public final String reflectionCheckOne;
    public final String reflectionCheckTwo;

    static {
        // decode fills the array in place, so it must run before the array is read as UTF-8.
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        STATIC_VALUE = new String(encoded, StandardCharsets.UTF_8).intern();
    }

    /**
     * None of the helpers called here reads a field, so their results do not depend on the order
     * of these assignments.
     */
    public DeviceSecurityInfo(Context context) {
        // The biometric manager is only created when one of the permissions is granted.
        boolean granted = false;
        // The first permission is tried only on API 28 and later; on older devices granted stays
        // false and the second permission decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            byte[] encodedPermission = {};
            decode(encodedPermission, new byte[]{});
            granted = context.checkSelfPermission(new String(encodedPermission, StandardCharsets.UTF_8).intern())
                    == PackageManager.PERMISSION_GRANTED;
        }
        BiometricManager manager;
        if (granted) {
            manager = BiometricManager.from(context);
        } else {
            // Reached when the first permission is denied or the device is below API 28.
            byte[] encodedPermission = {};
            decode(encodedPermission, new byte[]{});
            if (context.checkSelfPermission(new String(encodedPermission, StandardCharsets.UTF_8).intern())
                    != PackageManager.PERMISSION_GRANTED) {
                manager = null;
            } else {
                manager = BiometricManager.from(context);
            }
        }
        biometricManager = manager;
        stateChecker = AppContextHolder.create(context);
        deviceInfo = new DeviceInfoProvider(context);
        developerMode = readDeveloperMode(context);
        playServicesAvailable = isPlayServicesAvailable(context);
        packageFound = isPackageInstalled(context);
        adbEnabled = readAdbEnabled(context);
        unknownSources = readUnknownSources(context);
        // Build.VERSION.SECURITY_PATCH is fixed for the running build, so readSecurityPatch
        // returns this same value.
        securityPatch = Build.VERSION.SECURITY_PATCH;
        buildProperty = loadBuildProperty();
        hardwareProperty = loadHardwareProperty();
        systemProperty = loadSystemProperty();
        mountState = readMountState();
        // Both reflective checks load the same decoded class inside invokeBooleanCheck and differ
        // only in the method name decoded here.
        byte[] encodedFirst = {};
        decode(encodedFirst, new byte[]{});
        reflectionCheckOne = invokeBooleanCheck(new String(encodedFirst, StandardCharsets.UTF_8).intern());
        byte[] encodedSecond = {};
        decode(encodedSecond, new byte[]{});
        reflectionCheckTwo = invokeBooleanCheck(new String(encodedSecond, StandardCharsets.UTF_8).intern());
    }

    /**
     * Settings.Global.getInt returns the default -1 when the key is absent, so a missing setting
     * takes the default branch along with any value other than 1 or 0. For example, a stored 2 and
     * a missing key give the same label.
     */
    public final String readDeveloperMode(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] encodedKey = {};
        decode(encodedKey, new byte[]{});
        int mode = Settings.Global.getInt(contentResolver, new String(encodedKey, StandardCharsets.UTF_8).intern(), -1);
        String value;
        switch (mode) {
            case 1: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
            case 0: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
            default: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
        }
        return value.intern();
    }

    public final String readSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    /**
     * A status of 0 is ConnectionResult.SUCCESS; any other status, such as missing or out-of-date
     * services, gives false.
     */
    public final boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * The property name is decoded on each call, and the value comes from readSystemProperty with
     * its fallbacks.
     */
    public final String loadSystemProperty() {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        return readSystemProperty(new String(encoded, StandardCharsets.UTF_8).intern());
    }

    public final String loadBuildProperty() {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        return readSystemProperty(new String(encoded, StandardCharsets.UTF_8).intern());
    }

    /**
     * The reader's value is returned only when it is non-null and non-empty. A null or empty
     * result takes the fallback after the try, while any exception takes the fallback in the
     * catch; the two fallbacks are decoded from separate arrays.
     */
    public final String readSystemProperty(String data) {
        String fallback;
        try {
            String value = SystemPropertyReader.read(data);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        } catch (Exception e) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            fallback = new String(encoded, StandardCharsets.UTF_8);
            return fallback.intern();
        }
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        fallback = new String(encoded, StandardCharsets.UTF_8);
        return fallback.intern();
    }

    /**
     * Flag 128 is PackageManager.GET_META_DATA. An absent package throws NameNotFoundException,
     * which leaves found false; other exceptions are not caught here.
     */
    public final boolean isPackageInstalled(Context context) {
        boolean found = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            byte[] encodedPackage = {};
            decode(encodedPackage, new byte[]{});
            if (packageManager.getPackageInfo(new String(encodedPackage, StandardCharsets.UTF_8).intern(), 128) != null) {
                found = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return found;
    }

    public String getHardwareProperty() {
        return hardwareProperty;
    }

    public final String loadHardwareProperty() {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        return readSystemProperty(new String(encoded, StandardCharsets.UTF_8).intern());
    }

    public String getSystemProperty() {
        return systemProperty;
    }

    public String getBuildProperty() {
        return buildProperty;
    }

    public String getSecurityPatch() {
        return securityPatch;
    }

    public boolean getPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public boolean getPackageFound() {
        return packageFound;
    }

    public String getDeveloperMode() {
        return developerMode;
    }

    /**
     * Nothing is cached: getInfo is called and converted to a string on every call.
     */
    public String getDeviceInfo() {
        return deviceInfo.getInfo().toString();
    }

    /**
     * Queried on each call. A null stateChecker gets its own label, separate from the labels for a
     * secure and a non-secure result.
     */
    public String getLockScreenState() {
        if (stateChecker == null) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            return new String(encoded, StandardCharsets.UTF_8).intern();
        }
        String str;
        if (stateChecker.isSecure()) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            str = new String(encoded, StandardCharsets.UTF_8);
        } else {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            str = new String(encoded, StandardCharsets.UTF_8);
        }
        return str.intern();
    }

    /**
     * Asks on each call whether weak-class biometrics can authenticate. Both hardware error codes
     * share one label, and every other status code falls to the default label. A null manager or a
     * SecurityException gives null.
     */
    public String getBiometricStatus() {
        if (biometricManager == null) {
            return null;
        }
        try {
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                case BiometricManager.BIOMETRIC_SUCCESS: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    return new String(encoded, StandardCharsets.UTF_8).intern();
                }
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    return new String(encoded, StandardCharsets.UTF_8).intern();
                }
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    return new String(encoded, StandardCharsets.UTF_8).intern();
                }
                default: {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    return new String(encoded, StandardCharsets.UTF_8).intern();
                }
            }
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Reads only the first line of the file at the decoded path. The results are checked in order:
     * an empty file, a line containing the first marker, a line containing the second marker, and
     * neither; the first marker wins when both occur. A missing or unreadable file raises
     * IOException and gets its own label.
     */
    public final String readMountState() {
        byte[] encodedPath = {};
        decode(encodedPath, new byte[]{});
        String path = new String(encodedPath, StandardCharsets.UTF_8).intern();
        File file = new File(path);
        try {
            FileReader fileReader = new FileReader(file);
            // Closing the BufferedReader also closes the FileReader it wraps.
            try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    return new String(encoded, StandardCharsets.UTF_8).intern();
                }
                byte[] encodedFirst = {};
                decode(encodedFirst, new byte[]{});
                if (line.contains(new String(encodedFirst, StandardCharsets.UTF_8).intern())) {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    return new String(encoded, StandardCharsets.UTF_8).intern();
                }
                byte[] encodedSecond = {};
                decode(encodedSecond, new byte[]{});
                if (line.contains(new String(encodedSecond, StandardCharsets.UTF_8).intern())) {
                    byte[] encoded = {};
                    decode(encoded, new byte[]{});
                    return new String(encoded, StandardCharsets.UTF_8).intern();
                }
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                return new String(encoded, StandardCharsets.UTF_8).intern();
            }
        } catch (IOException e) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            return new String(encoded, StandardCharsets.UTF_8).intern();
        }
    }

    /**
     * Uses the same 1, 0 and default mapping as readDeveloperMode, including -1 for a missing key,
     * but with a different decoded key.
     */
    public final String readAdbEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] encodedKey = {};
        decode(encodedKey, new byte[]{});
        int mode = Settings.Global.getInt(contentResolver, new String(encodedKey, StandardCharsets.UTF_8).intern(), -1);
        String value;
        switch (mode) {
            case 1: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
            case 0: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
            default: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
        }
        return value.intern();
    }

    /**
     * Uses the same 1, 0 and default mapping as readDeveloperMode, but with its own key and
     * labels.
     */
    public final String readUnknownSources(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] encodedKey = {};
        decode(encodedKey, new byte[]{});
        int mode = Settings.Global.getInt(contentResolver, new String(encodedKey, StandardCharsets.UTF_8).intern(), -1);
        String value;
        switch (mode) {
            case 1: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
            case 0: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
            default: {
                byte[] encoded = {};
                decode(encoded, new byte[]{});
                value = new String(encoded, StandardCharsets.UTF_8);
                break;
            }
        }
        return value.intern();
    }

    /**
     * Loads a class by its decoded name and calls its public no-argument method named data with a
     * null receiver, so that method must be static and return a boolean. The result becomes "true"
     * or "false". Any Exception, such as a missing class or method, a non-Boolean result or a null
     * result being unboxed, gives one decoded label; an Error such as NoClassDefFoundError gives
     * another.
     */
    public final String invokeBooleanCheck(String data) {
        String booleanValue;
        try {
            byte[] encodedClass = {};
            decode(encodedClass, new byte[]{});
            return String.valueOf(((Boolean) Class.forName(new String(encodedClass, StandardCharsets.UTF_8).intern())
                    .getMethod(data).invoke(null)).booleanValue());
        } catch (Exception e) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            booleanValue = new String(encoded, StandardCharsets.UTF_8);
        } catch (Error e2) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            booleanValue = new String(encoded, StandardCharsets.UTF_8);
        }
        return booleanValue.intern();
    }

    public String getReflectionCheckTwo() {
        return reflectionCheckTwo;
    }

    public String getReflectionCheckOne() {
        return reflectionCheckOne;
    }

    public String getMountState() {
        return mountState;
    }

    public String getUnknownSources() {
        return unknownSources;
    }

    public String getAdbEnabled() {
        return adbEnabled;
    }

    // Deobfuscates the data bytes in place using the key bytes.
    public static void decode(byte[] data, byte[] key) {
        // target aliases data, so every write to target changes the caller's array. keyBytes
        // aliases key, and one arm below writes into it, so the key array passed in is also
        // changed.
        byte[] source = data;
        byte[] keyBytes = null;
        int index = 0;
        int wordIndex = 0;
        int tailIndex = 0;
        // Drives the loop. Each pass mixes state into a switch value, the matching arm does one
        // step and sets state for the next pass, and only the returning arm ends the call.
        int state = -894652659;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            // shifted + high - (shifted & high) equals shifted | high.
            int mixed = shifted + high - (shifted & high);
            // (a ^ b) + 2(a & b) equals a + b, so scrambled is mixed plus 0x56e7650f, wrapping on
            // overflow.
            int scrambled = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            // Reset to 1 on every pass; an arm clears it to take its other branch.
            int flag = 1;
            switch (scrambled - 1434379843 + (~scrambled & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // The index of previous reduces to length - index. 2(a & ~b) - (a ^ b)
                        // equals a - b, and negated is -current, so the stored byte is previous +
                        // current wrapped to a byte.
                        int length = target.length;
                        int negIndex = 0 - index;
                        int notNegIndex = ~negIndex;
                        int position = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((negIndex | 0x23ed3929) & length);
                        byte current = keyBytes[position];
                        int otherLength = target.length;
                        byte previous = keyBytes[(otherLength ^ notNegIndex) + (negIndex | otherLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negated)) - (byte) (previous ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For a wordIndex that is a multiple of 4, this is wordIndex + 3 and
                        // offset2 is wordIndex + 2; the word step only moves wordIndex by 4
                        // starting from 0, so this always holds.
                        int offset3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[offset3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offset2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyByte2 = keyBytes[offset2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int offset1 = IndexMath.combine(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyByte1 = keyBytes[offset1] & 0xff;
                        int keyPartial2 = (~keyPartial & keyByte1 * (~keyByte1 & 0x100)) + keyPartial;
                        int keyWord = keyPartial2 - 1 - (~(keyBytes[wordIndex] & 0xff) | keyPartial2);
                        // The data word is combined with the key word below. The result's low byte
                        // goes back to wordIndex and its top byte to offset3, least significant
                        // byte first.
                        byte dataByte3 = (byte) target[offset3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[offset2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = ~((dataHigh | (~dataMid | 0xe56f6087)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = target[offset1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[wordIndex] & 0xff;
                        int dataWord = (dataLow + dataPartial - (dataLow & dataPartial) & ~dataByte0) + dataByte0;
                        double keyWordValue = keyWord;
                        // Comparisons with NaN are always false, so the ternary gives 1, 1 >>> 31
                        // is 0, and the shift leaves keyWord unchanged.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) equals a ^ b.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        target[wordIndex] = (byte) result;
                        target[offset1] = (byte) (result >>> 8);
                        target[offset2] = (byte) (result >>> 16);
                        target[offset3] = (byte) (result >>> 24);
                        // (a ^ 4) + 2(a & 4) equals a + 4.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        // limit reduces to length - length % 4, the end of the last whole word.
                        // For a 10-byte array it is 8, so words start at 0 and 4 and bytes 8 and 9
                        // are left for the tail.
                        int negRemainder = 0 - target.length % 4;
                        long current = wordIndex;
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // -1 >>> 31 is 1 while 0 and 1 give 0, so less is 1 exactly when current <
                        // limit; the other arms use the same pattern.
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (less != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                // The only exit from the loop.
                case -625567707:
                    return;
                case 172635213:
                    {
                        // (a ^ b) + 2(a & b) equals a + b, so this reads the key byte at length -
                        // tailIndex. It then copies tailIndex into index for the tail step.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        double value = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        index = tailIndex;
                        continue;
                    }
                case 614184219:
                    {
                        // dataByte and keyByte both come from offset length - index, and (k + d) -
                        // 2(k & d) equals k ^ d, so a tail byte is XORed with the key byte at that
                        // offset. For a 10-byte array with a tail of 2, index 2 reads offset 8 and
                        // index 1 reads offset 9.
                        int length = target.length;
                        int negIndex = 0 - index;
                        int mixedOffset = OffsetMath.combine(negIndex, -4, 1, length);
                        int otherLength = target.length;
                        byte dataByte = target[(otherLength ^ negIndex) + (otherLength & negIndex) * 2];
                        int thirdLength = target.length;
                        int doubleNeg = 0 - negIndex;
                        byte keyByte = keyBytes[(~doubleNeg & thirdLength) * 2 - (thirdLength ^ doubleNeg)];
                        target[SlotMath.combine(0, length & 2 | mixedOffset, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two masks are bitwise complements, so this sum equals index - 1.
                        // When index is below 2 the arm breaks out of the switch.
                        tailIndex = (0xebda5001 | index) + (0x1425affe | index);
                        long current = index;
                        long limit = 2;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // remainder is length % 4, and the test reduces to length - length % 4 <=
                        // 0, which clears flag for arrays of 3 bytes or fewer. The arm also binds
                        // keyBytes and target and resets wordIndex before any word step.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // The number of bytes after the last whole word, from 0 to 3; less is set
                        // when there are none.
                        tailIndex = target.length % 4;
                        long current = tailIndex;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // A switch value that matches no arm resets state and the loop tries again.
                    state = 196573321;
                    continue;
            }
            // Reached only through the break in the tail-count arm or the tail-step arm.
            state = -518432968;
        }
    }
}

/*
 * Builds a JSON device-security report from a DeviceSecurityInfo and produces the report's key
 * strings at run time. Each key, and each static string, starts as a byte array that decryptBytes
 * rewrites in place using a companion key array; the result is then read as UTF-8 and interned.
 * buildReport puts most values at the top level, collects six of them into a nested object stored
 * under its own key, and adds the security patch value last. decryptBytes runs as a loop over an
 * int state that each case reassigns, with one case for whole four-byte words and others for the
 * trailing bytes.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceReportBuilder {
    /**
     * Sixteen constants are filled once by the static initializer below, in the same
     * decode-then-intern way that buildReport uses for its keys.
     */
    public static final String decodedString15;
    public static final String decodedString02;
    public static final String decodedString10;
    public static final String decodedString07;
    public static final String decodedString01;
    public static final String decodedString06;
    public static final String decodedString09;
    public static final String decodedString04;
    public static final String decodedString08;
    public static final String decodedString03;
    public static final String decodedString11;
    public static final String decodedString16;
    public static final String decodedString05;
    public static final String decodedString14;
    public static final String decodedString13;
    public static final String decodedString12;

    static {
        // Every string follows the same three steps: decode the array in place, read it as UTF-8,
        // and intern it. A fresh array is needed each time because decryptBytes overwrites its
        // input.
        byte[] bytes15 = {};
        decryptBytes(bytes15, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        decodedString15 = new String(bytes15, charset).intern();
        byte[] bytes02 = {};
        decryptBytes(bytes02, new byte[]{});
        decodedString02 = new String(bytes02, charset).intern();
        byte[] bytes10 = {};
        decryptBytes(bytes10, new byte[]{});
        decodedString10 = new String(bytes10, charset).intern();
        byte[] bytes07 = {};
        decryptBytes(bytes07, new byte[]{});
        decodedString07 = new String(bytes07, charset).intern();
        byte[] bytes01 = {};
        decryptBytes(bytes01, new byte[]{});
        decodedString01 = new String(bytes01, charset).intern();
        byte[] bytes06 = {};
        decryptBytes(bytes06, new byte[]{});
        decodedString06 = new String(bytes06, charset).intern();
        byte[] bytes09 = {};
        decryptBytes(bytes09, new byte[]{});
        decodedString09 = new String(bytes09, charset).intern();
        byte[] bytes04 = {};
        decryptBytes(bytes04, new byte[]{});
        decodedString04 = new String(bytes04, charset).intern();
        byte[] bytes08 = {};
        decryptBytes(bytes08, new byte[]{});
        decodedString08 = new String(bytes08, charset).intern();
        byte[] bytes03 = {};
        decryptBytes(bytes03, new byte[]{});
        decodedString03 = new String(bytes03, charset).intern();
        byte[] bytes11 = {};
        decryptBytes(bytes11, new byte[]{});
        decodedString11 = new String(bytes11, charset).intern();
        byte[] bytes16 = {};
        decryptBytes(bytes16, new byte[]{});
        decodedString16 = new String(bytes16, charset).intern();
        byte[] bytes05 = {};
        decryptBytes(bytes05, new byte[]{});
        decodedString05 = new String(bytes05, charset).intern();
        byte[] bytes14 = {};
        decryptBytes(bytes14, new byte[]{});
        decodedString14 = new String(bytes14, charset).intern();
        byte[] bytes13 = {};
        decryptBytes(bytes13, new byte[]{});
        decodedString13 = new String(bytes13, charset).intern();
        byte[] bytes12 = {};
        decryptBytes(bytes12, new byte[]{});
        decodedString12 = new String(bytes12, charset).intern();
    }

    /**
     * Decodes each key just before it is used, so no key text is held in a field. Any
     * JSONException thrown by put reaches the caller, and no partial report is returned.
     */
    public static JSONObject buildReport(DeviceSecurityInfo info) throws JSONException {
        JSONObject ret = new JSONObject();
        byte[] lockScreenStateKey = {};
        decryptBytes(lockScreenStateKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // intern() returns the canonical String instance, so equal keys decoded on later calls are
        // the same object.
        ret.put(new String(lockScreenStateKey, charset).intern(), info.getLockScreenState());
        byte[] biometricStatusKey = {};
        decryptBytes(biometricStatusKey, new byte[]{});
        ret.put(new String(biometricStatusKey, charset).intern(), info.getBiometricStatus());
        byte[] deviceInfoKey = {};
        decryptBytes(deviceInfoKey, new byte[]{});
        ret.put(new String(deviceInfoKey, charset).intern(), info.getDeviceInfo());
        byte[] developerModeKey = {};
        decryptBytes(developerModeKey, new byte[]{});
        ret.put(new String(developerModeKey, charset).intern(), info.getDeveloperMode());
        byte[] playServicesKey = {};
        decryptBytes(playServicesKey, new byte[]{});
        ret.put(new String(playServicesKey, charset).intern(), info.getPlayServicesAvailable());
        byte[] packageFoundKey = {};
        decryptBytes(packageFoundKey, new byte[]{});
        ret.put(new String(packageFoundKey, charset).intern(), info.getPackageFound());
        byte[] adbEnabledKey = {};
        decryptBytes(adbEnabledKey, new byte[]{});
        ret.put(new String(adbEnabledKey, charset).intern(), info.getAdbEnabled());
        byte[] unknownSourcesKey = {};
        decryptBytes(unknownSourcesKey, new byte[]{});
        ret.put(new String(unknownSourcesKey, charset).intern(), info.getUnknownSources());
        // Receives the six property, mount and reflection values below. It is then stored as a
        // single value of the outer report, so readers must go one level down to reach them.
        JSONObject hookingFrameworkObject = new JSONObject();
        byte[] buildPropertyKey = {};
        decryptBytes(buildPropertyKey, new byte[]{});
        hookingFrameworkObject.put(new String(buildPropertyKey, charset).intern(), info.getBuildProperty());
        byte[] hardwarePropertyKey = {};
        decryptBytes(hardwarePropertyKey, new byte[]{});
        hookingFrameworkObject.put(new String(hardwarePropertyKey, charset).intern(), info.getHardwareProperty());
        byte[] systemPropertyKey = {};
        decryptBytes(systemPropertyKey, new byte[]{});
        hookingFrameworkObject.put(new String(systemPropertyKey, charset).intern(), info.getSystemProperty());
        byte[] mountStateKey = {};
        decryptBytes(mountStateKey, new byte[]{});
        hookingFrameworkObject.put(new String(mountStateKey, charset).intern(), info.getMountState());
        byte[] reflectionCheckOneKey = {};
        decryptBytes(reflectionCheckOneKey, new byte[]{});
        hookingFrameworkObject.put(new String(reflectionCheckOneKey, charset).intern(), info.getReflectionCheckOne());
        byte[] reflectionCheckTwoKey = {};
        decryptBytes(reflectionCheckTwoKey, new byte[]{});
        hookingFrameworkObject.put(new String(reflectionCheckTwoKey, charset).intern(), info.getReflectionCheckTwo());
        byte[] hookingFrameworkKey = {};
        decryptBytes(hookingFrameworkKey, new byte[]{});
        // JSONObject keeps a reference to the nested object. Filling it before this put is simply
        // the order chosen here; later puts into it would still show up in the report.
        ret.put(new String(hookingFrameworkKey, charset).intern(), hookingFrameworkObject);
        byte[] securityPatchKey = {};
        decryptBytes(securityPatchKey, new byte[]{});
        ret.put(new String(securityPatchKey, charset).intern(), info.getSecurityPatch());
        // The report has nine top-level entries, one of which is the nested object, unless put
        // drops any of them.
        return ret;
    }

    // Decodes the given bytes in place with the key, driven by a flattened state machine.
    public static void decryptBytes(byte[] encrypted, byte[] key) {
        // Both data and key are rewritten in place. The caller's key array can also change, in the
        // case that adds two key bytes together.
        byte[] data = encrypted;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // Each pass turns this state into a case value through the masks and BitMixer below, so
        // the flow of control comes only from the constants that the cases store.
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            // Whichever way bit 24 of state is set, this evaluates to state shifted left by 24
            // bits.
            int maskedState = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int flag = 1;
            int merged = BitMixer.combine(shiftedState, maskedState, 1, -1 - shiftedState | -1 - maskedState);
            int selector = (merged ^ 0xf3f8baed) + (merged & 0xf3f8baed) * 2;
            // The only way out of the loop is the case that returns. Any other value falls through
            // to the reset at the end of the loop.
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = target.length;
                        int index = 0 - (0 - remainder);
                        // (length & ~index) * 2 - (length ^ index) equals length - index, so this
                        // reads the key byte at length - remainder.
                        double value = (byte) keyBytes[(length & ~index) * 2 - (length ^ index)];
                        // Comparisons against NaN are always false, so the ternary yields 1 and
                        // flag keeps its value of 1.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tailIndex stores how many trailing bytes remain, for the tail case that
                        // follows.
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // When offset is a multiple of four, offset | 0xfffffffc is -4, so this
                        // gives offset + 3. For example, offset 8 gives index 11.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighWord = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        // When bit 1 of offset is clear, ~offset | 0xfffffffd is -1, so this gives
                        // offset + 2.
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        // The high word and keyWord2 share no bits, and for such values this
                        // expression works out to their bitwise OR.
                        int keyPartial = ~((0xb46b5cf6 | ~keyWord2 | keyHighWord) - (keyWord2 & 0xb46b5cf6 | keyHighWord));
                        int index1 = IndexMixer.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // Brings in the remaining low byte to finish a 32-bit key word assembled
                        // little-endian from the four indices. The data word below is assembled
                        // the same way.
                        int keyWord = (keyWord1 + keyPartial - (keyWord1 & keyPartial) & ~keyByte0) + keyByte0;
                        byte dataHigh = (byte) target[index3];
                        int dataHighWord = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = ~((dataHighWord | (~dataWord2 | 0xaf2f3113)) - (dataWord2 & 0xaf2f3113 | dataHighWord));
                        int dataByte1 = target[index1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataMerged = BitMixer.combine(dataWord1, dataPartial, 1, -1 - dataWord1 | -1 - dataPartial);
                        int dataWord = dataMerged - 1 - (~(target[offset] & 0xff) | dataMerged);
                        double keyValue = keyWord;
                        // The shift amount is 1 >>> 31, which is 0, so the key word is used
                        // without shifting.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ c) + (a & c) * 2 equals a + c, so this adds the constant 0xe715d017
                        // to the key word.
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - (a & b) * 2 equals a ^ b. The result is the data word XOR (key
                        // word + 0xe715d017).
                        int result = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        // Writes the result back little-endian into the same four positions it was
                        // read from.
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, which moves to the
                        // next word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int tail = ModuloMath.adjustRemainder(target.length, 4, 0, 0);
                        long position = offset;
                        // This gives length - tail, the end of the whole-word part. The loop keeps
                        // taking words while offset stays below it.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        // Reaching this break leads to the reset below the switch.
                        break;
                    }
                case -97532338:
                    {
                        // Counts the bytes past the last whole word. For example, a length of 10
                        // leaves 2.
                        remainder = target.length % 4;
                        long remainderLong = remainder;
                        long threshold = 1;
                        // The result is 1 only when remainder < 1, meaning there are no trailing
                        // bytes. In that case the state is set to a different constant than when
                        // trailing bytes exist.
                        int isBelow = (remainderLong < threshold ? -1 : remainderLong == threshold ? 0 : 1) >>> 31 & 1;
                        state = isBelow != 0 ? 986083301 : 1621215041;
                        if (isBelow != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        // The key index comes from several mixer calls and depends only on the
                        // data length and tailIndex.
                        int keyIndex = IndexCombiner.combine(0, length & 2 | LengthMixer.combine(negatedTail, -4, 1, length), negatedTail * 3, 1);
                        byte current = keyBytes[keyIndex];
                        int otherLength = target.length;
                        int tail = 0 - negatedTail;
                        int combined = tail | otherLength;
                        byte other = keyBytes[OffsetMixer.combine(tail, 2, combined, otherLength ^ tail ^ combined)];
                        // (x ^ y) + 2 * (x & y) equals x + y, so the key byte becomes the byte sum
                        // of two key bytes, wrapping modulo 256.
                        keyBytes[keyIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        int dataLength = target.length;
                        int inverted = ~negatedTail;
                        byte dataByte = target[(dataLength | negatedTail) - (0xd8e528c6 & inverted & dataLength) + ((0xd8e528c6 | negatedTail) & dataLength)];
                        int keyLength = target.length;
                        // (L ^ ~n) + (L | n) * 2 + 1 equals L + n, so this reads the key at length
                        // - tailIndex.
                        byte keyByte = keyBytes[(keyLength ^ inverted) + (keyLength | negatedTail) * 2 + 1];
                        // k - d + 2 * (~k & d) equals k ^ d. The byte at length - tailIndex
                        // becomes the key byte XOR the data byte. For example, a length of 10 and
                        // tailIndex 2 write index 8.
                        target[(length | negatedTail) * 2 - (length ^ negatedTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2t equals t - 1, which counts down one trailing byte.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tailLong = tailIndex;
                        long threshold = 2;
                        // When tailIndex was below 2, the byte just handled was the last one, and
                        // the state switches to the constant that the no-tail branch also uses.
                        int isBelow = (tailLong < threshold ? -1 : tailLong == threshold ? 0 : 1) >>> 31 & 1;
                        state = isBelow != 0 ? 986083301 : 1621215041;
                        if (isBelow != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = encrypted.length;
                        int lengthRemainder = 0 - (0 - encrypted.length % 4);
                        // (a & ~b) - (~a & b) equals a - b. flag is cleared when the input holds
                        // no whole four-byte word, for example a length of 3.
                        if ((length & ~lengthRemainder) - (~length & lengthRemainder) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // Binds the working references and starts offset at 0 before any word is
                        // handled.
                        keyBytes = key;
                        target = data;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Each case that breaks, and the default, lands here and sets the same fixed state.
            state = 1621215041;
        }
    }
}

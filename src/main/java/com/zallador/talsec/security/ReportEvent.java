/*
 * Builds an event that extends the DeviceInfoBase JSON with app, session, device and statistics
 * data. The constructor passes appInfo and the anonymize choice to DeviceInfoBase and keeps
 * appInfo, the session handle, the statistics store and a label. toJsonObject starts from the base
 * object and adds eight entries; their keys, and one value, are decoded on each call with
 * decodeEventKey. getIdentifier joins a decoded prefix with the session key. The static block sets
 * the ten stringKey fields by running decodeEventKey, which rewrites a byte array in place with a
 * key, whole four-byte words first and the remaining bytes after.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for event structures that serialize themselves to JSON.
 */
public abstract class ReportEvent extends DeviceInfoBase {
    // Obfuscated key strings
    public static final String stringKey0;
    public static final String stringKey1;
    public static final String stringKey2;
    public static final String stringKey3;
    public static final String stringKey4;
    public static final String stringKey5;
    public static final String stringKey6;
    public static final String stringKey7;
    public static final String stringKey8;
    public static final String stringKey9;

    static {
        // Each field is decoded through its own array and then interned, so equal texts share one
        // instance.
        byte[] key0 = {};
        decodeEventKey(key0, new byte[]{});
        stringKey0 = new String(key0, StandardCharsets.UTF_8).intern();

        byte[] key1 = {};
        decodeEventKey(key1, new byte[]{});
        stringKey1 = new String(key1, StandardCharsets.UTF_8).intern();

        byte[] key2 = {};
        decodeEventKey(key2, new byte[]{});
        stringKey2 = new String(key2, StandardCharsets.UTF_8).intern();

        byte[] key3 = {};
        decodeEventKey(key3, new byte[]{});
        stringKey3 = new String(key3, StandardCharsets.UTF_8).intern();

        byte[] key4 = {};
        decodeEventKey(key4, new byte[]{});
        stringKey4 = new String(key4, StandardCharsets.UTF_8).intern();

        byte[] key5 = {};
        decodeEventKey(key5, new byte[]{});
        stringKey5 = new String(key5, StandardCharsets.UTF_8).intern();

        byte[] key6 = {};
        decodeEventKey(key6, new byte[]{});
        stringKey6 = new String(key6, StandardCharsets.UTF_8).intern();

        byte[] key7 = {};
        decodeEventKey(key7, new byte[]{});
        stringKey7 = new String(key7, StandardCharsets.UTF_8).intern();

        byte[] key8 = {};
        decodeEventKey(key8, new byte[]{});
        stringKey8 = new String(key8, StandardCharsets.UTF_8).intern();

        byte[] key9 = {};
        decodeEventKey(key9, new byte[]{});
        stringKey9 = new String(key9, StandardCharsets.UTF_8).intern();
    }

    /**
     * Also passed to DeviceInfoBase, and read for the event entry, the base URL, the session key
     * and the watcher mail.
     */
    public final ReportContext appInfo;
    /**
     * Written as a whole through toJson into the event JSON.
     */
    public final StatisticsStore options;
    public final String label;
    /**
     * Supplies both the session for the device report and the handle itself for the payload entry.
     */
    public final SessionHandle deviceState;

    public ReportEvent(ReportContext appInfo, SessionHandle deviceState, StatisticsStore options, String label, boolean anonymize) {
        super(appInfo, anonymize);
        this.appInfo = appInfo;
        this.deviceState = deviceState;
        this.options = options;
        this.label = label;
    }

    /**
     * Decodes {@code data} in place using {@code key}; the control flow is deliberately scrambled.
     */
    public static void decodeEventKey(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int remainder = 0;
        // state drives the loop. Each pass maps it through fixed bit arithmetic to one case label,
        // and each case picks the next state.
        int state = 1516727821;
        byte[] target = null;
        // The loop exits only through the returning case. key must be at least as long as data,
        // since the same indexes read keyBytes and target.
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = MaskedSum.compute(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
            int sum = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            switch (~sum + (sum | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        // (L ^ negT) + (L & negT) * 2 equals length - tailIndex. The key byte
                        // there becomes its sum with another key byte, since 2(a|b) - (a^b) = a +
                        // b, so the caller's key array changes.
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[index];
                        int otherLength = target.length;
                        int tail = 0 - negTail;
                        int combined = tail | otherLength;
                        byte next = keyBytes[IndexSum.compute(tail, 2, combined, otherLength ^ tail ^ combined)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (next | current)) - (byte) (next ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Tests whether any bytes follow the last whole word. A nonzero remainder
                        // breaks to the shared next state.
                        remainder = target.length % 4;
                        long lhs = remainder;
                        long rhs = 1;
                        if (((lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int topIndex = MaskedSum.compute(0xb82b9fa4 & wordIndex, wordIndex, 3, 0xb82b9fa7 & wordIndex);
                        byte keyTop = (byte) keyBytes[topIndex];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int previous = wordIndex - 1;
                        // For a word-aligned wordIndex, secondIndex is wordIndex + 2 and
                        // thirdIndex is wordIndex + 1, and the low byte of each word sits at
                        // wordIndex.
                        int secondIndex = previous - (wordIndex | 0xfffffffd);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x10000);
                        int keyUpper = OrSum.compute(keySecondShifted, keyHigh, 1, -1 - keySecondShifted | -1 - keyHigh);
                        int thirdIndex = previous - (wordIndex | 0xfffffffe);
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x100);
                        int keyPartial = keyThirdShifted - 1 - (~keyUpper | keyThirdShifted);
                        int keyLow = keyBytes[wordIndex] & 0xff;
                        int keyWord = OrSum.compute(keyPartial, keyLow, 1, -1 - keyPartial | -1 - keyLow);
                        byte dataTop = (byte) target[topIndex];
                        int dataHigh = (0x1000000 & dataTop) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataSecond = target[secondIndex] & 0xff;
                        int dataUpper = (dataSecond * (~dataSecond & 0x10000) & ~dataHigh) + dataHigh;
                        int dataThird = target[thirdIndex] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x100);
                        int dataPartial = ~((~dataThirdShifted | 0x3652d953 | dataUpper) - (dataThirdShifted & 0x3652d953 | dataUpper));
                        int dataLow = target[wordIndex] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataLow) - (dataPartial & 0x557285b4 | dataLow));
                        double keyValue = keyWord;
                        // Comparisons with NaN are false, so the sign is 1, 1 >>> 31 is 0, and
                        // keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyMixed = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // a + b - 2(a & b) is a ^ b, so the data word is XORed with a value
                        // derived from the key word. For example, 0x0F and 0x05 give 0x0A.
                        int result = keyMixed + dataWord - (keyMixed & dataWord) * 2;
                        // The result is written back lowest byte first, in the same order the data
                        // word was read.
                        target[wordIndex] = (byte) result;
                        target[thirdIndex] = (byte) (result >>> 8);
                        target[secondIndex] = (byte) (result >>> 16);
                        target[topIndex] = (byte) (result >>> 24);
                        // (x ^ 4) + (x & 4) * 2 equals x + 4.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long lhs = wordIndex;
                        // The loop bound comes from AlignedLength, computed from length and length
                        // % 4.
                        long rhs = AlignedLength.compute(0, length & 2 | RemainderMask.compute(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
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
                        // The sum equals length - length % 4. A value of zero or less, meaning
                        // fewer than four bytes, skips the word loop.
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int currentLength = target.length;
                        // All three indexes reduce to length - tailIndex, so with length 7 and
                        // remainder 3 the first tail pass works on index 4.
                        byte current = target[(currentLength | negTail) * 2 - (currentLength ^ negTail)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negTail ^ keyLength) + (keyLength & negTail) * 2];
                        // (k - c) + 2(~k & c) equals k ^ c, so each tail byte is XORed with the
                        // key byte at the same index. For example, k 0x0C and c 0x0A give 0x06.
                        target[(length ^ tail) - (~length & tail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        remainder = ScaledSum.compute(tailIndex, 3, ~tailIndex * 2, 1);
                        long lhs = tailIndex;
                        long rhs = 2;
                        if (((lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        // Comparisons with NaN are false, so flag stays 1 and the second
                        // assignment to state always wins.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                default:
                    // Unknown labels, like the breaking cases below, go to the same shared state.
                    state = -365117735;
                    continue;
            }
            state = -365117735;
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Entries put later replace base entries with the same name, since JSONObject.put
        // overwrites.
        JSONObject json = super.toJsonObject();

        // Each key is decoded again on every call into a fresh array instead of being read from
        // the stringKey fields.
        byte[] keyStatusKey = {};
        decodeEventKey(keyStatusKey, new byte[]{});
        json.put(new String(keyStatusKey, StandardCharsets.UTF_8).intern(), EventJsonWriter.writeEvent(this.appInfo));

        byte[] reportKey = {};
        decodeEventKey(reportKey, new byte[]{});
        // The device report is built from whatever session the handle returns at call time.
        json.put(new String(reportKey, StandardCharsets.UTF_8).intern(), DeviceReportBuilder.buildReport(this.deviceState.getSession()));

        byte[] payloadKey = {};
        decodeEventKey(payloadKey, new byte[]{});
        json.put(new String(payloadKey, StandardCharsets.UTF_8).intern(), JsonPayloadBuilder.toJson(this.deviceState));

        byte[] optionsKey = {};
        decodeEventKey(optionsKey, new byte[]{});
        json.put(new String(optionsKey, StandardCharsets.UTF_8).intern(), this.options.toJson());

        byte[] codeKey = {};
        decodeEventKey(codeKey, new byte[]{});
        json.put(new String(codeKey, StandardCharsets.UTF_8).intern(), this.appInfo.getBaseUrl());

        // Both the name and the value of this entry are decoded, so it carries no event data.
        byte[] constantKey = {};
        decodeEventKey(constantKey, new byte[]{});
        String constantName = new String(constantKey, StandardCharsets.UTF_8).intern();
        byte[] constantValue = {};
        decodeEventKey(constantValue, new byte[]{});
        json.put(
                constantName,
                new String(constantValue, StandardCharsets.UTF_8).intern()
        );

        byte[] idKey = {};
        decodeEventKey(idKey, new byte[]{});
        // The same session key also ends the string from getIdentifier.
        json.put(new String(idKey, StandardCharsets.UTF_8).intern(), this.appInfo.getSessionKey());

        byte[] detailKey = {};
        decodeEventKey(detailKey, new byte[]{});
        json.put(new String(detailKey, StandardCharsets.UTF_8).intern(), this.appInfo.getWatcherMail());

        return json;
    }

    /**
     * Returns a decoded prefix followed by the id of the event data.
     * @return string representing this event
     */
    public String getIdentifier() {
        byte[] identifierBytes = {};
        decodeEventKey(identifierBytes, new byte[]{});
        // The prefix is decoded on each call, and then the session key is appended.
        return new String(identifierBytes, StandardCharsets.UTF_8).intern() + this.appInfo.getSessionKey();
    }
}

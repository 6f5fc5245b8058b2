/*
 * Builds the JSON for one report section on top of what ReportEvent produces. toJsonObject takes
 * the parent's object, rejects a section whose data and info lists are both empty, and nests the
 * object from buildJson under a decoded key. buildJson writes each non-null entry of each
 * non-empty list into its own child object and always adds value. Every key name comes from
 * running decodeBytes over a byte array and reading it as interned UTF-8; decodeBytes rewrites
 * data in place, whole 4-byte words first and then trailing bytes, against key bytes at the same
 * offsets.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportSection extends ReportEvent {
    /**
     * The four static names are built once in the static initializer; toJsonObject and buildJson
     * decode their names again on each call instead.
     */
    public static final String sectionKey;
    public static final String valueKey;
    public static final String dataKey;
    public static final String infoKey;
    public final String value;
    /**
     * Both lists must be non-null, since toJsonObject and buildJson call isEmpty on them without a
     * check; null elements are allowed and skipped.
     */
    public final List<JsonWritable> dataEntries;
    public final List<JsonWritable> infoEntries;

    /**
     * Keeps the given list references as they are, so later changes to those lists show up in the
     * next toJsonObject call.
     */
    public ReportSection(final ReportContext eventHolder, SessionHandle sessionHandle, String value, List<JsonWritable> dataEntries, List<JsonWritable> infoEntries, final StatisticsStore statisticsStore, String reason, boolean status) {
        super(eventHolder, sessionHandle, statisticsStore, reason, status);
        this.value = value;
        this.dataEntries = dataEntries;
        this.infoEntries = infoEntries;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = super.toJsonObject();
        // A section with nothing in either list is rejected with a JSONException after
        // super.toJsonObject has already run.
        if (this.dataEntries.isEmpty() && this.infoEntries.isEmpty()) {
            byte[] messageBytes = {};
            decodeBytes(messageBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String message = new String(messageBytes, charset).intern();
            throw new JSONException(message);
        }
        final JSONObject sectionJsonObject = this.buildJson();
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        jsonObject.put(new String(keyBytes, charset).intern(), sectionJsonObject);
        return jsonObject;
    }

    public final JSONObject buildJson() throws JSONException {
        final JSONObject sectionJsonObject = new JSONObject();
        // An empty list adds no child object at all, not an empty one.
        if (!this.dataEntries.isEmpty()) {
            final JSONObject dataEntriesChild = new JSONObject();
            for (final JsonWritable threat : this.dataEntries) {
                // Null entries are skipped; each remaining entry writes its own fields into the
                // shared child object, in list order.
                if (threat != null) {
                    threat.writeTo(dataEntriesChild);
                }
            }
            byte[] keyBytes = {};
            decodeBytes(keyBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            sectionJsonObject.put(new String(keyBytes, charset).intern(), dataEntriesChild);
        }
        if (!this.infoEntries.isEmpty()) {
            final JSONObject infoEntriesChild = new JSONObject();
            for (final JsonWritable threat2 : this.infoEntries) {
                if (threat2 != null) {
                    threat2.writeTo(infoEntriesChild);
                }
            }
            byte[] keyBytes = {};
            decodeBytes(keyBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            sectionJsonObject.put(new String(keyBytes, charset).intern(), infoEntriesChild);
        }
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // value is put whether or not it is null; with org.json, putting null removes the name, so
        // a null value leaves no entry.
        sectionJsonObject.put(new String(keyBytes, charset).intern(), this.value);
        return sectionJsonObject;
    }

    // Decodes data in place with key; the control flow is flattened into a state machine.
    public static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] dataBytes = null;
        int state = -585497720;
        int tail = 0;
        int position = 0;
        int nextTail = 0;
        byte[] keyBytes = null;
        while (true) {
            // The two products give state << 24 whatever bit 24 is, and the ~(X − Y) form equals
            // shifted | highBit, so mixed is state rotated right by 8 bits before
            // StateMixer.combine yields the case label.
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xf1cb17fb | highBit) - (shifted & 0xf1cb17fb | highBit));
            int folded = -1081514022 - (mixed & 2 | -10362931 - mixed);
            int selector = StateMixer.combine(folded | 0xe67a7917, 2, folded, -428181225);
            // Reset on every pass: a case that continues without assigning state, such as the
            // key-byte case, goes next to −1057239115.
            state = -1057239115;
            int flag = 1;
            switch (selector) {
                // Trailing-byte step: the read, key and write indexes all reduce to length − tail,
                // and 2(k | c) − k − c equals k ^ c, so the byte is XORed in place with its key
                // byte.
                case -1819084085:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int lengthAgain = dataBytes.length;
                        int tailOffset = 0 - negTail;
                        byte current = dataBytes[(lengthAgain & ~tailOffset) - (~lengthAgain & tailOffset)];
                        int lengthThird = dataBytes.length;
                        byte keyByte = keyBytes[(lengthThird | negTail) - (0x9bfb9859 & ~negTail & lengthThird) + ((negTail | 0x9bfb9859) & lengthThird)];
                        dataBytes[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | current))
                                - (byte) keyByte) - (byte) current);
                        // For tail 3, 2 and 1 this gives 2, 1 and 0: tail 3 makes 2 | 2, and 4 − 2
                        // = 2; tail 1 makes 4 | 0, and 4 − 4 = 0.
                        nextTail = 4 - (5 - tail | tail & 2);
                        long tailValue = tail;
                        long limit = 2;
                        // tail < 2 means this was the last trailing byte; only then does the step
                        // continue to 2100390411, the state the tail-count step also picks when
                        // there are no trailing bytes.
                        int below = (tailValue < limit ? -1 : tailValue == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                // Setup: the index expression reduces to length − length % 4; when that is 0 or
                // less, flag is 0 and 1251644638 is chosen, otherwise −1469476344, the pair the
                // word step also uses. It then binds key, data and position 0, which every later
                // step reads.
                case -1350640889:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        keyBytes = key;
                        dataBytes = source;
                        position = 0;
                        continue;
                    }
                // Both key indexes reduce to length − tail, and other ^ negCurrent ^ combined
                // equals other & negCurrent, so the store is (a | b) − 2b + (a & b) = other +
                // current, doubling that key byte modulo 256 inside the caller's key array.
                case -477594107:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int index = (length | negTail) - (0xe14783f0 & ~negTail & length) + ((negTail | 0xe14783f0) & length);
                        byte current = keyBytes[index];
                        int lengthAgain = dataBytes.length;
                        byte other = keyBytes[(negTail | lengthAgain) * 2 - (lengthAgain ^ negTail)];
                        int negCurrent = (byte) 0 - (byte) current;
                        int combined = negCurrent | other;
                        keyBytes[index] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negCurrent))
                                + (byte) (other ^ negCurrent ^ combined));
                        continue;
                    }
                case 769572960:
                    return;
                // Word step: with position a multiple of 4, index3, index2 and index1 reduce to
                // position + 3, + 2 and + 1, and the bytes are weighted 2^24, 2^16 and 2^8 before
                // BitCombiner.combine brings in the byte at position.
                case 783648904:
                    {
                        int index3 = position + 4 + (-1 - position | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int positionBit = position & 2;
                        int index2 = position + 2 - positionBit;
                        int keyThird = keyBytes[index2] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0x1bdaa809 | ~keyThirdShifted | keyHigh) - (keyThirdShifted & 0x1bdaa809 | keyHigh));
                        int index1 = position + 1 - (position & 1);
                        int keySecond = keyBytes[index1] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x100);
                        int keyPartial = ~((keyUpper | (~keySecondShifted | 0x4f34c9ef)) - (keySecondShifted & 0x4f34c9ef | keyUpper));
                        int keyFirst = keyBytes[position] & 0xff;
                        int keyWord = BitCombiner.combine(keyPartial, keyFirst, 1, -1 - keyPartial | -1 - keyFirst);
                        byte dataTop = (byte) dataBytes[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataThird = dataBytes[index2] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = MaskCombiner.combine(~dataHigh & 0x622bed86 & dataThirdShifted, dataThirdShifted, dataHigh, (0x622bed86 | dataHigh) & dataThirdShifted);
                        int dataSecond = dataBytes[index1] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataPartial = ~((dataUpper | (~dataSecondShifted | 0x853f6546)) - (0x853f6546 & dataSecondShifted | dataUpper));
                        int dataFirst = dataBytes[position] & 0xff;
                        int dataWord = BitCombiner.combine(dataPartial, dataFirst, 1, -1 - dataPartial | -1 - dataFirst);
                        double keyWordValue = keyWord;
                        // Comparisons with NaN are always false, so the shift count is 1 >>> 31,
                        // which is 0, and result is keyWord XOR dataWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        dataBytes[position] = (byte) result;
                        dataBytes[index1] = (byte) (result >>> 8);
                        dataBytes[index2] = (byte) (result >>> 16);
                        dataBytes[index3] = (byte) (result >>> 24);
                        // positionBit is 0 for a multiple of 4, so this is −11 − (−15 − position),
                        // which is position + 4.
                        position = -11 - (-15 - position | positionBit);
                        int length = dataBytes.length;
                        int remainder = ModuloMixer.combine(dataBytes.length, 4, 0, 0);
                        long positionValue = position;
                        // limit is length − remainder, with remainder from ModuloMixer.combine;
                        // more is 1 while position < limit and picks −1469476344, the state setup
                        // picks when a word exists, and otherwise 1251644638.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        int more = (positionValue < limit ? -1 : positionValue == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (more != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                // Reads key at length − nextTail, so key must reach that index; the NaN comparison
                // never holds, so flag stays 1, state becomes −1057239115 and tail advances to
                // nextTail.
                case 1758587480:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - nextTail;
                        double keyByteValue = (byte) keyBytes[(length | negTail) - (~negTail & 0x310b7971 & length) + ((0x310b7971 | negTail) & length)];
                        if ((keyByteValue < Double.NaN ? -1 : keyByteValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tail = nextTail;
                        continue;
                    }
                // nextTail is length % 4, the trailing-byte count; length 7 gives 3, and a count
                // of 0 sends state to 2100390411.
                case 2013813686:
                    {
                        nextTail = dataBytes.length % 4;
                        long tailValue = nextTail;
                        long limit = 1;
                        int below = (tailValue < limit ? -1 : tailValue == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = -897645243;
                    continue;
            }
            // Reached by break from the trailing-byte and tail-count steps when more trailing
            // bytes remain.
            state = -2079636786;
        }
    }

    static {
        // Runs at class initialization and fills the four static names in their declared order,
        // each from its own byte array.
        byte[] sectionBytes = {};
        decodeBytes(sectionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        sectionKey = new String(sectionBytes, charset).intern();
        byte[] valueBytes = {};
        decodeBytes(valueBytes, new byte[]{});
        valueKey = new String(valueBytes, charset).intern();
        byte[] dataBytes = {};
        decodeBytes(dataBytes, new byte[]{});
        dataKey = new String(dataBytes, charset).intern();
        byte[] infoBytes = {};
        decodeBytes(infoBytes, new byte[]{});
        infoKey = new String(infoBytes, charset).intern();
    }
}

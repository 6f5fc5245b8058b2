/*
 * Builds a JSONObject that describes the app held by a ReportContext. Every JSON key is made at
 * run time by filling a byte array through decodeBytes and reading it as UTF-8, and the static
 * KEY_ fields are made the same way. writeEvent writes the identifier, installer and signature on
 * every path and adds one or more name entries depending on how many names the AppInfo holds.
 * decodeBytes is a self-contained state machine that rewrites its data array in place from the key
 * array.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventJsonWriter {

    public static final String KEY_TYPE;
    public static final String KEY_VALUES;
    public static final String KEY_DETAIL;
    public static final String KEY_SOURCE;
    public static final String KEY_ORIGIN;

    static {
        // Each constant is made in the same three steps: decode into a fresh array, read it as
        // UTF-8, and intern it so equal keys share one String instance. This runs once, when the
        // class is initialized.
        byte[] d1;
        d1 = new byte[]{};

        decodeBytes(d1, new byte[]{});


        KEY_TYPE = new String(d1, StandardCharsets.UTF_8).intern();
        byte[] d2;
        d2 = new byte[]{};

        decodeBytes(d2, new byte[]{});


        KEY_VALUES = new String(d2, StandardCharsets.UTF_8).intern();
        byte[] d3;
        d3 = new byte[]{};

        decodeBytes(d3, new byte[]{});


        KEY_DETAIL = new String(d3, StandardCharsets.UTF_8).intern();
        byte[] d4;
        d4 = new byte[]{};

        decodeBytes(d4, new byte[]{});


        KEY_SOURCE = new String(d4, StandardCharsets.UTF_8).intern();
        byte[] d5;
        d5 = new byte[]{};

        decodeBytes(d5, new byte[]{});


        KEY_ORIGIN = new String(d5, StandardCharsets.UTF_8).intern();
    }

    /**
     * Writes the identifier first, then branches on the number of names: none, exactly one, or
     * several. Every branch ends by adding the installer and the signature, so all three exits
     * produce those two entries. Each key is decoded again on every call.
     */
    public static JSONObject writeEvent(ReportContext event) throws JSONException {
        JSONObject root = new JSONObject();
        byte[] d6;
        d6 = new byte[]{};

        decodeBytes(d6, new byte[]{});


        String putType = new String(d6, StandardCharsets.UTF_8).intern();

        // getAppInfo() is called again for each field. It, and getNames() below, must return
        // non-null values, or dereferencing them throws a NullPointerException.
        root.put(putType, event.getAppInfo().getIdentifier());

        String[] values = event.getAppInfo().getNames();
        // With names {"a"}, the first name is written and the single-name branch returns. With
        // {"a","b","c"}, the first name is written and the rest go into an array. With an empty
        // array, this whole block is skipped.
        if (values.length >= 1) {
            byte[] d7;
            d7 = new byte[]{};

            decodeBytes(d7, new byte[]{});


            String putValues = new String(d7, StandardCharsets.UTF_8).intern();

            root.put(putValues, values[0]);

            // With exactly one name, no array entry is written, and the method returns from inside
            // this block.
            if (values.length <= 1) {
                byte[] d8;
                String putDetail;
                d8 = new byte[]{};

                decodeBytes(d8, new byte[]{});


                putDetail = new String(d8, StandardCharsets.UTF_8).intern();


                String detail = event.getAppInfo().getInstaller();

                // A missing installer is stored as an empty string, so the installer entry is
                // present in every result.
                if (detail == null) detail = "";
                root.put(putDetail, detail);

                String origin = event.getAppInfo().getSignature();

                // A missing signature is replaced by a decoded fallback string rather than written
                // as null.
                if (origin == null) {
                    byte[] d9;
                    d9 = new byte[]{};

                    decodeBytes(d9, new byte[]{});


                    origin = new String(d9, StandardCharsets.UTF_8).intern();
                }

                byte[] d10;
                d10 = new byte[]{};

                decodeBytes(d10, new byte[]{});


                String detailKey = new String(d10, StandardCharsets.UTF_8).intern();

                root.put(detailKey, origin);

                return root;
            }

            JSONArray array = new JSONArray();

            // The array starts at index 1 because the first name already has its own entry, e.g.
            // {"a","b","c"} gives ["b","c"].
            for (int i = 1; i < values.length; i++) {
                array.put(values[i]);
            }
            byte[] d11;
            d11 = new byte[]{};

            decodeBytes(d11, new byte[]{});


            String putSecondary = new String(d11, StandardCharsets.UTF_8).intern();

            root.put(putSecondary, array);

            byte[] d12;
            d12 = new byte[]{};

            decodeBytes(d12, new byte[]{});


            String putDetail = new String(d12, StandardCharsets.UTF_8).intern();

            String detail = event.getAppInfo().getInstaller();

            if (detail == null) detail = "";
            root.put(putDetail, detail);

            String origin = event.getAppInfo().getSignature();

            if (origin == null) {
                byte[] d13;
                d13 = new byte[]{};

                decodeBytes(d13, new byte[]{});


                origin = new String(d13, StandardCharsets.UTF_8).intern();
            }

            byte[] d14;
            d14 = new byte[]{};

            decodeBytes(d14, new byte[]{});


            String detailKey = new String(d14, StandardCharsets.UTF_8).intern();

            root.put(detailKey, origin);

            return root;
        }

        // With no names, only the installer and signature entries follow the identifier.
        String detail = event.getAppInfo().getInstaller();

        if (detail == null) detail = "";
        byte[] d15;
        d15 = new byte[]{};

        decodeBytes(d15, new byte[]{});


        String putDetail = new String(d15, StandardCharsets.UTF_8).intern();

        root.put(putDetail, detail);

        String origin = event.getAppInfo().getSignature();

        if (origin == null) {
            byte[] d16;
            d16 = new byte[]{};

            decodeBytes(d16, new byte[]{});


            origin = new String(d16, StandardCharsets.UTF_8).intern();
        }

        byte[] d17;
        d17 = new byte[]{};

        decodeBytes(d17, new byte[]{});


        String putDetail2 = new String(d17, StandardCharsets.UTF_8).intern();
        root.put(putDetail2, origin);

        return root;
    }

    // Decodes the obfuscated bytes of data in place, using key.
    public static void decodeBytes(byte[] data, byte[] key) {
        // Runs as a state machine. Each pass turns state into a switch label through fixed bit
        // arithmetic, and each case sets the next state before continuing. Whole 4-byte words are
        // handled first, then any trailing bytes one at a time. Every change is written into data
        // itself, and one case also writes into key.
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int pos = 0;
        int rem = 0;
        // Starting state. buffer and keyBytes stay null until the setup case assigns them, so that
        // case has to run before any case that indexes them.
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = BitOps.sum(0x26cc2060 & ~mixed & shifted, shifted, mixed, (mixed | 0x26cc2060) & shifted);
            int scrambled = (combined ^ 0x264c5215) + (combined & 0x264c5215) * 2;
            int flag = 1;
            // The label depends only on state, so the constants assigned in the cases choose what
            // runs next. The default case and the statement after the switch both set -365117735.
            switch (~scrambled + (scrambled | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // (length ^ negTail) + (length & negTail) * 2 equals length - tail, and
                        // the offset call resolves to the same index. Because k | k is k and k ^ k
                        // is 0, the key byte there is doubled and stored back into the key array,
                        // which is the caller's own array.
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int targetIndex = (length ^ negTail) + (length & negTail) * 2;
                        byte keyByte = keyBytes[targetIndex];
                        int lengthAgain = buffer.length;
                        int tailAgain = 0 - negTail;
                        int orred = tailAgain | lengthAgain;
                        byte otherByte = keyBytes[ArrayUtil.offset(tailAgain, 2, orred, lengthAgain ^ tailAgain ^ orred)];
                        keyBytes[targetIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherByte | keyByte)) - (byte) (otherByte ^ keyByte));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // rem counts the bytes past the last whole word. A value below 1 means
                        // there are none, e.g. length 8 gives 0.
                        rem = buffer.length % 4;
                        long current = rem;
                        long limit = 1;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // pos is always a multiple of 4, so hiIndex, midHighIndex and midLowIndex
                        // reduce to pos + 3, pos + 2 and pos + 1. keyWord and dataWord are
                        // therefore the little-endian words that start at pos in key and data.
                        int hiIndex = BitOps.sum(0xb82b9fa4 & pos, pos, 3, 0xb82b9fa7 & pos);
                        byte keyHi = (byte) keyBytes[hiIndex];
                        int keyHiShifted = (keyHi & 0x1000000) * (keyHi | 0x1000000) + (keyHi & 0xfeffffff) * (~keyHi & 0x1000000);
                        int prev = pos - 1;
                        int midHighIndex = prev - (pos | 0xfffffffd);
                        int keyMidHigh = keyBytes[midHighIndex] & 0xff;
                        int keyMidHighShifted = keyMidHigh * (~keyMidHigh & 0x10000);
                        int keyUpper = BitMixer.mix(keyMidHighShifted, keyHiShifted, 1, -1 - keyMidHighShifted | -1 - keyHiShifted);
                        int midLowIndex = prev - (pos | 0xfffffffe);
                        int keyMidLow = keyBytes[midLowIndex] & 0xff;
                        int keyMidLowShifted = keyMidLow * (~keyMidLow & 0x100);
                        int keyPartial = keyMidLowShifted - 1 - (~keyUpper | keyMidLowShifted);
                        int keyLow = keyBytes[pos] & 0xff;
                        int keyWord = BitMixer.mix(keyPartial, keyLow, 1, -1 - keyPartial | -1 - keyLow);
                        byte dataHi = (byte) buffer[hiIndex];
                        int dataHiShifted = (0x1000000 & dataHi) * (dataHi | 0x1000000) + (0xfeffffff & dataHi) * (~dataHi & 0x1000000);
                        int dataMidHigh = buffer[midHighIndex] & 0xff;
                        int dataUpper = (dataMidHigh * (~dataMidHigh & 0x10000) & ~dataHiShifted) + dataHiShifted;
                        int dataMidLow = buffer[midLowIndex] & 0xff;
                        int dataMidLowShifted = dataMidLow * (~dataMidLow & 0x100);
                        int dataPartial = ~((~dataMidLowShifted | 0x3652d953 | dataUpper) - (dataMidLowShifted & 0x3652d953 | dataUpper));
                        int dataLow = buffer[pos] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataLow) - (dataPartial & 0x557285b4 | dataLow));
                        double keyWordValue = keyWord;
                        // Any comparison with NaN is false, so the expression yields 1, and 1 >>>
                        // 31 is 0. The shift is by zero, and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyAdjusted = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // a + b - 2(a & b) equals a ^ b, so word is keyAdjusted XORed with the
                        // data word. Its four bytes go back in the same little-endian order.
                        int word = keyAdjusted + dataWord - (keyAdjusted & dataWord) * 2;
                        buffer[pos] = (byte) word;
                        buffer[midLowIndex] = (byte) (word >>> 8);
                        buffer[midHighIndex] = (byte) (word >>> 16);
                        buffer[hiIndex] = (byte) (word >>> 24);
                        // (pos ^ 4) + (pos & 4) * 2 equals pos + 4.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = buffer.length;
                        int negRem = 0 - buffer.length % 4;
                        long current = pos;
                        // limit works out to length - length % 4. For length 10, negRem is -2, the
                        // inner call gives 8 + 1 - 10 = -1, and 2 | -1 is -1. Then 0 - (-1) - (-6)
                        // + 1 = 8, so words start at positions 0 and 4 only.
                        long limit = BitMixerC.difference(0, length & 2 | BitMixerE.scaledDifference(negRem, -4, 1, length), negRem * 3, 1);
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? -1605440657 : -365117735;
                        if (less != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                // The only exit from the loop.
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // The condition expression equals length + negRem, which is length -
                        // length % 4, e.g. 3 gives 0 and 10 gives 8. With flag 1, the next state
                        // is -1605440657, the state the word case sets to repeat. With flag 0, it
                        // is -169475207, the state the word case sets when it finishes.
                        int length = data.length;
                        int negRem = 0 - data.length % 4;
                        if ((length ^ ~negRem) + (length | negRem) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        buffer = input;
                        pos = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int tailAgain = 0 - negTail;
                        int lengthAgain = buffer.length;
                        // Every index here reduces to length - tail, and (k - d) + 2(~k & d)
                        // equals k ^ d. The data byte at that index is XORed with the key byte at
                        // the same index.
                        byte dataByte = buffer[(lengthAgain | negTail) * 2 - (lengthAgain ^ negTail)];
                        int lengthThird = buffer.length;
                        byte keyByte = keyBytes[(negTail ^ lengthThird) + (lengthThird & negTail) * 2];
                        buffer[(length ^ tailAgain) - (~length & tailAgain) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // scaledSum(tail, 3, ~tail * 2, 1) is 3t + 2(-t - 1) + 1 = t - 1, so tail
                        // 2 gives rem 1. When tail is below 2, the next state is -458924450, the
                        // same one set when rem is 0.
                        rem = BitCounter.scaledSum(tail, 3, ~tail * 2, 1);
                        long current = tail;
                        long limit = 2;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRem = 0 - rem;
                        // The index resolves to length - rem. The NaN comparison is never below
                        // zero, so flag stays 1, and this case always sets state -746753280, the
                        // same state that follows the key-doubling case.
                        double keyValue = (byte) keyBytes[(length | negRem) - (0x9dab291 & ~negRem & length) + ((negRem | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // tail tells the byte cases which trailing byte, counted back from the
                        // end, to handle next.
                        tail = rem;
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

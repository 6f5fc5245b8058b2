/*
 * Runs, times and reports the outcome of a security check. A check built with BitFlags and a
 * SecurityCallback can switch its enabled flag, while one built with a ReportDispatcher can
 * evaluate and report, because evaluate and logValue go through the dispatcher and setEnabled goes
 * through the flags and callback. While a check runs, putDetail, reportJson, putList and
 * saveCertificates queue details under a lock on the shared details list, and logValue moves that
 * whole list into one threat report. Answers from native checks are checked and unmasked by
 * unmask, and the decode helpers parse them into strings, lists, numbers or certificates.
 */
package com.zallador.talsec.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The basic definition of a security check.
 */
public abstract class BaseSecurityCheck implements Checker {
    // Obfuscated key string
    public static final String stringKey;

    // Static block decoding the obfuscated string
    static {
        // decodeCheckKey rewrites this array in place, so it must run before the array is read as
        // UTF-8.
        byte[] encoded = {};
        decodeCheckKey(encoded, new byte[]{});
        // Interning makes every equal string share this one instance.
        stringKey = new String(encoded, StandardCharsets.UTF_8).intern();
    }

    /**
     * Set only by the flags-and-callback constructor and null otherwise, so setEnabled and setFlag
     * need an instance built that way.
     */
    public final BitFlags flags;
    public final SecurityCallback callback;
    /**
     * Set only by the dispatcher constructor and null otherwise, and evaluate and logValue
     * dereference it without a check.
     */
    public final ReportDispatcher dispatcher;
    /** Details that the running check gathered for its next incident report. */
    public final List<JsonWritable> details = new ArrayList<>();

    public BaseSecurityCheck(BitFlags flags, SecurityCallback callback) {
        this.flags = flags;
        this.callback = callback;
        this.dispatcher = null;
    }

    public BaseSecurityCheck(ReportDispatcher dispatcher) {
        this.flags = null;
        this.callback = null;
        this.dispatcher = dispatcher;
    }

    /** Supplies the result of one run of a check. */
    public interface ResultSupplier {
        CheckResult get() throws Exception;
    }

    /**
     * Runs a check and counts its outcome and run time in the statistics; a check that fails with an
     * exception counts as an error and answers a clean result.
     */
    public final CheckResult evaluate(ResultSupplier supplier) {
        // The simple class name is the key under which this check's statistics are recorded.
        String name = getClass().getSimpleName();
        // Wall-clock start time. The recorded duration runs from here until the event is recorded,
        // so a start of 1000 and an end of 1042 records 42.
        long start = System.currentTimeMillis();
        try {
            CheckResult result = supplier.get();
            // A detected result counts as DETECTED and any other result counts as PASSED.
            Counter.EventType type = result.isDetected() ? Counter.EventType.DETECTED : Counter.EventType.PASSED;
            dispatcher.getStatisticsStore().recordEvent(name, type, System.currentTimeMillis() - start);
            return result;
        } catch (Exception e) {
            // A failure records no run time and passes null in its place.
            dispatcher.getStatisticsStore().recordEvent(name, Counter.EventType.ERROR, null);
            // Every failure returns the same fixed result, whatever the exception was.
            return new CheckResult(true, true, true);
        }
    }

    /** Logs the result of a check. */
    public final void logResult(String tag, CheckResult result) {
        LogWrapper.debug(tag, getClass().getSimpleName() + ' ' + result);
    }

    /** Adds a detail to the next incident report of this check. */
    public final void putDetail(String key, String value) {
        // Every adder in this class locks the same list that logValue locks, so a detail never
        // slips in between its copy and its clear.
        synchronized (details) {
            details.add(new KeyValuePair(key, value));
        }
    }

    /** Adds a JSON detail to the next incident report of this check. */
    public final void reportJson(String key, JSONObject value) {
        synchronized (details) {
            details.add(new JsonEntry(key, value));
        }
    }

    /** Adds a list of names to the next incident report of this check. */
    public final void putList(String key, List<String> values) {
        synchronized (details) {
            details.add(new NamedStringList(key, values));
        }
    }

    /** Adds certificates to the next incident report of this check. */
    public final void saveCertificates(String key, List<X509Certificate> certificates) {
        synchronized (details) {
            // The certificates become JSON only when writeTo runs, and the list passed in is read
            // at that time, so later changes to that list show up in the report.
            details.add(new CertificateInfo() {
                @Override
                public void writeTo(JSONObject json) throws JSONException {
                    JSONArray array = new JSONArray();
                    for (X509Certificate certificate : certificates) {
                        // Null entries are skipped, so a list of three with one null writes an
                        // array of two.
                        if (certificate != null) {
                            array.put(certificateToJson(certificate));
                        }
                    }
                    json.put(key, array);
                }
            });
        }
    }

    /** Sends an incident report with the threat code and the details gathered since the last one. */
    public final void logValue(String tag, Integer code, boolean async) {
        // String.valueOf on an Integer gives "null" for a null code, so the threat entry is still
        // written.
        List<JsonWritable> threat = Collections.singletonList(new KeyValuePair(tag, String.valueOf(code)));
        List<JsonWritable> gathered;
        // Copying and clearing happen inside one lock, so a detail added at the same moment lands
        // either wholly in this report or wholly in the next.
        synchronized (details) {
            gathered = new ArrayList<>(details);
            details.clear();
        }
        // The async flag picks reportThreatAsync. The two-argument overload below always passes
        // true.
        if (async) {
            dispatcher.reportThreatAsync(tag, threat, gathered);
        } else {
            dispatcher.reportThreat(tag, threat, gathered);
        }
    }

    public final void logValue(String tag, Integer code) {
        logValue(tag, code, true);
    }

    // Values handed to and from the native checks: masked and closed by a checksum byte
    // (ReportDispatcher.EventQueue.xorEncode); lists are lines.
    public final byte[] encodeString(String value, byte first, byte second) {
        return ReportDispatcher.EventQueue.xorEncode(value, first, second);
    }

    public final byte[] encodeStrings(String[] values, byte first, byte second) {
        // Values are joined with line breaks, so a value that itself contains a line break splits
        // into extra entries under decodeStrings. An empty array becomes an empty string.
        return encodeString(String.join("\n", values), first, second);
    }

    /** The value that a native check answered, or null when it gave none or it was damaged. */
    public final byte[] unmask(byte[] answer, byte first, byte second, String tag) {
        // A null or empty answer means no value, and nothing is recorded as a detail in that case.
        if (answer == null || answer.length == 0) {
            return null;
        }
        // The last byte is the checksum, so the payload is one byte shorter than the answer, and a
        // one-byte answer gives an empty payload.
        byte[] payload = new byte[answer.length - 1];
        // The checksum starts at first and XORs in each unmasked byte. For example, with first
        // 0x05 and second 0x10, the answer {0x11, 0x12, 0x16} unmasks to {0x01, 0x02}, the
        // checksum is 0x05^0x01^0x02 = 0x06, and 0x16^0x10 = 0x06 matches.
        byte checksum = first;
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (answer[i] ^ second);
            checksum ^= payload[i];
        }
        if ((byte) (answer[payload.length] ^ second) != checksum) {
            // On a mismatch, the answer's length is recorded under tag, so the next incident
            // report shows that a damaged value arrived.
            putDetail(tag, String.valueOf(answer.length));
            return null;
        }
        return payload;
    }

    public final String decodeString(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = unmask(answer, first, second, tag);
        return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
    }

    public final String[] decodeStrings(byte[] answer, byte first, byte second, String tag) {
        String text = decodeString(answer, first, second, tag);
        // An empty text gives an empty array instead of the single empty entry that String.split
        // would return.
        return text == null ? null : text.isEmpty() ? new String[0] : text.split("\n");
    }

    public final Boolean decodeBoolean(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = unmask(answer, first, second, tag);
        // Only a one-byte payload counts: byte 1 means true, any other byte means false, and any
        // other length gives null.
        return payload == null || payload.length != 1 ? null : payload[0] == 1;
    }

    public final Integer decodeInt(byte[] answer, byte first, byte second, String tag) {
        String text = decodeString(answer, first, second, tag);
        try {
            // A text that is not a decimal int gives null instead of throwing.
            return text == null ? null : Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final int[] decodeInts(byte[] answer, byte first, byte second, String tag) {
        String[] lines = decodeStrings(answer, first, second, tag);
        if (lines == null) {
            return null;
        }
        int[] values = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Unlike decodeInt, a line that is not an int throws NumberFormatException out of this
            // method.
            values[i] = Integer.parseInt(lines[i]);
        }
        return values;
    }

    /** A text and a DER certificate, the text first and ended by a line break. */
    public final Pair<String, X509Certificate> decodePair(byte[] answer, byte first, byte second, String tag) {
        byte[] payload = unmask(answer, first, second, tag);
        if (payload == null) {
            return null;
        }
        int end = 0;
        // end stops at the first line break, or at the payload's end when there is none.
        while (end < payload.length && payload[end] != '\n') {
            end++;
        }
        // An empty text, from a payload that is empty or starts with a line break, gives a null
        // text.
        String text = end == 0 ? null : new String(payload, 0, end, StandardCharsets.UTF_8);
        X509Certificate certificate = null;
        // A certificate is parsed only when at least one byte follows the line break. For example,
        // "ab\n" followed by 300 DER bytes gives end 2, the text "ab", and a certificate read from
        // offset 3 for 300 bytes.
        if (end + 1 < payload.length) {
            try {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(payload, end + 1, payload.length - end - 1));
            } catch (CertificateException e) {
                // A parse failure is recorded under tag, the pair keeps a null certificate, and
                // the text is still returned.
                putDetail(tag, e.toString());
            }
        }
        return new Pair<>(text, certificate);
    }

    public void setEnabled(boolean enabled) {
        // The flag changes before the callback runs, so it already holds the new state when the
        // event is reported.
        this.flags.updateFlag(BitFlags.BitPosition.CHECK_ENABLED, enabled);
        // Only disabling reports an event, with code 1 and a message that is decoded again on each
        // call.
        if (!enabled) {
            byte[] messageBytes = {};
            decodeCheckKey(messageBytes, new byte[]{});
            this.callback.reportEvent(1, new String(messageBytes, StandardCharsets.UTF_8).intern());
        }
    }

    public void setFlag(boolean flag) {
        // Updates the same flag as setEnabled but reports no event.
        this.flags.updateFlag(BitFlags.BitPosition.CHECK_ENABLED, flag);
    }

    /**
     * Decodes {@code data} in place using {@code key}; the control flow is deliberately scrambled.
     */
    public static void decodeCheckKey(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        // state drives the loop. On each pass, fixed bit arithmetic maps it to one case label, and
        // that case sets the next state.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int wordIndex = 0;
        byte[] target = null;
        // The loop ends only through the returning case. Whole four-byte words are handled first,
        // then the bytes after the last whole word. key must be at least as long as data, since
        // every index read from keyBytes also indexes target.
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
            int sum = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~sum + (sum | 1) * 2) {
                // Every comparison with NaN is false, so the sign test gives 1 and this case
                // always takes the first state. tailIndex starts at the remainder count.
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[AlignedLength.compute(0, length & 2 | RemainderMask.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        state = ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        // (length & ~r) - (~length & r) equals length - length % 4, and a positive
                        // value, meaning at least one whole word, selects the word loop.
                        int length = data.length;
                        int lengthRemainder = 0 - (0 - data.length % 4);
                        int flag;
                        if ((length & ~lengthRemainder) - (~length & lengthRemainder) <= 0) {
                            flag = 0;
                        } else {
                            flag = 1;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // The index works out to length - tailIndex. The key byte there is
                        // rewritten in place, so the caller's key array changes.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBytes[index];
                        int otherLength = target.length;
                        byte next = keyBytes[(negTail | otherLength) - (0x45569591 & ~negTail & otherLength) + ((negTail | 0x45569591) & otherLength)];
                        keyBytes[index] = (byte) ((byte) ((byte) (next ^ ~current) + (byte) ((byte) 2 * (byte) (next | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For a word-aligned wordIndex, these indexes come to wordIndex + 3, + 2
                        // and + 1, so the bytes are read as a little-endian 32-bit word. For
                        // example, wordIndex 4 reads bytes 4 to 7, with byte 7 highest.
                        int topIndex = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[topIndex];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int plusTwo = wordIndex + 2;
                        int secondIndex = plusTwo - (wordIndex & 2);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x10000);
                        int keyUpper = OrSum.compute(keySecondShifted, keyHigh, 1, -1 - keySecondShifted | -1 - keyHigh);
                        int thirdIndex = plusTwo + (-1 - wordIndex | 0xfffffffe);
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x100);
                        int keyPartial = keyThirdShifted - 1 - (~keyUpper | keyThirdShifted);
                        int keyLow = keyBytes[wordIndex] & 0xff;
                        int keyWord = ~((keyLow | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyLow));
                        byte dataTop = (byte) target[topIndex];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataSecond = target[secondIndex] & 0xff;
                        int dataThird = target[thirdIndex] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x100);
                        int dataLow = target[wordIndex] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x10000);
                        double keyValue = keyWord;
                        // The NaN comparison always gives 1, and 1 >>> 31 is 0, so keyShifted
                        // equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataUpper = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataWithSecond = (dataUpper ^ ~dataSecondShifted) + (dataUpper | dataSecondShifted) * 2 + 1;
                        int dataWithLow = (dataWithSecond ^ dataLow) + (dataWithSecond & dataLow) * 2;
                        int dataWord = (dataWithLow | dataThirdShifted) - (0x8249843b & ~dataThirdShifted & dataWithLow) + ((dataThirdShifted | 0x8249843b) & dataWithLow);
                        int result = XorSum.compute(keyShifted | dataWord, 2, keyShifted, dataWord);
                        // The result bytes are written back lowest first at wordIndex, in the same
                        // order the word was read.
                        target[wordIndex] = (byte) result;
                        target[thirdIndex] = (byte) (result >>> 8);
                        target[secondIndex] = (byte) (result >>> 16);
                        target[topIndex] = (byte) (result >>> 24);
                        // (x ^ 4) + (x & 4) * 2 equals x + 4, so the loop moves to the next word.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long lhs = wordIndex;
                        // The bound is length - length % 4. For example, length 10 handles words
                        // at 0 and 4, stops at 8, and leaves two tail bytes.
                        long rhs = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // Branches on whether any byte is left after the last whole word.
                        remainder = target.length % 4;
                        long lhs = remainder;
                        long rhs = 1;
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int combined = tail | length;
                        int currentLength = target.length;
                        // Both indexes reduce to length - tailIndex, so with length 10 and
                        // remainder 2 the tail passes touch index 8 and then 9.
                        byte current = target[(tail ^ currentLength) - (~currentLength & tail) * 2];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negTail | keyLength) * 2 - (keyLength ^ negTail)];
                        target[combined - tail * 2 + (length ^ tail ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // ~t + 2t equals t - 1, so the tail count goes down by one, while the
                        // branch below tests the old tailIndex against 2.
                        remainder = ~tailIndex + tailIndex * 2;
                        long lhs = tailIndex;
                        long rhs = 2;
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            // The default label and the breaking key-update case both arrive here and share this
            // next state.
            state = 935800592;
        }
    }

    @Override
    public boolean isCompromised() {
        // Gives false for any check that does not override it.
        return false;
    }

    @Override
    public boolean isDebuggable() {
        return false;
    }
}

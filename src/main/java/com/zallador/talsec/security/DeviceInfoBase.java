/*
 * Builds a JSON report about the app, the device and its security state, and hides every literal
 * key and format pattern as a byte array that is decoded at run time. Each decode runs the array
 * through decrypt, which rewrites the array in place, and only then turns it into an interned
 * UTF-8 string, so decoding must always come before the String constructor. toJsonObject reads the
 * report context and flag given to the constructor, adds nested device and security objects, a
 * fresh random id and a timestamp. The timestamp comes from one of the two date helpers, chosen by
 * the platform API level.
 */
package com.zallador.talsec.security;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base holding a report context and a boolean. Subclasses may override toJsonObject,
 * which is not final, but they cannot override the two date helpers, which are.
 */
public abstract class DeviceInfoBase {
    /**
     * Source of the app id, the device profile and the optional watcher mail; it is read on each
     * toJsonObject call, so any change in the context shows up in later reports.
     */
    public final ReportContext provider;
    /**
     * Written into the report as a boolean value, unchanged.
     */
    public final boolean flag;
    /**
     * These ten constants are set once, when the class initializes in the static block below, and
     * are never reassigned.
     */
    public static final String constantKey1;

    public static final String constantKey2;
    public static final String constantKey3;
    public static final String constantKey4;
    public static final String constantKey5;
    public static final String constantKey6;
    public static final String constantKey7;
    public static final String constantKey8;
    public static final String constantKey9;
    public static final String constantKey10;
    static {
        // Each array is decoded in place before the String is built from it; swapping these two
        // steps would build the string from the still-encoded bytes.
        byte[] constantKey1Bytes = {};
        decrypt(constantKey1Bytes, new byte[]{});
        // intern() returns the pooled instance, so any equal string elsewhere in the process
        // shares this one object.
        constantKey1 = new String(constantKey1Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey2Bytes = {};
        decrypt(constantKey2Bytes, new byte[]{});
        constantKey2 = new String(constantKey2Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey3Bytes = {};
        decrypt(constantKey3Bytes, new byte[]{});
        constantKey3 = new String(constantKey3Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey4Bytes = {};
        decrypt(constantKey4Bytes, new byte[]{});
        constantKey4 = new String(constantKey4Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey5Bytes = {};
        decrypt(constantKey5Bytes, new byte[]{});
        constantKey5 = new String(constantKey5Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey6Bytes = {};
        decrypt(constantKey6Bytes, new byte[]{});
        constantKey6 = new String(constantKey6Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey7Bytes = {};
        decrypt(constantKey7Bytes, new byte[]{});
        constantKey7 = new String(constantKey7Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey8Bytes = {};
        decrypt(constantKey8Bytes, new byte[]{});
        constantKey8 = new String(constantKey8Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey9Bytes = {};
        decrypt(constantKey9Bytes, new byte[]{});
        constantKey9 = new String(constantKey9Bytes, StandardCharsets.UTF_8).intern();

        byte[] constantKey10Bytes = {};
        decrypt(constantKey10Bytes, new byte[]{});
        constantKey10 = new String(constantKey10Bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Stores both arguments without checks; a null provider is not caught here and only fails once
     * toJsonObject calls one of its getters.
     */
    public DeviceInfoBase(ReportContext provider, boolean flag) {
        this.provider = provider;
        this.flag = flag;
    }

    /**
     * Formats the current instant with the decoded pattern, in English and the device's default
     * time zone. The zone is required because an Instant has no zone of its own, and fields such
     * as the hour cannot be formatted without one.
     */
    public final String currentTimestamp() {
        byte[] patternBytes = {};
        decrypt(patternBytes, new byte[]{});
        // ofPattern throws IllegalArgumentException if the decoded pattern is not a valid
        // DateTimeFormatter pattern; nothing here catches it.
        return DateTimeFormatter.ofPattern(new String(patternBytes, StandardCharsets.UTF_8).intern())
            .withLocale(Locale.ENGLISH)
            .withZone(ZoneId.systemDefault()).format(Instant.now());
    }

    /**
     * Assembles one report object per call; nested objects are rebuilt each time, so two calls can
     * differ in the id, the timestamp and anything the context returns.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        byte[] primaryKeyBytes = {};
        decrypt(primaryKeyBytes, new byte[]{});
        // The app id comes straight from the context; nothing here checks it first.
        json.put(new String(primaryKeyBytes, StandardCharsets.UTF_8).intern(), this.provider.getAppId());

        byte[] secondKeyBytes = {};
        decrypt(secondKeyBytes, new byte[]{});
        // The key and its value are decoded from two separate arrays, so this pair is a fixed
        // entry that does not depend on the context.
        String secondKey = new String(secondKeyBytes, StandardCharsets.UTF_8).intern();
        byte[] secondValueBytes = {};
        decrypt(secondValueBytes, new byte[]{});
        json.put(secondKey, new String(secondValueBytes, StandardCharsets.UTF_8).intern());

        byte[] thirdKeyBytes = {};
        decrypt(thirdKeyBytes, new byte[]{});
        // A second fixed key/value pair, decoded the same way as the one above.
        String thirdKey = new String(thirdKeyBytes, StandardCharsets.UTF_8).intern();
        byte[] thirdValueBytes = {};
        decrypt(thirdValueBytes, new byte[]{});
        json.put(thirdKey, new String(thirdValueBytes, StandardCharsets.UTF_8).intern());

        byte[] deviceKeyBytes = {};
        decrypt(deviceKeyBytes, new byte[]{});
        // A new DeviceInfo is built on every call, and its JSON is nested as a child object under
        // the decoded key.
        json.put(new String(deviceKeyBytes, StandardCharsets.UTF_8).intern(), new DeviceInfo().toJson());

        byte[] securityKeyBytes = {};
        decrypt(securityKeyBytes, new byte[]{});
        // The security section is built from the context's device profile, so it reflects that
        // profile as it is at the time of this call.
        json.put(new String(securityKeyBytes, StandardCharsets.UTF_8).intern(),
                new SecurityInfoPayload(this.provider.getDeviceProfile()).toJson());

        byte[] flagKeyBytes = {};
        decrypt(flagKeyBytes, new byte[]{});
        // Stored as a JSON boolean, not as a string.
        json.put(new String(flagKeyBytes, StandardCharsets.UTF_8).intern(), this.flag);

        byte[] idKeyBytes = {};
        decrypt(idKeyBytes, new byte[]{});
        // A new random UUID per call, so no two reports share this value even when everything else
        // is the same.
        json.put(new String(idKeyBytes, StandardCharsets.UTF_8).intern(), UUID.randomUUID().toString());

        // The watcher mail is optional: when the context returns null, the key is left out
        // entirely rather than written with an empty or null value.
        String optionalValue = this.provider.getWatcherMail();
        if (optionalValue != null) {
            byte[] optionalKeyBytes = {};
            decrypt(optionalKeyBytes, new byte[]{});
            json.put(new String(optionalKeyBytes, StandardCharsets.UTF_8).intern(), optionalValue);
        }
        String timeValue;
        String timeKey;
        // java.time ships with the platform from API 26 (O), so older devices take the Calendar
        // and SimpleDateFormat path. Each branch decodes its own key array, so the key name may
        // differ between the two paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] timeKeyBytes = {};
            decrypt(timeKeyBytes, new byte[]{});
            timeKey = new String(timeKeyBytes, StandardCharsets.UTF_8).intern();
            timeValue = currentTimestamp();
        } else {
            byte[] timeKeyBytes = {};
            decrypt(timeKeyBytes, new byte[]{});
            timeKey = new String(timeKeyBytes, StandardCharsets.UTF_8).intern();
            // Pre-O fallback; its result is written under the key decoded in this branch.
            timeValue = formatLegacyDate();
        }
        // Exactly one timestamp entry is written, whichever branch ran.
        json.put(timeKey, timeValue);
        return json;
    }

    /**
     * Pre-O date formatting. Calendar.getInstance gives the current time in the default zone. A
     * new SimpleDateFormat is created on each call, so no formatter instance is shared between
     * threads, and the English locale stops month and day names from changing with the device
     * language.
     */
    public final String formatLegacyDate() {
        final Calendar date = Calendar.getInstance();
        byte[] patternBytes = {};
        decrypt(patternBytes, new byte[]{});
        return new SimpleDateFormat(new String(patternBytes, StandardCharsets.UTF_8).intern(), Locale.ENGLISH)
                .format(date.getTime());
    }

    // Decodes data in place with key: whole 4-byte blocks go through cipher rounds,
    // the remaining tail bytes are XORed with the key. Control flow is a flattened state machine.
    public static void decrypt(byte[] data, byte[] key) {
        // Returns before any state is set up, so an empty array is left untouched and the key is
        // never read.
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        // All the working constants below are computed from the length of this fixed string
        // through bitwise and arithmetic expressions, so changing the string changes every derived
        // value and breaks decoding.
        int invertedLength = ~"com.zallador.talsec.security.H".length();
        int index = (~(("com.zallador.talsec.security.H".length() | 0x42fdd19 | invertedLength)
                - (invertedLength | "com.zallador.talsec.security.H".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.H".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // The value here depends on ClassNameUtils and on this class, and it feeds into limit;
        // renaming or moving the class can therefore change it.
        int classValue = ClassNameUtils.subtractNameLength(DeviceInfoBase.class, -1);
        // Initial loop bound; it is set again from data.length before the block loop uses it.
        int limit = (classValue | 0x954fecc5) - ((0x14decc5 | classValue) ^ 0x9402a001)
                + (("com.zallador.talsec.security.H".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        // left and right hold the two 16-bit halves of the current block; they are reloaded from
        // data at the start of each block.
        int left = ((~"com.zallador.talsec.security.H".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.H".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"com.zallador.talsec.security.H".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.H".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumSeed = (~"com.zallador.talsec.security.H".length() | 0xe06fe760) & 0x1b3d9201;
        int sumLength = "com.zallador.talsec.security.H".length();
        // Running round value mixed into each half; it is reset at each block load and changed
        // once per round.
        int sum = 0x9b7d9791 ^ (0x1b101411 & sumLength ^ 0x80400590) + (sumLength & 0x410) + sumSeed;
        // Round counter; it is reset when a block is loaded and compared against the round limit
        // before each round.
        int round = (~"com.zallador.talsec.security.H".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.H".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateSeed = (~"com.zallador.talsec.security.H".length() | 0x5776618) & 0xc02c8254;
        int stateLength = "com.zallador.talsec.security.H".length();
        // Starting state of the switch; every later state is built as an XOR of two computed
        // values.
        int state = stateSeed + (0x905020 | (stateLength | 0xc088c064) - (stateLength ^ 0xc088c064)) ^ 0x58fd1772;
        // Holds the key as 16-bit words; it is allocated in case -1740520186 before any round
        // reads it.
        short[] keyWords = null;
        // Apart from the empty-input check, the only way out of this loop is the return in case
        // 1314339506.
        while (true) {
            int nextValue;
            int nextKey;
            int branchValue;
            int branchOffset;
            int branchMask;
            int stepValue;
            int stepKey;
            int jumpValue;
            int jumpKey;
            switch (state) {
                // Block-loop test: while index is below limit, another whole block remains and
                // control goes to the block load; otherwise it moves on to the tail bytes.
                case -2143294076:
                    {
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        if (index < limit) {
                            int orMask = "com.zallador.talsec.security.H".length() & 0x10001102 | 0x11001200;
                            int negated = -((notLength | 0xa365f19a) - ((0xa365f098 | notLength) ^ 0x20004192));
                            state = (~negated & orMask) * 2 - (negated ^ orMask) ^ 0xa529586b;
                            continue;
                        }
                        nextValue = ((notLength | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.H".length() & 0x40010002 | 0x42900022);
                        nextKey = -375509041;
                        break;
                    }
                // One round. right is updated from left, the key words and sum, then left is
                // updated from the new right, so the order of the two updates matters.
                case -2038999444:
                    {
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        int shiftBase = (("com.zallador.talsec.security.H".length() & ~notLength & 0x2f85c3d8) + 797295576 + notLength
                                - (("com.zallador.talsec.security.H".length() | notLength) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.H".length() & 0x80200029 | 0x800000ac);
                        // Mixes left shifted, plus a key word, with left plus sum, truncated to 16
                        // bits.
                        int leftMix = (short) ((left << MbaShift.evaluate(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase))
                                + keyWords[((~"com.zallador.talsec.security.H".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.H".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ left + sum;
                        int inverted = ~"com.zallador.talsec.security.H".length();
                        int shifted = left >>> ((~(("com.zallador.talsec.security.H".length() | 0x255d135a | inverted)
                                - ("com.zallador.talsec.security.H".length() & 0xdaa2eca5 | inverted)) & 0x3910d911)
                                + ("com.zallador.talsec.security.H".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~"com.zallador.talsec.security.H".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.H".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shifted;
                        int orValue = negShifted | keyWord;
                        // Combines the negated shifted left with a key word through OR, XOR and
                        // subtraction; the result feeds delta below.
                        int rightMix = orValue - negShifted * 2 + (negShifted ^ keyWord ^ orValue);
                        int delta = -(rightMix - leftMix - (rightMix | ~leftMix) * 2 - 2);
                        // The new right comes from the helpers MbaSum and MbaTerm applied to right
                        // and delta, then cast to short, so right stays a 16-bit value.
                        right = (short) MbaSum.evaluate(right, 3, -(MbaTerm.evaluate(right, -4, 1, delta) | delta & 2), 1);
                        int shiftMask = (~"com.zallador.talsec.security.H".length() | 0xdf39fdfe) + 1624126210;
                        int shiftBits = "com.zallador.talsec.security.H".length() & 0x20c60649 | 0x401044a;
                        // left changes using the updated right, two key words and sum; the short
                        // casts keep both halves in 16 bits.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftBits & shiftMask) + (shiftMask | shiftBits)))
                                + keyWords[((~"com.zallador.talsec.security.H".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.H".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | right) - ("com.zallador.talsec.security.H".length() & ~right & sum)
                                + (("com.zallador.talsec.security.H".length() | right) & sum) ^ (right
                                >>> (((~"com.zallador.talsec.security.H".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.H".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + keyWords[((~"com.zallador.talsec.security.H".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.H".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int stepMask = (~"com.zallador.talsec.security.H".length() | 0xe76c8087) & 0x8b301688;
                        int stepBits = "com.zallador.talsec.security.H".length() & 0x1812164e | 0x10024046;
                        int negStep = -stepMask;
                        int sumStep = (~negStep & stepBits) * 2 - (negStep ^ stepBits);
                        // sum moves by a fixed computed step each round, and round is counted here
                        // for the check in case 2093236949.
                        sum = (short) (sum - ((0x64cd3706 & sumStep) * 2 + (-1691170567 - sumStep)));
                        round++;
                        nextValue = ((~"com.zallador.talsec.security.H".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.H".length() & 0x90000c9 | 0x8640001);
                        nextKey = 1965034008;
                        break;
                    }
                // Loads one block: four data bytes starting at index are packed into the 16-bit
                // halves left and right.
                case -1809249287:
                    {
                        byte firstByte = data[(((~"com.zallador.talsec.security.H".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.H".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int lengthMask = ((~"com.zallador.talsec.security.H".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.H".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int classOffset = ClassNameUtils.subtractNameLength(DeviceInfoBase.class, firstByte)
                                + ("com.zallador.talsec.security.H".length() & lengthMask);
                        int lowPart = ("com.zallador.talsec.security.H".length() | lengthMask) - (firstByte | lengthMask) + classOffset;
                        int secondIndexMask = ((~"com.zallador.talsec.security.H".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.H".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // The index is built as (m & index) * 2 + (m ^ index), which equals m +
                        // index, so this reads a byte at a fixed offset from index.
                        byte secondByte = data[(secondIndexMask & index) * 2 + (secondIndexMask ^ index)];
                        Class<DeviceInfoBase> owner = DeviceInfoBase.class;
                        int inverted = ~"com.zallador.talsec.security.H".length();
                        int ownerOffset = ClassNameUtils.subtractNameLength(owner, 0x21e66ae5 | inverted)
                                + ("com.zallador.talsec.security.H".length() & 0x82840061);
                        left = (short) ((secondByte & (0x8b85418e ^ ("com.zallador.talsec.security.H".length() | 0x82840061)
                                - (inverted | 0xa3e66ae5) + ownerOffset
                                + ("com.zallador.talsec.security.H".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.H".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.H".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | lowPart);
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        int thirdIndexBase = 0x8ea7bb41 ^ ((~notLength & 0xde072d27) + notLength | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.H".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int orIndex = negIndex | thirdIndexBase;
                        // With n = -index and b = thirdIndexBase, (n | b) - 2n + (n ^ b ^ (n | b))
                        // simplifies to index + b, again a fixed offset from index.
                        byte thirdByte = data[orIndex - negIndex * 2 + (thirdIndexBase ^ negIndex ^ orIndex)];
                        int complement = ~"com.zallador.talsec.security.H".length();
                        int maskBase = (0xf41909d4 | complement) - 1591672428 - (complement | 0xf53909d4);
                        int maskBits = "com.zallador.talsec.security.H".length() & 0x1601008 | 0x10401868;
                        int lowRight = thirdByte & (0xb1611903 ^ (maskBits | maskBase)
                                - ("com.zallador.talsec.security.H".length() & ~maskBase & maskBits)
                                + (maskBits & (maskBase | "com.zallador.talsec.security.H".length())));
                        int fourthMask = (~"com.zallador.talsec.security.H".length() | 0xc3db662f) & 0x20844001;
                        int fourthBits = "com.zallador.talsec.security.H".length() & 0x20042840 | 0x2940;
                        int highRight = data[(0x20846942 ^ (fourthBits & fourthMask) + (fourthMask | fourthBits)) + index]
                                & (((~"com.zallador.talsec.security.H".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.H".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int nameLength = "com.zallador.talsec.security.H".length();
                        // right takes the third byte as its low part and the fourth byte shifted
                        // up as its high part.
                        right = (short) (lowRight | highRight << (((0x6a0f8294 | ~nameLength - nameLength + nameLength) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.H".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumBase = ~"com.zallador.talsec.security.H".length();
                        // sum and round restart for every block, so blocks are processed
                        // independently of each other.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumBase) + 311432716 - (sumBase | 0xbff617ec)
                                + ("com.zallador.talsec.security.H".length() & 0x10500249 | 0xc0400841);
                        int roundInverse = ~"com.zallador.talsec.security.H".length();
                        int roundMask = 0x540a0512 & ("com.zallador.talsec.security.H".length() & ~roundInverse & 0x56e9daf)
                                + 91135407 + roundInverse - ((roundInverse | "com.zallador.talsec.security.H".length()) & 0x56e9daf);
                        int roundBits = "com.zallador.talsec.security.H".length() & 0xd0100010 | 0x833000a0;
                        int negRound = -roundMask;
                        round = 0xd73a05b2 ^ (~negRound & roundBits) - (negRound & ~roundBits);
                        branchValue = (~"com.zallador.talsec.security.H".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.H".length() & 0x28382801 | 0x9282829);
                        branchOffset = 1174056570 - branchValue;
                        branchMask = -1174056571;
                        state = (branchValue & branchMask) * 2 + branchOffset;
                        continue;
                    }
                // Setup: allocates keyWords and sets index for the key-word loop that follows.
                case -1740520186:
                    {
                        keyWords = new short[((~"com.zallador.talsec.security.H".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.H".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.H".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.H".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int baseMask = (~"com.zallador.talsec.security.H".length() | 0x649dba54) & 0x34011001;
                        int lengthBits = "com.zallador.talsec.security.H".length() & 0x10006009;
                        jumpValue = ("com.zallador.talsec.security.H".length() & ~lengthBits & 0x406008) + 4218888 + lengthBits
                                - ((lengthBits | "com.zallador.talsec.security.H".length()) & 0x406008) + baseMask;
                        jumpKey = 434661073;
                        state = jumpKey ^ jumpValue;
                        continue;
                    }
                // Builds one key word from two key bytes: the low byte is masked, and the high
                // byte is masked and shifted up.
                case -1489518479:
                    {
                        int nameLength = "com.zallador.talsec.security.H".length();
                        int indexMask = (0x85a08468 & 516782023 - nameLength + (-(-1 - nameLength) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.H".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        int lowByte = key[(~index & indexMask) * (~indexMask & index) + (indexMask & index) * (indexMask | index)]
                                & (((~"com.zallador.talsec.security.H".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.H".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        int scaleBits = "com.zallador.talsec.security.H".length() & 0x2203110 | 0x200d300;
                        int negScale = -(0x4622098 & (~notLength & 0x965780aa) + notLength);
                        byte highByte = key[(0x662f39a ^ (~negScale & scaleBits) * 2 - (negScale ^ scaleBits)) * index
                                + ((ClassNameUtils.subtractNameLength(DeviceInfoBase.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.H".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int inverted = ~"com.zallador.talsec.security.H".length();
                        int highPart = (highByte & ((0x279022c0 & inverted + 1314070430 - (inverted & 0x4e531f9e))
                                + ("com.zallador.talsec.security.H".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtils.subtractNameLength(DeviceInfoBase.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.H".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (h ^ l) + (l & h) equals h | l. For example, with highPart 0x1200 and
                        // lowByte 0x34 the XOR gives 0x1234, the AND gives 0, and the word becomes
                        // 0x1234.
                        keyWords[index] = (short) ((highPart ^ lowByte) + (lowByte & highPart));
                        // Moves to the next word; case 766056152 checks whether the key-word array
                        // is full.
                        index++;
                        stepValue = ((ClassNameUtils.subtractNameLength(DeviceInfoBase.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.H".length() & 0x9843d10 | 0x88801110);
                        stepKey = -533943416;
                        state = stepValue ^ stepKey;
                        continue;
                    }
                // Tail step: XORs one leftover byte with a key byte chosen by index modulo a
                // computed divisor, counting index down.
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int orValue = negLength | negIndex;
                        // index counts down from the tail length, so data.length - index walks
                        // forward through the tail, from its first byte to the last.
                        byte current = data[data.length - index];
                        int nameLength = "com.zallador.talsec.security.H".length();
                        // The write index (n | m) - 2m + (m ^ n ^ (n | m)), with m = -length and n
                        // = -index, equals length - index. For example, length 10 and index 3 both
                        // read and write data[7].
                        data[orValue - negLength * 2 + (negLength ^ negIndex ^ orValue)] = (byte) (current ^ key[index % (((0xcb9e47bd
                                | nameLength - 1 - nameLength * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.H".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        // Counts down toward zero; case 1734050766 stops the tail loop once index
                        // reaches 0.
                        index--;
                        int stateMask = (ClassNameUtils.subtractNameLength(DeviceInfoBase.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int lengthBits = "com.zallador.talsec.security.H".length() & 0x400c4082;
                        stepValue = MbaState.evaluate(lengthBits, -lengthBits - 1 | 0xeffdfb7c, 268567684, stateMask);
                        stepKey = 836032333;
                        state = stepValue ^ stepKey;
                        continue;
                    }
                // Key-word loop test: it moves on to build another word while index is below the
                // computed word count.
                case 766056152:
                    {
                        int baseMask = (~"com.zallador.talsec.security.H".length() | 0xcaf5a54f) & 0x4989824b;
                        int nameLength = "com.zallador.talsec.security.H".length();
                        int lengthMask = nameLength + 84675108 - (nameLength | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~lengthMask & 0x24440d24) + lengthMask + baseMask)) {
                            int lowMask = (~"com.zallador.talsec.security.H".length() | 0x6ffb14d6) & 0x72014033;
                            int highBits = "com.zallador.talsec.security.H".length() & 0x10025821 | 0xa1888;
                            stepValue = MbaSelect.evaluate(lowMask | highBits, 2, ~lowMask ^ highBits, 1);
                            stepKey = -717449014;
                            state = stepValue ^ stepKey;
                            continue;
                        }
                        stepValue = ((~"com.zallador.talsec.security.H".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.H".length() & 0x40094861 | 0x50084862);
                        stepKey = -887872332;
                        state = stepValue ^ stepKey;
                        continue;
                    }
                // Sets index to data.length modulo the block divisor, which is the number of
                // trailing bytes left over after the whole blocks.
                case 974072829:
                    {
                        int dataLength = data.length;
                        int blockMask = (~"com.zallador.talsec.security.H".length() | 0x65fe9ca7) & 0xa2648f6;
                        int blockBits = "com.zallador.talsec.security.H".length() & 0xf006550 | 0x65003700;
                        int negBlock = -blockMask;
                        index = dataLength % (0x6f267ff2 ^ (~negBlock & blockBits) - (negBlock & ~blockBits));
                        stepValue = ((~"com.zallador.talsec.security.H".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.H".length() & 0x900c5408 | 0x11004008);
                        stepKey = -195569723;
                        state = stepValue ^ stepKey;
                        continue;
                    }
                // Starts the block loop and sets limit to data.length minus data.length modulo the
                // divisor, the largest whole-block length. For example, a length of 10 with a
                // divisor of 4 gives a limit of 8.
                case 998066383:
                    index = ((ClassNameUtils.subtractNameLength(DeviceInfoBase.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.H".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    limit = data.length - data.length % (((~"com.zallador.talsec.security.H".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.H".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    stepValue = ((~"com.zallador.talsec.security.H".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.H".length() & 0x91180012 | 0xb9102a00);
                    stepKey = 1002689495;
                    state = stepValue ^ stepKey;
                    continue;
                // The only normal exit, reached after the tail loop finds index at 0.
                case 1314339506:
                    return;
                // Tail-loop test: while index is positive another tail byte remains; otherwise
                // control jumps toward the return.
                case 1734050766:
                    {
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        if (index > 0) {
                            int nameLength = "com.zallador.talsec.security.H".length();
                            stepValue = ((notLength | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | nameLength + 402735200 - (nameLength | 0x18014060));
                            stepKey = -115901203;
                            state = stepValue ^ stepKey;
                            continue;
                        }
                        int highBits = "com.zallador.talsec.security.H".length() & 0x1120000 | 0x21004004;
                        int negMask = -((notLength | 0x5a0ddfdd) & 0x18120300);
                        jumpValue = (~negMask & highBits) - (negMask & ~highBits);
                        jumpKey = 2001041846;
                        state = jumpKey ^ jumpValue;
                        continue;
                    }
                // Writes the transformed halves back: two masked or shifted bytes from left and
                // two from right go into the four block positions, in place over the input.
                case 1771480224:
                    {
                        data[(((~"com.zallador.talsec.security.H".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.H".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.H".length() | 0x5f9a85fe) & 0x1808350)
                                + (("com.zallador.talsec.security.H".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & left);
                        int secondIndex = (((~"com.zallador.talsec.security.H".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.H".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int shiftMask = (~"com.zallador.talsec.security.H".length() | 0x15e46274) & 0x20b53110;
                        int nameLength = "com.zallador.talsec.security.H".length();
                        data[secondIndex] = (byte) (left
                                >> (shiftMask + (nameLength + 558960896 - (nameLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.H".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.H".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdOffset = ((~"com.zallador.talsec.security.H".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.H".length() & 0x30024 | 0x801010e0);
                        int maskSeed = (~"com.zallador.talsec.security.H".length() | 0xc3c2f477) & 0x2878811c;
                        int bitsLength = "com.zallador.talsec.security.H".length();
                        int maskBits = ~((bitsLength & 0x38b80309) + 276825601 - (bitsLength & 0x10800201));
                        int negSeed = -maskSeed;
                        data[-2009917962 - thirdOffset - (~thirdOffset | 0x883315f6) * 2 - 2 + index] = (byte) (((~negSeed - maskBits) * 2
                                + (maskBits + negSeed + 1) ^ 0x38f887e2) & right);
                        int fourthIndex = (((~"com.zallador.talsec.security.H".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.H".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<DeviceInfoBase> owner = DeviceInfoBase.class;
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        int ownerOffset = ClassNameUtils.subtractNameLength(owner, 0x4763fdfc | notLength)
                                + ("com.zallador.talsec.security.H".length() & 0x2831c0e0);
                        int highRight = right >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.H".length() | 0x2831c0e0)
                                - (notLength | 0x6f73fdfc) + ownerOffset
                                + ("com.zallador.talsec.security.H".length() & 0x68940010 | 0x548c0012));
                        int byteSeed = (~"com.zallador.talsec.security.H".length() | 0x5f73b59c) & 0x55c844a4;
                        int byteBits = "com.zallador.talsec.security.H".length() & 0x20884062 | 0xaa028042;
                        int negByteSeed = -byteSeed;
                        data[fourthIndex] = (byte) (highRight & (0xffcac419 ^ (~negByteSeed & byteBits) - (negByteSeed & ~byteBits)));
                        // Moves index to the next whole block; the step of 4 must match the four
                        // bytes read and written per block.
                        index += 4;
                        stepValue = ((~"com.zallador.talsec.security.H".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.H".length() & 0x2002010 | 0x21402);
                        stepKey = -1824662634;
                        state = stepValue ^ stepKey;
                        continue;
                    }
                // Round test: rounds continue while round is below the computed limit, and the
                // block write-back comes after that.
                case 2093236949:
                    {
                        if (round < (((~"com.zallador.talsec.security.H".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.H".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            branchValue = ((~"com.zallador.talsec.security.H".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.H".length() & 0x34222601 | 0x14002004);
                            branchOffset = -1287294623 - branchValue;
                            branchMask = 1287294622;
                            state = (branchValue & branchMask) * 2 + branchOffset;
                            continue;
                        }
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        stepValue = (0x4411012e & -1207265904 + notLength + (-notLength - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.H".length() & 0x4d110460 | 0x9000440);
                        stepKey = 612868558;
                        state = stepValue ^ stepKey;
                        continue;
                    }
                // Handles any state value that no case above matches by computing the next state
                // from the same kind of length-based expressions.
                default:
                    {
                        int notLength = ~"com.zallador.talsec.security.H".length();
                        int seed = (0xed53ecfc | notLength) + 45165696 - (notLength | 0xeff3ecfc);
                        nextValue = MbaSum.evaluate(seed, 3,
                                -MbaTerm.evaluate(seed, -4, 1, "com.zallador.talsec.security.H".length() & 0x2a00020 | 0x94020220),
                                1);
                        nextKey = -361272203;
                        break;
                    }
            }
            // Cases that end in break pick their next state here, as nextKey XOR nextValue; cases
            // that use continue skip this line.
            state = nextKey ^ nextValue;
        }
    }
}

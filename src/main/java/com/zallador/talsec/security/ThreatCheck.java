/*
 * Defines an abstract security check that turns a check result into log entries and, when a threat
 * is detected, into an event sent to a SecurityCallback. Its text labels are held as byte arrays
 * that the static decrypt routine rewrites in place before they are decoded as UTF-8 and interned.
 * decrypt runs as a loop over a switch whose cases pass control to one another through a state
 * integer. The cases build a 16-bit key schedule from the key, transform the data four bytes at a
 * time as pairs of 16-bit words, then XOR the trailing bytes with key bytes. process reads the
 * developer options code from the callback's security info for both the log entry and the reported
 * event, and the tamper and hook flags always return false.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Abstract, so only subclasses are created; each instance passes the dispatcher to the base class
 * and keeps the callback it was given at construction.
 */
public abstract class ThreatCheck extends BaseSecurityCheck {
    /**
     * Built once in the static initializer from a byte array run through decrypt; because it is
     * interned, every reference shares one String instance.
     */
    public static final String EMPTY;
    /**
     * Public and final: set once in the constructor and read by process for both the security info
     * and event reporting; a null callback would only fail once process reaches those calls.
     */
    public final SecurityCallback callback;

    static {
        // decrypt rewrites the array in place, so the same array is decoded after the call; with a
        // zero-length array the early return in decrypt leaves it untouched.
        byte[] bytes = {};
        decrypt(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY = new String(bytes, charset).intern();
    }

    /**
     * Hands the dispatcher to the base class before storing the callback; neither argument is
     * checked for null here.
     */
    public ThreatCheck(ReportDispatcher reportDispatcher, SecurityCallback callback) {
        super(reportDispatcher);
        this.callback = callback;
    }

    // Decodes the obfuscated bytes in place with the given key.
    public static void decrypt(byte[] data, byte[] key) {
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        // These starting values come only from the length of a fixed string literal and constant
        // masks, so they are the same on every call; seed, used for limit, is the one input taken
        // from ClassNameUtils.
        int invLength = ~"com.zallador.talsec.security.f".length();
        int index = (~(("com.zallador.talsec.security.f".length() | 0x42fdd19 | invLength)
                - (invLength | "com.zallador.talsec.security.f".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.f".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        int seed = ClassNameUtils.subtractNameLength(ThreatCheck.class, -1);
        int limit = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001)
                + (("com.zallador.talsec.security.f".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int word0 = ((~"com.zallador.talsec.security.f".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.f".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int word1 = ((~"com.zallador.talsec.security.f".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.f".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumMask = (~"com.zallador.talsec.security.f".length() | 0xe06fe760) & 0x1b3d9201;
        int length = "com.zallador.talsec.security.f".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & length ^ 0x80400590) + (length & 0x410) + sumMask;
        int round = (~"com.zallador.talsec.security.f".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.f".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateMask = (~"com.zallador.talsec.security.f".length() | 0x5776618) & 0xc02c8254;
        int nameLength = "com.zallador.talsec.security.f".length();
        // state picks the first case the loop enters; every later case sets it again, either
        // directly before continue or through nextKey ^ nextValue after break.
        int state = stateMask + (0x905020 | (nameLength | 0xc088c064) - (nameLength ^ 0xc088c064)) ^ 0x58fd1772;
        // Stays null until the allocating case runs; the round case and the schedule-filling case
        // index into it, so they depend on that case having run first.
        short[] schedule = null;
        // The loop ends only through the return in the exit case; a state value that matches no
        // case goes to the default branch and does not stop the loop.
        while (true) {
            // Scratch values for one pass: cases that break must set nextValue and nextKey for the
            // XOR at the bottom, while cases that continue write state themselves from a step,
            // jump or alt pair.
            int nextValue;
            int nextKey;
            int stepValue;
            int stepOffset;
            int stepMask;
            int jumpValue;
            int jumpKey;
            int altValue;
            int altKey;
            switch (state) {
                // Block loop test: while index is below limit it moves to the next state chosen in
                // the branch; once index reaches limit it falls through and picks the step that
                // follows the blocks.
                case -2143294076:
                    {
                        int blockComplement = ~"com.zallador.talsec.security.f".length();
                        if (index < limit) {
                            int blockBits = "com.zallador.talsec.security.f".length() & 0x10001102 | 0x11001200;
                            int negBlock = -((blockComplement | 0xa365f19a) - ((0xa365f098 | blockComplement) ^ 0x20004192));
                            state = (~negBlock & blockBits) * 2 - (negBlock ^ blockBits) ^ 0xa529586b;
                            continue;
                        }
                        nextValue = ((blockComplement | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.f".length() & 0x40010002 | 0x42900022);
                        nextKey = -375509041;
                        break;
                    }
                // One round on the word pair. word1 is updated first from word0 (shifted left and
                // right), schedule entries and sum, then word0 from the new word1, so the two
                // updates cannot be swapped; the short casts keep both results to 16 bits.
                case -2038999444:
                    {
                        int shiftComplement = ~"com.zallador.talsec.security.f".length();
                        int shiftBase = (("com.zallador.talsec.security.f".length() & ~shiftComplement & 0x2f85c3d8) + 797295576 + shiftComplement
                                - (("com.zallador.talsec.security.f".length() | shiftComplement) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.f".length() & 0x80200029 | 0x800000ac);
                        int mixed0 = (short) ((word0 << BitMixer.mix(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase))
                                + schedule[((~"com.zallador.talsec.security.f".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.f".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ word0 + sum;
                        int rightComplement = ~"com.zallador.talsec.security.f".length();
                        int shifted = word0 >>> ((~(("com.zallador.talsec.security.f".length() | 0x255d135a | rightComplement)
                                - ("com.zallador.talsec.security.f".length() & 0xdaa2eca5 | rightComplement)) & 0x3910d911)
                                + ("com.zallador.talsec.security.f".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = schedule[((~"com.zallador.talsec.security.f".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.f".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        // With x = -shifted and o = x | keyWord, o - 2x + (x ^ keyWord ^ o) equals
                        // shifted + keyWord, because x ^ y ^ (x | y) is x & y and (x | y) + (x &
                        // y) is x + y; for shifted 3 and keyWord 5 it gives 3 + 5 = 8.
                        int negShifted = -shifted;
                        int orShifted = negShifted | keyWord;
                        int mixed1 = orShifted - negShifted * 2 + (negShifted ^ keyWord ^ orShifted);
                        // Expands to -(mixed0 ^ mixed1): for mixed0 5 and mixed1 3 it is -(3 - 5 -
                        // 2 * -5 - 2) = -6, and 5 ^ 3 is 6.
                        int combined = -(mixed1 - mixed0 - (mixed1 | ~mixed0) * 2 - 2);
                        // How combined is folded into word1 is decided by ArithmeticFold.fold and
                        // ArithmeticBlend.blend; the result is narrowed to a short.
                        word1 = (short) ArithmeticBlend.blend(word1, 3, -(ArithmeticFold.fold(word1, -4, 1, combined) | combined & 2), 1);
                        int leftShiftLow = (~"com.zallador.talsec.security.f".length() | 0xdf39fdfe) + 1624126210;
                        int leftShiftHigh = "com.zallador.talsec.security.f".length() & 0x20c60649 | 0x401044a;
                        // word0 is reduced by a mix of the already updated word1, two schedule
                        // entries and sum; this read of the new word1 is why the word1 update must
                        // come first in the round.
                        word0 = (short) (word0 - ((short) ((word1 << (0x64cf374f ^ (leftShiftHigh & leftShiftLow) + (leftShiftLow | leftShiftHigh)))
                                + schedule[((~"com.zallador.talsec.security.f".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.f".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | word1) - ("com.zallador.talsec.security.f".length() & ~word1 & sum)
                                + (("com.zallador.talsec.security.f".length() | word1) & sum) ^ (word1
                                >>> (((~"com.zallador.talsec.security.f".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.f".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + schedule[((~"com.zallador.talsec.security.f".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.f".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int deltaLow = (~"com.zallador.talsec.security.f".length() | 0xe76c8087) & 0x8b301688;
                        int deltaHigh = "com.zallador.talsec.security.f".length() & 0x1812164e | 0x10024046;
                        int negDelta = -deltaLow;
                        // With x = -deltaLow, (~x & deltaHigh) * 2 - (x ^ deltaHigh) reduces to
                        // deltaHigh - x, which is deltaLow + deltaHigh; for deltaLow 2 and
                        // deltaHigh 4 it is (1 & 4) * 2 - (-2 ^ 4) = 0 - (-6) = 6.
                        int delta = (~negDelta & deltaHigh) * 2 - (negDelta ^ deltaHigh);
                        // sum moves by a fixed amount derived from delta on each round, and the
                        // short cast keeps it to 16 bits, so it wraps there and does not grow as
                        // an int.
                        sum = (short) (sum - ((0x64cd3706 & delta) * 2 + (-1691170567 - delta)));
                        // round counts the rounds done on the current block; the round test case
                        // compares it with a fixed bound to choose between another round and the
                        // next stage.
                        round++;
                        nextValue = ((~"com.zallador.talsec.security.f".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.f".length() & 0x90000c9 | 0x8640001);
                        nextKey = 1965034008;
                        break;
                    }
                // Loads one block: four data bytes at fixed offsets from index are masked and
                // packed in pairs into word0 and word1, then sum and round are reset so every
                // block starts its rounds from the same values.
                case -1809249287:
                    {
                        // first sits at a fixed offset from index; together with lowMask and
                        // ClassNameUtils.subtractNameLength it forms the low part of word0.
                        byte first = data[(((~"com.zallador.talsec.security.f".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.f".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int lowMask = ((~"com.zallador.talsec.security.f".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.f".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int adjusted = ClassNameUtils.subtractNameLength(ThreatCheck.class, first) + ("com.zallador.talsec.security.f".length() & lowMask);
                        int low = ("com.zallador.talsec.security.f".length() | lowMask) - (first | lowMask) + adjusted;
                        int offsetMask = ((~"com.zallador.talsec.security.f".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.f".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (offsetMask & index) * 2 + (offsetMask ^ index) is offsetMask + index,
                        // since a + b = (a ^ b) + 2(a & b); for 1 and 6 it is 0 * 2 + 7 = 7.
                        byte second = data[(offsetMask & index) * 2 + (offsetMask ^ index)];
                        Class<ThreatCheck> ownClass = ThreatCheck.class;
                        int secondComplement = ~"com.zallador.talsec.security.f".length();
                        int byteMaskBase = ClassNameUtils.subtractNameLength(ownClass, 0x21e66ae5 | secondComplement) + ("com.zallador.talsec.security.f".length() & 0x82840061);
                        word0 = (short) ((second & (0x8b85418e ^ ("com.zallador.talsec.security.f".length() | 0x82840061)
                                - (secondComplement | 0xa3e66ae5) + byteMaskBase
                                + ("com.zallador.talsec.security.f".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.f".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.f".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | low);
                        int offsetComplement = ~"com.zallador.talsec.security.f".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~offsetComplement & 0xde072d27) + offsetComplement | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.f".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int orIndex = negIndex | thirdOffset;
                        // The index reduces to index + thirdOffset by the same (x | y) + (x & y) =
                        // x + y identity used in the round case, here with x = -index.
                        byte third = data[orIndex - negIndex * 2 + (thirdOffset ^ negIndex ^ orIndex)];
                        int thirdComplement = ~"com.zallador.talsec.security.f".length();
                        int thirdMaskLow = (0xf41909d4 | thirdComplement) - 1591672428 - (thirdComplement | 0xf53909d4);
                        int thirdMaskHigh = "com.zallador.talsec.security.f".length() & 0x1601008 | 0x10401868;
                        int thirdBits = third & (0xb1611903 ^ (thirdMaskHigh | thirdMaskLow)
                                - ("com.zallador.talsec.security.f".length() & ~thirdMaskLow & thirdMaskHigh)
                                + (thirdMaskHigh & (thirdMaskLow | "com.zallador.talsec.security.f".length())));
                        int fourthLow = (~"com.zallador.talsec.security.f".length() | 0xc3db662f) & 0x20844001;
                        int fourthHigh = "com.zallador.talsec.security.f".length() & 0x20042840 | 0x2940;
                        int fourthBits = data[(0x20846942 ^ (fourthHigh & fourthLow) + (fourthLow | fourthHigh)) + index]
                                & (((~"com.zallador.talsec.security.f".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.f".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int len = "com.zallador.talsec.security.f".length();
                        // word1 takes the masked third byte as its low part and the masked fourth
                        // byte shifted left above it, in the same way word0 was built from the
                        // first two.
                        word1 = (short) (thirdBits | fourthBits << (((0x6a0f8294 | ~len - len + len) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.f".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumComplement = ~"com.zallador.talsec.security.f".length();
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumComplement) + 311432716 - (sumComplement | 0xbff617ec)
                                + ("com.zallador.talsec.security.f".length() & 0x10500249 | 0xc0400841);
                        int roundComplement = ~"com.zallador.talsec.security.f".length();
                        int roundLowBits = 0x540a0512 & ("com.zallador.talsec.security.f".length() & ~roundComplement & 0x56e9daf)
                                + 91135407 + roundComplement - ((roundComplement | "com.zallador.talsec.security.f".length()) & 0x56e9daf);
                        int roundHighBits = "com.zallador.talsec.security.f".length() & 0xd0100010 | 0x833000a0;
                        int negRoundLow = -roundLowBits;
                        // With x = -roundLowBits, (~x & roundHighBits) - (x & ~roundHighBits)
                        // equals roundHighBits - x, the sum of the two parts, before the final XOR
                        // with the constant.
                        round = 0xd73a05b2 ^ (~negRoundLow & roundHighBits) - (negRoundLow & ~roundHighBits);
                        stepValue = (~"com.zallador.talsec.security.f".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.f".length() & 0x28382801 | 0x9282829);
                        stepOffset = 1174056570 - stepValue;
                        stepMask = -1174056571;
                        state = (stepValue & stepMask) * 2 + stepOffset;
                        continue;
                    }
                // Allocates the schedule with a fixed length and resets index, so the
                // schedule-filling case starts writing from the position set here.
                case -1740520186:
                    {
                        schedule = new short[((~"com.zallador.talsec.security.f".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.f".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.f".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.f".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int altLow = (~"com.zallador.talsec.security.f".length() | 0x649dba54) & 0x34011001;
                        int altBits = "com.zallador.talsec.security.f".length() & 0x10006009;
                        altValue = ("com.zallador.talsec.security.f".length() & ~altBits & 0x406008) + 4218888 + altBits
                                - ((altBits | "com.zallador.talsec.security.f".length()) & 0x406008) + altLow;
                        altKey = 434661073;
                        state = altKey ^ altValue;
                        continue;
                    }
                // Fills schedule[index] from two key bytes: one masked byte becomes the low part
                // and another, masked and shifted left, the high part; index then advances by one,
                // so the key must reach every position these reads touch or an
                // ArrayIndexOutOfBoundsException is thrown.
                case -1489518479:
                    {
                        int len = "com.zallador.talsec.security.f".length();
                        int lowOffset = (0x85a08468 & 516782023 - len + (-(-1 - len) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.f".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // (~i & o) * (~o & i) + (o & i) * (o | i) equals o * i, so the key is read
                        // at lowOffset * index; for o 1 and i 3 it is 0 * 2 + 1 * 3 = 3.
                        int lowByte = key[(~index & lowOffset) * (~lowOffset & index) + (lowOffset & index) * (lowOffset | index)]
                                & (((~"com.zallador.talsec.security.f".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.f".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int keyComplement = ~"com.zallador.talsec.security.f".length();
                        int factorBits = "com.zallador.talsec.security.f".length() & 0x2203110 | 0x200d300;
                        int negFactor = -(0x4622098 & (~keyComplement & 0x965780aa) + keyComplement);
                        byte highSource = key[(0x662f39a ^ (~negFactor & factorBits) * 2 - (negFactor ^ factorBits)) * index + ((ClassNameUtils.subtractNameLength(ThreatCheck.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.f".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int highComplement = ~"com.zallador.talsec.security.f".length();
                        int highByte = (highSource & ((0x279022c0 & highComplement + 1314070430 - (highComplement & 0x4e531f9e))
                                + ("com.zallador.talsec.security.f".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtils.subtractNameLength(ThreatCheck.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.f".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (high ^ low) + (low & high) is high | low, so the two parts are joined
                        // into one 16-bit schedule entry.
                        schedule[index] = (short) ((highByte ^ lowByte) + (lowByte & highByte));
                        index++;
                        jumpValue = ((ClassNameUtils.subtractNameLength(ThreatCheck.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.f".length() & 0x9843d10 | 0x88801110);
                        jumpKey = -533943416;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Tail step: XORs one data byte with a key byte chosen by index modulo a fixed
                // length, then decrements index. The write position reduces to data.length -
                // index, so each byte is replaced where it was read; for data.length 10 and index
                // 3 both sides use position 7.
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int orValue = negLength | negIndex;
                        byte tail = data[data.length - index];
                        int len = "com.zallador.talsec.security.f".length();
                        data[orValue - negLength * 2 + (negLength ^ negIndex ^ orValue)] = (byte) (tail ^ key[index % (((0xcb9e47bd
                                | len - 1 - len * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.f".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int jumpMask = (ClassNameUtils.subtractNameLength(ThreatCheck.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int jumpBits = "com.zallador.talsec.security.f".length() & 0x400c4082;
                        // StateMixer.mix supplies jumpValue, so the case that follows depends on
                        // that helper's result.
                        jumpValue = StateMixer.mix(jumpBits, -jumpBits - 1 | 0xeffdfb7c, 268567684, jumpMask);
                        jumpKey = 836032333;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Schedule loop test: compares index with a fixed bound to choose between filling
                // another schedule entry and leaving the schedule stage; BranchMixer.mix supplies
                // the jump value for the first choice.
                case 766056152:
                    {
                        int boundLow = (~"com.zallador.talsec.security.f".length() | 0xcaf5a54f) & 0x4989824b;
                        int len = "com.zallador.talsec.security.f".length();
                        int boundBits = len + 84675108 - (len | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~boundBits & 0x24440d24) + boundBits + boundLow)) {
                            int branchLow = (~"com.zallador.talsec.security.f".length() | 0x6ffb14d6) & 0x72014033;
                            int branchHigh = "com.zallador.talsec.security.f".length() & 0x10025821 | 0xa1888;
                            jumpValue = BranchMixer.mix(branchLow | branchHigh, 2, ~branchLow ^ branchHigh, 1);
                            jumpKey = -717449014;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        jumpValue = ((~"com.zallador.talsec.security.f".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.f".length() & 0x40094861 | 0x50084862);
                        jumpKey = -887872332;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Sets index to data.length modulo a fixed divisor, the count of bytes left over
                // for the tail step; the tail test case runs tail steps only while index is above
                // zero.
                case 974072829:
                    {
                        int dataLength = data.length;
                        int divisorLow = (~"com.zallador.talsec.security.f".length() | 0x65fe9ca7) & 0xa2648f6;
                        int divisorHigh = "com.zallador.talsec.security.f".length() & 0xf006550 | 0x65003700;
                        int negDivisor = -divisorLow;
                        // The divisor is divisorLow + divisorHigh XORed with a constant, by the
                        // same subtraction identity used for round in the block-reading case.
                        index = dataLength % (0x6f267ff2 ^ (~negDivisor & divisorHigh) - (negDivisor & ~divisorHigh));
                        jumpValue = ((~"com.zallador.talsec.security.f".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.f".length() & 0x900c5408 | 0x11004008);
                        jumpKey = -195569723;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Starts the block stage: resets index and sets limit to data.length minus its
                // remainder by a fixed block size, so the block loop covers whole blocks and
                // leaves the rest to the tail step.
                case 998066383:
                    index = ((ClassNameUtils.subtractNameLength(ThreatCheck.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.f".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    limit = data.length - data.length % (((~"com.zallador.talsec.security.f".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.f".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    jumpValue = ((~"com.zallador.talsec.security.f".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.f".length() & 0x91180012 | 0xb9102a00);
                    jumpKey = 1002689495;
                    state = jumpValue ^ jumpKey;
                    continue;
                // The only exit from the loop; by this point data has been rewritten in place.
                case 1314339506:
                    return;
                // Tail test: while index is above zero another tail step is chosen; at zero or
                // below, the alt pair picks the next state.
                case 1734050766:
                    {
                        int tailComplement = ~"com.zallador.talsec.security.f".length();
                        if (index > 0) {
                            int len = "com.zallador.talsec.security.f".length();
                            jumpValue = ((tailComplement | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | len + 402735200 - (len | 0x18014060));
                            jumpKey = -115901203;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        int exitBits = "com.zallador.talsec.security.f".length() & 0x1120000 | 0x21004004;
                        int negExit = -((tailComplement | 0x5a0ddfdd) & 0x18120300);
                        altValue = (~negExit & exitBits) - (negExit & ~exitBits);
                        altKey = 2001041846;
                        state = altKey ^ altValue;
                        continue;
                    }
                // Writes the block back: word0 and word1 are each split into a masked low byte and
                // a masked high byte stored at four positions from index, then index advances by 4
                // to the next block.
                case 1771480224:
                    {
                        data[(((~"com.zallador.talsec.security.f".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.f".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.f".length() | 0x5f9a85fe) & 0x1808350)
                                + (("com.zallador.talsec.security.f".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & word0);
                        int secondIndex = (((~"com.zallador.talsec.security.f".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.f".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int shiftLow = (~"com.zallador.talsec.security.f".length() | 0x15e46274) & 0x20b53110;
                        int shiftLength = "com.zallador.talsec.security.f".length();
                        // Shifting word0 right and masking gives its high byte; word1 is split the
                        // same way for the last two positions.
                        data[secondIndex] = (byte) (word0
                                >> (shiftLow + (shiftLength + 558960896 - (shiftLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.f".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.f".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int thirdOffset = ((~"com.zallador.talsec.security.f".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.f".length() & 0x30024 | 0x801010e0);
                        int maskLow = (~"com.zallador.talsec.security.f".length() | 0xc3c2f477) & 0x2878811c;
                        int maskLength = "com.zallador.talsec.security.f".length();
                        int maskComplement = ~((maskLength & 0x38b80309) + 276825601 - (maskLength & 0x10800201));
                        int negMask = -maskLow;
                        data[-2009917962 - thirdOffset - (~thirdOffset | 0x883315f6) * 2 - 2 + index] = (byte) (((~negMask - maskComplement) * 2
                                + (maskComplement + negMask + 1) ^ 0x38f887e2) & word1);
                        int fourthIndex = (((~"com.zallador.talsec.security.f".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.f".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<ThreatCheck> ownClass = ThreatCheck.class;
                        int shiftComplement = ~"com.zallador.talsec.security.f".length();
                        int shiftBase = ClassNameUtils.subtractNameLength(ownClass, 0x4763fdfc | shiftComplement) + ("com.zallador.talsec.security.f".length() & 0x2831c0e0);
                        int highPart = word1 >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.f".length() | 0x2831c0e0)
                                - (shiftComplement | 0x6f73fdfc) + shiftBase
                                + ("com.zallador.talsec.security.f".length() & 0x68940010 | 0x548c0012));
                        int byteLow = (~"com.zallador.talsec.security.f".length() | 0x5f73b59c) & 0x55c844a4;
                        int byteHigh = "com.zallador.talsec.security.f".length() & 0x20884062 | 0xaa028042;
                        int negByte = -byteLow;
                        data[fourthIndex] = (byte) (highPart & (0xffcac419 ^ (~negByte & byteHigh) - (negByte & ~byteHigh)));
                        index += 4;
                        jumpValue = ((~"com.zallador.talsec.security.f".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.f".length() & 0x2002010 | 0x21402);
                        jumpKey = -1824662634;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Round test: while round is below a fixed bound another round is chosen through
                // the step pair; otherwise the jump pair picks the next stage.
                case 2093236949:
                    {
                        if (round < (((~"com.zallador.talsec.security.f".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.f".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            stepValue = ((~"com.zallador.talsec.security.f".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.f".length() & 0x34222601 | 0x14002004);
                            stepOffset = -1287294623 - stepValue;
                            stepMask = 1287294622;
                            state = (stepValue & stepMask) * 2 + stepOffset;
                            continue;
                        }
                        int exitComplement = ~"com.zallador.talsec.security.f".length();
                        jumpValue = (0x4411012e & -1207265904 + exitComplement + (-exitComplement - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.f".length() & 0x4d110460 | 0x9000440);
                        jumpKey = 612868558;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Any state value that matches no case lands here; nextValue comes from
                // ArithmeticBlend.blend and ArithmeticFold.fold and is XORed with nextKey at the
                // bottom of the loop.
                default:
                    {
                        int defaultComplement = ~"com.zallador.talsec.security.f".length();
                        int defaultBits = (0xed53ecfc | defaultComplement) + 45165696 - (defaultComplement | 0xeff3ecfc);
                        nextValue = ArithmeticBlend.blend(defaultBits, 3,
                                -ArithmeticFold.fold(defaultBits, -4, 1, "com.zallador.talsec.security.f".length() & 0x2a00020 | 0x94020220),
                                1);
                        nextKey = -361272203;
                        break;
                    }
            }
            // Only the cases that break reach this line; it forms the next state from the pair
            // they set.
            state = nextKey ^ nextValue;
        }
    }

    /**
     * Logs the result under a decoded label through logResult, then logs the callback's developer
     * options code if the result should be recorded, and reports an event with that code and
     * another decoded label if a threat was detected. The two conditions are checked on their own,
     * so a result can trigger both, either or neither.
     */
    public void process(CheckResult result) {
        byte[] nameBytes = {};
        // Each label array is decoded in place before its String is built, in the same order as in
        // the static initializer.
        decrypt(nameBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(nameBytes, charset).intern(), result);
        if (result.shouldRecord()) {
            byte[] notifyBytes = {};
            decrypt(notifyBytes, new byte[]{});
            // getSecurityInfo is called here and again in the detected branch, so the two uses
            // each read the value on their own.
            logValue(new String(notifyBytes, charset).intern(), this.callback.getSecurityInfo().developerOptionsCode());
        }
        if (result.isDetected()) {
            Integer code = callback.getSecurityInfo().developerOptionsCode();
            byte[] reportBytes = {};
            decrypt(reportBytes, new byte[]{});
            callback.reportEvent(code, new String(reportBytes, charset).intern());
        }
    }

    /**
     * Always false: this check never reports tampering through this flag, whatever the result.
     */
    @Override
    public boolean isTampered() {
        return false;
    }

    /**
     * Always false as well, so this check never reports hooking through this flag.
     */
    @Override
    public boolean isHooked() {
        return false;
    }
}

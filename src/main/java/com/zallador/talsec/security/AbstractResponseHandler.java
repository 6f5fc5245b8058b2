/*
 * Reports the outcome of a security check. processResult updates the callback's progress listener,
 * logs the result, logs the device binding code when the result asks to be recorded, and reports
 * an event through the callback when a threat is detected. Each text label it passes on is first
 * rewritten in place by decrypt and only then turned into an interned UTF-8 String. decrypt is one
 * loop over a switch: it expands the key into 16-bit words, transforms four-byte blocks over
 * several rounds, and XORs the leftover tail bytes. The report dispatcher goes to
 * BaseSecurityCheck; the callback is kept here for processResult.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class AbstractResponseHandler extends BaseSecurityCheck {
    /**
     * A single bit (0x80), handed to the progress listener each time processResult runs, before
     * any logging.
     */
    public static final int PROGRESS_BIT = 128;
    /**
     * Assigned once in the static block from the decoded static array; interned, so equal labels
     * built elsewhere share the same instance.
     */
    public static final String DECODED_STRING;

    /**
     * Set once by the constructor; processResult reads the progress listener, security info and
     * event reporting from it on every call.
     */
    public final SecurityCallback callback;

    static {
        byte[] encoded = {};
        // decrypt must run before the String is built, because it changes the array in place and
        // the String constructor copies the bytes as they are at that moment.
        decrypt(encoded, new byte[]{});
        DECODED_STRING = (new String(encoded, StandardCharsets.UTF_8)).intern();
    }

    /**
     * The dispatcher goes to the base class; only the callback is stored in this class.
     */
    public AbstractResponseHandler(ReportDispatcher reportDispatcher, SecurityCallback callback) {
        super(reportDispatcher);

        this.callback = callback;
    }

    // Decodes an obfuscated byte array in place, using the given key bytes.
    private static void decrypt(byte[] data, byte[] key) {
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        // Most working values below come only from integer constants and the length of a fixed
        // string literal, so they come out the same on every call. The exceptions are the
        // ClassNameUtils results. index, limit, left, right, sum, round and state carry the loop's
        // state from one switch case to the next.
        int notLen = ~"com.zallador.talsec.security.g".length();
        int index = (~(("com.zallador.talsec.security.g".length() | 0x42fdd19 | notLen)
                - (notLen | "com.zallador.talsec.security.g".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.g".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        int classValue = ClassNameUtils.subtractNameLength(AbstractResponseHandler.class, -1);
        int limit = (classValue | 0x954fecc5) - ((0x14decc5 | classValue) ^ 0x9402a001)
                + (("com.zallador.talsec.security.g".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~"com.zallador.talsec.security.g".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.g".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"com.zallador.talsec.security.g".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.g".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumMask = (~"com.zallador.talsec.security.g".length() | 0xe06fe760) & 0x1b3d9201;
        int nameLength = "com.zallador.talsec.security.g".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & nameLength ^ 0x80400590) + (nameLength & 0x410) + sumMask;
        int round = (~"com.zallador.talsec.security.g".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.g".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int initMask = (~"com.zallador.talsec.security.g".length() | 0x5776618) & 0xc02c8254;
        int stateLength = "com.zallador.talsec.security.g".length();
        // The starting state picks the first switch case. Each case ends by setting state again,
        // and the loop only ends when state reaches the case that returns.
        int state = initMask + (0x905020 | (stateLength | 0xc088c064) - (stateLength ^ 0xc088c064)) ^ 0x58fd1772;
        // Stays null until the case that allocates it runs. Any case that reads keyWords depends
        // on the state order reaching the allocation first, or it throws a NullPointerException.
        short[] keyWords = null;
        // A flat state machine: each pass runs exactly one case. A case either sets state itself
        // and continues, or breaks and lets the final line combine mixedSalt with mixedState.
        while (true) {
            int mixedState;
            int mixedSalt;
            int addTerm;
            int addOffset;
            int addMask;
            int nextState;
            int nextSalt;
            int altState;
            int altSalt;
            // Cases that branch (block loop, round loop, key loop, tail loop) test a counter and
            // choose between two next states. The default case also yields a state rather than
            // failing on an unexpected value.
            switch (state) {
                // Outer loop over the four-byte blocks: while index is below limit, it moves on to
                // load the next block. Otherwise it leaves the block phase through mixedState and
                // mixedSalt.
                case -2143294076:
                    {
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        if (index < limit) {
                            int lowBits = "com.zallador.talsec.security.g".length() & 0x10001102 | 0x11001200;
                            int negated = -((inverted | 0xa365f19a) - ((0xa365f098 | inverted) ^ 0x20004192));
                            state = (~negated & lowBits) * 2 - (negated ^ lowBits) ^ 0xa529586b;
                            continue;
                        }
                        mixedState = ((inverted | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.g".length() & 0x40010002 | 0x42900022);
                        mixedSalt = -375509041;
                        break;
                    }
                // One round on the current block. right is updated from left, key words and sum;
                // then left is updated from the new right. The order matters: left's update reads
                // right after it has changed.
                case -2038999444:
                    {
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        int shiftBase = (("com.zallador.talsec.security.g".length() & ~inverted & 0x2f85c3d8) + 797295576 + inverted
                                - (("com.zallador.talsec.security.g".length() | inverted) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.g".length() & 0x80200029 | 0x800000ac);
                        // The result is cast to short, so the mix stays within 16 bits no matter
                        // how large the shift makes the intermediate int.
                        int mixed = (short) ((left << ShiftCalculator.calculate(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase))
                                + keyWords[((~"com.zallador.talsec.security.g".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.g".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ left + sum;
                        int invertedLength = ~"com.zallador.talsec.security.g".length();
                        int shifted = left >>> ((~(("com.zallador.talsec.security.g".length() | 0x255d135a | invertedLength)
                                - ("com.zallador.talsec.security.g".length() & 0xdaa2eca5 | invertedLength)) & 0x3910d911)
                                + ("com.zallador.talsec.security.g".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~"com.zallador.talsec.security.g".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.g".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -shifted;
                        int combined = negShifted | keyWord;
                        // Combines the shifted left with one key word using OR, XOR and
                        // subtraction of the negated value. Only keyWord and shifted go in, so the
                        // result is decided by those two.
                        int keyTerm = combined - negShifted * 2 + (negShifted ^ keyWord ^ combined);
                        int delta = -(keyTerm - mixed - (keyTerm | ~mixed) * 2 - 2);
                        // The result of the unshown mixers is cast back to short, which keeps
                        // right a 16-bit signed value for the next round.
                        right = (short) AdditiveMixer.mix(right, 3, -(MaskedMixer.mix(right, -4, 1, delta) | delta & 2), 1);
                        int shiftHigh = (~"com.zallador.talsec.security.g".length() | 0xdf39fdfe) + 1624126210;
                        int shiftLow = "com.zallador.talsec.security.g".length() & 0x20c60649 | 0x401044a;
                        // left takes the new right (shifted, plus key words, XOR sum, XOR right
                        // shifted the other way) away from itself. The outer short cast wraps any
                        // overflow into 16 bits.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftLow & shiftHigh) + (shiftHigh | shiftLow)))
                                + keyWords[((~"com.zallador.talsec.security.g".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.g".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | right) - ("com.zallador.talsec.security.g".length() & ~right & sum)
                                + (("com.zallador.talsec.security.g".length() | right) & sum) ^ (right
                                >>> (((~"com.zallador.talsec.security.g".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.g".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + keyWords[((~"com.zallador.talsec.security.g".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.g".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int deltaMask = (~"com.zallador.talsec.security.g".length() | 0xe76c8087) & 0x8b301688;
                        int deltaBits = "com.zallador.talsec.security.g".length() & 0x1812164e | 0x10024046;
                        int negDeltaMask = -deltaMask;
                        // The expression (~a & b) * 2 - (a ^ b) equals b - a. With a = -deltaMask,
                        // deltaTerm therefore equals deltaBits + deltaMask.
                        int deltaTerm = (~negDeltaMask & deltaBits) * 2 - (negDeltaMask ^ deltaBits);
                        // sum changes by a fixed step each round and is cast to short. It wraps
                        // within 16 bits instead of growing without bound over many rounds.
                        sum = (short) (sum - ((0x64cd3706 & deltaTerm) * 2 + (-1691170567 - deltaTerm)));
                        // Counts rounds done on this block; the round-loop case compares it
                        // against its bound.
                        round++;
                        mixedState = ((~"com.zallador.talsec.security.g".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.g".length() & 0x90000c9 | 0x8640001);
                        mixedSalt = 1965034008;
                        break;
                    }
                // Loads a block: two bytes at offsets from index form left and two more form
                // right. sum and round are then reset, so every block starts from the same round
                // state.
                case -1809249287:
                    {
                        byte first = data[(((~"com.zallador.talsec.security.g".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.g".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int mask = ((~"com.zallador.talsec.security.g".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.g".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        int classTerm = ClassNameUtils.subtractNameLength(AbstractResponseHandler.class, first) + ("com.zallador.talsec.security.g".length() & mask);
                        int lowValue = ("com.zallador.talsec.security.g".length() | mask) - (first | mask) + classTerm;
                        int offset = ((~"com.zallador.talsec.security.g".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.g".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (offset & index) * 2 + (offset ^ index) equals offset + index, so this
                        // reads the byte at a fixed offset past the block start.
                        byte second = data[(offset & index) * 2 + (offset ^ index)];
                        Class<AbstractResponseHandler> type = AbstractResponseHandler.class;
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        int classMask = ClassNameUtils.subtractNameLength(type, 0x21e66ae5 | inverted) + ("com.zallador.talsec.security.g".length() & 0x82840061);
                        // The second byte is masked and shifted above the low value built from the
                        // first byte. The short cast keeps left at 16 bits.
                        left = (short) ((second & (0x8b85418e ^ ("com.zallador.talsec.security.g".length() | 0x82840061)
                                - (inverted | 0xa3e66ae5) + classMask
                                + ("com.zallador.talsec.security.g".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.g".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.g".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d) | lowValue);
                        int notLength = ~"com.zallador.talsec.security.g".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~notLength & 0xde072d27) + notLength | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.g".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int combined = negIndex | thirdOffset;
                        // The index expression reduces to thirdOffset + index, the same pattern of
                        // fixed offset plus block start used for the other three bytes.
                        byte third = data[combined - negIndex * 2 + (thirdOffset ^ negIndex ^ combined)];
                        int flipped = ~"com.zallador.talsec.security.g".length();
                        int maskBase = (0xf41909d4 | flipped) - 1591672428 - (flipped | 0xf53909d4);
                        int maskBits = "com.zallador.talsec.security.g".length() & 0x1601008 | 0x10401868;
                        int thirdMasked = third & (0xb1611903 ^ (maskBits | maskBase)
                                - ("com.zallador.talsec.security.g".length() & ~maskBase & maskBits)
                                + (maskBits & (maskBase | "com.zallador.talsec.security.g".length())));
                        int fourthBase = (~"com.zallador.talsec.security.g".length() | 0xc3db662f) & 0x20844001;
                        int fourthBits = "com.zallador.talsec.security.g".length() & 0x20042840 | 0x2940;
                        int fourthMasked = data[(0x20846942 ^ (fourthBits & fourthBase) + (fourthBase | fourthBits)) + index]
                                & (((~"com.zallador.talsec.security.g".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.g".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int currentLength = "com.zallador.talsec.security.g".length();
                        // right packs the masked third byte with the fourth byte shifted above it,
                        // mirroring how left was built.
                        right = (short) (thirdMasked | fourthMasked << (((0x6a0f8294 | ~currentLength - currentLength + currentLength) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.g".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumInverted = ~"com.zallador.talsec.security.g".length();
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumInverted) + 311432716 - (sumInverted | 0xbff617ec)
                                + ("com.zallador.talsec.security.g".length() & 0x10500249 | 0xc0400841);
                        int roundInverted = ~"com.zallador.talsec.security.g".length();
                        int roundMask = 0x540a0512 & ("com.zallador.talsec.security.g".length() & ~roundInverted & 0x56e9daf)
                                + 91135407 + roundInverted - ((roundInverted | "com.zallador.talsec.security.g".length()) & 0x56e9daf);
                        int roundBits = "com.zallador.talsec.security.g".length() & 0xd0100010 | 0x833000a0;
                        int negRoundMask = -roundMask;
                        // round is set back to its starting value here, so the round-loop test
                        // counts only this block's rounds.
                        round = 0xd73a05b2 ^ (~negRoundMask & roundBits) - (negRoundMask & ~roundBits);
                        addTerm = (~"com.zallador.talsec.security.g".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.g".length() & 0x28382801 | 0x9282829);
                        addOffset = 1174056570 - addTerm;
                        addMask = -1174056571;
                        // Picks the next state from addTerm, addMask and addOffset rather than
                        // from a salt XOR. The result leads on to the round loop for the newly
                        // loaded block.
                        state = (addTerm & addMask) * 2 + addOffset;
                        continue;
                    }
                // Starts key expansion: allocates the array of 16-bit key words and resets index.
                // This must happen before any case that reads keyWords.
                case -1740520186:
                    {
                        keyWords = new short[((~"com.zallador.talsec.security.g".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.g".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.g".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.g".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int upperMask = (~"com.zallador.talsec.security.g".length() | 0x649dba54) & 0x34011001;
                        int lowerBits = "com.zallador.talsec.security.g".length() & 0x10006009;
                        altState = ("com.zallador.talsec.security.g".length() & ~lowerBits & 0x406008) + 4218888 + lowerBits
                                - ((lowerBits | "com.zallador.talsec.security.g".length()) & 0x406008) + upperMask;
                        altSalt = 434661073;
                        state = altSalt ^ altState;
                        continue;
                    }
                // Builds one key word from two key bytes: one masked as the low part, the other
                // masked and shifted above it. If key is too short for the positions computed
                // here, it throws ArrayIndexOutOfBoundsException.
                case -1489518479:
                    {
                        int currentLength = "com.zallador.talsec.security.g".length();
                        int offset = (0x85a08468 & 516782023 - currentLength + (-(-1 - currentLength) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.g".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // The index has the form (~i & o) * (~o & i) + (o & i) * (o | i), which
                        // equals offset * index, so the key position grows with index.
                        int lowByte = key[(~index & offset) * (~offset & index) + (offset & index) * (offset | index)]
                                & (((~"com.zallador.talsec.security.g".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.g".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        int bits = "com.zallador.talsec.security.g".length() & 0x2203110 | 0x200d300;
                        int negated = -(0x4622098 & (~inverted & 0x965780aa) + inverted);
                        byte highByte = key[(0x662f39a ^ (~negated & bits) * 2 - (negated ^ bits)) * index + ((ClassNameUtils.subtractNameLength(AbstractResponseHandler.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.g".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int flipped = ~"com.zallador.talsec.security.g".length();
                        int shiftedHigh = (highByte & ((0x279022c0 & flipped + 1314070430 - (flipped & 0x4e531f9e))
                                + ("com.zallador.talsec.security.g".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtils.subtractNameLength(AbstractResponseHandler.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.g".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (a ^ b) + (a & b) equals a | b, so the word is the shifted high byte
                        // ORed with the low byte and then narrowed to short.
                        keyWords[index] = (short) ((shiftedHigh ^ lowByte) + (lowByte & shiftedHigh));
                        index++;
                        nextState = ((ClassNameUtils.subtractNameLength(AbstractResponseHandler.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.g".length() & 0x9843d10 | 0x88801110);
                        nextSalt = -533943416;
                        state = nextState ^ nextSalt;
                        continue;
                    }
                // One tail step: the byte at data.length - index is XORed with a key byte picked
                // by index modulo a computed value, and written back to the same position. index
                // then counts down.
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int combined = negLength | negIndex;
                        byte value = data[data.length - index];
                        int currentLength = "com.zallador.talsec.security.g".length();
                        // The write index reduces to data.length - index, the same position read
                        // into value just above, so the byte is replaced in place.
                        data[combined - negLength * 2 + (negLength ^ negIndex ^ combined)] = (byte) (value ^ key[index % (((0xcb9e47bd
                                | currentLength - 1 - currentLength * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.g".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        index--;
                        int classMask = (ClassNameUtils.subtractNameLength(AbstractResponseHandler.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int lengthBits = "com.zallador.talsec.security.g".length() & 0x400c4082;
                        nextState = NextStateMixer.mix(lengthBits, -lengthBits - 1 | 0xeffdfb7c, 268567684, classMask);
                        nextSalt = 836032333;
                        state = nextState ^ nextSalt;
                        continue;
                    }
                // Loop test for key expansion: while index is below the computed bound, it builds
                // another key word; otherwise it moves on to the block phase.
                case 766056152:
                    {
                        int mask = (~"com.zallador.talsec.security.g".length() | 0xcaf5a54f) & 0x4989824b;
                        int currentLength = "com.zallador.talsec.security.g".length();
                        int bound = currentLength + 84675108 - (currentLength | 0x50c0a24);
                        if (index < (0x6dcd8f6b ^ (~bound & 0x24440d24) + bound + mask)) {
                            int high = (~"com.zallador.talsec.security.g".length() | 0x6ffb14d6) & 0x72014033;
                            int low = "com.zallador.talsec.security.g".length() & 0x10025821 | 0xa1888;
                            nextState = LoopStateMixer.mix(high | low, 2, ~high ^ low, 1);
                            nextSalt = -717449014;
                            state = nextState ^ nextSalt;
                            continue;
                        }
                        nextState = ((~"com.zallador.talsec.security.g".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.g".length() & 0x40094861 | 0x50084862);
                        nextSalt = -887872332;
                        state = nextState ^ nextSalt;
                        continue;
                    }
                // Sets index to the number of bytes left over after the whole blocks (data.length
                // modulo a computed block size). The tail loop counts this down to zero.
                case 974072829:
                    {
                        int dataLength = data.length;
                        int mask = (~"com.zallador.talsec.security.g".length() | 0x65fe9ca7) & 0xa2648f6;
                        int bits = "com.zallador.talsec.security.g".length() & 0xf006550 | 0x65003700;
                        int negated = -mask;
                        index = dataLength % (0x6f267ff2 ^ (~negated & bits) - (negated & ~bits));
                        nextState = ((~"com.zallador.talsec.security.g".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.g".length() & 0x900c5408 | 0x11004008);
                        nextSalt = -195569723;
                        state = nextState ^ nextSalt;
                        continue;
                    }
                // Starts the block phase. limit is data.length rounded down to a multiple of the
                // computed block size, so the block loop never reads past the last whole block.
                case 998066383:
                    index = ((ClassNameUtils.subtractNameLength(AbstractResponseHandler.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.g".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    limit = data.length - data.length % (((~"com.zallador.talsec.security.g".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.g".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    nextState = ((~"com.zallador.talsec.security.g".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.g".length() & 0x91180012 | 0xb9102a00);
                    nextSalt = 1002689495;
                    state = nextState ^ nextSalt;
                    continue;
                // The only exit from the loop; data has already been rewritten in place by then.
                case 1314339506:
                    return;
                // Tail loop test: while index is above zero, another tail byte is XORed. When
                // nothing is left over, index is already zero and the loop goes straight on.
                case 1734050766:
                    {
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        if (index > 0) {
                            int currentLength = "com.zallador.talsec.security.g".length();
                            nextState = ((inverted | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | currentLength + 402735200 - (currentLength | 0x18014060));
                            nextSalt = -115901203;
                            state = nextState ^ nextSalt;
                            continue;
                        }
                        int bits = "com.zallador.talsec.security.g".length() & 0x1120000 | 0x21004004;
                        int negated = -((inverted | 0x5a0ddfdd) & 0x18120300);
                        altState = (~negated & bits) - (negated & ~bits);
                        altSalt = 2001041846;
                        state = altSalt ^ altState;
                        continue;
                    }
                // Stores a finished block: the low and shifted bytes of left, then of right, go
                // back into four offsets from index. index then advances by four to the next
                // block.
                case 1771480224:
                    {
                        // Keeps only the masked low part of left for the first byte, so the byte
                        // narrowing cannot carry higher bits.
                        data[(((~"com.zallador.talsec.security.g".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.g".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.g".length() | 0x5f9a85fe) & 0x1808350)
                                + (("com.zallador.talsec.security.g".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & left);
                        int secondIndex = (((~"com.zallador.talsec.security.g".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.g".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int mask = (~"com.zallador.talsec.security.g".length() | 0x15e46274) & 0x20b53110;
                        int currentLength = "com.zallador.talsec.security.g".length();
                        data[secondIndex] = (byte) (left
                                >> (mask + (currentLength + 558960896 - (currentLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.g".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.g".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int base = ((~"com.zallador.talsec.security.g".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.g".length() & 0x30024 | 0x801010e0);
                        int maskBase = (~"com.zallador.talsec.security.g".length() | 0xc3c2f477) & 0x2878811c;
                        int otherLength = "com.zallador.talsec.security.g".length();
                        int invertedMask = ~((otherLength & 0x38b80309) + 276825601 - (otherLength & 0x10800201));
                        int negated = -maskBase;
                        // The index uses the constant-base-plus-index form again, writing right's
                        // masked low bits into the third byte of the block.
                        data[-2009917962 - base - (~base | 0x883315f6) * 2 - 2 + index] = (byte) (((~negated - invertedMask) * 2
                                + (invertedMask + negated + 1) ^ 0x38f887e2) & right);
                        int fourthIndex = (((~"com.zallador.talsec.security.g".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.g".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<AbstractResponseHandler> type = AbstractResponseHandler.class;
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        int classMask = ClassNameUtils.subtractNameLength(type, 0x4763fdfc | inverted) + ("com.zallador.talsec.security.g".length() & 0x2831c0e0);
                        int shiftedRight = right >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.g".length() | 0x2831c0e0)
                                - (inverted | 0x6f73fdfc) + classMask
                                + ("com.zallador.talsec.security.g".length() & 0x68940010 | 0x548c0012));
                        int lowMask = (~"com.zallador.talsec.security.g".length() | 0x5f73b59c) & 0x55c844a4;
                        int bits = "com.zallador.talsec.security.g".length() & 0x20884062 | 0xaa028042;
                        int negLow = -lowMask;
                        data[fourthIndex] = (byte) (shiftedRight & (0xffcac419 ^ (~negLow & bits) - (negLow & ~bits)));
                        // Steps to the next four-byte block; the block-loop test then compares the
                        // new index with limit.
                        index += 4;
                        nextState = ((~"com.zallador.talsec.security.g".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.g".length() & 0x2002010 | 0x21402);
                        nextSalt = -1824662634;
                        state = nextState ^ nextSalt;
                        continue;
                    }
                // Round-loop test: below the computed round count, it runs another round.
                // Otherwise it goes on to write the block back.
                case 2093236949:
                    {
                        if (round < (((~"com.zallador.talsec.security.g".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.g".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            addTerm = ((~"com.zallador.talsec.security.g".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.g".length() & 0x34222601 | 0x14002004);
                            addOffset = -1287294623 - addTerm;
                            addMask = 1287294622;
                            state = (addTerm & addMask) * 2 + addOffset;
                            continue;
                        }
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        nextState = (0x4411012e & -1207265904 + inverted + (-inverted - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.g".length() & 0x4d110460 | 0x9000440);
                        nextSalt = 612868558;
                        state = nextState ^ nextSalt;
                        continue;
                    }
                // Catches any state not matched above and yields a new state from the mixers,
                // leaving through the shared salt XOR below.
                default:
                    {
                        int inverted = ~"com.zallador.talsec.security.g".length();
                        int base = (0xed53ecfc | inverted) + 45165696 - (inverted | 0xeff3ecfc);
                        mixedState = AdditiveMixer.mix(base, 3,
                                -MaskedMixer.mix(base, -4, 1, "com.zallador.talsec.security.g".length() & 0x2a00020 | 0x94020220),
                                1);
                        mixedSalt = -361272203;
                        break;
                    }
            }
            // Only reached by cases that break; each sets mixedState and mixedSalt just before
            // breaking, and their XOR chooses the next case.
            state = mixedSalt ^ mixedState;
        }
    }

    /**
     * The progress bit is set first, then the result is logged. Recording and reporting happen
     * only when the result says so, and both use the device binding code from the callback's
     * security info.
     */
    public void processResult(CheckResult result) {
        SessionHandle.ProgressListener listener = this.callback.getThreatStatus();
        // The listener may be absent, in which case no progress is set and logging still goes
        // ahead.
        if (listener != null) {
            listener.setProgress(PROGRESS_BIT);
        }

        byte[] encoded = {};
        // Each label is rebuilt on every call by decoding a fresh array. The String is made only
        // after decrypt has rewritten that array.
        decrypt(encoded, new byte[]{});
        this.logResult((new String(encoded, StandardCharsets.UTF_8)).intern(), result);
        // Only results that ask to be recorded log the device binding code; other results stop
        // after the first log entry.
        if (result.shouldRecord()) {
            byte[] eventEncoded = {};
            decrypt(eventEncoded, new byte[]{});
            // The value logged is the device binding code read from the callback's security info
            // at this moment, not a value cached when the object was built.
            this.logValue((new String(eventEncoded, StandardCharsets.UTF_8)).intern(), this.callback.getSecurityInfo().deviceBindingCode());
        }

        // A detected result makes the callback report an event, independently of whether it was
        // recorded above. Both can happen for the same result.
        if (result.isDetected()) {
            Integer id = callback.getSecurityInfo().deviceBindingCode();
            byte[] reportEncoded = {};
            decrypt(reportEncoded, new byte[]{});
            callback.reportEvent(id, (new String(reportEncoded, StandardCharsets.UTF_8)).intern());
        }

    }

    /**
     * Always answers false, so this handler never asks for its check to be retried.
     */
    @Override
    public boolean shouldRetry() {
        return false;
    }

    /**
     * Always answers false, whatever the build actually is.
     */
    @Override
    public boolean isDebugBuild() {
        return false;
    }
}

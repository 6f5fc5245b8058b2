/*
 * Checks that the app's installer path starts with an accepted prefix, runs a native check over
 * configured strings, and records each failure as a detail through the inherited putDetail. Every
 * fixed string it uses (markers, prefixes, report keys and the expected native value) is kept as a
 * byte array and restored by xorDecode before it becomes an interned UTF-8 string. initialize
 * calls scheduleCheck, which wraps runAllChecks in a supplier, passes it to evaluate and hands the
 * outcome to handleResult. runAllChecks runs checkPath on the installer from pathConfig, passes
 * that outcome to setEnabled, then runs checkNativeSignature and packs both results into a
 * CheckResult. pathConfig is the state both checks read: getInstaller gives the path to test, and
 * getExtras gives the extra prefixes and the strings sent to native code.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.Natives;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

public class ThreatChecker extends SecureTextCodec {

    /**
     * Public constants assigned exactly once, in the static initializer below, and shared by all
     * instances.
     */
    public static final String primaryMarker;
    public static final String secondaryMarker;

    static {
        // Each marker's bytes are restored in place by xorDecode, then decoded as UTF-8 and
        // interned, so equal strings share one instance.
        byte[] primaryBytes = {};
        xorDecode(primaryBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        primaryMarker = new String(primaryBytes, charset).intern();
        byte[] secondaryBytes = {};
        xorDecode(secondaryBytes, new byte[]{});
        secondaryMarker = new String(secondaryBytes, charset).intern();
    }

    /**
     * Source of the installer path used by checkPath and of the extra strings that serve both as
     * accepted prefixes and as the native-check payload.
     */
    public final AppInfo pathConfig;

    /**
     * Reporting, flags and callback go to the superclass; only pathConfig is kept here.
     */
    public ThreatChecker(ReportDispatcher reportDispatcher, BitFlags flags, SecurityCallback callback, AppInfo pathConfig) {
        super(reportDispatcher, flags, callback);
        this.pathConfig = pathConfig;
    }

    // Decrypts data in place: a block cipher over 16-bit halves followed by a XOR pass with the key bytes.
    private static void xorDecode(byte[] data, byte[] key) {
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        // The starting values below are computed from the length of a fixed literal combined with
        // mask constants. pos and end bound the block loop, v0 and v1 hold the current pair of
        // 16-bit halves, sum is the round accumulator, round counts rounds, and state selects the
        // first case to run.
        int lengthComplement = ~"com.zallador.talsec.security.z0".length();
        int pos = (~(("com.zallador.talsec.security.z0".length() | 0x42fdd19 | lengthComplement)
                - (lengthComplement | "com.zallador.talsec.security.z0".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.z0".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // The seed comes from ClassNameUtils and feeds the computation of end, so end depends on
        // that call as well as on the literal.
        int seed = ClassNameUtils.subtractNameLength(ThreatChecker.class, -1);
        int end = (seed | 0x954fecc5) - ((0x14decc5 | seed) ^ 0x9402a001)
                + (("com.zallador.talsec.security.z0".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int v0 = ((~"com.zallador.talsec.security.z0".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.z0".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int v1 = ((~"com.zallador.talsec.security.z0".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.z0".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumMask = (~"com.zallador.talsec.security.z0".length() | 0xe06fe760) & 0x1b3d9201;
        int baseLength = "com.zallador.talsec.security.z0".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & baseLength ^ 0x80400590) + (baseLength & 0x410) + sumMask;
        int round = (~"com.zallador.talsec.security.z0".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.z0".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateSeed = (~"com.zallador.talsec.security.z0".length() | 0x5776618) & 0xc02c8254;
        int stateLength = "com.zallador.talsec.security.z0".length();
        int state = stateSeed + (0x905020 | (stateLength | 0xc088c064) - (stateLength ^ 0xc088c064)) ^ 0x58fd1772;
        // Stays null until the block-setup case allocates it; the key-loading and round cases
        // index into it afterwards.
        short[] block = null;
        // A state machine: each pass runs one case, and the next case is chosen either by
        // assigning state directly or by breaking to the XOR of stateKey and stateMask at the end
        // of the loop. The only exit is the case that returns.
        while (true) {
            int stateMask;
            int stateKey;
            int jumpBase;
            int jumpOffset;
            int jumpStep;
            int nextMask;
            int nextKey;
            int altMask;
            int altKey;
            switch (state) {
                // Block-loop test: while pos is below end, at least one more block of data remains
                // to be loaded; otherwise control breaks out and moves on to the next phase.
                case -2143294076:
                    {
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        if (pos < end) {
                            int lowMask = "com.zallador.talsec.security.z0".length() & 0x10001102 | 0x11001200;
                            int negMask = -((inverted | 0xa365f19a) - ((0xa365f098 | inverted) ^ 0x20004192));
                            state = (~negMask & lowMask) * 2 - (negMask ^ lowMask) ^ 0xa529586b;
                            continue;
                        }
                        stateMask = ((inverted | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.z0".length() & 0x40010002 | 0x42900022);
                        stateKey = -375509041;
                        break;
                    }
                // One round on the current block. v1 is updated from shifted copies of v0, words
                // of block and sum, and v0 is then updated from the new v1 in the same way. Every
                // assignment is cast to short, so results wrap to 16 bits with sign extension.
                case -2038999444:
                    {
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        int shiftBase = (("com.zallador.talsec.security.z0".length() & ~inverted & 0x2f85c3d8) + 797295576 + inverted
                                - (("com.zallador.talsec.security.z0".length() | inverted) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.z0".length() & 0x80200029 | 0x800000ac);
                        // mixed combines a left shift of v0, one key word and v0 + sum. It is the
                        // first input to v1's update.
                        int mixed = (short) ((v0 << ShiftMixer.mix(shiftBase | 0x89a040a9, 2, -1985986391, shiftBase))
                                + block[((~"com.zallador.talsec.security.z0".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.z0".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ v0 + sum;
                        int invertedAgain = ~"com.zallador.talsec.security.z0".length();
                        // v0 is an int holding a sign-extended short, so the unsigned shift also
                        // brings bits from the extended upper half into the low bits.
                        int shifted = v0 >>> ((~(("com.zallador.talsec.security.z0".length() | 0x255d135a | invertedAgain)
                                - ("com.zallador.talsec.security.z0".length() & 0xdaa2eca5 | invertedAgain)) & 0x3910d911)
                                + ("com.zallador.talsec.security.z0".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = block[((~"com.zallador.talsec.security.z0".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.z0".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        // combined and delta are built from mixed with add, or and xor steps;
                        // delta is the amount fed through the mixers to produce the new v1.
                        int negShifted = -shifted;
                        int orMix = negShifted | keyWord;
                        int combined = orMix - negShifted * 2 + (negShifted ^ keyWord ^ orMix);
                        int delta = -(combined - mixed - (combined | ~mixed) * 2 - 2);
                        v1 = (short) NegationMixer.mix(v1, 3, -(MaskMixer.mix(v1, -4, 1, delta) | delta & 2), 1);
                        int shiftA = (~"com.zallador.talsec.security.z0".length() | 0xdf39fdfe) + 1624126210;
                        int shiftB = "com.zallador.talsec.security.z0".length() & 0x20c60649 | 0x401044a;
                        // v0 is updated only after v1 has changed, so the order of these two
                        // updates cannot be swapped without changing the output.
                        v0 = (short) (v0 - ((short) ((v1 << (0x64cf374f ^ (shiftB & shiftA) + (shiftA | shiftB)))
                                + block[((~"com.zallador.talsec.security.z0".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.z0".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | v1) - ("com.zallador.talsec.security.z0".length() & ~v1 & sum)
                                + (("com.zallador.talsec.security.z0".length() | v1) & sum) ^ (v1
                                >>> (((~"com.zallador.talsec.security.z0".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.z0".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + block[((~"com.zallador.talsec.security.z0".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.z0".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int stepA = (~"com.zallador.talsec.security.z0".length() | 0xe76c8087) & 0x8b301688;
                        int stepB = "com.zallador.talsec.security.z0".length() & 0x1812164e | 0x10024046;
                        int negStep = -stepA;
                        int step = (~negStep & stepB) * 2 - (negStep ^ stepB);
                        // sum moves by a fixed step each round and is truncated to 16 bits, so the
                        // key schedule differs from round to round.
                        sum = (short) (sum - ((0x64cd3706 & step) * 2 + (-1691170567 - step)));
                        // Counted against the limit tested in the round-check case.
                        round++;
                        stateMask = ((~"com.zallador.talsec.security.z0".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.z0".length() & 0x90000c9 | 0x8640001);
                        stateKey = 1965034008;
                        break;
                    }
                // Loads the next block: bytes of data at small offsets past pos are masked,
                // shifted and combined into the 16-bit halves v0 and v1, then sum and round are
                // reset so every block starts from the same schedule.
                case -1809249287:
                    {
                        byte first = data[(((~"com.zallador.talsec.security.z0".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.z0".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + pos];
                        int firstMask = ((~"com.zallador.talsec.security.z0".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.z0".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        // The first byte is folded into low together with a value from
                        // ClassNameUtils, so low depends on that call as well as on the data.
                        int salted = ClassNameUtils.subtractNameLength(ThreatChecker.class, first) + ("com.zallador.talsec.security.z0".length() & firstMask);
                        int low = ("com.zallador.talsec.security.z0".length() | firstMask) - (first | firstMask) + salted;
                        int offset = ((~"com.zallador.talsec.security.z0".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.z0".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        byte second = data[(offset & pos) * 2 + (offset ^ pos)];
                        Class<ThreatChecker> type = ThreatChecker.class;
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        int saltedAgain = ClassNameUtils.subtractNameLength(type, 0x21e66ae5 | inverted) + ("com.zallador.talsec.security.z0".length() & 0x82840061);
                        v0 = (short) ((second & (0x8b85418e ^ ("com.zallador.talsec.security.z0".length() | 0x82840061)
                                - (inverted | 0xa3e66ae5) + saltedAgain
                                + ("com.zallador.talsec.security.z0".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.z0".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.z0".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d)
                                | low);
                        int invertedSecond = ~"com.zallador.talsec.security.z0".length();
                        int thirdOffset = 0x8ea7bb41 ^ ((~invertedSecond & 0xde072d27) + invertedSecond | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.z0".length() & 0x8a19240 | 0x8250b00);
                        int negPos = -pos;
                        int orPos = negPos | thirdOffset;
                        // third becomes the low byte of v1 and the byte read just after it becomes
                        // the high byte.
                        byte third = data[orPos - negPos * 2 + (thirdOffset ^ negPos ^ orPos)];
                        int invertedThird = ~"com.zallador.talsec.security.z0".length();
                        int maskA = (0xf41909d4 | invertedThird) - 1591672428 - (invertedThird | 0xf53909d4);
                        int maskB = "com.zallador.talsec.security.z0".length() & 0x1601008 | 0x10401868;
                        int lowByte = third & (0xb1611903 ^ (maskB | maskA)
                                - ("com.zallador.talsec.security.z0".length() & ~maskA & maskB)
                                + (maskB & (maskA | "com.zallador.talsec.security.z0".length())));
                        int maskC = (~"com.zallador.talsec.security.z0".length() | 0xc3db662f) & 0x20844001;
                        int maskD = "com.zallador.talsec.security.z0".length() & 0x20042840 | 0x2940;
                        int highByte = data[(0x20846942 ^ (maskD & maskC) + (maskC | maskD)) + pos]
                                & (((~"com.zallador.talsec.security.z0".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.z0".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int nameLength = "com.zallador.talsec.security.z0".length();
                        v1 = (short) (lowByte | highByte << (((0x6a0f8294 | ~nameLength - nameLength + nameLength) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.z0".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int invertedSum = ~"com.zallador.talsec.security.z0".length();
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | invertedSum) + 311432716 - (invertedSum | 0xbff617ec)
                                + ("com.zallador.talsec.security.z0".length() & 0x10500249 | 0xc0400841);
                        int invertedRound = ~"com.zallador.talsec.security.z0".length();
                        int roundA = 0x540a0512 & ("com.zallador.talsec.security.z0".length() & ~invertedRound & 0x56e9daf)
                                + 91135407 + invertedRound - ((invertedRound | "com.zallador.talsec.security.z0".length()) & 0x56e9daf);
                        int roundB = "com.zallador.talsec.security.z0".length() & 0xd0100010 | 0x833000a0;
                        int negRound = -roundA;
                        round = 0xd73a05b2 ^ (~negRound & roundB) - (negRound & ~roundB);
                        jumpBase = (~"com.zallador.talsec.security.z0".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.z0".length() & 0x28382801 | 0x9282829);
                        jumpOffset = 1174056570 - jumpBase;
                        jumpStep = -1174056571;
                        // Goes straight to the next case with no break, so stateKey and stateMask
                        // are not used here.
                        state = (jumpBase & jumpStep) * 2 + jumpOffset;
                        continue;
                    }
                // Block setup: allocates the short array for the key words and sets pos to the
                // first slot before the key-loading cases run.
                case -1740520186:
                    {
                        block = new short[((~"com.zallador.talsec.security.z0".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.z0".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        pos = ((~"com.zallador.talsec.security.z0".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.z0".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int maskA = (~"com.zallador.talsec.security.z0".length() | 0x649dba54) & 0x34011001;
                        int maskB = "com.zallador.talsec.security.z0".length() & 0x10006009;
                        altMask = ("com.zallador.talsec.security.z0".length() & ~maskB & 0x406008) + 4218888 + maskB
                                - ((maskB | "com.zallador.talsec.security.z0".length()) & 0x406008) + maskA;
                        altKey = 434661073;
                        state = altKey ^ altMask;
                        continue;
                    }
                // Key loading: takes two bytes of key at positions computed from pos, masks the
                // low one, shifts the high one up, and stores the packed 16-bit word in
                // block[pos]. key must be long enough for every index reached before the loading
                // test stops.
                case -1489518479:
                    {
                        int nameLength = "com.zallador.talsec.security.z0".length();
                        int index = (0x85a08468 & 516782023 - nameLength + (-(-1 - nameLength) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.z0".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        int low = key[(~pos & index) * (~index & pos) + (index & pos) * (index | pos)]
                                & (((~"com.zallador.talsec.security.z0".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.z0".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        int maskA = "com.zallador.talsec.security.z0".length() & 0x2203110 | 0x200d300;
                        int negMask = -(0x4622098 & (~inverted & 0x965780aa) + inverted);
                        byte next = key[(0x662f39a ^ (~negMask & maskA) * 2 - (negMask ^ maskA)) * pos + ((ClassNameUtils.subtractNameLength(ThreatChecker.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.z0".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int invertedAgain = ~"com.zallador.talsec.security.z0".length();
                        int high = (next & ((0x279022c0 & invertedAgain + 1314070430 - (invertedAgain & 0x4e531f9e))
                                + ("com.zallador.talsec.security.z0".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassNameUtils.subtractNameLength(ThreatChecker.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.z0".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (high ^ low) + (low & high) equals high | low, because the xor and and
                        // parts never share a set bit, so the two bytes are packed into one word.
                        block[pos] = (short) ((high ^ low) + (low & high));
                        // Advances to the next block slot; the loading test compares pos against
                        // its bound.
                        pos++;
                        nextMask = ((ClassNameUtils.subtractNameLength(ThreatChecker.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.z0".length() & 0x9843d10 | 0x88801110);
                        nextKey = -533943416;
                        state = nextMask ^ nextKey;
                        continue;
                    }
                // XOR pass: reads the byte at data.length - pos, XORs it with the key byte at pos
                // modulo a fixed divisor, writes the result back at an index computed from size
                // and pos, then steps pos down.
                case -473033593:
                    {
                        int size = data.length;
                        int negPos = -pos;
                        int negSize = -size;
                        int orSize = negSize | negPos;
                        // pos is greater than zero here, so the index stays below data.length. pos
                        // must not exceed data.length.
                        byte last = data[data.length - pos];
                        int nameLength = "com.zallador.talsec.security.z0".length();
                        // key must be longer than the largest value the modulo can produce, or
                        // this read goes out of bounds.
                        data[orSize - negSize * 2 + (negSize ^ negPos ^ orSize)] = (byte) (last ^ key[pos % (((0xcb9e47bd
                                | nameLength - 1 - nameLength * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.z0".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        pos--;
                        int maskA = (ClassNameUtils.subtractNameLength(ThreatChecker.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int maskB = "com.zallador.talsec.security.z0".length() & 0x400c4082;
                        nextMask = OffsetMixer.mix(maskB, -maskB - 1 | 0xeffdfb7c, 268567684, maskA);
                        nextKey = 836032333;
                        state = nextMask ^ nextKey;
                        continue;
                    }
                // Key-loading test: while pos is below the bound, another key word is loaded;
                // otherwise control moves on to the block loop.
                case 766056152:
                    {
                        int maskA = (~"com.zallador.talsec.security.z0".length() | 0xcaf5a54f) & 0x4989824b;
                        int nameLength = "com.zallador.talsec.security.z0".length();
                        int maskB = nameLength + 84675108 - (nameLength | 0x50c0a24);
                        if (pos < (0x6dcd8f6b ^ (~maskB & 0x24440d24) + maskB + maskA)) {
                            int maskC = (~"com.zallador.talsec.security.z0".length() | 0x6ffb14d6) & 0x72014033;
                            int maskD = "com.zallador.talsec.security.z0".length() & 0x10025821 | 0xa1888;
                            nextMask = StateMixer.mix(maskC | maskD, 2, ~maskC ^ maskD, 1);
                            nextKey = -717449014;
                            state = nextMask ^ nextKey;
                            continue;
                        }
                        nextMask = ((~"com.zallador.talsec.security.z0".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.z0".length() & 0x40094861 | 0x50084862);
                        nextKey = -887872332;
                        state = nextMask ^ nextKey;
                        continue;
                    }
                // Starts the XOR pass with pos set to data.length modulo a fixed divisor. If that
                // remainder is r, pos runs from r down to 1, so the last r bytes are read in order
                // from data.length - r to data.length - 1. A remainder of zero skips the pass.
                case 974072829:
                    {
                        int size = data.length;
                        int maskA = (~"com.zallador.talsec.security.z0".length() | 0x65fe9ca7) & 0xa2648f6;
                        int maskB = "com.zallador.talsec.security.z0".length() & 0xf006550 | 0x65003700;
                        int negMask = -maskA;
                        pos = size % (0x6f267ff2 ^ (~negMask & maskB) - (negMask & ~maskB));
                        nextMask = ((~"com.zallador.talsec.security.z0".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.z0".length() & 0x900c5408 | 0x11004008);
                        nextKey = -195569723;
                        state = nextMask ^ nextKey;
                        continue;
                    }
                // Block-loop setup: pos returns to the start and end is data.length minus its
                // remainder by a fixed divisor, so only whole blocks are processed. Any length
                // below that divisor gives end = 0, and no block runs.
                case 998066383:
                    pos = ((ClassNameUtils.subtractNameLength(ThreatChecker.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.z0".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    end = data.length - data.length % (((~"com.zallador.talsec.security.z0".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.z0".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    nextMask = ((~"com.zallador.talsec.security.z0".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.z0".length() & 0x91180012 | 0xb9102a00);
                    nextKey = 1002689495;
                    state = nextMask ^ nextKey;
                    continue;
                // The only way out of the loop; data has been rewritten in place by then.
                case 1314339506:
                    return;
                // While pos is still positive, the XOR pass continues; once it reaches zero,
                // control moves on.
                case 1734050766:
                    {
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        if (pos > 0) {
                            int nameLength = "com.zallador.talsec.security.z0".length();
                            nextMask = ((inverted | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | nameLength + 402735200 - (nameLength | 0x18014060));
                            nextKey = -115901203;
                            state = nextMask ^ nextKey;
                            continue;
                        }
                        int maskA = "com.zallador.talsec.security.z0".length() & 0x1120000 | 0x21004004;
                        int negMask = -((inverted | 0x5a0ddfdd) & 0x18120300);
                        altMask = (~negMask & maskA) - (negMask & ~maskA);
                        altKey = 2001041846;
                        state = altKey ^ altMask;
                        continue;
                    }
                // Stores the finished block: v0 and v1 are each split into two masked bytes and
                // written to consecutive offsets from pos, replacing the four bytes read by the
                // load case.
                case 1771480224:
                    {
                        data[(((~"com.zallador.talsec.security.z0".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.z0".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + pos] = (byte) ((((~"com.zallador.talsec.security.z0".length() | 0x5f9a85fe)
                                & 0x1808350)
                                + (("com.zallador.talsec.security.z0".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & v0);
                        int secondIndex = (((~"com.zallador.talsec.security.z0".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.z0".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + pos;
                        int maskA = (~"com.zallador.talsec.security.z0".length() | 0x15e46274) & 0x20b53110;
                        int nameLength = "com.zallador.talsec.security.z0".length();
                        data[secondIndex] = (byte) (v0
                                >> (maskA + (nameLength + 558960896 - (nameLength | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.z0".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.z0".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int maskB = ((~"com.zallador.talsec.security.z0".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.z0".length() & 0x30024 | 0x801010e0);
                        int maskC = (~"com.zallador.talsec.security.z0".length() | 0xc3c2f477) & 0x2878811c;
                        int nameLengthAgain = "com.zallador.talsec.security.z0".length();
                        int maskD = ~((nameLengthAgain & 0x38b80309) + 276825601 - (nameLengthAgain & 0x10800201));
                        int negMask = -maskC;
                        data[-2009917962 - maskB - (~maskB | 0x883315f6) * 2 - 2 + pos] = (byte) (((~negMask - maskD) * 2
                                + (maskD + negMask + 1) ^ 0x38f887e2) & v1);
                        int fourthIndex = (((~"com.zallador.talsec.security.z0".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.z0".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + pos;
                        Class<ThreatChecker> type = ThreatChecker.class;
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        int salted = ClassNameUtils.subtractNameLength(type, 0x4763fdfc | inverted) + ("com.zallador.talsec.security.z0".length() & 0x2831c0e0);
                        int shiftedRight = v1 >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.z0".length() | 0x2831c0e0)
                                - (inverted | 0x6f73fdfc) + salted
                                + ("com.zallador.talsec.security.z0".length() & 0x68940010 | 0x548c0012));
                        int maskE = (~"com.zallador.talsec.security.z0".length() | 0x5f73b59c) & 0x55c844a4;
                        int maskF = "com.zallador.talsec.security.z0".length() & 0x20884062 | 0xaa028042;
                        int negMaskE = -maskE;
                        data[fourthIndex] = (byte) (shiftedRight & (0xffcac419 ^ (~negMaskE & maskF) - (negMaskE & ~maskF)));
                        // Advances pos by one four-byte block, the distance covered by the four
                        // writes above.
                        pos += 4;
                        nextMask = ((~"com.zallador.talsec.security.z0".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.z0".length() & 0x2002010 | 0x21402);
                        nextKey = -1824662634;
                        state = nextMask ^ nextKey;
                        continue;
                    }
                // Round test: below the limit, control jumps back to the round case; otherwise it
                // goes on to store the block.
                case 2093236949:
                    {
                        if (round < (((~"com.zallador.talsec.security.z0".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.z0".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            jumpBase = ((~"com.zallador.talsec.security.z0".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.z0".length() & 0x34222601 | 0x14002004);
                            jumpOffset = -1287294623 - jumpBase;
                            jumpStep = 1287294622;
                            state = (jumpBase & jumpStep) * 2 + jumpOffset;
                            continue;
                        }
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        nextMask = (0x4411012e & -1207265904 + inverted + (-inverted - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.z0".length() & 0x4d110460 | 0x9000440);
                        nextKey = 612868558;
                        state = nextMask ^ nextKey;
                        continue;
                    }
                // Any state value not matched above ends up here. A new stateMask is built through
                // the mixers, and the break sends control to the XOR at the end of the loop.
                default:
                    {
                        int inverted = ~"com.zallador.talsec.security.z0".length();
                        int maskA = (0xed53ecfc | inverted) + 45165696 - (inverted | 0xeff3ecfc);
                        stateMask = NegationMixer.mix(maskA, 3,
                                -MaskMixer.mix(maskA, -4, 1, "com.zallador.talsec.security.z0".length() & 0x2a00020 | 0x94020220),
                                1);
                        stateKey = -361272203;
                        break;
                    }
            }
            // Shared by the cases that break instead of assigning state themselves: the next case
            // is stateKey ^ stateMask.
            state = stateKey ^ stateMask;
        }
    }

    @Override
    public void initialize(Context context) {
        // Initialization starts the checks right away, through the same supplier path that
        // runAllChecks uses.
        scheduleCheck(context);
    }

    /**
     * Checks whether the path starts with one of the known prefixes. An unmatched path is reported.
     * @param packageInstallerPath If {@code null} is passed, a default path is used
     * @return true if the path starts with any of the known prefixes
     */
    public final boolean checkPath(String packageInstallerPath) {
        // A null path is replaced with a decoded default, so the startsWith calls below never run
        // on null.
        if (packageInstallerPath == null) {
            byte[] defaultBytes = {};
            xorDecode(defaultBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            packageInstallerPath = new String(defaultBytes, charset).intern();
        }
        String path = packageInstallerPath;
        // Two fixed prefixes are decoded separately and each tested with startsWith. A path is
        // accepted if it begins with either of them or with any configured extra.
        byte[] firstPrefixBytes = {};
        xorDecode(firstPrefixBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        boolean matchesFirst = path.startsWith(new String(firstPrefixBytes, charset).intern());
        byte[] secondPrefixBytes = {};
        xorDecode(secondPrefixBytes, new byte[]{});
        boolean matchesSecond = path.startsWith(new String(secondPrefixBytes, charset).intern());
        // The extras from pathConfig act as further accepted prefixes; an empty array adds no
        // match.
        String[] prefixes = pathConfig.getExtras();
        boolean isPlausibleDefaultPath = false;
        boolean matchesConfigured = false;
        // |= keeps testing every prefix rather than stopping at the first match. The result is
        // true if at least one prefix matches.
        for (String prefix : prefixes) {
            matchesConfigured |= path.startsWith(prefix);
        }
        if (matchesSecond || matchesFirst || matchesConfigured) {
            isPlausibleDefaultPath = true;
        }
        // Only a rejected path is recorded. The detail is stored under a decoded key, with the
        // path (after the null substitution) as its value.
        if (!isPlausibleDefaultPath) {
            byte[] reportBytes = {};
            xorDecode(reportBytes, new byte[]{});
            Charset reportCharset = StandardCharsets.UTF_8;
            putDetail(new String(reportBytes, reportCharset).intern(), path);
        }
        // For example, if a configured extra is "/data/app" and the path is "/data/app/x",
        // matchesConfigured is true and the method returns true without recording a detail.
        return isPlausibleDefaultPath;
    }

    public final boolean checkDefaultPath() {
        // Same test as the first step of runAllChecks, but without the setEnabled call that
        // follows it there.
        return this.checkPath(pathConfig.getInstaller());
    }

    public final boolean startsWithPrefix(String input, String prefix) {
        // Plain String.startsWith, so a null input or a null prefix throws NullPointerException.
        return input.startsWith(prefix);
    }

    public final boolean checkNativeSignature(Context context) {
        // Two fresh random bytes are drawn on every call; nextBytes(1) returns a one-element array
        // and first takes its only element.
        Random.Default random = Random.Default;
        byte first = ArraysKt.first(random.nextBytes(1));
        byte second = ArraysKt.first(random.nextBytes(1));
        // The same two bytes go to encodeStrings, to the native call and to decodeString below, so
        // all three work with one shared pair.
        byte[] response = Natives.INSTANCE.i(context, this.encodeStrings(this.pathConfig.getExtras(), first, second), first, second);
        byte[] expectedBytes = {};
        xorDecode(expectedBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // A non-null result from decodeString counts as a failure; null counts as a pass.
        String tampered = this.decodeString(response, first, second, new String(expectedBytes, charset).intern());
        if (tampered != null) {
            byte[] reportBytes = {};
            xorDecode(reportBytes, new byte[]{});
            // The returned string is stored under a decoded report key before the method returns
            // false.
            putDetail(new String(reportBytes, charset).intern(), tampered);
            return false;
        }
        return true;
    }

    public final CheckResult runAllChecks(Context context) {
        // The path result sets the enabled flag before the native check runs, so setEnabled
        // already reflects the path outcome when checkNativeSignature is called.
        boolean pathAllowed = this.checkPath(pathConfig.getInstaller());
        this.setEnabled(pathAllowed);
        boolean checkNativeSignature = this.checkNativeSignature(context);
        // The third field of the result is always true here; the first two hold the path and
        // native outcomes.
        return new CheckResult(pathAllowed, checkNativeSignature, true);
    }

    @Override
    public boolean isDisabled() {
        // Always reports this check as enabled, whatever setEnabled was given.
        return false;
    }

    public void scheduleCheck(Context context) {
        // The lambda captures context, and runAllChecks runs only when evaluate invokes the
        // supplier; its outcome then goes to handleResult.
        BaseSecurityCheck.ResultSupplier task = () -> this.runAllChecks(context);
        super.handleResult(evaluate(task));
    }

    @Override
    public boolean isSupported() {
        // Always returns true, so this check counts as supported on any device.
        return true;
    }
}

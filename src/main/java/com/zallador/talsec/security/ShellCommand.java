/*
 * Runs external commands and turns their output, or the result of a method found by reflection,
 * into plain values. runCommand starts a process and hands back its standard output. execCommand
 * closes that stream around readOutput, and execCommandSafe turns every exception into null.
 * readOutput and invokeIntMethod first pass their byte arrays through decrypt, which rewrites an
 * array in place using a state machine that loops until its terminal state. No fields are kept, so
 * calls share no state beyond the process they start.
 */
package com.zallador.talsec.security;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ShellCommand {

    /**
     * Reads result of shell command.
     */
    public static String readOutput(InputStream inputStream) {
        // The only exception handled here is NoSuchElementException, which Scanner.next throws
        // when the stream holds no token; any other exception reaches the caller.
        try {
            // The Scanner is built straight on the process stream and reads it with the platform
            // default charset.
            Scanner scanner = new Scanner(inputStream);
            byte[] delimiter = {};
            // decrypt works on the array in place and returns at once for a zero-length array, so
            // the delimiter bytes are used exactly as they stand after this call.
            decrypt(delimiter, new byte[]{});
            // next returns only the first token before the delimiter pattern, and trim then strips
            // leading and trailing whitespace such as a final newline; intern makes the delimiter
            // string the shared pooled instance.
            return scanner.useDelimiter(new String(delimiter, StandardCharsets.UTF_8).intern()).next().trim();
        } catch (NoSuchElementException ignore) {
            // An empty stream, or one holding only delimiter text, lands here and yields null
            // instead of an empty string.
            return null;
        }
    }

    /**
     * Executes shell command.
     *
     * @return InputStream of command's result. Null if result is not available.
     */
    public static InputStream runCommand(String command) throws IOException {
        // Runtime.exec with one String splits the command on whitespace and runs it directly, not
        // through a shell, so pipes, redirects and quoting are not interpreted; a null command
        // throws NullPointerException.
        Process process = Runtime.getRuntime().exec(command);
        if (process != null) {
            // Only standard output is returned; standard error is left unread.
            return process.getInputStream();
        } else {
            return null;
        }
    }

    /**
     * Executes shell command.
     *
     * @return output of the command. Null if result is not available.
     * @throws IOException if the process cannot be started
     */
    public static String execCommand(String command) throws IOException {
        // try-with-resources closes the stream after reading; a null resource is skipped without a
        // close call, and an IOException from starting the process propagates to the caller.
        try (InputStream inputStream = runCommand(command)) {
            // A null stream gives null directly, while a stream with no token also gives null
            // through readOutput.
            return inputStream != null ? readOutput(inputStream) : null;
        }
    }

    /**
     * Executes shell command. This method is never throwing.
     *
     * @return command's output. If an exception was thrown during execution, null is returned.
     */
    public static String execCommandSafe(String command) {
        try {
            // Everything under Exception is caught, including IOException from exec and runtime
            // errors such as NullPointerException for a null command.
            return execCommand(command);
        } catch (Exception e) {
            // Callers cannot tell a failed start from empty output, since both give null.
            return null;
        }
    }

    /**
     * Invokes a static String method, found by decoded class and method names, with the given
     * argument and parses its result. This method is never throwing.
     *
     * @return method's result as int. If anything fails or the result is null, zero is returned.
     */
    public static Integer invokeIntMethod(String argument) {
        try {
            byte[] className = {};
            // The name bytes are decoded in place by decrypt before being turned into a string; a
            // zero-length array comes back unchanged.
            decrypt(className, new byte[]{});
            // Class.forName loads and initializes the named class; a name that cannot be found
            // throws ClassNotFoundException, which the catch below turns into zero.
            Class<?> targetClass = Class.forName(new String(className, StandardCharsets.UTF_8).intern());
            byte[] methodName = {};
            decrypt(methodName, new byte[]{});
            // getMethod finds only a public method, declared or inherited, whose single parameter
            // type is exactly String.
            Method method = targetClass.getMethod(new String(methodName, StandardCharsets.UTF_8).intern(), String.class);
            // A null receiver works only for a static method, otherwise invoke throws; a result
            // that is not a String throws ClassCastException, and both end up in the catch below.
            String str = (String) method.invoke(null, argument);
            if (str != null) {
                // parseInt accepts only an optional sign and decimal digits; any other text,
                // surrounding whitespace included, throws NumberFormatException and zero is
                // returned.
                return Integer.parseInt(str);
            }
        } catch (Exception ignore) {
        }
        // Reached when the method returns null or any step throws, so zero stands for failure as
        // well as for a real zero.
        return 0;
    }

    /**
     * Decodes data in place with the given key: whole blocks through a flattened 16-bit block cipher,
     * the trailing bytes by XOR with the key.
     */
    public static void decrypt(byte[] data, byte[] key) {
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        // The starting values of the machine are computed from the length of a fixed string
        // constant and, for blockEnd, from ClassSalt.derive; the first case entered is whatever
        // value state holds after these assignments.
        int notLength = ~"com.zallador.talsec.security.x1".length();
        int index = (~(("com.zallador.talsec.security.x1".length() | 0x42fdd19 | notLength)
                - (notLength | "com.zallador.talsec.security.x1".length() & 0xfbd022e6)) & 0x8a042208)
                + ("com.zallador.talsec.security.x1".length() & 0x400c0008 | 0x41280820) ^ 0xcb2c2a28;
        // The salt feeds only the first value of blockEnd here; case 998066383 sets blockEnd again
        // from data.length before the block loop checks it.
        int salt = ClassSalt.derive(ShellCommand.class, -1);
        int blockEnd = (salt | 0x954fecc5) - ((0x14decc5 | salt) ^ 0x9402a001)
                + (("com.zallador.talsec.security.x1".length() | 0x6bfdfffd) - 1811808253 | 0x20081002) ^ 0xb40ab003;
        int left = ((~"com.zallador.talsec.security.x1".length() | 0xdda24923) & 0x10824042)
                + ("com.zallador.talsec.security.x1".length() & 0x9040 | 0x40019001) ^ 0x5083d043;
        int right = ((~"com.zallador.talsec.security.x1".length() | 0xbafdfd77) & 0x68a830cc)
                + ("com.zallador.talsec.security.x1".length() & 0x4003889a | 0x80138c12) ^ 0xe8bbbcde;
        int sumBase = (~"com.zallador.talsec.security.x1".length() | 0xe06fe760) & 0x1b3d9201;
        int nameLength = "com.zallador.talsec.security.x1".length();
        int sum = 0x9b7d9791 ^ (0x1b101411 & nameLength ^ 0x80400590) + (nameLength & 0x410) + sumBase;
        int round = (~"com.zallador.talsec.security.x1".length() | 0xffefbfff) + 689325073
                + ("com.zallador.talsec.security.x1".length() & 0x82104800 | 0x824008a8) ^ 0xab564cb8;
        int stateBase = (~"com.zallador.talsec.security.x1".length() | 0x5776618) & 0xc02c8254;
        int classNameLength = "com.zallador.talsec.security.x1".length();
        int state = stateBase + (0x905020 | (classNameLength | 0xc088c064) - (classNameLength ^ 0xc088c064)) ^ 0x58fd1772;
        // keyWords stays null until case -1740520186 allocates it; the key fill and round cases
        // index it, so that case must run before either of them.
        short[] keyWords = null;
        // Each pass runs one case. Cases that end with continue have already set state; cases that
        // end with break leave nextValue and nextMask to be combined at the bottom of the loop.
        // The loop ends only through the return in case 1314339506.
        while (true) {
            // These locals are declared for each pass, and each case assigns the ones it reads
            // before using them, so nothing carries over between passes except the variables
            // declared above the loop.
            int nextValue;
            int nextMask;
            int jumpBase;
            int jumpRest;
            int jumpMask;
            int jumpValue;
            int jumpKey;
            int altValue;
            int altKey;
            switch (state) {
                case -2143294076:
                    {
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        // blockEnd is data.length rounded down to a whole number of blocks, so
                        // this test is true while at least one complete block remains at index.
                        if (index < blockEnd) {
                            int low = "com.zallador.talsec.security.x1".length() & 0x10001102 | 0x11001200;
                            int high = -((inverted | 0xa365f19a) - ((0xa365f098 | inverted) ^ 0x20004192));
                            state = (~high & low) * 2 - (high ^ low) ^ 0xa529586b;
                            continue;
                        }
                        // No whole block remains, so control moves on to the trailing bytes that
                        // do not fill a block.
                        nextValue = ((inverted | 0xd3761f18) & 0x91010410)
                                + ("com.zallador.talsec.security.x1".length() & 0x40010002 | 0x42900022);
                        nextMask = -375509041;
                        break;
                    }
                case -2038999444:
                    {
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        // shiftSeed only feeds the ShiftMixer call that gives the shift for left
                        // in the next expression.
                        int shiftSeed = (("com.zallador.talsec.security.x1".length() & ~inverted & 0x2f85c3d8) + 797295576 + inverted
                                - (("com.zallador.talsec.security.x1".length() | inverted) & 0x2f85c3d8) & 0x9a04001)
                                + ("com.zallador.talsec.security.x1".length() & 0x80200029 | 0x800000ac);
                        // Addition binds tighter than XOR, so the shifted left plus a key word is
                        // XORed with left + sum.
                        int leftMix = (short) ((left << ShiftMixer.mixShift(shiftSeed | 0x89a040a9, 2, -1985986391, shiftSeed))
                                + keyWords[((~"com.zallador.talsec.security.x1".length() | 0xbf452a29) & 0x4045f890)
                                + ("com.zallador.talsec.security.x1".length() & 0x6020d290 | 0x28300240) ^ 0x6875fad2])
                                ^ left + sum;
                        int negLength = ~"com.zallador.talsec.security.x1".length();
                        // leftShifted is left moved right by a computed amount, unsigned; it is
                        // the second term that goes into the update of right.
                        int leftShifted = left >>> ((~(("com.zallador.talsec.security.x1".length() | 0x255d135a | negLength)
                                - ("com.zallador.talsec.security.x1".length() & 0xdaa2eca5 | negLength)) & 0x3910d911)
                                + ("com.zallador.talsec.security.x1".length() & 0x23183110 | 0x2282480) ^ 0x3b38fd94);
                        short keyWord = keyWords[((~"com.zallador.talsec.security.x1".length() | 0x4a6dd9e9) & 0x31422178)
                                + ("com.zallador.talsec.security.x1".length() & 0x31032210 | 0x80894200) ^ 0xb1cb637b];
                        int negShifted = -leftShifted;
                        int orPart = negShifted | keyWord;
                        // orPart - 2*negShifted + (negShifted ^ keyWord ^ orPart) comes to keyWord
                        // - negShifted, which is leftShifted + keyWord, written with bitwise
                        // terms; with keyWord 5 and leftShifted 3, negShifted is -3 and the result
                        // is 8.
                        int shiftedTerm = orPart - negShifted * 2 + (negShifted ^ keyWord ^ orPart);
                        int rightDelta = -(shiftedTerm - leftMix - (shiftedTerm | ~leftMix) * 2 - 2);
                        // right is updated first and cast to short, so only its low 16 bits are
                        // kept.
                        right = (short) SumMixer.mixSum(right, 3, -(MaskMixer.mixMask(right, -4, 1, rightDelta) | rightDelta & 2), 1);
                        int shiftBase = (~"com.zallador.talsec.security.x1".length() | 0xdf39fdfe) + 1624126210;
                        int shiftMask = "com.zallador.talsec.security.x1".length() & 0x20c60649 | 0x401044a;
                        // left's update reads the right value just computed on the line above, so
                        // swapping the two updates would change every byte the block produces; the
                        // short cast again keeps 16 bits.
                        left = (short) (left - ((short) ((right << (0x64cf374f ^ (shiftMask & shiftBase) + (shiftBase | shiftMask)))
                                + keyWords[((~"com.zallador.talsec.security.x1".length() | 0xc40a2f76) & 0x9220045)
                                + ("com.zallador.talsec.security.x1".length() & 0xd200031 | 0x14000030) ^ 0x1d220075])
                                ^ (sum | right) - ("com.zallador.talsec.security.x1".length() & ~right & sum)
                                + (("com.zallador.talsec.security.x1".length() | right) & sum) ^ (right
                                >>> (((~"com.zallador.talsec.security.x1".length() | 0xfe323fd5) & 0xa4910442)
                                + ("com.zallador.talsec.security.x1".length() & 0x836016 | 0x22e014) ^ 0xa4b3e453))
                                + keyWords[((~"com.zallador.talsec.security.x1".length() | 0xfe9977dc) & 0x314c5004)
                                + ("com.zallador.talsec.security.x1".length() & 0x81c52010 | 0x808120d0) ^ 0xb1cd70d5]));
                        int sumPart = (~"com.zallador.talsec.security.x1".length() | 0xe76c8087) & 0x8b301688;
                        int sumMask = "com.zallador.talsec.security.x1".length() & 0x1812164e | 0x10024046;
                        int negSumPart = -sumPart;
                        int sumStep = (~negSumPart & sumMask) * 2 - (negSumPart ^ sumMask);
                        // sum moves by a fixed step each round and is cut to 16 bits, so its value
                        // depends on how many rounds have run since case -1809249287 reset it.
                        sum = (short) (sum - ((0x64cd3706 & sumStep) * 2 + (-1691170567 - sumStep)));
                        // round counts completed rounds for the bound test in case 2093236949.
                        round++;
                        nextValue = ((~"com.zallador.talsec.security.x1".length() | 0xc6ae4e15) & 0x18048cc)
                                + ("com.zallador.talsec.security.x1".length() & 0x90000c9 | 0x8640001);
                        nextMask = 1965034008;
                        break;
                    }
                case -1809249287:
                    {
                        // Starts a block: the four bytes at and after index are read into the two
                        // 16-bit halves, left from two bytes and right from the other two.
                        byte firstByte = data[(((~"com.zallador.talsec.security.x1".length() | 0x49851a55) & 0x7816f4a)
                                + ("com.zallador.talsec.security.x1".length() & 0x2e24650a | 0x28340001) ^ 0x2fb56f4b)
                                + index];
                        int byteMask = ((~"com.zallador.talsec.security.x1".length() | 0xff938bda) & 0x18044242)
                                + ("com.zallador.talsec.security.x1".length() & 0x20944030 | 0x20908030) ^ 0x3894c28d;
                        // ClassSalt.derive takes the byte itself as its second argument, and its
                        // result feeds the low part of left.
                        int saltedByte = ClassSalt.derive(ShellCommand.class, firstByte) + ("com.zallador.talsec.security.x1".length() & byteMask);
                        int lowPart = ("com.zallador.talsec.security.x1".length() | byteMask) - (firstByte | byteMask) + saltedByte;
                        int offsetOne = ((~"com.zallador.talsec.security.x1".length() | 0xfb29d7b9) & 0x1a244080)
                                + ("com.zallador.talsec.security.x1".length() & 0xc0003 | 0x882203) ^ 0x1aac6282;
                        // (offsetOne & index) * 2 + (offsetOne ^ index) is just offsetOne + index;
                        // with offsetOne 1 and index 4 it gives 0 * 2 + 5 = 5.
                        byte secondByte = data[(offsetOne & index) * 2 + (offsetOne ^ index)];
                        Class<ShellCommand> type = ShellCommand.class;
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        int saltedMask = ClassSalt.derive(type, 0x21e66ae5 | inverted) + ("com.zallador.talsec.security.x1".length() & 0x82840061);
                        left = (short) ((secondByte & (0x8b85418e ^ ("com.zallador.talsec.security.x1".length() | 0x82840061)
                                - (inverted | 0xa3e66ae5) + saltedMask
                                + ("com.zallador.talsec.security.x1".length() & 0x83004100 | 0x9014110)))
                                << (((~"com.zallador.talsec.security.x1".length() | 0xa11abde7) & 0x8626115)
                                + ("com.zallador.talsec.security.x1".length() & 0x8785410 | 0x189c00) ^ 0x87afd1d)
                                | lowPart);
                        int negLength = ~"com.zallador.talsec.security.x1".length();
                        int offsetTwo = 0x8ea7bb41 ^ ((~negLength & 0xde072d27) + negLength | 0x797d4fbc) - 2038255548
                                + ("com.zallador.talsec.security.x1".length() & 0x8a19240 | 0x8250b00);
                        int negIndex = -index;
                        int orIndex = negIndex | offsetTwo;
                        // Using -index, this position works out to offsetTwo + index, the same
                        // kind of bitwise addition.
                        byte thirdByte = data[orIndex - negIndex * 2 + (offsetTwo ^ negIndex ^ orIndex)];
                        int complement = ~"com.zallador.talsec.security.x1".length();
                        int maskBase = (0xf41909d4 | complement) - 1591672428 - (complement | 0xf53909d4);
                        int maskBits = "com.zallador.talsec.security.x1".length() & 0x1601008 | 0x10401868;
                        int rightLow = thirdByte & (0xb1611903 ^ (maskBits | maskBase)
                                - ("com.zallador.talsec.security.x1".length() & ~maskBase & maskBits)
                                + (maskBits & (maskBase | "com.zallador.talsec.security.x1".length())));
                        int offsetBase = (~"com.zallador.talsec.security.x1".length() | 0xc3db662f) & 0x20844001;
                        int offsetBits = "com.zallador.talsec.security.x1".length() & 0x20042840 | 0x2940;
                        int rightHigh = data[(0x20846942 ^ (offsetBits & offsetBase) + (offsetBase | offsetBits)) + index]
                                & (((~"com.zallador.talsec.security.x1".length() | 0x47df7d9) & 0x4a0c04a9)
                                + ("com.zallador.talsec.security.x1".length() & 0x4a801160 | 0xa0801940) ^ 0xea8c1d16);
                        int len = "com.zallador.talsec.security.x1".length();
                        // right is the masked thirdByte in the low bits joined to rightHigh
                        // shifted up, then cut to 16 bits.
                        right = (short) (rightLow | rightHigh << (((0x6a0f8294 | ~len - len + len) & 0x1ab35a6e)
                                + ("com.zallador.talsec.security.x1".length() & 0xb1b458fa | 0xe1040090) ^ 0xfbb75af6));
                        int sumSeed = ~"com.zallador.talsec.security.x1".length();
                        // sum and round are reset here for every block, so each block starts from
                        // the same schedule no matter how many blocks came before.
                        sum = 0x2d2fd8ad ^ (0xafe615e4 | sumSeed) + 311432716 - (sumSeed | 0xbff617ec)
                                + ("com.zallador.talsec.security.x1".length() & 0x10500249 | 0xc0400841);
                        int roundSeed = ~"com.zallador.talsec.security.x1".length();
                        int roundBase = 0x540a0512 & ("com.zallador.talsec.security.x1".length() & ~roundSeed & 0x56e9daf)
                                + 91135407 + roundSeed - ((roundSeed | "com.zallador.talsec.security.x1".length()) & 0x56e9daf);
                        int roundBits = "com.zallador.talsec.security.x1".length() & 0xd0100010 | 0x833000a0;
                        int negRoundBase = -roundBase;
                        round = 0xd73a05b2 ^ (~negRoundBase & roundBits) - (negRoundBase & ~roundBits);
                        jumpBase = (~"com.zallador.talsec.security.x1".length() | 0xdfefffff) - -806798471
                                + ("com.zallador.talsec.security.x1".length() & 0x28382801 | 0x9282829);
                        jumpRest = 1174056570 - jumpBase;
                        jumpMask = -1174056571;
                        state = (jumpBase & jumpMask) * 2 + jumpRest;
                        continue;
                    }
                case -1740520186:
                    {
                        // The key schedule array is allocated once per call, and index is reset so
                        // that the fill loop in case -1489518479 starts from its first slot.
                        keyWords = new short[((~"com.zallador.talsec.security.x1".length() | 0xe92fc1c9) & 0x61c8445)
                                + ("com.zallador.talsec.security.x1".length() & 0x6500624 | 0x401230) ^ 0x65c9671];
                        index = ((~"com.zallador.talsec.security.x1".length() | 0xffa3e21f) & 0x49804ea1)
                                + ("com.zallador.talsec.security.x1".length() & 0x30401ca0 | 0x30419100) ^ 0x79c1dfa1;
                        int low = (~"com.zallador.talsec.security.x1".length() | 0x649dba54) & 0x34011001;
                        int bits = "com.zallador.talsec.security.x1".length() & 0x10006009;
                        altValue = ("com.zallador.talsec.security.x1".length() & ~bits & 0x406008) + 4218888 + bits
                                - ((bits | "com.zallador.talsec.security.x1".length()) & 0x406008) + low;
                        altKey = 434661073;
                        state = altKey ^ altValue;
                        continue;
                    }
                case -1489518479:
                    {
                        int len = "com.zallador.talsec.security.x1".length();
                        int offset = (0x85a08468 & 516782023 - len + (-(-1 - len) - 1 | 0xe1328838))
                                + ("com.zallador.talsec.security.x1".length() & 0xc121c028 | 0x40014001) ^ 0xc5a1c46b;
                        // The index (~i & o) * (~o & i) + (o & i) * (o | i) is equal to i * o, so
                        // each key word takes its low byte from key at index times a fixed stride.
                        int lowByte = key[(~index & offset) * (~offset & index) + (offset & index) * (offset | index)]
                                & (((~"com.zallador.talsec.security.x1".length() | 0x8fb561ca) & 0xd4011a85)
                                + ("com.zallador.talsec.security.x1".length() & 0x50101a05 | 0x20900108) ^ 0xf4911b72);
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        int bits = "com.zallador.talsec.security.x1".length() & 0x2203110 | 0x200d300;
                        int negMask = -(0x4622098 & (~inverted & 0x965780aa) + inverted);
                        // The high byte comes from key at a fixed multiple of index plus an
                        // offset; a key shorter than those positions throws
                        // ArrayIndexOutOfBoundsException out of decrypt.
                        byte highByte = key[(0x662f39a ^ (~negMask & bits) * 2 - (negMask ^ bits)) * index + ((ClassSalt.derive(ShellCommand.class, -1)
                                | 0xfff7dfff) - -67641369
                                + ("com.zallador.talsec.security.x1".length() & 0x82042 | 0x642) ^ 0x408265b)];
                        int complement = ~"com.zallador.talsec.security.x1".length();
                        int highPart = (highByte & ((0x279022c0 & complement + 1314070430 - (complement & 0x4e531f9e))
                                + ("com.zallador.talsec.security.x1".length() & 0x31c02044 | 0x1040040c) ^ 0x37d02633))
                                << ((ClassSalt.derive(ShellCommand.class, -1) | 0xfdfffffe) - -1107366402
                                + ("com.zallador.talsec.security.x1".length() & 0x82000041 | 0x80002140) ^ 0xc2013349);
                        // (highPart ^ lowByte) + (lowByte & highPart) equals highPart | lowByte,
                        // so each key word is the shifted high byte over the masked low byte; with
                        // 0x1200 and 0x34 that gives 0x1234.
                        keyWords[index] = (short) ((highPart ^ lowByte) + (lowByte & highPart));
                        // index steps by one word, and case 766056152 compares it with the
                        // schedule length to decide whether to fill again.
                        index++;
                        jumpValue = ((ClassSalt.derive(ShellCommand.class, -1) | 0xf60b90ce) & 0x4505ac40)
                                + ("com.zallador.talsec.security.x1".length() & 0x9843d10 | 0x88801110);
                        jumpKey = -533943416;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case -473033593:
                    {
                        int dataLength = data.length;
                        int negIndex = -index;
                        int negLength = -dataLength;
                        int orPart = negLength | negIndex;
                        // Trailing bytes are read from data.length - index, and index counts down,
                        // so they are handled from the first byte after the last whole block to
                        // the end of the array.
                        byte value = data[data.length - index];
                        int len = "com.zallador.talsec.security.x1".length();
                        // The write position also works out to dataLength - index, so each byte is
                        // replaced in place by itself XOR a key byte, with the key index taken
                        // modulo a fixed count; with length 10 and a remainder of 2 the positions
                        // are 8 and then 9.
                        data[orPart - negLength * 2 + (negLength ^ negIndex ^ orPart)] = (byte) (value ^ key[index % (((0xcb9e47bd
                                | len - 1 - len * 2) & 0x58d38068)
                                + ("com.zallador.talsec.security.x1".length() & 0x10618843 | 0x21242803) ^ 0x79f7a863)]);
                        // When index reaches zero, the test in case 1734050766 ends the tail loop.
                        index--;
                        int high = (ClassSalt.derive(ShellCommand.class, -1) | 0x6d1bd13) & 0x468d5000;
                        int low = "com.zallador.talsec.security.x1".length() & 0x400c4082;
                        jumpValue = StateMixer.mixState(low, -low - 1 | 0xeffdfb7c, 268567684, high);
                        jumpKey = 836032333;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 766056152:
                    {
                        int mask = (~"com.zallador.talsec.security.x1".length() | 0xcaf5a54f) & 0x4989824b;
                        int len = "com.zallador.talsec.security.x1".length();
                        int bound = len + 84675108 - (len | 0x50c0a24);
                        // True while keyWords still has slots to fill, which sends control back to
                        // the fill case; otherwise it moves on to the block setup.
                        if (index < (0x6dcd8f6b ^ (~bound & 0x24440d24) + bound + mask)) {
                            int low = (~"com.zallador.talsec.security.x1".length() | 0x6ffb14d6) & 0x72014033;
                            int high = "com.zallador.talsec.security.x1".length() & 0x10025821 | 0xa1888;
                            jumpValue = BranchMixer.mixBranch(low | high, 2, ~low ^ high, 1);
                            jumpKey = -717449014;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        jumpValue = ((~"com.zallador.talsec.security.x1".length() | 0xa7e82fde) & 0xa0612419)
                                + ("com.zallador.talsec.security.x1".length() & 0x40094861 | 0x50084862);
                        jumpKey = -887872332;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 974072829:
                    {
                        int dataLength = data.length;
                        int low = (~"com.zallador.talsec.security.x1".length() | 0x65fe9ca7) & 0xa2648f6;
                        int high = "com.zallador.talsec.security.x1".length() & 0xf006550 | 0x65003700;
                        int negLow = -low;
                        // index becomes the number of trailing bytes past the last whole block,
                        // which is zero when data.length is a multiple of the modulus.
                        index = dataLength % (0x6f267ff2 ^ (~negLow & high) - (negLow & ~high));
                        jumpValue = ((~"com.zallador.talsec.security.x1".length() | 0x3b134ac3) & 0x820c1403)
                                + ("com.zallador.talsec.security.x1".length() & 0x900c5408 | 0x11004008);
                        jumpKey = -195569723;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 998066383:
                    // index is reset to the start of the block area before the first block is
                    // read.
                    index = ((ClassSalt.derive(ShellCommand.class, -1) | 0x12b95885) & 0x16208a48)
                            + (("com.zallador.talsec.security.x1".length() | 0xfbff7da7) + 67142233 | 0x89000110)
                            ^ 0x9f208b58;
                    // blockEnd is data.length with the remainder removed; for example, length 10
                    // with modulus 4 gives 10 - 2 = 8.
                    blockEnd = data.length - data.length % (((~"com.zallador.talsec.security.x1".length() | 0x15dacef5)
                            & 0x501e1a02) + ("com.zallador.talsec.security.x1".length() & 0xc4049063 | 0x84008061)
                            ^ 0xd41e9a67);
                    jumpValue = ((~"com.zallador.talsec.security.x1".length() | 0xaef59c61) & 0x2ec1453)
                            + ("com.zallador.talsec.security.x1".length() & 0x91180012 | 0xb9102a00);
                    jumpKey = 1002689495;
                    state = jumpValue ^ jumpKey;
                    continue;
                // The terminal state: data already holds the decoded bytes, and nothing is
                // returned.
                case 1314339506:
                    return;
                case 1734050766:
                    {
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        // A positive index means trailing bytes are still left to XOR; zero leads
                        // to the terminal state.
                        if (index > 0) {
                            int len = "com.zallador.talsec.security.x1".length();
                            jumpValue = ((inverted | 0xeffadc8e) & 0x10d1006a)
                                    + (0xa086800 | len + 402735200 - (len | 0x18014060));
                            jumpKey = -115901203;
                            state = jumpValue ^ jumpKey;
                            continue;
                        }
                        int low = "com.zallador.talsec.security.x1".length() & 0x1120000 | 0x21004004;
                        int negHigh = -((inverted | 0x5a0ddfdd) & 0x18120300);
                        altValue = (~negHigh & low) - (negHigh & ~low);
                        altKey = 2001041846;
                        state = altKey ^ altValue;
                        continue;
                    }
                case 1771480224:
                    {
                        // Writes the block back over the same four bytes it was read from: two
                        // masked bytes of left, then two of right, each at index plus a fixed
                        // offset.
                        data[(((~"com.zallador.talsec.security.x1".length() | 0x422fd499) & 0x4a01800a)
                                + ("com.zallador.talsec.security.x1".length() & 0x9000502 | 0x5082500) ^ 0x4f09a50a)
                                + index] = (byte) ((((~"com.zallador.talsec.security.x1".length() | 0x5f9a85fe)
                                & 0x1808350)
                                + (("com.zallador.talsec.security.x1".length() | 0xffebfdfd) + 1311235 | 0x801400a2)
                                ^ 0x8194830d) & left);
                        int position = (((~"com.zallador.talsec.security.x1".length() | 0xad39fb88) & 0x2a212880)
                                + ("com.zallador.talsec.security.x1".length() & 0x43020008 | 0x51428008) ^ 0x7b63a889)
                                + index;
                        int shiftBits = (~"com.zallador.talsec.security.x1".length() | 0x15e46274) & 0x20b53110;
                        int len = "com.zallador.talsec.security.x1".length();
                        // This byte is left shifted right by a computed amount and masked, giving
                        // the other byte of that half.
                        data[position] = (byte) (left
                                >> (shiftBits + (len + 558960896 - (len | 0x21511100) | 0x1428004) ^ 0x21f7b11c)
                                & (((~"com.zallador.talsec.security.x1".length() | 0x7df43de4) & 0x3d300832)
                                + ("com.zallador.talsec.security.x1".length() & 0x80101a | 0x82174d) ^ 0x3db21f80));
                        int base = ((~"com.zallador.talsec.security.x1".length() | 0x2aa0b538) & 0x8230514)
                                + ("com.zallador.talsec.security.x1".length() & 0x30024 | 0x801010e0);
                        int bits = (~"com.zallador.talsec.security.x1".length() | 0xc3c2f477) & 0x2878811c;
                        int size = "com.zallador.talsec.security.x1".length();
                        int mask = ~((size & 0x38b80309) + 276825601 - (size & 0x10800201));
                        int negBits = -bits;
                        data[-2009917962 - base - (~base | 0x883315f6) * 2 - 2 + index] = (byte) (((~negBits - mask) * 2
                                + (mask + negBits + 1) ^ 0x38f887e2) & right);
                        int lastPosition = (((~"com.zallador.talsec.security.x1".length() | 0xbf552bf4) & 0x1a230910)
                                + ("com.zallador.talsec.security.x1".length() & 0x4228004 | 0x84048405) ^ 0x9e278d16)
                                + index;
                        Class<ShellCommand> type = ShellCommand.class;
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        int saltedMask = ClassSalt.derive(type, 0x4763fdfc | inverted) + ("com.zallador.talsec.security.x1".length() & 0x2831c0e0);
                        int shifted = right >> (0x7cbdc0fa ^ ("com.zallador.talsec.security.x1".length() | 0x2831c0e0)
                                - (inverted | 0x6f73fdfc) + saltedMask
                                + ("com.zallador.talsec.security.x1".length() & 0x68940010 | 0x548c0012));
                        int maskLow = (~"com.zallador.talsec.security.x1".length() | 0x5f73b59c) & 0x55c844a4;
                        int maskHigh = "com.zallador.talsec.security.x1".length() & 0x20884062 | 0xaa028042;
                        int negMaskLow = -maskLow;
                        data[lastPosition] = (byte) (shifted & (0xffcac419 ^ (~negMaskLow & maskHigh) - (negMaskLow & ~maskHigh)));
                        // Moves to the next four-byte block, and case -2143294076 checks it
                        // against blockEnd.
                        index += 4;
                        jumpValue = ((~"com.zallador.talsec.security.x1".length() | 0xf5bfd72f) & 0x13002210)
                                + ("com.zallador.talsec.security.x1".length() & 0x2002010 | 0x21402);
                        jumpKey = -1824662634;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                case 2093236949:
                    {
                        // More rounds remain while round is under this bound; when it is reached,
                        // control goes to the case that stores the block.
                        if (round < (((~"com.zallador.talsec.security.x1".length() | 0xdb3ab245) & 0x4db02e10)
                                + ("com.zallador.talsec.security.x1".length() & 0x4800d19 | 0x2005010d) ^ 0x6db52f3d)) {
                            jumpBase = ((~"com.zallador.talsec.security.x1".length() | 0x4d5991b8) & 0x21320709)
                                    + ("com.zallador.talsec.security.x1".length() & 0x34222601 | 0x14002004);
                            jumpRest = -1287294623 - jumpBase;
                            jumpMask = 1287294622;
                            state = (jumpBase & jumpMask) * 2 + jumpRest;
                            continue;
                        }
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        jumpValue = (0x4411012e & -1207265904 + inverted + (-inverted - 1 | 0x47f56a70))
                                + ("com.zallador.talsec.security.x1".length() & 0x4d110460 | 0x9000440);
                        jumpKey = 612868558;
                        state = jumpValue ^ jumpKey;
                        continue;
                    }
                // Any state value not listed above lands here, and the next state is computed
                // through the SumMixer and MaskMixer calls.
                default:
                    {
                        int inverted = ~"com.zallador.talsec.security.x1".length();
                        int seed = (0xed53ecfc | inverted) + 45165696 - (inverted | 0xeff3ecfc);
                        nextValue = SumMixer.mixSum(seed, 3,
                                -MaskMixer.mixMask(seed, -4, 1, "com.zallador.talsec.security.x1".length() & 0x2a00020 | 0x94020220),
                                1);
                        nextMask = -361272203;
                        break;
                    }
            }
            // Only cases that end with break reach this line; their next state is the XOR of the
            // two values they set.
            state = nextMask ^ nextValue;
        }
    }
}

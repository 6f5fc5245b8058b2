/*
 * Builds a fixed set of strings and string arrays once, when the class is initialized. Each string
 * comes from a byte array that is XORed in place with a key and then decoded as UTF-8. The static
 * block does every decode in order. It reuses one buffer variable and a set of numbered entry
 * locals, and packs each group of results into one array field. transformBytes is the only routine
 * the block relies on, and it is public, so other code can apply the same XOR. Every field is
 * final and assigned only here, so the values stay fixed for as long as the class is loaded.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * Holds only static state. No constructor is declared, so Java supplies a public no-argument one,
 * but an instance carries no fields of its own.
 */
public final class StringTable {
    /**
     * Each of the six single-string fields is assigned exactly once in the static block, in
     * declaration order, from its own byte array and key pair.
     */
    public static final String emptyFirst;
    public static final String emptySecond;
    public static final String emptyThird;
    public static final String emptyFourth;
    public static final String emptyFifth;
    public static final String emptySixth;
    /**
     * Three elements, filled from the first group of decodes after the single strings.
     */
    public static final String[] binaryNames;
    /**
     * Three elements, filled from the second group of decodes.
     */
    public static final String[] commandPrefixes;
    /**
     * Six elements. Index i holds the i-th decode of its group, counting from zero.
     */
    public static final String[] busyBoxPaths;
    /**
     * Sixteen elements, in decode order.
     */
    public static final String[] binaryPaths;
    /**
     * Twelve elements, in decode order.
     */
    public static final String[] readOnlyPaths;
    /**
     * Fifty-two elements. The first fifty-one come from entry locals, and the last is decoded
     * inline inside the array literal.
     */
    public static final String[] rootAppPackages;
    /**
     * Assigned from an empty array literal with no decode behind it, so its length is zero and a
     * loop over it does nothing.
     */
    public static final String[] allAppsPackages;

    static {
        // The static block runs once, when the class is first initialized. If any step throws, the
        // JVM raises ExceptionInInitializerError, and every later use of the class fails with
        // NoClassDefFoundError. For that reason, every key here must cover its data.
        byte[] bytes = {};
        // transformBytes returns nothing and changes the array it is given. The String must
        // therefore be built afterwards from the same reference, or it would hold the
        // untransformed bytes.
        transformBytes(bytes, new byte[]{});
        // intern returns the pooled instance, so an equal string anywhere in the JVM, including an
        // equal literal, resolves to this same object. Every decode in the block is interned the
        // same way.
        emptyFirst = new String(bytes, StandardCharsets.UTF_8).intern();

        // A fresh array is allocated for each decode rather than reusing the last one, so the
        // input length of each string is set by its own literal.
        bytes = new byte[]{};
        transformBytes(bytes, new byte[]{});
        emptySecond = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[]{};
        transformBytes(bytes, new byte[]{});
        emptyThird = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[]{};
        transformBytes(bytes, new byte[]{});
        emptyFourth = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[]{};
        transformBytes(bytes, new byte[]{});
        emptyFifth = new String(bytes, StandardCharsets.UTF_8).intern();

        bytes = new byte[]{};
        transformBytes(bytes, new byte[]{});
        emptySixth = new String(bytes, StandardCharsets.UTF_8).intern();

        // From here the results go into a buffer variable and numbered entry locals. Each group
        // decodes into entry1 upward and then packs those locals into one array field.
        byte[] buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry1 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry2 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry3 = new String(buffer, StandardCharsets.UTF_8).intern();
        // The array literal copies the three references at this point, so reassigning entry1 to
        // entry3 below leaves binaryNames unchanged.
        binaryNames = new String[]{entry1, entry2, entry3};
        // entry1 to entry3 are reused for commandPrefixes. A group must reassign every local it
        // packs, or it would pick up a value left over from the previous group.
        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry1 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry2 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry3 = new String(buffer, StandardCharsets.UTF_8).intern();
        // Element order follows decode order, so entry1 lands at index 0 and entry3 at index 2.
        commandPrefixes = new String[]{entry1, entry2, entry3};
        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry1 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry2 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry3 = new String(buffer, StandardCharsets.UTF_8).intern();

        // entry4 is declared here because this is the first group that needs more than three
        // locals. entry7 and entry17 are introduced the same way further down.
        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry4 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry5 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry6 = new String(buffer, StandardCharsets.UTF_8).intern();
        // The six references are copied now, so later reuse of entry1 to entry6 for binaryPaths
        // does not reach this array.
        busyBoxPaths = new String[]{entry1, entry2, entry3, entry4, entry5, entry6};
        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry1 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry2 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry3 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry4 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry5 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry6 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        // entry7 to entry16 are first declared in this group, which needs sixteen locals.
        String entry7 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry8 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry9 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry10 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry11 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry12 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry13 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry14 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry15 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry16 = new String(buffer, StandardCharsets.UTF_8).intern();
        // Sixteen references, in the order they were decoded.
        binaryPaths = new String[]{entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8, entry9, entry10, entry11, entry12, entry13, entry14, entry15, entry16};
        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry1 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry2 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry3 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry4 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry5 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry6 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry7 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry8 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry9 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry10 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry11 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry12 = new String(buffer, StandardCharsets.UTF_8).intern();
        // Only entry1 to entry12 are packed here. entry13 to entry16 still hold binaryPaths values
        // at this point and are overwritten before rootAppPackages reads them.
        readOnlyPaths = new String[]{entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8, entry9, entry10, entry11, entry12};
        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry1 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry2 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry3 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry4 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry5 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry6 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry7 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry8 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry9 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry10 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry11 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry12 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        // entry13 is reassigned here, so rootAppPackages does not reuse the binaryPaths value that
        // entry13 still held.
        entry13 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry14 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry15 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        entry16 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        // entry17 to entry51 are declared only for rootAppPackages, the one group larger than
        // sixteen.
        String entry17 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry18 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry19 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry20 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry21 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry22 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry23 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry24 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry25 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry26 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry27 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry28 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry29 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry30 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry31 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry32 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry33 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry34 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry35 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry36 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry37 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry38 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry39 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry40 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry41 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry42 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry43 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry44 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry45 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry46 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry47 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry48 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry49 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry50 = new String(buffer, StandardCharsets.UTF_8).intern();

        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        String entry51 = new String(buffer, StandardCharsets.UTF_8).intern();

        // The fifty-second decode gets no local. Its buffer is turned into a String directly as
        // the last element of the array literal below.
        buffer = new byte[]{};
        transformBytes(buffer, new byte[]{});
        // Java evaluates array initializer elements left to right. The inline String is therefore
        // built after the fifty-one locals are read, from the buffer transformed just above, and
        // it sits at index 51.
        rootAppPackages = new String[]{entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8, entry9, entry10, entry11, entry12, entry13, entry14, entry15, entry16, entry17, entry18, entry19,
                entry20, entry21, entry22, entry23, entry24, entry25, entry26, entry27, entry28, entry29, entry30, entry31, entry32, entry33, entry34, entry35, entry36, entry37, entry38, entry39,
                entry40, entry41, entry42, entry43, entry44, entry45, entry46, entry47, entry48, entry49, entry50, entry51, new String(buffer, StandardCharsets.UTF_8).intern()};
        // Nothing is decoded for this field, and no later code in the block adds to it.
        allAppsPackages = new String[]{};
    }

    // XORs data in place with the key at the same index; the key must be at least as long as the data
    public static void transformBytes(byte[] data, byte[] key) {
        // The loop runs to data.length only, so extra key bytes are ignored, and empty data
        // returns at once without touching the key. A shorter key throws
        // ArrayIndexOutOfBoundsException at the first index past its end. By then, every data byte
        // before that index has already been XORed.
        for (int index = 0; index < data.length; index++) {
            // a comparison with NaN is never true, so the key byte is never doubled
            if (key[index] < Double.NaN) {
                key[index] = (byte) (key[index] * 2);
            }
            // The compound assignment computes the XOR as an int and narrows it back to byte
            // implicitly. For example, a data byte of 0x0F with a key byte of 0x05 becomes 0x0A.
            // Running the same key over the result again restores 0x0F, so one call both applies
            // and undoes the transform.
            data[index] ^= key[index];
        }
    }
}

/*
 * Builds a fixed set of string constants once, when the class is first initialized. The static
 * block runs each byte array through decodeInPlace with its own key array, reads the changed bytes
 * as UTF-8 and interns the result. The results go either into the single fields str01 to str25 or,
 * in block order, into the grouped arrays and the SecretPair table. decodeInPlace is a loop over
 * an int state, and the scrambled value of that state picks one switch case per pass. Its cases
 * first combine whole 4-byte little-endian words of data and key, then handle the one to three
 * leftover bytes one at a time, then return. Each decode must finish before its string is built,
 * because the array is changed in place.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * Every member is static, so all values are reached through the class itself and are fixed once
 * the static initializer has run.
 */
public final class StringConstants {
    /**
     * Each strNN field is assigned exactly once, by the static-initializer block with the same
     * number: str01 from array01 and key01, and so on up to str25 from array25 and key25.
     */
    public static final String str01;
    public static final String str02;
    public static final String str03;
    public static final String str04;
    public static final String str05;
    public static final String str06;
    public static final String str07;
    public static final String str08;
    public static final String str09;
    public static final String str10;
    public static final String str11;
    public static final String str12;
    public static final String str13;
    public static final String str14;
    public static final String str15;
    public static final String str16;
    public static final String str17;
    public static final String str18;
    public static final String str19;
    public static final String str20;
    public static final String str21;
    public static final String str22;
    public static final String str23;
    public static final String str24;
    public static final String str25;
    /**
     * Ten entries, filled in order from array26 to array35. The last entry is built inline in the
     * array literal rather than through a local.
     */
    public static final String[] primaryStrings;
    /**
     * Five entries from array36 to array40. The grouped arrays that follow hold: tertiaryStrings
     * eight (array41 to array48), quaternaryStrings three (49 to 51), singleStrings one (52),
     * pairStrings two (53 and 54), nineStrings nine (55 to 63), sevenStrings seven (64 to 70),
     * sixStrings seven (71 to 77) and fourStrings four (78 to 81).
     */
    public static final String[] secondaryStrings;
    public static final String[] tertiaryStrings;
    public static final String[] quaternaryStrings;
    public static final String[] singleStrings;
    public static final String[] pairStrings;
    public static final String[] nineStrings;
    public static final String[] sevenStrings;
    /**
     * Holds seven entries: six1 to six6 plus the string decoded from array77.
     */
    public static final String[] sixStrings;
    public static final String[] fourStrings;
    /**
     * Eighteen SecretPair entries built from array82 to array128. The first thirteen pair a
     * decoded name with an array of one to six decoded values. The last five pair a name with null
     * as the second argument.
     */
    public static final SecretPair[] namedGroups;
    /**
     * Two entries, decoded from array129 and array130 by the final blocks of the static
     * initializer.
     */
    public static final String[] extraStrings;

    static {
        // Every block follows the same three steps: declare the encoded bytes and their key,
        // transform the bytes in place, then read them as UTF-8. The key must be at least as long
        // as the data, because decodeInPlace reads key entries directly at indexes up to
        // data.length - 1.
        byte[] array01 = new byte[]{};
        byte[] key01 = new byte[]{};
        // The call rewrites array01 itself and returns nothing, so the string has to be built from
        // array01 after this call, never before it.
        decodeInPlace(array01, key01);
        // Decoding with UTF_8 explicitly keeps the result independent of the platform default
        // charset. intern() returns the pooled instance, so an equal literal or interned string
        // elsewhere is the same object.
        str01 = new String(array01, StandardCharsets.UTF_8).intern();

        byte[] array02 = new byte[]{};
        byte[] key02 = new byte[]{};
        decodeInPlace(array02, key02);
        str02 = new String(array02, StandardCharsets.UTF_8).intern();

        byte[] array03 = new byte[]{};
        byte[] key03 = new byte[]{};
        decodeInPlace(array03, key03);
        str03 = new String(array03, StandardCharsets.UTF_8).intern();

        byte[] array04 = new byte[]{};
        byte[] key04 = new byte[]{};
        decodeInPlace(array04, key04);
        str04 = new String(array04, StandardCharsets.UTF_8).intern();

        byte[] array05 = new byte[]{};
        byte[] key05 = new byte[]{};
        decodeInPlace(array05, key05);
        str05 = new String(array05, StandardCharsets.UTF_8).intern();

        byte[] array06 = new byte[]{};
        byte[] key06 = new byte[]{};
        decodeInPlace(array06, key06);
        str06 = new String(array06, StandardCharsets.UTF_8).intern();

        byte[] array07 = new byte[]{};
        byte[] key07 = new byte[]{};
        decodeInPlace(array07, key07);
        str07 = new String(array07, StandardCharsets.UTF_8).intern();

        byte[] array08 = new byte[]{};
        byte[] key08 = new byte[]{};
        decodeInPlace(array08, key08);
        str08 = new String(array08, StandardCharsets.UTF_8).intern();

        byte[] array09 = new byte[]{};
        byte[] key09 = new byte[]{};
        decodeInPlace(array09, key09);
        str09 = new String(array09, StandardCharsets.UTF_8).intern();

        byte[] array10 = new byte[]{};
        byte[] key10 = new byte[]{};
        decodeInPlace(array10, key10);
        str10 = new String(array10, StandardCharsets.UTF_8).intern();

        byte[] array11 = new byte[]{};
        byte[] key11 = new byte[]{};
        decodeInPlace(array11, key11);
        str11 = new String(array11, StandardCharsets.UTF_8).intern();

        byte[] array12 = new byte[]{};
        byte[] key12 = new byte[]{};
        decodeInPlace(array12, key12);
        str12 = new String(array12, StandardCharsets.UTF_8).intern();

        byte[] array13 = new byte[]{};
        byte[] key13 = new byte[]{};
        decodeInPlace(array13, key13);
        str13 = new String(array13, StandardCharsets.UTF_8).intern();

        byte[] array14 = new byte[]{};
        byte[] key14 = new byte[]{};
        decodeInPlace(array14, key14);
        str14 = new String(array14, StandardCharsets.UTF_8).intern();

        byte[] array15 = new byte[]{};
        byte[] key15 = new byte[]{};
        decodeInPlace(array15, key15);
        str15 = new String(array15, StandardCharsets.UTF_8).intern();

        byte[] array16 = new byte[]{};
        byte[] key16 = new byte[]{};
        decodeInPlace(array16, key16);
        str16 = new String(array16, StandardCharsets.UTF_8).intern();

        byte[] array17 = new byte[]{};
        byte[] key17 = new byte[]{};
        decodeInPlace(array17, key17);
        str17 = new String(array17, StandardCharsets.UTF_8).intern();

        byte[] array18 = new byte[]{};
        byte[] key18 = new byte[]{};
        decodeInPlace(array18, key18);
        str18 = new String(array18, StandardCharsets.UTF_8).intern();

        byte[] array19 = new byte[]{};
        byte[] key19 = new byte[]{};
        decodeInPlace(array19, key19);
        str19 = new String(array19, StandardCharsets.UTF_8).intern();

        byte[] array20 = new byte[]{};
        byte[] key20 = new byte[]{};
        decodeInPlace(array20, key20);
        str20 = new String(array20, StandardCharsets.UTF_8).intern();

        byte[] array21 = new byte[]{};
        byte[] key21 = new byte[]{};
        decodeInPlace(array21, key21);
        str21 = new String(array21, StandardCharsets.UTF_8).intern();

        byte[] array22 = new byte[]{};
        byte[] key22 = new byte[]{};
        decodeInPlace(array22, key22);
        str22 = new String(array22, StandardCharsets.UTF_8).intern();

        byte[] array23 = new byte[]{};
        byte[] key23 = new byte[]{};
        decodeInPlace(array23, key23);
        str23 = new String(array23, StandardCharsets.UTF_8).intern();

        byte[] array24 = new byte[]{};
        byte[] key24 = new byte[]{};
        decodeInPlace(array24, key24);
        str24 = new String(array24, StandardCharsets.UTF_8).intern();

        byte[] array25 = new byte[]{};
        byte[] key25 = new byte[]{};
        decodeInPlace(array25, key25);
        str25 = new String(array25, StandardCharsets.UTF_8).intern();

        // From here on, each group decodes its members into locals first and decodes the last
        // member straight inside the array literal. As a result, array order equals block order.
        byte[] array26 = new byte[]{};
        byte[] key26 = new byte[]{};
        decodeInPlace(array26, key26);
        final String primary1 = new String(array26, StandardCharsets.UTF_8).intern();
        byte[] array27 = new byte[]{};
        final byte[] key27 = new byte[]{};
        decodeInPlace(array27, key27);
        final String primary2 = new String(array27, StandardCharsets.UTF_8).intern();
        byte[] array28 = new byte[]{};
        final byte[] key28 = new byte[]{};
        decodeInPlace(array28, key28);
        final String primary3 = new String(array28, StandardCharsets.UTF_8).intern();
        byte[] array29 = new byte[]{};
        final byte[] key29 = new byte[]{};
        decodeInPlace(array29, key29);
        final String primary4 = new String(array29, StandardCharsets.UTF_8).intern();
        byte[] array30 = new byte[]{};
        final byte[] key30 = new byte[]{};
        decodeInPlace(array30, key30);
        final String primary5 = new String(array30, StandardCharsets.UTF_8).intern();
        byte[] array31 = new byte[]{};
        final byte[] key31 = new byte[]{};
        decodeInPlace(array31, key31);
        final String primary6 = new String(array31, StandardCharsets.UTF_8).intern();
        byte[] array32 = new byte[]{};
        final byte[] key32 = new byte[]{};
        decodeInPlace(array32, key32);
        final String primary7 = new String(array32, StandardCharsets.UTF_8).intern();
        byte[] array33 = new byte[]{};
        final byte[] key33 = new byte[]{};
        decodeInPlace(array33, key33);
        final String primary8 = new String(array33, StandardCharsets.UTF_8).intern();
        byte[] array34 = new byte[]{};
        final byte[] key34 = new byte[]{};
        decodeInPlace(array34, key34);
        final String primary9 = new String(array34, StandardCharsets.UTF_8).intern();
        byte[] array35 = new byte[]{};
        final byte[] key35 = new byte[]{};
        decodeInPlace(array35, key35);
        // The literal reads array35, so the call just above must already have transformed it. The
        // same holds for the last element of every grouped array below.
        primaryStrings = new String[]{primary1, primary2, primary3, primary4, primary5, primary6, primary7, primary8, primary9, new String(array35, StandardCharsets.UTF_8).intern()};

        byte[] array36 = new byte[]{};
        final byte[] key36 = new byte[]{};
        decodeInPlace(array36, key36);
        final String secondary1 = new String(array36, StandardCharsets.UTF_8).intern();
        byte[] array37 = new byte[]{};
        final byte[] key37 = new byte[]{};
        decodeInPlace(array37, key37);
        final String secondary2 = new String(array37, StandardCharsets.UTF_8).intern();
        byte[] array38 = new byte[]{};
        final byte[] key38 = new byte[]{};
        decodeInPlace(array38, key38);
        final String secondary3 = new String(array38, StandardCharsets.UTF_8).intern();
        byte[] array39 = new byte[]{};
        final byte[] key39 = new byte[]{};
        decodeInPlace(array39, key39);
        final String secondary4 = new String(array39, StandardCharsets.UTF_8).intern();
        byte[] array40 = new byte[]{};
        final byte[] key40 = new byte[]{};
        decodeInPlace(array40, key40);
        // secondaryStrings is complete here with five elements. Reordering blocks would reorder
        // the array, since positions follow block order.
        secondaryStrings = new String[]{secondary1, secondary2, secondary3, secondary4, new String(array40, StandardCharsets.UTF_8).intern()};

        byte[] array41 = new byte[]{};
        final byte[] key41 = new byte[]{};
        decodeInPlace(array41, key41);
        final String tertiary1 = new String(array41, StandardCharsets.UTF_8).intern();
        byte[] array42 = new byte[]{};
        final byte[] key42 = new byte[]{};
        decodeInPlace(array42, key42);
        final String tertiary2 = new String(array42, StandardCharsets.UTF_8).intern();
        byte[] array43 = new byte[]{};
        final byte[] key43 = new byte[]{};
        decodeInPlace(array43, key43);
        final String tertiary3 = new String(array43, StandardCharsets.UTF_8).intern();
        byte[] array44 = new byte[]{};
        final byte[] key44 = new byte[]{};
        decodeInPlace(array44, key44);
        final String tertiary4 = new String(array44, StandardCharsets.UTF_8).intern();
        byte[] array45 = new byte[]{};
        final byte[] key45 = new byte[]{};
        decodeInPlace(array45, key45);
        final String tertiary5 = new String(array45, StandardCharsets.UTF_8).intern();
        byte[] array46 = new byte[]{};
        final byte[] key46 = new byte[]{};
        decodeInPlace(array46, key46);
        final String tertiary6 = new String(array46, StandardCharsets.UTF_8).intern();
        byte[] array47 = new byte[]{};
        final byte[] key47 = new byte[]{};
        decodeInPlace(array47, key47);
        final String tertiary7 = new String(array47, StandardCharsets.UTF_8).intern();
        byte[] array48 = new byte[]{};
        final byte[] key48 = new byte[]{};
        decodeInPlace(array48, key48);
        // tertiaryStrings takes eight elements, tertiary1 to tertiary7 plus the inline one from
        // array48.
        tertiaryStrings = new String[]{tertiary1, tertiary2, tertiary3, tertiary4, tertiary5, tertiary6, tertiary7, new String(array48, StandardCharsets.UTF_8).intern()};

        byte[] array49 = new byte[]{};
        final byte[] key49 = new byte[]{};
        decodeInPlace(array49, key49);
        final String quaternary1 = new String(array49, StandardCharsets.UTF_8).intern();
        byte[] array50 = new byte[]{};
        final byte[] key50 = new byte[]{};
        decodeInPlace(array50, key50);
        final String quaternary2 = new String(array50, StandardCharsets.UTF_8).intern();
        byte[] array51 = new byte[]{};
        final byte[] key51 = new byte[]{};
        decodeInPlace(array51, key51);
        quaternaryStrings = new String[]{quaternary1, quaternary2, new String(array51, StandardCharsets.UTF_8).intern()};

        byte[] array52 = new byte[]{};
        final byte[] key52 = new byte[]{};
        decodeInPlace(array52, key52);
        // A one-element array; its only entry comes from array52 and key52.
        singleStrings = new String[]{new String(array52, StandardCharsets.UTF_8).intern()};

        byte[] array53 = new byte[]{};
        final byte[] key53 = new byte[]{};
        decodeInPlace(array53, key53);
        final String pair1 = new String(array53, StandardCharsets.UTF_8).intern();
        byte[] array54 = new byte[]{};
        final byte[] key54 = new byte[]{};
        decodeInPlace(array54, key54);
        pairStrings = new String[]{pair1, new String(array54, StandardCharsets.UTF_8).intern()};

        byte[] array55 = new byte[]{};
        final byte[] key55 = new byte[]{};
        decodeInPlace(array55, key55);
        final String nine1 = new String(array55, StandardCharsets.UTF_8).intern();
        byte[] array56 = new byte[]{};
        final byte[] key56 = new byte[]{};
        decodeInPlace(array56, key56);
        final String nine2 = new String(array56, StandardCharsets.UTF_8).intern();
        byte[] array57 = new byte[]{};
        final byte[] key57 = new byte[]{};
        decodeInPlace(array57, key57);
        final String nine3 = new String(array57, StandardCharsets.UTF_8).intern();
        byte[] array58 = new byte[]{};
        final byte[] key58 = new byte[]{};
        decodeInPlace(array58, key58);
        final String nine4 = new String(array58, StandardCharsets.UTF_8).intern();
        byte[] array59 = new byte[]{};
        final byte[] key59 = new byte[]{};
        decodeInPlace(array59, key59);
        final String nine5 = new String(array59, StandardCharsets.UTF_8).intern();
        byte[] array60 = new byte[]{};
        final byte[] key60 = new byte[]{};
        decodeInPlace(array60, key60);
        final String nine6 = new String(array60, StandardCharsets.UTF_8).intern();
        byte[] array61 = new byte[]{};
        final byte[] key61 = new byte[]{};
        decodeInPlace(array61, key61);
        final String nine7 = new String(array61, StandardCharsets.UTF_8).intern();
        byte[] array62 = new byte[]{};
        final byte[] key62 = new byte[]{};
        decodeInPlace(array62, key62);
        final String nine8 = new String(array62, StandardCharsets.UTF_8).intern();
        byte[] array63 = new byte[]{};
        final byte[] key63 = new byte[]{};
        decodeInPlace(array63, key63);
        // nineStrings gets nine elements, the last decoded from array63 inside the literal.
        nineStrings = new String[]{nine1, nine2, nine3, nine4, nine5, nine6, nine7, nine8, new String(array63, StandardCharsets.UTF_8).intern()};

        byte[] array64 = new byte[]{};
        final byte[] key64 = new byte[]{};
        decodeInPlace(array64, key64);
        final String seven1 = new String(array64, StandardCharsets.UTF_8).intern();
        byte[] array65 = new byte[]{};
        final byte[] key65 = new byte[]{};
        decodeInPlace(array65, key65);
        final String seven2 = new String(array65, StandardCharsets.UTF_8).intern();
        byte[] array66 = new byte[]{};
        final byte[] key66 = new byte[]{};
        decodeInPlace(array66, key66);
        final String seven3 = new String(array66, StandardCharsets.UTF_8).intern();
        byte[] array67 = new byte[]{};
        final byte[] key67 = new byte[]{};
        decodeInPlace(array67, key67);
        final String seven4 = new String(array67, StandardCharsets.UTF_8).intern();
        byte[] array68 = new byte[]{};
        final byte[] key68 = new byte[]{};
        decodeInPlace(array68, key68);
        final String seven5 = new String(array68, StandardCharsets.UTF_8).intern();
        byte[] array69 = new byte[]{};
        final byte[] key69 = new byte[]{};
        decodeInPlace(array69, key69);
        final String seven6 = new String(array69, StandardCharsets.UTF_8).intern();
        byte[] array70 = new byte[]{};
        final byte[] key70 = new byte[]{};
        decodeInPlace(array70, key70);
        // sevenStrings gets seven elements, seven1 to seven6 plus the one from array70.
        sevenStrings = new String[]{seven1, seven2, seven3, seven4, seven5, seven6, new String(array70, StandardCharsets.UTF_8).intern()};

        byte[] array71 = new byte[]{};
        final byte[] key71 = new byte[]{};
        decodeInPlace(array71, key71);
        final String six1 = new String(array71, StandardCharsets.UTF_8).intern();
        byte[] array72 = new byte[]{};
        final byte[] key72 = new byte[]{};
        decodeInPlace(array72, key72);
        final String six2 = new String(array72, StandardCharsets.UTF_8).intern();
        byte[] array73 = new byte[]{};
        final byte[] key73 = new byte[]{};
        decodeInPlace(array73, key73);
        final String six3 = new String(array73, StandardCharsets.UTF_8).intern();
        byte[] array74 = new byte[]{};
        final byte[] key74 = new byte[]{};
        decodeInPlace(array74, key74);
        final String six4 = new String(array74, StandardCharsets.UTF_8).intern();
        byte[] array75 = new byte[]{};
        final byte[] key75 = new byte[]{};
        decodeInPlace(array75, key75);
        final String six5 = new String(array75, StandardCharsets.UTF_8).intern();
        byte[] array76 = new byte[]{};
        final byte[] key76 = new byte[]{};
        decodeInPlace(array76, key76);
        final String six6 = new String(array76, StandardCharsets.UTF_8).intern();
        byte[] array77 = new byte[]{};
        final byte[] key77 = new byte[]{};
        decodeInPlace(array77, key77);
        // Like sevenStrings, sixStrings ends up with seven elements.
        sixStrings = new String[]{six1, six2, six3, six4, six5, six6, new String(array77, StandardCharsets.UTF_8).intern()};

        byte[] array78 = new byte[]{};
        final byte[] key78 = new byte[]{};
        decodeInPlace(array78, key78);
        final String four1 = new String(array78, StandardCharsets.UTF_8).intern();
        byte[] array79 = new byte[]{};
        final byte[] key79 = new byte[]{};
        decodeInPlace(array79, key79);
        final String four2 = new String(array79, StandardCharsets.UTF_8).intern();
        byte[] array80 = new byte[]{};
        final byte[] key80 = new byte[]{};
        decodeInPlace(array80, key80);
        final String four3 = new String(array80, StandardCharsets.UTF_8).intern();
        byte[] array81 = new byte[]{};
        final byte[] key81 = new byte[]{};
        decodeInPlace(array81, key81);
        fourStrings = new String[]{four1, four2, four3, new String(array81, StandardCharsets.UTF_8).intern()};

        // The named-group section interleaves names and values: each group decodes its name first,
        // then its values. A value added to a group therefore goes between that group's name block
        // and the next group's name block.
        byte[] array82 = new byte[]{};
        final byte[] key82 = new byte[]{};
        decodeInPlace(array82, key82);
        final String groupName1 = new String(array82, StandardCharsets.UTF_8).intern();
        byte[] array83 = new byte[]{};
        final byte[] key83 = new byte[]{};
        decodeInPlace(array83, key83);
        // SecretPair receives the decoded name and a new String[] of that group's values. Groups 1
        // to 6 and group 11 have one value each.
        final SecretPair group1 = new SecretPair(groupName1, new String[]{new String(array83, StandardCharsets.UTF_8).intern()});
        byte[] array84 = new byte[]{};
        final byte[] key84 = new byte[]{};
        decodeInPlace(array84, key84);
        final String groupName2 = new String(array84, StandardCharsets.UTF_8).intern();
        byte[] array85 = new byte[]{};
        final byte[] key85 = new byte[]{};
        decodeInPlace(array85, key85);
        final SecretPair group2 = new SecretPair(groupName2, new String[]{new String(array85, StandardCharsets.UTF_8).intern()});
        byte[] array86 = new byte[]{};
        final byte[] key86 = new byte[]{};
        decodeInPlace(array86, key86);
        final String groupName3 = new String(array86, StandardCharsets.UTF_8).intern();
        byte[] array87 = new byte[]{};
        final byte[] key87 = new byte[]{};
        decodeInPlace(array87, key87);
        final SecretPair group3 = new SecretPair(groupName3, new String[]{new String(array87, StandardCharsets.UTF_8).intern()});
        byte[] array88 = new byte[]{};
        final byte[] key88 = new byte[]{};
        decodeInPlace(array88, key88);
        final String groupName4 = new String(array88, StandardCharsets.UTF_8).intern();
        byte[] array89 = new byte[]{};
        final byte[] key89 = new byte[]{};
        decodeInPlace(array89, key89);
        final SecretPair group4 = new SecretPair(groupName4, new String[]{new String(array89, StandardCharsets.UTF_8).intern()});
        byte[] array90 = new byte[]{};
        final byte[] key90 = new byte[]{};
        decodeInPlace(array90, key90);
        final String groupName5 = new String(array90, StandardCharsets.UTF_8).intern();
        byte[] array91 = new byte[]{};
        final byte[] key91 = new byte[]{};
        decodeInPlace(array91, key91);
        final SecretPair group5 = new SecretPair(groupName5, new String[]{new String(array91, StandardCharsets.UTF_8).intern()});
        byte[] array92 = new byte[]{};
        final byte[] key92 = new byte[]{};
        decodeInPlace(array92, key92);
        final String groupName6 = new String(array92, StandardCharsets.UTF_8).intern();
        byte[] array93 = new byte[]{};
        final byte[] key93 = new byte[]{};
        decodeInPlace(array93, key93);
        final SecretPair group6 = new SecretPair(groupName6, new String[]{new String(array93, StandardCharsets.UTF_8).intern()});
        byte[] array94 = new byte[]{};
        final byte[] key94 = new byte[]{};
        decodeInPlace(array94, key94);
        final String groupName7 = new String(array94, StandardCharsets.UTF_8).intern();
        byte[] array95 = new byte[]{};
        final byte[] key95 = new byte[]{};
        decodeInPlace(array95, key95);
        final String group7Value1 = new String(array95, StandardCharsets.UTF_8).intern();
        byte[] array96 = new byte[]{};
        final byte[] key96 = new byte[]{};
        decodeInPlace(array96, key96);
        final String group7Value2 = new String(array96, StandardCharsets.UTF_8).intern();
        byte[] array97 = new byte[]{};
        final byte[] key97 = new byte[]{};
        decodeInPlace(array97, key97);
        // Group 7 carries three values in decode order: array95, array96, then array97.
        final SecretPair group7 = new SecretPair(groupName7, new String[]{group7Value1, group7Value2, new String(array97, StandardCharsets.UTF_8).intern()});
        byte[] array98 = new byte[]{};
        final byte[] key98 = new byte[]{};
        decodeInPlace(array98, key98);
        final String groupName8 = new String(array98, StandardCharsets.UTF_8).intern();
        byte[] array99 = new byte[]{};
        final byte[] key99 = new byte[]{};
        decodeInPlace(array99, key99);
        final String group8Value1 = new String(array99, StandardCharsets.UTF_8).intern();
        byte[] array100 = new byte[]{};
        final byte[] key100 = new byte[]{};
        decodeInPlace(array100, key100);
        final SecretPair group8 = new SecretPair(groupName8, new String[]{group8Value1, new String(array100, StandardCharsets.UTF_8).intern()});
        byte[] array101 = new byte[]{};
        final byte[] key101 = new byte[]{};
        decodeInPlace(array101, key101);
        final String groupName9 = new String(array101, StandardCharsets.UTF_8).intern();
        byte[] array102 = new byte[]{};
        final byte[] key102 = new byte[]{};
        decodeInPlace(array102, key102);
        final String group9Value1 = new String(array102, StandardCharsets.UTF_8).intern();
        byte[] array103 = new byte[]{};
        final byte[] key103 = new byte[]{};
        decodeInPlace(array103, key103);
        final String group9Value2 = new String(array103, StandardCharsets.UTF_8).intern();
        byte[] array104 = new byte[]{};
        final byte[] key104 = new byte[]{};
        decodeInPlace(array104, key104);
        final String group9Value3 = new String(array104, StandardCharsets.UTF_8).intern();
        byte[] array105 = new byte[]{};
        final byte[] key105 = new byte[]{};
        decodeInPlace(array105, key105);
        // Group 9 carries four values, from array102 to array105.
        final SecretPair group9 = new SecretPair(groupName9, new String[]{group9Value1, group9Value2, group9Value3, new String(array105, StandardCharsets.UTF_8).intern()});
        byte[] array106 = new byte[]{};
        final byte[] key106 = new byte[]{};
        decodeInPlace(array106, key106);
        final String groupName10 = new String(array106, StandardCharsets.UTF_8).intern();
        byte[] array107 = new byte[]{};
        final byte[] key107 = new byte[]{};
        decodeInPlace(array107, key107);
        final String group10Value1 = new String(array107, StandardCharsets.UTF_8).intern();
        byte[] array108 = new byte[]{};
        final byte[] key108 = new byte[]{};
        decodeInPlace(array108, key108);
        final String group10Value2 = new String(array108, StandardCharsets.UTF_8).intern();
        byte[] array109 = new byte[]{};
        final byte[] key109 = new byte[]{};
        decodeInPlace(array109, key109);
        final SecretPair group10 = new SecretPair(groupName10, new String[]{group10Value1, group10Value2, new String(array109, StandardCharsets.UTF_8).intern()});
        byte[] array110 = new byte[]{};
        final byte[] key110 = new byte[]{};
        decodeInPlace(array110, key110);
        final String groupName11 = new String(array110, StandardCharsets.UTF_8).intern();
        byte[] array111 = new byte[]{};
        final byte[] key111 = new byte[]{};
        decodeInPlace(array111, key111);
        final SecretPair group11 = new SecretPair(groupName11, new String[]{new String(array111, StandardCharsets.UTF_8).intern()});
        byte[] array112 = new byte[]{};
        final byte[] key112 = new byte[]{};
        decodeInPlace(array112, key112);
        final String groupName12 = new String(array112, StandardCharsets.UTF_8).intern();
        byte[] array113 = new byte[]{};
        final byte[] key113 = new byte[]{};
        decodeInPlace(array113, key113);
        final String group12Value1 = new String(array113, StandardCharsets.UTF_8).intern();
        byte[] array114 = new byte[]{};
        final byte[] key114 = new byte[]{};
        decodeInPlace(array114, key114);
        final String group12Value2 = new String(array114, StandardCharsets.UTF_8).intern();
        byte[] array115 = new byte[]{};
        final byte[] key115 = new byte[]{};
        decodeInPlace(array115, key115);
        final String group12Value3 = new String(array115, StandardCharsets.UTF_8).intern();
        byte[] array116 = new byte[]{};
        final byte[] key116 = new byte[]{};
        decodeInPlace(array116, key116);
        final SecretPair group12 = new SecretPair(groupName12, new String[]{group12Value1, group12Value2, group12Value3, new String(array116, StandardCharsets.UTF_8).intern()});
        byte[] array117 = new byte[]{};
        final byte[] key117 = new byte[]{};
        decodeInPlace(array117, key117);
        final String groupName13 = new String(array117, StandardCharsets.UTF_8).intern();
        byte[] array118 = new byte[]{};
        final byte[] key118 = new byte[]{};
        decodeInPlace(array118, key118);
        final String group13Value1 = new String(array118, StandardCharsets.UTF_8).intern();
        byte[] array119 = new byte[]{};
        final byte[] key119 = new byte[]{};
        decodeInPlace(array119, key119);
        final String group13Value2 = new String(array119, StandardCharsets.UTF_8).intern();
        byte[] array120 = new byte[]{};
        final byte[] key120 = new byte[]{};
        decodeInPlace(array120, key120);
        final String group13Value3 = new String(array120, StandardCharsets.UTF_8).intern();
        byte[] array121 = new byte[]{};
        final byte[] key121 = new byte[]{};
        decodeInPlace(array121, key121);
        final String group13Value4 = new String(array121, StandardCharsets.UTF_8).intern();
        byte[] array122 = new byte[]{};
        final byte[] key122 = new byte[]{};
        decodeInPlace(array122, key122);
        final String group13Value5 = new String(array122, StandardCharsets.UTF_8).intern();
        byte[] array123 = new byte[]{};
        final byte[] key123 = new byte[]{};
        decodeInPlace(array123, key123);
        // Group 13 is the largest, with six values from array118 to array123.
        final SecretPair group13 = new SecretPair(groupName13, new String[]{group13Value1, group13Value2, group13Value3, group13Value4, group13Value5, new String(array123, StandardCharsets.UTF_8).intern()});
        byte[] array124 = new byte[]{};
        final byte[] key124 = new byte[]{};
        decodeInPlace(array124, key124);
        final String groupName14 = new String(array124, StandardCharsets.UTF_8).intern();
        // Groups 14 to 18 get null instead of a value array. Code that walks the values of
        // namedGroups has to allow for that.
        final SecretPair group14 = new SecretPair(groupName14, null);
        byte[] array125 = new byte[]{};
        final byte[] key125 = new byte[]{};
        decodeInPlace(array125, key125);
        final String groupName15 = new String(array125, StandardCharsets.UTF_8).intern();
        final SecretPair group15 = new SecretPair(groupName15, null);
        byte[] array126 = new byte[]{};
        final byte[] key126 = new byte[]{};
        decodeInPlace(array126, key126);
        final String groupName16 = new String(array126, StandardCharsets.UTF_8).intern();
        final SecretPair group16 = new SecretPair(groupName16, null);
        byte[] array127 = new byte[]{};
        final byte[] key127 = new byte[]{};
        decodeInPlace(array127, key127);
        final String groupName17 = new String(array127, StandardCharsets.UTF_8).intern();
        final SecretPair group17 = new SecretPair(groupName17, null);
        byte[] array128 = new byte[]{};
        final byte[] key128 = new byte[]{};
        decodeInPlace(array128, key128);
        final String groupName18 = new String(array128, StandardCharsets.UTF_8).intern();
        // The table is assembled only after every group above exists. The eighteenth entry is
        // created inline from groupName18 with null values.
        namedGroups = new SecretPair[]{group1, group2, group3, group4, group5, group6, group7, group8, group9, group10, group11, group12, group13, group14, group15, group16, group17, new SecretPair(groupName18, null)};

        byte[] array129 = new byte[]{};
        byte[] key129 = new byte[]{};
        decodeInPlace(array129, key129);
        final String extra1 = new String(array129, StandardCharsets.UTF_8).intern();
        byte[] array130 = new byte[]{};
        byte[] key130 = new byte[]{};
        decodeInPlace(array130, key130);
        // This is the last assignment in the static initializer. Once it runs, every static final
        // field of the class has been set.
        extraStrings = new String[]{extra1, new String(array130, StandardCharsets.UTF_8).intern()};
    }

    // Transforms data in place using key; key bytes may be rewritten as well.
    public static void decodeInPlace(byte[] data, byte[] key) {
        // Passing a null data array throws NullPointerException at data.length. For an empty
        // array, neither array is read.
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        // input and later dataBuf refer to the caller's data array, and keyBuf refers to key.
        // Every write below therefore lands directly in the caller's arrays.
        byte[] input = data;
        // keyBuf and dataBuf stay null until the setup case 835516413 assigns them. The starting
        // state selects that case, so no other case sees them null.
        byte[] keyBuf = null;
        // tailPos is the number of leftover bytes still to handle. It starts at data.length % 4,
        // drops by one per tail pass and stops after 1.
        int tailPos = 0;
        // pos is the start of the current 4-byte word: 0, 4, 8 and so on, while it stays below
        // data.length - data.length % 4.
        int pos = 0;
        // remainder first holds data.length % 4, and later tailPos - 1, the count for the next
        // tail pass.
        int remainder = 0;
        // This starting state selects the setup case. -894652659 is 0xCAACAF0D; rotated right by 8
        // it becomes 0x0DCAACAF; adding 0x56E7650F gives 0x64B211BE; XOR with 0x557EE643 gives
        // 0x31CCF7FD, which is 835516413.
        int state = -894652659;
        byte[] dataBuf = null;
        // Each pass turns state into a case key and runs exactly one case. A case then either
        // picks the next state and continues, or breaks, or returns. A break leaves only the
        // switch and falls to the state assignment after it.
        while (true) {
            // (x & m) * (x | m) + (x & ~m) * (~x & m) equals x * m. With m = 0x1000000 this is
            // state times 2^24, which moves the low byte of state to the top.
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            // >>> fills with zeros, so this moves the upper 24 bits of state down by one byte.
            int shifted = state >>> 8;
            // a + b - (a & b) equals a | b. Since the two parts share no bits, combined is state
            // rotated right by 8 bits.
            int combined = shifted + mixed - (shifted & mixed);
            // (a ^ b) + 2 * (a & b) equals a + b, so this adds 0x56e7650f with int wraparound.
            int scrambled = (combined ^ 0x56e7650f) + (combined & 0x56e7650f) * 2;
            // flag resets to 1 on every pass. Only cases 172635213 and 835516413 contain a path
            // that clears it.
            int flag = 1;
            // 1434379843 is 0x557ee643, and a - b + 2 * (~a & b) equals a ^ b, so the key is
            // scrambled ^ 0x557ee643. Traced this way: 196573321 selects -1970406716; -826922365
            // the word step -1882653318; 145880015 the tail count 1888416065; 1298988808 the tail
            // setup 172635213; -34715366 the tail step 614184219; and -518432968 the return.
            switch (scrambled - 1434379843 + (~scrambled & 0x557ee643) * 2) {
                // Selected by state 196573321. Rewrites one key byte at index length - tailPos,
                // then moves to the tail step.
                case -1970406716:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailPos;
                        int notNegTail = ~negTail;
                        // With n = -tailPos, (n | C) & L splits into (n & L) + (C & ~n & L). The
                        // expression therefore reduces to (L | n) + (L & n), which is L + n. For
                        // length 10 and tailPos 2 this gives 8.
                        int keyIndex = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((negTail | 0x23ed3929) & length);
                        byte keyByte = keyBuf[keyIndex];
                        int lengthAgain = dataBuf.length;
                        // (a ^ ~b) + 2 * (a | b) + 1 equals a + b, so this reads the same slot as
                        // keyIndex. For length 10 and tailPos 2 it is 11 - 4 + 1 = 8.
                        byte prevByte = keyBuf[(lengthAgain ^ notNegTail) + (negTail | lengthAgain) * 2 + 1];
                        int negKeyByte = (byte) 0 - (byte) keyByte;
                        // 2 * (a & ~b) - (a ^ b) equals a - b, so the stored byte is prevByte +
                        // keyByte. Both were read from one slot, so the byte is doubled modulo
                        // 256: 5 becomes 10, and 200 becomes 144.
                        keyBuf[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (prevByte & ~negKeyByte)) - (byte) (prevByte ^ negKeyByte));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // pos | 0xfffffffc is -4 plus the low two bits of pos. pos is always a
                        // multiple of 4 here, so index3 is pos + 3; for pos 4 it is 4 - 1 + 4 = 7.
                        int index3 = pos - 1 - (pos | 0xfffffffc);
                        byte keyHigh = (byte) keyBuf[index3];
                        // The same x * m identity as the dispatch gives keyHigh << 24. The
                        // sign-extended bits of the byte shift out, leaving its 8 bits at the top.
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        // -1 - pos is ~pos, and ~pos | ~2 is -1 - (pos & 2). For aligned pos,
                        // index2 is therefore pos + 2; pos 4 gives 6.
                        int index2 = pos + 3 + (-1 - pos | 0xfffffffd);
                        int keyByte2 = keyBuf[index2] & 0xff;
                        // keyByte2 is 0 to 255, so ~keyByte2 & 0x10000 is always 0x10000, and this
                        // equals keyByte2 << 16.
                        int keyBits2 = keyByte2 * (~keyByte2 & 0x10000);
                        // For bit sets A and B that share no bits, ~((A | C | ~B) - ((B & C) | A))
                        // is A | B whatever the constant C is. keyUpper therefore holds the bytes
                        // from index3 and index2.
                        int keyUpper = ~((keyHighBits | (0x45bca602 | ~keyBits2)) - (keyBits2 & 0x45bca602 | keyHighBits));
                        // index1 comes from IntMixer.mix. Its byte is placed in bits 8 to 15 below
                        // and written back from result >>> 8.
                        int index1 = IntMixer.mix(0x29123d34 & pos, pos, 1, 0x29123d35 & pos);
                        int keyByte1 = keyBuf[index1] & 0xff;
                        // (~U & V) + U equals U | V, which adds the index1 key byte at bits 8 to
                        // 15.
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        // P - 1 - (~x | P) equals P | x. keyWord is thus the little-endian word
                        // key[pos] | key[index1] << 8 | key[index2] << 16 | key[index3] << 24.
                        int keyWord = keyPartial - 1 - (~(keyBuf[pos] & 0xff) | keyPartial);
                        byte dataHigh = (byte) dataBuf[index3];
                        // The data word is built from the same four indexes in the same way. Its
                        // different constant cancels out just as in keyUpper.
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = dataBuf[index2] & 0xff;
                        int dataBits2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHighBits | (~dataBits2 | 0xe56f6087)) - (dataBits2 & 0xe56f6087 | dataHighBits));
                        int dataByte1 = dataBuf[index1] & 0xff;
                        int dataBits1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuf[pos] & 0xff;
                        // dataBits1 + dataUpper - (dataBits1 & dataUpper) is their OR, and (X &
                        // ~d) + d is X | d, so dataWord packs the four data bytes like keyWord.
                        int dataWord = (dataBits1 + dataUpper - (dataBits1 & dataUpper) & ~dataByte0) + dataByte0;
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, and 1 >>>
                        // 31 is 0. The key word is shifted by zero bits.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) equals a ^ b, so xored is keyWord XOR dataWord.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // The XOR passes through one more fixed step with two constants before it
                        // is stored.
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The lowest byte of result goes to pos and the higher bytes to index1,
                        // index2 and index3, the same slots the words were read from.
                        dataBuf[pos] = (byte) result;
                        dataBuf[index1] = (byte) (result >>> 8);
                        dataBuf[index2] = (byte) (result >>> 16);
                        dataBuf[index3] = (byte) (result >>> 24);
                        // (a ^ b) + 2 * (a & b) equals a + b, so pos advances by 4.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = dataBuf.length;
                        int negRemainder = 0 - dataBuf.length % 4;
                        long current = pos;
                        // limit is length - length % 4, the end of the last whole word. Length 10
                        // gives 8, so words start at 0 and 4 only.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // The comparison expression is -1, 0 or 1. >>> 31 & 1 maps -1 to 1 and the
                        // others to 0, so less is 1 exactly when current < limit.
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        // This second test overrides the first. With more words, -826922365
                        // repeats this case; otherwise 145880015 leads to the tail count.
                        if (less != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                // Reached only through state -518432968, which is set after the switch whenever a
                // tail case breaks out.
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBuf.length;
                        int negRemainder = 0 - remainder;
                        // (a ^ b) + 2 * (a & b) equals a + b, so the index is length - remainder.
                        // The byte read there is widened to double.
                        double lastKeyByte = (byte) keyBuf[(length ^ negRemainder) + (length & negRemainder) * 2];
                        // Both comparisons with NaN are false, so the expression is 1, flag stays
                        // 1, and the case moves to -34715366, the tail step.
                        if ((lastKeyByte < Double.NaN ? -1 : lastKeyByte == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // tailPos takes its count from remainder: data.length % 4 on the first
                        // tail pass, then one less on each later pass.
                        tailPos = remainder;
                        continue;
                    }
                // Handles one leftover byte, at offset length - tailPos from the start.
                case 614184219:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tailPos;
                        // offset, together with length & 2 and negTail * 3, forms the arguments
                        // from which IntCombiner.combine returns the slot written below.
                        int offset = IntOffsetter.offset(negTail, -4, 1, length);
                        int lengthAgain = dataBuf.length;
                        // (a ^ b) + 2 * (a & b) equals a + b, so this reads data[length -
                        // tailPos].
                        byte dataByte = dataBuf[(lengthAgain ^ negTail) + (lengthAgain & negTail) * 2];
                        int lengthThird = dataBuf.length;
                        int posTail = 0 - negTail;
                        // 2 * (~b & a) - (a ^ b) equals a - b, so the key byte comes from index
                        // length - tailPos too. Length 7 with tailPos 3 reads index 4 of both
                        // arrays.
                        byte keyByte = keyBuf[(~posTail & lengthThird) * 2 - (lengthThird ^ posTail)];
                        // (k + d) - 2 * (k & d) equals k ^ d, so the stored byte is the XOR of the
                        // key byte and the data byte.
                        dataBuf[IntCombiner.combine(0, length & 2 | offset, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // 0xebda5001 and 0x1425affe are bitwise complements, and (c | t) + (~c |
                        // t) equals t - 1. remainder therefore becomes tailPos - 1.
                        remainder = (0xebda5001 | tailPos) + (0x1425affe | tailPos);
                        long current = tailPos;
                        long limit = 2;
                        // When tailPos is below 2, this was the last leftover byte, and break
                        // leads through -518432968 to the return. Otherwise 1298988808 reruns the
                        // tail setup, which copies remainder into tailPos. For length 7 the passes
                        // use tailPos 3, 2 and 1, that is indexes 4, 5 and 6.
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                // Setup case, the first one run on every call with non-empty data.
                case 835516413:
                    {
                        int length = data.length;
                        // The two negations cancel, so dataRemainder is data.length % 4. (a ^ b) -
                        // 2 * (~a & b) equals a - b, so the test asks whether there is no whole
                        // word: length 3 gives 3 - 3 = 0. Length 10 gives 8 and enters the word
                        // loop.
                        int dataRemainder = 0 - (0 - data.length % 4);
                        if ((length ^ dataRemainder) - (~length & dataRemainder) * 2 <= 0) {
                            flag = 0;
                        }
                        // With whole words the next state is -826922365, the word step; without
                        // them it is 145880015, the tail count.
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // The buffers and pos are set here, before any case that reads them.
                        keyBuf = key;
                        dataBuf = input;
                        pos = 0;
                        continue;
                    }
                // Tail count, reached after the word loop ends, or straight from setup when there
                // are no whole words.
                case 1888416065:
                    {
                        // length is never negative, so remainder is 0 to 3.
                        remainder = dataBuf.length % 4;
                        long current = remainder;
                        long limit = 1;
                        // remainder below 1 means there are no leftover bytes, and break leads to
                        // the return; otherwise 1298988808 goes to the tail setup. Length 8
                        // returns here, while length 7 goes on with remainder 3.
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                // Any state that matches no case is sent to 196573321, the key-update case.
                default:
                    state = 196573321;
                    continue;
            }
            // Every break out of the switch ends here. This state selects the return case
            // -625567707.
            state = -518432968;
        }
    }
}

/*
 * Holds fixed int arrays and int positions into them. Each ATTRS_n array is an ordered list of int
 * values, and each ATTRS_n_INDEX_i constant is the offset i at which a caller reads one value of
 * ATTRS_n, so a lookup is ATTRS_n[ATTRS_n_INDEX_i]. The class keeps no state beyond these static
 * fields and has no methods. A position is meaningful only in the array whose number it carries,
 * because one value often sits at different offsets in different arrays. The index constants are
 * compile-time constants, while the arrays are created when the class is initialized.
 */
package app.resources;

/**
 * Styleable attribute sets. Each {@code ATTRS_n_INDEX_i} holds the position {@code i}
 * of an attribute within the array {@code ATTRS_n}.
 */
public abstract class ResourceIds {
    /**
     * Worked lookup: ATTRS_24_INDEX_12 is 12, and ATTRS_24[12] is 2130968700. Because this field
     * is a static final int set from a literal, Java copies the value 12 into every class that
     * reads it. Changing the number here therefore has no effect on callers until they are
     * recompiled. Reading such a constant also does not trigger initialization of this class.
     */
    public static final int ATTRS_24_INDEX_12 = 12;
    /**
     * ATTRS_30 has 42 elements, so valid positions run from 0 to 41. Counting through it gives
     * ATTRS_30[34] = 2130969200.
     */
    public static final int ATTRS_30_INDEX_34 = 34;
    /**
     * ATTRS_75[3] is 16843193. The same value sits at ATTRS_78[2], so an index taken from one
     * array's constants must not be applied to another array.
     */
    public static final int ATTRS_75_INDEX_3 = 3;
    /**
     * ATTRS_79 has 13 elements (positions 0 to 12). This position yields 2130969666, and the next
     * one, ATTRS_79_INDEX_12, yields 2130969667, which is the last element.
     */
    public static final int ATTRS_79_INDEX_11 = 11;
    public static final int ATTRS_99_INDEX_2 = 2;
    public static final int ATTRS_118_INDEX_3 = 3;
    /**
     * ATTRS_133 has 74 elements, so its constants may range from 0 to 73. Position 8 holds
     * 2130968710, and position 60 (the next constant) holds 2130969550.
     */
    public static final int ATTRS_133_INDEX_8 = 8;
    public static final int ATTRS_133_INDEX_60 = 60;
    /**
     * The constants are not grouped by array. Entries for different arrays interleave throughout
     * the list, so every constant for one array can only be found by scanning the whole block for
     * its ATTRS_n prefix.
     */
    public static final int ATTRS_24_INDEX_13 = 13;
    public static final int ATTRS_30_INDEX_35 = 35;
    public static final int ATTRS_75_INDEX_4 = 4;
    public static final int ATTRS_79_INDEX_12 = 12;
    public static final int ATTRS_99_INDEX_3 = 3;
    public static final int ATTRS_118_INDEX_4 = 4;
    public static final int ATTRS_133_INDEX_9 = 9;
    public static final int ATTRS_133_INDEX_61 = 61;
    public static final int ATTRS_24_INDEX_14 = 14;
    public static final int ATTRS_30_INDEX_36 = 36;
    public static final int ATTRS_75_INDEX_5 = 5;
    public static final int ATTRS_99_INDEX_4 = 4;
    public static final int ATTRS_118_INDEX_5 = 5;
    public static final int ATTRS_133_INDEX_10 = 10;
    /**
     * ATTRS_133[64] is 2130969647. Positions 62 and 63 hold 2130969594 and 2130969602, a pair that
     * also appears at other offsets in ATTRS_24, ATTRS_30, ATTRS_75, ATTRS_84, ATTRS_118 and
     * ATTRS_121.
     */
    public static final int ATTRS_133_INDEX_64 = 64;
    public static final int ATTRS_24_INDEX_15 = 15;
    public static final int ATTRS_30_INDEX_37 = 37;
    public static final int ATTRS_75_INDEX_6 = 6;
    /**
     * ATTRS_80[0] is 16843015, the same first value as ATTRS_38. The two arrays then diverge:
     * 2130968736 is ATTRS_38[2] but ATTRS_80[5]. This shows why a position is tied to one array.
     */
    public static final int ATTRS_80_INDEX_0 = 0;
    public static final int ATTRS_118_INDEX_6 = 6;
    public static final int ATTRS_133_INDEX_11 = 11;
    public static final int ATTRS_133_INDEX_65 = 65;
    public static final int ATTRS_24_INDEX_16 = 16;
    public static final int ATTRS_30_INDEX_39 = 39;
    public static final int ATTRS_75_INDEX_7 = 7;
    public static final int ATTRS_80_INDEX_1 = 1;
    /**
     * ATTRS_100 has 16 elements, positions 0 to 15. Position 0 yields 2130968612, and
     * ATTRS_100_INDEX_15 yields the last element, 2130969425.
     */
    public static final int ATTRS_100_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_12 = 12;
    public static final int ATTRS_133_INDEX_66 = 66;
    public static final int ATTRS_24_INDEX_17 = 17;
    public static final int ATTRS_30_INDEX_40 = 40;
    /**
     * ATTRS_49 is the two-element array {2130968689, 2130968690}. Its position 0 holds the same
     * value as ATTRS_51[0], but the two arrays are separate objects with different lengths.
     */
    public static final int ATTRS_49_INDEX_0 = 0;
    public static final int ATTRS_75_INDEX_8 = 8;
    public static final int ATTRS_80_INDEX_2 = 2;
    public static final int ATTRS_100_INDEX_1 = 1;
    public static final int ATTRS_133_INDEX_13 = 13;
    public static final int ATTRS_133_INDEX_67 = 67;
    /**
     * ATTRS_20 has 27 elements. Constants for it cover every position from 0 through 26, so
     * ATTRS_20_INDEX_0 yields 2130968647 and ATTRS_20_INDEX_26 yields 2130969866.
     */
    public static final int ATTRS_20_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_18 = 18;
    public static final int ATTRS_30_INDEX_41 = 41;
    public static final int ATTRS_49_INDEX_1 = 1;
    public static final int ATTRS_75_INDEX_9 = 9;
    public static final int ATTRS_80_INDEX_3 = 3;
    public static final int ATTRS_100_INDEX_2 = 2;
    public static final int ATTRS_133_INDEX_14 = 14;
    public static final int ATTRS_133_INDEX_68 = 68;
    public static final int ATTRS_20_INDEX_1 = 1;
    public static final int ATTRS_24_INDEX_19 = 19;
    public static final int ATTRS_75_INDEX_10 = 10;
    public static final int ATTRS_80_INDEX_4 = 4;
    public static final int ATTRS_100_INDEX_3 = 3;
    /**
     * ATTRS_121 has 10 elements, and its constants cover positions 0 through 9. Position 0 is
     * 16843039, and position 8 is 2130969594.
     */
    public static final int ATTRS_121_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_15 = 15;
    public static final int ATTRS_133_INDEX_69 = 69;
    public static final int ATTRS_20_INDEX_2 = 2;
    public static final int ATTRS_24_INDEX_20 = 20;
    public static final int ATTRS_75_INDEX_11 = 11;
    public static final int ATTRS_80_INDEX_6 = 6;
    public static final int ATTRS_100_INDEX_4 = 4;
    public static final int ATTRS_121_INDEX_1 = 1;
    public static final int ATTRS_133_INDEX_16 = 16;
    public static final int ATTRS_133_INDEX_70 = 70;
    public static final int ATTRS_20_INDEX_3 = 3;
    public static final int ATTRS_24_INDEX_21 = 21;
    /**
     * ATTRS_51 holds a single value, so 0 is its only valid position. ATTRS_51[ATTRS_51_INDEX_0]
     * and ATTRS_49[ATTRS_49_INDEX_0] both give 2130968689.
     */
    public static final int ATTRS_51_INDEX_0 = 0;
    public static final int ATTRS_75_INDEX_12 = 12;
    public static final int ATTRS_80_INDEX_7 = 7;
    public static final int ATTRS_100_INDEX_5 = 5;
    public static final int ATTRS_121_INDEX_2 = 2;
    public static final int ATTRS_133_INDEX_17 = 17;
    public static final int ATTRS_133_INDEX_71 = 71;
    public static final int ATTRS_20_INDEX_4 = 4;
    /**
     * Position 23 is the last element of the 24-element ATTRS_24 and holds 2130969607. Any
     * position of 24 or more would throw ArrayIndexOutOfBoundsException.
     */
    public static final int ATTRS_24_INDEX_23 = 23;
    /**
     * ATTRS_33 is {2130968790, 2130968793}. Positions 0 and 1 read these two values in that order.
     */
    public static final int ATTRS_33_INDEX_0 = 0;
    public static final int ATTRS_75_INDEX_13 = 13;
    public static final int ATTRS_80_INDEX_8 = 8;
    public static final int ATTRS_100_INDEX_6 = 6;
    public static final int ATTRS_121_INDEX_3 = 3;
    public static final int ATTRS_133_INDEX_18 = 18;
    public static final int ATTRS_133_INDEX_72 = 72;
    public static final int ATTRS_20_INDEX_5 = 5;
    public static final int ATTRS_33_INDEX_1 = 1;
    public static final int ATTRS_75_INDEX_14 = 14;
    public static final int ATTRS_80_INDEX_9 = 9;
    public static final int ATTRS_100_INDEX_7 = 7;
    public static final int ATTRS_121_INDEX_4 = 4;
    public static final int ATTRS_133_INDEX_19 = 19;
    public static final int ATTRS_133_INDEX_73 = 73;
    public static final int ATTRS_20_INDEX_6 = 6;
    public static final int ATTRS_75_INDEX_15 = 15;
    public static final int ATTRS_80_INDEX_10 = 10;
    public static final int ATTRS_100_INDEX_8 = 8;
    public static final int ATTRS_121_INDEX_5 = 5;
    public static final int ATTRS_133_INDEX_20 = 20;
    public static final int ATTRS_20_INDEX_7 = 7;
    /**
     * ATTRS_34 is {2130968791, 2130969393, 2130969593}. Position 1 holds 2130969393, which is also
     * the only element of ATTRS_108.
     */
    public static final int ATTRS_34_INDEX_0 = 0;
    public static final int ATTRS_75_INDEX_16 = 16;
    public static final int ATTRS_100_INDEX_9 = 9;
    public static final int ATTRS_121_INDEX_6 = 6;
    public static final int ATTRS_133_INDEX_21 = 21;
    /**
     * ATTRS_134 has three elements. Position 0 holds 16842804, which is also element 0 of
     * ATTRS_30, ATTRS_87, ATTRS_114 and others, so equal values do not imply equal arrays.
     */
    public static final int ATTRS_134_INDEX_0 = 0;
    public static final int ATTRS_20_INDEX_8 = 8;
    /**
     * ATTRS_27 starts {16843071, 16843072, 2130968738, 2130968739, ...}, so position 3 yields
     * 2130968739.
     */
    public static final int ATTRS_27_INDEX_3 = 3;
    public static final int ATTRS_34_INDEX_1 = 1;
    /**
     * ATTRS_55 is {16843017, 16843264, 2130969171}. Its constants for positions 0 to 2 read every
     * element.
     */
    public static final int ATTRS_55_INDEX_0 = 0;
    public static final int ATTRS_75_INDEX_19 = 19;
    public static final int ATTRS_100_INDEX_10 = 10;
    public static final int ATTRS_121_INDEX_7 = 7;
    public static final int ATTRS_133_INDEX_22 = 22;
    public static final int ATTRS_134_INDEX_1 = 1;
    public static final int ATTRS_20_INDEX_9 = 9;
    public static final int ATTRS_34_INDEX_2 = 2;
    public static final int ATTRS_55_INDEX_1 = 1;
    public static final int ATTRS_75_INDEX_20 = 20;
    public static final int ATTRS_100_INDEX_11 = 11;
    public static final int ATTRS_121_INDEX_8 = 8;
    public static final int ATTRS_133_INDEX_23 = 23;
    public static final int ATTRS_134_INDEX_2 = 2;
    public static final int ATTRS_20_INDEX_10 = 10;
    /**
     * ATTRS_28 has one element, 2130968746, so position 0 is the only valid index.
     */
    public static final int ATTRS_28_INDEX_0 = 0;
    public static final int ATTRS_55_INDEX_2 = 2;
    public static final int ATTRS_75_INDEX_21 = 21;
    /**
     * ATTRS_83 is {2130968736, 2130969862}. Both values also appear in ATTRS_80, at positions 5
     * and 10.
     */
    public static final int ATTRS_83_INDEX_0 = 0;
    public static final int ATTRS_100_INDEX_12 = 12;
    public static final int ATTRS_121_INDEX_9 = 9;
    public static final int ATTRS_133_INDEX_24 = 24;
    public static final int ATTRS_20_INDEX_11 = 11;
    /**
     * ATTRS_35 has 24 elements, and its constants run without a break from 0 to 23. Position 23
     * reads the last value, 2130969824.
     */
    public static final int ATTRS_35_INDEX_0 = 0;
    public static final int ATTRS_83_INDEX_1 = 1;
    public static final int ATTRS_100_INDEX_13 = 13;
    public static final int ATTRS_133_INDEX_25 = 25;
    public static final int ATTRS_20_INDEX_12 = 12;
    public static final int ATTRS_35_INDEX_1 = 1;
    /**
     * ATTRS_76 is {16842766, 2130968754, 2130969592, 2130969628}. Position 0 matches ATTRS_133[0].
     */
    public static final int ATTRS_76_INDEX_0 = 0;
    public static final int ATTRS_100_INDEX_14 = 14;
    public static final int ATTRS_133_INDEX_26 = 26;
    public static final int ATTRS_20_INDEX_13 = 13;
    /**
     * ATTRS_30[0] is 16842804. Positions 0 to 6 of ATTRS_30 hold the seven smaller values that
     * precede the 2130968756 block.
     */
    public static final int ATTRS_30_INDEX_0 = 0;
    public static final int ATTRS_35_INDEX_2 = 2;
    public static final int ATTRS_76_INDEX_1 = 1;
    /**
     * ATTRS_84 holds just the pair 2130969594 and 2130969602. Reading it at position 0 or 1 gives
     * one of them, while the same pair lies at positions 21 and 22 in ATTRS_24.
     */
    public static final int ATTRS_84_INDEX_0 = 0;
    public static final int ATTRS_100_INDEX_15 = 15;
    public static final int ATTRS_133_INDEX_27 = 27;
    public static final int ATTRS_20_INDEX_14 = 14;
    public static final int ATTRS_30_INDEX_1 = 1;
    public static final int ATTRS_35_INDEX_3 = 3;
    public static final int ATTRS_76_INDEX_2 = 2;
    public static final int ATTRS_84_INDEX_1 = 1;
    public static final int ATTRS_133_INDEX_28 = 28;
    public static final int ATTRS_20_INDEX_15 = 15;
    public static final int ATTRS_30_INDEX_3 = 3;
    public static final int ATTRS_35_INDEX_4 = 4;
    public static final int ATTRS_76_INDEX_3 = 3;
    public static final int ATTRS_133_INDEX_29 = 29;
    public static final int ATTRS_20_INDEX_16 = 16;
    public static final int ATTRS_30_INDEX_4 = 4;
    public static final int ATTRS_35_INDEX_5 = 5;
    public static final int ATTRS_133_INDEX_30 = 30;
    public static final int ATTRS_20_INDEX_17 = 17;
    public static final int ATTRS_30_INDEX_5 = 5;
    public static final int ATTRS_35_INDEX_6 = 6;
    /**
     * ATTRS_77 has 11 elements. Position 1 yields 2130968666, and the highest constant used for
     * it, 10, yields 2130969893.
     */
    public static final int ATTRS_77_INDEX_1 = 1;
    /**
     * ATTRS_86 is {16843958, 16844159, 2130969339}. ATTRS_87 is identical except at position 0
     * (16842804), so the two are not interchangeable when read at index 0.
     */
    public static final int ATTRS_86_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_31 = 31;
    public static final int ATTRS_20_INDEX_18 = 18;
    public static final int ATTRS_30_INDEX_6 = 6;
    public static final int ATTRS_35_INDEX_7 = 7;
    public static final int ATTRS_77_INDEX_2 = 2;
    public static final int ATTRS_86_INDEX_1 = 1;
    /**
     * ATTRS_128 holds only 2130969862, the same value as ATTRS_83[1] and ATTRS_80[10].
     */
    public static final int ATTRS_128_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_32 = 32;
    public static final int ATTRS_20_INDEX_19 = 19;
    public static final int ATTRS_30_INDEX_7 = 7;
    public static final int ATTRS_35_INDEX_8 = 8;
    public static final int ATTRS_77_INDEX_3 = 3;
    public static final int ATTRS_86_INDEX_2 = 2;
    public static final int ATTRS_133_INDEX_33 = 33;
    public static final int ATTRS_20_INDEX_20 = 20;
    public static final int ATTRS_30_INDEX_8 = 8;
    public static final int ATTRS_35_INDEX_9 = 9;
    public static final int ATTRS_77_INDEX_4 = 4;
    public static final int ATTRS_133_INDEX_34 = 34;
    public static final int ATTRS_20_INDEX_21 = 21;
    public static final int ATTRS_30_INDEX_9 = 9;
    public static final int ATTRS_35_INDEX_10 = 10;
    public static final int ATTRS_77_INDEX_5 = 5;
    /**
     * ATTRS_87[0] is 16842804. Its positions 1 and 2 match those of ATTRS_86.
     */
    public static final int ATTRS_87_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_35 = 35;
    public static final int ATTRS_20_INDEX_22 = 22;
    public static final int ATTRS_30_INDEX_10 = 10;
    public static final int ATTRS_35_INDEX_11 = 11;
    public static final int ATTRS_77_INDEX_7 = 7;
    public static final int ATTRS_87_INDEX_1 = 1;
    /**
     * ATTRS_108 is a one-element array. Its index 0 reads 2130969393, the value ATTRS_34 keeps at
     * position 1.
     */
    public static final int ATTRS_108_INDEX_0 = 0;
    /**
     * ATTRS_131 has 16 elements. The constants for it reach positions 0 through 10 and also 12 and
     * 14, which read 2130969157 and 2130969728.
     */
    public static final int ATTRS_131_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_36 = 36;
    public static final int ATTRS_20_INDEX_23 = 23;
    public static final int ATTRS_30_INDEX_11 = 11;
    public static final int ATTRS_35_INDEX_12 = 12;
    public static final int ATTRS_77_INDEX_8 = 8;
    public static final int ATTRS_87_INDEX_2 = 2;
    public static final int ATTRS_131_INDEX_1 = 1;
    public static final int ATTRS_133_INDEX_37 = 37;
    public static final int ATTRS_20_INDEX_24 = 24;
    public static final int ATTRS_30_INDEX_12 = 12;
    public static final int ATTRS_35_INDEX_13 = 13;
    public static final int ATTRS_77_INDEX_9 = 9;
    public static final int ATTRS_131_INDEX_2 = 2;
    public static final int ATTRS_133_INDEX_38 = 38;
    public static final int ATTRS_20_INDEX_25 = 25;
    public static final int ATTRS_30_INDEX_13 = 13;
    public static final int ATTRS_35_INDEX_14 = 14;
    public static final int ATTRS_77_INDEX_10 = 10;
    /**
     * ATTRS_88 is {2130968666, 2130968792, 2130969260}. Its positions 0 to 2 cover the whole
     * array.
     */
    public static final int ATTRS_88_INDEX_0 = 0;
    public static final int ATTRS_131_INDEX_3 = 3;
    public static final int ATTRS_133_INDEX_39 = 39;
    public static final int ATTRS_20_INDEX_26 = 26;
    public static final int ATTRS_30_INDEX_14 = 14;
    public static final int ATTRS_35_INDEX_15 = 15;
    public static final int ATTRS_88_INDEX_1 = 1;
    /**
     * ATTRS_111[0] is 16842948. ATTRS_111 has 12 elements, and 0 is the only position named for it
     * here.
     */
    public static final int ATTRS_111_INDEX_0 = 0;
    public static final int ATTRS_131_INDEX_4 = 4;
    public static final int ATTRS_133_INDEX_40 = 40;
    public static final int ATTRS_30_INDEX_15 = 15;
    public static final int ATTRS_35_INDEX_16 = 16;
    /**
     * ATTRS_78 has 10 elements. Positions 0 to 3 equal ATTRS_75 positions 1 to 4, so
     * ATTRS_78_INDEX_0 and ATTRS_75_INDEX_1 name the same value, 16843191, through different
     * arrays.
     */
    public static final int ATTRS_78_INDEX_0 = 0;
    public static final int ATTRS_88_INDEX_2 = 2;
    public static final int ATTRS_131_INDEX_5 = 5;
    public static final int ATTRS_133_INDEX_41 = 41;
    public static final int ATTRS_30_INDEX_16 = 16;
    public static final int ATTRS_35_INDEX_17 = 17;
    /**
     * ATTRS_72 is five consecutive-looking values ending in 2130968666. Position 4 reads that last
     * one.
     */
    public static final int ATTRS_72_INDEX_0 = 0;
    public static final int ATTRS_78_INDEX_1 = 1;
    public static final int ATTRS_131_INDEX_6 = 6;
    public static final int ATTRS_133_INDEX_42 = 42;
    public static final int ATTRS_30_INDEX_17 = 17;
    public static final int ATTRS_35_INDEX_18 = 18;
    public static final int ATTRS_72_INDEX_1 = 1;
    public static final int ATTRS_78_INDEX_2 = 2;
    /**
     * ATTRS_89 has five elements, and its constants read positions 0 through 4. Position 2 yields
     * 2130969481.
     */
    public static final int ATTRS_89_INDEX_0 = 0;
    /**
     * ATTRS_113 is a single-element array, so its index can only be 0, giving 2130968696.
     */
    public static final int ATTRS_113_INDEX_0 = 0;
    public static final int ATTRS_131_INDEX_7 = 7;
    public static final int ATTRS_133_INDEX_43 = 43;
    /**
     * ATTRS_23 has five elements. Its named positions 0 to 2 yield 16843072, 2130968940 and
     * 2130969232.
     */
    public static final int ATTRS_23_INDEX_0 = 0;
    public static final int ATTRS_30_INDEX_18 = 18;
    public static final int ATTRS_35_INDEX_19 = 19;
    public static final int ATTRS_72_INDEX_2 = 2;
    public static final int ATTRS_78_INDEX_3 = 3;
    public static final int ATTRS_89_INDEX_1 = 1;
    public static final int ATTRS_131_INDEX_8 = 8;
    public static final int ATTRS_133_INDEX_44 = 44;
    /**
     * ATTRS_11 has nine elements, and its constants cover every position from 0 through 8.
     */
    public static final int ATTRS_11_INDEX_0 = 0;
    public static final int ATTRS_23_INDEX_1 = 1;
    public static final int ATTRS_30_INDEX_19 = 19;
    public static final int ATTRS_35_INDEX_20 = 20;
    public static final int ATTRS_72_INDEX_3 = 3;
    public static final int ATTRS_78_INDEX_4 = 4;
    public static final int ATTRS_89_INDEX_2 = 2;
    public static final int ATTRS_131_INDEX_9 = 9;
    public static final int ATTRS_133_INDEX_45 = 45;
    public static final int ATTRS_11_INDEX_1 = 1;
    public static final int ATTRS_23_INDEX_2 = 2;
    public static final int ATTRS_30_INDEX_20 = 20;
    public static final int ATTRS_35_INDEX_21 = 21;
    public static final int ATTRS_72_INDEX_4 = 4;
    public static final int ATTRS_78_INDEX_5 = 5;
    public static final int ATTRS_89_INDEX_3 = 3;
    public static final int ATTRS_131_INDEX_10 = 10;
    public static final int ATTRS_133_INDEX_46 = 46;
    public static final int ATTRS_11_INDEX_2 = 2;
    public static final int ATTRS_30_INDEX_21 = 21;
    public static final int ATTRS_35_INDEX_22 = 22;
    public static final int ATTRS_78_INDEX_6 = 6;
    public static final int ATTRS_89_INDEX_4 = 4;
    /**
     * ATTRS_116 skips 2130968971 between its 5th and 6th values. A position therefore cannot be
     * derived by subtracting the first value: ATTRS_116_INDEX_5 yields 2130968972, not 2130968971.
     */
    public static final int ATTRS_116_INDEX_0 = 0;
    /**
     * ATTRS_131[12] is 2130969157, the first element after the twelve smaller values at positions
     * 0 to 11.
     */
    public static final int ATTRS_131_INDEX_12 = 12;
    public static final int ATTRS_133_INDEX_47 = 47;
    public static final int ATTRS_11_INDEX_3 = 3;
    public static final int ATTRS_24_INDEX_0 = 0;
    public static final int ATTRS_30_INDEX_22 = 22;
    public static final int ATTRS_35_INDEX_23 = 23;
    public static final int ATTRS_78_INDEX_7 = 7;
    public static final int ATTRS_116_INDEX_1 = 1;
    public static final int ATTRS_131_INDEX_14 = 14;
    public static final int ATTRS_133_INDEX_48 = 48;
    public static final int ATTRS_11_INDEX_4 = 4;
    public static final int ATTRS_24_INDEX_1 = 1;
    public static final int ATTRS_30_INDEX_23 = 23;
    /**
     * ATTRS_74 has seven elements, and its constants read positions 0 through 6. Position 0 is
     * 16843296.
     */
    public static final int ATTRS_74_INDEX_0 = 0;
    public static final int ATTRS_78_INDEX_8 = 8;
    public static final int ATTRS_116_INDEX_2 = 2;
    public static final int ATTRS_133_INDEX_49 = 49;
    public static final int ATTRS_11_INDEX_5 = 5;
    public static final int ATTRS_24_INDEX_2 = 2;
    public static final int ATTRS_30_INDEX_24 = 24;
    /**
     * ATTRS_36 is {2130969276, 2130969277}. Positions 0 and 1 read them in order.
     */
    public static final int ATTRS_36_INDEX_0 = 0;
    public static final int ATTRS_74_INDEX_1 = 1;
    public static final int ATTRS_78_INDEX_9 = 9;
    public static final int ATTRS_116_INDEX_3 = 3;
    /**
     * ATTRS_132 holds only 2130969772, so its one valid index is 0.
     */
    public static final int ATTRS_132_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_50 = 50;
    public static final int ATTRS_11_INDEX_6 = 6;
    public static final int ATTRS_24_INDEX_3 = 3;
    public static final int ATTRS_30_INDEX_25 = 25;
    public static final int ATTRS_36_INDEX_1 = 1;
    public static final int ATTRS_74_INDEX_2 = 2;
    public static final int ATTRS_116_INDEX_4 = 4;
    public static final int ATTRS_133_INDEX_51 = 51;
    public static final int ATTRS_11_INDEX_7 = 7;
    public static final int ATTRS_24_INDEX_4 = 4;
    public static final int ATTRS_30_INDEX_26 = 26;
    public static final int ATTRS_74_INDEX_3 = 3;
    public static final int ATTRS_79_INDEX_0 = 0;
    public static final int ATTRS_116_INDEX_5 = 5;
    /**
     * ATTRS_133[0] is 16842766. The same value starts ATTRS_50, ATTRS_76 and ATTRS_119.
     */
    public static final int ATTRS_133_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_52 = 52;
    public static final int ATTRS_11_INDEX_8 = 8;
    public static final int ATTRS_24_INDEX_5 = 5;
    public static final int ATTRS_30_INDEX_27 = 27;
    public static final int ATTRS_74_INDEX_4 = 4;
    public static final int ATTRS_79_INDEX_1 = 1;
    public static final int ATTRS_116_INDEX_6 = 6;
    public static final int ATTRS_133_INDEX_1 = 1;
    public static final int ATTRS_133_INDEX_53 = 53;
    public static final int ATTRS_24_INDEX_6 = 6;
    public static final int ATTRS_30_INDEX_28 = 28;
    public static final int ATTRS_74_INDEX_5 = 5;
    public static final int ATTRS_79_INDEX_2 = 2;
    public static final int ATTRS_116_INDEX_7 = 7;
    public static final int ATTRS_133_INDEX_2 = 2;
    public static final int ATTRS_133_INDEX_54 = 54;
    public static final int ATTRS_24_INDEX_7 = 7;
    public static final int ATTRS_30_INDEX_29 = 29;
    public static final int ATTRS_74_INDEX_6 = 6;
    public static final int ATTRS_79_INDEX_3 = 3;
    public static final int ATTRS_116_INDEX_8 = 8;
    public static final int ATTRS_133_INDEX_3 = 3;
    public static final int ATTRS_133_INDEX_55 = 55;
    /**
     * ATTRS_13 is three values, 2130969332 to 2130969334. Its constants for positions 0 to 2 read
     * each in turn.
     */
    public static final int ATTRS_13_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_8 = 8;
    public static final int ATTRS_30_INDEX_30 = 30;
    public static final int ATTRS_79_INDEX_4 = 4;
    public static final int ATTRS_116_INDEX_9 = 9;
    public static final int ATTRS_133_INDEX_4 = 4;
    public static final int ATTRS_133_INDEX_56 = 56;
    public static final int ATTRS_13_INDEX_1 = 1;
    public static final int ATTRS_24_INDEX_9 = 9;
    public static final int ATTRS_30_INDEX_31 = 31;
    /**
     * ATTRS_75[0] is 16842964. Together with the constants above, every position of the 22-element
     * ATTRS_75 from 0 to 21 is named.
     */
    public static final int ATTRS_75_INDEX_0 = 0;
    public static final int ATTRS_79_INDEX_5 = 5;
    public static final int ATTRS_133_INDEX_5 = 5;
    public static final int ATTRS_133_INDEX_57 = 57;
    public static final int ATTRS_13_INDEX_2 = 2;
    public static final int ATTRS_24_INDEX_10 = 10;
    public static final int ATTRS_30_INDEX_32 = 32;
    public static final int ATTRS_75_INDEX_1 = 1;
    public static final int ATTRS_79_INDEX_6 = 6;
    /**
     * ATTRS_99 is {16843093, 16843097, 16843173, 2130969361, 2130969594}. Positions 0 to 4 read
     * all five.
     */
    public static final int ATTRS_99_INDEX_0 = 0;
    public static final int ATTRS_133_INDEX_6 = 6;
    public static final int ATTRS_133_INDEX_58 = 58;
    public static final int ATTRS_24_INDEX_11 = 11;
    public static final int ATTRS_30_INDEX_33 = 33;
    public static final int ATTRS_75_INDEX_2 = 2;
    public static final int ATTRS_79_INDEX_7 = 7;
    public static final int ATTRS_99_INDEX_1 = 1;
    /**
     * ATTRS_118[2] is 16843840. ATTRS_118 shares its first five values with ATTRS_24, then differs
     * at position 5: 2130968965 against 2130968692.
     */
    public static final int ATTRS_118_INDEX_2 = 2;
    public static final int ATTRS_133_INDEX_7 = 7;
    /**
     * ATTRS_133[59] is 2130969549. Positions 59 to 61 hold the run 2130969549, 2130969550 and
     * 2130969551.
     */
    public static final int ATTRS_133_INDEX_59 = 59;

    /**
     * Each array field is final only as a reference. The array object is shared by every reader,
     * so a write to any element is seen by all code that reads this field. ATTRS_1 has 29
     * elements.
     */
    public static final int[] ATTRS_1 = {2130968657, 2130968664, 2130968665, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968994, 2130969020, 2130969021, 2130969055, 2130969180, 2130969188, 2130969194, 2130969195, 2130969199, 2130969213, 2130969238, 2130969357, 2130969482, 2130969535, 2130969555, 2130969556, 2130969674, 2130969678, 2130969808, 2130969822};
    /**
     * ATTRS_2 holds one value, 16842931, which is also position 0 of ATTRS_44, ATTRS_69 and
     * ATTRS_102.
     */
    public static final int[] ATTRS_2 = {16842931};
    public static final int[] ATTRS_3 = {16843071};
    /**
     * ATTRS_4 has length 0. Reading any index from it throws ArrayIndexOutOfBoundsException, and a
     * loop over it runs zero times.
     */
    public static final int[] ATTRS_4 = {};
    public static final int[] ATTRS_5 = {2130968657, 2130968664, 2130968801, 2130969180, 2130969678, 2130969822};
    public static final int[] ATTRS_6 = {2130969086, 2130969220};
    public static final int[] ATTRS_7 = {16842994, 2130968729, 2130968732, 2130969346, 2130969347, 2130969478, 2130969617, 2130969625};
    public static final int[] ATTRS_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_9 = {16842960, 16843161};
    public static final int[] ATTRS_10 = {16843161, 16843849, 16843850, 16843851};
    public static final int[] ATTRS_11 = {16842964, 16843919, 16844096, 2130969055, 2130969087, 2130969335, 2130969336, 2130969337, 2130969664};
    public static final int[] ATTRS_12 = {2130969655, 2130969656, 2130969660, 2130969661};
    public static final int[] ATTRS_13 = {2130969332, 2130969333, 2130969334};
    /**
     * ATTRS_14 is also empty, a separate array object from ATTRS_4 even though both have no
     * elements.
     */
    public static final int[] ATTRS_14 = {};
    public static final int[] ATTRS_15 = {16843033, 2130969644, 2130969805, 2130969806};
    public static final int[] ATTRS_16 = {16843074, 2130969799, 2130969800, 2130969801};
    public static final int[] ATTRS_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] ATTRS_18 = {16842804, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130969033, 2130969034, 2130969035, 2130969036, 2130969038, 2130969039, 2130969040, 2130969041, 2130969059, 2130969121, 2130969157, 2130969167, 2130969267, 2130969339, 2130969728, 2130969777};
    public static final int[] ATTRS_19 = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968614, 2130968621, 2130968622, 2130968623, 2130968624, 2130968648, 2130968702, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968734, 2130968735, 2130968753, 2130968764, 2130968814, 2130968816, 2130968832, 2130968835, 2130968836, 2130968837, 2130968842, 2130968899, 2130968901, 2130968932, 2130968963, 2130969011, 2130969016, 2130969017, 2130969023, 2130969028, 2130969046, 2130969047, 2130969051, 2130969052, 2130969054, 2130969194, 2130969211, 2130969342, 2130969343, 2130969344, 2130969345, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969511, 2130969512, 2130969513, 2130969534, 2130969536, 2130969560, 2130969562, 2130969563, 2130969564, 2130969583, 2130969588, 2130969590, 2130969591, 2130969636, 2130969637, 2130969691, 2130969751, 2130969753, 2130969754, 2130969755, 2130969757, 2130969758, 2130969759, 2130969760, 2130969766, 2130969767, 2130969825, 2130969826, 2130969828, 2130969829, 2130969867, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969885, 2130969886};
    /**
     * ATTRS_20 has 27 elements, all of them 2130968647 or larger, in ascending order.
     */
    public static final int[] ATTRS_20 = {2130968647, 2130968658, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130969196, 2130969197, 2130969266, 2130969415, 2130969420, 2130969489, 2130969491, 2130969865, 2130969866};
    public static final int[] ATTRS_21 = {16843065, 2130969185, 2130969214, 2130969219, 2130969430, 2130969608, 2130969610, 2130969837, 2130969840, 2130969847};
    public static final int[] ATTRS_22 = {2130968619, 2130968666, 2130969055, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969189, 2130969426, 2130969481, 2130969503, 2130969505, 2130969506, 2130969570};
    public static final int[] ATTRS_23 = {16843072, 2130968940, 2130969232, 2130969594, 2130969602};
    /**
     * ATTRS_24 has 24 elements, positions 0 to 23.
     */
    public static final int[] ATTRS_24 = {16843039, 16843040, 16843840, 2130968666, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968697, 2130968698, 2130968699, 2130968700, 2130969175, 2130969362, 2130969363, 2130969364, 2130969503, 2130969505, 2130969506, 2130969510, 2130969594, 2130969602, 2130969607};
    public static final int[] ATTRS_25 = {2130968628};
    public static final int[] ATTRS_26 = {2130969559, 2130969605};
    public static final int[] ATTRS_27 = {16843071, 16843072, 2130968738, 2130968739, 2130968740, 2130968742, 2130968743, 2130968744, 2130968954, 2130968955, 2130968957, 2130968958, 2130968960};
    public static final int[] ATTRS_28 = {2130968746};
    public static final int[] ATTRS_29 = {16843016, 2130968750, 2130968751, 2130968752};
    /**
     * ATTRS_30 lists its 42 values in ascending order, from 16842804 to 2130969778.
     */
    public static final int[] ATTRS_30 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968756, 2130968757, 2130968761, 2130968762, 2130968765, 2130968766, 2130968767, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968775, 2130968780, 2130968781, 2130968782, 2130968784, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130969073, 2130969186, 2130969200, 2130969205, 2130969572, 2130969594, 2130969602, 2130969613, 2130969768, 2130969778};
    public static final int[] ATTRS_31 = {2130968755, 2130968776, 2130968777, 2130968778, 2130969592, 2130969626, 2130969628};
    public static final int[] ATTRS_32 = {2130969215, 2130969217, 2130969218};
    public static final int[] ATTRS_33 = {2130968790, 2130968793};
    public static final int[] ATTRS_34 = {2130968791, 2130969393, 2130969593};
    public static final int[] ATTRS_35 = {2130968805, 2130968806, 2130968807, 2130968961, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969104, 2130969169, 2130969419, 2130969577, 2130969579, 2130969665, 2130969808, 2130969810, 2130969811, 2130969818, 2130969821, 2130969824};
    public static final int[] ATTRS_36 = {2130969276, 2130969277};
    public static final int[] ATTRS_37 = {16843173, 16843551, 16844359, 2130968629, 2130969262};
    public static final int[] ATTRS_38 = {16843015, 2130968726, 2130968736, 2130968737};
    /**
     * ATTRS_39 and ATTRS_42 agree through position 12. ATTRS_42 then inserts 16843189 and
     * 16843190, so 16843551 sits at ATTRS_39[13] but at ATTRS_42[15].
     */
    public static final int[] ATTRS_39 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968686, 2130968687, 2130968688, 2130968748, 2130968944, 2130969032, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969472, 2130969473, 2130969519, 2130969527, 2130969851, 2130969853, 2130969868};
    public static final int[] ATTRS_40 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968686, 2130968687, 2130968688, 2130968748, 2130968941, 2130968944, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969270, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969331};
    public static final int[] ATTRS_41 = {2130968946, 2130969532};
    public static final int[] ATTRS_42 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968686, 2130968687, 2130968688, 2130968748, 2130968944, 2130969010, 2130969032, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969472, 2130969473, 2130969519, 2130969527, 2130969851, 2130969853};
    public static final int[] ATTRS_43 = {2130969261, 2130969663};
    public static final int[] ATTRS_44 = {16842931, 2130969273, 2130969274, 2130969275, 2130969320, 2130969329, 2130969330};
    public static final int[] ATTRS_45 = {2130968646, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968995, 2130968996};
    public static final int[] ATTRS_46 = {2130968644, 2130968645, 2130968685, 2130968813, 2130969037, 2130969174, 2130969635, 2130969780};
    public static final int[] ATTRS_47 = {2130969055};
    public static final int[] ATTRS_48 = {2130968804, 2130969055, 2130969097, 2130969098, 2130969186, 2130969613, 2130969618};
    /**
     * ATTRS_49 and ATTRS_51 both begin with 2130968689, but only ATTRS_49 has a position 1.
     */
    public static final int[] ATTRS_49 = {2130968689, 2130968690};
    public static final int[] ATTRS_50 = {16842766, 2130968666, 2130968667, 2130968701, 2130969055, 2130969073, 2130969112, 2130969113, 2130969186, 2130969198, 2130969418, 2130969553, 2130969572, 2130969594, 2130969602, 2130969613, 2130969860};
    public static final int[] ATTRS_51 = {2130968689};
    public static final int[] ATTRS_52 = {2130969249, 2130969340};
    public static final int[] ATTRS_53 = {2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165};
    public static final int[] ATTRS_54 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969156, 2130969166, 2130969167, 2130969168, 2130969858};
    public static final int[] ATTRS_55 = {16843017, 16843264, 2130969171};
    public static final int[] ATTRS_56 = {16842755, 16842960, 16842961};
    public static final int[] ATTRS_57 = {16842755, 16842961};
    public static final int[] ATTRS_58 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_59 = {16843173, 16844052};
    public static final int[] ATTRS_60 = {2130968631, 2130968720, 2130968962, 2130968983, 2130969501, 2130969573, 2130969574, 2130969575, 2130969870};
    public static final int[] ATTRS_61 = {2130969362, 2130969363, 2130969364, 2130969503, 2130969505, 2130969506, 2130969508, 2130969510};
    public static final int[] ATTRS_62 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968987, 2130969173, 2130969472, 2130969474, 2130969851, 2130969853};
    public static final int[] ATTRS_63 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968987, 2130969173, 2130969472, 2130969474, 2130969851, 2130969853, 2130969872, 2130969873, 2130969874, 2130969875};
    public static final int[] ATTRS_64 = {2130968987, 2130969032, 2130969173, 2130969259, 2130969474, 2130969519, 2130969521, 2130969522, 2130969523, 2130969524, 2130969629, 2130969851};
    public static final int[] ATTRS_65 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968987, 2130969173, 2130969472, 2130969474, 2130969851, 2130969853, 2130969871, 2130969872, 2130969873, 2130969874};
    public static final int[] ATTRS_66 = {2130969173, 2130969474, 2130969475, 2130969476, 2130969492, 2130969494, 2130969495, 2130969855, 2130969856, 2130969857};
    public static final int[] ATTRS_67 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968686, 2130968687, 2130968688, 2130968748, 2130968944, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969416, 2130969422, 2130969429, 2130969433};
    public static final int[] ATTRS_68 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969021, 2130969026, 2130969424, 2130969611};
    public static final int[] ATTRS_69 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTRS_70 = {2130969212, 2130969216, 2130969846};
    public static final int[] ATTRS_71 = {16843436, 16843437};
    public static final int[] ATTRS_72 = {2130968659, 2130968660, 2130968661, 2130968662, 2130968666};
    public static final int[] ATTRS_73 = {2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370};
    public static final int[] ATTRS_74 = {16843296, 16843916, 2130969045, 2130969621, 2130969622, 2130969623, 2130969624};
    /**
     * ATTRS_75 has 22 elements, positions 0 to 21, each of which has a named constant.
     */
    public static final int[] ATTRS_75 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968666, 2130968667, 2130968971, 2130969055, 2130969199, 2130969201, 2130969202, 2130969203, 2130969206, 2130969207, 2130969572, 2130969594, 2130969602, 2130969666, 2130969667, 2130969823};
    public static final int[] ATTRS_76 = {16842766, 2130968754, 2130969592, 2130969628};
    public static final int[] ATTRS_77 = {16843277, 2130968666, 2130968997, 2130968998, 2130968999, 2130969000, 2130969488, 2130969561, 2130969891, 2130969892, 2130969893};
    public static final int[] ATTRS_78 = {16843191, 16843192, 16843193, 16843194, 2130969230, 2130969242, 2130969243, 2130969250, 2130969251, 2130969256};
    /**
     * ATTRS_79 has 13 elements. Its constants cover positions 0 through 12.
     */
    public static final int[] ATTRS_79 = {16843237, 2130968741, 2130968756, 2130968758, 2130968759, 2130968760, 2130968761, 2130969572, 2130969594, 2130969602, 2130969657, 2130969666, 2130969667};
    /**
     * ATTRS_80 has 11 elements, positions 0 to 10. The last, 2130969862, is also the only value in
     * ATTRS_128.
     */
    public static final int[] ATTRS_80 = {16843015, 2130968726, 2130968728, 2130968730, 2130968731, 2130968736, 2130968747, 2130968763, 2130969076, 2130969083, 2130969862};
    public static final int[] ATTRS_81 = {2130969658, 2130969659};
    public static final int[] ATTRS_82 = {2130969022, 2130969024, 2130969025, 2130969027, 2130969268};
    public static final int[] ATTRS_83 = {2130968736, 2130969862};
    public static final int[] ATTRS_84 = {2130969594, 2130969602};
    public static final int[] ATTRS_85 = {2130969784, 2130969785, 2130969786, 2130969787, 2130969841, 2130969842, 2130969843};
    public static final int[] ATTRS_86 = {16843958, 16844159, 2130969339};
    public static final int[] ATTRS_87 = {16842804, 16844159, 2130969339};
    public static final int[] ATTRS_88 = {2130968666, 2130968792, 2130969260};
    public static final int[] ATTRS_89 = {2130969358, 2130969360, 2130969481, 2130969675, 2130969809};
    public static final int[] ATTRS_90 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ATTRS_91 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968630, 2130968947, 2130969206, 2130969207, 2130969490, 2130969609, 2130969831};
    public static final int[] ATTRS_92 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969552, 2130969668};
    public static final int[] ATTRS_93 = {2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439};
    public static final int[] ATTRS_94 = {2130968635, 2130969032, 2130969471, 2130969473, 2130969519, 2130969851};
    public static final int[] ATTRS_95 = {2130969493, 2130969496};
    public static final int[] ATTRS_96 = {2130968642, 2130968984, 2130969270, 2130969440, 2130969472, 2130969614};
    public static final int[] ATTRS_97 = {2130969001, 2130969271};
    public static final int[] ATTRS_98 = {2130969725, 2130969726, 2130969727};
    public static final int[] ATTRS_99 = {16843093, 16843097, 16843173, 2130969361, 2130969594};
    /**
     * ATTRS_100 has 16 elements, and its constants cover positions 0 through 15.
     */
    public static final int[] ATTRS_100 = {2130968612, 2130968666, 2130969055, 2130969228, 2130969229, 2130969234, 2130969235, 2130969239, 2130969240, 2130969241, 2130969253, 2130969254, 2130969255, 2130969256, 2130969265, 2130969425};
    public static final int[] ATTRS_101 = {2130969179, 2130969237, 2130969427, 2130969503, 2130969508, 2130969510, 2130969594, 2130969602};
    public static final int[] ATTRS_102 = {16842931, 16842964, 16842973, 16843039, 2130968704, 2130969024, 2130969025, 2130969043, 2130969055, 2130969179, 2130969229, 2130969231, 2130969233, 2130969234, 2130969235, 2130969236, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969252, 2130969254, 2130969256, 2130969257, 2130969425, 2130969594, 2130969602, 2130969669, 2130969670, 2130969671, 2130969672, 2130969832};
    public static final int[] ATTRS_103 = {2130968789, 2130969724};
    public static final int[] ATTRS_104 = {2130969029, 2130969030, 2130969031, 2130969338, 2130969412, 2130969421, 2130969477, 2130969486, 2130969497, 2130969833, 2130969834, 2130969835};
    public static final int[] ATTRS_105 = {16843126, 16843465, 2130969500};
    public static final int[] ATTRS_106 = {2130969654};
    public static final int[] ATTRS_107 = {16842972, 16843551, 2130969309, 2130969472, 2130969868};
    public static final int[] ATTRS_108 = {2130969393};
    public static final int[] ATTRS_109 = {2130969431, 2130969864};
    public static final int[] ATTRS_110 = {2130969502, 2130969509};
    public static final int[] ATTRS_111 = {16842948, 16842987, 16842993, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969272, 2130969571, 2130969634, 2130969645};
    public static final int[] ATTRS_112 = {2130969222};
    public static final int[] ATTRS_113 = {2130968696};
    public static final int[] ATTRS_114 = {16842804, 16843087, 16843088, 2130968666, 2130969002, 2130969004, 2130969055, 2130969170, 2130969187, 2130969481, 2130969666, 2130969667, 2130969807};
    public static final int[] ATTRS_115 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968633, 2130968634, 2130968649, 2130968656, 2130968666, 2130968794, 2130968939, 2130969003, 2130969176, 2130969179, 2130969187, 2130969208, 2130969269, 2130969557, 2130969558, 2130969580, 2130969581, 2130969582, 2130969673, 2130969682, 2130969861, 2130969869};
    public static final int[] ATTRS_116 = {2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976};
    public static final int[] ATTRS_117 = {2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130969594, 2130969602, 2130969666, 2130969667};
    /**
     * ATTRS_118 has eight elements. Its constants reach positions 2 to 6, where position 6 holds
     * 2130969594.
     */
    public static final int[] ATTRS_118 = {16843039, 16843040, 16843840, 2130968666, 2130968691, 2130968965, 2130969594, 2130969602};
    public static final int[] ATTRS_119 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969177, 2130969178, 2130969263, 2130969264, 2130969432, 2130969781, 2130969782, 2130969783, 2130969788, 2130969789, 2130969790, 2130969794, 2130969795, 2130969796, 2130969797, 2130969798, 2130969802, 2130969803, 2130969804, 2130969837, 2130969838, 2130969839, 2130969844, 2130969845, 2130969846};
    public static final int[] ATTRS_120 = {2130969631, 2130969632, 2130969633};
    /**
     * ATTRS_121 has ten elements, and its constants cover all of them, positions 0 to 9.
     */
    public static final int[] ATTRS_121 = {16843039, 2130968610, 2130968636, 2130968663, 2130968666, 2130968667, 2130969055, 2130969413, 2130969594, 2130969602};
    public static final int[] ATTRS_122 = {16842930, 16843126, 16843131, 16843362, 2130969535};
    public static final int[] ATTRS_123 = {16842960, 2130968945};
    /**
     * ATTRS_124 holds the same six values in the same order as ATTRS_8, but it is a distinct array
     * object. A comparison with == between the two is false, while Arrays.equals is true.
     */
    public static final int[] ATTRS_124 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_125 = {16843161};
    public static final int[] ATTRS_126 = {2130969005};
    public static final int[] ATTRS_127 = {16843044, 16843045, 16843074, 2130969616, 2130969643, 2130969687, 2130969688, 2130969692, 2130969791, 2130969792, 2130969793, 2130969836, 2130969848, 2130969849};
    public static final int[] ATTRS_128 = {2130969862};
    public static final int[] ATTRS_129 = {16842754, 16842994, 16843087};
    public static final int[] ATTRS_130 = {2130969695, 2130969696, 2130969697, 2130969698, 2130969699, 2130969700, 2130969701, 2130969702, 2130969703, 2130969704, 2130969705, 2130969706, 2130969707, 2130969708, 2130969709, 2130969710, 2130969711, 2130969712, 2130969713, 2130969714, 2130969715, 2130969716, 2130969718, 2130969719, 2130969721, 2130969722, 2130969723};
    /**
     * ATTRS_131 has 16 elements. Its first twelve are below 16844166, and the last four start at
     * 2130969157.
     */
    public static final int[] ATTRS_131 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969157, 2130969167, 2130969728, 2130969777};
    public static final int[] ATTRS_132 = {2130969772};
    /**
     * ATTRS_133 has 74 elements, positions 0 to 73. Its constants reach position 73, which reads
     * 2130969681.
     */
    public static final int[] ATTRS_133 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968985, 2130968986, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969084, 2130969085, 2130969088, 2130969181, 2130969182, 2130969183, 2130969184, 2130969190, 2130969191, 2130969192, 2130969193, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969529, 2130969530, 2130969531, 2130969549, 2130969550, 2130969551, 2130969594, 2130969602, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969679, 2130969680, 2130969681};
    /**
     * ATTRS_134 has three elements, and its constants name all of them, positions 0 to 2.
     */
    public static final int[] ATTRS_134 = {16842804, 2130969071, 2130969072};
    public static final int[] ATTRS_135 = {16842927, 16843072, 2130968727, 2130968802, 2130968803, 2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130969357, 2130969359, 2130969414, 2130969425, 2130969479, 2130969480, 2130969535, 2130969674, 2130969676, 2130969677, 2130969808, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816, 2130969817, 2130969819, 2130969820};
    public static final int[] ATTRS_136 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968666, 2130969612};
    public static final int[] ATTRS_137 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    public static final int[] ATTRS_138 = {16842960, 2130968655, 2130968942, 2130968943, 2130969049, 2130969271, 2130969469, 2130969519, 2130969646, 2130969850, 2130969852};
    public static final int[] ATTRS_139 = {2130968945, 2130969566, 2130969567, 2130969568, 2130969569};
    public static final int[] ATTRS_140 = {16842752, 16842970, 2130969504, 2130969507, 2130969779};
    public static final int[] ATTRS_141 = {16842964, 2130968666, 2130968667};
    public static final int[] ATTRS_142 = {16842948};
    /**
     * ATTRS_143 is {16842960, 16842994, 16842995}. Like every array here, it is filled when the
     * class is initialized, which happens on the first read of any array field.
     */
    public static final int[] ATTRS_143 = {16842960, 16842994, 16842995};
}

/*
 * Holds only constants: int positions named INDEX_* and int id arrays named STYLEABLE_*, all
 * static and final, with no methods or state of their own. Code elsewhere pairs an array with one
 * of the positions to find an id, so an index constant only makes sense against an array long
 * enough to hold it. The index values cluster in runs that step by one per letter of the name, and
 * the same value recurs under many names.
 */
package app.ui.res;

/** Styleable attribute id arrays and the attribute indices into them. */
public abstract class StyleableIds {
    /**
     * Upper-case letters come in triples that keep fixed gaps: the bare name is 2 plus the
     * letter's offset from A, the 0 name is 8 plus it, and the 1 name is 27 plus it. For L, offset
     * 11, that gives 13, 19 and 38, as declared below. As static final ints with constant
     * initialisers, these values are compiled into any class that reads them, so changing one here
     * also requires recompiling those readers.
     */
    public static final int INDEX_A = 2;
    public static final int INDEX_A0 = 8;
    public static final int INDEX_A1 = 27;
    public static final int INDEX_B = 3;
    public static final int INDEX_B0 = 9;
    public static final int INDEX_B1 = 28;
    public static final int INDEX_C = 4;
    public static final int INDEX_C0 = 10;
    public static final int INDEX_C1 = 29;
    public static final int INDEX_D = 5;
    public static final int INDEX_D0 = 11;
    public static final int INDEX_D1 = 30;
    public static final int INDEX_E = 6;
    public static final int INDEX_E0 = 12;
    public static final int INDEX_E1 = 31;
    public static final int INDEX_F = 7;
    public static final int INDEX_F0 = 13;
    public static final int INDEX_F1 = 32;
    /**
     * INDEX_G has the same value, 8, as INDEX_A0 and INDEX_LOWER_H1. A number seen at a use site
     * therefore does not show which name produced it.
     */
    public static final int INDEX_G = 8;
    public static final int INDEX_G0 = 14;
    public static final int INDEX_G1 = 33;
    public static final int INDEX_H = 9;
    public static final int INDEX_H0 = 15;
    public static final int INDEX_H1 = 34;
    public static final int INDEX_I = 10;
    public static final int INDEX_I0 = 16;
    public static final int INDEX_I1 = 35;
    public static final int INDEX_J = 11;
    public static final int INDEX_J0 = 17;
    public static final int INDEX_J1 = 36;
    public static final int INDEX_K = 12;
    public static final int INDEX_K0 = 18;
    public static final int INDEX_K1 = 37;
    public static final int INDEX_L = 13;
    public static final int INDEX_L0 = 19;
    public static final int INDEX_L1 = 38;
    /**
     * The lower-case 0 names fall into two runs. A0, B0 and C0 take 28, 29 and 30, while S0
     * through Z0 restart at 0 and reach 7 at Z0. The alphabetical declaration order hides this
     * split.
     */
    public static final int INDEX_LOWER_A0 = 28;
    /**
     * The lower-case 1 names run from 1 at A1 to 26 at Z1, one more than the letter's offset from
     * a. For example, m is offset 12, so INDEX_LOWER_M1 is 13.
     */
    public static final int INDEX_LOWER_A1 = 1;
    public static final int INDEX_LOWER_B0 = 29;
    public static final int INDEX_LOWER_B1 = 2;
    public static final int INDEX_LOWER_C0 = 30;
    public static final int INDEX_LOWER_C1 = 3;
    public static final int INDEX_LOWER_D1 = 4;
    public static final int INDEX_LOWER_E1 = 5;
    public static final int INDEX_LOWER_F1 = 6;
    public static final int INDEX_LOWER_G1 = 7;
    public static final int INDEX_LOWER_H1 = 8;
    public static final int INDEX_LOWER_I1 = 9;
    public static final int INDEX_LOWER_J1 = 10;
    public static final int INDEX_LOWER_K1 = 11;
    public static final int INDEX_LOWER_L1 = 12;
    public static final int INDEX_LOWER_M1 = 13;
    public static final int INDEX_LOWER_N1 = 14;
    public static final int INDEX_LOWER_O1 = 15;
    public static final int INDEX_LOWER_P1 = 16;
    public static final int INDEX_LOWER_Q1 = 17;
    public static final int INDEX_LOWER_R1 = 18;
    public static final int INDEX_LOWER_S0 = 0;
    public static final int INDEX_LOWER_S1 = 19;
    public static final int INDEX_LOWER_T0 = 1;
    public static final int INDEX_LOWER_T1 = 20;
    public static final int INDEX_LOWER_U0 = 2;
    public static final int INDEX_LOWER_U1 = 21;
    public static final int INDEX_LOWER_V0 = 3;
    public static final int INDEX_LOWER_V1 = 22;
    public static final int INDEX_LOWER_W0 = 4;
    public static final int INDEX_LOWER_W1 = 23;
    public static final int INDEX_LOWER_X0 = 5;
    public static final int INDEX_LOWER_X1 = 24;
    /**
     * INDEX_LOWER_Y and INDEX_LOWER_Z have no run of their own. Their values are 0 and 1, the same
     * as INDEX_LOWER_S0 and INDEX_LOWER_T0.
     */
    public static final int INDEX_LOWER_Y = 0;
    public static final int INDEX_LOWER_Y0 = 6;
    public static final int INDEX_LOWER_Y1 = 25;
    public static final int INDEX_LOWER_Z = 1;
    public static final int INDEX_LOWER_Z0 = 7;
    public static final int INDEX_LOWER_Z1 = 26;
    /**
     * The upper-case triples resume here after the lower-case block, with the same gaps. M, offset
     * 12, gives 14, 20 and 39.
     */
    public static final int INDEX_M = 14;
    public static final int INDEX_M0 = 20;
    public static final int INDEX_M1 = 39;
    public static final int INDEX_N = 15;
    public static final int INDEX_N0 = 21;
    public static final int INDEX_N1 = 40;
    public static final int INDEX_O = 16;
    public static final int INDEX_O0 = 22;
    public static final int INDEX_O1 = 41;
    public static final int INDEX_P = 17;
    public static final int INDEX_P0 = 23;
    public static final int INDEX_P1 = 42;
    public static final int INDEX_Q = 18;
    public static final int INDEX_Q0 = 24;
    public static final int INDEX_Q1 = 43;
    public static final int INDEX_R = 19;
    public static final int INDEX_R0 = 25;
    public static final int INDEX_R1 = 44;
    public static final int INDEX_S = 20;
    public static final int INDEX_S0 = 26;
    public static final int INDEX_S1 = 45;
    public static final int INDEX_T = 21;
    public static final int INDEX_T0 = 27;
    public static final int INDEX_T1 = 46;
    public static final int INDEX_U = 22;
    public static final int INDEX_U0 = 28;
    public static final int INDEX_U1 = 47;
    public static final int INDEX_V = 23;
    public static final int INDEX_V0 = 29;
    public static final int INDEX_V1 = 48;
    public static final int INDEX_W = 24;
    public static final int INDEX_W0 = 30;
    /**
     * INDEX_W1, at 49, is the largest index in this class. Any array it is used with therefore
     * needs at least 50 entries.
     */
    public static final int INDEX_W1 = 49;
    /**
     * X keeps only its bare and 0 names, and Y and Z only their bare names. This is why the
     * upper-case pattern stops at W1 for the 1 names.
     */
    public static final int INDEX_X = 25;
    public static final int INDEX_X0 = 31;
    public static final int INDEX_Y = 26;
    public static final int INDEX_Z = 27;
    /**
     * INDEX_Z0 is 0 and does not follow the 8-plus-offset rule that would give 33. Under that
     * rule, 33 already belongs to INDEX_G1.
     */
    public static final int INDEX_Z0 = 0;
    /**
     * This array holds 29 entries, so valid positions run from 0 to 28. A position is tied to an
     * element only by where it sits, so inserting or removing an entry shifts every later
     * position, and every index constant meant for this array then has to move with it. Its values
     * run in ascending order.
     */
    public static final int[] STYLEABLE_LOWER_A = {2130968665, 2130968672, 2130968673, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130968910, 2130968972, 2130968973, 2130969002, 2130969095, 2130969102, 2130969108, 2130969109, 2130969112, 2130969155, 2130969194, 2130969327, 2130969407, 2130969479, 2130969498, 2130969499, 2130969620, 2130969623, 2130969735, 2130969745};
    /**
     * With two entries, only positions 0 and 1 exist here. Any larger index constant would throw
     * ArrayIndexOutOfBoundsException when used with this array.
     */
    public static final int[] STYLEABLE_LOWER_A2 = {2130969447, 2130969453};
    /**
     * This is a single-entry array, so position 0 is its only valid index.
     */
    public static final int[] STYLEABLE_LOWER_B = {16842931};
    /**
     * The entries ascend, with the smaller values first. A position taken from a constant reads
     * whatever id happens to sit at that place, with no check that it is the intended one.
     */
    public static final int[] STYLEABLE_LOWER_B2 = {16842948, 16842987, 16842993, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969226, 2130969520, 2130969585, 2130969600};
    public static final int[] STYLEABLE_LOWER_C = {16843071};
    public static final int[] STYLEABLE_LOWER_C2 = {2130969182};
    /**
     * Several ids here also appear in STYLEABLE_LOWER_A, for example 2130969095 and 2130969623,
     * but at different positions. A shared id therefore does not share an index across arrays.
     */
    public static final int[] STYLEABLE_LOWER_D = {2130968665, 2130968672, 2130968828, 2130969095, 2130969623, 2130969745};
    public static final int[] STYLEABLE_LOWER_D0 = {2130968643, 2130968644, 2130968679, 2130968835, 2130968988, 2130969089, 2130969586, 2130969717};
    public static final int[] STYLEABLE_LOWER_D2 = {2130968690};
    public static final int[] STYLEABLE_LOWER_E = {2130969025, 2130969161};
    public static final int[] STYLEABLE_LOWER_E0 = {2130968626, 2130968627, 2130968974, 2130968975, 2130968976, 2130969052, 2130969053, 2130969210, 2130969365, 2130969566, 2130969567, 2130969568};
    /**
     * This array has 17 entries, so positions 0 to 16 are usable with it.
     */
    public static final int[] STYLEABLE_LOWER_E2 = {16842970, 16843039, 16843296, 16843364, 2130968821, 2130968858, 2130968924, 2130969091, 2130969121, 2130969223, 2130969503, 2130969504, 2130969537, 2130969538, 2130969619, 2130969627, 2130969797};
    public static final int[] STYLEABLE_LOWER_F = {16842994, 2130968722, 2130968723, 2130969315, 2130969316, 2130969403, 2130969574, 2130969576};
    public static final int[] STYLEABLE_LOWER_F0 = {2130969227, 2130969282, 2130969283, 2130969284, 2130969295, 2130969296, 2130969297, 2130969298, 2130969300, 2130969303};
    public static final int[] STYLEABLE_LOWER_F2 = {16843039, 2130968616, 2130968639, 2130968671, 2130968674, 2130968675, 2130969002, 2130969360};
    public static final int[] STYLEABLE_LOWER_G = {16842964, 16843919, 16844096, 2130969002, 2130969026, 2130969305, 2130969306, 2130969614};
    public static final int[] STYLEABLE_LOWER_G0 = {16842766, 2130968674, 2130968675, 2130968697, 2130969002, 2130969015, 2130969042, 2130969043, 2130969101, 2130969111, 2130969364, 2130969496, 2130969521, 2130969555, 2130969558, 2130969570, 2130969785};
    public static final int[] STYLEABLE_LOWER_G2 = {16842930, 16843126, 16843131, 16843362, 2130969479};
    public static final int[] STYLEABLE_LOWER_H = {2130969608, 2130969609, 2130969611, 2130969612};
    public static final int[] STYLEABLE_LOWER_H0 = {2130968683};
    public static final int[] STYLEABLE_LOWER_H2 = {16843044, 16843045, 16843074, 2130969573, 2130969593, 2130969631, 2130969632, 2130969636, 2130969723, 2130969724, 2130969725, 2130969756, 2130969763, 2130969764};
    public static final int[] STYLEABLE_LOWER_I = {2130969301, 2130969302};
    public static final int[] STYLEABLE_LOWER_I0 = {2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082};
    public static final int[] STYLEABLE_LOWER_I2 = {16842754, 16842994, 16843087};
    /**
     * This array has four entries. Among the upper-case bare names, only INDEX_A, at 2, and
     * INDEX_B, at 3, are small enough for it.
     */
    public static final int[] STYLEABLE_LOWER_J = {16843033, 2130969599, 2130969733, 2130969734};
    public static final int[] STYLEABLE_LOWER_J0 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969074, 2130969083, 2130969084, 2130969085, 2130969774};
    /**
     * Most neighbours here differ by one, but 2130969661 is followed by 2130969663. Positions
     * beyond that point therefore cannot be worked out by subtracting the first value.
     */
    public static final int[] STYLEABLE_LOWER_J2 = {2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969654, 2130969655, 2130969656, 2130969657, 2130969658, 2130969659, 2130969660, 2130969661, 2130969663, 2130969664, 2130969665};
    public static final int[] STYLEABLE_LOWER_K = {16843074, 2130969729, 2130969730, 2130969731};
    public static final int[] STYLEABLE_LOWER_K0 = {16843017, 16843264, 2130969086};
    public static final int[] STYLEABLE_LOWER_K2 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969075, 2130969084, 2130969670, 2130969705};
    public static final int[] STYLEABLE_LOWER_L = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] STYLEABLE_LOWER_L0 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968973, 2130968978, 2130969369, 2130969569};
    /**
     * This is one of the longest arrays in the class, and every INDEX_* value from 0 to 49 lies
     * within its bounds. That fit alone does not show which constants are meant for it.
     */
    public static final int[] STYLEABLE_LOWER_L2 = {16842766, 16842906, 16843088, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969027, 2130969096, 2130969097, 2130969098, 2130969099, 2130969104, 2130969105, 2130969106, 2130969107, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969472, 2130969473, 2130969474, 2130969492, 2130969493, 2130969494, 2130969555, 2130969558, 2130969602, 2130969603, 2130969604, 2130969605, 2130969606, 2130969624, 2130969625, 2130969626};
    public static final int[] STYLEABLE_LOWER_M = {16842804, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968984, 2130968985, 2130968986, 2130968987, 2130968989, 2130968990, 2130968991, 2130968992, 2130969051, 2130969075, 2130969084, 2130969218, 2130969308, 2130969670, 2130969705};
    public static final int[] STYLEABLE_LOWER_M0 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] STYLEABLE_LOWER_M2 = {16842927, 16843072, 2130968721, 2130968829, 2130968830, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130969327, 2130969328, 2130969361, 2130969370, 2130969404, 2130969405, 2130969479, 2130969620, 2130969621, 2130969622, 2130969735, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744};
    /**
     * The id in AttrIds.attrId, 2130968836, occurs in this array at position 50. Counting from 0,
     * the two entries before 2130968582 occupy positions 0 and 1.
     */
    public static final int[] STYLEABLE_LOWER_N = {16842839, 16842926, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968619, 2130968622, 2130968623, 2130968624, 2130968625, 2130968658, 2130968698, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968725, 2130968726, 2130968776, 2130968785, 2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130968849, 2130968850, 2130968857, 2130968882, 2130968934, 2130968953, 2130968954, 2130968977, 2130968979, 2130968994, 2130968995, 2130968998, 2130968999, 2130969001, 2130969108, 2130969126, 2130969311, 2130969312, 2130969313, 2130969314, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969454, 2130969455, 2130969456, 2130969478, 2130969480, 2130969506, 2130969508, 2130969509, 2130969510, 2130969539, 2130969544, 2130969546, 2130969547, 2130969587, 2130969588, 2130969635, 2130969681, 2130969683, 2130969684, 2130969685, 2130969687, 2130969688, 2130969689, 2130969690, 2130969699, 2130969700, 2130969747, 2130969748, 2130969749, 2130969750, 2130969791, 2130969806, 2130969807, 2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815};
    public static final int[] STYLEABLE_LOWER_N0 = {16843436, 16843437};
    public static final int[] STYLEABLE_LOWER_N2 = {16842752, 16842970, 2130969449, 2130969452, 2130969715};
    /**
     * 2130969002 appears here and also in STYLEABLE_LOWER_A, STYLEABLE_LOWER_F2,
     * STYLEABLE_LOWER_G, STYLEABLE_LOWER_G0 and STYLEABLE_X1. Editing it in one array leaves the
     * others unchanged.
     */
    public static final int[] STYLEABLE_LOWER_O = {2130968674, 2130969002, 2130969186, 2130969189, 2130969191, 2130969192, 2130969195, 2130969207, 2130969208, 2130969209, 2130969217, 2130969370};
    public static final int[] STYLEABLE_LOWER_O0 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] STYLEABLE_LOWER_O2 = {16842964, 2130968674, 2130968675};
    public static final int[] STYLEABLE_LOWER_P = {16843840, 2130968674, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968691, 2130968692, 2130968693, 2130969090, 2130969555, 2130969558};
    public static final int[] STYLEABLE_LOWER_P0 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968595, 2130968615, 2130968617, 2130968633, 2130968866, 2130969119, 2130969120, 2130969414, 2130969563, 2130969752};
    public static final int[] STYLEABLE_LOWER_P2 = {16842960, 16842994, 16842995};
    public static final int[] STYLEABLE_LOWER_Q = {2130968631};
    public static final int[] STYLEABLE_LOWER_Q0 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969495, 2130969618};
    /**
     * This array has 17 entries. 2130969735, at position 14, also appears in STYLEABLE_LOWER_A and
     * STYLEABLE_LOWER_M2.
     */
    public static final int[] STYLEABLE_LOWER_R = {2130968832, 2130968833, 2130968880, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969366, 2130969534, 2130969536, 2130969615, 2130969735, 2130969736, 2130969746};
    /**
     * This array has 32 entries, so indices up to 31 fit. The 1-suffixed upper-case indices, which
     * start at 27, pass that bound from INDEX_F1, at 32, onwards.
     */
    public static final int[] STYLEABLE_LOWER_R0 = {2130968645, 2130968646, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130968927, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969564};
    public static final int[] STYLEABLE_LOWER_S = {2130969231, 2130969232};
    public static final int[] STYLEABLE_LOWER_T = {16843173, 16843551, 2130968632};
    public static final int[] STYLEABLE_LOWER_U = {16843015, 2130968720, 2130968727, 2130968728};
    public static final int[] STYLEABLE_LOWER_V = {2130969214, 2130969613};
    public static final int[] STYLEABLE_LOWER_W = {16842931, 2130969228, 2130969229, 2130969230, 2130969279, 2130969292, 2130969293};
    /**
     * This array has 31 entries, with valid positions 0 to 30. Values are listed in ascending
     * order, with small steps skipped in places, such as from 2130968941 to 2130968943.
     */
    public static final int[] STYLEABLE_LOWER_X = {2130968932, 2130968933, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968943, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130968970};
    /**
     * The X1 array has 23 entries, so positions 0 to 22 are valid. The final modifier fixes only
     * the field's reference, so every reader of this field works on the same array object.
     */
    public static final int[] STYLEABLE_X1 = {16842964, 16842973, 16843039, 2130969002, 2130969094, 2130969186, 2130969188, 2130969190, 2130969191, 2130969192, 2130969193, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969206, 2130969209, 2130969370, 2130969555, 2130969558};
    /**
     * This array has 50 entries, positions 0 to 49. That is just enough for the largest index in
     * the class, INDEX_W1 at 49, while position 50 would be out of range.
     */
    public static final int[] STYLEABLE_Y0 = {2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969693};
    /**
     * This array has three entries, so only indices 0, 1 and 2 apply to it.
     */
    public static final int[] STYLEABLE_Y1 = {16843126, 16843465, 2130969445};
    /**
     * This array has a single entry, read at position 0. That is the value of INDEX_Z0,
     * INDEX_LOWER_S0 and INDEX_LOWER_Y.
     */
    public static final int[] STYLEABLE_Z1 = {2130969607};
}

/*
 * Holds int constants in static nested holder classes; each holder is final and has a private
 * constructor, so it only carries values. There is no method and no mutable state, and callers
 * read the fields directly. Each field is a compile-time constant, so the compiler copies its
 * value into every class that refers to it. Within each holder the values are distinct and fill
 * one unbroken numeric run, and the runs of different holders do not overlap. Inside a holder,
 * though, the numeric order often does not follow the number in the name.
 */
package com.pelvevik.autorunmarket;

/** Resource identifier constants, one nested class per resource type. */
public final class AppResources {
    /**
     * No code outside AppResources can create an instance, and final stops subclassing, so the
     * outer class only serves as a namespace for the nested holders.
     */
    private AppResources() {}

    /**
     * Each nested holder is static, so a caller reaches a value as AppResources.AnimIds.ANIM_1
     * without any enclosing instance.
     */
    public static final class AnimIds {
        /**
         * The same private-constructor pattern appears in every sibling holder below, so none of
         * them can be instantiated from outside AppResources.
         */
        private AnimIds() {}
        /**
         * ANIM_1 is a constant variable, so it can serve as a switch case label. A class that
         * reads it compiles the number in, so a change here reaches that class only after it is
         * recompiled.
         */
        public static final int ANIM_1 = 2130771968;
    }

    /**
     * A holder with a single constant, whose value lies outside every other holder's range.
     */
    public static final class BoolIds {
        private BoolIds() {}
        public static final int BOOL_1 = 2130837504;
    }

    /**
     * Thirty constants that cover 2130903040 through 2130903069, each value used once with none
     * missing. The first four names take the top of that run, and the rest count up from its
     * bottom.
     */
    public static final class ColorIds {
        private ColorIds() {}
        /**
         * For COLOR_1 to COLOR_4 the value is 2130903065 plus the name's number: COLOR_1 is
         * 2130903065 + 1 = 2130903066 and COLOR_4 is 2130903069, the highest in the holder.
         */
        public static final int COLOR_1 = 2130903066;
        public static final int COLOR_2 = 2130903067;
        public static final int COLOR_3 = 2130903068;
        public static final int COLOR_4 = 2130903069;
        /**
         * COLOR_5 drops to 2130903040, the lowest in the holder. From here COLOR_n equals
         * 2130903040 + (n − 5), so COLOR_30 is 2130903040 + 25 = 2130903065, one below COLOR_1,
         * which closes the run.
         */
        public static final int COLOR_5 = 2130903040;
        public static final int COLOR_6 = 2130903041;
        public static final int COLOR_7 = 2130903042;
        public static final int COLOR_8 = 2130903043;
        public static final int COLOR_9 = 2130903044;
        public static final int COLOR_10 = 2130903045;
        public static final int COLOR_11 = 2130903046;
        public static final int COLOR_12 = 2130903047;
        public static final int COLOR_13 = 2130903048;
        public static final int COLOR_14 = 2130903049;
        public static final int COLOR_15 = 2130903050;
        public static final int COLOR_16 = 2130903051;
        public static final int COLOR_17 = 2130903052;
        public static final int COLOR_18 = 2130903053;
        public static final int COLOR_19 = 2130903054;
        public static final int COLOR_20 = 2130903055;
        public static final int COLOR_21 = 2130903056;
        public static final int COLOR_22 = 2130903057;
        public static final int COLOR_23 = 2130903058;
        public static final int COLOR_24 = 2130903059;
        public static final int COLOR_25 = 2130903060;
        public static final int COLOR_26 = 2130903061;
        public static final int COLOR_27 = 2130903062;
        public static final int COLOR_28 = 2130903063;
        public static final int COLOR_29 = 2130903064;
        public static final int COLOR_30 = 2130903065;
    }

    /**
     * Forty-six constants that cover 2130968576 through 2130968621, each value once. The first
     * twenty names hold the top of the run and the remaining twenty-six hold its bottom.
     */
    public static final class LayoutIds {
        private LayoutIds() {}
        /**
         * For LAYOUT_1 to LAYOUT_20 the value is 2130968601 + n: LAYOUT_1 is 2130968602 and
         * LAYOUT_20 is 2130968621, the highest in the holder.
         */
        public static final int LAYOUT_1 = 2130968602;
        public static final int LAYOUT_2 = 2130968603;
        public static final int LAYOUT_3 = 2130968604;
        public static final int LAYOUT_4 = 2130968605;
        public static final int LAYOUT_5 = 2130968606;
        public static final int LAYOUT_6 = 2130968607;
        public static final int LAYOUT_7 = 2130968608;
        public static final int LAYOUT_8 = 2130968609;
        public static final int LAYOUT_9 = 2130968610;
        public static final int LAYOUT_10 = 2130968611;
        public static final int LAYOUT_11 = 2130968612;
        public static final int LAYOUT_12 = 2130968613;
        public static final int LAYOUT_13 = 2130968614;
        public static final int LAYOUT_14 = 2130968615;
        public static final int LAYOUT_15 = 2130968616;
        public static final int LAYOUT_16 = 2130968617;
        public static final int LAYOUT_17 = 2130968618;
        public static final int LAYOUT_18 = 2130968619;
        public static final int LAYOUT_19 = 2130968620;
        public static final int LAYOUT_20 = 2130968621;
        /**
         * LAYOUT_21 restarts at 2130968576, the lowest value. For n from 21 to 46 the value is
         * 2130968555 + n, so LAYOUT_46 is 2130968601, which sits directly below LAYOUT_1.
         */
        public static final int LAYOUT_21 = 2130968576;
        public static final int LAYOUT_22 = 2130968577;
        public static final int LAYOUT_23 = 2130968578;
        public static final int LAYOUT_24 = 2130968579;
        public static final int LAYOUT_25 = 2130968580;
        public static final int LAYOUT_26 = 2130968581;
        public static final int LAYOUT_27 = 2130968582;
        public static final int LAYOUT_28 = 2130968583;
        public static final int LAYOUT_29 = 2130968584;
        public static final int LAYOUT_30 = 2130968585;
        public static final int LAYOUT_31 = 2130968586;
        public static final int LAYOUT_32 = 2130968587;
        public static final int LAYOUT_33 = 2130968588;
        public static final int LAYOUT_34 = 2130968589;
        public static final int LAYOUT_35 = 2130968590;
        public static final int LAYOUT_36 = 2130968591;
        public static final int LAYOUT_37 = 2130968592;
        public static final int LAYOUT_38 = 2130968593;
        public static final int LAYOUT_39 = 2130968594;
        public static final int LAYOUT_40 = 2130968595;
        public static final int LAYOUT_41 = 2130968596;
        public static final int LAYOUT_42 = 2130968597;
        public static final int LAYOUT_43 = 2130968598;
        public static final int LAYOUT_44 = 2130968599;
        public static final int LAYOUT_45 = 2130968600;
        public static final int LAYOUT_46 = 2130968601;
    }

    /**
     * 141 constants that cover 2131034112 through 2131034252, each value once. Names come in small
     * groups whose members sit 52 apart, and each following group starts one higher than the one
     * before.
     */
    public static final class DimenIds {
        private DimenIds() {}
        /**
         * DIMEN_1 to DIMEN_3 form a group of three: 2131034138, then +52 gives 2131034190, then
         * +52 gives 2131034242. The next group, DIMEN_4 to DIMEN_6, starts at 2131034139.
         */
        public static final int DIMEN_1 = 2131034138;
        public static final int DIMEN_2 = 2131034190;
        public static final int DIMEN_3 = 2131034242;
        public static final int DIMEN_4 = 2131034139;
        public static final int DIMEN_5 = 2131034191;
        public static final int DIMEN_6 = 2131034243;
        public static final int DIMEN_7 = 2131034140;
        public static final int DIMEN_8 = 2131034192;
        public static final int DIMEN_9 = 2131034244;
        public static final int DIMEN_10 = 2131034141;
        public static final int DIMEN_11 = 2131034193;
        public static final int DIMEN_12 = 2131034245;
        public static final int DIMEN_13 = 2131034142;
        public static final int DIMEN_14 = 2131034194;
        public static final int DIMEN_15 = 2131034246;
        public static final int DIMEN_16 = 2131034143;
        public static final int DIMEN_17 = 2131034195;
        public static final int DIMEN_18 = 2131034247;
        public static final int DIMEN_19 = 2131034144;
        public static final int DIMEN_20 = 2131034196;
        public static final int DIMEN_21 = 2131034248;
        public static final int DIMEN_22 = 2131034145;
        public static final int DIMEN_23 = 2131034197;
        public static final int DIMEN_24 = 2131034249;
        public static final int DIMEN_25 = 2131034146;
        public static final int DIMEN_26 = 2131034198;
        public static final int DIMEN_27 = 2131034250;
        public static final int DIMEN_28 = 2131034147;
        public static final int DIMEN_29 = 2131034199;
        public static final int DIMEN_30 = 2131034251;
        public static final int DIMEN_31 = 2131034148;
        public static final int DIMEN_32 = 2131034200;
        /**
         * DIMEN_33, at 2131034252, is the highest value in the holder and the last member of the
         * final group of three in this first stretch.
         */
        public static final int DIMEN_33 = 2131034252;
        /**
         * From DIMEN_34 the groups shrink to pairs 52 apart, 2131034149 and 2131034201, and no
         * third member follows. The pairs run through DIMEN_62 and DIMEN_63 at 2131034163 and
         * 2131034215.
         */
        public static final int DIMEN_34 = 2131034149;
        public static final int DIMEN_35 = 2131034201;
        public static final int DIMEN_36 = 2131034150;
        public static final int DIMEN_37 = 2131034202;
        public static final int DIMEN_38 = 2131034151;
        public static final int DIMEN_39 = 2131034203;
        public static final int DIMEN_40 = 2131034152;
        public static final int DIMEN_41 = 2131034204;
        public static final int DIMEN_42 = 2131034153;
        public static final int DIMEN_43 = 2131034205;
        public static final int DIMEN_44 = 2131034154;
        public static final int DIMEN_45 = 2131034206;
        public static final int DIMEN_46 = 2131034155;
        public static final int DIMEN_47 = 2131034207;
        public static final int DIMEN_48 = 2131034156;
        public static final int DIMEN_49 = 2131034208;
        public static final int DIMEN_50 = 2131034157;
        public static final int DIMEN_51 = 2131034209;
        public static final int DIMEN_52 = 2131034158;
        public static final int DIMEN_53 = 2131034210;
        public static final int DIMEN_54 = 2131034159;
        public static final int DIMEN_55 = 2131034211;
        public static final int DIMEN_56 = 2131034160;
        public static final int DIMEN_57 = 2131034212;
        public static final int DIMEN_58 = 2131034161;
        public static final int DIMEN_59 = 2131034213;
        public static final int DIMEN_60 = 2131034162;
        public static final int DIMEN_61 = 2131034214;
        public static final int DIMEN_62 = 2131034163;
        public static final int DIMEN_63 = 2131034215;
        /**
         * DIMEN_64 holds 2131034112, the lowest value. Groups of three resume from here,
         * 2131034112, 2131034164 and 2131034216, and they rise by one for twenty-six groups.
         */
        public static final int DIMEN_64 = 2131034112;
        public static final int DIMEN_65 = 2131034164;
        public static final int DIMEN_66 = 2131034216;
        public static final int DIMEN_67 = 2131034113;
        public static final int DIMEN_68 = 2131034165;
        public static final int DIMEN_69 = 2131034217;
        public static final int DIMEN_70 = 2131034114;
        public static final int DIMEN_71 = 2131034166;
        public static final int DIMEN_72 = 2131034218;
        public static final int DIMEN_73 = 2131034115;
        public static final int DIMEN_74 = 2131034167;
        public static final int DIMEN_75 = 2131034219;
        public static final int DIMEN_76 = 2131034116;
        public static final int DIMEN_77 = 2131034168;
        public static final int DIMEN_78 = 2131034220;
        public static final int DIMEN_79 = 2131034117;
        public static final int DIMEN_80 = 2131034169;
        public static final int DIMEN_81 = 2131034221;
        public static final int DIMEN_82 = 2131034118;
        public static final int DIMEN_83 = 2131034170;
        public static final int DIMEN_84 = 2131034222;
        public static final int DIMEN_85 = 2131034119;
        public static final int DIMEN_86 = 2131034171;
        public static final int DIMEN_87 = 2131034223;
        public static final int DIMEN_88 = 2131034120;
        public static final int DIMEN_89 = 2131034172;
        public static final int DIMEN_90 = 2131034224;
        public static final int DIMEN_91 = 2131034121;
        public static final int DIMEN_92 = 2131034173;
        public static final int DIMEN_93 = 2131034225;
        public static final int DIMEN_94 = 2131034122;
        public static final int DIMEN_95 = 2131034174;
        public static final int DIMEN_96 = 2131034226;
        public static final int DIMEN_97 = 2131034123;
        public static final int DIMEN_98 = 2131034175;
        public static final int DIMEN_99 = 2131034227;
        public static final int DIMEN_100 = 2131034124;
        public static final int DIMEN_101 = 2131034176;
        public static final int DIMEN_102 = 2131034228;
        public static final int DIMEN_103 = 2131034125;
        public static final int DIMEN_104 = 2131034177;
        public static final int DIMEN_105 = 2131034229;
        public static final int DIMEN_106 = 2131034126;
        public static final int DIMEN_107 = 2131034178;
        public static final int DIMEN_108 = 2131034230;
        public static final int DIMEN_109 = 2131034127;
        public static final int DIMEN_110 = 2131034179;
        public static final int DIMEN_111 = 2131034231;
        public static final int DIMEN_112 = 2131034128;
        public static final int DIMEN_113 = 2131034180;
        public static final int DIMEN_114 = 2131034232;
        public static final int DIMEN_115 = 2131034129;
        public static final int DIMEN_116 = 2131034181;
        public static final int DIMEN_117 = 2131034233;
        public static final int DIMEN_118 = 2131034130;
        public static final int DIMEN_119 = 2131034182;
        public static final int DIMEN_120 = 2131034234;
        public static final int DIMEN_121 = 2131034131;
        public static final int DIMEN_122 = 2131034183;
        public static final int DIMEN_123 = 2131034235;
        public static final int DIMEN_124 = 2131034132;
        public static final int DIMEN_125 = 2131034184;
        public static final int DIMEN_126 = 2131034236;
        public static final int DIMEN_127 = 2131034133;
        public static final int DIMEN_128 = 2131034185;
        public static final int DIMEN_129 = 2131034237;
        public static final int DIMEN_130 = 2131034134;
        public static final int DIMEN_131 = 2131034186;
        public static final int DIMEN_132 = 2131034238;
        public static final int DIMEN_133 = 2131034135;
        public static final int DIMEN_134 = 2131034187;
        public static final int DIMEN_135 = 2131034239;
        public static final int DIMEN_136 = 2131034136;
        public static final int DIMEN_137 = 2131034188;
        public static final int DIMEN_138 = 2131034240;
        public static final int DIMEN_139 = 2131034137;
        /**
         * DIMEN_140, at 2131034189, sits one below DIMEN_2's 2131034190, so the second column of
         * values runs unbroken from 2131034164 to 2131034215.
         */
        public static final int DIMEN_140 = 2131034189;
        /**
         * DIMEN_141, at 2131034241, sits directly below DIMEN_3's 2131034242. The three columns
         * therefore join into one run: 2131034112–163, then 2131034164–215, then 2131034216–252.
         */
        public static final int DIMEN_141 = 2131034241;
    }

    /**
     * 204 constants that cover 2131099648 through 2131099851, each value once. Names mostly come
     * in groups of four whose members sit 52 apart, and each group starts one above the previous
     * group.
     */
    public static final class StringIds {
        private StringIds() {}
        /**
         * STRING_1 to STRING_4 hold 2131099674, 2131099726, 2131099778 and 2131099830, which are
         * the base plus 0, 52, 104 and 156. STRING_5 starts the next group at 2131099675.
         */
        public static final int STRING_1 = 2131099674;
        public static final int STRING_2 = 2131099726;
        public static final int STRING_3 = 2131099778;
        public static final int STRING_4 = 2131099830;
        public static final int STRING_5 = 2131099675;
        public static final int STRING_6 = 2131099727;
        public static final int STRING_7 = 2131099779;
        public static final int STRING_8 = 2131099831;
        public static final int STRING_9 = 2131099676;
        public static final int STRING_10 = 2131099728;
        public static final int STRING_11 = 2131099780;
        public static final int STRING_12 = 2131099832;
        public static final int STRING_13 = 2131099677;
        public static final int STRING_14 = 2131099729;
        public static final int STRING_15 = 2131099781;
        public static final int STRING_16 = 2131099833;
        public static final int STRING_17 = 2131099678;
        public static final int STRING_18 = 2131099730;
        public static final int STRING_19 = 2131099782;
        public static final int STRING_20 = 2131099834;
        public static final int STRING_21 = 2131099679;
        public static final int STRING_22 = 2131099731;
        public static final int STRING_23 = 2131099783;
        public static final int STRING_24 = 2131099835;
        public static final int STRING_25 = 2131099680;
        public static final int STRING_26 = 2131099732;
        public static final int STRING_27 = 2131099784;
        public static final int STRING_28 = 2131099836;
        public static final int STRING_29 = 2131099681;
        public static final int STRING_30 = 2131099733;
        public static final int STRING_31 = 2131099785;
        public static final int STRING_32 = 2131099837;
        public static final int STRING_33 = 2131099682;
        public static final int STRING_34 = 2131099734;
        public static final int STRING_35 = 2131099786;
        public static final int STRING_36 = 2131099838;
        public static final int STRING_37 = 2131099683;
        public static final int STRING_38 = 2131099735;
        public static final int STRING_39 = 2131099787;
        public static final int STRING_40 = 2131099839;
        public static final int STRING_41 = 2131099684;
        public static final int STRING_42 = 2131099736;
        public static final int STRING_43 = 2131099788;
        public static final int STRING_44 = 2131099840;
        public static final int STRING_45 = 2131099685;
        public static final int STRING_46 = 2131099737;
        public static final int STRING_47 = 2131099789;
        public static final int STRING_48 = 2131099841;
        public static final int STRING_49 = 2131099686;
        public static final int STRING_50 = 2131099738;
        public static final int STRING_51 = 2131099790;
        public static final int STRING_52 = 2131099842;
        public static final int STRING_53 = 2131099687;
        public static final int STRING_54 = 2131099739;
        public static final int STRING_55 = 2131099791;
        public static final int STRING_56 = 2131099843;
        public static final int STRING_57 = 2131099688;
        public static final int STRING_58 = 2131099740;
        public static final int STRING_59 = 2131099792;
        public static final int STRING_60 = 2131099844;
        public static final int STRING_61 = 2131099689;
        public static final int STRING_62 = 2131099741;
        public static final int STRING_63 = 2131099793;
        public static final int STRING_64 = 2131099845;
        public static final int STRING_65 = 2131099690;
        public static final int STRING_66 = 2131099742;
        public static final int STRING_67 = 2131099794;
        public static final int STRING_68 = 2131099846;
        public static final int STRING_69 = 2131099691;
        public static final int STRING_70 = 2131099743;
        public static final int STRING_71 = 2131099795;
        public static final int STRING_72 = 2131099847;
        public static final int STRING_73 = 2131099692;
        public static final int STRING_74 = 2131099744;
        public static final int STRING_75 = 2131099796;
        public static final int STRING_76 = 2131099848;
        public static final int STRING_77 = 2131099693;
        public static final int STRING_78 = 2131099745;
        public static final int STRING_79 = 2131099797;
        public static final int STRING_80 = 2131099849;
        public static final int STRING_81 = 2131099694;
        public static final int STRING_82 = 2131099746;
        public static final int STRING_83 = 2131099798;
        public static final int STRING_84 = 2131099850;
        public static final int STRING_85 = 2131099695;
        public static final int STRING_86 = 2131099747;
        public static final int STRING_87 = 2131099799;
        /**
         * STRING_88, at 2131099851, is the highest value in the holder and ends the fourth column
         * of values.
         */
        public static final int STRING_88 = 2131099851;
        /**
         * From STRING_89 the groups shrink to three members, 2131099696, 2131099748 and
         * 2131099800. This continues for four groups, through STRING_98 to STRING_100 at
         * 2131099699, 2131099751 and 2131099803.
         */
        public static final int STRING_89 = 2131099696;
        public static final int STRING_90 = 2131099748;
        public static final int STRING_91 = 2131099800;
        public static final int STRING_92 = 2131099697;
        public static final int STRING_93 = 2131099749;
        public static final int STRING_94 = 2131099801;
        public static final int STRING_95 = 2131099698;
        public static final int STRING_96 = 2131099750;
        public static final int STRING_97 = 2131099802;
        public static final int STRING_98 = 2131099699;
        public static final int STRING_99 = 2131099751;
        public static final int STRING_100 = 2131099803;
        /**
         * STRING_101 holds 2131099648, the lowest value. Groups of four resume, 2131099648,
         * 2131099700, 2131099752 and 2131099804, and rise by one per group through STRING_204.
         */
        public static final int STRING_101 = 2131099648;
        public static final int STRING_102 = 2131099700;
        public static final int STRING_103 = 2131099752;
        public static final int STRING_104 = 2131099804;
        public static final int STRING_105 = 2131099649;
        public static final int STRING_106 = 2131099701;
        public static final int STRING_107 = 2131099753;
        public static final int STRING_108 = 2131099805;
        public static final int STRING_109 = 2131099650;
        public static final int STRING_110 = 2131099702;
        public static final int STRING_111 = 2131099754;
        public static final int STRING_112 = 2131099806;
        public static final int STRING_113 = 2131099651;
        public static final int STRING_114 = 2131099703;
        public static final int STRING_115 = 2131099755;
        public static final int STRING_116 = 2131099807;
        public static final int STRING_117 = 2131099652;
        public static final int STRING_118 = 2131099704;
        public static final int STRING_119 = 2131099756;
        public static final int STRING_120 = 2131099808;
        public static final int STRING_121 = 2131099653;
        public static final int STRING_122 = 2131099705;
        public static final int STRING_123 = 2131099757;
        public static final int STRING_124 = 2131099809;
        public static final int STRING_125 = 2131099654;
        public static final int STRING_126 = 2131099706;
        public static final int STRING_127 = 2131099758;
        public static final int STRING_128 = 2131099810;
        public static final int STRING_129 = 2131099655;
        public static final int STRING_130 = 2131099707;
        public static final int STRING_131 = 2131099759;
        public static final int STRING_132 = 2131099811;
        public static final int STRING_133 = 2131099656;
        public static final int STRING_134 = 2131099708;
        public static final int STRING_135 = 2131099760;
        public static final int STRING_136 = 2131099812;
        public static final int STRING_137 = 2131099657;
        public static final int STRING_138 = 2131099709;
        public static final int STRING_139 = 2131099761;
        public static final int STRING_140 = 2131099813;
        public static final int STRING_141 = 2131099658;
        public static final int STRING_142 = 2131099710;
        public static final int STRING_143 = 2131099762;
        public static final int STRING_144 = 2131099814;
        public static final int STRING_145 = 2131099659;
        public static final int STRING_146 = 2131099711;
        public static final int STRING_147 = 2131099763;
        public static final int STRING_148 = 2131099815;
        public static final int STRING_149 = 2131099660;
        public static final int STRING_150 = 2131099712;
        public static final int STRING_151 = 2131099764;
        public static final int STRING_152 = 2131099816;
        public static final int STRING_153 = 2131099661;
        public static final int STRING_154 = 2131099713;
        public static final int STRING_155 = 2131099765;
        public static final int STRING_156 = 2131099817;
        public static final int STRING_157 = 2131099662;
        public static final int STRING_158 = 2131099714;
        public static final int STRING_159 = 2131099766;
        public static final int STRING_160 = 2131099818;
        public static final int STRING_161 = 2131099663;
        public static final int STRING_162 = 2131099715;
        public static final int STRING_163 = 2131099767;
        public static final int STRING_164 = 2131099819;
        public static final int STRING_165 = 2131099664;
        public static final int STRING_166 = 2131099716;
        public static final int STRING_167 = 2131099768;
        public static final int STRING_168 = 2131099820;
        public static final int STRING_169 = 2131099665;
        public static final int STRING_170 = 2131099717;
        public static final int STRING_171 = 2131099769;
        public static final int STRING_172 = 2131099821;
        public static final int STRING_173 = 2131099666;
        public static final int STRING_174 = 2131099718;
        public static final int STRING_175 = 2131099770;
        public static final int STRING_176 = 2131099822;
        public static final int STRING_177 = 2131099667;
        public static final int STRING_178 = 2131099719;
        public static final int STRING_179 = 2131099771;
        public static final int STRING_180 = 2131099823;
        public static final int STRING_181 = 2131099668;
        public static final int STRING_182 = 2131099720;
        public static final int STRING_183 = 2131099772;
        public static final int STRING_184 = 2131099824;
        public static final int STRING_185 = 2131099669;
        public static final int STRING_186 = 2131099721;
        public static final int STRING_187 = 2131099773;
        public static final int STRING_188 = 2131099825;
        public static final int STRING_189 = 2131099670;
        public static final int STRING_190 = 2131099722;
        public static final int STRING_191 = 2131099774;
        public static final int STRING_192 = 2131099826;
        public static final int STRING_193 = 2131099671;
        public static final int STRING_194 = 2131099723;
        public static final int STRING_195 = 2131099775;
        public static final int STRING_196 = 2131099827;
        public static final int STRING_197 = 2131099672;
        public static final int STRING_198 = 2131099724;
        public static final int STRING_199 = 2131099776;
        public static final int STRING_200 = 2131099828;
        public static final int STRING_201 = 2131099673;
        public static final int STRING_202 = 2131099725;
        public static final int STRING_203 = 2131099777;
        /**
         * STRING_204, at 2131099829, sits directly below STRING_4's 2131099830, so the fourth
         * column runs unbroken from 2131099804 to 2131099851. The first three columns likewise
         * meet at 2131099699/700, 2131099751/752 and 2131099803/804.
         */
        public static final int STRING_204 = 2131099829;
    }

    /**
     * A holder with a single constant.
     */
    public static final class StyleIds {
        private StyleIds() {}
        public static final int STYLE_1 = 2131165184;
    }

    /**
     * Seventy-seven constants that cover 2131230720 through 2131230796, each value once. The first
     * twenty-six names count up through the middle of the run, and later names alternate between
     * its two ends.
     */
    public static final class DrawableIds {
        private DrawableIds() {}
        /**
         * For DRAWABLE_1 to DRAWABLE_26 the value is 2131230745 + n: DRAWABLE_1 is 2131230746 and
         * DRAWABLE_26 is 2131230771.
         */
        public static final int DRAWABLE_1 = 2131230746;
        public static final int DRAWABLE_2 = 2131230747;
        public static final int DRAWABLE_3 = 2131230748;
        public static final int DRAWABLE_4 = 2131230749;
        public static final int DRAWABLE_5 = 2131230750;
        public static final int DRAWABLE_6 = 2131230751;
        public static final int DRAWABLE_7 = 2131230752;
        public static final int DRAWABLE_8 = 2131230753;
        public static final int DRAWABLE_9 = 2131230754;
        public static final int DRAWABLE_10 = 2131230755;
        public static final int DRAWABLE_11 = 2131230756;
        public static final int DRAWABLE_12 = 2131230757;
        public static final int DRAWABLE_13 = 2131230758;
        public static final int DRAWABLE_14 = 2131230759;
        public static final int DRAWABLE_15 = 2131230760;
        public static final int DRAWABLE_16 = 2131230761;
        public static final int DRAWABLE_17 = 2131230762;
        public static final int DRAWABLE_18 = 2131230763;
        public static final int DRAWABLE_19 = 2131230764;
        public static final int DRAWABLE_20 = 2131230765;
        public static final int DRAWABLE_21 = 2131230766;
        public static final int DRAWABLE_22 = 2131230767;
        public static final int DRAWABLE_23 = 2131230768;
        public static final int DRAWABLE_24 = 2131230769;
        public static final int DRAWABLE_25 = 2131230770;
        public static final int DRAWABLE_26 = 2131230771;
        /**
         * From DRAWABLE_27 the odd-numbered names count up from 2131230720 to DRAWABLE_75 at
         * 2131230744. The even-numbered names count up from DRAWABLE_28 at 2131230772 to
         * DRAWABLE_76 at 2131230796. For example, DRAWABLE_29 is 2131230721 and DRAWABLE_30 is
         * 2131230773.
         */
        public static final int DRAWABLE_27 = 2131230720;
        public static final int DRAWABLE_28 = 2131230772;
        public static final int DRAWABLE_29 = 2131230721;
        public static final int DRAWABLE_30 = 2131230773;
        public static final int DRAWABLE_31 = 2131230722;
        public static final int DRAWABLE_32 = 2131230774;
        public static final int DRAWABLE_33 = 2131230723;
        public static final int DRAWABLE_34 = 2131230775;
        public static final int DRAWABLE_35 = 2131230724;
        public static final int DRAWABLE_36 = 2131230776;
        public static final int DRAWABLE_37 = 2131230725;
        public static final int DRAWABLE_38 = 2131230777;
        public static final int DRAWABLE_39 = 2131230726;
        public static final int DRAWABLE_40 = 2131230778;
        public static final int DRAWABLE_41 = 2131230727;
        public static final int DRAWABLE_42 = 2131230779;
        public static final int DRAWABLE_43 = 2131230728;
        public static final int DRAWABLE_44 = 2131230780;
        public static final int DRAWABLE_45 = 2131230729;
        public static final int DRAWABLE_46 = 2131230781;
        public static final int DRAWABLE_47 = 2131230730;
        public static final int DRAWABLE_48 = 2131230782;
        public static final int DRAWABLE_49 = 2131230731;
        public static final int DRAWABLE_50 = 2131230783;
        public static final int DRAWABLE_51 = 2131230732;
        public static final int DRAWABLE_52 = 2131230784;
        public static final int DRAWABLE_53 = 2131230733;
        public static final int DRAWABLE_54 = 2131230785;
        public static final int DRAWABLE_55 = 2131230734;
        public static final int DRAWABLE_56 = 2131230786;
        public static final int DRAWABLE_57 = 2131230735;
        public static final int DRAWABLE_58 = 2131230787;
        public static final int DRAWABLE_59 = 2131230736;
        public static final int DRAWABLE_60 = 2131230788;
        public static final int DRAWABLE_61 = 2131230737;
        public static final int DRAWABLE_62 = 2131230789;
        public static final int DRAWABLE_63 = 2131230738;
        public static final int DRAWABLE_64 = 2131230790;
        public static final int DRAWABLE_65 = 2131230739;
        public static final int DRAWABLE_66 = 2131230791;
        public static final int DRAWABLE_67 = 2131230740;
        public static final int DRAWABLE_68 = 2131230792;
        public static final int DRAWABLE_69 = 2131230741;
        public static final int DRAWABLE_70 = 2131230793;
        public static final int DRAWABLE_71 = 2131230742;
        public static final int DRAWABLE_72 = 2131230794;
        public static final int DRAWABLE_73 = 2131230743;
        public static final int DRAWABLE_74 = 2131230795;
        public static final int DRAWABLE_75 = 2131230744;
        public static final int DRAWABLE_76 = 2131230796;
        /**
         * DRAWABLE_77, at 2131230745, fills the single value between DRAWABLE_75's 2131230744 and
         * DRAWABLE_1's 2131230746, which makes the run complete.
         */
        public static final int DRAWABLE_77 = 2131230745;
    }

    /**
     * 343 constants that cover 2131296256 through 2131296598, each value once. The names ID_1 to
     * ID_343 each occur once, but ID_343 stands among the low numbers. Names come in groups whose
     * members sit 52 apart.
     */
    public static final class IdIds {
        private IdIds() {}
        /**
         * ID_1 to ID_7 hold 2131296282 and then +52 six times: 2131296334, 386, 438, 490, 542 and
         * 594. The group starting at ID_8 is one higher in every slot.
         */
        public static final int ID_1 = 2131296282;
        public static final int ID_2 = 2131296334;
        public static final int ID_3 = 2131296386;
        public static final int ID_4 = 2131296438;
        public static final int ID_5 = 2131296490;
        public static final int ID_6 = 2131296542;
        public static final int ID_7 = 2131296594;
        public static final int ID_8 = 2131296283;
        public static final int ID_9 = 2131296335;
        public static final int ID_10 = 2131296387;
        public static final int ID_11 = 2131296439;
        public static final int ID_12 = 2131296491;
        public static final int ID_13 = 2131296543;
        public static final int ID_14 = 2131296595;
        public static final int ID_15 = 2131296284;
        public static final int ID_16 = 2131296336;
        public static final int ID_17 = 2131296388;
        public static final int ID_18 = 2131296440;
        public static final int ID_19 = 2131296492;
        public static final int ID_20 = 2131296544;
        public static final int ID_21 = 2131296596;
        public static final int ID_22 = 2131296285;
        public static final int ID_23 = 2131296337;
        public static final int ID_24 = 2131296389;
        public static final int ID_25 = 2131296441;
        public static final int ID_26 = 2131296493;
        public static final int ID_27 = 2131296545;
        public static final int ID_28 = 2131296597;
        public static final int ID_29 = 2131296286;
        public static final int ID_30 = 2131296338;
        public static final int ID_31 = 2131296390;
        public static final int ID_32 = 2131296442;
        public static final int ID_33 = 2131296494;
        public static final int ID_34 = 2131296546;
        /**
         * ID_343 fills the seventh slot of the group that begins with ID_29 and holds 2131296598,
         * the highest value in the holder. Its name is out of sequence, so the count of constants
         * cannot be read from the name that precedes or follows it.
         */
        public static final int ID_343 = 2131296598;
        /**
         * From ID_35 the groups shrink to six members, 2131296287 through 2131296547 in steps of
         * 52. Twenty-one such groups run through ID_155 to ID_160, which end at 2131296567.
         */
        public static final int ID_35 = 2131296287;
        public static final int ID_36 = 2131296339;
        public static final int ID_37 = 2131296391;
        public static final int ID_38 = 2131296443;
        public static final int ID_39 = 2131296495;
        public static final int ID_40 = 2131296547;
        public static final int ID_41 = 2131296288;
        public static final int ID_42 = 2131296340;
        public static final int ID_43 = 2131296392;
        public static final int ID_44 = 2131296444;
        public static final int ID_45 = 2131296496;
        public static final int ID_46 = 2131296548;
        public static final int ID_47 = 2131296289;
        public static final int ID_48 = 2131296341;
        public static final int ID_49 = 2131296393;
        public static final int ID_50 = 2131296445;
        public static final int ID_51 = 2131296497;
        public static final int ID_52 = 2131296549;
        public static final int ID_53 = 2131296290;
        public static final int ID_54 = 2131296342;
        public static final int ID_55 = 2131296394;
        public static final int ID_56 = 2131296446;
        public static final int ID_57 = 2131296498;
        public static final int ID_58 = 2131296550;
        public static final int ID_59 = 2131296291;
        public static final int ID_60 = 2131296343;
        public static final int ID_61 = 2131296395;
        public static final int ID_62 = 2131296447;
        public static final int ID_63 = 2131296499;
        public static final int ID_64 = 2131296551;
        public static final int ID_65 = 2131296292;
        public static final int ID_66 = 2131296344;
        public static final int ID_67 = 2131296396;
        public static final int ID_68 = 2131296448;
        public static final int ID_69 = 2131296500;
        public static final int ID_70 = 2131296552;
        public static final int ID_71 = 2131296293;
        public static final int ID_72 = 2131296345;
        public static final int ID_73 = 2131296397;
        public static final int ID_74 = 2131296449;
        public static final int ID_75 = 2131296501;
        public static final int ID_76 = 2131296553;
        public static final int ID_77 = 2131296294;
        public static final int ID_78 = 2131296346;
        public static final int ID_79 = 2131296398;
        public static final int ID_80 = 2131296450;
        public static final int ID_81 = 2131296502;
        public static final int ID_82 = 2131296554;
        public static final int ID_83 = 2131296295;
        public static final int ID_84 = 2131296347;
        public static final int ID_85 = 2131296399;
        public static final int ID_86 = 2131296451;
        public static final int ID_87 = 2131296503;
        public static final int ID_88 = 2131296555;
        public static final int ID_89 = 2131296296;
        public static final int ID_90 = 2131296348;
        public static final int ID_91 = 2131296400;
        public static final int ID_92 = 2131296452;
        public static final int ID_93 = 2131296504;
        public static final int ID_94 = 2131296556;
        public static final int ID_95 = 2131296297;
        public static final int ID_96 = 2131296349;
        public static final int ID_97 = 2131296401;
        public static final int ID_98 = 2131296453;
        public static final int ID_99 = 2131296505;
        public static final int ID_100 = 2131296557;
        public static final int ID_101 = 2131296298;
        public static final int ID_102 = 2131296350;
        public static final int ID_103 = 2131296402;
        public static final int ID_104 = 2131296454;
        public static final int ID_105 = 2131296506;
        public static final int ID_106 = 2131296558;
        public static final int ID_107 = 2131296299;
        public static final int ID_108 = 2131296351;
        public static final int ID_109 = 2131296403;
        public static final int ID_110 = 2131296455;
        public static final int ID_111 = 2131296507;
        public static final int ID_112 = 2131296559;
        public static final int ID_113 = 2131296300;
        public static final int ID_114 = 2131296352;
        public static final int ID_115 = 2131296404;
        public static final int ID_116 = 2131296456;
        public static final int ID_117 = 2131296508;
        public static final int ID_118 = 2131296560;
        public static final int ID_119 = 2131296301;
        public static final int ID_120 = 2131296353;
        public static final int ID_121 = 2131296405;
        public static final int ID_122 = 2131296457;
        public static final int ID_123 = 2131296509;
        public static final int ID_124 = 2131296561;
        public static final int ID_125 = 2131296302;
        public static final int ID_126 = 2131296354;
        public static final int ID_127 = 2131296406;
        public static final int ID_128 = 2131296458;
        public static final int ID_129 = 2131296510;
        public static final int ID_130 = 2131296562;
        public static final int ID_131 = 2131296303;
        public static final int ID_132 = 2131296355;
        public static final int ID_133 = 2131296407;
        public static final int ID_134 = 2131296459;
        public static final int ID_135 = 2131296511;
        public static final int ID_136 = 2131296563;
        public static final int ID_137 = 2131296304;
        public static final int ID_138 = 2131296356;
        public static final int ID_139 = 2131296408;
        public static final int ID_140 = 2131296460;
        public static final int ID_141 = 2131296512;
        public static final int ID_142 = 2131296564;
        public static final int ID_143 = 2131296305;
        public static final int ID_144 = 2131296357;
        public static final int ID_145 = 2131296409;
        public static final int ID_146 = 2131296461;
        public static final int ID_147 = 2131296513;
        public static final int ID_148 = 2131296565;
        public static final int ID_149 = 2131296306;
        public static final int ID_150 = 2131296358;
        public static final int ID_151 = 2131296410;
        public static final int ID_152 = 2131296462;
        public static final int ID_153 = 2131296514;
        public static final int ID_154 = 2131296566;
        public static final int ID_155 = 2131296307;
        public static final int ID_156 = 2131296359;
        public static final int ID_157 = 2131296411;
        public static final int ID_158 = 2131296463;
        public static final int ID_159 = 2131296515;
        public static final int ID_160 = 2131296567;
        /**
         * ID_161 holds 2131296256, the lowest value. Groups of seven resume here: 2131296256, 308,
         * 360, 412, 464, 516 and 568, and they rise by one for twenty-six groups.
         */
        public static final int ID_161 = 2131296256;
        public static final int ID_162 = 2131296308;
        public static final int ID_163 = 2131296360;
        public static final int ID_164 = 2131296412;
        public static final int ID_165 = 2131296464;
        public static final int ID_166 = 2131296516;
        public static final int ID_167 = 2131296568;
        public static final int ID_168 = 2131296257;
        public static final int ID_169 = 2131296309;
        public static final int ID_170 = 2131296361;
        public static final int ID_171 = 2131296413;
        public static final int ID_172 = 2131296465;
        public static final int ID_173 = 2131296517;
        public static final int ID_174 = 2131296569;
        public static final int ID_175 = 2131296258;
        public static final int ID_176 = 2131296310;
        public static final int ID_177 = 2131296362;
        public static final int ID_178 = 2131296414;
        public static final int ID_179 = 2131296466;
        public static final int ID_180 = 2131296518;
        public static final int ID_181 = 2131296570;
        public static final int ID_182 = 2131296259;
        public static final int ID_183 = 2131296311;
        public static final int ID_184 = 2131296363;
        public static final int ID_185 = 2131296415;
        public static final int ID_186 = 2131296467;
        public static final int ID_187 = 2131296519;
        public static final int ID_188 = 2131296571;
        public static final int ID_189 = 2131296260;
        public static final int ID_190 = 2131296312;
        public static final int ID_191 = 2131296364;
        public static final int ID_192 = 2131296416;
        public static final int ID_193 = 2131296468;
        public static final int ID_194 = 2131296520;
        public static final int ID_195 = 2131296572;
        public static final int ID_196 = 2131296261;
        public static final int ID_197 = 2131296313;
        public static final int ID_198 = 2131296365;
        public static final int ID_199 = 2131296417;
        public static final int ID_200 = 2131296469;
        public static final int ID_201 = 2131296521;
        public static final int ID_202 = 2131296573;
        public static final int ID_203 = 2131296262;
        public static final int ID_204 = 2131296314;
        public static final int ID_205 = 2131296366;
        public static final int ID_206 = 2131296418;
        public static final int ID_207 = 2131296470;
        public static final int ID_208 = 2131296522;
        public static final int ID_209 = 2131296574;
        public static final int ID_210 = 2131296263;
        public static final int ID_211 = 2131296315;
        public static final int ID_212 = 2131296367;
        public static final int ID_213 = 2131296419;
        public static final int ID_214 = 2131296471;
        public static final int ID_215 = 2131296523;
        public static final int ID_216 = 2131296575;
        public static final int ID_217 = 2131296264;
        public static final int ID_218 = 2131296316;
        public static final int ID_219 = 2131296368;
        public static final int ID_220 = 2131296420;
        public static final int ID_221 = 2131296472;
        public static final int ID_222 = 2131296524;
        public static final int ID_223 = 2131296576;
        public static final int ID_224 = 2131296265;
        public static final int ID_225 = 2131296317;
        public static final int ID_226 = 2131296369;
        public static final int ID_227 = 2131296421;
        public static final int ID_228 = 2131296473;
        public static final int ID_229 = 2131296525;
        public static final int ID_230 = 2131296577;
        public static final int ID_231 = 2131296266;
        public static final int ID_232 = 2131296318;
        public static final int ID_233 = 2131296370;
        public static final int ID_234 = 2131296422;
        public static final int ID_235 = 2131296474;
        public static final int ID_236 = 2131296526;
        public static final int ID_237 = 2131296578;
        public static final int ID_238 = 2131296267;
        public static final int ID_239 = 2131296319;
        public static final int ID_240 = 2131296371;
        public static final int ID_241 = 2131296423;
        public static final int ID_242 = 2131296475;
        public static final int ID_243 = 2131296527;
        public static final int ID_244 = 2131296579;
        public static final int ID_245 = 2131296268;
        public static final int ID_246 = 2131296320;
        public static final int ID_247 = 2131296372;
        public static final int ID_248 = 2131296424;
        public static final int ID_249 = 2131296476;
        public static final int ID_250 = 2131296528;
        public static final int ID_251 = 2131296580;
        public static final int ID_252 = 2131296269;
        public static final int ID_253 = 2131296321;
        public static final int ID_254 = 2131296373;
        public static final int ID_255 = 2131296425;
        public static final int ID_256 = 2131296477;
        public static final int ID_257 = 2131296529;
        public static final int ID_258 = 2131296581;
        public static final int ID_259 = 2131296270;
        public static final int ID_260 = 2131296322;
        public static final int ID_261 = 2131296374;
        public static final int ID_262 = 2131296426;
        public static final int ID_263 = 2131296478;
        public static final int ID_264 = 2131296530;
        public static final int ID_265 = 2131296582;
        public static final int ID_266 = 2131296271;
        public static final int ID_267 = 2131296323;
        public static final int ID_268 = 2131296375;
        public static final int ID_269 = 2131296427;
        public static final int ID_270 = 2131296479;
        public static final int ID_271 = 2131296531;
        public static final int ID_272 = 2131296583;
        public static final int ID_273 = 2131296272;
        public static final int ID_274 = 2131296324;
        public static final int ID_275 = 2131296376;
        public static final int ID_276 = 2131296428;
        public static final int ID_277 = 2131296480;
        public static final int ID_278 = 2131296532;
        public static final int ID_279 = 2131296584;
        public static final int ID_280 = 2131296273;
        public static final int ID_281 = 2131296325;
        public static final int ID_282 = 2131296377;
        public static final int ID_283 = 2131296429;
        public static final int ID_284 = 2131296481;
        public static final int ID_285 = 2131296533;
        public static final int ID_286 = 2131296585;
        public static final int ID_287 = 2131296274;
        public static final int ID_288 = 2131296326;
        public static final int ID_289 = 2131296378;
        public static final int ID_290 = 2131296430;
        public static final int ID_291 = 2131296482;
        public static final int ID_292 = 2131296534;
        public static final int ID_293 = 2131296586;
        public static final int ID_294 = 2131296275;
        public static final int ID_295 = 2131296327;
        public static final int ID_296 = 2131296379;
        public static final int ID_297 = 2131296431;
        public static final int ID_298 = 2131296483;
        public static final int ID_299 = 2131296535;
        public static final int ID_300 = 2131296587;
        public static final int ID_301 = 2131296276;
        public static final int ID_302 = 2131296328;
        public static final int ID_303 = 2131296380;
        public static final int ID_304 = 2131296432;
        public static final int ID_305 = 2131296484;
        public static final int ID_306 = 2131296536;
        public static final int ID_307 = 2131296588;
        public static final int ID_308 = 2131296277;
        public static final int ID_309 = 2131296329;
        public static final int ID_310 = 2131296381;
        public static final int ID_311 = 2131296433;
        public static final int ID_312 = 2131296485;
        public static final int ID_313 = 2131296537;
        public static final int ID_314 = 2131296589;
        public static final int ID_315 = 2131296278;
        public static final int ID_316 = 2131296330;
        public static final int ID_317 = 2131296382;
        public static final int ID_318 = 2131296434;
        public static final int ID_319 = 2131296486;
        public static final int ID_320 = 2131296538;
        public static final int ID_321 = 2131296590;
        public static final int ID_322 = 2131296279;
        public static final int ID_323 = 2131296331;
        public static final int ID_324 = 2131296383;
        public static final int ID_325 = 2131296435;
        public static final int ID_326 = 2131296487;
        public static final int ID_327 = 2131296539;
        public static final int ID_328 = 2131296591;
        public static final int ID_329 = 2131296280;
        public static final int ID_330 = 2131296332;
        public static final int ID_331 = 2131296384;
        public static final int ID_332 = 2131296436;
        public static final int ID_333 = 2131296488;
        public static final int ID_334 = 2131296540;
        public static final int ID_335 = 2131296592;
        public static final int ID_336 = 2131296281;
        public static final int ID_337 = 2131296333;
        public static final int ID_338 = 2131296385;
        public static final int ID_339 = 2131296437;
        public static final int ID_340 = 2131296489;
        public static final int ID_341 = 2131296541;
        /**
         * ID_342, at 2131296593, sits directly below ID_7's 2131296594, so the seventh column runs
         * from 2131296568 to 2131296598. The other six columns each cover 52 values, which makes 6
         * × 52 + 31 = 343.
         */
        public static final int ID_342 = 2131296593;
    }

    /**
     * Eight constants whose numeric order matches their names: MENU_n equals 2131361791 + n, so
     * MENU_1 is 2131361792 and MENU_8 is 2131361799.
     */
    public static final class MenuIds {
        private MenuIds() {}
        public static final int MENU_1 = 2131361792;
        public static final int MENU_2 = 2131361793;
        public static final int MENU_3 = 2131361794;
        public static final int MENU_4 = 2131361795;
        public static final int MENU_5 = 2131361796;
        public static final int MENU_6 = 2131361797;
        public static final int MENU_7 = 2131361798;
        public static final int MENU_8 = 2131361799;
    }

    /**
     * A holder with a single constant.
     */
    public static final class XmlIds {
        private XmlIds() {}
        /**
         * At 2131427328 this is the highest value in AppResources. It still leaves 2147483647 −
         * 2131427328 = 16056319 below Integer.MAX_VALUE, so every value here is a positive int.
         */
        public static final int XML_1 = 2131427328;
    }
}

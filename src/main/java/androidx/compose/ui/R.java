package androidx.compose.ui;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int androidx_compose_ui_view_composition_context = 0x7f0500a6;
        public static int wrapped_composition_tag = 0x7f0500a7;
        public static int inspection_slot_table_set = 0x7f0500a8;
        public static int compose_view_saveable_id_tag = 0x7f0500a9;
        public static int accessibility_custom_action_0 = 0x7f0500aa;
        public static int accessibility_custom_action_1 = 0x7f0500ab;
        public static int accessibility_custom_action_2 = 0x7f0500ac;
        public static int accessibility_custom_action_3 = 0x7f0500ad;
        public static int accessibility_custom_action_4 = 0x7f0500ae;
        public static int accessibility_custom_action_5 = 0x7f0500af;
        public static int accessibility_custom_action_6 = 0x7f0500b0;
        public static int accessibility_custom_action_7 = 0x7f0500b1;
        public static int accessibility_custom_action_8 = 0x7f0500b2;
        public static int accessibility_custom_action_9 = 0x7f0500b3;
        public static int accessibility_custom_action_10 = 0x7f0500b4;
        public static int accessibility_custom_action_11 = 0x7f0500b5;
        public static int accessibility_custom_action_12 = 0x7f0500b6;
        public static int accessibility_custom_action_13 = 0x7f0500b7;
        public static int accessibility_custom_action_14 = 0x7f0500b8;
        public static int accessibility_custom_action_15 = 0x7f0500b9;
        public static int accessibility_custom_action_16 = 0x7f0500ba;
        public static int accessibility_custom_action_17 = 0x7f0500bb;
        public static int accessibility_custom_action_18 = 0x7f0500bc;
        public static int accessibility_custom_action_19 = 0x7f0500bd;
        public static int accessibility_custom_action_20 = 0x7f0500be;
        public static int accessibility_custom_action_21 = 0x7f0500bf;
        public static int accessibility_custom_action_22 = 0x7f0500c0;
        public static int accessibility_custom_action_23 = 0x7f0500c1;
        public static int accessibility_custom_action_24 = 0x7f0500c2;
        public static int accessibility_custom_action_25 = 0x7f0500c3;
        public static int accessibility_custom_action_26 = 0x7f0500c4;
        public static int accessibility_custom_action_27 = 0x7f0500c5;
        public static int accessibility_custom_action_28 = 0x7f0500c6;
        public static int accessibility_custom_action_29 = 0x7f0500c7;
        public static int accessibility_custom_action_30 = 0x7f0500c8;
        public static int accessibility_custom_action_31 = 0x7f0500c9;
    }
}

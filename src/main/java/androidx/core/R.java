package androidx.core;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int accessibility_custom_action_0 = 0x7f0500ca;
        public static int accessibility_custom_action_1 = 0x7f0500cb;
        public static int accessibility_custom_action_2 = 0x7f0500cc;
        public static int accessibility_custom_action_3 = 0x7f0500cd;
        public static int accessibility_custom_action_4 = 0x7f0500ce;
        public static int accessibility_custom_action_5 = 0x7f0500cf;
        public static int accessibility_custom_action_6 = 0x7f0500d0;
        public static int accessibility_custom_action_7 = 0x7f0500d1;
        public static int accessibility_custom_action_8 = 0x7f0500d2;
        public static int accessibility_custom_action_9 = 0x7f0500d3;
        public static int accessibility_custom_action_10 = 0x7f0500d4;
        public static int accessibility_custom_action_11 = 0x7f0500d5;
        public static int accessibility_custom_action_12 = 0x7f0500d6;
        public static int accessibility_custom_action_13 = 0x7f0500d7;
        public static int accessibility_custom_action_14 = 0x7f0500d8;
        public static int accessibility_custom_action_15 = 0x7f0500d9;
        public static int accessibility_custom_action_16 = 0x7f0500da;
        public static int accessibility_custom_action_17 = 0x7f0500db;
        public static int accessibility_custom_action_18 = 0x7f0500dc;
        public static int accessibility_custom_action_19 = 0x7f0500dd;
        public static int accessibility_custom_action_20 = 0x7f0500de;
        public static int accessibility_custom_action_21 = 0x7f0500df;
        public static int accessibility_custom_action_22 = 0x7f0500e0;
        public static int accessibility_custom_action_23 = 0x7f0500e1;
        public static int accessibility_custom_action_24 = 0x7f0500e2;
        public static int accessibility_custom_action_25 = 0x7f0500e3;
        public static int accessibility_custom_action_26 = 0x7f0500e4;
        public static int accessibility_custom_action_27 = 0x7f0500e5;
        public static int accessibility_custom_action_28 = 0x7f0500e6;
        public static int accessibility_custom_action_29 = 0x7f0500e7;
        public static int accessibility_custom_action_30 = 0x7f0500e8;
        public static int accessibility_custom_action_31 = 0x7f0500e9;
    }
}

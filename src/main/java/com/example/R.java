package com.example;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        
        public static int ic_kuran_icon = 0x7f04001b;
        public static int ic_launcher_background = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
        public static int ic_widget_app_logo = 0x7f04001e;
        public static int ic_widget_check = 0x7f04001f;
        public static int ic_widget_compass = 0x7f040020;
        public static int ic_widget_kaaba = 0x7f040021;
        public static int ic_widget_share = 0x7f040022;
        public static int ic_widget_tasbih = 0x7f040023;
        public static int ic_widget_uncheck = 0x7f040024;
        public static int tv_banner = 0x7f040032;
        public static int widget_bg_card = 0x7f040033;
        public static int widget_bg_card_dial = 0x7f040034;
        public static int widget_bg_dim_badge = 0x7f040035;
        public static int widget_bg_gold_badge = 0x7f040036;
        public static int widget_bg_logo_badge = 0x7f040037;
        public static int widget_btn_gold = 0x7f040038;
    }

    public static final class color {
        private color() {}
        
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020012;
        public static int purple_500 = 0x7f020013;
        public static int purple_700 = 0x7f020014;
        public static int teal_200 = 0x7f020015;
        public static int teal_700 = 0x7f020016;
        public static int white = 0x7f020019;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class layout {
        private layout() {}
        
        // Widget layouts
        public static int appwidget_daily_schedule_2x2 = 0x7f070000;
        public static int appwidget_daily_schedule_4x1 = 0x7f070001;
        public static int appwidget_daily_schedule_4x2 = 0x7f070002;
        public static int appwidget_daily_verse_4x1 = 0x7f070003;
        public static int appwidget_daily_verse_4x2 = 0x7f070004;
        public static int appwidget_next_prayer_1x1 = 0x7f070005;
        public static int appwidget_next_prayer_2x2 = 0x7f070006;
        public static int appwidget_qibla_2x2 = 0x7f070007;
        public static int appwidget_worship_tracker_2x2 = 0x7f070008;
        public static int appwidget_worship_tracker_4x2 = 0x7f070009;
    }

    public static final class id {
        private id() {}
        
        // Widget IDs
        public static int widget_root = 0x7f05009e;
        public static int txt_title = 0x7f050094;
        public static int txt_clock = 0x7f050086;
        public static int txt_city = 0x7f050085;
        public static int txt_day = 0x7f050089;
        public static int txt_date = 0x7f050088;
        public static int box_imsak = 0x7f05002f;
        public static int lbl_imsak = 0x7f050053;
        public static int time_imsak = 0x7f05007e;
        public static int box_gunes = 0x7f05002d;
        public static int lbl_gunes = 0x7f050051;
        public static int time_gunes = 0x7f05007c;
        public static int box_ogle = 0x7f050030;
        public static int lbl_ogle = 0x7f050054;
        public static int time_ogle = 0x7f05007f;
        public static int box_ikindi = 0x7f05002e;
        public static int lbl_ikindi = 0x7f050052;
        public static int time_ikindi = 0x7f05007d;
        public static int box_aksam = 0x7f05002c;
        public static int lbl_aksam = 0x7f050050;
        public static int time_aksam = 0x7f05007b;
        public static int box_yatsi = 0x7f050031;
        public static int lbl_yatsi = 0x7f050055;
        public static int time_yatsi = 0x7f050081;
        public static int txt_countdown = 0x7f050087;
        public static int btn_share = 0x7f050038;
        public static int txt_arabic = 0x7f050084;
        public static int txt_meal = 0x7f05008e;
        public static int txt_source = 0x7f050091;
        public static int txt_target_time = 0x7f050093;
        public static int txt_next_badge = 0x7f05008f;
        public static int txt_streak = 0x7f050092;
        public static int row_imsak = 0x7f050065;
        public static int row_gunes = 0x7f050063;
        public static int row_ogle = 0x7f050066;
        public static int row_ikindi = 0x7f050064;
        public static int row_aksam = 0x7f050062;
        public static int row_yatsi = 0x7f050067;
        public static int ic_check_sabah = 0x7f050046;
        public static int ic_check_ogle = 0x7f050045;
        public static int ic_check_ikindi = 0x7f050044;
        public static int ic_check_aksam = 0x7f050043;
        public static int ic_check_yatsi = 0x7f050047;
        public static int time_sabah = 0x7f050080;
        public static int btn_prayer_sabah = 0x7f050036;
        public static int btn_prayer_ogle = 0x7f050035;
        public static int btn_prayer_ikindi = 0x7f050034;
        public static int btn_prayer_aksam = 0x7f050033;
        public static int btn_prayer_yatsi = 0x7f050037;
        public static int txt_next_vakit_title = 0x7f050090;
        public static int img_kaaba = 0x7f05004b;
        public static int txt_angle = 0x7f050083;
        public static int txt_distance = 0x7f05008d;
        public static int txt_dhikr_name = 0x7f05008b;
        public static int txt_dhikr_count = 0x7f05008a;
        public static int txt_dhikr_target = 0x7f05008c;
        public static int btn_dhikr_plus = 0x7f050032;
        public static int txt_vakit_name = 0x7f050095;
        public static int txt_vakit_time = 0x7f050097;
        public static int txt_vakit_target = 0x7f050096;
    }

    public static final class string {
        private string() {}
        
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        
        public static int Theme_MyApplication = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        
        public static int backup_rules = 0x7f0d000a;
        public static int data_extraction_rules = 0x7f0d000b;
        // Widget info XML resources
        public static int appwidget_info_next_prayer_1x1 = 0x7f0d0005;
        public static int appwidget_info_next_prayer_2x2 = 0x7f0d0006;
        public static int appwidget_info_daily_schedule_2x2 = 0x7f0d0000;
        public static int appwidget_info_qibla_2x2 = 0x7f0d0007;
        public static int appwidget_info_worship_tracker_2x2 = 0x7f0d0008;
        public static int appwidget_info_daily_verse_4x1 = 0x7f0d0003;
        public static int appwidget_info_daily_schedule_4x1 = 0x7f0d0001;
        public static int appwidget_info_worship_tracker_4x2 = 0x7f0d0009;
        public static int appwidget_info_daily_schedule_4x2 = 0x7f0d0002;
        public static int appwidget_info_daily_verse_4x2 = 0x7f0d0004;
    }
}

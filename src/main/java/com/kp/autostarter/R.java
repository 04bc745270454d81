package com.kp.autostarter;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_chevrons_bottom_right = 2131165263;
        public static int bg_chevrons_top_left = 2131165264;
        public static int ic_back = 2131165273;
        public static int ic_card = 2131165280;
        public static int ic_check_circle = 2131165281;
        public static int ic_chevron_up = 2131165282;
        public static int ic_circle = 2131165283;
        public static int ic_close = 2131165284;
        public static int ic_download = 2131165285;
        public static int ic_info = 2131165286;
        public static int ic_k_mark = 2131165287;
        public static int ic_k_mark_inverse = 2131165288;
        public static int ic_launcher_foreground = 2131165289;
        public static int ic_launcher_monochrome = 2131165290;
        public static int ic_nfc = 2131165291;
        public static int ic_search = 2131165292;
        public static int ic_settings = 2131165293;
        public static int ic_tap_phone = 2131165294;
        public static int ic_trash = 2131165295;
        public static int ic_warning = 2131165296;
        public static int kwickpos_lockup = 2131165297;
        public static int screensaver_background = 2131165311;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
    }
}

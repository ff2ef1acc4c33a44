package com.evvano;

/**
 * Auto-generated resource registry.
 * Mirrors Android build R.java structure.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_notify = 2131165279;
        public static int launch_background = 2131165280;
        public static int splash_lockup = 2131165295;
        public static int splash_mark = 2131165296;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_chongyang = 2131558401;
        public static int ic_launcher_chuxi = 2131558402;
        public static int ic_launcher_duanwu = 2131558403;
        public static int ic_launcher_laba = 2131558404;
        public static int ic_launcher_lantern = 2131558405;
        public static int ic_launcher_midautumn = 2131558406;
        public static int ic_launcher_national = 2131558407;
        public static int ic_launcher_newyear = 2131558408;
        public static int ic_launcher_qingming = 2131558409;
        public static int ic_launcher_qixi = 2131558410;
        public static int ic_launcher_spring = 2131558411;
        public static int ic_launcher_worldcup = 2131558412;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689505;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131755172;
        public static int NormalTheme = 2131755173;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }

    public static final class raw {
        private raw() {}
        public static int diaodan = 2131623936;
        public static int message_new = 2131623937;
        public static int water = 2131623938;
    }
}

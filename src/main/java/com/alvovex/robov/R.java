package com.alvovex.robov;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131165314;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558454;
        public static int mobile_app_host = 2131558455;
        public static int mobile_no_link_handler = 2131558456;
        public static int mobile_page_error = 2131558457;
        public static int package_name = 2131558459;
        public static int title_activity_main = 2131558462;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {}
    }
}

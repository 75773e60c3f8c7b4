package com.bradevo.pylonorder;

public final class R {

    public static final class color {
        public static int cdv_splashscreen_background = 2131099690;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_next_item = 2131230923;
        public static int ic_action_previous_item = 2131230924;
        public static int ic_action_remove = 2131230925;
        public static int ic_cdv_splashscreen = 2131230926;

        private drawable() {
        }
    }

    public static final class layout {
        public static int biometric_activity = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int jpos = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int activity_name = 2131755037;
        public static int app_name = 2131755039;
        public static int launcher_name = 2131755089;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 2131820804;
        public static int TransparentTheme = 2131820840;

        private style() {
        }
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 2131951616;
        public static int config = 2131951617;
        public static int file_paths = 2131951618;
        public static int opener_paths = 2131951619;

        private xml() {
        }
    }

    private R() {
    }
}

package com.zalneto.qhsdr;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099685;
        public static int purple_200 = 2131100563;
        public static int purple_500 = 2131100564;
        public static int purple_700 = 2131100567;
        public static int teal_200 = 2131100685;
        public static int teal_700 = 2131100686;
        public static int white = 2131100721;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131231254;
        public static int ic_launcher_foreground = 2131231255;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131951655;
        public static int asr_slow = 2131951657;
        public static int data_exception = 2131951806;
        public static int get_bind_info_error = 2131951974;
        public static int no_network = 2131952122;
        public static int unbind_error = 2131952930;
        public static int unbind_success = 2131952932;
        public static int unknown_error = 2131952935;

        private string() {
        }
    }
}

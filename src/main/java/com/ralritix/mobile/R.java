package com.ralritix.mobile;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361792;
    }

    public static final class xml {
        private xml() {
        }

        public static int channel_files = 2131558400;
    }
}

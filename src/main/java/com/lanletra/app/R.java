package com.lanletra.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name       = 0x7f090001; // 2131296257
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher        = 0x7f080000; // 2131230720
        public static int ic_launcher_round  = 0x7f080001; // 2131230721
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f040006; // 2130968582
        public static int ic_launcher_foreground  = 0x7f040007; // 2130968583
    }
}

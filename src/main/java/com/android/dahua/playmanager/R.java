package com.android.dahua.playmanager;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 0x7f0700d1;
        public static final int win_component_icon = 0x7f07013f;

        private drawable() {}
    }
    public static final class layout {
        public static final int main = 0x7f0b0060;

        private layout() {}
    }
    public static final class raw {
        public static final int capture = 0x7f0d0007;

        private raw() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0e0028;
        public static final int hello = 0x7f0e0058;

        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0f0009;
        public static final int AppTheme = 0x7f0f000b;

        private style() {}
    }
}

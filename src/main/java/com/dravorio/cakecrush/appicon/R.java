package com.dravorio.cakecrush.appicon;

@SuppressWarnings("unused")
public final class R {

    private R() {}

    @SuppressWarnings("unused")
    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800ed;
        public static int ic_launcher_foreground = 0x7f0800ee;
        public static int ic_launcher_monochrome = 0x7f0800ef;

        private drawable() {}
    }

    @SuppressWarnings("unused")
    public static final class mipmap {
        public static int app_icon = 0x7f0f0000;
        public static int app_icon_round = 0x7f0f0001;

        private mipmap() {}
    }
}

package com.valnezo.GnieznoMakieta;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int appico=0x7f020000;
        public static final int icon_android_512=0x7f020001;
        public static final int icon_android_72=0x7f020002;
        public static final int icon_appstore_1024=0x7f020003;
        public static final int icon_appstore_1024j=0x7f020004;
        public static final int icon_appstore_114=0x7f020005;
        public static final int icon_appstore_144=0x7f020006;
        public static final int icon_appstore_57=0x7f020007;
        public static final int icon_appstore_72=0x7f020008;
    }
    public static final class string {
        public static final int appName=0x7f030000;
    }
}

package com.mivinor.purelove.nativekit;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int pl_notif = 0x7f020000;

        private drawable() {}
    }

    public static final class raw {
        public static int pl_bell = 0x7f030003;
        public static int pl_pop = 0x7f030008;
        public static int pl_chime = 0x7f030004;
        public static int pl_marimba = 0x7f030007;
        public static int pl_coin = 0x7f030005;
        public static int pl_sparkle = 0x7f030009;
        public static int pl_kawaii = 0x7f030006;
        public static int pl_alarm_rise = 0x7f030001;
        public static int pl_alarm_soft = 0x7f030002;
        public static int pl_alarm_classic = 0x7f030000;
        public static int pl_voice_nag = 0x7f03000b;
        public static int pl_voice_wake = 0x7f03000c;
        public static int pl_voice_cheer = 0x7f03000a;
        public static int purelove_keep = 0x7f03000d;

        private raw() {}
    }
}

package com.ralmetia.phone;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_backspace = 0x7f020000;
        public static int ic_block = 0x7f020001;
        public static int ic_bluetooth = 0x7f020002;
        public static int ic_call = 0x7f020003;
        public static int ic_call_end = 0x7f020004;
        public static int ic_call_in = 0x7f020005;
        public static int ic_call_missed = 0x7f020006;
        public static int ic_call_out = 0x7f020007;
        public static int ic_close = 0x7f020008;
        public static int ic_dialpad = 0x7f020009;
        public static int ic_filter = 0x7f02000a;
        public static int ic_history = 0x7f02000b;
        public static int ic_launcher = 0x7f02000c;
        public static int ic_launcher_fg = 0x7f02000d;
        public static int ic_message = 0x7f02000e;
        public static int ic_mic_off = 0x7f02000f;
        public static int ic_more = 0x7f020010;
        public static int ic_notify = 0x7f020011;
        public static int ic_pause = 0x7f020012;
        public static int ic_person = 0x7f020013;
        public static int ic_person_add = 0x7f020014;
        public static int ic_play = 0x7f020015;
        public static int ic_screen_off = 0x7f020016;
        public static int ic_search = 0x7f020017;
        public static int ic_swap = 0x7f020018;
        public static int ic_volume_off = 0x7f020019;
        public static int ic_volume_up = 0x7f02001a;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }
    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f010000;
    }
    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f040000;
    }
}

package com.b3.connector;

/**
 * Resource identifiers for the drawables, mipmaps and strings used by the app.
 */
public final class R {
    private R() {
        // Prevent instantiation.
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_conn = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_conn_background = 0x7f07005d;
        public static int ic_conn_foreground = 0x7f07005e;
        public static int ic_launcher_conn = 0x7f07005f;
        public static int ic_stat_connector = 0x7f070060;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int btn_battery = 0x7f0d001d;
        public static int channel_name = 0x7f0d0025;
        public static int notif_text = 0x7f0d0026;
        public static int notif_title = 0x7f0d0027;
        public static int state_battery_ok = 0x7f0d0029;
        public static int state_battery_warn = 0x7f0d002a;
        public static int state_linked = 0x7f0d002b;
        public static int state_unlinked = 0x7f0d002c;
    }
}

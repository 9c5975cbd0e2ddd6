package org.draletra.a100blue;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name    = 0x7f0a0001;
        public static int device_name = 0x7f0a000f;
        public static int scanner_cancel = 0x7f0a0059;
    }

    public static final class color {
        private color() {}

        public static int draletra_navy  = 0x7f020001;
        public static int draletra_ink   = 0x7f020000;
        public static int draletra_paper = 0x7f020002;
    }

    public static final class style {
        private style() {}
        public static int Theme_Draletra         = 0x7f0b0011;
        public static int Theme_Draletra_Splash  = 0x7f0b0013;
        public static int Theme_Draletra_Scanner = 0x7f0b0012;
    }

    public static final class layout {
        private layout() {}
        public static int activity_scanner = 0x7f070000;
    }

    public static final class id {
        private id() {}
        public static int barcode_view    = 0x7f050028;
        public static int scanner_cancel  = 0x7f050046;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_scanner_cancel = 0x7f030000;
        public static int logo_draletra      = 0x7f03000d;
        public static int ic_launcher_background = 0x7f030009;
        public static int ic_launcher_foreground = 0x7f03000a;
        public static int ic_splash_logo    = 0x7f03000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher        = 0x7f080000;
        public static int ic_launcher_round  = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0002;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int backup_rules = 0x7f0d0000;
    }
}

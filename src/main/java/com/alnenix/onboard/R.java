package com.alnenix.onboard;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Onboard = 0x7f0e010f;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050040;
        public static int onboard_navy = 0x7f05004f;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int network_security_config = 0x7f100002;
    }
}

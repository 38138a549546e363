package com.jalnonia;

/**
 * Resource IDs.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int banner = 2131165263;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_Oros = 2131624202;

        private style() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {
        }
    }

    /** XML resources under {@code res/xml/}. */
    public static final class xml {
        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;

        private xml() {
        }
    }
}

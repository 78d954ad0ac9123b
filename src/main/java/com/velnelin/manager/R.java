package com.velnelin.manager;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int bundled_libs = 2130771968;
        public static final int load_local_libs = 2130771969;
        public static final int qt_libs = 2130771970;

        private array() {
        }
    }

    public static final class drawable {
        public static final int icon = 2130837504;

        private drawable() {
        }
    }

    public static final class string {
        public static final int bundle_local_qt_libs = 2130903040;
        public static final int fatal_error_msg = 2130903041;
        public static final int static_init_classes = 2130903042;
        public static final int unsupported_android_version = 2130903043;
        public static final int use_local_qt_libs = 2130903044;

        private string() {
        }
    }
}

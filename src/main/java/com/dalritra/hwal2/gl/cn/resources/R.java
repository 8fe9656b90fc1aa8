package com.dalritra.hwal2.gl.cn.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_notify = 0x7f020000;
        public static final int ic_stat_notify = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f030002;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f040000;
    }
}

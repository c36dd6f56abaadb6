package com.fenvelor.myapplication;

public final class R {
    public static final class string {
        public static final int app_name = 2130903040;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_fg = 2130837505;
    }

    public static final class color {
        public static final int app_bg = 2130771968;
        public static final int ic_launcher_bg = 2130771969;
    }

    public static final class style {
        public static final int AppTheme = 2130968576;
    }
}

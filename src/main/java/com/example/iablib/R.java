package com.example.iablib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837681;
    }

    public static final class string {
        public static final int app_name = 2131296281;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361794;
        public static final int AppTheme = 2131361795;
    }
}

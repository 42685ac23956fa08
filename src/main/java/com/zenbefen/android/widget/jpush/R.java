package com.zenbefen.android.widget.jpush;

public final class R {

    public static final class drawable {
        public static final int border_bg = 2130837540;
        public static final int bottom_bg = 2130837541;
        public static final int corners_bg = 2130837611;
        public static final int ic_launcher = 2130837722;
        public static final int jpush_notification_icon = 2130837777;
        public static final int stripes = 2130837895;
        public static final int tiledstripes = 2130837926;
        public static final int top_bg = 2130837930;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int jpush_appkey = 2131165464;
        public static final int jpush_channel = 2131165463;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
    }
}

package com.zenbefen.android.widget.fimg;

public final class R {

    public static final class color {
        public static final int blue = 2131296278;
        public static final int circle_percent_bg = 2131296281;
        public static final int transparent = 2131296280;
        public static final int white = 2131296279;
    }

    public static final class dimen {
        public static final int normal_gif_webview_margin_left = 2131361809;
        public static final int normal_gif_webview_margin_right = 2131361810;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837722;
    }

    public static final class id {
        public static final int animation = 2131427501;
        public static final int error = 2131427496;
        public static final int gif = 2131427494;
        public static final int image = 2131427492;
        public static final int large = 2131427495;
        public static final int loading = 2131427493;
        public static final int pager = 2131427498;
        public static final int position = 2131427499;
        public static final int sum = 2131427500;
        public static final int wait = 2131427497;
    }

    public static final class layout {
        public static final int galleryactivity_item = 2130903085;
        public static final int galleryactivity_layout = 2130903086;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int cant_save_pic = 2131165288;
        public static final int copy_link_to_clipboard = 2131165284;
        public static final int copy_successfully = 2131165287;
        public static final int download_finished_but_cant_read_picture_file = 2131165281;
        public static final int picture_cant_download_or_sd_cant_read = 2131165280;
        public static final int picture_is_too_large_to_read_so_gallery_load_thumbnails_of_this_picture = 2131165282;
        public static final int picture_read_failed = 2131165276;
        public static final int please_deleted_cache_dir = 2131165279;
        public static final int save_pic_album = 2131165286;
        public static final int share = 2131165285;
        public static final int something_error = 2131165278;
        public static final int timeout = 2131165283;
        public static final int wait_for_download_picture = 2131165277;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int FullImageViewStyle = 2131230736;
    }
}

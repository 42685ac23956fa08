package com.handmark.pulltorefresh.library;

public final class R {

    public static final class anim {
        public static final int slide_in_from_bottom = 2130968596;
        public static final int slide_in_from_top = 2130968597;
        public static final int slide_out_to_bottom = 2130968603;
        public static final int slide_out_to_top = 2130968604;
    }

    public static final class attr {
        public static final int ptrAdapterViewBackground = 2130771985;
        public static final int ptrAnimationStyle = 2130771981;
        public static final int ptrDrawable = 2130771975;
        public static final int ptrDrawableBottom = 2130771987;
        public static final int ptrDrawableEnd = 2130771977;
        public static final int ptrDrawableStart = 2130771976;
        public static final int ptrDrawableTop = 2130771986;
        public static final int ptrHeaderBackground = 2130771970;
        public static final int ptrHeaderSubTextColor = 2130771972;
        public static final int ptrHeaderTextAppearance = 2130771979;
        public static final int ptrHeaderTextColor = 2130771971;
        public static final int ptrListViewExtrasEnabled = 2130771983;
        public static final int ptrMode = 2130771973;
        public static final int ptrOverScroll = 2130771978;
        public static final int ptrRefreshableViewBackground = 2130771969;
        public static final int ptrRotateDrawableWhilePulling = 2130771984;
        public static final int ptrScrollingWhileRefreshingEnabled = 2130771982;
        public static final int ptrShowIndicator = 2130771974;
        public static final int ptrSubHeaderTextAppearance = 2130771980;
    }

    public static final class dimen {
        public static final int indicator_internal_padding = 2131361806;
        public static final int indicator_right_padding = 2131361804;
    }

    public static final class drawable {
        public static final int default_ptr_flip = 2130837617;
        public static final int default_ptr_rotate = 2130837618;
        public static final int indicator_arrow = 2130837770;
        public static final int indicator_bg_bottom = 2130837771;
        public static final int indicator_bg_top = 2130837772;
    }

    public static final class id {
        public static final int fl_inner = 2131427652;
        public static final int gridview = 2131427337;
        public static final int list = 2131427808;
        public static final int pull_to_refresh_image = 2131427653;
        public static final int pull_to_refresh_progress = 2131427654;
        public static final int pull_to_refresh_sub_text = 2131427656;
        public static final int pull_to_refresh_text = 2131427655;
        public static final int scrollview = 2131427339;
        public static final int webview = 2131427338;
    }

    public static final class layout {
        public static final int pull_to_refresh_header_horizontal = 2130903120;
        public static final int pull_to_refresh_header_vertical = 2130903121;
    }


    public static final class string {
        public static final int pull_to_refresh_from_bottom_pull_label = 2131165273;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 2131165275;
        public static final int pull_to_refresh_from_bottom_release_label = 2131165274;
        public static final int pull_to_refresh_pull_label = 2131165270;
        public static final int pull_to_refresh_refreshing_label = 2131165272;
        public static final int pull_to_refresh_release_label = 2131165271;
    }

    public static final class styleable {
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrOverScroll = 9;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int[] PullToRefresh = {attr.ptrRefreshableViewBackground, attr.ptrHeaderBackground, attr.ptrHeaderTextColor, attr.ptrHeaderSubTextColor, attr.ptrMode, attr.ptrShowIndicator, attr.ptrDrawable, attr.ptrDrawableStart, attr.ptrDrawableEnd, attr.ptrOverScroll, attr.ptrHeaderTextAppearance, attr.ptrSubHeaderTextAppearance, attr.ptrAnimationStyle, attr.ptrScrollingWhileRefreshingEnabled, attr.ptrListViewExtrasEnabled, attr.ptrRotateDrawableWhilePulling, attr.ptrAdapterViewBackground, attr.ptrDrawableTop, attr.ptrDrawableBottom};
    }
}

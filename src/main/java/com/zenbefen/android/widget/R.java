package com.zenbefen.android.widget;

public final class R {

    public static final class anim {
        public static final int push_bottom_in = 2130968590;
        public static final int push_bottom_out = 2130968591;
        public static final int push_up_in = 2130968592;
    }

    public static final class color {
        public static final int black = 2131296282;
        public static final int blue = 2131296278;
        public static final int darkgrey = 2131296284;
        public static final int grey = 2131296283;
        public static final int lightgrey = 2131296286;
        public static final int lightransparent = 2131296288;
        public static final int mm_btn_text = 2131296367;
        public static final int mm_style_one_btn_text = 2131296368;
        public static final int mm_style_two_btn_text = 2131296369;
        public static final int navpage = 2131296289;
        public static final int semitransparent = 2131296287;
        public static final int toasterro = 2131296285;
        public static final int transparent = 2131296280;
        public static final int white = 2131296279;
    }

    public static final class dimen {
        public static final int BasicTextSize = 2131361812;
        public static final int ChattingContentMinHeight = 2131361818;
        public static final int ChattingTextSize = 2131361817;
        public static final int ConversationItemHeight = 2131361820;
        public static final int LargeAvatarSize = 2131361821;
        public static final int LargeTextSize = 2131361811;
        public static final int LargestTextSize = 2131361816;
        public static final int PreferenceItemHeight = 2131361819;
        public static final int SmallTextSize = 2131361814;
        public static final int SmallerTextSize = 2131361815;
        public static final int TitleTextSize = 2131361813;
    }

    public static final class drawable {
        public static final int btn_style_alert_dialog_background = 2130837572;
        public static final int btn_style_alert_dialog_button = 2130837573;
        public static final int btn_style_alert_dialog_button_normal = 2130837574;
        public static final int btn_style_alert_dialog_button_pressed = 2130837575;
        public static final int btn_style_alert_dialog_cancel = 2130837576;
        public static final int btn_style_alert_dialog_cancel_normal = 2130837577;
        public static final int btn_style_alert_dialog_special = 2130837578;
        public static final int btn_style_alert_dialog_special_normal = 2130837579;
        public static final int btn_style_alert_dialog_special_pressed = 2130837580;
        public static final int btn_style_one = 2130837581;
        public static final int btn_style_one_disabled = 2130837582;
        public static final int btn_style_one_focused = 2130837583;
        public static final int btn_style_one_normal = 2130837584;
        public static final int btn_style_one_pressed = 2130837585;
        public static final int ic_dialog_alert = 2130837712;
        public static final int ic_launcher = 2130837722;
        public static final int mm_trans = 2130837795;
    }

    public static final class id {
        public static final int content_list = 2131427362;
        public static final int info_wv = 2131427977;
        public static final int popup_layout = 2131427363;
        public static final int popup_text = 2131427364;
    }

    public static final class layout {
        public static final int alert_dialog_menu_layout = 2130903045;
        public static final int alert_dialog_menu_list_layout = 2130903046;
        public static final int alert_dialog_menu_list_layout_cancel = 2130903047;
        public static final int alert_dialog_menu_list_layout_special = 2130903048;
        public static final int alert_dialog_menu_list_layout_title = 2130903049;
        public static final int webalert = 2130903231;
    }

    public static final class string {
        public static final int app_back = 2131165289;
        public static final int app_cancel = 2131165291;
        public static final int app_continue = 2131165292;
        public static final int app_delete = 2131165297;
        public static final int app_edit = 2131165302;
        public static final int app_find = 2131165301;
        public static final int app_finish = 2131165300;
        public static final int app_name = 2131165184;
        public static final int app_nextstep = 2131165298;
        public static final int app_ok = 2131165290;
        public static final int app_prevstep = 2131165299;
        public static final int app_save = 2131165296;
        public static final int app_send = 2131165294;
        public static final int app_set = 2131165295;
        public static final int app_tip = 2131165293;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int DataSheetAnimation = 2131230737;
        public static final int MMButton = 2131230739;
        public static final int MMLineActionButton = 2131230741;
        public static final int MMLineButton = 2131230740;
        public static final int MMTheme_DataSheet = 2131230738;
    }
}

package com.velsavan.core;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099743;
        public static int colorPrimary = 2131099744;
        public static int colorPrimaryDark = 2131099745;
    }

    public static final class drawable {
        private drawable() {}

        public static int border_shadow = 2131231072;
        public static int circular_progress_bar = 2131231121;
        public static int ic_close_white_18dp = 2131231565;
        public static int ic_close_white_24dp = 2131231566;
        public static int ic_close_white_36dp = 2131231567;
        public static int ic_close_white_48dp = 2131231568;
        public static int icon_delete = 2131231590;
    }

    public static final class id {
        private id() {}

        public static int button = 2131362113;
        public static int button_close_img = 2131362116;
        public static int checkbox = 2131362139;
        public static int content_list = 2131362294;
        public static int core_modules_fragment = 2131362302;
        public static int core_modules_list = 2131362303;
        public static int core_modules_title = 2131362304;
        public static int core_nav = 2131362305;
        public static int detail = 2131362352;
        public static int fragment_common_listview = 2131362495;
        public static int fragment_module_issues = 2131362498;
        public static int fragment_zen_core_modules = 2131362511;
        public static int item_root_view = 2131362833;
        public static int ivIcon = 2131362835;
        public static int list_view = 2131362890;
        public static int module_issues_list = 2131363169;
        public static int module_open_debug_view = 2131363170;
        public static int module_title = 2131363171;
        public static int module_version = 2131363172;
        public static int name = 2131363214;
        public static int nav_host_fragment = 2131363223;
        public static int nortch_has = 2131363243;
        public static int nortch_height = 2131363244;
        public static int progressBar = 2131363373;
        public static int root_view = 2131363421;
        public static int section_title = 2131363453;
        public static int subtitle = 2131363522;
        public static int title = 2131363581;
        public static int user_consent_list = 2131363794;
        public static int webview = 2131363819;
        public static int zen_common_list = 2131363835;
        public static int zen_module_issues = 2131363836;
        public static int zen_web_view = 2131363847;
    }

    public static final class layout {
        private layout() {}

        public static int activity_zen_core_debug = 2131558436;
        public static int activity_zen_core_notch = 2131558437;
        public static int activity_zen_core_user_consent = 2131558438;
        public static int activity_zen_device_tool = 2131558439;
        public static int activity_zen_html = 2131558440;
        public static int activity_zen_review_debug = 2131558441;
        public static int activity_zen_web_view = 2131558442;
        public static int fragment_common_listview = 2131558770;
        public static int fragment_module_issues = 2131558771;
        public static int fragment_zen_core_modules = 2131558793;
        public static int layout_delete_imageview = 2131558815;
        public static int listitem_basicinfo = 2131558823;
        public static int listitem_basicinfo_2 = 2131558824;
        public static int listitem_basicinfo_error = 2131558825;
        public static int listitem_button = 2131558826;
        public static int listitem_button_error = 2131558827;
        public static int listitem_checkbox = 2131558828;
        public static int listitem_module = 2131558829;
        public static int listitem_section = 2131558830;
    }

    public static final class navigation {
        private navigation() {}

        public static int core_nav = 2131820545;
    }

    public static final class string {
        private string() {}

        public static int TID_UI_ACCEPT = 2132017157;
        public static int TID_UI_IMPORTANT_NEWS = 2132017158;
        public static int TID_UI_PRIVACYUPDATE_DESC = 2132017159;
        public static int TID_UI_PRIVACYUPDATE_TITLE = 2132017160;
        public static int TID_UI_PRIVACY_CCPA = 2132017161;
        public static int TID_UI_PRIVACY_UPDATA = 2132017162;
        public static int app_name = 2132017197;
    }

    public static final class style {
        private style() {}

        public static int AlertDialogCustom = 2132082690;
        public static int AppTheme2 = 2132082704;
        public static int MaterialAlertDialog_Policy = 2132083119;
        public static int MaterialAlertDialog_Policy_Button_Ok = 2132083120;
        public static int TransparentActivityTheme = 2132083624;
        public static int ZENDebugTheme = 2132084017;
        public static int ZENDebugTheme_Error = 2132084018;
        public static int ZENThemeTransparent = 2132084019;
    }
}

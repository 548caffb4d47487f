package com.velsavan.ad;

public final class R {
    private R() {
    }

    public static final class array {
        public static int birthday_day;
        public static int birthday_month;
        public static int birthday_year;

        private array() {
        }

        static {
            birthday_day = 2130903041;
            birthday_month = 2130903042;
            birthday_year = 2130903043;
        }
    }

    public static final class color {
        public static int btn_color_submit_text;
        public static int common_gray_32;
        public static int common_gray_6b;

        private color() {
        }

        static {
            btn_color_submit_text = 2131099731;
            common_gray_32 = 2131099822;
            common_gray_6b = 2131099823;
        }
    }

    public static final class drawable {
        public static int btn_bg_submit_blue;
        public static int ic_partner_check_box_normal;
        public static int ic_partner_check_box_on;
        public static int layout_border;
        public static int shadow;
        public static int spinner_border;
        public static int zad_selector_tab_color;

        private drawable() {
        }

        static {
            btn_bg_submit_blue = 2131231090;
            ic_partner_check_box_normal = 2131231581;
            ic_partner_check_box_on = 2131231582;
            layout_border = 2131231604;
            shadow = 2131231930;
            spinner_border = 2131231932;
            zad_selector_tab_color = 2131232130;
        }
    }

    public static final class id {
        public static int ad_config_fragment;
        public static int ad_config_placement;
        public static int ad_config_title;
        public static int ad_debug_nav;
        public static int ad_ecpm_floor_debugger;
        public static int ad_ecpm_floor_debugger_list;
        public static int ad_ecpm_floor_group_detail;
        public static int ad_ecpm_floor_group_detail_list;
        public static int ad_floors_debugger;
        public static int ad_floors_debugger_list;
        public static int ad_partner_list;
        public static int ad_partner_list_title;
        public static int ad_quality_debugger;
        public static int ad_quality_debugger_list;
        public static int ad_runtime_fragment;
        public static int ad_runtime_placement;
        public static int ad_runtime_title;
        public static int ad_showrate_debugger;
        public static int ad_showrate_debugger_list;
        public static int ad_test_device_title;
        public static int adpartners_count;
        public static int adunit_id;
        public static int adunit_partner;
        public static int autoRewardAfterSeconds;
        public static int auto_test_info;
        public static int baddevicemgr_isenabled;
        public static int bottom_navigation_view;
        public static int button_add_test_device;
        public static int config_items;
        public static int core_nav;
        public static int cp_container;
        public static int device_id;
        public static int ecpm;
        public static int enabled_image_view;
        public static int fragment_zen_ad_config_placement;
        public static int fragment_zen_ad_ecpm_floor_debugger;
        public static int fragment_zen_ad_ecpm_floor_group_detail;
        public static int fragment_zen_ad_floors_debugger;
        public static int fragment_zen_ad_partnerlist;
        public static int fragment_zen_ad_quality_debugger;
        public static int fragment_zen_ad_runtime_placement;
        public static int fragment_zen_ad_showrate_debugger;
        public static int fragment_zen_ad_test_device;
        public static int isbidding;
        public static int item_root_view;
        public static int listitem_adtype_autocache;
        public static int listitem_adtype_detail;
        public static int listitem_adtype_enabled;
        public static int listitem_placement_detail;
        public static int listitem_placement_isenable;
        public static int listitem_placement_load_button;
        public static int listitem_placement_load_status;
        public static int listitem_placement_title;
        public static int listitem_showbutton_show;
        public static int listitem_switchbutton_show;
        public static int listitem_title;
        public static int menu;
        public static int name;
        public static int nav_host_fragment;
        public static int partner_list_view;
        public static int partner_listview;
        public static int placement_content_list;
        public static int qualityLevel;
        public static int runtime_listview;
        public static int scroll_test_info;
        public static int status;
        public static int test_ban_partner_by_server;
        public static int test_cache_all_app_open_ad;
        public static int test_cache_all_banner_ad;
        public static int test_cache_all_inter_ad;
        public static int test_cache_all_rv_ad;
        public static int test_device_list;
        public static int web_container;
        public static int zen_test_devices;
        public static int zenad_config_fragment;
        public static int zenad_runtime_fragment;

        private id() {
        }

        static {
            ad_config_fragment = 2131361895;
            ad_config_placement = 2131361896;
            ad_config_title = 2131361897;
            ad_debug_nav = 2131361901;
            ad_ecpm_floor_debugger = 2131361902;
            ad_ecpm_floor_debugger_list = 2131361903;
            ad_ecpm_floor_group_detail = 2131361904;
            ad_ecpm_floor_group_detail_list = 2131361905;
            ad_floors_debugger = 2131361906;
            ad_floors_debugger_list = 2131361907;
            ad_partner_list = 2131361909;
            ad_partner_list_title = 2131361910;
            ad_quality_debugger = 2131361912;
            ad_quality_debugger_list = 2131361913;
            ad_runtime_fragment = 2131361914;
            ad_runtime_placement = 2131361915;
            ad_runtime_title = 2131361916;
            ad_showrate_debugger = 2131361917;
            ad_showrate_debugger_list = 2131361918;
            ad_test_device_title = 2131361919;
            adpartners_count = 2131361924;
            adunit_id = 2131361925;
            adunit_partner = 2131361926;
            autoRewardAfterSeconds = 2131361975;
            auto_test_info = 2131361976;
            baddevicemgr_isenabled = 2131361981;
            bottom_navigation_view = 2131362073;
            button_add_test_device = 2131362115;
            config_items = 2131362281;
            core_nav = 2131362305;
            cp_container = 2131362308;
            device_id = 2131362355;
            ecpm = 2131362383;
            enabled_image_view = 2131362390;
            fragment_zen_ad_config_placement = 2131362502;
            fragment_zen_ad_ecpm_floor_debugger = 2131362503;
            fragment_zen_ad_ecpm_floor_group_detail = 2131362504;
            fragment_zen_ad_floors_debugger = 2131362505;
            fragment_zen_ad_partnerlist = 2131362506;
            fragment_zen_ad_quality_debugger = 2131362507;
            fragment_zen_ad_runtime_placement = 2131362508;
            fragment_zen_ad_showrate_debugger = 2131362509;
            fragment_zen_ad_test_device = 2131362510;
            isbidding = 2131362830;
            item_root_view = 2131362833;
            listitem_adtype_autocache = 2131362891;
            listitem_adtype_detail = 2131362892;
            listitem_adtype_enabled = 2131362893;
            listitem_placement_detail = 2131362894;
            listitem_placement_isenable = 2131362895;
            listitem_placement_load_button = 2131362896;
            listitem_placement_load_status = 2131362897;
            listitem_placement_title = 2131362898;
            listitem_showbutton_show = 2131362899;
            listitem_switchbutton_show = 2131362900;
            listitem_title = 2131362901;
            menu = 2131363162;
            name = 2131363214;
            nav_host_fragment = 2131363223;
            partner_list_view = 2131363289;
            partner_listview = 2131363290;
            placement_content_list = 2131363300;
            qualityLevel = 2131363385;
            runtime_listview = 2131363427;
            scroll_test_info = 2131363437;
            status = 2131363514;
            test_ban_partner_by_server = 2131363542;
            test_cache_all_app_open_ad = 2131363543;
            test_cache_all_banner_ad = 2131363544;
            test_cache_all_inter_ad = 2131363545;
            test_cache_all_rv_ad = 2131363546;
            test_device_list = 2131363547;
            web_container = 2131363818;
            zen_test_devices = 2131363846;
            zenad_config_fragment = 2131363848;
            zenad_runtime_fragment = 2131363849;
        }
    }

    public static final class layout {
        public static int activity_block_partner;
        public static int activity_cross_promote;
        public static int activity_zen_ad_debug;
        public static int activity_zen_ad_test_device;
        public static int fragment_zen_ad_autotest;
        public static int fragment_zen_ad_config;
        public static int fragment_zen_ad_config_placement;
        public static int fragment_zen_ad_ecpm_floor_debugger;
        public static int fragment_zen_ad_ecpm_floor_group_detail;
        public static int fragment_zen_ad_floors_debugger;
        public static int fragment_zen_ad_partnerlist;
        public static int fragment_zen_ad_quality_debugger;
        public static int fragment_zen_ad_runtime;
        public static int fragment_zen_ad_runtime_placement;
        public static int fragment_zen_ad_showrate_debugger;
        public static int fragment_zen_ad_test_device;
        public static int item_partner;
        public static int listitem_adinstance;
        public static int listitem_adpartners;
        public static int listitem_adplacement;
        public static int listitem_adtype;
        public static int listitem_adunit;
        public static int listitem_baddevicemgr;
        public static int listitem_showbutton;
        public static int listitem_switchbutton;
        public static int listitem_title;
        public static int spinner_text;
        public static int test_banner_position;

        private layout() {
        }

        static {
            activity_block_partner = 2131558428;
            activity_cross_promote = 2131558429;
            activity_zen_ad_debug = 2131558434;
            activity_zen_ad_test_device = 2131558435;
            fragment_zen_ad_autotest = 2131558781;
            fragment_zen_ad_config = 2131558782;
            fragment_zen_ad_config_placement = 2131558783;
            fragment_zen_ad_ecpm_floor_debugger = 2131558784;
            fragment_zen_ad_ecpm_floor_group_detail = 2131558785;
            fragment_zen_ad_floors_debugger = 2131558786;
            fragment_zen_ad_partnerlist = 2131558787;
            fragment_zen_ad_quality_debugger = 2131558788;
            fragment_zen_ad_runtime = 2131558789;
            fragment_zen_ad_runtime_placement = 2131558790;
            fragment_zen_ad_showrate_debugger = 2131558791;
            fragment_zen_ad_test_device = 2131558792;
            item_partner = 2131558814;
            listitem_adinstance = 2131558817;
            listitem_adpartners = 2131558818;
            listitem_adplacement = 2131558819;
            listitem_adtype = 2131558820;
            listitem_adunit = 2131558821;
            listitem_baddevicemgr = 2131558822;
            listitem_showbutton = 2131558831;
            listitem_switchbutton = 2131558832;
            listitem_title = 2131558833;
            spinner_text = 2131559041;
            test_banner_position = 2131559044;
        }
    }

    public static final class menu {
        public static int zad_selector_menu;

        private menu() {
        }

        static {
            zad_selector_menu = 2131689476;
        }
    }

    public static final class navigation {
        public static int ad_debug_nav;

        private navigation() {
        }

        static {
            ad_debug_nav = 2131820544;
        }
    }

    public static final class string {
        public static int DD;
        public static int MM;
        public static int YYYY;
        public static int ad_ecpm_floor_debugger;
        public static int ad_floors_debugger;
        public static int ad_quality_debugger;
        public static int ad_showrate_debugger;
        public static int app_name;
        public static int birthday_day_label;
        public static int birthday_month_label;
        public static int birthday_year_label;
        public static int debug_bottom_menu_autotest;
        public static int debug_bottom_menu_config;
        public static int debug_bottom_menu_runtime;
        public static int enablebaddevicemgr;
        public static int isEnable;
        public static int isbidding;
        public static int partner;
        public static int sample_id;
        public static int select_birthday_placeholder;
        public static int select_birthday_title;
        public static int set_birthday_button_cancel;
        public static int set_birthday_button_ok;
        public static int set_birthday_desc;
        public static int show;

        private string() {
        }

        static {
            DD = 2132017154;
            MM = 2132017155;
            YYYY = 2132017163;
            ad_ecpm_floor_debugger = 2132017192;
            ad_floors_debugger = 2132017193;
            ad_quality_debugger = 2132017194;
            ad_showrate_debugger = 2132017195;
            app_name = 2132017197;
            birthday_day_label = 2132017265;
            birthday_month_label = 2132017266;
            birthday_year_label = 2132017267;
            debug_bottom_menu_autotest = 2132017416;
            debug_bottom_menu_config = 2132017417;
            debug_bottom_menu_runtime = 2132017420;
            enablebaddevicemgr = 2132017449;
            isEnable = 2132017641;
            isbidding = 2132017642;
            partner = 2132017853;
            sample_id = 2132017882;
            select_birthday_placeholder = 2132017888;
            select_birthday_title = 2132017889;
            set_birthday_button_cancel = 2132017891;
            set_birthday_button_ok = 2132017892;
            set_birthday_desc = 2132017893;
            show = 2132017894;
        }
    }

    public static final class style {
        public static int ColoredButton;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen_Transparent;

        private style() {
        }

        static {
            ColoredButton = 2132083002;
            Theme_AppCompat_Light_NoActionBar_FullScreen = 2132083415;
            Theme_AppCompat_Light_NoActionBar_FullScreen_Transparent = 2132083416;
        }
    }

    public static final class xml {
        public static int zen_ps_ad_test_device;

        private xml() {
        }

        static {
            zen_ps_ad_test_device = 2132213767;
        }
    }
}

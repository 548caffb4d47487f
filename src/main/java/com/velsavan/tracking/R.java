package com.velsavan.tracking;

public final class R {
  private R() {}

  public static final class array {
    public static int adTypes = 0x7f030000;

    private array() {}
  }

  public static final class dimen {
    public static int text_margin = 0x7f0704e6;

    private dimen() {}
  }

  public static final class id {
    public static int TKTriggerTestEventFragment = 0x7f0a0013;
    public static int back_to_debug_fragment = 0x7f0a00bb;
    public static int bottom_navigation_view = 0x7f0a0119;
    public static int btn_clear_all = 0x7f0a012b;
    public static int btn_delete = 0x7f0a012f;
    public static int btn_detail = 0x7f0a0130;
    public static int btn_goto_begin = 0x7f0a0131;
    public static int btn_goto_end = 0x7f0a0132;
    public static int btn_refresh = 0x7f0a013c;
    public static int btn_test_event_trigger = 0x7f0a013e;
    public static int btn_view = 0x7f0a013f;
    public static int button_send = 0x7f0a0149;
    public static int cb_is_enabled = 0x7f0a014f;
    public static int content_list = 0x7f0a01f6;
    public static int debug_functions = 0x7f0a0223;
    public static int detail = 0x7f0a0230;
    public static int event_name = 0x7f0a0260;
    public static int event_params = 0x7f0a0261;
    public static int fragment_tk_only_once_record = 0x7f0a02c3;
    public static int fragment_tk_user_act_event_detail = 0x7f0a02c4;
    public static int fragment_tk_user_act_events = 0x7f0a02c5;
    public static int left_guideline = 0x7f0a043c;
    public static int list_event_providers = 0x7f0a0445;
    public static int list_event_records = 0x7f0a0446;
    public static int list_package_queue = 0x7f0a0448;
    public static int list_properties = 0x7f0a0449;
    public static int nav_host_fragment = 0x7f0a0597;
    public static int open_trigger_test_event_fragment = 0x7f0a05cc;
    public static int pack_count = 0x7f0a05d1;
    public static int provider_detail = 0x7f0a0636;
    public static int provider_list = 0x7f0a0637;
    public static int provider_name = 0x7f0a0638;
    public static int right_guideline = 0x7f0a064f;
    public static int test_event_list = 0x7f0a06dc;
    public static int test_event_name = 0x7f0a06dd;
    public static int timestamp = 0x7f0a06fb;
    public static int title = 0x7f0a06fd;
    public static int tk_debug_activity_nav = 0x7f0a0703;
    public static int tk_debug_dest = 0x7f0a0704;
    public static int tk_debug_title = 0x7f0a0705;
    public static int tk_eventlog_item_detail_dest = 0x7f0a0706;
    public static int tk_eventloglist_dest = 0x7f0a0707;
    public static int tk_eventlogmenu_dest = 0x7f0a0708;
    public static int tk_runtime_dest = 0x7f0a0709;
    public static int tk_runtime_title = 0x7f0a070a;
    public static int tk_trigger_test_event_title = 0x7f0a070b;
    public static int toolbar = 0x7f0a070d;

    private id() {}
  }

  public static final class layout {
    public static int activity_tk_debug = 0x7f0d001f;
    public static int activity_tk_packagedetail = 0x7f0d0020;
    public static int activity_tk_packagequeue = 0x7f0d0021;
    public static int dialog_trigger_event = 0x7f0d0143;
    public static int fragment_tk_debug = 0x7f0d0174;
    public static int fragment_tk_eventlogdetail = 0x7f0d0175;
    public static int fragment_tk_eventloglist = 0x7f0d0176;
    public static int fragment_tk_eventlogmenu = 0x7f0d0177;
    public static int fragment_tk_only_once_record = 0x7f0d0178;
    public static int fragment_tk_runtime = 0x7f0d0179;
    public static int fragment_tk_triggertestevent = 0x7f0d017a;
    public static int fragment_tk_user_act_event_detail = 0x7f0d017b;
    public static int fragment_tk_user_act_events = 0x7f0d017c;
    public static int listitem_tkeventloglistitem = 0x7f0d01b2;
    public static int listitem_tkeventlogmenuitem = 0x7f0d01b3;
    public static int listitem_tkpackage = 0x7f0d01b4;
    public static int listitem_tkruntimeprovider = 0x7f0d01b5;
    public static int listitem_tktestevent = 0x7f0d01b6;

    private layout() {}
  }

  public static final class menu {
    public static int tk_bottom_nav_menu = 0x7f0f0003;

    private menu() {}
  }

  public static final class navigation {
    public static int tk_debug_activity_nav = 0x7f110002;

    private navigation() {}
  }

  public static final class string {
    public static int app_name = 0x7f14002d;
    public static int debug_bottom_menu_debug = 0x7f14010a;
    public static int debug_bottom_menu_eventlog = 0x7f14010b;
    public static int debug_bottom_menu_runtime = 0x7f14010c;
    public static int only_once_event_record = 0x7f1402b6;
    public static int user_act_event_detail = 0x7f1403a5;
    public static int user_act_events = 0x7f1403a6;

    private string() {}
  }
}

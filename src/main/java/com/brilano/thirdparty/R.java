package com.brilano.thirdparty;

public final class R {
	public static final class drawable {
		public static int admob_native_ad_bg_v2 = 2131230869;
		public static int button_native_interstitial_ad = 2131231102;
		public static int button_native_interstitial_ad_clicked = 2131231103;
		public static int button_native_interstitial_ad_clicked_v2 = 2131231104;
		public static int button_native_interstitial_ad_close = 2131231105;
		public static int button_native_interstitial_ad_close_clicked = 2131231106;
		public static int button_native_interstitial_ad_close_clicked_v2 = 2131231107;
		public static int button_native_interstitial_ad_close_v2 = 2131231108;
		public static int button_native_interstitial_ad_hand_v2 = 2131231109;
		public static int button_native_interstitial_ad_start_v2 = 2131231110;
		public static int button_native_interstitial_ad_v2 = 2131231111;
		public static int cpmg_background = 2131231354;
		public static int cpmg_close = 2131231355;
		public static int cpmg_dlg_bg = 2131231356;
		public static int cpmg_topbanner = 2131231357;
		public static int cpmog_separator = 2131231358;
		public static int ep_notification_icon = 2131231369;
		public static int fbn_close_button = 2131231520;
		public static int fbn_close_button_v2 = 2131231521;
		public static int fbn_cta_button = 2131231522;
		public static int fbn_cta_button_v2 = 2131231523;
		public static int ic_ad_tag = 2131231554;
		public static int ic_launcher = 2131231571;
		public static int ic_native_interstitial_ad_bg = 2131231580;
		public static int install_now = 2131231602;
		public static int native_ad_bg_v2 = 2131231862;
		public static int x = 2131232129;

		private drawable() {}
	}

	public static final class layout {
		public static int cross_promotion_main_game = 2131558702;
		public static int cross_promotion_more_games = 2131558703;
		public static int cross_promotion_more_games_item = 2131558704;
		public static int ep_custom_notification = 2131558725;

		private layout() {}
	}

	public static final class string {
		public static int ad_attribution = 2132017191;
		public static int app_name = 2132017197;
		public static int error_button = 2132017451;
		public static int error_iap = 2132017452;
		public static int error_title = 2132017454;
		public static int title_activity_admob_native_ad_view_v2 = 2132017912;
		public static int title_activity_facebook_native_ad_view_v2 = 2132017913;

		private string() {}
	}

	public static final class id {
		public static int cp_main_game_close_button = 2131362309;
		public static int cp_main_game_description_text = 2131362310;
		public static int cp_main_game_has_more_games_button_layout = 2131362311;
		public static int cp_main_game_hasmg_download_button = 2131362312;
		public static int cp_main_game_hasmg_download_button_text = 2131362313;
		public static int cp_main_game_hasmg_moregames_button = 2131362314;
		public static int cp_main_game_hasmg_moregames_button_text = 2131362315;
		public static int cp_main_game_hasnt_more_games_button_layout = 2131362316;
		public static int cp_main_game_hasntmg_download_button = 2131362317;
		public static int cp_main_game_hasntmg_download_button_text = 2131362318;
		public static int cp_main_game_main_image = 2131362319;
		public static int cp_main_game_main_image_land = 2131362320;
		public static int cp_main_game_name_text = 2131362321;
		public static int cp_more_games_close_button = 2131362322;
		public static int cp_more_games_item_background = 2131362323;
		public static int cp_more_games_item_download_button = 2131362324;
		public static int cp_more_games_item_download_button_text = 2131362325;
		public static int cp_more_games_item_frame = 2131362326;
		public static int cp_more_games_list = 2131362327;
		public static int cp_more_games_title_text = 2131362328;
		public static int cross_promotion_main_game = 2131362330;
		public static int cross_promotion_more_games = 2131362331;
		public static int notification_icon = 2131363247;
		public static int text = 2131363551;
		public static int titie = 2131363580;

		private id() {}
	}

	public static final class style {
		public static int AppBaseTheme = 2132082701;
		public static int AppTheme = 2132082702;
		public static int AppTheme_AdAttribution = 2132082703;

		private style() {}
	}

	public static final class dimen {
		public static int activity_horizontal_margin = 2131165265;
		public static int activity_vertical_margin = 2131165266;
		public static int download_button_text_font_size = 2131165424;
		public static int main_game_description_text_font_size = 2131165952;
		public static int main_game_hasmg_download_button_text_font_size = 2131165953;
		public static int main_game_hasmg_more_games_button_text_font_size = 2131165954;
		public static int main_game_hasntmg_download_button_text_font_size = 2131165955;
		public static int main_game_name_text_font_size = 2131165956;
		public static int more_game_title_text_font_size = 2131166064;

		private dimen() {}
	}

	public static final class color {
		public static int color_black60 = 0x7f060062;  /* 60% 黑色 */
		public static int color_black70 = 0x7f060063;  /* 70% 黑色 */
		public static int color_black80 = 0x7f060064;  /* 80% 黑色 */
		public static int color_black90 = 0x7f060065;  /* 90% 黑色 */
		public static int color_white15 = 0x7f060066;  /* 15% 白色 */
		public static int native_ad_flow_sub_title = 0x7f060402;
		public static int native_ad_flow_title = 0x7f060403;
		public static int native_ad_sub_title = 0x7f060404;
		public static int native_ad_title = 0x7f060405;
		public static int native_interstitial_ad_sub_title = 0x7f060406;
		public static int native_interstitial_ad_title = 0x7f060407;

		private color() {}
	}

	private R(){}
}

package com.tradplus.ads.moloco;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int mlcColorPrimary = 0x7f0403ee;
    }

    public static final class color {
        private color() {
        }

        public static int moloco_button_background = 0x7f0603c7;
        public static int moloco_cta_background_blue = 0x7f0603c8;
        public static int moloco_icon_button_ripple_fallback = 0x7f0603c9;
        public static int moloco_primary = 0x7f0603ca;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int moloco_ad_badge_padding = 0x7f070359;
        public static int moloco_banner_mute_button_size = 0x7f07035a;
        public static int moloco_default_ad_button_padding = 0x7f07035b;
        public static int moloco_default_button_size = 0x7f07035c;
        public static int moloco_moloco_vast_cta_corner_radius = 0x7f07035d;
        public static int moloco_moloco_vast_cta_image_size = 0x7f07035e;
        public static int moloco_moloco_vast_cta_image_text_gap = 0x7f07035f;
        public static int moloco_moloco_vast_cta_max_width = 0x7f070360;
        public static int moloco_moloco_vast_cta_text_horizontal_padding = 0x7f070361;
        public static int moloco_moloco_vast_cta_text_vertical_padding = 0x7f070362;
        public static int moloco_mute_button_size = 0x7f070363;
        public static int moloco_playback_control_horizontal_padding = 0x7f070364;
        public static int moloco_playback_control_padding = 0x7f070365;
        public static int moloco_vast_cta_corner_radius = 0x7f070366;
        public static int moloco_vast_cta_height = 0x7f070367;
        public static int moloco_vast_cta_image_size = 0x7f070368;
        public static int moloco_vast_cta_inner_padding = 0x7f070369;
        public static int moloco_vast_cta_max_width = 0x7f07036a;
        public static int moloco_vast_cta_min_width = 0x7f07036b;
        public static int moloco_vast_cta_stroke_width = 0x7f07036c;
        public static int moloco_vast_icon_max_size = 0x7f07036d;
        public static int moloco_vast_progress_bar_corner_radius = 0x7f07036e;
        public static int moloco_vast_progress_bar_height = 0x7f07036f;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int core_icon_close = 0x7f080278;
        public static int core_loading = 0x7f080279;
        public static int double_arrow_24 = 0x7f080285;
        public static int ic_round_close_24 = 0x7f08035f;
        public static int ic_round_replay_24 = 0x7f080360;
        public static int ic_round_skip_next_24 = 0x7f080361;
        public static int ic_round_volume_off_24 = 0x7f080362;
        public static int ic_round_volume_up_24 = 0x7f080363;
        public static int info_badge = 0x7f080371;
        public static int moloco_close = 0x7f080442;
        public static int moloco_icon_button_background = 0x7f080443;
        public static int moloco_moloco_vast_cta_background = 0x7f080444;
        public static int moloco_privacy = 0x7f080445;
        public static int moloco_replay = 0x7f080446;
        public static int moloco_skip = 0x7f080447;
        public static int moloco_star = 0x7f080448;
        public static int moloco_twotone_pause_24 = 0x7f080449;
        public static int moloco_twotone_play_arrow_24 = 0x7f08044a;
        public static int moloco_twotone_volume_off_24 = 0x7f08044b;
        public static int moloco_twotone_volume_up_24 = 0x7f08044c;
        public static int moloco_vast_cta_background = 0x7f08044d;
        public static int moloco_volume_off = 0x7f08044e;
        public static int moloco_volume_on = 0x7f08044f;
        public static int tp_icon = 0x7f0804ea;
    }

    public static final class id {
        private id() {
        }

        public static int btn_close = 0x7f0a012c;
        public static int moloco_fullscreen_ad_view_id = 0x7f0a0565;
        public static int moloco_vast_progress_bar_id = 0x7f0a0566;
        public static int tp_drag_buttom = 0x7f0a072f;
        public static int tp_layout_info = 0x7f0a0766;
        public static int tp_policy_agree_view = 0x7f0a077e;
        public static int tp_policy_content_view = 0x7f0a077f;
        public static int tp_policy_loading_view = 0x7f0a0780;
        public static int tp_policy_reject_view = 0x7f0a0781;
        public static int tp_policy_webview_area = 0x7f0a0782;
        public static int tp_tips = 0x7f0a0788;
        public static int tp_tx_appname = 0x7f0a0796;
    }

    public static final class integer {
        private integer() {
        }

        public static int moloco_animated_visibility_fade_duration_ms = 0x7f0b003a;
        public static int moloco_playback_control_fade_duration_ms = 0x7f0b003b;
        public static int moloco_vast_renderer_crossfade_duration_ms = 0x7f0b003c;
    }

    public static final class layout {
        private layout() {
        }

        public static int tp_layout_adinfo = 0x7f0d02a5;
        public static int tp_layout_consent = 0x7f0d02ab;
        public static int tp_layout_drap = 0x7f0d02ac;
        public static int tp_privace_policy_layout = 0x7f0d02bb;
    }

    public static final class string {
        private string() {
        }

        public static int com_moloco_sdk_xenoss_player_learn_more = 0x7f1400ed;
        public static int com_moloco_sdk_xenoss_player_skip = 0x7f1400ee;
        public static int moloco_mute_button_content_description = 0x7f140258;
        public static int moloco_mute_button_icon_content_description = 0x7f140259;
        public static int moloco_playback_control_icon_content_description = 0x7f14025a;
        public static int moloco_playback_control_parent_content_description = 0x7f14025b;
        public static int moloco_playback_control_pause = 0x7f14025c;
        public static int moloco_playback_control_play = 0x7f14025d;
        public static int moloco_sponsored = 0x7f14025e;
    }

    public static final class style {
        private style() {
        }

        public static int FullscreenAdActivity = 0x7f15018f;
        public static int Theme_Moloco = 0x7f150330;
    }

    public static final class xml {
        private xml() {
        }

        public static int tp_network_security_config = 0x7f170006;
    }
}

package com.zalvovan.forum;

public final class R {
	private R() {}
	
	public static final class styleable {
		private styleable() {}
		
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
	    public static final int[] AdsAttrs = { 2130837538, 2130837539, 2130837540 };
	    public static final int LoadingImageView_circleCrop = 0;
	    public static final int LoadingImageView_imageAspectRatio = 1;
	    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
	    public static final int[] LoadingImageView = { 2130837589, 2130837682, 2130837683 };
	    public static final int SignInButton_buttonSize = 0;
	    public static final int SignInButton_colorScheme = 1;
	    public static final int SignInButton_scopeUris = 2;
	    public static final int[] SignInButton = { 2130837575, 2130837604, 2130837744 };
	}
	
	public static final class style {
		private style() {}
		
		public static final int Theme_IAPTheme = 2131558675;
	}
	
	public static final class string {
		private string() {}
		
		public static final int common_google_play_services_enable_button = 2131492932;
		public static final int common_google_play_services_enable_text = 2131492933;
		public static final int common_google_play_services_enable_title = 2131492934;
		public static final int common_google_play_services_install_button = 2131492935;
		public static final int common_google_play_services_install_title = 2131492937;
		public static final int common_google_play_services_notification_ticker = 2131492939;
		public static final int common_google_play_services_unknown_issue = 2131492940;
		public static final int common_google_play_services_unsupported_text = 2131492941;
		public static final int common_google_play_services_update_button = 2131492942;
		public static final int common_google_play_services_update_text = 2131492943;
		public static final int common_google_play_services_update_title = 2131492944;
		public static final int common_google_play_services_updating_text = 2131492945;
		public static final int common_google_play_services_wear_update_text = 2131492946;
		public static final int common_open_on_phone = 2131492947;
		public static final int common_signin_button_text = 2131492948;
		public static final int common_signin_button_text_long = 2131492949;
		public static final int nm_failed_to_purchase = 2131493002;
		public static final int nm_forum_webview_confirm = 2131493003;
		public static final int nm_forum_webview_not_show_today = 2131493004;
		public static final int nm_forum_webview_unexpected_error = 2131493005;
		public static final int nm_promotion_not_show_today = 2131493025;
		public static final int nm_promotion_unexpected_error = 2131493026;
		public static final int nm_uiview_download_game_cancle = 2131493055;
		public static final int nm_uiview_download_game_confirm = 2131493056;
		public static final int nm_uiview_download_game_desc = 2131493057;
		public static final int nm_uiview_network_error = 2131493058;
		public static final int nm_uiview_ok = 2131493059;
		public static final int nm_uiview_start_game_cancle = 2131493060;
		public static final int nm_uiview_start_game_confirm = 2131493061;
		public static final int nm_uiview_start_game_desc = 2131493062;
		public static final int push_close = 2131493066;
		public static final int push_run = 2131493067;
	}
	
	public static final class layout {
		private layout() {}
		
		public static final int nm_confirm_dialog_no_titlebar = 2131361834;
		public static final int nm_forum_webview = 2131361844;
		public static final int nm_forum_webview_dimmed = 2131361845;
		public static final int nm_network_error = 2131361852;
		public static final int nm_push_custom_notification_folded_view = 2131361857;
		public static final int nm_push_custom_notification_unfolded_image_view = 2131361858;
		public static final int nm_push_custom_notification_unfolded_text_view = 2131361859;
	}
	
	public static final class integer {
		private integer() {}
		
		public static final int google_play_services_version = 2131230724;
	}
	
	public static final class id {
		private id() {}
		
		public static final int adjust_height = 2131165244;
		public static final int adjust_width = 2131165245;
		public static final int auto = 2131165250;
		public static final int button = 2131165261;
		public static final int center = 2131165265;
		public static final int dark = 2131165289;
		public static final int dialog_left_button = 2131165293;
		public static final int dialog_message_text = 2131165294;
		public static final int dialog_right_button = 2131165295;
		public static final int icon_only = 2131165312;
		public static final int light = 2131165320;
		public static final int nm_forum_webview_backpressed = 2131165450;
		public static final int nm_forum_webview_browser = 2131165451;
		public static final int nm_forum_webview_checkbox = 2131165452;
		public static final int nm_forum_webview_close = 2131165453;
		public static final int nm_forum_webview_controller = 2131165454;
		public static final int nm_forum_webview_dimmed_stroke_view = 2131165455;
		public static final int nm_forum_webview_error_layout = 2131165456;
		public static final int nm_forum_webview_floating_back = 2131165457;
		public static final int nm_forum_webview_forward = 2131165458;
		public static final int nm_forum_webview_frame = 2131165459;
		public static final int nm_forum_webview_not_show_today = 2131165460;
		public static final int nm_forum_webview_progressbar = 2131165461;
		public static final int nm_forum_webview_refresh = 2131165462;
		public static final int nm_forum_webview_safe_area = 2131165463;
		public static final int nm_forum_webview_share = 2131165464;
		public static final int nm_forum_webview_stop = 2131165465;
		public static final int nm_forum_webview_textview = 2131165466;
		public static final int nm_forum_webview_title = 2131165467;
		public static final int nm_forum_webview_title_stroke_view = 2131165468;
		public static final int nm_forum_webview_titlebar = 2131165469;
		public static final int nm_forum_webview_webview = 2131165470;
		public static final int nm_push_content = 2131165575;
		public static final int nm_push_content_image = 2131165576;
		public static final int nm_push_content_layout = 2131165577;
		public static final int nm_push_custom_notification = 2131165578;
		public static final int nm_push_icon_image = 2131165579;
		public static final int nm_push_time = 2131165580;
		public static final int nm_push_title = 2131165581;
		public static final int none = 2131165651;
		public static final int normal = 2131165652;
		public static final int radio = 2131165664;
		public static final int standard = 2131165693;
		public static final int text = 2131165707;
		public static final int text2 = 2131165708;
		public static final int wide = 2131165722;
		public static final int wrap_content = 2131165724;
	}
	
	public static final class drawable {
		private drawable() {}
		
		public static final int common_full_open_on_phone = 2131099762;
		public static final int common_google_signin_btn_icon_dark = 2131099763;
		public static final int common_google_signin_btn_icon_dark_focused = 2131099764;
		public static final int common_google_signin_btn_icon_dark_normal = 2131099765;
		public static final int common_google_signin_btn_icon_light = 2131099768;
		public static final int common_google_signin_btn_icon_light_focused = 2131099769;
		public static final int common_google_signin_btn_icon_light_normal = 2131099770;
		public static final int common_google_signin_btn_text_dark = 2131099772;
		public static final int common_google_signin_btn_text_dark_focused = 2131099773;
		public static final int common_google_signin_btn_text_dark_normal = 2131099774;
		public static final int common_google_signin_btn_text_light = 2131099777;
		public static final int common_google_signin_btn_text_light_focused = 2131099778;
		public static final int common_google_signin_btn_text_light_normal = 2131099779;
		public static final int nm_dialog_background = 2131099904;
		public static final int nm_dialog_left_button = 2131099905;
		public static final int nm_dialog_right_button = 2131099906;
		public static final int nm_forum_webview_back_button = 2131099918;
		public static final int nm_forum_webview_back_button_disabled = 2131099919;
		public static final int nm_forum_webview_back_button_drawable = 2131099920;
		public static final int nm_forum_webview_back_button_enabled = 2131099921;
		public static final int nm_forum_webview_browser_button_disabled = 2131099922;
		public static final int nm_forum_webview_browser_button_drawable = 2131099923;
		public static final int nm_forum_webview_browser_button_enabled = 2131099924;
		public static final int nm_forum_webview_checkbox = 2131099925;
		public static final int nm_forum_webview_checkbox_checked = 2131099926;
		public static final int nm_forum_webview_checkbox_drawable = 2131099927;
		public static final int nm_forum_webview_close_button = 2131099928;
		public static final int nm_forum_webview_dimmed_back_button = 2131099929;
		public static final int nm_forum_webview_do_not_show_today = 2131099930;
		public static final int nm_forum_webview_forward_button_disabled = 2131099931;
		public static final int nm_forum_webview_forward_button_drawable = 2131099932;
		public static final int nm_forum_webview_forward_button_enabled = 2131099933;
		public static final int nm_forum_webview_progressbar = 2131099934;
		public static final int nm_forum_webview_refresh_button_disabled = 2131099935;
		public static final int nm_forum_webview_refresh_button_drawable = 2131099936;
		public static final int nm_forum_webview_refresh_button_enabled = 2131099937;
		public static final int nm_forum_webview_round_rect = 2131099938;
		public static final int nm_forum_webview_share_button_disabled = 2131099939;
		public static final int nm_forum_webview_share_button_drawable = 2131099940;
		public static final int nm_forum_webview_share_button_enabled = 2131099941;
		public static final int nm_forum_webview_stop_button_disabled = 2131099942;
		public static final int nm_forum_webview_stop_button_drawable = 2131099943;
		public static final int nm_forum_webview_stop_button_enabled = 2131099944;
		public static final int nm_network_error_character = 2131100005;
		public static final int nm_progress = 2131100033;
		public static final int nm_promotion_checkbox = 2131100034;
		public static final int nm_promotion_checkbox_checked = 2131100035;
		public static final int nm_promotion_checkbox_drawable = 2131100036;
		public static final int nm_promotion_close_button = 2131100037;
		public static final int nm_promotion_close_button_drawable = 2131100038;
		public static final int nm_promotion_close_button_pressed = 2131100039;
		public static final int nm_promotion_progressbar = 2131100040;
		public static final int nm_promotion_progressbar_1 = 2131100041;
		public static final int nm_promotion_progressbar_2 = 2131100042;
		public static final int nm_promotion_progressbar_3 = 2131100043;
		public static final int nm_promotion_progressbar_4 = 2131100044;
		public static final int nm_promotion_title_background = 2131100045;
	}
	
	public static final class dimen {
		private dimen() {}
		
		public static final int nm_forum_webview_controller_height = 2131034257;
		public static final int nm_forum_webview_gnb_button_height = 2131034258;
		public static final int nm_forum_webview_gnb_button_width = 2131034259;
		public static final int nm_forum_webview_gnb_height = 2131034260;
		public static final int nm_forum_webview_progressbar_height = 2131034261;
		public static final int uiview_gnb_height = 2131034367;
		public static final int uiview_gnb_left_button_width = 2131034368;
		public static final int uiview_gnb_right_button_width = 2131034369;
	}
	
	public static final class color {
		private color() {}
		
		public static final int common_google_signin_btn_text_dark = 2130968635;
		public static final int common_google_signin_btn_text_dark_default = 2130968636;
		public static final int common_google_signin_btn_text_dark_disabled = 2130968637;
		public static final int common_google_signin_btn_text_dark_focused = 2130968638;
		public static final int common_google_signin_btn_text_dark_pressed = 2130968639;
		public static final int common_google_signin_btn_text_light = 2130968640;
		public static final int common_google_signin_btn_text_light_default = 2130968641;
		public static final int common_google_signin_btn_text_light_disabled = 2130968642;
		public static final int common_google_signin_btn_text_light_focused = 2130968643;
		public static final int common_google_signin_btn_text_light_pressed = 2130968644;
	}
	
	public static final class attr {
		private attr() {}
		
		public static final int adSize = 2130837538;
		public static final int adSizes = 2130837539;
		public static final int adUnitId = 2130837540;
		public static final int buttonSize = 2130837575;
		public static final int circleCrop = 2130837589;
		public static final int colorScheme = 2130837604;
		public static final int imageAspectRatio = 2130837682;
		public static final int imageAspectRatioAdjust = 2130837683;
		public static final int scopeUris = 2130837744;
	}
}

package com.zalvovan.twdmlwrapper;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] FontFamily = {2130837663, 2130837664, 2130837665, 2130837666, 2130837667, 2130837668};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837661, 2130837669, 2130837670, 2130837671, 2130837814};
        public static final int[] LoadingImageView = {2130837589, 2130837682, 2130837683};
        public static final int[] SignInButton = {2130837575, 2130837604, 2130837744};

        private styleable() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558641;
        public static final int TextAppearance_Compat_Notification_Info = 2131558642;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558643;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558644;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558645;
        public static final int TextAppearance_Compat_Notification_Media = 2131558646;
        public static final int TextAppearance_Compat_Notification_Time = 2131558647;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558648;
        public static final int TextAppearance_Compat_Notification_Title = 2131558649;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558650;
        public static final int Widget_Compat_NotificationActionContainer = 2131558760;
        public static final int Widget_Compat_NotificationActionText = 2131558761;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131492896;
        public static final int common_google_play_services_enable_button = 2131492932;
        public static final int common_google_play_services_enable_text = 2131492933;
        public static final int common_google_play_services_enable_title = 2131492934;
        public static final int common_google_play_services_install_button = 2131492935;
        public static final int common_google_play_services_install_text = 2131492936;
        public static final int common_google_play_services_install_title = 2131492937;
        public static final int common_google_play_services_notification_channel_name = 2131492938;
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
        public static final int status_bar_notification_info_overflow = 2131493076;

        private string() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361866;
        public static final int notification_action_tombstone = 2131361867;
        public static final int notification_media_action = 2131361868;
        public static final int notification_media_cancel_action = 2131361869;
        public static final int notification_template_big_media = 2131361870;
        public static final int notification_template_big_media_custom = 2131361871;
        public static final int notification_template_big_media_narrow = 2131361872;
        public static final int notification_template_big_media_narrow_custom = 2131361873;
        public static final int notification_template_custom_big = 2131361874;
        public static final int notification_template_icon_group = 2131361875;
        public static final int notification_template_lines_media = 2131361876;
        public static final int notification_template_media = 2131361877;
        public static final int notification_template_media_custom = 2131361878;
        public static final int notification_template_part_chronometer = 2131361879;
        public static final int notification_template_part_time = 2131361880;

        private layout() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230722;
        public static final int google_play_services_version = 2131230724;
        public static final int status_bar_notification_info_maxnum = 2131230725;

        private integer() {
        }
    }

    public static final class id {
        public static final int action0 = 2131165223;
        public static final int action_container = 2131165231;
        public static final int action_divider = 2131165233;
        public static final int action_image = 2131165234;
        public static final int action_text = 2131165240;
        public static final int actions = 2131165241;
        public static final int adjust_height = 2131165244;
        public static final int adjust_width = 2131165245;
        public static final int async = 2131165249;
        public static final int auto = 2131165250;
        public static final int blocking = 2131165253;
        public static final int cancel_action = 2131165263;
        public static final int chronometer = 2131165270;
        public static final int dark = 2131165289;
        public static final int end_padder = 2131165300;
        public static final int forever = 2131165306;
        public static final int icon = 2131165310;
        public static final int icon_group = 2131165311;
        public static final int icon_only = 2131165312;
        public static final int info = 2131165315;
        public static final int italic = 2131165317;
        public static final int light = 2131165320;
        public static final int line1 = 2131165321;
        public static final int line3 = 2131165322;
        public static final int media_actions = 2131165334;
        public static final int none = 2131165651;
        public static final int normal = 2131165652;
        public static final int notification_background = 2131165653;
        public static final int notification_main_column = 2131165654;
        public static final int notification_main_column_container = 2131165655;
        public static final int right_icon = 2131165666;
        public static final int right_side = 2131165667;
        public static final int standard = 2131165693;
        public static final int status_bar_latest_event_content = 2131165695;
        public static final int text = 2131165707;
        public static final int text2 = 2131165708;
        public static final int time = 2131165711;
        public static final int title = 2131165712;
        public static final int wide = 2131165722;

        private id() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131099762;
        public static final int common_google_signin_btn_icon_dark = 2131099763;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099764;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099765;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099766;
        public static final int common_google_signin_btn_icon_disabled = 2131099767;
        public static final int common_google_signin_btn_icon_light = 2131099768;
        public static final int common_google_signin_btn_icon_light_focused = 2131099769;
        public static final int common_google_signin_btn_icon_light_normal = 2131099770;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099771;
        public static final int common_google_signin_btn_text_dark = 2131099772;
        public static final int common_google_signin_btn_text_dark_focused = 2131099773;
        public static final int common_google_signin_btn_text_dark_normal = 2131099774;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099775;
        public static final int common_google_signin_btn_text_disabled = 2131099776;
        public static final int common_google_signin_btn_text_light = 2131099777;
        public static final int common_google_signin_btn_text_light_focused = 2131099778;
        public static final int common_google_signin_btn_text_light_normal = 2131099779;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099780;
        public static final int googleg_disabled_color_18 = 2131099781;
        public static final int googleg_standard_color_18 = 2131099782;
        public static final int notification_action_background = 2131100120;
        public static final int notification_bg = 2131100121;
        public static final int notification_bg_low = 2131100122;
        public static final int notification_bg_low_normal = 2131100123;
        public static final int notification_bg_low_pressed = 2131100124;
        public static final int notification_bg_normal = 2131100125;
        public static final int notification_bg_normal_pressed = 2131100126;
        public static final int notification_icon_background = 2131100127;
        public static final int notification_template_icon_bg = 2131100128;
        public static final int notification_template_icon_low_bg = 2131100129;
        public static final int notification_tile_bg = 2131100130;
        public static final int notify_panel_notification_icon_bg = 2131100131;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034211;
        public static final int compat_button_inset_vertical_material = 2131034212;
        public static final int compat_button_padding_horizontal_material = 2131034213;
        public static final int compat_button_padding_vertical_material = 2131034214;
        public static final int compat_control_corner_material = 2131034215;
        public static final int notification_action_icon_size = 2131034340;
        public static final int notification_action_text_size = 2131034341;
        public static final int notification_big_circle_margin = 2131034342;
        public static final int notification_content_margin_start = 2131034343;
        public static final int notification_large_icon_height = 2131034344;
        public static final int notification_large_icon_width = 2131034345;
        public static final int notification_main_column_padding_top = 2131034346;
        public static final int notification_media_narrow_margin = 2131034347;
        public static final int notification_right_icon_size = 2131034348;
        public static final int notification_right_side_padding_top = 2131034349;
        public static final int notification_small_icon_background_padding = 2131034350;
        public static final int notification_small_icon_size_as_large = 2131034351;
        public static final int notification_subtext_size = 2131034352;
        public static final int notification_top_pad = 2131034353;
        public static final int notification_top_pad_large_text = 2131034354;

        private dimen() {
        }
    }

    public static final class color {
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
        public static final int common_google_signin_btn_tint = 2130968645;
        public static final int notification_action_color_filter = 2130968678;
        public static final int notification_icon_bg_color = 2130968679;
        public static final int notification_material_background_media_default_color = 2130968680;
        public static final int primary_text_default_material_dark = 2130968685;
        public static final int ripple_material_light = 2130968690;
        public static final int secondary_text_default_material_dark = 2130968691;
        public static final int secondary_text_default_material_light = 2130968692;

        private color() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;

        private bool() {
        }
    }

    public static final class attr {
        public static final int buttonSize = 2130837575;
        public static final int circleCrop = 2130837589;
        public static final int colorScheme = 2130837604;
        public static final int font = 2130837661;
        public static final int fontProviderAuthority = 2130837663;
        public static final int fontProviderCerts = 2130837664;
        public static final int fontProviderFetchStrategy = 2130837665;
        public static final int fontProviderFetchTimeout = 2130837666;
        public static final int fontProviderPackage = 2130837667;
        public static final int fontProviderQuery = 2130837668;
        public static final int fontStyle = 2130837669;
        public static final int fontWeight = 2130837671;
        public static final int imageAspectRatio = 2130837682;
        public static final int imageAspectRatioAdjust = 2130837683;
        public static final int scopeUris = 2130837744;

        private attr() {
        }
    }
}

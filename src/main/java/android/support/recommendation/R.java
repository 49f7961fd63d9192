package android.support.recommendation;

public final class R {
    public static final class attr {
        public static final int font = 2130968805;
        public static final int fontProviderAuthority = 2130968807;
        public static final int fontProviderCerts = 2130968808;
        public static final int fontProviderFetchStrategy = 2130968809;
        public static final int fontProviderFetchTimeout = 2130968810;
        public static final int fontProviderPackage = 2130968811;
        public static final int fontProviderQuery = 2130968812;
        public static final int fontStyle = 2130968813;
        public static final int fontWeight = 2130968814;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099819;
        public static final int notification_icon_bg_color = 2131099820;
        public static final int notification_material_background_media_default_color = 2131099821;
        public static final int primary_text_default_material_dark = 2131099835;
        public static final int ripple_material_light = 2131099841;
        public static final int secondary_text_default_material_dark = 2131099846;
        public static final int secondary_text_default_material_light = 2131099847;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165266;
        public static final int compat_button_inset_vertical_material = 2131165267;
        public static final int compat_button_padding_horizontal_material = 2131165268;
        public static final int compat_button_padding_vertical_material = 2131165269;
        public static final int compat_control_corner_material = 2131165270;
        public static final int notification_action_icon_size = 2131165596;
        public static final int notification_action_text_size = 2131165597;
        public static final int notification_big_circle_margin = 2131165598;
        public static final int notification_content_margin_start = 2131165599;
        public static final int notification_large_icon_height = 2131165600;
        public static final int notification_large_icon_width = 2131165601;
        public static final int notification_main_column_padding_top = 2131165602;
        public static final int notification_media_narrow_margin = 2131165603;
        public static final int notification_right_icon_size = 2131165604;
        public static final int notification_right_side_padding_top = 2131165605;
        public static final int notification_small_icon_background_padding = 2131165606;
        public static final int notification_small_icon_size_as_large = 2131165607;
        public static final int notification_subtext_size = 2131165608;
        public static final int notification_top_pad = 2131165609;
        public static final int notification_top_pad_large_text = 2131165610;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231203;
        public static final int notification_bg = 2131231204;
        public static final int notification_bg_low = 2131231205;
        public static final int notification_bg_low_normal = 2131231206;
        public static final int notification_bg_low_pressed = 2131231207;
        public static final int notification_bg_normal = 2131231208;
        public static final int notification_bg_normal_pressed = 2131231209;
        public static final int notification_icon_background = 2131231210;
        public static final int notification_template_icon_bg = 2131231211;
        public static final int notification_template_icon_low_bg = 2131231212;
        public static final int notification_tile_bg = 2131231213;
        public static final int notify_panel_notification_icon_bg = 2131231214;
    }

    public static final class id {
        public static final int action0 = 2131361805;
        public static final int action_container = 2131361814;
        public static final int action_divider = 2131361816;
        public static final int action_image = 2131361820;
        public static final int action_text = 2131361828;
        public static final int actions = 2131361829;
        public static final int async = 2131361842;
        public static final int blocking = 2131361855;
        public static final int cancel_action = 2131361877;
        public static final int chronometer = 2131361892;
        public static final int end_padder = 2131361944;
        public static final int forever = 2131361960;
        public static final int icon = 2131361997;
        public static final int icon_group = 2131361999;
        public static final int info = 2131362006;
        public static final int italic = 2131362012;
        public static final int line1 = 2131362050;
        public static final int line3 = 2131362051;
        public static final int media_actions = 2131362077;
        public static final int normal = 2131362116;
        public static final int notification_background = 2131362117;
        public static final int notification_main_column = 2131362118;
        public static final int notification_main_column_container = 2131362119;
        public static final int right_icon = 2131362163;
        public static final int right_side = 2131362164;
        public static final int status_bar_latest_event_content = 2131362228;
        public static final int text = 2131362236;
        public static final int text2 = 2131362237;
        public static final int time = 2131362248;
        public static final int title = 2131362249;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131427332;
        public static final int status_bar_notification_info_maxnum = 2131427376;
    }

    public static final class layout {
        public static final int notification_action = 2131558564;
        public static final int notification_action_tombstone = 2131558565;
        public static final int notification_media_action = 2131558566;
        public static final int notification_media_cancel_action = 2131558567;
        public static final int notification_template_big_media = 2131558568;
        public static final int notification_template_big_media_custom = 2131558569;
        public static final int notification_template_big_media_narrow = 2131558570;
        public static final int notification_template_big_media_narrow_custom = 2131558571;
        public static final int notification_template_custom_big = 2131558572;
        public static final int notification_template_icon_group = 2131558573;
        public static final int notification_template_lines_media = 2131558574;
        public static final int notification_template_media = 2131558575;
        public static final int notification_template_media_custom = 2131558576;
        public static final int notification_template_part_chronometer = 2131558577;
        public static final int notification_template_part_time = 2131558578;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131820819;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886413;
        public static final int TextAppearance_Compat_Notification_Info = 2131886414;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131886415;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886416;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886417;
        public static final int TextAppearance_Compat_Notification_Media = 2131886418;
        public static final int TextAppearance_Compat_Notification_Time = 2131886419;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131886420;
        public static final int TextAppearance_Compat_Notification_Title = 2131886421;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131886422;
        public static final int Widget_Compat_NotificationActionContainer = 2131886591;
        public static final int Widget_Compat_NotificationActionText = 2131886592;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = new int[]{R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}

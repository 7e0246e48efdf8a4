package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha;
        public static int font;
        public static int fontProviderAuthority;
        public static int fontProviderCerts;
        public static int fontProviderFetchStrategy;
        public static int fontProviderFetchTimeout;
        public static int fontProviderPackage;
        public static int fontProviderQuery;
        public static int fontStyle;
        public static int fontVariationSettings;
        public static int fontWeight;
        public static int ttcIndex;

        private attr() {}
        static {
            alpha = 0x7f040027;
            font = 0x7f04007e;
            fontProviderAuthority = 0x7f040080;
            fontProviderCerts = 0x7f040081;
            fontProviderFetchStrategy = 0x7f040083;
            fontProviderFetchTimeout = 0x7f040084;
            fontProviderPackage = 0x7f040085;
            fontProviderQuery = 0x7f040086;
            fontStyle = 0x7f040088;
            fontVariationSettings = 0x7f040089;
            fontWeight = 0x7f04008a;
            ttcIndex = 0x7f040115;
        }
    }

    public static final class color {
        public static int notification_action_color_filter;
        public static int notification_icon_bg_color;
        public static int ripple_material_light;
        public static int secondary_text_default_material_light;

        private color() {}
        static {
            notification_action_color_filter = 0x7f06004f;
            notification_icon_bg_color = 0x7f060050;
            ripple_material_light = 0x7f06005a;
            secondary_text_default_material_light = 0x7f06005c;
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material;
        public static int compat_button_inset_vertical_material;
        public static int compat_button_padding_horizontal_material;
        public static int compat_button_padding_vertical_material;
        public static int compat_control_corner_material;
        public static int compat_notification_large_icon_max_height;
        public static int compat_notification_large_icon_max_width;
        public static int notification_action_icon_size;
        public static int notification_action_text_size;
        public static int notification_big_circle_margin;
        public static int notification_content_margin_start;
        public static int notification_large_icon_height;
        public static int notification_large_icon_width;
        public static int notification_main_column_padding_top;
        public static int notification_media_narrow_margin;
        public static int notification_right_icon_size;
        public static int notification_right_side_padding_top;
        public static int notification_small_icon_background_padding;
        public static int notification_small_icon_size_as_large;
        public static int notification_subtext_size;
        public static int notification_top_pad;
        public static int notification_top_pad_large_text;

        private dimen() {}
        static {
            compat_button_inset_horizontal_material = 0x7f07004e;
            compat_button_inset_vertical_material = 0x7f07004f;
            compat_button_padding_horizontal_material = 0x7f070050;
            compat_button_padding_vertical_material = 0x7f070051;
            compat_control_corner_material = 0x7f070052;
            compat_notification_large_icon_max_height = 0x7f070053;
            compat_notification_large_icon_max_width = 0x7f070054;
            notification_action_icon_size = 0x7f07005f;
            notification_action_text_size = 0x7f070060;
            notification_big_circle_margin = 0x7f070061;
            notification_content_margin_start = 0x7f070062;
            notification_large_icon_height = 0x7f070063;
            notification_large_icon_width = 0x7f070064;
            notification_main_column_padding_top = 0x7f070065;
            notification_media_narrow_margin = 0x7f070066;
            notification_right_icon_size = 0x7f070067;
            notification_right_side_padding_top = 0x7f070068;
            notification_small_icon_background_padding = 0x7f070069;
            notification_small_icon_size_as_large = 0x7f07006a;
            notification_subtext_size = 0x7f07006b;
            notification_top_pad = 0x7f07006c;
            notification_top_pad_large_text = 0x7f07006d;
        }
    }

    public static final class drawable {
        public static int notification_action_background;
        public static int notification_bg;
        public static int notification_bg_low;
        public static int notification_bg_low_normal;
        public static int notification_bg_low_pressed;
        public static int notification_bg_normal;
        public static int notification_bg_normal_pressed;
        public static int notification_icon_background;
        public static int notification_template_icon_bg;
        public static int notification_template_icon_low_bg;
        public static int notification_tile_bg;
        public static int notify_panel_notification_icon_bg;

        private drawable() {}
        static {
            notification_action_background = 0x7f080083;
            notification_bg = 0x7f080084;
            notification_bg_low = 0x7f080085;
            notification_bg_low_normal = 0x7f080086;
            notification_bg_low_pressed = 0x7f080087;
            notification_bg_normal = 0x7f080088;
            notification_bg_normal_pressed = 0x7f080089;
            notification_icon_background = 0x7f08008a;
            notification_template_icon_bg = 0x7f08008c;
            notification_template_icon_low_bg = 0x7f08008d;
            notification_tile_bg = 0x7f08008e;
            notify_panel_notification_icon_bg = 0x7f08008f;
        }
    }

    public static final class id {
        public static int action_container;
        public static int action_divider;
        public static int action_image;
        public static int action_text;
        public static int actions;
        public static int async;
        public static int blocking;
        public static int chronometer;
        public static int forever;
        public static int icon;
        public static int icon_group;
        public static int info;
        public static int italic;
        public static int line1;
        public static int line3;
        public static int normal;
        public static int notification_background;
        public static int notification_main_column;
        public static int notification_main_column_container;
        public static int right_icon;
        public static int right_side;
        public static int tag_transition_group;
        public static int tag_unhandled_key_event_manager;
        public static int tag_unhandled_key_listeners;
        public static int text;
        public static int text2;
        public static int time;
        public static int title;

        private id() {}
        static {
            action_container = 0x7f09002e;
            action_divider = 0x7f090030;
            action_image = 0x7f090031;
            action_text = 0x7f090037;
            actions = 0x7f090038;
            async = 0x7f090040;
            blocking = 0x7f090043;
            chronometer = 0x7f090049;
            forever = 0x7f09005d;
            icon = 0x7f090063;
            icon_group = 0x7f090064;
            info = 0x7f090068;
            italic = 0x7f090069;
            line1 = 0x7f09006b;
            line3 = 0x7f09006c;
            normal = 0x7f090074;
            notification_background = 0x7f090075;
            notification_main_column = 0x7f090076;
            notification_main_column_container = 0x7f090077;
            right_icon = 0x7f09007e;
            right_side = 0x7f09007f;
            tag_transition_group = 0x7f0900a6;
            tag_unhandled_key_event_manager = 0x7f0900a7;
            tag_unhandled_key_listeners = 0x7f0900a8;
            text = 0x7f0900aa;
            text2 = 0x7f0900ab;
            time = 0x7f0900ae;
            title = 0x7f0900af;
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum;

        private integer() {}
        static {
            status_bar_notification_info_maxnum = 0x7f0a0005;
        }
    }

    public static final class layout {
        public static int notification_action;
        public static int notification_action_tombstone;
        public static int notification_template_custom_big;
        public static int notification_template_icon_group;
        public static int notification_template_part_chronometer;
        public static int notification_template_part_time;

        private layout() {}
        static {
            notification_action = 0x7f0c0020;
            notification_action_tombstone = 0x7f0c0021;
            notification_template_custom_big = 0x7f0c0022;
            notification_template_icon_group = 0x7f0c0023;
            notification_template_part_chronometer = 0x7f0c0024;
            notification_template_part_time = 0x7f0c0025;
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow;

        private string() {}
        static {
            status_bar_notification_info_overflow = 0x7f0e0044;
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification;
        public static int TextAppearance_Compat_Notification_Info;
        public static int TextAppearance_Compat_Notification_Line2;
        public static int TextAppearance_Compat_Notification_Time;
        public static int TextAppearance_Compat_Notification_Title;
        public static int Widget_Compat_NotificationActionContainer;
        public static int Widget_Compat_NotificationActionText;

        private style() {}
        static {
            TextAppearance_Compat_Notification = 0x7f0f00ed;
            TextAppearance_Compat_Notification_Info = 0x7f0f00ee;
            TextAppearance_Compat_Notification_Line2 = 0x7f0f00ef;
            TextAppearance_Compat_Notification_Time = 0x7f0f00f0;
            TextAppearance_Compat_Notification_Title = 0x7f0f00f1;
            Widget_Compat_NotificationActionContainer = 0x7f0f015e;
            Widget_Compat_NotificationActionText = 0x7f0f015f;
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar;
        public static int[] ColorStateListItem;
        public static int ColorStateListItem_alpha;
        public static int ColorStateListItem_lStar;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFallbackQuery;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int FontFamily_fontProviderSystemFontFamily;
        public static int[] FontFamily;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_ttcIndex;
        public static int[] FontFamilyFont;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;
        public static int[] GradientColorItem;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_type;
        public static int[] GradientColor;

        private styleable() {}
        static {
            ColorStateListItem_alpha = 0x00000003;
            ColorStateListItem_android_alpha = 0x00000001;
            ColorStateListItem_android_color = 0x00000000;
            ColorStateListItem_android_lStar = 0x00000002;
            ColorStateListItem_lStar = 0x00000004;
            int[] colorStateListItemAttrs = {0x010101a5, 0x0101031f, 0x01010647, 0x7f040027, 0x7f04009c};
            ColorStateListItem = colorStateListItemAttrs;
            FontFamily_fontProviderAuthority = 0x00000000;
            FontFamily_fontProviderCerts = 0x00000001;
            FontFamily_fontProviderFallbackQuery = 0x00000002;
            FontFamily_fontProviderFetchStrategy = 0x00000003;
            FontFamily_fontProviderFetchTimeout = 0x00000004;
            FontFamily_fontProviderPackage = 0x00000005;
            FontFamily_fontProviderQuery = 0x00000006;
            FontFamily_fontProviderSystemFontFamily = 0x00000007;
            int[] fontFamilyAttrs = {0x7f040080, 0x7f040081, 0x7f040082, 0x7f040083, 0x7f040084, 0x7f040085, 0x7f040086, 0x7f040087};
            FontFamily = fontFamilyAttrs;
            FontFamilyFont_android_font = 0x00000000;
            FontFamilyFont_android_fontStyle = 0x00000002;
            FontFamilyFont_android_fontVariationSettings = 0x00000004;
            FontFamilyFont_android_fontWeight = 0x00000001;
            FontFamilyFont_android_ttcIndex = 0x00000003;
            FontFamilyFont_font = 0x00000005;
            FontFamilyFont_fontStyle = 0x00000006;
            FontFamilyFont_fontVariationSettings = 0x00000007;
            FontFamilyFont_fontWeight = 0x00000008;
            FontFamilyFont_ttcIndex = 0x00000009;
            int[] fontFamilyFontAttrs = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f04007e, 0x7f040088, 0x7f040089, 0x7f04008a, 0x7f040115};
            FontFamilyFont = fontFamilyFontAttrs;
            GradientColor_android_centerColor = 0x00000007;
            GradientColor_android_centerX = 0x00000003;
            GradientColor_android_centerY = 0x00000004;
            GradientColor_android_endColor = 0x00000001;
            GradientColor_android_endX = 0x0000000a;
            GradientColor_android_endY = 0x0000000b;
            GradientColor_android_gradientRadius = 0x00000005;
            GradientColor_android_startColor = 0x00000000;
            GradientColor_android_startX = 0x00000008;
            GradientColor_android_startY = 0x00000009;
            GradientColor_android_tileMode = 0x00000006;
            GradientColor_android_type = 0x00000002;
            int[] gradientColorAttrs = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
            GradientColor = gradientColorAttrs;
            GradientColorItem_android_color = 0x00000000;
            GradientColorItem_android_offset = 0x00000001;
            int[] gradientColorItemAttrs = {0x010101a5, 0x01010514};
            GradientColorItem = gradientColorItemAttrs;
        }
    }
}

package com.caltato.permissionoverlay;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int Black = 0x7f060000;
        public static final int Grey = 0x7f060004;
        public static final int White = 0x7f060008;
        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f07004b;
        public static final int activity_vertical_margin = 0x7f07004c;
        private dimen() {
        }
    }

    public static final class drawable {
        public static final int button_shadow_bg_white = 0x7f080083;
        public static final int check_on = 0x7f080086;
        public static final int ic_launcher = 0x7f08042a;
        public static final int icon_setting_close = 0x7f080478;
        private drawable() {
        }
    }

    public static final class id {
        public static final int CustomToastImage = 0x7f090002;
        public static final int CustomToastText = 0x7f090003;
        public static final int LinearLayout1 = 0x7f090010;
        public static final int guide_popup_close = 0x7f09011d;
        public static final int guide_popup_message = 0x7f09011e;
        public static final int linearLayout1 = 0x7f090165;
        public static final int toast_layout_root = 0x7f0902b1;
        private id() {
        }
    }

    public static final class layout {
        public static final int activity_permission_overlay = 0x7f0c001c;
        public static final int custom_toast = 0x7f0c0032;
        public static final int guide_popup = 0x7f0c0056;
        private layout() {
        }
    }

    public static final class string {
        public static final int permission_close = 0x7f0f0199;
        public static final int permission_confirm = 0x7f0f019a;
        public static final int permission_setting = 0x7f0f019b;
        public static final int popup_message = 0x7f0f019d;
        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f100007;
        public static final int Theme_Transparent = 0x7f100195;
        private style() {
        }
    }
}

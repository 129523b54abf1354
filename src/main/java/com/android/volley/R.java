package com.android.volley;

public final class R {
    public static final class dimen {
        public static final int photo_crop_stroke_width = 2131230812;
        public static final int photo_crop_width = 2131230813;
        public static final int photo_preview_size = 2131230814;
    }
    public static final class color {
        public static final int photo_crop_dim_color = 2131558491;
        public static final int photo_crop_highlight_color = 2131558492;
        public static final int solid_black = 2131558531;
    }
    public static final class string {
        public static final int auth_failed = 2131165240;
        public static final int generic_error = 2131165262;
        public static final int generic_server_down = 2131165263;
        public static final int generic_server_timeout = 2131165264;
        public static final int no_internet = 2131165270;
        public static final int no_network_connection = 2131165271;
        public static final int parsing_failed = 2131165272;
    }
}

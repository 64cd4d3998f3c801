package com.bytedance.hades.tgrp;

public final class R {

    public static final class color {
        public static final int download_notification_material_background_color = 0x7f05005b;
        public static final int download_notification_title_color = 0x7f05005c;

        private color() {}
    }

    public static final class drawable {
        public static final int download_action_new_bg = 0x7f07008c;
        public static final int download_progress_bar_horizontal_new = 0x7f07008d;

        private drawable() {}
    }

    public static final class id {
        public static final int download_action = 0x7f080070;
        public static final int download_desc = 0x7f080071;
        public static final int download_icon = 0x7f080072;
        public static final int download_progress_new = 0x7f080073;
        public static final int download_result = 0x7f080074;
        public static final int download_root = 0x7f080075;
        public static final int download_size = 0x7f080076;
        public static final int download_status = 0x7f080077;
        public static final int download_text = 0x7f080078;

        private id() {}
    }

    public static final class layout {
        public static final int download_notification_layout = 0x7f0b0025;

        private layout() {}
    }

    public static final class string {
        public static final int download_notification_complete = 0x7f0e0050;
        public static final int download_notification_downloading = 0x7f0e0051;
        public static final int download_notification_failed = 0x7f0e0052;
        public static final int download_notification_paused = 0x7f0e0053;
        public static final int download_notification_resume = 0x7f0e0054;

        private string() {}
    }

    public static final class style {
        public static final int download_style_notification_text = 0x7f0f0172;
        public static final int download_style_notification_title = 0x7f0f0173;
        public static final int download_style_progress_bar_new = 0x7f0f0174;

        private style() {}
    }

    private R() {}
}

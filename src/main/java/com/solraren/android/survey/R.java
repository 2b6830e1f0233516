package com.solraren.android.survey;

public final class R {
    private R() {
    }

    public static final class anim {

        public static int solraren_slide_in_bottom = 2130771998;

        public static int solraren_slide_out_bottom = 2130771999;

        private anim() {
        }
    }

    public static final class drawable {

        public static int solraren_survey_root_background = 2131230913;

        public static int solraren_webview_rounded_background = 2131230915;

        private drawable() {
        }
    }

    public static final class id {

        public static int survey_frame_layout = 2131363137;

        public static int survey_webview = 2131363138;

        private id() {
        }
    }

    public static final class layout {

        public static int solraren_survey_bottom_sheet = 2131558459;

        private layout() {
        }
    }
}

package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {

        public static int fastScrollEnabled = 2130969187;

        public static int fastScrollHorizontalThumbDrawable = 2130969188;

        public static int fastScrollHorizontalTrackDrawable = 2130969189;

        public static int fastScrollVerticalThumbDrawable = 2130969190;

        public static int fastScrollVerticalTrackDrawable = 2130969191;

        public static int layoutManager = 2130969399;

        public static int recyclerViewStyle = 2130969764;

        public static int reverseLayout = 2130969778;

        public static int spanCount = 2130969909;

        public static int stackFromEnd = 2130969924;

        private attr() {
        }
    }

    public static final class dimen {

        public static int fastscroll_default_thickness = 2131165490;

        public static int fastscroll_margin = 2131165491;

        public static int fastscroll_minimum_range = 2131165492;

        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165524;

        public static int item_touch_helper_swipe_escape_max_velocity = 2131165525;

        public static int item_touch_helper_swipe_escape_velocity = 2131165526;

        private dimen() {
        }
    }

    public static final class id {

        public static int item_touch_helper_previous_elevation = 2131362580;

        private id() {
        }
    }

    public static final class styleable {

        public static int RecyclerView_android_clipToPadding = 1;

        public static int RecyclerView_android_descendantFocusability = 2;

        public static int RecyclerView_android_orientation = 0;

        public static int RecyclerView_fastScrollEnabled = 3;

        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

        public static int RecyclerView_layoutManager = 8;

        public static int RecyclerView_reverseLayout = 9;

        public static int RecyclerView_spanCount = 10;

        public static int RecyclerView_stackFromEnd = 11;

        public static int[] RecyclerView = {
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                2130969187,
                2130969188,
                2130969189,
                2130969190,
                2130969191,
                2130969399,
                2130969778,
                2130969909,
                2130969924
        };

        private styleable() {
        }
    }
}

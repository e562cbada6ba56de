package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {

        public static int fastScrollEnabled = 0x7f030083;
        public static int fastScrollHorizontalThumbDrawable = 0x7f030084;
        public static int fastScrollHorizontalTrackDrawable = 0x7f030085;
        public static int fastScrollVerticalThumbDrawable = 0x7f030086;
        public static int fastScrollVerticalTrackDrawable = 0x7f030087;
        public static int layoutManager = 0x7f0300a9;
        public static int recyclerViewStyle = 0x7f0300da;
        public static int reverseLayout = 0x7f0300db;
        public static int spanCount = 0x7f0300e9;
        public static int stackFromEnd = 0x7f0300ef;
        private attr() {}
    }

    public static final class dimen {

        public static int fastscroll_default_thickness = 0x7f06005c;
        public static int fastscroll_margin = 0x7f06005d;
        public static int fastscroll_minimum_range = 0x7f06005e;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f060071;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f060072;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f060073;
        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f08018d;
        private id() {}
    }

    public static final class styleable {
        public static int[] RecyclerView;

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

        static {
            RecyclerView = new int[] {
                    0x010100c4, 0x010100eb, 0x010100f1, 0x7f030083,
                    0x7f030084, 0x7f030085, 0x7f030086, 0x7f030087,
                    0x7f0300a9, 0x7f0300db, 0x7f0300e9, 0x7f0300ef
            };
        }

        private styleable() {}
    }
}

package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int keylines = 0x7f040171;
        public static final int statusBarBackground = 0x7f04027d;
        public static final int coordinatorLayoutStyle = 0x7f0400e4;
        public static final int layout_anchor = 0x7f040178;
        public static final int layout_anchorGravity = 0x7f040179;
        public static final int layout_behavior = 0x7f04017b;
        public static final int layout_dodgeInsetEdges = 0x7f0401aa;
        public static final int layout_insetEdge = 0x7f0401b5;
        public static final int layout_keyline = 0x7f0401b6;
        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 0x7f0a00be;
        public static final int end = 0x7f0a0150;
        public static final int left = 0x7f0a01df;
        public static final int none = 0x7f0a0218;
        public static final int right = 0x7f0a025c;
        public static final int start = 0x7f0a029b;
        public static final int top = 0x7f0a0306;
        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 0x7f1301df;
        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = {0x7f040171, 0x7f04027d};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {0x010100b3, 0x7f040178, 0x7f040179, 0x7f04017b, 0x7f0401aa, 0x7f0401b5, 0x7f0401b6};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        private styleable() {
        }
    }
}

package androidx.test.espresso.core;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int view_tree_lifecycle_owner = 2131231324;

        private id() {
        }
    }

    public static final class style {
        public static final int WhiteBackgroundDialogTheme = 2131886860;
        public static final int WhiteBackgroundTheme = 2131886861;

        private style() {
        }
    }
}

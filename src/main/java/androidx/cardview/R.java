package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130968698;
        public static final int cardCornerRadius = 2130968699;
        public static final int cardElevation = 2130968700;
        public static final int cardMaxElevation = 2130968702;
        public static final int cardPreventCornerOverlap = 2130968703;
        public static final int cardUseCompatPadding = 2130968704;
        public static final int cardViewStyle = 2130968705;
        public static final int contentPadding = 2130968796;
        public static final int contentPaddingBottom = 2130968797;
        public static final int contentPaddingLeft = 2130968799;
        public static final int contentPaddingRight = 2130968800;
        public static final int contentPaddingTop = 2130968802;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2131099690;
        public static final int cardview_light_background = 2131099691;
        public static final int cardview_shadow_end_color = 2131099692;
        public static final int cardview_shadow_start_color = 2131099693;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165264;
        public static final int cardview_default_elevation = 2131165265;
        public static final int cardview_default_radius = 2131165266;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131820557;
        public static final int CardView = 2131820770;
        public static final int CardView_Dark = 2131820771;
        public static final int CardView_Light = 2131820772;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView;

        private styleable() {
        }

        static {
            int[] cardViewAttrs = new int[13];
            cardViewAttrs[0] = 16843071;
            cardViewAttrs[1] = 16843072;
            cardViewAttrs[2] = 2130968698;
            cardViewAttrs[3] = 2130968699;
            cardViewAttrs[4] = 2130968700;
            cardViewAttrs[5] = 2130968702;
            cardViewAttrs[6] = 2130968703;
            cardViewAttrs[7] = 2130968704;
            cardViewAttrs[8] = 2130968796;
            cardViewAttrs[9] = 2130968797;
            cardViewAttrs[10] = 2130968799;
            cardViewAttrs[11] = 2130968800;
            cardViewAttrs[12] = 2130968802;
            CardView = cardViewAttrs;
        }
    }
}

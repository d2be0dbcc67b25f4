package com.dorreto.shvets;

/**
 * Attribute sets of the app's custom views, for obtainStyledAttributes.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** adjust (0), heightRatio (1), ratioTarget (2), widthRatio (3). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

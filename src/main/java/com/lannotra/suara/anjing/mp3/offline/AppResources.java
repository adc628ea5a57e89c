package com.lannotra.suara.anjing.mp3.offline;

/**
 * Resource arrays that views read their attributes through.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleable {
        /**
         * Indices: 0 adjust (flags: 1 height, 2 width), 1 heightRatio, 2 parentId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}

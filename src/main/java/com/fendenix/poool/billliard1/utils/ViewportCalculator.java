/*
 * Fits a fixed 800x480 virtual layout (480x800 in portrait) into the given size by one uniform
 * scale. The layout is centred along the axis with spare room, and the result is returned as a
 * ViewportInfo.
 */
package com.fendenix.poool.billliard1.utils;

public class ViewportCalculator {

    // Fits an 800x480 (landscape) or 480x800 (portrait) layout into the given size, centered.
    public static ViewportInfo computeViewport(float width, float height) {

        ViewportInfo viewportInfo = null;
        GameConfig.Orientation orientation = null;
        // A square size counts as portrait.
        if (width > height) {
            orientation = GameConfig.Orientation.LANDSCAPE;
        } else {
            orientation = GameConfig.Orientation.PORTRAIT;
        }

        if (orientation == GameConfig.Orientation.LANDSCAPE) {

            // 1.6666666 is 800/480. Example: 2000x1080 is wider, so ratio 2.25 gives a layout 1800
            // wide and xOffset 100. 1280x800 scales by width instead: ratio 1.6, a layout 768
            // high, yOffset 16.
            if (width / height > 1.6666666f) {

                float ratio = height / 480f;
                float xOffset = (width - ratio * 800f) / 2;
                float yOffset = 0f;
                viewportInfo = new ViewportInfo((int) xOffset, (int) yOffset,
                        ratio, orientation);

            } else {

                float ratio = width / 800f;
                float xOffset = 0f;
                float yOffset = (height - ratio * 480f) / 2;
                viewportInfo = new ViewportInfo((int) xOffset, (int) yOffset,
                        ratio, orientation);

            }

        }

        if (orientation == GameConfig.Orientation.PORTRAIT) {

            // 0.6 is 480/800. Example: 1080x1920 is taller (0.5625), so ratio 2.25 gives a layout
            // 1800 high and yOffset 60.
            if (width / height > 0.6f) {

                float ratio = height / 800f;
                float xOffset = (width - ratio * 480f) / 2;
                float yOffset = 0f;
                viewportInfo = new ViewportInfo((int) xOffset, (int) yOffset,
                        ratio, orientation);

            } else {

                float ratio = width / 480f;
                float xOffset = 0f;
                float yOffset = (height - ratio * 800f) / 2;
                viewportInfo = new ViewportInfo((int) xOffset, (int) yOffset,
                        ratio, orientation);

            }

        }

        return viewportInfo;

    }

}

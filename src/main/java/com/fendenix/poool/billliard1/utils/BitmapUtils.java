/*
 * Loads drawable resources at a target size in two decode passes and also classifies the screen.
 * readBounds reads only the image dimensions, and calculateSampleSize turns them and the target
 * into a subsample factor. decodeResource then decodes a reduced image, and scaleBitmap stretches
 * it to the exact target and recycles the intermediate. The screen helpers read
 * Configuration.screenLayout or the display metrics from App.getContext().
 */
package com.fendenix.poool.billliard1.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

public class BitmapUtils {

    public static Bitmap loadScaledBitmap(Resources resources, int resourceId,
            float scale) {

        return loadScaledBitmap(resources, resourceId, scale, scale);

    }

    public static Bitmap loadScaledBitmap(final Resources resources,
            final int resourceId, float widthScale, float heightScale) {

        BitmapFactory.Options options = readBounds(resources, resourceId);

        int width = options.outWidth;
        int height = options.outHeight;

        // The scale factors apply to the raw pixel size and truncate, e.g. 400x300 at 0.5 gives a
        // 200x150 target.
        width = (int) (width * widthScale);
        height = (int) (height * heightScale);

        // The options still hold outWidth and outHeight from the bounds pass, which
        // calculateSampleSize reads.
        options.inSampleSize = calculateSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds is cleared first; otherwise this call would return no pixels and
        // scaleBitmap would fail on a null bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);

        // The decoded bitmap may be recycled inside scaleBitmap, so only the returned reference
        // may be used.
        bitmap = scaleBitmap(bitmap, width, height);

        return bitmap;

    }

    /**
     * Unlike the scale-based loadScaledBitmap, the width and height are absolute pixel targets,
     * and the aspect ratio is not kept.
     */
    public static Bitmap loadBitmapFitted(final Resources resources,
            final int resourceId, float width, float height) {

        BitmapFactory.Options options = readBounds(resources, resourceId);

        // Here the target sizes are passed straight through, with no multiplication by a scale.
        options.inSampleSize = calculateSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);

        bitmap = scaleBitmap(bitmap, width, height);

        return bitmap;
    }

    private static BitmapFactory.Options readBounds(final Resources resources,
            final int resourceId) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;

        options.inInputShareable = true;
        options.inPurgeable = true;

        // In bounds mode the call returns no bitmap and only fills outWidth and outHeight in the
        // options.
        BitmapFactory.decodeResource(resources, resourceId, options);

        return options;
    }

    /**
     * Stretches the bitmap to exactly ceil(targetWidth) x ceil(targetHeight), e.g. 199.2 becomes
     * 200.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, float targetWidth,
            float targetHeight) {

        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        // Both axes scale on their own, so the aspect ratio follows the target and not the source.
        float xScale = (float) Math.ceil(targetWidth) / bitmapWidth;
        float yScale = (float) Math.ceil(targetHeight) / bitmapHeight;

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Resize the bitmap
        matrix.postScale(xScale, yScale);

        // With filtering on, the resize is smoothed rather than nearest-neighbour.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight,
                matrix, true);

        if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
            // createBitmap can hand back the source itself when nothing changes, so the source is
            // recycled only when it is a different object.
            if (!resizedBitmap.equals(bitmap)) {
                bitmap.recycle();
            }
            bitmap = resizedBitmap;
        }

        return bitmap;

    }

    private static int calculateSampleSize(BitmapFactory.Options options, float resizeWidth,
            float resizeHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 1600x1200 image with a 400x300 target gives ratios 4 and 4, a minimum of 4,
        // and 2 after halving. The image then decodes at 800x600 and is scaled down to 400x300.
        if (height > resizeHeight || width > resizeWidth) {
            int heightRatio = (int) Math.floor(height / resizeHeight);
            int widthRatio = (int) Math.floor(width / resizeWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        // Subsample by about half the downscale ratio; the exact size is reached by scaling afterwards
        inSampleSize = Math.max(1, inSampleSize / 2);
        return inSampleSize;
    }

    public static boolean isSmallScreen() {

        boolean isSmall = false;
        try {

            int screenLayout = App.getContext().getResources().getConfiguration().screenLayout;
            // An undefined size class counts as small; any failure while reading the configuration
            // leaves the result false.
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_UNDEFINED || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_SMALL) {
                isSmall = true;
            }

        } catch (Throwable ignore) {}

        return isSmall;

    }

    public static boolean isShortScreen(boolean landscape) {

        final DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
        // Converts the pixel height to dp, e.g. 720 px at density 2 gives 360 dp, which is under
        // the 400 limit.
        final double heightDp = dm.heightPixels / dm.density;
        // True only in landscape, on a screen under 400 dp high that isLargeScreen does not report
        // as large.
        return (heightDp < 400 && !BitmapUtils.isLargeScreen()) && landscape;

    }

    private static boolean isLargeScreen() {

        boolean isLarge = false;
        try {

            int screenLayout = App.getContext().getResources().getConfiguration().screenLayout;
            // 5 is a size value above XLARGE without a named constant
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    5) {
                isLarge = true;
            }

        } catch (Exception ignore) {}

        return isLarge;

    }

    public static boolean isXLargeScreen() {

        boolean isXLarge = false;
        try {

            int screenLayout = App.getContext().getResources().getConfiguration().screenLayout;
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    5) {
                isXLarge = true;
            }

        } catch (Exception ignore) {}

        return isXLarge;
    }

    public static int dpToPx(double dp, DisplayMetrics metrics) {

        // Scales by densityDpi over the 160 dpi baseline and truncates, e.g. 10 dp at 320 dpi
        // gives 20 px.
        return (int) ((double) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public static int dpToPx(double dp) {

        return dpToPx(dp, App.getContext().getResources().getDisplayMetrics());
    }

}

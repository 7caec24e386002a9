package imaging;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.Utility;

/**
 * Blurs a picture by scaling it down to an eighth and back up with filtering.
 */
public class ImageBlur {

    private static final int SCALE = 8;

    public static Bitmap blur(Context context, Bitmap source) {
        // Each side is at least 1 px, so small sources never give a zero size. For example,
        // 1000x600 goes down to 125x75 and back.
        int width = Math.max(1, source.getWidth() / SCALE);
        int height = Math.max(1, source.getHeight() / SCALE);
        // Filtering smooths the downscale, which is where the blur comes from.
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        return Utility.scaleBitmap(small, source.getWidth(), source.getHeight());
    }
}

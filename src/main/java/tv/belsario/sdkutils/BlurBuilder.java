package tv.belsario.sdkutils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs images: a copy scaled down to BITMAP_SCALE is box blurred across and then down. The
 * image passed in is left as it is, so it can be shown again unblurred.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 8;

    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

        Bitmap outputBitmap = Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        outputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, width, height, true);
        boxBlur(pixels, width, height, false);
        outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return outputBitmap;
    }

    // Each pixel becomes the average of the pixels within BLUR_RADIUS along a row or a column
    private static void boxBlur(int[] pixels, int width, int height, boolean alongRows) {
        int lines = alongRows ? height : width;
        int length = alongRows ? width : height;
        int step = alongRows ? 1 : width;
        int[] line = new int[length];

        for (int l = 0; l < lines; l++) {
            int start = alongRows ? l * width : l;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int color = line[k];
                    a += color >>> 24;
                    r += (color >> 16) & 0xFF;
                    g += (color >> 8) & 0xFF;
                    b += color & 0xFF;
                    count++;
                }
                pixels[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}

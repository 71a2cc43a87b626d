/*
 * Reads the source pixels into an int array and runs three passes over them. Each pass blurs the
 * rows into a scratch array, then blurs the columns back. The radius of each pass is a third of
 * the requested one. The final array is wrapped in a new ARGB_8888 bitmap kept in a field, so
 * returnBlurredImage gives null until process has run once. Each line keeps a running sum per
 * channel, so the cost per pixel does not grow with the radius.
 */
package com.torvotro.bookshelf.utils.blur;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap: {@link #process(int)} returns a blurred copy (the original is left as it is),
 * also kept as {@link #returnBlurredImage()}. Three box-blur passes approximate a Gaussian blur.
 */
public class StackBlurManager {

    private final Bitmap image;
    private Bitmap result;

    public StackBlurManager(Bitmap image) {
        this.image = image;
    }

    public Bitmap process(int radius) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        // Three passes of radius r spread about as far as one blur of 3r. For example, 10 gives 3,
        // any radius below 6 gives 1, and zero or negative input also gives 1.
        int r = Math.max(1, radius / 3);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, r, true);
            // The column pass writes back into pixels, so after every pass pixels holds the latest
            // result and the next pass reads it.
            boxBlur(tmp, pixels, w, h, r, false);
        }
        result = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return result;
    }

    public Bitmap returnBlurredImage() {
        return result;
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            // The channel sums never exceed (2r+1)*255, and count is always 2r+1, so each average
            // stays within 0..255.
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // This seeds the window for position 0; indices before the start clamp to 0, so the
            // edge pixel is counted several times.
            for (int i = -r; i <= r; i++) {
                int p = src[index(line, clamp(i, len), w, horizontal)];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < len; i++) {
                dst[index(line, i, w, horizontal)] = (int) ((a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count));
                // Slide the window by one: drop the pixel at i-r and add the one at i+r+1.
                // Clamping repeats the border pixel, e.g. r=1, len=4, i=3 drops index 2 and adds
                // clamp(5)=3.
                int out = src[index(line, clamp(i - r, len), w, horizontal)];
                int in = src[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Pixels are row-major. A horizontal line is a row with i as its column; a vertical line
        // swaps the two.
        return horizontal ? line * w + i : i * w + line;
    }
}

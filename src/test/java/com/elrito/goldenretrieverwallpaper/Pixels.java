package com.elrito.goldenretrieverwallpaper;

import android.graphics.Bitmap;

/** The placeholder art's colours, and how much of a picture shows one of them. */
final class Pixels {
    static final int MEADOW = 0xFF3C8D2F;
    static final int PARK = 0xFF2F6DB5;
    static final int SUNSET = 0xFFD9682B;
    static final int DOG = 0xFFDAA520;
    static final int BUTTERFLY = 0xFFD02090;
    static final int LEAF = 0xFF8B4513;

    /** The share of the rows from top to bottom (exclusive) that is exactly the colour. */
    static double share(Bitmap bitmap, int color, int top, int bottom) {
        int width = bitmap.getWidth();
        // bottom must not be below top, or the array size goes negative.
        int[] pixels = new int[width * (bottom - top)];
        bitmap.getPixels(pixels, 0, width, 0, top, width, bottom - top);
        int count = 0;
        for (int pixel : pixels) {
            if (pixel == color) {
                count++;
            }
        }
        // An empty range gives 0 / 0, which is NaN.
        return count / (double) pixels.length;
    }

    /** The middle between the first and the last column that show the colour. */
    static double middleColumn(Bitmap bitmap, int color) {
        int first = bitmap.getWidth();
        int last = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    first = Math.min(first, x);
                    last = x;
                    // Any match in a column is enough; last ends on the rightmost column with the
                    // colour.
                    break;
                }
            }
        }
        // With no match first stays at the width and last at -1, giving (width - 1) / 2.
        return (first + last) / 2.0;
    }

    static double share(Bitmap bitmap, int color) {
        return share(bitmap, color, 0, bitmap.getHeight());
    }
}

package com.library.pdf;

import android.graphics.Bitmap;

public class Utils {
    /**
     * True when every pixel has the colour of the first one, so nothing is drawn on the bitmap.
     */
    public static boolean isEmpty(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int[] row = new int[width];
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if (pixel != first) {
                    return false;
                }
            }
        }
        return true;
    }
}

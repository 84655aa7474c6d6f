// Stand-in for the PDFium binding, a native renderer that is not served here: Apache PDFBox does the work.
package com.library.pdfium.util;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

/*
 * Image view that carries one box's render parameters set from React props: file path, page size,
 * box origin and size in PDF points, scale, ids and visibility. PDFiumManager reads these getters
 * to render the box and calls setBitmap from its worker thread; getBitmap lets a caller request a
 * render at another scale.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.library.pdf.Box;

public class PdfBox extends Box {

    private String path;
    private float scale;
    private double pageWidth;
    private double pageHeight;
    private double top;
    private double left;
    private double boxWidth;
    private double boxHeight;
    private Bitmap bitmap;
    private int artId;
    private int pageId;
    private boolean visible;

    public PdfBox(Context context) {
        super(context);
    }

    /**
     * Expects a map with numeric width and height, the same fields setPageWidth and setPageHeight
     * write.
     */
    public void setPageSize(ReadableMap size) {
        this.pageWidth = size.getDouble("width");
        this.pageHeight = size.getDouble("height");
    }

    /**
     * Expects nested maps origin {x, y} and size {width, height}; x becomes the left edge and y
     * the top edge used as render offsets.
     */
    public void setCoordinates(ReadableMap coordinates) {
        ReadableMap origin = coordinates.getMap("origin");

        this.top = origin.getDouble("y");
        this.left = origin.getDouble("x");

        ReadableMap size = coordinates.getMap("size");

        this.boxWidth = size.getDouble("width");
        this.boxHeight = size.getDouble("height");
    }

    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setOrigY(double top) {
        this.top = top;
    }

    public void setOrigX(double left) {
        this.left = left;
    }

    public void setBoxWidth(double boxWidth) {
        this.boxWidth = boxWidth;
    }

    public void setBoxHeight(double boxHeight) {
        this.boxHeight = boxHeight;
    }

    /**
     * Clamped to at least 1, so a scale of 0.5 is stored as 1 and the render never drops below 150
     * dpi.
     */
    public void setScale(float scale) {
        this.scale = Math.max(scale, 1);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public float getScale() {
        return scale;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public double getOriginTop() {
        return top;
    }

    public double getOriginLeft() {
        return left;
    }

    public double getBoxWidth() {
        return boxWidth;
    }

    public double getBoxHeight() {
        return boxHeight;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Joins scale, page id and art id, e.g. scale 2, page 3, art 7 gives "2.0_3_7"; the path is
     * not part of it.
     */
    public String getKey() {
        return scale + "_" + pageId + "_" + artId;
    }

    @Override
    public String toString() {
        return "PdfBox{" +
                "path='" + path + '\'' +
                ", scale=" + scale +
                ", pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                ", top=" + top +
                ", left=" + left +
                ", boxWidth=" + boxWidth +
                ", boxHeight=" + boxHeight +
                ", artId=" + artId +
                ", pageId=" + pageId +
                ", skipEmpty='" + isSkipEmpty() + '\'' +
                '}';
    }

    /**
     * Two boxes are equal when their keys match, even if their paths or coordinates differ.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof PdfBox) {
            return this.getKey().equals((((PdfBox) obj).getKey()));
        }

        return false;
    }

    /**
     * Posted to the UI thread because PDFiumManager renders on its worker thread and the image is
     * set from the main thread.
     */
    public void setBitmap(final Bitmap bmp) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bmp);
            }
        });
    }

    /**
     * The int scale is widened to double, skips the clamp in setScale, and also refreshes the
     * document's access time through getDocument.
     */
    @Override
    public Bitmap getBitmap(int scale) {
        return PDFiumManager.getInstance(getContext()).getBitmap(this, scale);
    }

    /**
     * Read by addToList to choose between queuing a render and hiding the view.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }
}

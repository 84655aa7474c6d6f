package com.library.viewer;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;
import com.library.pdfium.util.Size;
import com.library.pdfium.util.SizeF;
import com.library.viewer.exception.PageRenderingException;
import com.library.viewer.util.FitPolicy;

/**
 * An open document with its page sizes, in points and fitted to the view. Calls into PdfiumCore
 * are synchronized, as the UI thread opens pages while the rendering thread draws them.
 */
public class PdfFile {
    private final PdfiumCore pdfiumCore;
    private final PdfDocument pdfDocument;
    private final FitPolicy fitPolicy;
    private final Size viewSize;
    private final Size[] pageSizes;

    public PdfFile(PdfiumCore pdfiumCore, PdfDocument pdfDocument, FitPolicy fitPolicy, Size viewSize) {
        this.pdfiumCore = pdfiumCore;
        this.pdfDocument = pdfDocument;
        this.fitPolicy = fitPolicy;
        this.viewSize = viewSize;
        pageSizes = new Size[pdfiumCore.getPageCount(pdfDocument)];
        for (int i = 0; i < pageSizes.length; i++) {
            pageSizes[i] = pdfiumCore.getPageSize(pdfDocument, i);
        }
    }

    public int getPagesCount() {
        return pageSizes.length;
    }

    public int getPageWidthPoint(int page) {
        return pageSizes[page].getWidth();
    }

    public int getPageHeightPoint(int page) {
        return pageSizes[page].getHeight();
    }

    /**
     * The page size fitted to the view by the fit policy.
     */
    public SizeF getPageSize(int page) {
        float width = pageSizes[page].getWidth();
        float height = pageSizes[page].getHeight();
        float widthRatio = viewSize.getWidth() / width;
        float heightRatio = viewSize.getHeight() / height;
        float ratio = switch (fitPolicy) {
            case WIDTH -> widthRatio;
            case HEIGHT -> heightRatio;
            case BOTH -> Math.min(widthRatio, heightRatio);
        };
        return new SizeF(width * ratio, height * ratio);
    }

    public SizeF getScaledPageSize(int page, float scale) {
        SizeF size = getPageSize(page);
        return new SizeF(size.getWidth() * scale, size.getHeight() * scale);
    }

    public synchronized void openPage(int page) throws PageRenderingException {
        try {
            pdfiumCore.openPage(pdfDocument, page);
        } catch (Exception e) {
            throw new PageRenderingException(page, e);
        }
    }

    /**
     * Renders into bitmap the part of the page within the page-relative bounds: the whole page is
     * drawn at the size that makes those bounds fill the bitmap, shifted to their top-left corner.
     */
    public synchronized void renderPageBitmap(Bitmap bitmap, int page, RectF bounds) {
        int pageWidth = Math.round(bitmap.getWidth() / bounds.width());
        int pageHeight = Math.round(bitmap.getHeight() / bounds.height());
        int startX = Math.round(-bounds.left * pageWidth);
        int startY = Math.round(-bounds.top * pageHeight);
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, page, startX, startY, pageWidth, pageHeight);
    }

    public synchronized void dispose() {
        pdfiumCore.closeDocument(pdfDocument);
    }
}

// Stand-in for the PDFium binding, a native renderer that is not served here: Apache PDFBox does the work.
package com.library.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.library.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PdfiumCore {
    public PdfiumCore(Context context) {
    }

    /** Reads the whole PDF from the descriptor, which stays open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        byte[] data = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        return new PdfDocument(Loader.loadPDF(data), fd);
    }

    public int getPageCount(PdfDocument document) {
        return document.document.getNumberOfPages();
    }

    /** Checks that the page exists; PDFBox reads a page when it is drawn. */
    public void openPage(PdfDocument document, int pageIndex) {
        document.document.getPage(pageIndex);
    }

    public int getPageWidthPoint(PdfDocument document, int pageIndex) {
        return getPageSize(document, pageIndex).getWidth();
    }

    public int getPageHeightPoint(PdfDocument document, int pageIndex) {
        return getPageSize(document, pageIndex).getHeight();
    }

    /** The page as shown, in points: the crop box, turned by the page's rotation. */
    public Size getPageSize(PdfDocument document, int pageIndex) {
        PDPage page = document.document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        int width = (int) box.getWidth();
        int height = (int) box.getHeight();
        return page.getRotation() % 180 == 0 ? new Size(width, height) : new Size(height, width);
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top-left corner at (startX, startY)
     * of the bitmap, on white, clipped to the bitmap; pixels outside the page are left as they are.
     */
    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        int left = Math.max(startX, 0);
        int top = Math.max(startY, 0);
        int width = Math.min(startX + drawSizeX, bitmap.getWidth()) - left;
        int height = Math.min(startY + drawSizeY, bitmap.getHeight()) - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        Size size = getPageSize(document, pageIndex);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX - left, startY - top);
        graphics.scale(drawSizeX / (double) size.getWidth(), drawSizeY / (double) size.getHeight());
        try {
            synchronized (document) {
                document.renderer.renderPageToGraphics(pageIndex, graphics);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
    }

    public void closeDocument(PdfDocument document) {
        try {
            document.document.close();
            document.parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

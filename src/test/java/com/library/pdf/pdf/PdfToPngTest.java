/*
 * Drives the PdfUtility module's pdfToPng through a recorded promise and waits for it to settle.
 * The tests check the PNG it writes from a test PDF and which answer it gives in each case. They
 * also check page sizes and region rendering through PDFiumManager. setUp gives each test a fresh
 * Host and a PDF in a temporary folder.
 */
package com.library.pdf.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.library.pdf.Host;
import com.library.pdf.Host.RecordedPromise;
import com.library.pdf.pdfbox.PDFiumManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static com.library.pdf.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PdfToPngTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        pdf = Host.writePdf(folder.newFile("page.pdf"));
    }

    /**
     * Sends source and destination paths with isDoubleTruck false and pngWidthLimit 200, and fails
     * the test if the promise has not settled within ten seconds.
     */
    private RecordedPromise pdfToPng(File source, File destination) throws InterruptedException {
        RecordedPromise promise = new RecordedPromise();
        ((RCTPdfUtilityModule) host.modules.get("PdfUtility")).pdfToPng(map("source", source.getPath(),
                "destination", destination.getPath(), "isDoubleTruck", false, "pngWidthLimit", 200), promise);
        assertTrue(Host.idleUntil(promise::settled, 10_000));
        return promise;
    }

    @Test
    public void rendersTheFirstPageThenResolvesTheSavedOne() throws Exception {
        File destination = new File(folder.getRoot(), "pages/1.png");
        assertEquals(destination.getPath(), pdfToPng(pdf, destination).value);

        Bitmap png = BitmapFactory.decodeFile(destination.getPath());
        // The width is the limit, below the display's width; the height keeps the page's ratio.
        assertEquals(200, png.getWidth());
        // The page is 300 x 400 points, so 200 × 400 / 300 = 266.67 gives a height of 266.
        assertEquals(266, png.getHeight());
        assertEquals(Color.RED, png.getPixel(40, 40));
        // A successful render leaves no ".proc" marker beside the destination.
        assertFalse(new File(destination.getPath() + ".proc").exists());

        // The destination now holds a single byte. The second call resolves with the same path and
        // leaves the file one byte long, so an existing destination is returned without rendering
        // again.
        Files.write(destination.toPath(), new byte[]{1});
        assertEquals(destination.getPath(), pdfToPng(pdf, destination).value);
        assertEquals(1, destination.length());
    }

    @Test
    public void answersInOrderTextPngThenLeftoverMarkerThenFailure() throws Exception {
        File destination = new File(folder.getRoot(), "2.png");
        File marker = folder.newFile("2.png.proc");
        // A leftover "2.png.proc" marker beside the destination makes the call reject with
        // "Impossible to generate png".
        assertTrue(pdfToPng(pdf, destination).error.startsWith("Impossible to generate png"));

        File textPng = folder.newFile("text.png");
        // With "text.png" in the same folder, the promise resolves with that file's path ahead of
        // the marker, and nothing is written to the destination.
        assertEquals(textPng.getPath(), pdfToPng(pdf, destination).value);
        assertFalse(destination.exists());

        textPng.delete();
        marker.delete();
        // With neither file present and a source that does not exist, the call rejects with
        // "Bitmap null".
        assertEquals("Bitmap null", pdfToPng(new File(folder.getRoot(), "missing.pdf"), destination).error);
        // The failed attempt leaves no marker behind.
        assertFalse(marker.exists());
    }

    @Test
    public void givesThePageSizeAndARegionOfIt() {
        // Page index 0 reports its size in whole points.
        Map<String, Integer> size = RCTPdfUtilityModule.getPageSize(host.app, pdf.getPath(), 0);
        assertEquals(300, (int) size.get("width"));
        assertEquals(400, (int) size.get("height"));

        // flatScale 72 / 150 draws a point a pixel: the page's top-left 150 x 200 pt.
        Bitmap region = PDFiumManager.getInstance(host.app).renderBmp(host.app, pdf.getPath(),
                0, 0, 300, 400, 150, 200, 72 / 150.0);
        assertEquals(150, region.getWidth());
        assertEquals(200, region.getHeight());
        // The checked pixels sit near the region's top-left and bottom-right corners.
        assertEquals(Color.RED, region.getPixel(70, 70));
        assertEquals(Color.WHITE, region.getPixel(140, 190));
    }
}

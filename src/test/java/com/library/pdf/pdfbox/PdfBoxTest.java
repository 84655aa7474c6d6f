/*
 * Robolectric tests for "RCTPdfBox", which renders one rectangle of a 300 x 400 pt page into a
 * BitmapDrawable. The first test checks the bitmap's size and pixels and that the view is visible.
 * The second checks that visible false hides the view and leaves no image, and that skipEmpty
 * leaves no image for a region with nothing but white in it.
 */
package com.library.pdf.pdfbox;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.library.pdf.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.library.pdf.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PdfBoxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The region is given in page points as origin plus size; pageSize matches the page that
     * writePdf makes.
     */
    private ReadableMap props(File pdf, double x, double y, double width, double height, boolean visible, boolean skipEmpty) {
        return map("path", pdf.getPath(), "pageSize", map("width", 300, "height", 400),
                "coordinates", map("origin", map("x", x, "y", y), "size", map("width", width, "height", height)),
                "scale", 1, "pageId", 1, "artId", 1, "visible", visible, "skipEmpty", skipEmpty);
    }

    @Test
    public void showsTheRegionOfThePage() throws Exception {
        Host host = new Host();
        File pdf = Host.writePdf(folder.newFile("page.pdf"));
        PdfBox box = host.create("RCTPdfBox", 3, props(pdf, 0, 0, 150, 200, true, false));

        assertTrue(Host.idleUntil(() -> box.getDrawable() instanceof BitmapDrawable, 10_000));
        Bitmap bitmap = ((BitmapDrawable) box.getDrawable()).getBitmap();
        // 150 dpi: 150 x 200 pt give 312 x 416 px, 150 / 72 px a point.
        assertEquals(312, bitmap.getWidth());
        assertEquals(416, bitmap.getHeight());
        // 145 px is 145 * 72 / 150, about 69.6 pt, inside the red square at 20..120 pt.
        assertEquals(Color.RED, bitmap.getPixel(145, 145));
        // 300 x 400 px is 144 x 192 pt, past the square's 120 pt edge.
        assertEquals(Color.WHITE, bitmap.getPixel(300, 400));
        assertEquals(View.VISIBLE, box.getVisibility());
    }

    @Test
    public void hiddenAndEmptyRegionsKeepNoImage() throws Exception {
        Host host = new Host();
        File pdf = Host.writePdf(folder.newFile("page.pdf"));
        PdfBox hidden = host.create("RCTPdfBox", 3, props(pdf, 0, 0, 150, 200, false, false));
        // Points 130..170 by 150..190 lie wholly beyond the square, so with skipEmpty nothing is
        // kept.
        PdfBox blank = host.create("RCTPdfBox", 4, props(pdf, 130, 150, 40, 40, true, true));
        // Points 100..140 overlap the square's corner at 100..120, so this region is not empty and
        // ends up with a drawable.
        PdfBox edge = host.create("RCTPdfBox", 5, props(pdf, 100, 100, 40, 40, true, true));

        // Renders run in order on one thread: once the last box shows, the others are done.
        assertTrue(Host.idleUntil(() -> edge.getDrawable() != null, 10_000));
        assertEquals(View.GONE, hidden.getVisibility());
        assertNull(hidden.getDrawable());
        assertNull(blank.getDrawable());
    }
}

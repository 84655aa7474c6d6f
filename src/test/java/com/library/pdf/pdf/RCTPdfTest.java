/*
 * Robolectric tests for the "RCTPdf" view manager. Each test builds views through Host from a prop
 * map, lays them out at 300 x 400, then polls for up to 10 s until the drawn view or Host's event
 * log shows the expected result. The first test loads one page three ways: by file URI, by plain
 * path with blackAndWhite, and from a path that does not exist. The second test changes only the
 * path prop and expects the new document on screen.
 */
package com.library.pdf.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.react.bridge.WritableMap;
import com.library.pdf.Host;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.library.pdf.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RCTPdfTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only path and blackAndWhite vary between views. The 300 x 400 visible area matches the size
     * the views are laid out at.
     */
    static WritableMap props(String path, boolean blackAndWhite) {
        return map("path", path, "scale", 1, "thumbnailRatio", 1, "thumbnailMaxWidth", 1000,
                "isDoubleTruck", false, "thumbnailClear", false, "blackAndWhite", blackAndWhite,
                "offsetX", 0, "offsetY", 0, "visibleWidth", 300, "visibleHeight", 400);
    }

    @Test
    public void showsThePageOrSendsPdfError() throws Exception {
        Host host = new Host();
        File pdf = Host.writePdf(folder.newFile("page.pdf"));
        // Tags 1, 2 and 3 prefix each of their events in host.events, so results can be told apart
        // per view.
        PdfView byUri = host.create("RCTPdf", 1, props(Uri.fromFile(pdf).toString(), false));
        PdfView grey = host.create("RCTPdf", 2, props(pdf.getPath(), true));
        PdfView missing = host.create("RCTPdf", 3, props(new File(folder.getRoot(), "none.pdf").getPath(), false));
        for (PdfView view : new PdfView[]{byUri, grey, missing}) {
            Host.layout(view, 300, 400);
        }

        // The red square of the page (pt 20..120 from the top left) shows once the thumbnail is in.
        assertTrue(Host.idleUntil(() -> Host.draw(byUri).getPixel(70, 70) == Color.RED
                && Color.alpha(Host.draw(grey).getPixel(70, 70)) == 255 && host.hasEvent(3, "onPdfError"), 10_000));
        // Entries read "<tag> <event> <payload>". View 1 must report onPdfLoaded before
        // onPdfDrawn, each with a null payload.
        assertTrue(host.events.indexOf("1 onPdfLoaded null") < host.events.indexOf("1 onPdfDrawn null"));
        Bitmap greyPage = Host.draw(grey);
        int pixel = greyPage.getPixel(70, 70);
        // Equal red, green and blue channels that are not white mean the red square came out grey
        // instead of red.
        assertTrue(pixel != Color.WHITE && Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        // At (150, 200) the point lies outside the square, so the page background stays white.
        assertEquals(Color.WHITE, greyPage.getPixel(150, 200));
        // The error payload prints as a map whose message names the missing file.
        assertTrue(host.events.stream().anyMatch(e -> e.startsWith("3 onPdfError {message=") && e.contains("none.pdf")));
    }

    @Test
    public void loadsTheNewDocumentWhenThePathChanges() throws Exception {
        Host host = new Host();
        PdfView view = host.create("RCTPdf", 1, props(Host.writePdf(folder.newFile("page.pdf")).getPath(), false));
        Host.layout(view, 300, 400);
        assertTrue(Host.idleUntil(() -> Host.draw(view).getPixel(70, 70) == Color.RED, 10_000));

        File blank = folder.newFile("blank.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(300, 400)));
            document.save(blank);
        }
        // Only path is passed; the manager's other props keep their earlier values.
        host.managers.get("RCTPdf").updateProperties(view, map("path", blank.getPath()));
        // The blank page has the same 300 x 400 size, so white where red was shows that the new
        // document replaced the old one.
        assertTrue(Host.idleUntil(() -> Host.draw(view).getPixel(70, 70) == Color.WHITE, 10_000));
    }
}

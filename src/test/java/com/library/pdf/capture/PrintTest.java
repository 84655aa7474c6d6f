package com.library.pdf.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.UIManagerModule;
import com.library.pdf.Host;
import com.library.pdf.Host.RecordedPromise;
import com.library.pdf.hr.RCTHrModule;
import com.library.pdf.pdf.RCTPdfUtilityModule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.library.pdf.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    @Test
    public void printsTheBoxesOfTheViewWithTheTagOrRejects() throws Exception {
        Host host = new Host();
        File pdf = Host.writePdf(folder.newFile("page.pdf"));
        File png = Host.writePng(folder.newFile("hr.png"), 40, 30, Color.GREEN);
        FrameLayout group = new FrameLayout(host.themedContext);
        host.reactContext.getNativeModule(UIManagerModule.class).addView(10, group);
        View pdfBox = host.create("RCTPdfBox", 3, map("path", pdf.getPath(), "pageSize", map("width", 300, "height", 400),
                "coordinates", map("origin", map("x", 20, "y", 20), "size", map("width", 100, "height", 100)),
                "scale", 1, "pageId", 1, "artId", 1, "visible", true, "skipEmpty", false));
        group.addView(pdfBox, new FrameLayout.LayoutParams(100, 100));
        // Held in the queue, the image box shows nothing: only its own bitmap can print it.
        RCTHrModule hrModule = (RCTHrModule) host.modules.get("HrModule");
        hrModule.pauseQueue();
        View hrBox = host.create("RCTHrBox", 4, map("path", png.getPath(), "zipPath", "", "url", null,
                "name", "hr", "index", 0, "visible", true, "skipEmpty", false, "graph", false));
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(100, 100);
        place.leftMargin = 100;
        group.addView(hrBox, place);
        Host.layout(group, 200, 100);

        RCTPdfUtilityModule pdfUtility = (RCTPdfUtilityModule) host.modules.get("PdfUtility");
        RecordedPromise print = new RecordedPromise();
        pdfUtility.print(map("target", 10, "scale", 2, "size", map("width", 200, "height", 100), "pdfQuality", 1), print);
        RecordedPromise unknown = new RecordedPromise();
        pdfUtility.print(map("target", 99, "scale", 1, "size", map("width", 200, "height", 100), "pdfQuality", 1), unknown);
        assertTrue(Host.idleUntil(() -> print.settled() && unknown.settled(), 10_000));
        hrModule.resumeQueue();

        assertEquals(new File(host.app.getCacheDir(), "PrintArticleGraph.jpeg").getAbsolutePath(), print.value);
        Bitmap jpeg = BitmapFactory.decodeFile((String) print.value);
        assertEquals(400, jpeg.getWidth());
        assertEquals(200, jpeg.getHeight());
        assertTrue(near(jpeg.getPixel(100, 100), Color.RED));
        assertTrue(near(jpeg.getPixel(300, 100), Color.GREEN));
        assertNotNull(unknown.error);
    }
}

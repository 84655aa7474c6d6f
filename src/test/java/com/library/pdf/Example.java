package com.library.pdf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.library.pdf.hr.RCTHrModule;
import com.library.pdf.pdf.RCTPdfUtilityModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import static com.library.pdf.Host.layout;
import static com.library.pdf.Host.map;
import static org.robolectric.Shadows.shadowOf;

/**
 * The example: does React Native's part for each job of the package, on a PDF and an image given
 * as -Dexample.pdf, -Dexample.image and -Dexample.out (see the README). -Dexample.pdfPath (say a
 * file:// uri) is RCTPdf's path instead of example.pdf; -Dexample.zip and -Dexample.url are
 * RCTHrBox's zipPath and url; -Dexample.scale is RCTPdf's scale; -Dexample.pngWidthLimit is
 * pdfToPng's pngWidthLimit. Events and promises are printed;
 * what each view shows is written as a PNG into the output folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Host host = new Host();
    private int asked;
    private volatile int settled;

    @Test
    public void run() throws Exception {
        File pdf = new File(System.getProperty("example.pdf"));
        String image = System.getProperty("example.image");
        File out = new File(System.getProperty("example.out"));
        out.mkdirs();
        RCTHrModule hrModule = (RCTHrModule) host.modules.get("HrModule");
        RCTPdfUtilityModule pdfUtility = (RCTPdfUtilityModule) host.modules.get("PdfUtility");

        Map<String, Integer> pageSize = RCTPdfUtilityModule.getPageSize(host.app, pdf.getPath(), 0);
        System.out.println("getPageSize: " + pageSize);
        View pdfByPath = host.create("RCTPdf", 1, map(
                "path", System.getProperty("example.pdfPath", pdf.getPath()),
                "scale", Float.parseFloat(System.getProperty("example.scale", "1")),
                "thumbnailRatio", 1, "thumbnailMaxWidth", 1000, "isDoubleTruck", false,
                "thumbnailClear", true, "blackAndWhite", false,
                "offsetX", 0, "offsetY", 0, "visibleWidth", 600, "visibleHeight", 400));
        layout(pdfByPath, 600, 800);
        View pdfByAsset = host.create("RCTPdf", 2, map(
                "asset", pdf.getName(), "scale", 1, "thumbnailRatio", 1, "thumbnailMaxWidth", 1000,
                "isDoubleTruck", false, "thumbnailClear", false, "blackAndWhite", true,
                "offsetX", 0, "offsetY", 0, "visibleWidth", 600, "visibleHeight", 800));
        layout(pdfByAsset, 600, 800);

        // A group with tag 10 that holds an RCTPdfBox of the page's top-left quarter and an RCTHrBox.
        FrameLayout group = new FrameLayout(host.themedContext);
        host.reactContext.getNativeModule(UIManagerModule.class).addView(10, group);
        View pdfBox = host.create("RCTPdfBox", 3, map("path", pdf.getPath(),
                "pageSize", map("width", pageSize.get("width"), "height", pageSize.get("height")),
                "coordinates", map("origin", map("x", 0, "y", 0), "size",
                        map("width", pageSize.get("width") / 2.0, "height", pageSize.get("height") / 2.0)),
                "scale", 1, "pageId", 1, "artId", 1, "visible", true, "skipEmpty", false));
        group.addView(pdfBox, new FrameLayout.LayoutParams(300, 400));
        hrModule.setPoolSize(1);
        hrModule.pauseQueue();
        View hrBox = host.create("RCTHrBox", 4, map("path", image,
                "zipPath", System.getProperty("example.zip"), "url", System.getProperty("example.url"),
                "name", "image", "index", 0, "visible", true, "skipEmpty", false, "graph", false));
        FrameLayout.LayoutParams hrPlace = new FrameLayout.LayoutParams(300, 400);
        hrPlace.leftMargin = 300;
        group.addView(hrBox, hrPlace);
        layout(group, 600, 400);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("HrModule.pauseQueue: RCTHrBox drawn while paused: "
                + (((Box) hrBox).getDrawable() != null));
        hrModule.resumeQueue();

        View pngView = host.create("RCTPngView", 5, map("path", image));
        layout(pngView, 300, 400);

        pdfUtility.pdfToPng(map("source", pdf.getPath(), "destination", new File(out, "pdfToPng.png").getPath(),
                "isDoubleTruck", false, "pngWidthLimit", Integer.getInteger("example.pngWidthLimit", 1000)),
                promise("pdfToPng"));
        settle();
        ViewManager hrBoxManager = host.managers.get("RCTHrBox");
        hrBoxManager.receiveCommand(hrBox, 0, null);
        pdfUtility.print(map("target", 10, "scale", 2, "size", map("width", 600, "height", 400),
                "pdfQuality", 2), promise("print"));
        settle();

        save(pdfByPath, new File(out, "RCTPdf-path.png"));
        save(pdfByAsset, new File(out, "RCTPdf-asset.png"));
        save(pdfBox, new File(out, "RCTPdfBox.png"));
        save(hrBox, new File(out, "RCTHrBox.png"));
        save(pngView, new File(out, "RCTPngView.png"));
        File print = new File(host.app.getCacheDir(), "PrintArticleGraph.jpeg");
        if (print.exists()) {
            Files.copy(print.toPath(), new File(out, "print.jpeg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("views written to " + out);
    }

    /** Idles the main looper until the promises asked so far are settled and no event came for 2 s. */
    private void settle() throws InterruptedException {
        long[] quietSince = {System.currentTimeMillis()};
        int[] seen = {-1};
        boolean done = Host.idleUntil(() -> {
            if (host.events.size() != seen[0]) {
                seen[0] = host.events.size();
                quietSince[0] = System.currentTimeMillis();
            }
            return settled == asked && System.currentTimeMillis() - quietSince[0] > 2000;
        }, 120_000);
        if (!done) {
            System.out.println("gave up waiting");
        }
    }

    private Promise promise(String name) {
        asked++;
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(name + " resolved: " + value);
                settled++;
            }

            @Override
            public void reject(Throwable throwable) {
                System.out.println(name + " rejected: " + throwable);
                settled++;
            }

            @Override
            public void reject(String message) {
                System.out.println(name + " rejected: " + message);
                settled++;
            }
        };
    }

    private static void save(View view, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Host.draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

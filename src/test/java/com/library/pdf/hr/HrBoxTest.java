package com.library.pdf.hr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.library.pdf.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.library.pdf.Host.map;
import static com.library.pdf.Host.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HrBoxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static HrBox createBox(Host host, int tag, String path, String zipPath, String url, boolean graph) {
        return host.create("RCTHrBox", tag, map("path", path, "zipPath", zipPath, "url", url, "name", "hr",
                "index", 0, "visible", true, "skipEmpty", false, "graph", graph));
    }

    static Bitmap shown(HrBox box) {
        return ((BitmapDrawable) box.getDrawable()).getBitmap();
    }

    @Test
    public void showsTheImageAtPath() throws Exception {
        Host host = new Host();
        File png = writePng(folder.newFile("hr.png"), 40, 30, Color.GREEN);
        HrBox box = createBox(host, 4, png.getPath(), "", null, false);

        assertTrue(Host.idleUntil(() -> host.hasEvent(4, "onHrLoaded"), 10_000));
        assertEquals(40, shown(box).getWidth());
        assertEquals(Color.GREEN, shown(box).getPixel(5, 5));
        assertEquals(View.VISIBLE, box.getVisibility());
    }

    @Test
    public void fallsBackFromAnUndecodableFileToTheZipEntryNamedAsThePath() throws Exception {
        Host host = new Host();
        File broken = folder.newFile("hr.png");
        Files.write(broken.toPath(), "not an image".getBytes());
        File zip = new File(folder.getRoot(), "images.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("hr.png"));
            out.write(Files.readAllBytes(writePng(folder.newFile("source.png"), 20, 10, Color.BLUE).toPath()));
        }
        HrBox box = createBox(host, 4, broken.getPath(), zip.getPath(), null, true);

        assertTrue(Host.idleUntil(() -> host.hasEvent(4, "onHrLoaded"), 10_000));
        assertFalse(broken.exists());
        assertEquals(20, shown(box).getWidth());
        assertEquals(Bitmap.Config.RGB_565, shown(box).getConfig());
    }

    @Test
    public void downloadsTheUrlToPathWhenThereIsNoFileNorZip() throws Exception {
        Host host = new Host();
        byte[] image = Files.readAllBytes(writePng(folder.newFile("served.png"), 16, 8, Color.RED).toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hr.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File saved = new File(folder.getRoot(), "saved.png");
            HrBox box = createBox(host, 4, saved.getPath(), null, base + "/hr.png", false);
            HrBox missing = createBox(host, 5, new File(folder.getRoot(), "none.png").getPath(), "",
                    base + "/none.png", false);

            assertTrue(Host.idleUntil(() -> host.hasEvent(4, "onHrLoaded") && host.hasEvent(5, "onHrError"), 10_000));
            assertTrue(host.hasEvent(4, "onHrDownloaded"));
            assertEquals(16, shown(box).getWidth());
            assertEquals(image.length, saved.length());
            assertTrue(host.events.stream().anyMatch(e -> e.startsWith("5 onHrError {message=" + base + "/none.png")));
            assertNull(missing.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void reloadsADrawnBoxOnlyWhenInvalidated() throws Exception {
        Host host = new Host();
        File png = writePng(folder.newFile("hr.png"), 40, 30, Color.GREEN);
        HrBox box = createBox(host, 4, png.getPath(), "", null, false);
        assertTrue(Host.idleUntil(() -> host.hasEvent(4, "onHrLoaded"), 10_000));

        writePng(png, 10, 10, Color.BLUE);
        host.managers.get("RCTHrBox").onAfterUpdateTransaction(box);
        Thread.sleep(300);
        Host.idleUntil(() -> false, 100);
        assertEquals(40, shown(box).getWidth());

        host.managers.get("RCTHrBox").receiveCommand(box, 0, null);
        assertTrue(Host.idleUntil(() -> shown(box).getWidth() == 10, 10_000));
    }

    @Test
    public void skipsHiddenBoxesAndBoxesOutOfRetries() throws Exception {
        Host host = new Host();
        File png = writePng(folder.newFile("hr.png"), 40, 30, Color.GREEN);
        HrBox hidden = host.create("RCTHrBox", 4, map("path", png.getPath(), "zipPath", "", "url", null,
                "name", "hr", "index", 0, "visible", false, "skipEmpty", false, "graph", false));
        HrBox spent = new HrBox(host.themedContext);
        spent.setPath(png.getPath());
        spent.setZipPath("");
        spent.setVisible(true);
        spent.setRetry(2);
        HrManager.getInstance().addToList(spent);
        Thread.sleep(300);
        Host.idleUntil(() -> false, 100);

        assertEquals(View.GONE, hidden.getVisibility());
        assertNull(hidden.getDrawable());
        assertNull(spent.getDrawable());
        // A new prop batch gives the box a fresh retry budget.
        host.managers.get("RCTHrBox").onAfterUpdateTransaction(spent);
        assertTrue(Host.idleUntil(() -> spent.getDrawable() != null, 10_000));
    }
}

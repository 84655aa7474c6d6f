/*
 * A Robolectric test for "RCTPngView": a readable PNG path gives a BitmapDrawable of that image,
 * while a missing file sends onImageError and sets no drawable.
 */
package com.library.pdf.png;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.library.pdf.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.library.pdf.Host.map;
import static com.library.pdf.Host.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PngViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsThePngAtPathOrSendsImageError() throws Exception {
        Host host = new Host();
        // A 30 x 20 PNG filled with blue.
        File png = writePng(folder.newFile("page.png"), 30, 20, Color.BLUE);
        PngView shown = host.create("RCTPngView", 5, map("path", png.getPath()));
        PngView missing = host.create("RCTPngView", 6, map("path", new File(folder.getRoot(), "none.png").getPath()));

        // The pixel is read right after create without polling, so the image must already be set
        // when create returns.
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(3, 3));
        assertTrue(host.hasEvent(6, "onImageError"));
        assertNull(missing.getDrawable());
    }
}

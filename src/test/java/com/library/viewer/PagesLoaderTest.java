/*
 * Robolectric tests for PDFView's PagesLoader and CacheManager. The first two tests drive an
 * "RCTPdf" view through Host and then read the loader's loaded area and scale, the cached tiles
 * and the thumbnail. They cover how a visible area maps to tiles, clearing the thumbnail under
 * those tiles, and reloading only for a new scale or an area outside the loaded one. The last test
 * uses CacheManager alone to check eviction and moving a part up.
 */
package com.library.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.react.uimanager.ViewManager;
import com.library.pdf.Host;
import com.library.viewer.model.PagePart;
import com.library.viewer.util.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.library.pdf.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PagesLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rendering counts as finished when allCellsRendered returns -1 and at least one thumbnail is
     * cached.
     */
    private static boolean allRendered(PDFView view) {
        return view.getPagesLoader().allCellsRendered() == -1 && !view.cacheManager.getThumbnails().isEmpty();
    }

    @Test
    public void loadsTheTilesOfTheVisibleAreaAndClearsTheThumbnailUnderThem() throws Exception {
        Host host = new Host();
        File pdf = Host.writePdf(folder.newFile("page.pdf"));
        // Scale 2: the 300 x 400 page is 600 x 800, a grid of 3 x 4 tiles of 200 x 200; the area
        // 0..100 dp, 200 px at scale 2 and 220 with the preload offset, takes tiles 0..2 each way.
        PDFView view = host.create("RCTPdf", 1, map("path", pdf.getPath(), "scale", 2, "thumbnailRatio", 1,
                "thumbnailMaxWidth", 1000, "isDoubleTruck", false, "thumbnailClear", true, "blackAndWhite", false,
                "offsetX", 0, "offsetY", 0, "visibleWidth", 100, "visibleHeight", 100));
        Host.layout(view, 300, 400);
        assertTrue(Host.idleUntil(() -> allRendered(view), 10_000));

        // A 3 x 3 block of tiles: columns 0..2 and rows 0..2.
        assertEquals(9, view.cacheManager.getPageParts().size());
        // The first tile's bounds are page-relative: 200 / 600 of the width by 200 / 800 of the
        // height.
        assertEquals(new RectF(0, 0, 1 / 3f, 0.25f), view.cacheManager.getPageParts().get(0).getPageRelativeBounds());
        // The thumbnail is 500 x 666: cleared down to the tiles' rows 0..2 and one more, 499 px.
        Bitmap thumbnail = view.cacheManager.getThumbnails().get(0).getBitmap();
        assertEquals(500, thumbnail.getWidth());
        // Row 480 is above the 499 px line, so it is cleared to transparent. Row 520 is below it
        // and keeps the page's white.
        assertEquals(0, Color.alpha(thumbnail.getPixel(250, 480)));
        assertEquals(Color.WHITE, thumbnail.getPixel(250, 520));
        // The view still draws red at (70, 70) because the tiles now cover the cleared thumbnail.
        assertEquals(Color.RED, Host.draw(view).getPixel(70, 70));
    }

    @Test
    public void loadsAgainOnlyForANewScaleOrAnAreaOutsideTheLoadedOne() throws Exception {
        Host host = new Host();
        File pdf = Host.writePdf(folder.newFile("page.pdf"));
        ViewManager manager = host.managers.get("RCTPdf");
        PDFView view = host.create("RCTPdf", 1, map("path", pdf.getPath(), "scale", 1, "thumbnailRatio", 1,
                "thumbnailMaxWidth", 1000, "isDoubleTruck", false, "thumbnailClear", true, "blackAndWhite", false,
                "offsetX", 0, "offsetY", 0, "visibleWidth", 100, "visibleHeight", 100));
        Host.layout(view, 300, 400);
        assertTrue(Host.idleUntil(() -> allRendered(view), 10_000));
        PagesLoader loader = view.getPagesLoader();
        // At scale 1, the visible 0..100 area grows by the 20 px preload offset on each side.
        assertEquals(new Rect(-20, -20, 120, 120), loader.getLoaded());

        // The area moves to 10..110, which lies inside -20..120, so nothing reloads.
        manager.updateProperties(view, map("offsetX", 10, "offsetY", 10));
        assertEquals(new Rect(-20, -20, 120, 120), loader.getLoaded());

        // The area is now 10..110 by 200..300, outside the loaded area. Grown by 20 on each side
        // it becomes -10..130 by 180..320.
        manager.updateProperties(view, map("offsetY", 200));
        assertEquals(new Rect(-10, 180, 130, 320), loader.getLoaded());

        manager.updateProperties(view, map("scale", 2));
        // A new scale reloads even though the area is unchanged, and loadedScale is already 2 when
        // updateProperties returns.
        assertEquals(2f, loader.getLoadedScale(), 0f);
        assertTrue(Host.idleUntil(() -> allRendered(view), 10_000));
        assertFalse(view.cacheManager.getPageParts().isEmpty());
    }

    @Test
    public void cacheKeepsTheNewestPartsAndRecyclesTheRest() {
        CacheManager cache = new CacheManager();
        PagePart first = null;
        // The loop runs CACHE_SIZE + 1 times, adding one part more than the cache holds, each with
        // cache order i + 1.
        for (int i = 0; i <= Constants.CACHE_SIZE; i++) {
            PagePart part = new PagePart(0, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                    new RectF(i, 0, i + 1, 1), false, i + 1);
            first = first == null ? part : first;
            cache.cachePart(part);
        }
        // The part with the lowest order is evicted and its bitmap recycled.
        assertTrue(first.getBitmap().isRecycled());
        assertEquals(Constants.CACHE_SIZE, cache.getPageParts().size());
        // The evicted part's bounds are no longer found.
        assertFalse(cache.upPartIfContained(0, new RectF(0, 0, 1, 1), 7));

        assertTrue(cache.upPartIfContained(0, new RectF(1, 0, 2, 1), 7));
        // The moved part is now last in the list and carries the new order 7.
        PagePart upped = cache.getPageParts().get(cache.getPageParts().size() - 1);
        assertEquals(new RectF(1, 0, 2, 1), upped.getPageRelativeBounds());
        assertEquals(7, upped.getCacheOrder());
        // Parts added through cachePart with false as the fourth argument do not count as
        // thumbnails.
        assertFalse(cache.containsThumbnail(0, new RectF(0, 0, 1, 1)));
    }
}

/*
 * Plans which tiles of the first page to render for the visible rectangle and queues them, along
 * with a whole-page thumbnail, on the view's rendering handler. setLoaded must supply the visible
 * rectangle before loadPages runs. loadPages resets the cell bookkeeping, splits the page into a
 * grid of PART_SIZE tiles at the current scale, and finds the rows and columns that overlap the
 * visible area plus a preload margin. Each queued cell receives an increasing id (cacheOrder) and
 * is recorded as pending in cellsRendered. Render callbacks then call setCellRendered or
 * removeCells, and allCellsRendered reports the overall progress.
 */
package com.library.viewer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.library.pdfium.util.SizeF;
import com.library.viewer.exception.PageRenderingException;
import com.library.viewer.util.Constants;
import com.library.viewer.util.MathUtils;
import com.library.viewer.util.Util;

import java.util.HashMap;

// Manages the loading of pages.
public class PagesLoader {

    static final String TAG = "PAGES_LOADER";
    /**
     * Inclusive row and column range of grid cells to load, plus the page they belong to; a single
     * instance is reused on every pass.
     */
    private class Holder {
        int firstRow;
        int lastRow;
        int firstCol;
        int lastCol;
        int page;
    }

    private class GridSize {
        int rows;
        int cols;
    }

    /**
     * The whole page in page-relative coordinates (0 to 1), used both to queue the thumbnail and
     * to look it up in the cache.
     */
    private final RectF thumbnailRect = new RectF(0, 0, 1, 1);
    /**
     * Preload margin in pixels, converted from dp once, that widens the visible area so nearby
     * cells are queued early.
     */
    private final int preloadOffset;

    private final Holder holder = new Holder();
    private final GridSize firstGrid = new GridSize();

    private PDFView pdfView;

    private float pageRelativePartWidth;
    private float pageRelativePartHeight;
    private float partRenderWidth;
    private float partRenderHeight;

    private float scale;
    private float rowHeight = 0f;
    private float colWidth = 0f;
    private Rect visible;
    private RectF visibleWithOffset;
    /**
     * Next id to hand to a queued cell; it starts at 1, so after n cells are queued it equals n +
     * 1.
     */
    private int cacheOrder;
    private HashMap<Integer,Boolean> cellsRendered;

    PagesLoader(PDFView pdfView) {
        this.pdfView = pdfView;
        preloadOffset = Util.getDP(pdfView.getContext(), Constants.PRELOAD_OFFSET);
    }

    /**
     * Counts the PART_SIZE tiles needed to cover the page at the current scale, rounding up, so a
     * scaled height of 2.5 parts gives 3 rows.
     */
    private void getPageColsRows(GridSize grid, int pageNb) {
        SizeF size = pdfView.pdfFile.getPageSize(pageNb);
        grid.rows = MathUtils.ceil(size.getHeight() * scale / Constants.PART_SIZE);
        grid.cols = MathUtils.ceil(size.getWidth() * scale / Constants.PART_SIZE);
    }

    /**
     * Calculate rows required to render area
     */
    private Holder getPageAndCoordsByOffset(Holder h, GridSize firstGrid) {
        h.page = 0;

        getPageColsRows(firstGrid, h.page);
        SizeF scaledSize = pdfView.pdfFile.getScaledPageSize(h.page, pdfView.getScale());
        // Pixel size of one grid cell at the view's scale; the field scale used for the grid is
        // copied from the same getScale() in loadPages.
        rowHeight = scaledSize.getHeight() / firstGrid.rows;
        colWidth = scaledSize.getWidth() / firstGrid.cols;

        visibleWithOffset = new RectF();
        // The rectangle is widened by the preload margin and then clamped to the page, so it never
        // reaches outside 0 and the scaled page size.
        visibleWithOffset.left = Math.max(visible.left - preloadOffset, 0);
        visibleWithOffset.top = Math.max(visible.top - preloadOffset, 0);
        visibleWithOffset.right = Math.min(visible.right + preloadOffset, scaledSize.getWidth());
        visibleWithOffset.bottom = Math.min(visible.bottom + preloadOffset, scaledSize.getHeight());
        // For example, with rowHeight 100 and a clamped area from 250 to 480, rows 2 through 5 are
        // selected; floor and ceil make partly covered cells count.
        h.firstRow = MathUtils.floor(visibleWithOffset.top / rowHeight);
        h.firstCol = MathUtils.floor(visibleWithOffset.left / colWidth);
        h.lastRow = MathUtils.ceil(visibleWithOffset.bottom / rowHeight);
        h.lastCol = MathUtils.ceil(visibleWithOffset.right / colWidth);

        return h;
    }

    private void calculatePartSize(GridSize grid) {
        // partRenderWidth equals PART_SIZE times cols, the width the whole page would have when
        // rendered; loadCell scales it by a cell's relative width. With 3 columns, each full cell
        // is rendered PART_SIZE pixels wide.
        pageRelativePartWidth = 1f / grid.cols;
        pageRelativePartHeight = 1f / grid.rows;
        partRenderWidth = Constants.PART_SIZE / pageRelativePartWidth;
        partRenderHeight = Constants.PART_SIZE / pageRelativePartHeight;
    }

    private void loadVisible() {
        Holder h = getPageAndCoordsByOffset(holder, firstGrid);

        try {
            // A failure to open the page is only printed, and the thumbnail is still queued
            // afterwards.
            pdfView.pdfFile.openPage(h.page);
        } catch (PageRenderingException ex) {
            ex.printStackTrace();
        }

        loadThumbnail(h.page);

        // Detailed cells are queued only when the view reports its thumbnail as clear, and at most
        // CACHE_SIZE of them are queued.
        if(mustClearVisibleAreaOnThumb()) {
            loadPageCenter( h, firstGrid, Constants.CACHE_SIZE );
        }
    }

    public boolean mustClearVisibleAreaOnThumb() {
        Log.d(TAG, "mustClearVisibleAreaOnThumb scale: "+scale);
        return pdfView.isThumbnailClear();
    }

    private int loadPageCenter(Holder fh, GridSize firstGrid, int loadMax) {
        calculatePartSize(firstGrid);
        return loadPage(fh.page, fh.firstRow, fh.lastRow, fh.firstCol, fh.lastCol, loadMax);
    }

    /**
     * Load the read area on a page
     */
    private int loadPage(int fp, int fr, int lr, int fc, int lc, int max) {
        int nbLoaded = 0;
        // Cells are visited row by row. Cells that loadCell skips do not count toward max, and the
        // loop stops as soon as max cells are counted.
        for(int row = fr; row <= lr; row++) {
            for(int col = fc; col <= lc; col++) {
                if(loadCell(fp, row, col, pageRelativePartWidth, pageRelativePartHeight))
                    nbLoaded++;
                if(nbLoaded >= max)
                    return nbLoaded;
            }
        }
        return nbLoaded;
    }

    /**
     * Queues the rendering of one grid cell of the page unless it is already cached
     */
    private boolean loadCell(int page, int row, int col, float pageRelativePartWidth, float pageRelativePartHeight) {
        float relX = pageRelativePartWidth * col;
        float relY = pageRelativePartHeight * row;
        float relWidth = pageRelativePartWidth;
        float relHeight = pageRelativePartHeight;
        float renderWidth = partRenderWidth;
        float renderHeight = partRenderHeight;
        // Cells on the right or bottom edge are clipped to the page. A row or column index at or
        // past the grid end leaves a zero or negative size, so that cell is skipped.
        if(relX + relWidth > 1)
            relWidth = 1 - relX;
        if(relY + relHeight > 1)
            relHeight = 1 - relY;
        renderWidth *= relWidth;
        renderHeight *= relHeight;
        RectF pageRelativeBounds = new RectF(relX, relY, relX + relWidth, relY + relHeight);
        // the cell has a size according to the zoom factor
        if (renderWidth > 0 && renderHeight > 0) {
            // Saves cell status in cache
            if (!pdfView.cacheManager.upPartIfContained(page, pageRelativeBounds, cacheOrder)) {
                Log.d(TAG, "cell: " + cacheOrder + " is a new box");
                try {
                    pdfView.renderingHandler.addRenderingTask(page, renderWidth, renderHeight, pageRelativeBounds, false, cacheOrder, pdfView.isBestQuality(), pdfView.isAnnotationRendering());
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            } else
                Log.d(TAG, "cell: " + cacheOrder + " is already in cache");
            cellsRendered.put(cacheOrder,false);
            cacheOrder++;
            return true;
        } else
            return false;
    }

    /**
     * Add a rendering task to load the thumbnail
     */
    private void loadThumbnail(int page) {
        float[] sizes = getThumbnailSize(page);
        // The thumbnail uses id 0 and the thumbnail flag, and it is never entered in
        // cellsRendered.
        if(!pdfView.cacheManager.containsThumbnail(page, thumbnailRect))
            try {
                pdfView.renderingHandler.addRenderingTask(page, sizes[0], sizes[1], thumbnailRect, true, 0, pdfView.isBestQuality(), pdfView.isAnnotationRendering());
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
    }

    /*
     * Define size to render thumbnail based on ratio and scale.
     */
    private float[] getThumbnailSize(int page) {
        // Maximum thumbnail width, doubled for double truck pages
        int pngWidthLimit = pdfView.getThumbnailMaxWidth();
        // Example: a limit of 800 with a view 300 wide raises the width to 400. A ratio of 1.5
        // then gives 600, which is kept under 800. A page of 600 by 800 points gives a height of
        // 800, computed in integer arithmetic.
        if(pdfView.isDoubleTruck())
            pngWidthLimit = pngWidthLimit * 2;

        int pdfWidth = pdfView.pdfFile.getPageWidthPoint(page);
        int pdfHeight = pdfView.pdfFile.getPageHeightPoint(page);
        int width = pngWidthLimit;
        if(pdfView.getWidth() > 0) {
            width = pdfView.getWidth();
        }
        if(width < pngWidthLimit /2)
            width = pngWidthLimit /2;

        //Adjust width from the ratio;
        width = (int) (width * pdfView.getThumbnailRatio());
        if(width > pngWidthLimit)
            width = pngWidthLimit;
        int height = width * pdfHeight / pdfWidth;
        return new float[]{width, height};
    }

    // Initialize the cache, load visible and preload.
    void loadPages() {
        // Ids start at 1 so that allCellsRendered can compare the map size with cacheOrder - 1.
        cacheOrder = 1;
        cellsRendered = new HashMap<Integer,Boolean>();
        scale = pdfView.getScale();
        loadVisible();
    }

    public void setLoaded(Rect r) {
        visible = r;
    }

    /**
     * Unlike visibleWithOffset, this expansion is not clamped to the page. It returns null until
     * setLoaded has been called.
     */
    public Rect getLoaded() {
        if(visible != null) {
            Rect preload = new Rect();
            preload.left = visible.left - preloadOffset;
            preload.right = visible.right + preloadOffset;
            preload.top = visible.top - preloadOffset;
            preload.bottom = visible.bottom + preloadOffset;
            return preload ;
        }
        return visible;
    }

    public Rect getThumbnailAreaToClear(int page) {
        float[] sizes = getThumbnailSize(page);
        // The scaled size comes from holder.page rather than the page argument. The cell bounds of
        // the preloaded area are then mapped into thumbnail pixels, and the right and bottom edges
        // are extended by one extra cell. For example, colWidth 100 and right 480 give (5 * 100 +
        // 100) times ratioWidth.
        SizeF scaledSize = pdfView.pdfFile.getScaledPageSize(holder.page, pdfView.getScale());
        float ratioWidth = sizes[0] / scaledSize.getWidth();
        float ratioHeight = sizes[1] / scaledSize.getHeight();
        Rect r = new Rect();
        r.left = (int) (MathUtils.floor(visibleWithOffset.left / colWidth) * colWidth * ratioWidth);
        r.right = (int) ((MathUtils.ceil(visibleWithOffset.right / colWidth) * colWidth + colWidth) * ratioWidth);
        r.top = (int) (MathUtils.floor(visibleWithOffset.top / rowHeight) * rowHeight * ratioHeight);
        r.bottom = (int) ((MathUtils.ceil(visibleWithOffset.bottom / rowHeight) * rowHeight + rowHeight) * ratioHeight);
        return r;
    }

    public float getLoadedScale() {
        return scale;
    }

    public int getCacheOrder() {
        return cacheOrder;
    }

    public void setCellRendered(int i) {
        // Ids that are not tracked, such as the thumbnail's id 0, are ignored.
        if(cellsRendered != null && cellsRendered.containsKey(i))
            cellsRendered.put(i,true);
    }

    // Remove cell if cant be rendered
    public void removeCells(int i) {
        if(cellsRendered != null && cellsRendered.containsKey(i))
            cellsRendered.remove(i);
        // cacheOrder drops even when the id is not in the map, which keeps the count in step with
        // map entries once a cell is dropped.
        cacheOrder--;
    }

    /**
     * Returns 0 while the map is missing or its size differs from cacheOrder - 1, and returns -1
     * when every recorded cell is true. Otherwise it returns the first pending id in HashMap
     * iteration order. Example: cacheOrder 4 with {1:true, 2:false, 3:true} returns 2.
     */
    public int allCellsRendered() {

        if(cellsRendered != null) {
            Log.d(TAG, "cellsRendered size: " + cellsRendered.size());
            Log.d(TAG, "cacheOrder size: " + cacheOrder);
            Log.d(TAG, "cells state: " + cellsRendered.toString());

            if (cellsRendered.size() == cacheOrder - 1) {
                for (Integer i : cellsRendered.keySet()) {
                    if (cellsRendered.get(i) != Boolean.TRUE)
                        return i;
                }
                return -1;
            }
        }
        return 0;
    }
}

package com.library.viewer.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A rendered part of a page. The bounds are relative to the page (0 to 1 on both axes), so the
 * thumbnail, which covers the whole page, has the bounds 0,0,1,1.
 */
public class PagePart {
    private final int page;
    private Bitmap bitmap;
    private final RectF pageRelativeBounds;
    private final boolean thumbnail;
    private int cacheOrder;

    public PagePart(int page, Bitmap bitmap, RectF pageRelativeBounds, boolean thumbnail, int cacheOrder) {
        this.page = page;
        this.bitmap = bitmap;
        this.pageRelativeBounds = pageRelativeBounds;
        this.thumbnail = thumbnail;
        this.cacheOrder = cacheOrder;
    }

    public int getPage() {
        return page;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public RectF getPageRelativeBounds() {
        return pageRelativeBounds;
    }

    public boolean isThumbnail() {
        return thumbnail;
    }

    public int getCacheOrder() {
        return cacheOrder;
    }

    public void setCacheOrder(int cacheOrder) {
        this.cacheOrder = cacheOrder;
    }
}

package com.library.viewer;

import android.graphics.RectF;

import com.library.viewer.model.PagePart;
import com.library.viewer.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendered parts and thumbnails, oldest first. Used on the UI thread only. A part found again by
 * upPartIfContained counts as new. What falls out of the cache has its bitmap recycled.
 */
public class CacheManager {
    private final List<PagePart> parts = new ArrayList<>();
    private final List<PagePart> thumbnails = new ArrayList<>();

    /**
     * True when a part of the page with these bounds is cached; it then takes the new cacheOrder.
     */
    public boolean upPartIfContained(int page, RectF bounds, int cacheOrder) {
        PagePart part = find(parts, page, bounds);
        if (part == null)
            return false;
        parts.remove(part);
        part.setCacheOrder(cacheOrder);
        parts.add(part);
        return true;
    }

    public boolean containsThumbnail(int page, RectF bounds) {
        return find(thumbnails, page, bounds) != null;
    }

    public void cachePart(PagePart part) {
        add(parts, part, Constants.CACHE_SIZE);
    }

    public void cacheThumbnail(PagePart part) {
        add(thumbnails, part, Constants.THUMBNAILS_CACHE_SIZE);
    }

    public List<PagePart> getPageParts() {
        return parts;
    }

    public List<PagePart> getThumbnails() {
        return thumbnails;
    }

    public void recycle() {
        for (PagePart part : parts)
            part.getBitmap().recycle();
        for (PagePart part : thumbnails)
            part.getBitmap().recycle();
        parts.clear();
        thumbnails.clear();
    }

    /**
     * Adds the part last, in place of an equal one, and drops the oldest beyond max.
     */
    private static void add(List<PagePart> list, PagePart part, int max) {
        PagePart same = find(list, part.getPage(), part.getPageRelativeBounds());
        if (same != null) {
            list.remove(same);
            same.getBitmap().recycle();
        }
        list.add(part);
        while (list.size() > max)
            list.remove(0).getBitmap().recycle();
    }

    private static PagePart find(List<PagePart> list, int page, RectF bounds) {
        for (PagePart part : list) {
            if (part.getPage() == page && part.getPageRelativeBounds().equals(bounds))
                return part;
        }
        return null;
    }
}

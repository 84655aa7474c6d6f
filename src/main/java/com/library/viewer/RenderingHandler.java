/*
 * Handler on a rendering thread's looper. addRenderingTask wraps a request in a message;
 * handleMessage renders it through PdfFile and posts the outcome to the main looper. There the
 * running flag decides: while running, the listener gets the part, the page error or the failed
 * task; after stop, finished parts are handed back for recycling and errors are dropped. Tasks are
 * handled one at a time, in the order they were sent.
 */
package com.library.viewer;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.library.viewer.exception.PageRenderingException;
import com.library.viewer.listener.OnRenderingHandlerListener;
import com.library.viewer.model.PagePart;

/**
 * Renders page parts on the looper of its own thread, and hands the results to the listener on
 * the UI thread.
 */
public class RenderingHandler extends Handler {
    static final int MSG_RENDER_TASK = 1;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final OnRenderingHandlerListener listener;
    private final PdfFile pdfFile;
    /** Only read and written on the UI thread. */
    private boolean running = true;

    RenderingHandler(Looper looper, OnRenderingHandlerListener listener, PdfFile pdfFile) {
        super(looper);
        this.listener = listener;
        this.pdfFile = pdfFile;
    }

    public void addRenderingTask(int page, float width, float height, RectF bounds, boolean thumbnail, int cacheOrder, boolean bestQuality, boolean annotationRendering) {
        RenderingTask task = new RenderingTask(page, width, height, bounds, thumbnail, cacheOrder, bestQuality, annotationRendering);
        // Can be called from any thread; the task goes to the end of the queue.
        sendMessage(obtainMessage(MSG_RENDER_TASK, task));
    }

    @Override
    public void handleMessage(Message message) {
        RenderingTask task = (RenderingTask) message.obj;
        try {
            PagePart part = proceed(task);
            // running is read on the UI thread when the result arrives, not when rendering ends,
            // so a stop in between is still seen.
            uiHandler.post(() -> {
                if (running)
                    listener.onTaskBitmapRendered(part);
                else
                    listener.onTaskBitmapRecycle(part);
            });
        } catch (PageRenderingException ex) {
            uiHandler.post(() -> {
                if (running)
                    listener.onTaskPageError(ex);
            });
        } catch (Throwable t) {
            // e.g. OutOfMemoryError, or a bitmap of no area
            uiHandler.post(() -> {
                if (running)
                    listener.onTaskBitmapFailed(task);
            });
        }
    }

    /**
     * The page is opened on every task before it is drawn.
     */
    private PagePart proceed(RenderingTask task) throws PageRenderingException {
        pdfFile.openPage(task.page);
        // RGB_565 takes 2 bytes a pixel against 4 for ARGB_8888: a 256 by 256 tile needs 128 KB
        // instead of 256 KB, but has no transparency.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(task.width), Math.round(task.height),
                task.bestQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        pdfFile.renderPageBitmap(bitmap, task.page, task.bounds);
        return new PagePart(task.page, bitmap, task.bounds, task.thumbnail, task.cacheOrder);
    }

    /**
     * Called on the UI thread: drops the queued tasks, then disposes the document and ends the
     * thread once the task in progress is done. Parts finished after this are recycled.
     */
    void stop() {
        // Cleared first, so results already on their way to the UI thread are recycled instead of
        // cached.
        running = false;
        // Only tasks not yet started are removed; the one in progress runs to its end.
        removeMessages(MSG_RENDER_TASK);
        // Posted rather than called, so the document is closed on the rendering thread after the
        // current task and never while a page is being drawn.
        post(pdfFile::dispose);
        // quitSafely still handles the dispose message already due, then ends the looper; tasks
        // sent after this are not delivered.
        getLooper().quitSafely();
    }

    /**
     * Carries one request to the rendering thread and back to the listener on failure; cacheOrder
     * is the tile's key for PagesLoader and the cache.
     */
    public static class RenderingTask {
        public final int page;
        public final float width;
        public final float height;
        public final RectF bounds;
        public final boolean thumbnail;
        public final int cacheOrder;
        public final boolean bestQuality;
        public final boolean annotationRendering;

        public RenderingTask(int page, float width, float height, RectF bounds, boolean thumbnail, int cacheOrder, boolean bestQuality, boolean annotationRendering) {
            this.page = page;
            this.width = width;
            this.height = height;
            this.bounds = bounds;
            this.thumbnail = thumbnail;
            this.cacheOrder = cacheOrder;
            this.bestQuality = bestQuality;
            this.annotationRendering = annotationRendering;
        }
    }
}

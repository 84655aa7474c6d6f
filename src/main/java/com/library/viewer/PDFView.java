/*
 * Custom view that opens a document through a Configurator and shows its first page from rendered
 * parts. load opens the document on a new thread; loadComplete then installs a PdfFile and a
 * RenderingHandler on a fresh HandlerThread and queues work through PagesLoader. Rendered parts
 * come back on the UI thread through the OnRenderingHandlerListener callbacks and go into
 * CacheManager, and onDraw paints them scaled from page-relative bounds to the fitted page size.
 * The scale, quality and thumbnail settings are only stored here and exposed through getters and
 * setters.
 */
package com.library.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;

import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;
import com.library.pdfium.util.Size;
import com.library.pdfium.util.SizeF;
import com.library.viewer.exception.PageRenderingException;
import com.library.viewer.listener.OnDrawListener;
import com.library.viewer.listener.OnErrorListener;
import com.library.viewer.listener.OnLoadCompleteListener;
import com.library.viewer.listener.OnRenderingHandlerListener;
import com.library.viewer.model.PagePart;
import com.library.viewer.util.FitPolicy;
import com.library.viewer.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the first page of a document, fitted to the view: the thumbnail, then the tiles that
 * PagesLoader queues. The scale only raises the resolution of the tiles; zooming is left to the
 * parent view.
 */
public class PDFView extends View implements OnRenderingHandlerListener {

    /**
     * DEFAULT until a load ends, LOADED after loadComplete, ERROR after loadError. onDraw and
     * loadPages do nothing outside LOADED. While a second load runs, the view stays LOADED and
     * keeps showing the first document.
     */
    public enum State { DEFAULT, LOADED, ERROR }

    protected State state = State.DEFAULT;

    /**
     * These three are replaced together in loadComplete and are only touched on the UI thread.
     */
    PdfFile pdfFile;
    CacheManager cacheManager = new CacheManager();
    RenderingHandler renderingHandler;

    private final PagesLoader pagesLoader;
    /**
     * Brings load results from the loading thread back to the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One paint for every part, so the antialiasing and filter settings and the colour filter of
     * setBlackAndWhite apply to all of them at once.
     */
    private final Paint paint = new Paint();

    private OnErrorListener onErrorListener;
    private OnDrawListener onDrawListener;

    /** The latest configurator loaded: a load it replaced is dropped when it ends. */
    private Configurator loadingConfigurator;
    /** A configurator loaded before the view had a size, loaded from onSizeChanged. */
    private Configurator waitingConfigurator;

    private float scale = 1f;
    private boolean bestQuality;
    private boolean annotationRendering;
    private float thumbnailRatio = 1f;
    private int thumbnailMaxWidth = 1000;
    private boolean thumbnailClear;
    private boolean doubleTruck;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built with the view, so getPagesLoader works before any document is loaded.
        pagesLoader = new PagesLoader(this);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri, null);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    /**
     * Opens the document on a thread of its own, then goes on in loadComplete or loadError on
     * the UI thread.
     */
    private void load(Configurator configurator) {
        // Set before the thread starts. If A is loaded and then B, A's result finds B here and is
        // dropped.
        loadingConfigurator = configurator;
        Context context = getContext();
        // The view size is read on the UI thread and fixed in the PdfFile, so fitted page sizes do
        // not follow a later resize.
        Size viewSize = new Size(getWidth(), getHeight());
        new Thread(() -> {
            try {
                PdfiumCore pdfiumCore = new PdfiumCore(context);
                PdfDocument document = pdfiumCore.newDocument(configurator.open(context));
                PdfFile file = new PdfFile(pdfiumCore, document, configurator.pageFitPolicy, viewSize);
                // Posted because loadComplete changes the view, the cache and the renderer, which
                // belong to the UI thread.
                uiHandler.post(() -> loadComplete(configurator, file));
            } catch (Throwable t) {
                // Any throwable, including one from opening the source, ends in loadError.
                uiHandler.post(() -> loadError(configurator, t));
            }
        }).start();
    }

    private void loadComplete(Configurator configurator, PdfFile file) {
        if (configurator != loadingConfigurator) {
            // No one else holds a superseded document, so it is closed here.
            file.dispose();
            return;
        }
        // The old handler disposes the old document on its own thread after its current task, so a
        // page being rendered is not closed under it.
        if (renderingHandler != null)
            renderingHandler.stop();
        // Bitmaps of the previous document are freed before parts of the new one arrive.
        cacheManager.recycle();
        pdfFile = file;
        // One rendering thread per loaded document; stop ends the previous one.
        HandlerThread thread = new HandlerThread("PDF renderer");
        thread.start();
        renderingHandler = new RenderingHandler(thread.getLooper(), this, file);

        onErrorListener = configurator.onErrorListener;
        onDrawListener = configurator.onDrawListener;
        annotationRendering = configurator.annotationRendering;
        paint.setAntiAlias(configurator.antialiasing);
        paint.setFilterBitmap(configurator.antialiasing);
        // Set before the load listener runs, so a loadPages call from the listener is not ignored.
        state = State.LOADED;
        if (configurator.onLoadCompleteListener != null)
            configurator.onLoadCompleteListener.loadComplete(file.getPagesCount());
        loadPages();
    }

    private void loadError(Configurator configurator, Throwable t) {
        // A load that was superseded leaves the state and listeners alone.
        if (configurator != loadingConfigurator)
            return;
        state = State.ERROR;
        if (configurator.onErrorListener != null)
            configurator.onErrorListener.onError(t);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cleared before loading, as Configurator.load may store it here again if the view still
        // has no width or height.
        if (waitingConfigurator != null) {
            Configurator configurator = waitingConfigurator;
            waitingConfigurator = null;
            configurator.load();
        }
    }

    /**
     * Queues the thumbnail and the tiles of the area set by getPagesLoader().setLoaded(). Does
     * nothing unless a document is loaded.
     */
    public void loadPages() {
        if (state != State.LOADED)
            return;
        pagesLoader.loadPages();
        // Redraws at once with the parts already cached while the new tasks render.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state != State.LOADED)
            return;
        // Every part is scaled to page 0's fitted size; bounds are fractions of the page. With a
        // fitted size of 1080 by 1400, bounds (0.5, 0, 1, 0.5) give a destination of (540, 0,
        // 1080, 700).
        SizeF size = pdfFile.getPageSize(0);
        // Thumbnails first, so the sharper tiles are painted over them.
        for (PagePart part : cacheManager.getThumbnails())
            drawPart(canvas, part, size);
        for (PagePart part : cacheManager.getPageParts())
            drawPart(canvas, part, size);
        if (onDrawListener != null)
            onDrawListener.onLayerDrawn(canvas, size.getWidth(), size.getHeight(), 0);
    }

    private void drawPart(Canvas canvas, PagePart part, SizeF size) {
        RectF bounds = part.getPageRelativeBounds();
        // Whole pixels, so that neighbouring tiles meet without a seam.
        Rect dst = new Rect();
        new RectF(bounds.left * size.getWidth(), bounds.top * size.getHeight(),
                bounds.right * size.getWidth(), bounds.bottom * size.getHeight()).round(dst);
        canvas.drawBitmap(part.getBitmap(), null, dst, paint);
    }

    @Override
    public void onTaskBitmapRendered(PagePart part) {
        if (part.isThumbnail()) {
            cacheManager.cacheThumbnail(part);
        } else {
            cacheManager.cachePart(part);
            // Tiles are tracked by cacheOrder, so PagesLoader can count which cells of its pass
            // have arrived.
            pagesLoader.setCellRendered(part.getCacheOrder());
        }
        // Once every tile of the pass is there, the thumbnail is made transparent under them.
        if (pagesLoader.allCellsRendered() == -1 && pagesLoader.mustClearVisibleAreaOnThumb()) {
            for (PagePart thumbnail : cacheManager.getThumbnails()) {
                Bitmap bitmap = thumbnail.getBitmap();
                Bitmap cleared = Util.mergeBitmaps(bitmap, pagesLoader.getThumbnailAreaToClear(thumbnail.getPage()), 0);
                // The thumbnail takes the new bitmap before the old one is recycled, so it never
                // holds a recycled bitmap; when the same bitmap comes back nothing is freed.
                if (cleared != null && cleared != bitmap) {
                    thumbnail.setBitmap(cleared);
                    bitmap.recycle();
                }
            }
        }
        invalidate();
    }

    @Override
    public void onTaskBitmapRecycle(PagePart part) {
        // Reached for parts finished after the renderer stopped: they are freed instead of cached.
        part.getBitmap().recycle();
    }

    @Override
    public void onTaskBitmapFailed(RenderingHandler.RenderingTask task) {
        // The thumbnail is no cell of the pass: removing it would spoil PagesLoader's count.
        if (!task.thumbnail)
            pagesLoader.removeCells(task.cacheOrder);
    }

    @Override
    public void onTaskPageError(PageRenderingException ex) {
        if (onErrorListener != null)
            onErrorListener.onError(ex);
    }

    public PagesLoader getPagesLoader() {
        return pagesLoader;
    }

    /**
     * Setting the scale neither redraws nor queues new tiles by itself; loadPages does that.
     */
    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Stored only; nothing is redrawn or queued again here.
     */
    public void useBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    public boolean isBestQuality() {
        return bestQuality;
    }

    public boolean isAnnotationRendering() {
        return annotationRendering;
    }

    public float getThumbnailRatio() {
        return thumbnailRatio;
    }

    public void setThumbnailRatio(float thumbnailRatio) {
        this.thumbnailRatio = thumbnailRatio;
    }

    public int getThumbnailMaxWidth() {
        return thumbnailMaxWidth;
    }

    public void setThumbnailMaxWidth(int thumbnailMaxWidth) {
        this.thumbnailMaxWidth = thumbnailMaxWidth;
    }

    public boolean isThumbnailClear() {
        return thumbnailClear;
    }

    public void setThumbnailClear(boolean thumbnailClear) {
        this.thumbnailClear = thumbnailClear;
    }

    public boolean isDoubleTruck() {
        return doubleTruck;
    }

    public void setDoubleTruck(boolean doubleTruck) {
        this.doubleTruck = doubleTruck;
    }

    /**
     * Draws the page in grey.
     */
    public void setBlackAndWhite(boolean blackAndWhite) {
        // Saturation 0 turns every colour to grey; false removes the filter and restores colour.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        paint.setColorFilter(blackAndWhite ? new ColorMatrixColorFilter(matrix) : null);
        invalidate();
    }

    /**
     * Builder for one load. As an inner class, its load writes the waiting and loading
     * configurators of the view that created it.
     */
    public class Configurator {
        private final Uri uri;
        private final String assetName;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnDrawListener onDrawListener;
        private int spacing;
        private boolean antialiasing = true;
        private boolean annotationRendering;
        private FitPolicy pageFitPolicy = FitPolicy.WIDTH;
        private boolean autoSpacing;
        private boolean swipeHorizontal;

        private Configurator(Uri uri, String assetName) {
            this.uri = uri;
            this.assetName = assetName;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            this.onDrawListener = onDrawListener;
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            this.pageFitPolicy = pageFitPolicy;
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            this.autoSpacing = autoSpacing;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /**
         * Loads the document, or waits for the view to have a size, as the page is fitted to it.
         */
        public void load() {
            // The page is fitted to the view size, so with no size yet the load is postponed to
            // onSizeChanged.
            if (getWidth() == 0 || getHeight() == 0) {
                waitingConfigurator = this;
                return;
            }
            // Clearing it means an earlier configurator still waiting for a size will not load
            // later over this one.
            waitingConfigurator = null;
            PDFView.this.load(this);
        }

        /**
         * An asset is copied to a file of the cache dir, deleted once open.
         */
        private ParcelFileDescriptor open(Context context) throws IOException {
            // A content or file URI is opened read-only through the content resolver; no copy is
            // made.
            if (uri != null)
                return context.getContentResolver().openFileDescriptor(uri, "r");
            try (InputStream in = context.getAssets().open(assetName)) {
                // createTempFile gives each call its own name, so two loads of the same asset do
                // not write into one file.
                File file = File.createTempFile("asset", ".pdf", context.getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                }
                // The descriptor is opened before the file is deleted; the open descriptor keeps
                // the data readable until it is closed.
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                file.delete();
                return fd;
            }
        }
    }
}

/*
 * Renders rectangular regions of PDF pages into bitmaps for PdfBox views, sharing one PdfiumCore
 * and a cache of open documents keyed by file path. A view reaches addToList, which either hides
 * it or queues renderBox on a single worker thread. renderBox calls getBitmap, which opens or
 * reuses the document through getDocument, draws the scaled region with renderBmp and hands the
 * bitmap back to the view. getDocument stamps each path with its access time, and a repeating
 * 30-second timer closes documents idle for over a minute. Only page 0 is opened or rendered,
 * since pageNumber stays 0.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;

import com.library.pdf.Utils;
import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFiumManager {

    private static final String TAG = "PDFIUM_MANAGER";

    private static PDFiumManager instance;

    private PDFiumManager(Context context) {
        this.core = new PdfiumCore(context);
        this.context = new WeakReference<>(context);
        // One thread means queued renders run one after another, in the order views were added.
        this.executors = Executors.newFixedThreadPool(1);

        pageNumber = 0;
        documents = new HashMap<>();
        lastDocumentsAccess = new HashMap<>();

        this.timer = new PdfDocumentTimer() {
            @Override
            public void onFinish() {
                try {
                    Set<String> paths = lastDocumentsAccess.keySet();

                    if (core != null) {
                        for (String key : paths) {
                            // Example: a document last used 70000 ms ago passes the 60000 ms check
                            // and is closed, while one used 20000 ms ago stays open until a later
                            // pass.
                            long unusedForMills = System.currentTimeMillis() - lastDocumentsAccess.get(key);

                            // close documents that have not been used for a minute
                            if (unusedForMills > 60000) {
                                Log.d(TAG, "close document: " + key);
                                closeDocument(key);
                                // Dropping the cache entry makes the next getDocument call reopen
                                // the file; its access time is simply overwritten then.
                                documents.remove(key);
                            }
                        }
                    }

                    // Restarting in both branches keeps the check repeating every 30 seconds even
                    // if one pass throws.
                    timer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    timer.start();
                }
            }
        }.start();
    }

    /**
     * Double-checked locking: only the first caller's context is kept, and later contexts are
     * ignored.
     */
    public static PDFiumManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PDFiumManager.class) {
                if (instance == null) {
                    instance = new PDFiumManager(context);
                }
            }
        }

        return instance;
    }

    private WeakReference<Context> context;
    private PdfiumCore core;
    private ExecutorService executors;

    private int pageNumber;
    private HashMap<String, PdfDocument> documents;
    private HashMap<String, Long> lastDocumentsAccess;
    private CountDownTimer timer;

    /**
     * Fires once after 30000 ms with no useful ticks; the base onFinish just restarts it, and the
     * constructor's instance replaces that with the idle check.
     */
    abstract class PdfDocumentTimer extends CountDownTimer {

        public PdfDocumentTimer() {
            super(30000, 30000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            this.start();
        }
    }

    /**
     * If opening fails, null is stored, so the null check retries on the next call. Every call
     * refreshes the access time the timer compares against.
     */
    private PdfDocument getDocument(String path) {
        if (documents.get(path) == null) {
            documents.put(path, openDocument(path));
        }

        lastDocumentsAccess.put(path, System.currentTimeMillis());
        Log.d(TAG, "get document: " + path);
        return documents.get(path);
    }

    public PdfiumCore getCore() {
        return core;
    }

    /**
     * Opens the file read-only as a file URI through the content resolver, then opens page 0 for
     * rendering; an IOException is logged and null returned.
     */
    public PdfDocument openDocument(String path) {
        PdfDocument document = null;

        try {
            ParcelFileDescriptor fileDescriptor = getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(path)), "r");
            document = core.newDocument(fileDescriptor);
            core.openPage(document, pageNumber);
            Log.d(TAG, "open document: " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return document;
    }

    private void closeDocument(String path) {
        if (core != null && documents.get(path) != null) {
            core.closeDocument(documents.get(path));
        }
    }

    /**
     * A visible view is shown and queued for rendering; a hidden one has its image cleared and is
     * taken out of layout with GONE.
     */
    void addToList(final PdfBox view) {
        //add to load queue
        if (view.isVisible()) {
            view.setVisibility(View.VISIBLE);

            executors.submit(new Runnable() {
                @Override
                public void run() {
                    renderBox(view);
                }
            });
        } else {
            view.setImageResource(0);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Converts PDF points (72 per inch) to pixels at 150 dpi times the scale. Example: scale 2
     * gives 2 * 150 / 72 ≈ 4.17, so a box at x 36 gets offset -150, a 612-wide page spans 2550
     * pixels and a 72-wide box becomes 300 pixels.
     */
    public Bitmap getBitmap(PdfBox view, double scale) {
        Log.d("PDF_MANAGER_BOX", view.toString());

        PdfDocument document = getDocument(view.getPath());
        int dpi = 150;
        scale = scale * dpi / 72;

        // Negative origin offsets shift the page so the box's top-left corner lands at the
        // bitmap's origin; the bitmap is only box-sized, so the rest is clipped.
        return renderBmp(
                core,
                document,
                -(int) (view.getOriginLeft() * scale),
                -(int) (view.getOriginTop() * scale),
                (int) (view.getPageWidth() * scale),
                (int) (view.getPageHeight() * scale),
                (int) (view.getBoxWidth() * scale),
                (int) (view.getBoxHeight() * scale));
    }

    private void renderBox(PdfBox view) {
        try {
            Log.d("PDF_MANAGER_BOX", view.toString());

            double scale = view.getScale();
            Bitmap bmp = getBitmap(view, scale);

            // When the view asks to skip empty boxes and Utils.isEmpty reports this bitmap, it is
            // recycled instead of shown, leaving the view's image unchanged.
            if (view.isSkipEmpty() && Utils.isEmpty(bmp)) {
                bmp.recycle();
                Log.d("PDF_MANAGER_BOX", "skip " + view);
            } else {
                view.setBitmap(bmp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap renderBmp(
            PdfiumCore core,
            PdfDocument document,
            int offsetX, int offsetY,
            int pageWidth, int pageHeight,
            int viewWidth, int viewHeight
    ) {
        Bitmap bmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bmp.setDensity(getContext().getResources().getDisplayMetrics().densityDpi);
        core.renderPageBitmap(document, bmp, pageNumber, offsetX, offsetY, pageWidth, pageHeight);

        return bmp;
    }

    /**
     * Variant keyed by path rather than a view: the bitmap is sized from width and height times
     * the same 150 dpi factor, and the caller's context supplies the density.
     */
    public Bitmap renderBmp(Context context, String path, int offsetX, int offsetY, int pageWidth, int pageHeight, int width, int height, double flatScale) {
        int dpi = 150;
        double scale = flatScale * dpi / 72;

        Bitmap bmp = Bitmap.createBitmap((int) (width * scale), (int) (height * scale), Bitmap.Config.ARGB_8888);
        bmp.setDensity(context.getResources().getDisplayMetrics().densityDpi);

        PdfDocument document = getDocument(path);
        core.renderPageBitmap(
                document,
                bmp,
                pageNumber,
                (int) (-offsetX * scale),
                (int) (-offsetY * scale),
                (int) (pageWidth * scale),
                (int) (pageHeight * scale)
        );
        return bmp;
    }

    private Context getContext() {
        return this.context.get();
    }

}

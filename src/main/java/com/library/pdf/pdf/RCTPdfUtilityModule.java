package com.library.pdf.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.library.pdf.capture.ViewShot;
import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;
import com.library.pdfium.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class used to prepare pdf conversion functions
 */
public class RCTPdfUtilityModule extends ReactContextBaseJavaModule {

    /**
     * A single worker thread runs conversions one at a time, in call order, off the JS thread.
     */
    private ExecutorService executors;

    /**
     * Fixed name in the cache directory. Each print call deletes and reuses it.
     */
    private final static String TEMP_FILE = "PrintArticleGraph.jpeg";

    public RCTPdfUtilityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        executors = Executors.newFixedThreadPool(1);
    }

    @Override
    public String getName() {
        return "PdfUtility";
    }

    /**
     * Method used to convert pdf page to png
     * @param config ReadableMap var with source and destination
     */
    @ReactMethod
    public void pdfToPng(final ReadableMap config, final Promise promise) {
        // Resolution order matters. An existing PNG wins first, then a "text.png" in the same
        // directory. A leftover ".proc" marker rejects. Only when none exists is a new PNG
        // rendered.
        executors.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String source = config.getString("source");
                    String destination = config.getString("destination");

                    // test if page is double truck (png will be twice bigger)
                    boolean isDoubleTruck = config.getBoolean("isDoubleTruck");

                    // png max width
                    int pngWidthLimit = config.getInt("pngWidthLimit");

                    // only the first page is converted
                    int pageNumber = 0;

                    //get png file
                    File fDestination = new File(destination);

                    //generate procFile to prevent infinite generation of the same file (if generation falls on an error)
                    File fDestinationProc = new File(destination + ".proc");

                    //test to check if old destination exist and raise png
                    String oldDestination = destination.replace(fDestination.getName(), "text.png");
                    File fDestinationOld = new File(oldDestination);

                    if(fDestination.exists()) {
                        promise.resolve(destination);
                    } else if(fDestinationOld.exists()) {
                        promise.resolve(oldDestination);
                    }else if(fDestinationProc.exists()) {
                        promise.reject(new Exception("Impossible to generate png on this page " + destination));
                    } else {

                        try {
                            // The marker exists while rendering. If the process dies mid-render,
                            // it stays, and later calls reject instead of retrying. A failure to
                            // create it is only logged and rendering still proceeds.
                            fDestinationProc.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        long startTime = System.currentTimeMillis();

                        Log.d(getName(), "Start to generate png for " + source);

                        Bitmap bmp = generatePngThumbnail(
                                getReactApplicationContext(),
                                source,
                                pageNumber,
                                pngWidthLimit,
                                isDoubleTruck
                        );

                        long generatedTime = System.currentTimeMillis();

                        // Elapsed time is logged in seconds.
                        Log.d(getName(), "generated png for " + source + " in " + (generatedTime - startTime)/1000F);

                        //reject promise if error
                        if(bmp==null) {
                            promise.reject(new NullPointerException("Bitmap null"));
                        } else {
                            //save pdf to png
                            saveImage(
                                    bmp,
                                    destination);

                            //resolve promise with approve message
                            promise.resolve(destination);
                        }
                        // Reached after a save or a null bitmap. If saveImage throws, this line is
                        // skipped and the marker remains, so later calls for this destination
                        // reject.
                        fDestinationProc.delete();

                        //calc time for generate png
                        long finishTime = System.currentTimeMillis();

                        Log.d(getName(), "finish to generate png for " + source + " in " + (finishTime - startTime)/1000F);
                    }


                } catch (Exception | OutOfMemoryError e) {
                    promise.reject(e);
                }
            }
        });
    }

    /**
     * Second method to get the pdf size of the file and page to save
     */
    public static HashMap<String, Integer> getPageSize(Context context, String source, int pageNumber) {
        // Returns null on any failure, including running out of memory.
        try {
            HashMap<String, Integer> size = new HashMap<>();
            PdfiumCore pdfiumCore = new PdfiumCore(context);

            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(Uri.fromFile(new File(source)), "r");

            PdfDocument pdfDocument = pdfiumCore.newDocument(fd);

            Size s = pdfiumCore.getPageSize(pdfDocument, pageNumber);

            size.put("width", s.getWidth());
            size.put("height", s.getHeight());

            pdfiumCore.closeDocument(pdfDocument);
            return size;
        } catch(Exception | OutOfMemoryError e) {
            return null;
        }

    }


    /**
     * Method used to generate a bitmap png graph from a pdf
     */
    public static Bitmap generatePngThumbnail(
            Context context,
            String source,
            int pageNumber,
            int pngWidthLimit,
            boolean isDoubleTruck
    ) {
        // Returns null on any failure. pdfToPng turns that into a rejection.
        try {

        PdfiumCore pdfiumCore = new PdfiumCore(context);

        ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(Uri.fromFile(new File(source)), "r");

        PdfDocument pdfDocument = pdfiumCore.newDocument(fd);

        pdfiumCore.openPage(pdfDocument, pageNumber);

        int width = pdfiumCore.getPageWidthPoint(pdfDocument, pageNumber);
        int height = pdfiumCore.getPageHeightPoint(pdfDocument, pageNumber);

        //get detail of the screen
        int displayWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);

        // A double truck page gets twice the display width and twice the width limit.
        if(isDoubleTruck) {
            displayWidth *= 2;
            pngWidthLimit *= 2;
        }

        //get the ratio to resize the bitmap
        float ratio = (float) Math.min(pngWidthLimit, displayWidth) / width;

        int pngWidthPixels = Math.min(pngWidthLimit, displayWidth);
        int pngHeightPixels = (int) (ratio * height);

        // Scale 1, with the page size equal to the bitmap size, so the page is drawn over the
        // whole bitmap.
        Bitmap bmp = getPageBitmap(pdfiumCore, pdfDocument, pageNumber, pngWidthPixels, pngHeightPixels, pngWidthPixels, pngHeightPixels, 1);

            //close pdf to release memory
        pdfiumCore.closeDocument(pdfDocument);

        return bmp;


        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Method used to get the page bitmap to render to a view
     */
    private static Bitmap getPageBitmap(PdfiumCore pdfiumCore, PdfDocument document, int index, int width, int height, int pageWidth, int pageHeight, float scale) {

        // ARGB_8888 uses 4 bytes per pixel, so an 800x1397 bitmap takes about 4.5 MB.
        Bitmap bmp = Bitmap.createBitmap(
                (int) (width * scale),
                (int) (height * scale),
                Bitmap.Config.ARGB_8888
        );

        pdfiumCore.renderPageBitmap(
                document,
                bmp,
                index, //page index
                0, // x
                0, // y
                (int) (pageWidth * scale),
                (int) (pageHeight * scale)
        );
        return bmp;
    }

    /**
     * Queues a snapshot of the view with the given React tag on the UI thread. The promise is
     * handed to ViewShot. The rejection below covers only failures while setting up.
     */
    @ReactMethod
    public void print(ReadableMap params, Promise promise) {
        try {
            int target = -1;
            File outputFile = createTempFile(getReactApplicationContext());

            UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);

            target = params.getInt("target");

            double scale = params.getDouble("scale");

            ReadableMap viewSize = params.getMap("size");
            double pdfQuality =params.getDouble("pdfQuality");

            ViewShot viewShot = new ViewShot(target, scale, viewSize, pdfQuality, outputFile, promise);
            uiManager.addUIBlock(viewShot);
        } catch (Throwable ex) {
            ex.printStackTrace();
            promise.reject("Failed to snapshot view tag ");
        }
    }

    /**
     * Util method to save image from bitmap to file
     * @throws Exception
     */
    public static void saveImage(Bitmap bmp, String destination) throws Exception {
        FileOutputStream out = null;


        //container to catch error in progress enumerator
        Exception err = null;
        try {
            File file = new File(destination);
            File fDir = new File(file.getParent());
            //check if the parent directory of the destination exists or not
            if (!fDir.exists()) {
                fDir.mkdirs();
            }

            out = new FileOutputStream(file);

            //setup alpha color scale
            bmp.setHasAlpha(true);
            bmp.setPremultiplied(false);

            //compress bitmap to png
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            //set the error exception
            err = e;
        } finally {
            try {
                //close stream
                if (out != null) {
                    out.close();
                }

                //recycle the bitmap to prevent mem-leak
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            } catch (Exception e) {
                err = e;
            }
        }

        //rethrow the error of exception
        if(err != null)
            throw err;

    }

    @NonNull
    private File createTempFile(@NonNull Context context) {
        String tempFilePath = context
                .getCacheDir()
                .getPath() + "/" + TEMP_FILE;

        File tempFile = new File(tempFilePath);

        if (tempFile.exists()) {
            tempFile.delete();
        }

        return tempFile;
    }


}

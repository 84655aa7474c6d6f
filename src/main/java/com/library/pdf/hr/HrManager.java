/*
 * A singleton that loads bitmaps for HrBox views on a Scheduler thread pool and hands the results
 * to the UI thread. addToList filters out hidden boxes and boxes that have used up their retries,
 * then schedules renderBox. renderBox calls getBitmap, which tries the local file, then a zip
 * entry, then a URL download saved to the local path. The result is set on the UI thread and
 * reported through the box's listener. The static queue methods act on one shared Scheduler, and
 * startQueue and clearQueue replace it with a new one.
 */
package com.library.pdf.hr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.UiThreadUtil;
import com.library.pdf.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HrManager {
    /**
     * Retry starts at 0, so a box is scheduled at retry 0 and again at retry 1 after a re-add; at
     * 2, addToList stops.
     */
    private static final int MAX_RETRY = 2;
    /**
     * These native event names are mapped to JS callback props by RCTHrBoxManager.
     */
    public static final String EVENT_HR_DOWNLOADED = "topHrDownloaded";
    public static final String EVENT_HR_LOADED = "topHrLoaded";
    public static final String EVENT_HR_ERROR = "topHrError";

    private static HrManager instance;
    private Scheduler scheduler;

    private HrManager(){
        init();
    }

    /**
     * The instance is created lazily, and the null check is repeated inside the lock so concurrent
     * first calls build it once.
     */
    public static HrManager getInstance() {
        if (instance == null) {
            synchronized (HrManager.class) {
                if (instance == null) instance = new HrManager();
            }
        }
        return instance;
    }

    /**
     * Pending tasks are dropped from the current scheduler's queue, then startQueue swaps in a new
     * Scheduler. Later loads therefore use the default pool size again, not one set earlier by
     * setPoolSize.
     */
    public static void clearQueue(){
        if(getInstance().scheduler != null) getInstance().scheduler.clear();
        HrManager.startQueue();
    }
  
    public static void setPoolSize(int size){
        if(getInstance().scheduler != null) getInstance().scheduler.setPoolSize(size);
    }
  
    /**
     * Each call replaces the scheduler, so tasks scheduled afterwards go to the new pool.
     */
    public static void startQueue(){
        getInstance().init();
    }

    public void init(){
        this.scheduler = new Scheduler();
    }

    public static void pauseQueue(){
        if(getInstance().scheduler != null) getInstance().scheduler.pause();
    }

    public static void resumeQueue(){
        if(getInstance().scheduler != null) getInstance().scheduler.resume();
    }

    /**
     * Callers run this on the UI thread because it changes view state. A hidden box is cleared and
     * set GONE. A visible box with retry at 2 or more returns without changing what is shown.
     */
    void addToList(HrBox view) {
        if (!view.isVisible() || view.getRetry() >= MAX_RETRY ) {
            if(!view.isVisible()){
              view.setImageResource(0);
              view.setVisibility(View.GONE);
            }
            return;
        }
        view.setVisibility(View.VISIBLE);
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        renderBox(view);
                    }
                    catch (OutOfMemoryError ome) {
                        System.gc();
                        view.setRetry(view.getRetry() + 1);
                        // addToList changes the view, so it runs on the UI thread.
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addToList(view);
                            }
                        });
                    }
                }
            });
        }
        catch (OutOfMemoryError ome) {
            System.gc();
            view.setRetry(view.getRetry() + 1);
            addToList(view);
        }

    }

    /**
     * download from url into dest and decode the saved file
     */
    public static Bitmap getBitmapFromURL(HrBox view, String dest) throws IOException {
        // The network call blocks the calling thread. The body is written to dest, so the next
        // getBitmap finds it as a local file. If that file can't be decoded, the next call deletes
        // it and downloads again.
        URL url = new URL(view.getUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();

        File localFile = new File(dest);
        try (InputStream is = connection.getInputStream();
             OutputStream os = new FileOutputStream(localFile)) {
            byte[] b = new byte[4096];
            int length;
            while ((length = is.read(b)) != -1) {
                os.write(b, 0, length);
            }
            os.flush();
        }

        // Returns null when the saved bytes are not a decodable image.
        return BitmapFactory.decodeFile(dest, getImageConfig(view.isGraph()));
    }

    /**
     * inScaled false keeps the source pixel size regardless of screen density. RGB_565 takes 2
     * bytes per pixel instead of 4, so a 1000x1000 page needs about 2 MB instead of 4 MB, with no
     * alpha.
     */
    private static BitmapFactory.Options getImageConfig(boolean graph){
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inDither = false;
      options.inPreferredConfig = graph ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
      return options;
    }

    /**
     * load from local zip, using the file name of the box path as entry name
     */
    private Bitmap bitmapFromZip(HrBox view) throws IOException, OutOfMemoryError{
        String archive = view.getZipPath();
        File path = new File(view.getPath());
        String fileName = path.getName();
        Bitmap image = null;
        try(ZipFile zipfile = new ZipFile(archive)){
            ZipEntry entry = zipfile.getEntry(fileName);
            if(entry != null) {
                BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(entry));
                image = BitmapFactory.decodeStream(bis, null, getImageConfig(view.isGraph()));
            }
        }
        return image;
    }

    /**
     * get bitmap by path or zip or url
     */
    public Bitmap getBitmap(HrBox view){
        String localHrPath = view.getPath();
        String zipHrPath = view.getZipPath();
        // The path must be non-null, since new File(null) throws NullPointerException before the
        // try.
        File localHrFile = new File(localHrPath);
        File zipHrFile = zipHrPath != null ? new File(zipHrPath) : null;
        Bitmap image = null;
        try{
            if(localHrFile.exists()) {
                Log.d("HR_MANAGER_FROM_FILE", view.toString());
                image = BitmapFactory.decodeFile(localHrPath, getImageConfig(view.isGraph()));
                // an undecodable local file is removed
                if(image == null){
                    boolean deleted = localHrFile.delete();
                    Log.d("HR_MANAGER_DELETE", localHrPath + ": " + deleted);
                }
            }
            if(image == null){
                if (zipHrFile != null && zipHrFile.exists()) {  // fallback path
                    Log.d("HR_MANAGER_FROM_ZIP", view.toString());
                    image = bitmapFromZip(view);
                }
                else if(view.getUrl() != null){
                    Log.d("HR_MANAGER_FROM_URL", view.toString());
                    image = getBitmapFromURL(view, localHrPath);
                    if(image != null &&  view.getListener() != null){
                        view.getListener().onDownloaded(view);
                    }
                }
            }
        }
        catch (Exception e){
            if(view.getListener() != null){
                view.getListener().onError(view, e);
            }
            e.printStackTrace();
        }
        return image;
    }


    /**
     * A box that is already drawn and not invalidated is skipped. The flag is cleared before
     * loading, so an invalidate that arrives during the load causes another reload on the next
     * addToList.
     */
    private void renderBox(final HrBox view){
        try{
            Log.d("HR_MANAGER_DRAW", view.toString());
            if (!view.isDrawn() || view.isInvalidate()) {
                view.setInvalidate(false);
                Bitmap image = getBitmap(view);
                if(image != null) {
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When skipEmpty is set and Utils.isEmpty accepts the bitmap, it is
                            // recycled instead of shown. onLoadEnd still fires in both cases.
                            if(view.isSkipEmpty() && Utils.isEmpty(image)){
                                image.recycle();
                                Log.d("HR_MANAGER_DRAW","skip " + view.toString());
                            }
                            else{
                                view.setImageBitmap(image);
                            }
                            if(view.getListener() != null){
                                view.getListener().onLoadEnd(view);
                            }
                        }
                    });
                }
            }
        }
        catch(Exception | OutOfMemoryError e){
            if(view.getListener() != null){
                view.getListener().onError(view, e);
            }
            e.printStackTrace();
        }
    }

}

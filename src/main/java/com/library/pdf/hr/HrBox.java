/*
 * An image view that records where its bitmap comes from (a local path, a zip archive or a URL),
 * along with the flags and retry count that HrManager reads when it schedules and loads the box.
 * getBitmap hands the work to HrManager, which tries those sources in turn and reports back
 * through the listener.
 */
package com.library.pdf.hr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.library.pdf.Box;

public class HrBox extends Box {
    private int index;
    /**
     * Counts reloads after OutOfMemoryError. HrManager stops scheduling the box once this reaches
     * 2, and RCTHrBoxManager resets it to 0 on each prop batch and on invalidate.
     */
    private int retry = 0;
    private String path;
    private String zipPath;
    private String url;
    private OnDownloadListener listener;
    private String name;
    /**
     * When false, HrManager.addToList clears the image and sets the view GONE instead of loading
     * it.
     */
    private boolean visible;
    /**
     * When true, bitmaps are decoded as RGB_565 instead of ARGB_8888.
     */
    private boolean graph;

    public HrBox(Context context) {
        super(context);
        // FIT_XY stretches the bitmap to the view bounds without keeping its aspect ratio.
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public OnDownloadListener getListener() {
        return listener;
    }

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public void setPath(String path){
      this.path = path;
    }
  
    public String getPath(){
      return this.path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public Bitmap getBitmap(int quality) {
        // The quality argument is ignored. The call can read files and download, so it blocks its
        // thread.
        return HrManager.getInstance().getBitmap(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public int getRetry() {
        return retry;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * setImageBitmap wraps the bitmap in a BitmapDrawable, so this becomes true after a successful
     * draw and false after setImageResource(0). renderBox skips reloading while it is true, unless
     * the box is invalidated.
     */
    public boolean isDrawn() {
      return getDrawable() instanceof BitmapDrawable;
    }

    public void setGraph(boolean graph) { this.graph = graph; }
    public boolean isGraph() { return this.graph; }

    /**
     * Used in HrManager's log lines; skipEmpty comes from Box.
     */
    public String toString(){
      StringBuilder sb = new StringBuilder();
      sb.append("HrBox{");
      sb.append("path='").append(path).append('\'');
      sb.append(", index=").append(index);      
      sb.append(", graph=").append(graph);      
      sb.append(", zipPath='").append(zipPath).append('\'');
      sb.append(", url='").append(url).append('\'');
      sb.append(", skipEmpty='").append(isSkipEmpty()).append('\'');
      sb.append(", visible='").append(visible).append('\'');
      sb.append(", drawn='").append(isDrawn()).append('\'');
      sb.append('}');
      return sb.toString();
    }
}

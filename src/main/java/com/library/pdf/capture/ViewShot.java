/*
 * Captures the view with a React tag into a JPEG file and resolves the promise with the file's
 * path. execute runs as a UIBlock with the native view hierarchy: it draws the whole view into a
 * bitmap, then walks the tree with findBoxes to list the visible Box views and their rectangles. A
 * new thread then draws each box's own bitmap over its rectangle on the same canvas, writes the
 * file and settles the promise. The lists and the canvas are filled before the thread starts and
 * are only read by it afterwards.
 */
package com.library.pdf.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.library.pdf.Box;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of the view with a React tag, written as JPEG. The view is drawn on the UI thread; the
 * boxes in it are then drawn over it from their own bitmaps off the UI thread, so the print is
 * sharp.
 */
public class ViewShot implements UIBlock {
    private final int tag;
    private final double scale;
    private final ReadableMap size;
    private final double pdfQuality;
    private final File output;
    private final Promise promise;

    public ViewShot(int tag, double scale, ReadableMap size, double pdfQuality, File output, Promise promise) {
        this.tag = tag;
        this.scale = scale;
        this.size = size;
        this.pdfQuality = pdfQuality;
        this.output = output;
        this.promise = promise;
    }

    @Override
    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
        try {
            View view = nativeViewHierarchyManager.resolveView(tag);
            if (view == null) {
                promise.reject(new IllegalArgumentException("No view found with reactTag: " + tag));
                return;
            }
            // The bitmap size is the requested size times scale, truncated to whole pixels: width
            // 200.5 and height 100 at scale 2 give 401 by 200.
            Bitmap bitmap = Bitmap.createBitmap((int) (size.getDouble("width") * scale),
                    (int) (size.getDouble("height") * scale), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // Maps view pixels onto the bitmap: a view 800 px wide drawn into 400 px gets a factor
            // of 0.5. The factor stays on the canvas, so the box rectangles, given in view pixels,
            // land in the right place later.
            canvas.scale(bitmap.getWidth() / (float) view.getWidth(), bitmap.getHeight() / (float) view.getHeight());
            view.draw(canvas);

            final List<Box> boxes = new ArrayList<>();
            final List<Rect> places = new ArrayList<>();
            // Runs after draw, so the boxes cover what the view drew for them.
            findBoxes(view, view, boxes, places);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < boxes.size(); i++) {
                            // pdfQuality is truncated to an int. A box that returns null keeps
                            // whatever the view drew in its place.
                            Bitmap boxBitmap = boxes.get(i).getBitmap((int) pdfQuality);
                            if (boxBitmap != null) {
                                // A null source draws the whole box bitmap, stretched to fill its
                                // rectangle.
                                canvas.drawBitmap(boxBitmap, null, places.get(i), null);
                            }
                        }
                        // JPEG at quality 90 has no alpha channel, so transparent pixels do not
                        // survive in the file.
                        try (OutputStream out = new FileOutputStream(output)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }
                        promise.resolve(output.getAbsolutePath());
                    } catch (Throwable e) {
                        promise.reject(e);
                    }
                }
            }).start();
        } catch (Throwable e) {
            // A failure before the thread starts, such as an unknown tag's lookup throwing, still
            // settles the promise.
            promise.reject(e);
        }
    }

    /**
     * Collects the visible boxes below view, each with its place in root's coordinates.
     */
    private static void findBoxes(View root, View view, List<Box> boxes, List<Rect> places) {
        // The children of a box are not searched. A box that is not VISIBLE is skipped, since Box
        // is an ImageView and not a ViewGroup.
        if (view instanceof Box && view.getVisibility() == View.VISIBLE) {
            Rect place = new Rect(0, 0, view.getWidth(), view.getHeight());
            // When root is the box itself its place is already in root coordinates. Otherwise root
            // is cast to ViewGroup, which holds because view is below it. The offset adds up each
            // parent's position: a box at (10, 20) in a child placed at (100, 0) ends up at (110,
            // 20).
            if (view != root) {
                ((ViewGroup) root).offsetDescendantRectToMyCoords(view, place);
            }
            boxes.add((Box) view);
            places.add(place);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findBoxes(root, group.getChildAt(i), boxes, places);
            }
        }
    }
}

/*
 * Shows a PDF from a file path, URI or bundled asset inside a React Native view, and loads pages
 * for the area that JS reports as visible. Setters store the source and the visible area, then
 * drawPdf acts on them. Its first call configures the loader and loads the document; later calls
 * only reload pages when the scale or the visible area calls for it. The state field, shared with
 * the superclass, selects between these two paths, and changing the source resets it. Load, error
 * and draw callbacks go back to JS as onPdfLoaded, onPdfError and onPdfDrawn events addressed to
 * this view's id.
 */
package com.library.pdf.pdf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.library.viewer.PDFView;
import com.library.viewer.listener.OnDrawListener;
import com.library.viewer.listener.OnErrorListener;
import com.library.viewer.listener.OnLoadCompleteListener;
import com.library.viewer.util.FitPolicy;

import java.io.File;
import java.util.Objects;

/**
 * Implements the three listeners itself so drawPdf can register this instance with onLoad, onError
 * and onDraw on the configurator.
 */
public class PdfView extends PDFView implements OnLoadCompleteListener, OnErrorListener, OnDrawListener {
    private ThemedReactContext context;
    private String path;
    private String assetName;

    /**
     * Passed to pageFitPolicy on each initial load; nothing in this class changes it from HEIGHT.
     */
    private FitPolicy fitPolicy = FitPolicy.HEIGHT;
    /*
     tile visible
     */
    private float offsetX = 0;
    /**
     * Offsets and visible size arrive from JS in density-independent pixels, unscaled;
     * getVisibleRectByReact converts them.
     */
    private float offsetY = 0;
    private float visibleWidth = 0;
    private float visibleHeight = 0;

    /**
     * The React context is kept because each callback needs it to reach the JS event emitter.
     */
    public PdfView(ThemedReactContext context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void loadComplete(int nbPages) {
        RCTEventEmitter events = context.getJSModule(RCTEventEmitter.class);
        // getId() is the React view tag, so the event reaches only this component's handler; the
        // payload is null.
        events.receiveEvent(getId(),"onPdfLoaded", null);
    }

    @Override
    public void onError(Throwable t) {
        RCTEventEmitter events = context.getJSModule(RCTEventEmitter.class);
        WritableMap payload = Arguments.createMap();
        // The message is null when the throwable carries none.
        payload.putString("message", t.getMessage());
        events.receiveEvent(getId(),"onPdfError", payload);
    }

    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
        RCTEventEmitter events = context.getJSModule(RCTEventEmitter.class);
        events.receiveEvent(getId(),"onPdfDrawn", null);
    }

    /**
     * Converts dp to pixels, then multiplies by the current zoom; e.g. offsetX 10 and width 100 at
     * density 2 and scale 1.5 give left (int)(20*1.5)=30 and right (int)((20+200)*1.5)=330, with
     * casts truncating.
     */
    private Rect getVisibleRectByReact() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float _offsetX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetX, dm);
        float _offsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetY, dm);
        float _visibleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, visibleWidth, dm);
        float _visibleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, visibleHeight, dm);
        Rect visibleRect = new Rect();
        visibleRect.left = (int) (_offsetX * getScale());
        visibleRect.top = (int) (_offsetY * getScale());
        visibleRect.right = (int) ((_offsetX + _visibleWidth) * getScale());
        visibleRect.bottom = (int) ((_offsetY + _visibleHeight) * getScale());
        return visibleRect;
    }

    /**
     * Does nothing until a path or asset is set. The first call, and the first after the path or
     * asset changed, configures and loads the document. Other calls only reload pages, and only when
     * the scale changed or the visible area left the loaded area.
     */
    public void drawPdf() {
        if(path == null && assetName == null) {
            return;
        }
        // Both branches below store this rect as the loaded area, so it is computed once up front.
        Rect newVisibleRect = getVisibleRectByReact();
        Rect loadedRect = getPagesLoader().getLoaded();

        Log.d("PDF_VIEW", "state: " + state);
        Log.d("PDF_VIEW", "visible rect: " + newVisibleRect);
        Log.d("PDF_VIEW", "loaded rect: " + loadedRect);
        // A non-default state with a loaded rect means the document is already open, so only pages
        // need refreshing.
        if (state != State.DEFAULT && loadedRect != null) {
            // Exact float comparison: any scale change reloads pages, even when the loaded rect
            // still covers the visible one.
            if(getScale() != getPagesLoader().getLoadedScale()) {
                Log.d("PDF_VIEW", "update");
                getPagesLoader().setLoaded(newVisibleRect);
                loadPages();
            } else if(!loadedRect.contains(newVisibleRect)) {
                Log.d("PDF_VIEW", "update");
                getPagesLoader().setLoaded(newVisibleRect);
                loadPages();
            }
        } else {
            Log.d("PDF_VIEW", "init pdf view");
            // Set before load so the first page load already targets the visible area.
            getPagesLoader().setLoaded(newVisibleRect);
            useBestQuality(true);
            PDFView.Configurator configurator;
            // When both an asset and a path are set, the asset wins.
            if (assetName != null) {
                configurator = fromAsset(assetName);
            } else {
                configurator = fromUri(getURI(path));
            }
            configurator.onLoad(this)
                .onError(this)
                .onDraw(this)
                .spacing(0)
                .enableAntialiasing(true)
                .enableAnnotationRendering(true)
                .pageFitPolicy(fitPolicy)
                .autoSpacing(false)
                .swipeHorizontal(true)
                .load();
        }
    }

    public void setPath(String path) {
        // Another document is configured and loaded from scratch by the next drawPdf.
        if (!Objects.equals(this.path, path)) state = State.DEFAULT;
        this.path = path;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    private Uri getURI(String uri) {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() != null && ! parsed.getScheme().isEmpty()) {
            return parsed;
        }
        return Uri.fromFile(new File(uri));
    }

    public void setVisibleWidth(float width) {
        this.visibleWidth = width;
    }

    public void setVisibleHeight(float height) {
        this.visibleHeight = height;
    }

    public void setAssetName(String assetName) {
        if (!Objects.equals(this.assetName, assetName)) state = State.DEFAULT;
        this.assetName = assetName;
    }
}

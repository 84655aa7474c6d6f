/*
 * Exposes PdfBox to React Native as the native view "RCTPdfBox", forwarding each prop to the
 * matching PdfBox setter. After React applies a batch of prop changes, onAfterUpdateTransaction
 * hands the view to the shared PDFiumManager, which hides it or queues a render using the now
 * complete props.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTPdfBoxManager extends SimpleViewManager<PdfBox> {

    private static final String REACT_CLASS = "RCTPdfBox";

    /**
     * Holds the most recently created view and is set to null whenever any view is dropped.
     */
    private PdfBox pdfBox;

    private Context context;

    private final PDFiumManager mgrInstance;

    /**
     * Fetches the PDFiumManager singleton up front; if none exists yet, it is created with this
     * application context.
     */
    public RCTPdfBoxManager(ReactApplicationContext reactContext) {
        super();
        context = reactContext;
        mgrInstance = PDFiumManager.getInstance(context);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @NonNull
    public PdfBox createViewInstance(@NonNull ThemedReactContext reactContext) {
        PdfBox v = new PdfBox(reactContext);
        this.pdfBox = v;
        return v;
    }

    @Override
    public void onDropViewInstance(@NonNull PdfBox pdfBox) {
        this.pdfBox = null;
    }

    @ReactProp(name = "path")
    public void setPath(PdfBox view, String path) {
        view.setPath(path);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(PdfBox view, ReadableMap coordinates) {
        view.setCoordinates(coordinates);
    }

    @ReactProp(name = "pageSize")
    public void setPageSize(PdfBox view, ReadableMap pageSize) {
        view.setPageSize(pageSize);
    }

    @ReactProp(name = "scale")
    public void setScale(PdfBox view, float scale) {
        view.setScale(scale);
    }

    @ReactProp(name = "pageId")
    public void setPageId(PdfBox view, int pageId) {
        Log.d("RCTPdfBox", "set page id: " + pageId);
        view.setPageId(pageId);
    }

    @ReactProp(name = "artId")
    public void setArtId(PdfBox view, int artId) {
        Log.d("RCTPdfBox", "set art id: " + artId);
        view.setArtId(artId);
    }

    @ReactProp(name = "visible")
    public void setVisible(PdfBox view, boolean visible) {
        view.setVisible(visible);
    }

    /**
     * Lets PDFiumManager discard a rendered bitmap that Utils.isEmpty reports instead of showing
     * it.
     */
    @ReactProp(name = "skipEmpty")
    public void setSkipEmpty(PdfBox view, boolean skip) {
        view.setSkipEmpty(skip);
    }

    /**
     * Runs once per prop batch, so the view is queued after every prop in that batch is applied
     * rather than after each single prop.
     */
    @Override
    public void onAfterUpdateTransaction(@NonNull PdfBox view) {
        super.onAfterUpdateTransaction(view);

        //add to load queue
        mgrInstance.addToList(view);
    }

    /**
     * Declares the direct events onBoxDrawn and onPdfError with matching registration names so
     * JavaScript handlers of those names can be attached.
     */
    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.builder()
                .put("onBoxDrawn", MapBuilder.of("registrationName", "onBoxDrawn"))
                .put("onPdfError", MapBuilder.of("registrationName", "onPdfError"))
                .build();
    }

}

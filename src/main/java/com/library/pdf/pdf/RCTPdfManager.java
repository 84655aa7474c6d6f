/*
 * Registers the PDF view as the native component named RCTPdf and forwards each JS prop to the
 * matching PdfView setter. After each batch of prop updates it calls drawPdf, so the view loads or
 * refreshes once, with every new value in place. It also exports the three direct events, so JS
 * handlers receive what PdfView emits.
 */
package com.library.pdf.pdf;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTPdfManager extends SimpleViewManager<PdfView> {
    private final static String REACT_CLASS = "RCTPdf";
    /**
     * Holds the most recently created view and is cleared when a view is dropped.
     */
    private PdfView pdfView;

    public RCTPdfManager(ReactApplicationContext reactContext) {
        super();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public PdfView createViewInstance(ThemedReactContext context) {
        // Null attributes because the view is built in code, not inflated from XML.
        pdfView = new PdfView(context, null);
        return pdfView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDropViewInstance(PdfView pdfView) {
        this.pdfView = null;
    }

    @ReactProp(name = "path")
    public void setPath(PdfView pdfView, String path) {
        pdfView.setPath(path);
    }

    @ReactProp(name = "asset")
    public void setAsset(PdfView pdfView, String asset) {
        pdfView.setAssetName(asset);
    }

    @ReactProp(name = "offsetX")
    public void setOffsetX(PdfView pdfView, float offsetX) {
        pdfView.setOffsetX(offsetX);
    }

    @ReactProp(name = "offsetY")
    public void setOffsetY(PdfView pdfView, float offsetY) {
        pdfView.setOffsetY(offsetY);
    }

    @ReactProp(name = "visibleWidth")
    public void setVisibleWidth(PdfView pdfView, float width) {
        pdfView.setVisibleWidth(width);
    }

    @ReactProp(name = "visibleHeight")
    public void setVisibleHeight(PdfView pdfView, float height) {
        pdfView.setVisibleHeight(height);
    }

    /**
     * Applied to the view at once; the drawPdf that follows compares it with the loaded scale to
     * decide whether pages reload.
     */
    @ReactProp(name = "scale")
    public void setScale(PdfView pdfView, float scale) {
        pdfView.setScale(scale);
    }

    @ReactProp(name = "thumbnailRatio")
    public void setThumbnailRatio(PdfView pdfView, float ratio) {
        pdfView.setThumbnailRatio(ratio);
    }

    @ReactProp(name = "blackAndWhite")
    public void setBlackAndWhite(PdfView pdfView, boolean blackAndWhite) {
        pdfView.setBlackAndWhite(blackAndWhite);
    }

    @ReactProp(name = "thumbnailMaxWidth")
    public void setThumbnailMaxWidth(PdfView pdfView, int thumbnailMaxWidth) {
        pdfView.setThumbnailMaxWidth(thumbnailMaxWidth);
    }

    @ReactProp(name = "thumbnailClear")
    public void setThumbnailClear(PdfView pdfView, boolean isThumbnailClear) {
        pdfView.setThumbnailClear(isThumbnailClear);
    }

    @ReactProp(name = "isDoubleTruck")
    public void setIsDoubleTruck(PdfView pdfView, boolean isDoubleTruck) {
        pdfView.setDoubleTruck(isDoubleTruck);
    }

    /**
     * Runs after all props of one update are set, so drawPdf sees the path, offsets and visible
     * size together instead of reacting to each setter with partial values.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onAfterUpdateTransaction(PdfView pdfView) {
        super.onAfterUpdateTransaction(pdfView);
        pdfView.drawPdf();
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each registration name equals the event name that PdfView passes to receiveEvent, which
        // is what links the native event to the JS prop of the same name.
        return MapBuilder.<String, Object>builder()
                .put("onPdfDrawn", MapBuilder.of("registrationName", "onPdfDrawn"))
                .put("onPdfError", MapBuilder.of("registrationName", "onPdfError"))
                .put("onPdfLoaded", MapBuilder.of("registrationName", "onPdfLoaded"))
                .build();
    }
}

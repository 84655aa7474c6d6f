/*
 * Exposes PngView to React Native under the name "RCTPngView" and handles its "path" property. A
 * path that names an existing file is handed to the view. A missing file, or any exception while
 * checking it, sends an "onImageError" direct event carrying an empty map to that view's
 * JavaScript side.
 */
package com.library.pdf.png;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.util.Map;

public class RCTPngViewManager extends SimpleViewManager<PngView> {
    private static final String REACT_CLASS = "RCTPngView";
    private final ReactApplicationContext reactContext;
    public RCTPngViewManager(ReactApplicationContext reactContext){
        super();
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @NonNull
    protected PngView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PngView(reactContext,null);
    }

    /**
     * The path string is wrapped in a File and checked with exists() before the view receives it,
     * so the view only ever gets files that were present at that moment.
     */
    @ReactProp(name = "path")
    public void setPath(PngView view, String path) {
        try {
            File image = new File(path);
            if(image.exists())
                view.setPath(image);
            else
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "onImageError", Arguments.createMap());
        } catch (Exception e) {
            // A null path makes the File constructor throw, so it lands here and reports the same
            // error as a missing file.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "onImageError", Arguments.createMap());
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registering the event name as its own registrationName lets JavaScript receive the
        // direct event through a prop called onImageError.
        return MapBuilder.builder().put("onImageError", MapBuilder.of("registrationName", "onImageError")).build();
    }
}

/*
 * Exposes HrBox to React Native as "RCTHrBox". Each prop is copied into a field on the box, and
 * after every prop batch the box's retries are reset and it is queued on the shared HrManager.
 * Command 0 forces a reload. Each box gets a listener that turns HrManager callbacks into direct
 * events targeted at the view id.
 */
package com.library.pdf.hr;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

public class RCTHrBoxManager extends SimpleViewManager<HrBox> {
    private static final String REACT_CLASS = "RCTHrBox";
    /**
     * Command id for forcing a reload of a box that is already drawn.
     */
    private static final int INVALIDATE_BOX = 0;

    private ReactApplicationContext reactContext;
    /**
     * All boxes share the one HrManager and its scheduler.
     */
    private final HrManager mgrInstance = HrManager.getInstance();

    public RCTHrBoxManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public HrBox createViewInstance(ThemedReactContext reactContext) {
        HrBox view = new HrBox(reactContext);
        // onDownloaded and onError can arrive on a scheduler worker thread, while onLoadEnd
        // arrives on the UI thread.
        view.setListener(new OnDownloadListener() {
            @Override
            public void onDownloaded(HrBox view) {
                dispatchEvent(view, HrManager.EVENT_HR_DOWNLOADED);
            }

            @Override
            public void onError(HrBox view, Throwable t) {
                dispatchEvent(view, HrManager.EVENT_HR_ERROR ,t);
            }

            @Override
            public void onLoadEnd(HrBox view) {
                dispatchEvent(view, HrManager.EVENT_HR_LOADED);
            }
        });
        return view;
    }

    @Override
    public void onDropViewInstance(HrBox view) {
        view = null;
    }

    @ReactProp(name = "name")
    public void setName(HrBox view, String name) {
        view.setName(name);
    }
  
    @ReactProp(name = "index")
    public void setIndex(HrBox view, int index) {
        view.setIndex(index);
    }

    @ReactProp(name = "url")
    public void setUrl(HrBox view, String url) {
        view.setUrl(url);
    }

    @ReactProp(name = "path")
    public void setPath(HrBox view, String path) {
        view.setPath(path);
    }

    @ReactProp(name = "zipPath")
    public void setZipPath(HrBox view, String zipPath) {
        view.setZipPath(zipPath);
    }

    @ReactProp(name = "visible")
    public void setVisible(HrBox view, boolean visible) {
      view.setVisible(visible);
    }

    @ReactProp(name = "skipEmpty")
    public void setSkipEmpty(HrBox view, boolean skipEmpty) {
      view.setSkipEmpty(skipEmpty);
    }

    @ReactProp(name = "graph")
    public void setGraph(HrBox view, boolean graph) {
      view.setGraph(graph);
    }

    /**
     * Runs after every prop batch, so toggling visible hides or loads the box. A box that is
     * already drawn is not reloaded by prop changes alone; send INVALIDATE_BOX for that.
     */
    @Override
    public void onAfterUpdateTransaction(HrBox view) {
        super.onAfterUpdateTransaction(view);
        // Resetting the count gives every update a fresh set of OutOfMemoryError retries.
        view.setRetry(0);
        mgrInstance.addToList(view);
    }

    @Override
    public void receiveCommand(final HrBox view, int commandType, @Nullable final ReadableArray args) {
        super.receiveCommand(view, commandType, args);
        switch (commandType) {
            case INVALIDATE_BOX:
                view.setRetry(0);
                view.setInvalidate(true);
                mgrInstance.addToList(view);
                break;
        }
    }

  /**
   * The payload is {message: t.getMessage()}, which may be null.
   */
  public void dispatchEvent(HrBox view, String event, Throwable t){
    WritableMap map = Arguments.createMap();
    map.putString("message",t.getMessage());
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), event, map);
  }
  
  public void dispatchEvent(HrBox view, String event){
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), event, Arguments.createMap());
  }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Maps the native event names to the JS props onHrDownloaded, onHrLoaded and onHrError.
    return MapBuilder.<String, Object>builder()
            .put(HrManager.EVENT_HR_DOWNLOADED, MapBuilder.of("registrationName", "onHrDownloaded"))
            .put(HrManager.EVENT_HR_LOADED, MapBuilder.of("registrationName", "onHrLoaded"))
            .put(HrManager.EVENT_HR_ERROR, MapBuilder.of("registrationName", "onHrError"))
            .build();
    }
}

/*
 * Registers the library with React Native: createNativeModules supplies RCTHrModule and
 * RCTPdfUtilityModule, and createViewManagers supplies the four view managers for the PDF view,
 * the PDF box, the RCTHr box and the PNG view.
 */
package com.library.pdf;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.library.pdf.hr.RCTHrBoxManager;
import com.library.pdf.hr.RCTHrModule;
import com.library.pdf.pdf.RCTPdfManager;
import com.library.pdf.pdf.RCTPdfUtilityModule;
import com.library.pdf.pdfbox.RCTPdfBoxManager;
import com.library.pdf.png.RCTPngViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The start: hands React Native the library's modules and view managers.
 */
public class RCTPdfPackage implements ReactPackage {
    /**
     * Each call builds new module objects bound to the given React context, so nothing is shared
     * between contexts.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new RCTHrModule(reactContext),
                new RCTPdfUtilityModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each manager gets the application context when it is built.
        return Arrays.<ViewManager>asList(
                new RCTPdfManager(reactContext),
                new RCTPdfBoxManager(reactContext),
                new RCTHrBoxManager(reactContext),
                new RCTPngViewManager(reactContext));
    }
}

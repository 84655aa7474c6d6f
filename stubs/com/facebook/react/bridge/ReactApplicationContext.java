// Stand-in for React Native, which is not served here: only the members this project calls.
// The host registers its JS modules (the event emitter); the UIManagerModule is made here.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.uimanager.UIManagerModule;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules;
    private final Map<Class<?>, Object> nativeModules;

    public ReactApplicationContext(Context base) {
        super(base);
        jsModules = new HashMap<>();
        nativeModules = new HashMap<>();
        nativeModules.put(UIManagerModule.class, new UIManagerModule());
    }

    /** A context on another base that shares the modules of reactContext. */
    protected ReactApplicationContext(ReactApplicationContext reactContext, Context base) {
        super(base);
        jsModules = reactContext.jsModules;
        nativeModules = reactContext.nativeModules;
    }

    public <T> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    public <T> T getNativeModule(Class<T> type) {
        return type.cast(nativeModules.get(type));
    }
}

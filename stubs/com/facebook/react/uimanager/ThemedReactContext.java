// Stand-in for React Native, which is not served here: only the members this project calls.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

/** The context views are made with: base's resources and theme, reactContext's modules. */
public class ThemedReactContext extends ReactApplicationContext {
    public ThemedReactContext(ReactApplicationContext reactContext, Context base) {
        super(reactContext, base);
    }
}

// Stand-in for React Native, which is not served here: only the members this project calls.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.UiThreadUtil;

public class UIManagerModule implements NativeModule {
    private final NativeViewHierarchyManager nativeViewHierarchyManager = new NativeViewHierarchyManager();

    @Override
    public String getName() {
        return "UIManager";
    }

    /** Keeps a view of the host under its React tag, which becomes its id. */
    public void addView(int tag, View view) {
        view.setId(tag);
        nativeViewHierarchyManager.addView(tag, view);
    }

    public void addUIBlock(final UIBlock block) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                block.execute(nativeViewHierarchyManager);
            }
        });
    }
}

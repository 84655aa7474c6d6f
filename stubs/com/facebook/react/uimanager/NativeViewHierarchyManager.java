// Stand-in for React Native, which is not served here: only the members this project calls.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

public class NativeViewHierarchyManager {
    private final SparseArray<View> views = new SparseArray<>();

    void addView(int tag, View view) {
        views.put(tag, view);
    }

    /** The view with this React tag, or null when there is none. */
    public View resolveView(int tag) {
        return views.get(tag);
    }
}

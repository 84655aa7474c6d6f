// Stand-in for React Native, which is not served here: only the members this project calls.
// Props are handed to the @ReactProp setters by name, then onAfterUpdateTransaction runs, as after
// a batch of props from JS.
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Makes a view with the given React tag, which the host's UIManagerModule keeps. */
    public T createView(int tag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        reactContext.getNativeModule(UIManagerModule.class).addView(tag, view);
        return view;
    }

    public void updateProperties(T view, ReadableMap props) {
        for (String name : props.keys()) {
            Method setter = findSetter(name);
            if (setter == null) {
                throw new IllegalArgumentException(getName() + " has no prop " + name);
            }
            try {
                // A null value is passed as is, so a setter with a primitive parameter fails.
                // React Native instead passes the @ReactProp default for null.
                setter.invoke(this, view, convert(setter.getParameterTypes()[1], props.getValue(name)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("prop " + name + " of " + getName(), e);
            }
        }
        onAfterUpdateTransaction(view);
    }

    private Method findSetter(String name) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name) && method.getParameterCount() == 2) {
                return method;
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, Object value) {
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == float.class) {
            return ((Number) value).floatValue();
        }
        if (type == double.class) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    public void onAfterUpdateTransaction(T view) {
    }

    public void onDropViewInstance(T view) {
    }

    public void receiveCommand(T view, int commandId, @Nullable ReadableArray args) {
    }

    @Nullable
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}

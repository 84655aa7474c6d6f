// Stand-in for React Native, which is not served here: only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableMap getMap(String name);

    /** The raw value, as the host's prop dispatch reads it. */
    Object getValue(String name);

    Iterable<String> keys();
}

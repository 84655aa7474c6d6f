// Stand-in for React Native, which is not served here: only the members this project calls.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        // This gives a plain Java map with no native part, unlike React Native, whose createMap
        // gives a WritableNativeMap.
        return new HashWritableMap();
    }

    /** A WritableMap kept in a LinkedHashMap; numbers are read as JS reads them. */
    private static class HashWritableMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public String getString(String name) {
            return (String) values.get(name);
        }

        @Override
        public boolean getBoolean(String name) {
            return (Boolean) values.get(name);
        }

        @Override
        public int getInt(String name) {
            return ((Number) values.get(name)).intValue();
        }

        @Override
        public double getDouble(String name) {
            return ((Number) values.get(name)).doubleValue();
        }

        @Override
        public ReadableMap getMap(String name) {
            return (ReadableMap) values.get(name);
        }

        @Override
        public Object getValue(String name) {
            return values.get(name);
        }

        @Override
        public Iterable<String> keys() {
            return values.keySet();
        }

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Override
        public void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Override
        public void putMap(String key, ReadableMap value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}

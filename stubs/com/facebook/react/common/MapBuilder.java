// Stand-in for React Native, which is not served here: only the members this project calls.
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    public static <K, V> Map<K, V> of(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static class Builder<K, V> {
        private final Map<Object, Object> map = new HashMap<>();

        public Builder<K, V> put(K key, V value) {
            map.put(key, value);
            return this;
        }

        /** Typed by the caller, so a chain started without types still builds a Map<String, Object>. */
        @SuppressWarnings("unchecked")
        public <A, B> Map<A, B> build() {
            return (Map<A, B>) (Map<?, ?>) map;
        }
    }
}

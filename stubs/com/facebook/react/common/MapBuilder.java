package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for React Native's MapBuilder: plain HashMaps for a view manager's constants. */
public class MapBuilder {
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /** The keys and values in turn: key, value, key, value... */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> of(Object... keysAndValues) {
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    public static class Builder<K, V> {
        private final Map<K, V> map = new HashMap<>();

        /**
         * A put after build changes the map already built, where React Native throws.
         */
        public Builder<K, V> put(K key, V value) {
            map.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            return map;
        }
    }
}

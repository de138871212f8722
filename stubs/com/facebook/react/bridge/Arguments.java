/*
 * Stand-in for React Native's Arguments: with no native bridge here, a map handed to JavaScript is a
 * plain Java map that keeps its entries in order.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableMap() {
            private final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

            @Override
            public void putString(String key, String value) {
                entries.put(key, value);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                entries.put(key, value);
            }

            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(entries);
            }

            @Override
            public String toString() {
                return entries.toString();
            }
        };
    }
}

// Stand-in for React Native's Arguments: makes the maps and arrays handed to JavaScript, backed by
// plain Java maps and lists instead of React Native's native ones.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }

    private static Object plain(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        return value instanceof WritableArray ? ((WritableArray) value).toArrayList() : value;
    }

    private static class JavaMap implements WritableMap {
        private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

        public String getString(String name) {
            return (String) mValues.get(name);
        }

        /**
         * A missing key fails here and in getBoolean with a NullPointerException from unboxing,
         * whereas React Native's native map throws NoSuchKeyException.
         */
        public double getDouble(String name) {
            return ((Number) mValues.get(name)).doubleValue();
        }

        public boolean getBoolean(String name) {
            return (Boolean) mValues.get(name);
        }

        public HashMap<String, Object> toHashMap() {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            mValues.forEach((key, value) -> map.put(key, plain(value)));
            return map;
        }

        public void putString(String key, String value) {
            mValues.put(key, value);
        }

        public void putInt(String key, int value) {
            mValues.put(key, value);
        }

        public void putDouble(String key, double value) {
            mValues.put(key, value);
        }

        public void putBoolean(String key, boolean value) {
            mValues.put(key, value);
        }
    }

    private static class JavaArray implements WritableArray {
        private final ArrayList<Object> mValues = new ArrayList<>();

        public void pushMap(ReadableMap map) {
            mValues.add(map);
        }

        public ArrayList<Object> toArrayList() {
            ArrayList<Object> list = new ArrayList<>();
            mValues.forEach(value -> list.add(plain(value)));
            return list;
        }
    }
}

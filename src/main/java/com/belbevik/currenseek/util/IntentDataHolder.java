package com.belbevik.currenseek.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared map that screens use instead of Intent extras: the starting screen clears it and
 * puts its values, the started screen reads them. Values keep their own types, so readers cast.
 */
public class IntentDataHolder {
    private static IntentDataHolder instance;
    private final Map<String, Object> data = new HashMap<>();

    private IntentDataHolder() {
    }

    /**
     * The one holder of the app.
     */
    public static synchronized IntentDataHolder getInstance() {
        if (instance == null) {
            instance = new IntentDataHolder();
        }
        return instance;
    }

    /**
     * Drops every value, so that nothing from an earlier screen is handed on.
     */
    public void clear() {
        data.clear();
    }

    /**
     * Stores a value under a key, replacing an earlier one.
     */
    public void putData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * The value under a key, or null when there is none.
     */
    public Object getExtra(String key) {
        return data.get(key);
    }

    /**
     * True when a value was put under the key.
     */
    public boolean hasExtra(String key) {
        return data.containsKey(key);
    }
}

package io.embrace.android.gradle.swazzler.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * Returns a new mutable map holding base with overlay merged over it: where both hold a map
     * under one key the two are merged the same way, otherwise the overlay's value wins.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> overlay) {
        Map<String, Object> merged = new HashMap<>();
        for (Map<String, Object> source : List.of(base, overlay)) {
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Map) {
                    Object held = merged.get(entry.getKey());
                    value = deepMerge(held instanceof Map ? (Map<String, Object>) held : new HashMap<>(), (Map<String, Object>) value);
                }
                merged.put(entry.getKey(), value);
            }
        }
        return merged;
    }
}

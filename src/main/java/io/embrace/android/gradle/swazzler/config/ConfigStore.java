/*
 * Keeps a nested, string-keyed configuration map built by merging sources, and reads or replaces
 * values by a path of keys. `load` folds each source's map into the stored map. `get` and
 * `getNullable` walk the key path recursively. `replaceConfigValue` uses `get` to reach the parent
 * map of the last key and swaps its value there.
 */
package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.util.MapUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class ConfigStore {

    private static final Logger log = Logger.getLogger(ConfigStore.class);
    /**
     * Root of the nested configuration; only values that are `Map` instances are descended into
     * when a key path is resolved.
     */
    Map<String, Object> config;

    public ConfigStore() {
        this.config = new HashMap<>();
    }

    public ConfigStore(IConfigStoreSource... sources) {
        this.config = new HashMap<>();
        load(sources);
    }

    /**
     * Sources are merged in argument order, and the field is reassigned to each `deepMerge`
     * result. A null source is logged and skipped; a source whose map is null is skipped silently.
     */
    public void load(IConfigStoreSource... sources) {
        for (IConfigStoreSource source : sources) {
            if (source != null) {
                Map<String, Object> sourceConfig = source.getConfig();
                if (sourceConfig != null) {
                    this.config = MapUtils.deepMerge(this.config, sourceConfig);
                }
            } else {
                log.warn("Encountered null configuration source.  Ignoring.");
            }
        }
    }

    public ConfigStoreSource export() {
        return new ConfigStoreSource(this.config);
    }

    /**
     * A null or empty path does nothing. For keys ["a","b"], the parent map comes from `get("a")`,
     * which throws `ConfigStoreException` if it is absent or null. A non-map value there fails the
     * cast.
     */
    public void replaceConfigValue(Object newValue, String... keys) throws ConfigStoreException {
        if (keys == null || keys.length == 0) {
            return;
        }

        Map<String, Object> config;

        if (keys.length > 1) {
            final String[] keysToValue = Arrays.stream(keys).limit(keys.length - 1).toArray(String[]::new);
            final Object value = get(keysToValue);
            config = (Map<String, Object>) value;
        } else {
            config = this.config;
        }

        final String lastKey = Arrays.stream(keys).skip(keys.length - 1).findFirst().get();
        // `Map.replace` changes only an existing key, so a last key not already present leaves the
        // map unchanged rather than adding it.
        config.replace(lastKey, newValue);
    }

    /**
     * Unlike `getNullable`, a missing path and a stored null are both turned into an exception
     * that names the whole key path.
     */
    public Object get(String... keys) throws ConfigStoreException {
        final Object value = getNullable(keys);
        if (value == null) {
            throw new ConfigStoreException("No non-null value exists for key mapping: " + Arrays.toString(keys));
        }
        return value;
    }

    public Object getNullable(String... keys) {
        if (keys == null || keys.length == 0) {
            return null;
        }

        return get(config, 0, keys);
    }

    /**
     * Recursion ends when `idx` reaches the path length, and the value held at that point is
     * returned. Example: ["a","b"] on {a:{b:1}} yields 1, while on {a:5} it yields null because 5
     * is not a map.
     */
    Object get(Object value, int idx, String... keys) {
        if (idx == keys.length) {
            return value;
        }

        if (value == null || !(value instanceof Map)) {
            return null;
        }

        Map<String, Object> config = (Map<String, Object>) value;
        return get(config.get(keys[idx]), idx + 1, keys);
    }

}

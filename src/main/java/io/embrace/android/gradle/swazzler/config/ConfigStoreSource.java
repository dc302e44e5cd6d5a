package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

/**
 * A source over a map that is already loaded, such as another store's export.
 */
public class ConfigStoreSource implements IConfigStoreSource {
    private final Map<String, Object> config;

    public ConfigStoreSource(Map<String, Object> config) {
        this.config = config;
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }
}

package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A source read from YAML text; an empty text gives no configuration.
 */
public class YamlConfigStoreSource implements IConfigStoreSource {
    private final Map<String, Object> config;

    public YamlConfigStoreSource(String yaml) {
        this.config = new Yaml().load(yaml);
    }

    @Override
    public Map<String, Object> getConfig() {
        return config;
    }
}

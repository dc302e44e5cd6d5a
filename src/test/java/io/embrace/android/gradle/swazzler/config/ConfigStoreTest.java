package io.embrace.android.gradle.swazzler.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigStoreTest {
    private static final String DEFAULTS = "embrace:\n  services:\n    symbol-store:\n      host: a.example\n      port: 1\n  name: x\n";

    @Test
    void laterSourcesWinAndNestedMapsMerge() throws Exception {
        ConfigStore store = new ConfigStore(new YamlConfigStoreSource(DEFAULTS), null,
                new YamlConfigStoreSource("embrace:\n  services:\n    symbol-store:\n      host: b.example\n"));

        assertEquals("b.example", store.get("embrace", "services", "symbol-store", "host"));
        assertEquals(1, store.get("embrace", "services", "symbol-store", "port"));
        assertEquals("x", store.get("embrace", "name"));
        assertEquals("b.example", new ConfigStore(store.export()).get("embrace", "services", "symbol-store", "host"));
    }

    @Test
    void replacesOnlyExistingValues() throws Exception {
        ConfigStore store = new ConfigStore(new YamlConfigStoreSource(DEFAULTS));

        store.replaceConfigValue("http://127.0.0.1:1", "embrace", "services", "symbol-store", "host");
        store.replaceConfigValue("y", "embrace", "services", "symbol-store", "missing");

        assertEquals("http://127.0.0.1:1", store.get("embrace", "services", "symbol-store", "host"));
        assertNull(store.getNullable("embrace", "services", "symbol-store", "missing"));
        assertThrows(ConfigStoreException.class, () -> store.replaceConfigValue("y", "embrace", "nothing", "host"));
    }
}

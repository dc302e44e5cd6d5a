package io.embrace.android.gradle.swazzler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The plugin's own manifest, written into a resource by the build.
 */
public class SwazzleManifest {
    private static final String RESOURCE = "/swazzle-manifest.properties";
    private static SwazzleManifest instance;

    private final String version;

    private SwazzleManifest(String version) {
        this.version = version;
    }

    public static synchronized SwazzleManifest getInstance() {
        if (instance == null) {
            Properties properties = new Properties();
            try (InputStream stream = SwazzleManifest.class.getResourceAsStream(RESOURCE)) {
                properties.load(stream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            instance = new SwazzleManifest(properties.getProperty("version"));
        }
        return instance;
    }

    public String getVersion() {
        return version;
    }
}

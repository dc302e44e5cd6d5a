/*
 * A static, non-instantiable helper that reads text files bundled with the plugin's classes.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Reads a resource of the plugin's jar as UTF-8 text.
     */
    public static String readFileFromResources(String path) throws IOException {
        // Class.getResourceAsStream resolves a path without a leading '/' relative to this class's
        // package, so a path must start with '/' to reach the jar root. A null stream becomes
        // FileNotFoundException.
        try (InputStream stream = FileUtils.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new FileNotFoundException("Resource not found: " + path);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

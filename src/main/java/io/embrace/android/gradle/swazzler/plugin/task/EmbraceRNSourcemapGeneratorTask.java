/*
 * Locates the variant's React Native bundle under generated/assets and its source map under
 * generated/sourcemaps/react. It posts the text of both files in one JSON body through
 * GradleTask.upload. Both files must exist: the first one found missing logs a warning and ends
 * the task with nothing sent.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.google.gson.JsonObject;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

/**
 * Uploads the variant's React Native bundle and its source map to the source map endpoint.
 */
public abstract class EmbraceRNSourcemapGeneratorTask extends GradleTask {
    private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);
    private static final String BUNDLE_FILE_NAME = "index.android.bundle";

    @Override
    protected void onRun() throws IOException {
        File buildDir = getProject().getBuildDir();
        // For variant "freeDebug" this gives
        // build/generated/assets/createBundleFreeDebugJsAndAssets/index.android.bundle;
        // StringUtils.capitalize upper-cases only the first letter.
        File bundle = new File(buildDir, String.format("generated/assets/createBundle%sJsAndAssets/%s",
                StringUtils.capitalize(variant.getName()), BUNDLE_FILE_NAME));
        // This path keeps the variant name unchanged, e.g.
        // build/generated/sourcemaps/react/freeDebug/index.android.bundle.map.
        File sourceMap = new File(buildDir, String.format("generated/sourcemaps/react/%s/%s.map",
                variant.getName(), BUNDLE_FILE_NAME));
        for (File file : new File[]{bundle, sourceMap}) {
            if (!file.isFile()) {
                logger.warn(String.format("React Native file %s not found. The source map was not uploaded.", file));
                return;
            }
        }

        JsonObject body = new JsonObject();
        // Only the bare file name is sent, not its build path.
        body.addProperty("bundle_file_name", bundle.getName());
        body.addProperty("bundle", Files.readString(bundle.toPath()));
        body.addProperty("source_map", Files.readString(sourceMap.toPath()));

        logger.info(String.format("Uploading React Native bundle %s and source map %s", bundle, sourceMap));
        upload(EmbraceEndpoint.RN_SOURCE_MAP, body, "the React Native source map");
    }
}

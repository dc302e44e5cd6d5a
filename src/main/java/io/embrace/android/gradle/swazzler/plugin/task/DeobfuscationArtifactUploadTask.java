/*
 * Reads the variant's mapping.txt from build/outputs/mapping/<variant> and posts its full text in
 * a JSON body through the upload method inherited from GradleTask. A missing file only logs a
 * warning and ends the task with nothing sent. A failed post throws from upload, which skips the
 * success log.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.google.gson.JsonObject;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads the variant's mapping file, written by the minify task, with its app id, token and build id.
 */
public abstract class DeobfuscationArtifactUploadTask extends GradleTask {
    private static final Logger<DeobfuscationArtifactUploadTask> logger =
        Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    protected void onRun() throws IOException {
        File mappingFile = new File(getProject().getBuildDir(), "outputs/mapping/" + variant.getName() + "/mapping.txt");
        if (!mappingFile.isFile()) {
            logger.warn("No mapping file at " + mappingFile + ", nothing uploaded for variant " + variant.getName());
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("variant", variant.getName());
        // The whole mapping file is read into one string, so memory use grows with its size.
        body.addProperty("mapping", Files.readString(mappingFile.toPath()));
        upload(EmbraceEndpoint.MAPPING_FILE, body, "the mapping file");
        logger.info("Mapping file uploaded for variant " + variant.getName());
    }
}

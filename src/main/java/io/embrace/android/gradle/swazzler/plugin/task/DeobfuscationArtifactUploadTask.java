package io.embrace.android.gradle.swazzler.plugin.task;

import com.google.gson.JsonObject;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.di.DependenciesFactory;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.network.HttpCallResult;
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkServiceKt;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Uploads the variant's mapping file, written by the minify task, with its app id, token and build id.
 */
public abstract class DeobfuscationArtifactUploadTask extends GradleTask {
    private static final Logger<DeobfuscationArtifactUploadTask> logger =
        Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    protected void onRun() {
        File mappingFile = new File(getProject().getBuildDir(), "outputs/mapping/" + variant.getName() + "/mapping.txt");
        if (!mappingFile.isFile()) {
            logger.warn("No mapping file at " + mappingFile + ", nothing uploaded for variant " + variant.getName());
            return;
        }
        VariantConfiguration config = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
        String buildId = context.getBuildInfo(variant).getBuildId();

        JsonObject body = new JsonObject();
        body.addProperty("app_id", config.getAppId());
        body.addProperty("build_id", buildId);
        body.addProperty("variant", variant.getName());
        try {
            body.addProperty("mapping", Files.readString(mappingFile.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        HttpCallResult result = DependenciesFactory.INSTANCE.getNetworkService().postJson(
            EmbraceEndpoint.MAPPING_FILE, config.getAppId(), config.getApiToken(), body.toString());
        if (result instanceof HttpCallResult.Failure) {
            HttpCallResult.Failure failure = (HttpCallResult.Failure) result;
            throw new TaskException(String.format("Mapping file upload failed with code %d: %s",
                failure.getCode(), failure.getErrorMessage()), null);
        }
        if (result instanceof HttpCallResult.Error) {
            throw new TaskException("Mapping file upload failed: could not reach "
                + OkHttpNetworkServiceKt.getBaseUrl(context), null);
        }
        logger.info("Mapping file uploaded for variant " + variant.getName() + ", build id " + buildId);
    }
}

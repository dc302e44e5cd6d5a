package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import com.google.gson.JsonObject;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.di.DependenciesFactory;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;
import io.embrace.android.gradle.swazzler.network.HttpCallResult;
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkServiceKt;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.Task;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskProvider;

/**
 * Base of the plugin's tasks: each is registered for one variant and knows the context, the
 * variant and the android extension.
 */
public abstract class GradleTask extends DefaultTask {
    /**
     * Set by the configuration action in registerTaskForVariant. They are null until the task is
     * configured, so onRun and anything called during configuration depend on it.
     */
    protected Context context;
    protected ApplicationVariant variant;
    protected AppExtension androidExtension;

    /**
     * Registers the task named prefix + capitalised variant name. The task is handed to the build
     * reporter when configured, and reported to TestCheckpoints when registered, configured and run.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T extends Task> TaskProvider registerTaskForVariant(Context context, String taskNamePrefix,
                                                                      Class<T> taskClass, AppExtension androidExtension,
                                                                      ApplicationVariant variant, BuildReporter buildReporter) {
        // Prefix "embraceUpload" with variant "freeRelease" gives "embraceUploadFreeRelease".
        // isTaskRegistered builds names the same way, so both must change together.
        String taskName = taskNamePrefix + StringUtils.capitalize(variant.getName());
        // register is lazy. This action runs only when the task is realized, so "configured" may
        // never be reported while "registered" always is.
        TaskProvider<T> provider = context.getProject().getTasks().register(taskName, taskClass, task -> {
            // taskClass must extend GradleTask; any other type throws ClassCastException when
            // configured.
            GradleTask gradleTask = (GradleTask) task;
            gradleTask.context = context;
            gradleTask.variant = variant;
            gradleTask.androidExtension = androidExtension;
            buildReporter.configureTask(task);
            TestCheckpoints.configured(taskName);
        });
        TestCheckpoints.registered(taskName);
        return provider;
    }

    @Internal
    public String getVariantName() {
        return variant.getName();
    }

    @TaskAction
    public void runTask() throws IOException {
        // The checkpoint is recorded before onRun, so an execution counts even when onRun throws.
        TestCheckpoints.executed(getName());
        onRun();
    }

    protected abstract void onRun() throws IOException;

    /**
     * Posts the body, with the variant's app id and build id added, to the endpoint with the
     * variant's app id and token; a failed post fails the task.
     */
    protected void upload(EmbraceEndpoint endpoint, JsonObject body, String what) {
        VariantConfiguration config = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
        // These overwrite any app_id or build_id the caller already put in the body.
        body.addProperty("app_id", config.getAppId());
        body.addProperty("build_id", context.getBuildInfo(variant).getBuildId());
        HttpCallResult result = DependenciesFactory.INSTANCE.getNetworkService().postJson(
                endpoint, config.getAppId(), config.getApiToken(), body.toString());
        // Failure (the server answered with an error code) and Error (no answer) both fail the
        // task. Any other result is taken as success.
        if (result instanceof HttpCallResult.Failure) {
            HttpCallResult.Failure failure = (HttpCallResult.Failure) result;
            throw new TaskException(String.format("Failed to upload %s: code=%d, message=%s",
                    what, failure.getCode(), failure.getErrorMessage()), null);
        }
        if (result instanceof HttpCallResult.Error) {
            throw new TaskException(String.format("Failed to upload %s: could not reach %s",
                    what, OkHttpNetworkServiceKt.getBaseUrl(context)), null);
        }
    }
}

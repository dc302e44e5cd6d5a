package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.ResolvableDependencies;

/**
 * Adds the SDK, at the plugin's own version, to the project's implementation configuration just
 * before the first of the project's configurations is resolved.
 */
public class DependencyManager implements DependencyResolutionListener {
    private static final String SDK_MODULE = "io.embrace:embrace-android-sdk";
    private static final String IMPLEMENTATION = "implementation";
    private static final Logger logger = Logger.newLogger(DependencyManager.class);

    private final Project project;
    private final String sdkVersion;
    private boolean injected;

    public DependencyManager(Context context) {
        this.project = context.getProject();
        this.sdkVersion = context.getSwazzleManifest().getVersion();
    }

    @Override
    public synchronized void beforeResolve(ResolvableDependencies dependencies) {
        // The listener hears every resolution in the build, so only this project's configurations count.
        if (injected || !belongsToProject(dependencies.getPath())) {
            return;
        }
        injected = true;
        String notation = SDK_MODULE + ":" + sdkVersion;
        project.getDependencies().add(IMPLEMENTATION, notation);
        logger.info("Added " + notation + " to " + project.getPath() + " " + IMPLEMENTATION);
    }

    @Override
    public void afterResolve(ResolvableDependencies dependencies) {
    }

    /**
     * A configuration path is the owning project's path followed by ":" and the configuration name.
     */
    private boolean belongsToProject(String configurationPath) {
        String projectPrefix = project.getPath().equals(":") ? ":" : project.getPath() + ":";
        return configurationPath.substring(0, configurationPath.lastIndexOf(':') + 1).equals(projectPrefix);
    }
}

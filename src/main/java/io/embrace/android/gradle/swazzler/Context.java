package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.api.Project;

/**
 * What the plugin knows about the project it configures: its settings, extensions, per-variant
 * configuration and build info.
 */
public class Context {
    private final ConfigStore configStore;
    private final Project project;
    private final boolean disableSwazzlingRules;
    private final SwazzlerExtension swazzlerExtension;
    private final EmbraceExtension embraceExtension;
    private final EmbraceVariantsConfig embraceVariantsConfig = new EmbraceVariantsConfig();
    private final Map<String, BuildInfo> buildInfos = new ConcurrentHashMap<>();
    private SwazzlerConfiguration swazzlerConfiguration;

    public Context(ConfigStore configStore, Project project, boolean disableSwazzlingRules,
                   SwazzlerExtension swazzlerExtension, EmbraceExtension embraceExtension) {
        this.configStore = configStore;
        this.project = project;
        this.disableSwazzlingRules = disableSwazzlingRules;
        this.swazzlerExtension = swazzlerExtension;
        this.embraceExtension = embraceExtension;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public Project getProject() {
        return project;
    }

    public SwazzlerExtension getSwazzlerExtension() {
        return swazzlerExtension;
    }

    public EmbraceExtension getEmbraceExtension() {
        return embraceExtension;
    }

    public SwazzlerConfiguration getSwazzlerConfiguration() {
        return swazzlerConfiguration;
    }

    public void setSwazzlerConfiguration(SwazzlerConfiguration swazzlerConfiguration) {
        this.swazzlerConfiguration = swazzlerConfiguration;
    }

    public EmbraceVariantsConfig getEmbraceVariantsConfig() {
        return embraceVariantsConfig;
    }

    public void registerBuildInfo(BuildInfo buildInfo) {
        buildInfos.put(buildInfo.getVariantName(), buildInfo);
    }

    public BuildInfo getBuildInfo(ApplicationVariant variant) {
        return buildInfos.get(variant.getName());
    }

    public SwazzleManifest getSwazzleManifest() {
        return SwazzleManifest.getInstance();
    }
}

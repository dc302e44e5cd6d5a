package io.embrace.android.gradle.swazzler.plugin.buildreporter;

import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;

import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.services.BuildServiceParameters;

/**
 * Written in Java so that the is-named parameters get get-named getters, which Gradle requires.
 */
public interface BuildInfoReporterServiceParams extends BuildServiceParameters {
    Property<Boolean> getUseAsmTransformApi();

    Property<String> getInstrumentationScope();

    Property<SwazzlerConfiguration> getSwazzlerConfiguration();

    Property<Boolean> getIsCollectBuildDataDisabled();

    Property<Boolean> getIsTesting();

    /**
     * The root project folder, where checkpoints.txt is written when testing.
     */
    DirectoryProperty getRootDir();
}

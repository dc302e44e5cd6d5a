package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.GradleHost;
import io.embrace.android.gradle.swazzler.SwazzleManifest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DependencyManagerTest {
    @TempDir
    File dir;

    private String sdkAfterResolvingRelease(String extraBuildScript) throws Exception {
        GradleHost.copyOf(new File("example/app"), dir);
        Files.writeString(new File(dir, "build.gradle").toPath(), extraBuildScript, StandardOpenOption.APPEND);
        Project project = GradleHost.evaluate(GradleHost.project(dir));
        // No repositories: the SDK stays unresolved, which the resolution result tolerates.
        project.getConfigurations().getByName("releaseRuntimeClasspath").getIncoming().getResolutionResult().getAllDependencies();
        project.getConfigurations().getByName("debugRuntimeClasspath").getIncoming().getResolutionResult().getAllDependencies();
        return project.getConfigurations().getByName("implementation").getDependencies().stream()
            .filter(d -> "embrace-android-sdk".equals(d.getName()))
            .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion())
            .reduce((a, b) -> a + "," + b).orElse(null);
    }

    @Test
    void injectsTheSdkOnceOnFirstResolution() throws Exception {
        assertEquals("io.embrace:embrace-android-sdk:" + SwazzleManifest.getInstance().getVersion(), sdkAfterResolvingRelease(""));
    }

    @Test
    void injectsNothingWhenDisabled() throws Exception {
        assertEquals(null, sdkAfterResolvingRelease("\nswazzler { disableDependencyInjection = true }\n"));
    }
}

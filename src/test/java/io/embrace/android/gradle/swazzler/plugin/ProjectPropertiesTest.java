package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.api.instrumentation.InstrumentationScope;

import io.embrace.android.gradle.swazzler.GradleHost;

import java.io.File;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectPropertiesTest {
    @TempDir
    File dir;

    @Test
    void defaultsWhenNothingIsSet() {
        Project project = GradleHost.project(dir);

        assertTrue(ProjectPropertiesKt.getUseAsmTransformApi(project));
        assertNull(ProjectPropertiesKt.getInstrumentationScope(project));
        assertFalse(ProjectPropertiesKt.isTestCheckpointsEnabled(project));
        assertTrue(ProjectPropertiesKt.isCollectBuildDataDisabled(project));
        assertTrue(ProjectPropertiesKt.isAgpBuildCacheEnabled(project));
        assertEquals("", ProjectPropertiesKt.getJvmArgs(project));
    }

    @Test
    void readsTheExactValuesTheRulesName() {
        Project project = GradleHost.project(dir);
        project.getExtensions().getExtraProperties().set("embrace.useAsmTransformApi", "FALSE");
        project.getExtensions().getExtraProperties().set("embrace.instrumentationScope", "project");
        project.getExtensions().getExtraProperties().set("embrace.testingCheckpoints", "TRUE");
        project.getExtensions().getExtraProperties().set("embrace.disableCollectBuildData", "false");
        project.getExtensions().getExtraProperties().set("android.enableBuildCache", "false");

        assertFalse(ProjectPropertiesKt.getUseAsmTransformApi(project));
        assertEquals(InstrumentationScope.PROJECT, ProjectPropertiesKt.getInstrumentationScope(project));
        assertFalse(ProjectPropertiesKt.isTestCheckpointsEnabled(project));
        assertFalse(ProjectPropertiesKt.isCollectBuildDataDisabled(project));
        assertFalse(ProjectPropertiesKt.isAgpBuildCacheEnabled(project));

        project.getExtensions().getExtraProperties().set("embrace.useAsmTransformApi", "no");
        project.getExtensions().getExtraProperties().set("embrace.instrumentationScope", "everything");
        assertTrue(ProjectPropertiesKt.getUseAsmTransformApi(project));
        assertThrows(RuntimeException.class, () -> ProjectPropertiesKt.getInstrumentationScope(project));
    }
}

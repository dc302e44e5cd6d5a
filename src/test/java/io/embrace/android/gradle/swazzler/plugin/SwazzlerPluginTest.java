package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.GradleHost;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.di.DependenciesFactory;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.gradle.api.Project;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SwazzlerPluginTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @TempDir
    File dir;

    private Project sample() {
        return GradleHost.project(GradleHost.copyOf(new File("example/app"), dir));
    }

    private void writeConfig(String sourceSet, String json) throws Exception {
        File file = new File(dir, "src/" + sourceSet + "/embrace-config.json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
    }

    @Test
    void configuresEveryVariantOfAnApplication() throws Exception {
        writeConfig("release", "{\"app_id\": \"rel01\", \"api_token\": \"" + TOKEN + "\"}");
        Project project = sample();
        project.getExtensions().getExtraProperties().set("embrace.testingCheckpoints", "true");
        GradleHost.evaluate(project);

        for (String task : new String[]{"injectEmbraceResourcesDebug", "injectEmbraceResourcesRelease", "deobfuscationArtifactUploadTaskRelease"}) {
            assertTrue(project.getTasks().getNames().contains(task), task);
        }
        JSONObject checkpoints = new JSONObject(Files.readString(new File(dir, "test_checkpoints.txt").toPath()));
        assertEquals("true", checkpoints.getString("embrace_started"));
        assertEquals("true", checkpoints.getString("embrace_finished"));

        EmbraceVariantsConfig config = DependenciesFactory.context.getEmbraceVariantsConfig();
        Map<String, String> appIds = Map.of("debug", "abcde", "release", "rel01");
        for (ApplicationVariant variant : project.getExtensions().getByType(AppExtension.class).getApplicationVariants()) {
            assertEquals(appIds.get(variant.getName()), config.getConfigurationByVariant(variant).getAppId());
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "{\"app_id\": \"abc\", \"api_token\": \"" + TOKEN + "\"}|app_id must contain 5 characters",
        "''|exists but is empty",
        "{\"app_id\": |contains invalid JSON",
        "{\"app_id\": \"abcde\", \"ndk_enabled\": \"yes\"}|Field could not be parsed",
        "{\"app_id\": \"abcde\", \"api_token\": \"short\"}|must contain 32 characters",
        "|appId cannot be null or omitted",
    })
    void failsOnABadConfiguration(String json, String message) throws Exception {
        Project project = sample();
        Files.delete(new File(dir, "src/main/embrace-config.json").toPath());
        if (json != null) {
            writeConfig("main", json);
        }
        Throwable failure = assertThrows(Exception.class, () -> GradleHost.evaluate(project));
        StringBuilder messages = new StringBuilder();
        for (Throwable t = failure; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString().contains(message), messages.toString());
    }

    @Test
    void leavesOtherProjectsAlone() {
        Project project = GradleHost.project(dir);
        project.getPluginManager().apply("embrace-swazzler");
        GradleHost.evaluate(project);
        assertTrue(project.getTasks().withType(GradleTask.class).getNames().isEmpty());
    }
}

/*
 * Builds an ordered map of the hook table and the configured class skip list and writes it as
 * pretty-printed JSON to build/embrace/<variant>/swazzling-rules.json. Its static path helpers are
 * also used by the clean tasks, so they delete the same file and folder that this task writes.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.google.gson.GsonBuilder;

import io.embrace.android.gradle.swazzler.instrumentation.SwazzleHooks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Project;

/**
 * Writes the variant's swazzling rules, the hook table and the class skip list, as JSON.
 */
public abstract class SwazzlingRulesGeneratorTask extends GradleTask {
    private static final String RULES_FILE_NAME = "swazzling-rules.json";

    /**
     * The plugin's build folder for a variant.
     */
    public static File embraceBuildFolder(Project project, String variantName) {
        return new File(project.getBuildDir(), "embrace/" + variantName);
    }

    public static File rulesFile(Project project, String variantName) {
        return new File(embraceBuildFolder(project, variantName), RULES_FILE_NAME);
    }

    @Override
    protected void onRun() throws IOException {
        // LinkedHashMap keeps "hooks" ahead of "skipList" in the written JSON.
        Map<String, Object> rules = new LinkedHashMap<>();
        rules.put("hooks", SwazzleHooks.ALL);
        rules.put("skipList", context.getSwazzlerConfiguration().getSwazzleClassFilter().getSkipList());
        File file = rulesFile(getProject(), variant.getName());
        // The folder is created first because Files.writeString fails when the parent is missing;
        // the write replaces any earlier rules file.
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(rules));
        getLogger().info("Swazzling rules written to " + file);
    }
}

package io.embrace.android.gradle.swazzler.plugin.task;

/**
 * Deletes the variant's swazzling rules file.
 */
public abstract class SwazzlingRulesCleanerTask extends GradleTask {
    @Override
    protected void onRun() {
        // Only the rules file is removed; the rest of the variant's build folder stays.
        getProject().delete(SwazzlingRulesGeneratorTask.rulesFile(getProject(), variant.getName()));
    }
}

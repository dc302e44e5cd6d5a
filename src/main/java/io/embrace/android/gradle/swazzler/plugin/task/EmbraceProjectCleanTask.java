package io.embrace.android.gradle.swazzler.plugin.task;

/**
 * Deletes the plugin's build folder for the variant.
 */
public abstract class EmbraceProjectCleanTask extends GradleTask {
    @Override
    protected void onRun() {
        // This also removes the rules file, which lives inside the same folder.
        getProject().delete(SwazzlingRulesGeneratorTask.embraceBuildFolder(getProject(), variant.getName()));
    }
}

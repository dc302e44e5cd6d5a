package io.embrace.android.gradle.swazzler.plugin.task;

public abstract class SwazzlingRulesCleanerTask extends GradleTask {
    @Override
    protected void onRun() {
        throw new UnsupportedOperationException("TODO");
    }
}

package io.embrace.android.gradle.swazzler.plugin.task;

public abstract class ResourceInjectionTask extends GradleTask {
    @Override
    protected void onRun() {
        throw new UnsupportedOperationException("TODO");
    }

    public void initializeBuildId(String buildId) {
        throw new UnsupportedOperationException("TODO");
    }
}

package io.embrace.android.gradle.swazzler.plugin.task;

public abstract class EmbraceProjectCleanTask extends GradleTask {
    @Override
    protected void onRun() {
        throw new UnsupportedOperationException("TODO");
    }
}

package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.ResolvableDependencies;

public class DependencyManager implements DependencyResolutionListener {
    public DependencyManager(Context context) throws DependencyException {
    }

    @Override
    public void beforeResolve(ResolvableDependencies dependencies) {
    }

    @Override
    public void afterResolve(ResolvableDependencies dependencies) {
    }
}

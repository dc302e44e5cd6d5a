package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;

import java.util.Set;

public class SwazzleTransform extends Transform {
    public SwazzleTransform(Context context, AppExtension androidExtension) {
    }

    @Override
    public String getName() {
        return "Swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }
}

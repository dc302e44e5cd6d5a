package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;

public abstract class NdkUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask {
    public enum NdkType { UNDEFINED, UNITY, NATIVE }

    private NdkType ndkType = NdkType.UNDEFINED;

    public static boolean isUnitySymbolsFilePresent(Context context, ApplicationVariant variant) {
        return false;
    }

    public void setNdkType(NdkType ndkType) {
        this.ndkType = ndkType;
    }

    @Override
    protected void onRun() {
        throw new UnsupportedOperationException("TODO");
    }
}

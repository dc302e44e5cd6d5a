package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

public final class VariantUtils {
    private VariantUtils() {
    }

    /**
     * The app id set with embrace { appId }, the same for every variant; null when it is not set.
     */
    public static String getAppIdForVariant(EmbraceExtension embraceExtension, ApplicationVariant variant) {
        return embraceExtension.getAppId().getOrNull();
    }
}

package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import java.util.UUID;

/**
 * The build id of one variant in this build: unique to the variant and the build.
 */
public class BuildInfo {
    private final String variantName;
    private final String buildId;

    public BuildInfo(ApplicationVariant variant) {
        this.variantName = variant.getName();
        this.buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public String getVariantName() {
        return variantName;
    }

    public String getBuildId() {
        return buildId;
    }
}

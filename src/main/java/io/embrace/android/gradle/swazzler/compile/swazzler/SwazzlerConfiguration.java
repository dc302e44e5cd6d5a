package io.embrace.android.gradle.swazzler.compile.swazzler;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Project;

/**
 * The swazzler { } settings, read once the project is evaluated.
 */
public class SwazzlerConfiguration implements Serializable {
    private final Set<String> swazzlingDisabledVariants;
    private final SwazzleClassFilter swazzleClassFilter;
    private final boolean forceIncrementalOverwrite;
    private final boolean dependencyInjectionDisabled;
    private final boolean rnBundleRetrieverDisabled;

    private SwazzlerConfiguration(Set<String> swazzlingDisabledVariants, SwazzleClassFilter swazzleClassFilter,
                                  boolean forceIncrementalOverwrite, boolean dependencyInjectionDisabled,
                                  boolean rnBundleRetrieverDisabled) {
        this.swazzlingDisabledVariants = swazzlingDisabledVariants;
        this.swazzleClassFilter = swazzleClassFilter;
        this.forceIncrementalOverwrite = forceIncrementalOverwrite;
        this.dependencyInjectionDisabled = dependencyInjectionDisabled;
        this.rnBundleRetrieverDisabled = rnBundleRetrieverDisabled;
    }

    /**
     * Runs the variant filter over every application variant of the project.
     */
    public static SwazzlerConfiguration buildFrom(Project project, SwazzlerExtension extension) {
        Set<String> disabled = new HashSet<>();
        if (extension.getVariantFilter() != null) {
            for (ApplicationVariant variant : project.getExtensions().getByType(AppExtension.class).getApplicationVariants()) {
                SwazzlerExtension.VariantFilter filter = new SwazzlerExtension.VariantFilter(variant.getName());
                extension.getVariantFilter().execute(filter);
                if (!filter.isSwazzlingEnabled()) {
                    disabled.add(variant.getName());
                }
            }
        }
        return new SwazzlerConfiguration(disabled, new SwazzleClassFilter(new ArrayList<>(extension.getClassSkipList())),
                extension.isForceIncrementalOverwrite(), extension.isDisableDependencyInjection(),
                extension.isDisableRNBundleRetriever());
    }

    public boolean isSwazzlingDisabledForVariant(String variantName) {
        return swazzlingDisabledVariants.contains(variantName);
    }

    public SwazzleClassFilter getSwazzleClassFilter() {
        return swazzleClassFilter;
    }

    public boolean isForceIncrementalOverwrite() {
        return forceIncrementalOverwrite;
    }

    public boolean isDependencyInjectionDisabled() {
        return dependencyInjectionDisabled;
    }

    public boolean isRNBundleRetrieverDisabled() {
        return rnBundleRetrieverDisabled;
    }
}

/*
 * Holds the swazzler { } block: a variant filter action, a class skip list and three boolean
 * switches that default to false. The constructor takes the project only for injection and keeps
 * nothing from it. The filter is stored as an action, not run here. To apply it, build a
 * VariantFilter for the variant (swazzling starts enabled), run the action on it, then read
 * isSwazzlingEnabled.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.Project;

/**
 * The swazzler { } block.
 */
public abstract class SwazzlerExtension {
    /**
     * Null until variantFilter is called; a second call replaces the first action rather than
     * combining with it.
     */
    private Action<VariantFilter> variantFilter;
    /**
     * Empty by default; setClassSkipList stores the given list itself, so later changes to that
     * list show here.
     */
    private List<String> classSkipList = new ArrayList<>();
    private boolean forceIncrementalOverwrite;
    private boolean disableDependencyInjection;
    private boolean disableRNBundleRetriever;

    @Inject
    public SwazzlerExtension(Project project) {
    }

    public Action<VariantFilter> getVariantFilter() {
        return variantFilter;
    }

    /**
     * Called once for each variant; the filter may turn swazzling off for it.
     */
    public void variantFilter(Action<VariantFilter> variantFilter) {
        this.variantFilter = variantFilter;
    }

    public List<String> getClassSkipList() {
        return classSkipList;
    }

    public void setClassSkipList(List<String> classSkipList) {
        this.classSkipList = classSkipList;
    }

    public boolean isForceIncrementalOverwrite() {
        return forceIncrementalOverwrite;
    }

    public void setForceIncrementalOverwrite(boolean forceIncrementalOverwrite) {
        this.forceIncrementalOverwrite = forceIncrementalOverwrite;
    }

    public boolean isDisableDependencyInjection() {
        return disableDependencyInjection;
    }

    public void setDisableDependencyInjection(boolean disableDependencyInjection) {
        this.disableDependencyInjection = disableDependencyInjection;
    }

    public boolean isDisableRNBundleRetriever() {
        return disableRNBundleRetriever;
    }

    public void setDisableRNBundleRetriever(boolean disableRNBundleRetriever) {
        this.disableRNBundleRetriever = disableRNBundleRetriever;
    }

    public static class VariantFilter {
        private final String name;
        /**
         * Defaults to true, so a filter action that leaves this alone keeps swazzling on for the
         * variant.
         */
        private boolean swazzlingEnabled = true;

        public VariantFilter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isSwazzlingEnabled() {
            return swazzlingEnabled;
        }

        public void setSwazzlingEnabled(boolean swazzlingEnabled) {
            this.swazzlingEnabled = swazzlingEnabled;
        }
    }
}

package io.embrace.android.gradle.swazzler.service.sentry;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.util.SystemWrapper;
import io.sentry.SentryLevel;

import org.gradle.api.Project;

public class SentryManager {
    private static final SentryManager instance = new SentryManager();

    public static SentryManager getInstance() {
        return instance;
    }

    public static void initializeForProject(Project project) {
    }

    public static void setAppSentryTags(String apiToken, String appId, String variantName) {
    }

    public void addBreadcrumb(String message) {
    }

    public void sendException(Throwable throwable) {
    }

    public void sendEvent(SentryLevel level, String message, String appId, String version, String variantName) {
    }

    public void addStaticDataTags(Project project, Context context, AppExtension androidExtension, SystemWrapper systemWrapper) {
    }
}

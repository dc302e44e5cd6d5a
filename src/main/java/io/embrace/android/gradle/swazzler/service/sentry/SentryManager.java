package io.embrace.android.gradle.swazzler.service.sentry;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzleManifest;
import io.embrace.android.gradle.swazzler.util.AgpVersion;
import io.embrace.android.gradle.swazzler.util.SystemWrapper;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import org.gradle.api.Project;

/**
 * Reports the plugin's own errors to Sentry. Where events go is Sentry's external configuration
 * (SENTRY_DSN in the environment, or the sentry.dsn system property); with none, nothing is sent.
 */
public class SentryManager {
    private static final SentryManager instance = new SentryManager();
    private static final Logger logger = Logger.newLogger(SentryManager.class);
    /**
     * A build may end right after an error, so every event is flushed before going on.
     */
    private static final long FLUSH_TIMEOUT_MS = 2000;
    /**
     * Guarded by the synchronized initializeForProject. It is set before init, so a failed init is
     * not retried for later projects.
     */
    private static boolean initialized;

    public static SentryManager getInstance() {
        return instance;
    }

    public static synchronized void initializeForProject(Project project) {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            Sentry.init(options -> {
                // An empty DSN disables the SDK unless the external configuration supplies one.
                options.setDsn("");
                options.setEnableExternalConfiguration(true);
                // Events carry the plugin version as their release.
                options.setRelease(SwazzleManifest.getInstance().getVersion());
                // The build process is not ours: only what the plugin reports is sent.
                options.setEnableUncaughtExceptionHandler(false);
            });
        } catch (RuntimeException e) {
            logger.warn("Error reporting is off: Sentry could not be initialized for project " + project.getName(), e);
        }
    }

    /**
     * The token is tagged by its last four characters only, which tells tokens apart without giving one away.
     */
    public static void setAppSentryTags(String apiToken, String appId, String variantName) {
        // Tokens of four characters or fewer get no tag, since the suffix would be the whole
        // token. "abcdef123456" is tagged "...3456".
        if (apiToken != null && apiToken.length() > 4) {
            Sentry.setTag("api_token", "..." + apiToken.substring(apiToken.length() - 4));
        }
        // String.valueOf turns a null id into the text "null" rather than passing null as the tag
        // value.
        Sentry.setTag("app_id", String.valueOf(appId));
        Sentry.setTag("variant", String.valueOf(variantName));
    }

    public void addBreadcrumb(String message) {
        Sentry.addBreadcrumb(message);
    }

    public void sendException(Throwable throwable) {
        Sentry.captureException(throwable);
        // Waits up to FLUSH_TIMEOUT_MS, so each report can hold the build up to 2 s.
        Sentry.flush(FLUSH_TIMEOUT_MS);
    }

    public void sendEvent(SentryLevel level, String message, String appId, String version, String variantName) {
        // Tags set on this scope apply to this event only, unlike the global tags from
        // setAppSentryTags.
        Sentry.captureMessage(message, level, scope -> {
            scope.setTag("app_id", String.valueOf(appId));
            scope.setTag("plugin_version", String.valueOf(version));
            scope.setTag("variant", String.valueOf(variantName));
        });
        Sentry.flush(FLUSH_TIMEOUT_MS);
    }

    public void addStaticDataTags(Project project, Context context, AppExtension androidExtension, SystemWrapper systemWrapper) {
        Sentry.setTag("gradle_version", project.getGradle().getGradleVersion());
        Sentry.setTag("agp_version", AgpVersion.CURRENT.INSTANCE.getVersion().toString());
        // For example "Linux 5.15.0"; a missing property shows as "null".
        Sentry.setTag("os", systemWrapper.getProperty("os.name") + " " + systemWrapper.getProperty("os.version"));
        Sentry.setTag("jdk", String.valueOf(systemWrapper.getProperty("java.version")));
    }
}

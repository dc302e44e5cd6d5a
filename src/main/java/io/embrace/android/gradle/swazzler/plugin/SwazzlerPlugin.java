package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.di.DependenciesFactory;
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper;
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterFactory;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyException;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.knownissues.IronSourceIssue;
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginManager;

public class SwazzlerPlugin implements Plugin<Project> {
    private static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";
    private static final String PROPERTY_KEY_ANDROID = "android";
    private static final String EXTENSION_EMBRACE = "embrace";
    private static final String EXTENSION_SWAZZLER = "swazzler";
    private static final String ANDROID_APPLICATION_PLUGIN = "com.android.application";

    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    /**
     * This is static and shared across every project this plugin class is applied to, so the last
     * project configured owns it.
     */
    private static Context context;
    private BuildReporter buildReporter;

    @Override
    public void apply(Project project) throws SwazzlerException {
        Logger.setEmbraceLogLevel(ProjectPropertiesKt.getLogLevel(project));
        SentryManager.initializeForProject(project);
        SentryManager.getInstance().addBreadcrumb("Applied plugin for project.");
        // as soon as we know the rootDir, we set up Test Checkpoints to get a handle on what is happening in the build
        TestCheckpoints.init(ProjectPropertiesKt.isTestCheckpointsEnabled(project), project.getRootDir());
        TestCheckpoints.started();

        logger.info("Embrace plugin entry point for project=" + project.getName() + ". Will not configure until android application plugin has been applied.");
        final PluginManager pluginManager = project.getPluginManager();

        /*
         * The embrace.io plugin will not provide configuration in case the android plugin is not applied.
         */
        pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN, appliedPlugin -> {

            logger.info("Android Application plugin has been applied for project=" + project.getName() + ". Will now start configuring embrace plugin.");
            SentryManager.getInstance().addBreadcrumb("AGP applied to project.");
            
            try {
                boolean shouldUseASM = AsmCompatibilityHelper.INSTANCE.shouldUseASM(project);
                // When ASM is used, swazzling rules are disabled in the Context.
                boolean disableSwazzlingRules = shouldUseASM;

                // This runs before afterEvaluate and stores the Context in the shared field, which
                // the later callbacks read.
                context = initializeSwazzlerContext(project, disableSwazzlingRules);
                logger.debug("Setting global context ref.");

                // Set the configurations property globally.
                DependenciesFactory.context = context;

                // The cast assumes the "android" property is an AppExtension, which holds for the
                // application plugin.
                AppExtension androidExtension = (AppExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);
                logger.debug("Android extension obtained.");


                if (shouldUseASM) {
                    logger.info("Using AGP ASM API for Swazzling");
                    // This is lazy because the configuration is only set in afterEvaluate and does
                    // not exist yet here. It holds this project's context, since the shared field
                    // belongs to the last project configured by the time the value is read.
                    final Context projectContext = context;
                    Lazy<SwazzlerConfiguration> cfg = LazyKt.lazy(() -> projectContext.getSwazzlerConfiguration());
                    AsmTasks.registerAsmTasks(project, cfg);
                } else {
                    logger.info("Using Transform API for Swazzling");
                    // Transform API is used when ASM instrumentation is not available
                    registerSwazzlerTransformer(androidExtension);

                    // Register a build-finished action that handles a known IronSource issue
                    registerBuildListenerForTransform(project);
                }

                logger.info("Registering Project's after evaluation listener.");

                project.afterEvaluate((Project evaluatedProject) -> onProjectEvaluated(evaluatedProject, androidExtension));
                // Finished means configuration was registered, not that afterEvaluate completed; a
                // failure there is rethrown without setting it.
                TestCheckpoints.finished();

            } catch (Exception e) {
                TestCheckpoints.exception(e);
                // handlePluginException always rethrows, so the build fails. If
                // initializeSwazzlerContext threw, context is still null or from an earlier
                // project.
                this.handlePluginException(context, e);
            }
        });
    }

    private void registerBuildListenerForTransform(Project project) {
        try {
            // buildFinished may be missing from newer Gradle versions, so Throwable is caught and
            // not just Exception.
            project.getGradle().buildFinished(new KnownIssuesAction(new IronSourceIssue()));
        } catch (Throwable t) {
            // failures are ignored, this is only needed when using the Transform API
            logger.debug("An exception was thrown while registering for buildFinished for known issues");
        }
    }

    /**
     * Callback invoked after the evaluation of the project
     * Call backs are registered in ${@code #apply(Project)}
     *
     * @param evaluatedProject The project being evaluated
     */
    private void onProjectEvaluated(Project evaluatedProject, AppExtension androidAppExtension) {
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback started");
        try {
            logger.info("Project=" + evaluatedProject.getName() + " has been evaluated, Embrace.io tasks will try to get registered.");
            // This must come before registerDependencyManager and task registration, because both
            // read context.getSwazzlerConfiguration().
            initializeConfiguration(evaluatedProject);

            // Create and Configure build-reporter, passing the context in case we need to send a notification exception to the backend:
            this.configureBuildReporter(evaluatedProject);

            registerDependencyManager(evaluatedProject);

            logger.debug("Registering task registration action for each variant.");

            // We register the task registration action here because we need all the project context configured by this point.
            // This is in-case the we wanna add any additional configuration to the task, so it's configured with all the
            // information provided by the project
            androidAppExtension.getApplicationVariants().configureEach(new TaskRegistrationAction<>(context, androidAppExtension, evaluatedProject, buildReporter));

            logger.info("Successfully configured Embrace.io swazzler plugin.");

            // The Sentry Manager static reporter is used for sending notification exceptions to the backend:
            SentryManager.getInstance().addStaticDataTags(evaluatedProject, context, androidAppExtension, DependenciesFactory.systemWrapper);
            // This runs last because it needs buildReporter, which is set by
            // configureBuildReporter.
            reportBuildStaticData(evaluatedProject, androidAppExtension);

        } catch (Exception e) {
            // buildReporter may still be null here if the failure came before it was created;
            // handlePluginException checks for that.
            this.handlePluginException(context, e);
        }
        SentryManager.getInstance().addBreadcrumb("Project after evaluate callback finished");
    }

    /*
     * This method will create the build reporter for the given project
     *
     * @param project The project being evaluated
     */
    private void configureBuildReporter(Project project) {
        try {
            this.buildReporter = new BuildReporterFactory(DependenciesFactory.INSTANCE.getContext(), DependenciesFactory.INSTANCE.getBuildDataSender()).buildReporter(project);
        } catch (Exception e) {
            this.handlePluginException(context, e);
        }
    }

    private void reportBuildStaticData(Project evaluatedProject, AppExtension androidAppExtension) {
        if (!ProjectPropertiesKt.isCollectBuildDataDisabled(evaluatedProject)) {
            BuildStaticData staticData = new BuildStaticDataCollector(evaluatedProject, context,
                    androidAppExtension,
                    DependenciesFactory.systemWrapper)
                    .collect();
            // This assumes buildReporter was set; a failure there would already have been
            // rethrown.
            buildReporter.setBuildStaticData(staticData);
            buildReporter.reportStaticData();
        }
    }

    private void initializeConfiguration(Project evaluatedProject) {
        logger.debug("Building swazzler configuration");
        SwazzlerConfiguration swazzlerConfiguration = SwazzlerConfiguration.buildFrom(evaluatedProject, context.getSwazzlerExtension());
        logger.debug("Swazzler configuration successfully built");

        context.setSwazzlerConfiguration(swazzlerConfiguration);
    }

    /*
     * Exceptions a user may encounter while running gradle with the swazzler plugin.
     * This will help us identify if there is anything wrong in our side, so we can report it to the backend for development.
     *
     * All exceptions should be handled here, in case this is not the behavior expected, we should let the consumer know.
     *
     * @param context: Context of execution
     * @param e: exception thrown during the run
     */
    private void handlePluginException(Context context, Exception e) {
        SwazzlerException exception = new SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", e);
        // With no context, nothing is sent to Sentry, but the exception is still rethrown.
        if (context != null) {
            SentryManager.getInstance().sendException(exception);
        }
        if (this.buildReporter != null) {
            this.buildReporter.onException(e);
        }
        // The exception is always rethrown after reporting, so every caller aborts.
        throw exception;
    }

    private Context initializeSwazzlerContext(Project project, boolean disableSwazzlingRules) throws IOException, ConfigStoreException {
        logger.debug("Initializing Swazzler context.");

        final ExtensionContainer projectExtensions = project.getExtensions();
        // create throws if an extension with this name already exists, so this method must run
        // only once per project.
        final SwazzlerExtension swazzlerExtension = projectExtensions.create(EXTENSION_SWAZZLER, SwazzlerExtension.class, project);
        final EmbraceExtension embraceExtension = projectExtensions.create(EXTENSION_EMBRACE, EmbraceExtension.class, project);
        logger.debug("Swazzler and Embrace extensions created.");

        final ConfigStore configStore = loadConfigStore(project);
        logger.debug("Initializing Context object");

        Context context = new Context(configStore, project, disableSwazzlingRules, swazzlerExtension, embraceExtension);
        logger.debug("Successfully initialized Swazzler context.");

        return context;
    }

    // Load default and replace settings from Gradle
    private ConfigStore loadConfigStore(Project project) throws IOException, ConfigStoreException {
        logger.debug("Initializing config store with YAML");
        final ConfigStore configStore = new ConfigStore();
        // The default YAML is loaded first, and then single values are overridden from project
        // properties.
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));

        final String baseUrl = ProjectPropertiesKt.getBaseUrl(project);
        if (baseUrl != null) {
            logger.debug("Replacing host with:" + baseUrl);
            // Only the symbol-store host is replaced, at the embrace.services.symbol-store.host
            // path.
            configStore.replaceConfigValue(baseUrl, EXTENSION_EMBRACE, "services", "symbol-store", "host");
        }

        return configStore;
    }

    private void registerDependencyManager(Project evaluatedProject) throws DependencyException {
        if (!context.getSwazzlerConfiguration().isDependencyInjectionDisabled()) {
            logger.debug("Registering dependencies resolver.");
            // The listener is registered on Gradle, so it outlives this project's evaluation.
            evaluatedProject.getGradle().addListener(new DependencyManager(context));
            logger.debug("Successfully registered dependencies resolver.");
        } else {
            logger.warn("Dependencies resolver will not be registered because dependency injection is disabled.\n" + "Please note that this could bring up problems at runtime because of missing dependencies. " + "If this ever, please try removing the \"disableDependencyInjection\" property, or manually add missing dependencies in the corresponding build.gradle.");
        }
    }

    /**
     * Registers Swazzler transform in the given {@code androidExtension}
     * The Swazzler transform will perform the bytecode transformation.
     *
     * @param androidExtension AppExtension configured in the Android Plugin in its public API. The available extensions are in subclass of AppExtension
     */
    private void registerSwazzlerTransformer(AppExtension androidExtension) {
        logger.info("Registering Swazzle transform.");
        androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
        logger.info("Successfully registered Swazzle transform.");
    }
}

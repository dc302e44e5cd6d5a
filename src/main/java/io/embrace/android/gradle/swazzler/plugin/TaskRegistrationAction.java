package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.registration.NdkUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.AgpVersion;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

import static io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt.isTaskRegistered;
import static io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt.tryGetTaskProvider;

/**
 * Used as a Gradle Action run once per variant; the type parameters tie the variant and extension
 * types to the helper calls they are passed on to.
 */
final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements Action<Variant> {
  private static final String TOOL_R8 = "R8";
  private static final String TOOL_PROGUARD = "Proguard";
  private static final String OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s";
  private static final String OBFUSCATION_TASK_36 = "minify%sWith%s";
  private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);
  private final Context context;
  private final AndroidExtension androidExtension;
  private final TaskContainer projectTasks;
  private final Project project;
  /**
   * Receives the warnings and exceptions raised by every registration step, and is passed on to
   * each task that GradleTask.registerTaskForVariant creates.
   */
  private BuildReporter buildReporter;

  TaskRegistrationAction(Context context, AndroidExtension androidExtension, Project project,
                         BuildReporter buildReporter) {
    this.project = project;
    Validate.notNull(context, "Context is null.");
    Validate.notNull(androidExtension, "Android Extension is null.");
    this.context = context;
    this.androidExtension = androidExtension;
    // The task container is read once here and reused by registerReactNativeBundleRetrieverTask to
    // hook every task in the project.
    this.projectTasks = project.getTasks();
    this.buildReporter = buildReporter;
  }

  @Override
  public void execute(@NotNull Variant variant) {
    try {
      Validate.notNull(variant, "Variant is null.");

      logger.debug("Attempting to build config for variants.");
      context.getEmbraceVariantsConfig().buildConfigForVariant(context, variant);
      logger.debug("Successfully built config for variants.");

      // The BuildInfo must be stored before registerResourceInjectionTask runs, because that
      // task's configure block reads it back through context.getBuildInfo(variant).
      context.registerBuildInfo(new BuildInfo(variant));

      logger.debug(String.format("Swazzler tasks registration started for variant %s.", variant.getName()));

      logger.debug("About to attempt registerResourceInjectionTask()");
      registerResourceInjectionTask(variant);

      logger.debug("About to attempt registerDeobfuscationArtifactUploadTask()");
      registerDeobfuscationArtifactUploadTask(variant);

      logger.debug("About to attempt registerSwazzlingRulesTask()");
      registerSwazzlingRulesTask(variant);

      logger.debug("About to attempt registerReactNativeBundleRetrieverTask()");
      registerReactNativeBundleRetrieverTask(variant);

      logger.debug("About to attempt registerNdkUploadTask()");
      registerNdkUploadTask(variant);

      logger.info(String.format("Swazzler tasks registration finished for variant %s.", variant.getName()));
    } catch (Exception e) {
      logger.error(String.format("Error while registering embrace tasks for variant=%s.", variant.getName()), e);
      SentryManager.getInstance().sendException(e);
      buildReporter.onException(e);
      TestCheckpoints.exception(e);

      // Rethrowing after reporting makes a registration failure fail the Gradle configuration
      // instead of leaving a variant half wired.
      throw e;
    }
  }

  /**
   * Registers three tasks: a project clean, a rules cleaner and a rules generator. The clean task
   * depends on "clean" and is finalized by "preBuild" and the rules cleaner. The cleaner is
   * finalized by transformClassesWithSwazzleFor<Variant>. The generator depends on both tasks and
   * on assemble<Variant>. A missing task here only produces a warning; the build is not failed.
   */
  private void registerSwazzlingRulesTask(Variant variant) {
    try {
      /*
       * Rules generator task is not registered when swazzling is disabled by Embrace
       * configuration for this variant.
       */
      if (context.getSwazzlerConfiguration().isSwazzlingDisabledForVariant(variant.getName())) {
        logger.info("Skipping registering swazzling rules because swazzling is disabled for this variant=" + variant.getName());
        return;
      }

      boolean useAsmTransformApi = ProjectPropertiesKt.getUseAsmTransformApi(project);

      // Both conditions must hold to skip, so on AGP versions below 4.2.2 the rules tasks are
      // registered even when the ASM transform property is set.
      if (AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2.INSTANCE) && useAsmTransformApi) {
        return;
      }

      TaskProvider<EmbraceProjectCleanTask> embraceProjectCleanTask =
          GradleTask.registerTaskForVariant(context, "cleanEmbraceProjectFor",
              EmbraceProjectCleanTask.class, androidExtension, variant, buildReporter);

      TaskProvider<SwazzlingRulesCleanerTask> rulesCleanerTask = GradleTask
          .registerTaskForVariant(context, "cleanEmbraceSwazzlingRulesFor",
              SwazzlingRulesCleanerTask.class, androidExtension, variant, buildReporter);

      TaskProvider<SwazzlingRulesGeneratorTask> rulesGenerator = GradleTask
          .registerTaskForVariant(context, "generateEmbraceSwazzlingRulesFor",
              SwazzlingRulesGeneratorTask.class, androidExtension, variant, buildReporter);

      // These configure blocks run lazily, only when Gradle realizes each task, so the tasks they
      // refer to are looked up at that point rather than now.
      embraceProjectCleanTask.configure(task -> {
        task.finalizedBy(tryGetTaskProvider(project, "preBuild"));
        task.dependsOn(tryGetTaskProvider(project, "clean"));
        // The rules cleaner is attached as a finalizer, so it runs after the project clean
        // whenever the project clean runs.
        task.finalizedBy(rulesCleanerTask);
        logger.debug("Successfully configured Gradle task: " + embraceProjectCleanTask.getName());
      });

      rulesCleanerTask.configure(task -> {
        task.finalizedBy(
                tryGetTaskProvider(project,
                        String.format("transformClassesWithSwazzleFor%s", StringUtils.capitalize(variant.getName())))
        );
        logger.debug("Successfully configured Gradle task: " + rulesCleanerTask.getName());
      });

      rulesGenerator.configure(task -> {
        task.dependsOn(embraceProjectCleanTask);
        task.dependsOn(rulesCleanerTask);
        // assemble task most likely doesn't exist yet. The task will be resolved during build.
        task.dependsOn(tryGetTaskProvider(project, String.format("assemble%s", StringUtils.capitalize(variant.getName()))));
        logger.debug("Successfully configured Gradle task: " + rulesGenerator.getName());
      });
    } catch (UnknownTaskException e) {
      logger.info(
          String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
          "generateEmbraceSwazzlingRulesFor", variant.getName()));
      TestCheckpoints.exception(e);
      buildReporter.onWarning(e.toString());
    }
  }

  /**
   * Registers injectEmbraceResources, unless the variant already has it, and makes the variant's
   * merge-resources task depend on it. That way the injected resources exist before resources are
   * merged. Unlike the swazzling step, a missing dependent task here is wrapped in a
   * TaskException, reported and rethrown, which fails the build.
   */
  private void registerResourceInjectionTask(Variant variant) {
    if (isTaskRegistered(project, "injectEmbraceResources", variant)) {
      logger.debug(String.format(
          "Resource Injection task found for variant %s in the task graph. Skipping task registration. This shouldn't happen.",
          variant.getName()));
      return;
    }

    try {
      TaskProvider<ResourceInjectionTask> resourceInjectionTask =
          GradleTask.registerTaskForVariant(context, "injectEmbraceResources",
              ResourceInjectionTask.class, androidExtension, variant, buildReporter);

      resourceInjectionTask.configure(task -> {
        logger.debug("ResourceInjectionTask starting to get configured");
        BuildInfo buildInfo = context.getBuildInfo(variant);
        // The build id comes from the BuildInfo that execute stored, so the injected resources and
        // the other tasks of this variant use the same id.
        task.initializeBuildId(buildInfo.getBuildId());
        logger.debug("ResourceInjectionTask finished configuration");
      });

      // The dependency is added to the variant's own merge-resources provider, so the injection
      // task is pulled into any build that merges this variant's resources.
      variant.getMergeResourcesProvider().configure(task -> {
         logger.debug("Gradle MergeResources task getting configured. Will add ResourceInjectionTask as a dependent task");
         task.dependsOn(resourceInjectionTask);
         logger.debug("Gradle MergeResources task now depends on ResourceInjectionTask");
      });
      logger.info(String.format("Successfully registered Gradle task: {name=%s, variant=%s}.",
              resourceInjectionTask.getName(), variant.getName()));
    } catch (UnknownTaskException e) {
      TaskException taskException = new TaskException(
          String.format("Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                  "injectEmbraceResources", variant.getName()), e);
      TestCheckpoints.exception(taskException);
      buildReporter.onException(taskException);
      throw taskException;
    }
  }

  private void registerDeobfuscationArtifactUploadTask(Variant variant) {
    if (isTaskRegistered(project, "deobfuscationArtifactUploadTask", variant)) {
      logger.debug(String.format("Deobfuscation artifact upload task found for variant %s in the task graph. " +
              "Skipping task registration.", variant.getName()));
      return;
    }

    logger.debug("Starting to register DeobfuscationArtifactUploadTask");

    boolean registeredTask = false;
    // capitalize turns "release" into "Release", matching how the Android tasks embed the variant
    // name.
    String variantCapitalized = StringUtils.capitalize(variant.getName());
    logger.debug(String.format("variant=%s", variantCapitalized));

    TaskProvider<Task> proguardTaskPre36 =
        tryGetTaskProvider(project, String.format(
           OBFUSCATION_TASK_PRE_36, TOOL_PROGUARD, variantCapitalized));
    TaskProvider<Task>  proguardTask36 =
        tryGetTaskProvider(project, String.format(OBFUSCATION_TASK_36, variantCapitalized, TOOL_PROGUARD));

    TaskProvider<Task> r8TaskPre36 =
        tryGetTaskProvider(project, String.format(
           OBFUSCATION_TASK_PRE_36, TOOL_R8, variantCapitalized));
    TaskProvider<Task> r8Task36 =
        tryGetTaskProvider(project, String.format(OBFUSCATION_TASK_36, variantCapitalized, TOOL_R8));

    if (isTaskRegistered(proguardTaskPre36)) {
      logger.debug("ProguardTaskPre36 is registered.");
      registeredTask = configureDeobfuscationArtifactUploadTask(proguardTaskPre36, variant);
    } else if (isTaskRegistered(proguardTask36)) {
      logger.debug("ProguardTask36 is registered.");
      registeredTask = configureDeobfuscationArtifactUploadTask(proguardTask36, variant);
    } else if (isTaskRegistered(r8TaskPre36)) {
      logger.debug("r8TaskPre36 is registered.");
      registeredTask = configureDeobfuscationArtifactUploadTask(r8TaskPre36, variant);
    } else if (isTaskRegistered(r8Task36)) {
      logger.debug("r8Task36 is registered.");
      registeredTask = configureDeobfuscationArtifactUploadTask(r8Task36, variant);
    }

    if (!registeredTask) {
      logger.debug(
          String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
              "deobfuscationArtifactUploadTask", variant.getName()));
    }else {
      logger.debug("Successfully registered DeobfuscationArtifactUploadTask");
    }
  }

  private boolean configureDeobfuscationArtifactUploadTask(
          TaskProvider<?> nativeObfuscationTask, Variant variant) {
    logger.debug("About to configure Deobfuscation Artifact upload task");
    TaskProvider<DeobfuscationArtifactUploadTask> deobfuscationArtifactUploadTask =
        GradleTask.registerTaskForVariant(context, "deobfuscationArtifactUploadTask",
                DeobfuscationArtifactUploadTask.class, androidExtension, variant, buildReporter);

    deobfuscationArtifactUploadTask.configure(task -> {
      logger.debug("Starting to configure DeobfuscationArtifactUploadTask");
      task.dependsOn(nativeObfuscationTask);
      logger.debug(String.format("DeobfuscationArtifactUploadTask now " +
              "depends on task=%s", nativeObfuscationTask.getName()));
    });

    nativeObfuscationTask.configure(task -> {
      logger.debug(String.format("Starting to configure task=%s", task.getName()));
      task.finalizedBy(deobfuscationArtifactUploadTask);
      logger.debug(String.format("Task=%s now is finalizedBy " +
              "DeobfuscationArtifactUploadTask", task.getName()));
    });

    logger.info(String.format("Successfully registered Gradle task: {name=%s, variant=%s}.",
            deobfuscationArtifactUploadTask.getName(), variant.getName()));
    return true;
  }

  /**
   * Unless disabled in config or already registered, hooks the copy<Variant>BundledJs task so
   * that, when Gradle resolves its dependencies, it lazily registers
   * embraceRNSourcemapGeneratorFor and depends on it. An UnknownTaskException is wrapped, reported
   * and rethrown. Any other exception is logged and reported but swallowed, so the build
   * continues.
   */
  private void registerReactNativeBundleRetrieverTask(Variant variant) {
    logger.debug("About to register ReactNativeBundleRetrieverTask");

    if (context.getSwazzlerConfiguration().isRNBundleRetrieverDisabled()) {
      logger.info(String.format(
          "React Native bundle retriever task is disabled by Embrace config for variant %s.",
          variant.getName()));
      return;
    }

    logger.info(String.format(
      "React Native bundle retriever task is enabled for variant %s.",
      variant.getName()));

    if (isTaskRegistered(project, "embraceRNSourcemapGeneratorFor", variant)) {
      logger.debug(String.format("Embrace React Native sourcemap generator task found for variant %s in the task graph. " +
              "Skipping task registration.", variant.getName()));
      return;
    }

    logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it");
    try {
      final String wantedTaskName = String.format("copy%sBundledJs", StringUtils.capitalize(variant.getName()));
      logger.debug(String.format("Attempting to configure EmbraceRNSourcemapGeneratorTask. Will iterate over all " +
              "configured tasks in order to find task=%s", wantedTaskName));

      // configureEach applies to tasks already in the container and to tasks added later, so the
      // React Native copy task is caught even if it is created after this runs.
      projectTasks.configureEach(task -> {
        logger.debug(String.format("ConfigureEach for task=%s", task.getName()));
        if (task.getName().equals(wantedTaskName)) {
          logger.debug("This task is the one we were looking for. Will attempt to add depends on.");
          // The Callable is evaluated only when Gradle resolves this task's dependencies. The
          // sourcemap task is therefore registered at that point rather than during this method.
          task.dependsOn((Callable<Object>) () -> {
            logger.debug("Our Callable object has been called. We will try to build the task we want to depend on.");
            final String packageTaskName = String.format("package%s", StringUtils.capitalize(variant.getName()));
            logger.debug(String.format("Will try to get task provider for task=%s", packageTaskName));
            TaskProvider<Task> packageTaskProvider = tryGetTaskProvider(project, packageTaskName);
            // Only when package<Variant> is present is the sourcemap task registered and returned
            // as a dependency. Otherwise the empty list adds no dependency and
            // copy<Variant>BundledJs runs as before.
            if (packageTaskProvider != null) {
              logger.debug(String.format("TaskProvider for task=%s successfully found", packageTaskName));
              TaskProvider<EmbraceRNSourcemapGeneratorTask> provider =
                      GradleTask.registerTaskForVariant(context, "embraceRNSourcemapGeneratorFor",
                              EmbraceRNSourcemapGeneratorTask.class,
                              androidExtension, variant,buildReporter);
              logger.info(String.format("Successfully registered Gradle task: %s", "embraceRNSourcemapGeneratorFor"));
              logger.debug(String.format("Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=%s",
                      task.getName()));
              return provider;
            } else {
              logger.debug(String.format("TaskProvider for task=%s was not found", packageTaskName));
              return Collections.emptyList();
            }
          });
        }
      });
    } catch (UnknownTaskException e) {
      TaskException taskException = new TaskException(
              String.format("Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                      "embraceRNSourcemapGeneratorFor", variant.getName()), e);
      TestCheckpoints.exception(taskException);
      buildReporter.onException(taskException);
      throw taskException;
    } catch (Exception e) {
      logger.error("Error when attempting to handle check for whether to add React Native task.", e);
      TestCheckpoints.exception(e);
      buildReporter.onException(e);
    }
  }

  /**
   * Delegates NDK upload wiring to a new NdkUploadTaskRegistration for each variant, sharing this
   * action's context, extension and reporter. It runs last, after the other registrations for the
   * variant.
   */
  private void registerNdkUploadTask(Variant variant) {
    Action<Variant> ndkUploadTaskRegistration = new NdkUploadTaskRegistration<>(context, androidExtension, buildReporter);
    logger.debug("About to execute NdkUploadTaskRegistration action");
    ndkUploadTaskRegistration.execute(variant);
  }
}

/*
 * Works out each Android application variant's configuration (app id, API token, NDK flag, SDK
 * config string, Unity config) and caches it by variant name in a concurrent map.
 * `buildConfigForVariant` first searches the project's `src` folders for the JSON config file. If
 * the file is found, it is parsed with Gson and a custom deserializer and then validated.
 * Otherwise the values come from the Gradle extension. On either path the `EMBRACE_API_TOKEN`
 * environment variable can supply the token when the primary source has none.
 * `getConfigurationByVariant` returns null for a variant until `buildConfigForVariant` or
 * `setConfiguration` has stored an entry under that variant name.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.SentryLevel;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class EmbraceVariantsConfig {

    /**
     * NDK setting given to configurations built from the Gradle extension, which never reads an
     * NDK flag.
     */
    public final static Boolean NDK_ENABLED_DEFAULT = false;

    public final static String EMBRACE_API_TOKEN_ENV_KEY = "EMBRACE_API_TOKEN";
    private static final String CONFIG_FILE_NAME = "embrace-config.json";
    private static final String EMBRACE_CONFIG_DOCS_URL = "https://docs.example/android/integration/add-sdk/#add-the-config-file";
    private static final Logger logger = Logger.newLogger(EmbraceVariantsConfig.class);
    /**
     * Exact length a token from the config file must have to take precedence over the environment
     * variable.
     */
    private static final int API_TOKEN_LENGTH = 32;
    /**
     * Exact length required of an app id read from the config file; the Gradle extension path does
     * not check it.
     */
    private static final int APP_ID_LENGTH = 5;

    /**
     * Keyed by `variant.getName()`, so two variant objects with the same name share one entry and
     * a later put overwrites the earlier one.
     */
    private final ConcurrentHashMap<String, VariantConfiguration> configurations;

    public EmbraceVariantsConfig() {
        configurations = new ConcurrentHashMap<>();
    }

    /**
     * Resolves the config file under the project directory, then builds and stores the
     * configuration. Failures while building surface as `TaskException`.
     */
    public void buildConfigForVariant(Context context, ApplicationVariant variant) {
        String configFileDirPath = context.getProject().getProjectDir().getPath();
        File configFile = retrieveConfigFile(variant, configFileDirPath);
        buildVariantConfig(context, variant, configFile);
    }

    public void setConfiguration(ApplicationVariant variant, VariantConfiguration configuration) {
        this.configurations.put(variant.getName(), configuration);
    }

    public VariantConfiguration getConfigurationByVariant(ApplicationVariant variant) {
        return this.configurations.get(variant.getName());
    }

    /**
     * The first existing file wins, in this order: variant name, flavor name, each product flavor,
     * build type, then `src/main`. Example: project dir /p, variant "freeDebug", flavor "free",
     * build type "debug" checks /p/src/freeDebug, then /p/src/free, then each product flavor's
     * folder, then /p/src/debug, then /p/src/main. Returns null when none of these hold the file,
     * which sends the caller to the Gradle extension.
     */
    private File retrieveConfigFile(ApplicationVariant variant, String fileDirPath) {
        String defaultProjectDirPath = String.format("%s/src/main", fileDirPath);
        String projectDirPath;
        String flavor;
        String configFileSource;

        // variant config
        logger.debug(String.format("Attempting to find the Embrace config file for variant: %s", variant.getName()));
        projectDirPath = fullConfigFilePath(fileDirPath, variant.getName());
        if (configFileExists(projectDirPath)) {
            File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            configFileSource = variant.getName() + " variant";
            logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for variant %s in %s", variant.getName(), projectDirPath));
        }

        // flavor config
        flavor = variant.getFlavorName();
        // A variant without flavors has a null or empty flavor name, so this step is skipped
        // instead of probing a folder named "" or "null".
        if (flavor != null && !flavor.isEmpty()) {
            logger.debug(String.format("Attempting to find the Embrace config file for flavor %s", variant.getFlavorName()));
            projectDirPath = fullConfigFilePath(fileDirPath, flavor);
            if (configFileExists(projectDirPath)) {
                File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                configFileSource = flavor + " flavor";
                logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
                return configFile;
            } else {
                logger.debug(String.format("Did not find Embrace config file for flavor %s in %s", flavor, projectDirPath));
            }
        } else {
            logger.debug("Skipping looking for flavor config file since no flavors detected.");
        }

        // product flavor config
        List<ProductFlavor> productFlavors = variant.getProductFlavors();
        if (productFlavors != null && !productFlavors.isEmpty()) {
            // Each product flavor is tried in list order. This covers folders named after a single
            // flavor when the variant's flavor name does not match one. Flavors with a null or
            // empty name are skipped.
            for (ProductFlavor pf : productFlavors) {
                flavor = pf.getName();
                logger.debug(String.format("Attempting to find the Embrace config file using product flavor %s from %s dimension", pf.getName(), pf.getDimension()));
                if (flavor != null && !flavor.isEmpty()) {
                    projectDirPath = fullConfigFilePath(fileDirPath, flavor);
                    if (configFileExists(projectDirPath)) {
                        File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                        configFileSource = flavor + " product flavor from " + pf.getDimension() + " dimension";
                        logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
                        return configFile;
                    } else {
                        logger.debug(String.format("Did not find Embrace config file for product flavor %s from %s dimension in %s", flavor, pf.getDimension(), projectDirPath));
                    }
                }
            }
        } else {
            logger.debug("Skipping looking for product flavor config file since no product flavors detected.");
        }

        // build type config
        final String buildType = variant.getBuildType().getName();
        projectDirPath = fullConfigFilePath(fileDirPath, buildType);
        logger.debug(String.format("Attempting to find the Embrace config file for build type %s", buildType));
        if (configFileExists(projectDirPath)) {
            File configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            configFileSource = variant.getBuildType().getName() + " build type";
            logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for build type %s in %s", buildType, projectDirPath));
        }

        // default config
        logger.debug("Attempting to find Embrace config file from default location.");
        // Last fallback: `src/main` under the project directory, built directly rather than
        // through `fullConfigFilePath`.
        if (configFileExists(defaultProjectDirPath)) {
            File configFile = new File(String.format("%s/%s", defaultProjectDirPath, CONFIG_FILE_NAME));
            logger.info(String.format("Default Embrace config file found in %s", configFile.getAbsolutePath()));
            return configFile;
        }

        logger.info("Did not find Embrace config file in default location.");

        return null;
    }

    /**
     * Example: ("/p", "debug") gives "/p/src/debug"; the separator is always a forward slash.
     */
    private String fullConfigFilePath(String configFileDirPath, String path) {
        return String.format("%s/src/%s", configFileDirPath, path);
    }

    /**
     * Checks that the folder exists first, then the file inside it. A folder without
     * `embrace-config.json` counts as not found, so the search moves on to the next candidate.
     */
    private boolean configFileExists(String path) {
        if (new File(path).exists()) {
            File file = new File(String.format("%s/%s", path, CONFIG_FILE_NAME));
            return file.exists();
        }

        return false;
    }

    /**
     * Any exception from either builder, including the validation `IllegalArgumentException`s and
     * the missing-extension `NullPointerException`, is rewrapped as a `TaskException` with the
     * cause kept. The configuration is stored before the Sentry tags are set, so a failure in
     * tagging still leaves the entry cached.
     */
    private void buildVariantConfig(Context context, ApplicationVariant variant, File configFile) {
        try {
            VariantConfiguration configuration;
            if (configFile != null) {
                configuration = buildVariantConfigurationFromConfigFile(context, configFile);
            } else {
                configuration = buildVariantConfigurationFromGradleExtension(context, variant);
            }
            setConfiguration(variant, configuration);
            SentryManager.setAppSentryTags(configuration.getApiToken(), configuration.getAppId(), variant.getName());
        } catch (Exception ex) {
            throw new TaskException(String.format("An error occurred while loading the Embrace configuration: %s", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * The reader is closed by try-with-resources. Parsing goes through the registered
     * `VariantConfigurationDeserializer`, and then the app id and token are validated. Only the
     * API token may be changed afterwards, by the environment fallback.
     */
    private VariantConfiguration buildVariantConfigurationFromConfigFile(final Context context, File configFile) throws IOException {
        logger.info("Attempting to build config from Embrace config file.");
        VariantConfiguration configuration;
        try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(VariantConfiguration.class, new VariantConfigurationDeserializer(logger));
            try {
                configuration = builder.create().fromJson(reader, VariantConfiguration.class);
            } catch (JsonParseException e) {
                String jsonError;
                // The cause's message is preferred because it usually holds the underlying syntax
                // error; the wrapper's own message is the fallback.
                if (e.getCause() != null) {
                    jsonError = e.getCause().getLocalizedMessage();
                } else {
                    jsonError = e.getLocalizedMessage();
                }

                throw new IllegalArgumentException(
                        String.format("Embrace config file %s contains invalid JSON: %s",
                                configFile.getAbsoluteFile(), jsonError));
            } catch (SwazzlerException e) {
                throw new IllegalArgumentException(
                        String.format("Field could not be parsed in Embrace config file %s: %s",
                                configFile.getAbsoluteFile(), e.getLocalizedMessage()));
            }


            // Gson returns null for an empty document, so a null result is reported as an existing
            // but empty file.
            if (configuration == null) {
                throw new IllegalArgumentException(String.format("Embrace config file %s exists but is empty.", configFile.getAbsolutePath()));
            }

            // perform validation
            if (configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
                throw new IllegalArgumentException(String.format("app_id is missing or empty in the configuration file. Please make sure it exists in %s.\n" +
                        "You can also check our documentation to get more information about the configuration file %s", configFile.getAbsoluteFile(), EMBRACE_CONFIG_DOCS_URL));
            } else {
                if (configuration.getAppId().length() != APP_ID_LENGTH) {
                    throw new IllegalArgumentException(String.format("app_id must contain %s characters. Please make sure it exists in %s.\n" +
                            "You can also check our documentation to get more information about the configuration file %s", APP_ID_LENGTH, configFile.getAbsoluteFile(), EMBRACE_CONFIG_DOCS_URL));
                }
            }

            // a valid config token takes precedence over the env
            String envApiToken = System.getenv(EMBRACE_API_TOKEN_ENV_KEY);
            // Decision table: a config token of exactly 32 characters is used, and the environment
            // value only triggers a warning. Otherwise a non-empty environment value replaces it,
            // whatever the config token's length. Otherwise the error distinguishes a wrong length
            // (e.g. 31 characters) from a missing or empty token.
            String configApiToken = configuration.getApiToken();
            if (configApiToken == null || configApiToken.length() != API_TOKEN_LENGTH) {
                if (envApiToken == null || envApiToken.isEmpty()) {
                    if (configApiToken != null && !configApiToken.isEmpty()) {
                        throw new IllegalArgumentException(String.format("api_token in %s must contain %s characters.\n" +
                                "You can also check our documentation to get more information about the configuration file %s", configFile.getAbsoluteFile(), API_TOKEN_LENGTH, EMBRACE_CONFIG_DOCS_URL));
                    } else {
                        throw new IllegalArgumentException(String.format("api_token in %s is missing or empty.\n" +
                                "You can also check our documentation to get more information about the configuration file %s", configFile.getAbsoluteFile(), EMBRACE_CONFIG_DOCS_URL));
                    }
                } else {
                    // use the env
                    logger.debug("Attempting to use the api token read from environment.");
                    // The environment token is applied without a length check, so it is stored
                    // exactly as read.
                    configuration.setApiToken(envApiToken);
                }
            } else {
                if (envApiToken != null && !envApiToken.isEmpty()) {
                    logger.warn("Warning: api token environment variable and a config value were set. Attempting to use the config api token.");
                }
            }
        }

        return configuration;
    }

    /**
     * Fallback when no config file exists. The extension must exist, and the per-variant app id
     * from `VariantUtils` must be non-null and non-empty. Only null and empty are rejected for the
     * app id here.
     */
    private VariantConfiguration buildVariantConfigurationFromGradleExtension(Context context, ApplicationVariant variant) {
        logger.info("Attempting to build Embrace config from gradle settings.");

        EmbraceExtension embraceExtension = context.getEmbraceExtension();
        if (embraceExtension == null) {
            throw new NullPointerException("Failed to find Embrace config. Must be declared in the Embrace config file or Gradle config settings.");
        }
        final String appId = VariantUtils.getAppIdForVariant(embraceExtension, variant);
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
        }

        // the extension token takes precedence over the env
        String apiToken = System.getenv(EMBRACE_API_TOKEN_ENV_KEY);
        // The extension token is treated as an optional value: it is used only when present and
        // non-empty. Otherwise the environment value kept in `apiToken` is used, and if that is
        // also missing or empty an error is thrown.
        if (embraceExtension.getApiToken() == null || !embraceExtension.getApiToken().isPresent() || embraceExtension.getApiToken().get().isEmpty()) {
            if (apiToken == null || apiToken.isEmpty()) {
                throw new IllegalArgumentException("apiToken cannot be null or omitted. Must be declared in the Embrace config file or Gradle config settings.");
            } else {
                // use the env
                logger.debug("Attempting to use the api token read from environment.");
            }
        } else {
            if (apiToken != null && !apiToken.isEmpty()) {
                logger.warn("Warning: api token environment variable and an embrace extension value were set. Attempting to use the embrace extension api token.");
            }
            // Overwrites the environment value read above, so a non-empty extension token always
            // takes precedence.
            apiToken = embraceExtension.getApiToken().get();
        }

        // Extension network settings count as set when a default capture limit exists or the
        // domain list is non-empty. They are only warned about and reported as a Sentry warning
        // event; none of their values are copied into the returned configuration.
        if (embraceExtension.getNetwork() != null && (embraceExtension.getNetwork().getDefaultCaptureLimit() != null || !embraceExtension.getNetwork().getDomains().isEmpty())) {
            logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set network configurations.");
            SentryManager.getInstance().sendEvent(SentryLevel.WARNING, "Deprecated config detected. Using Networking configuration via the Embrace extension.", appId, context.getSwazzleManifest().getVersion(), variant.getName());
        }

        // Session settings are handled the same way: a max session length triggers a warning and a
        // Sentry event but is not carried into the result.
        if (embraceExtension.getSession() != null && embraceExtension.getSession().getMaxSessionSeconds() != null) {
            logger.warn("Session configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set session configurations.");
            SentryManager.getInstance().sendEvent(SentryLevel.WARNING, "Deprecated config detected. Using Session configuration via the Embrace extension.", appId, context.getSwazzleManifest().getVersion(), variant.getName());
        }

        logger.info("Embrace config built from gradle config.");
        // Configurations from the extension always have NDK disabled and no SDK config or Unity
        // config.
        return new VariantConfiguration(appId, apiToken, NDK_ENABLED_DEFAULT, null, null);
    }

    /**
     * Per-variant result, marked `Serializable`. The token is the only field with a setter, which
     * the file path uses to substitute the environment token after deserialization.
     */
    public static class VariantConfiguration implements Serializable {
        private String appId;
        private String apiToken;
        private boolean ndkEnabled;
        private String sdkConfig;
        private UnityConfig unityConfig;

        public VariantConfiguration(final String appId, final String apiToken, final boolean ndkEnabled, String sdkConfig, final UnityConfig unityConfig) {
            this.appId = appId;
            this.apiToken = apiToken;
            this.ndkEnabled = ndkEnabled;
            this.sdkConfig = sdkConfig;
            this.unityConfig = unityConfig;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean isNdkEnabled() {
            return ndkEnabled;
        }

        public String getSdkConfig() {
            return sdkConfig;
        }

        public UnityConfig getUnityConfig() {
            return unityConfig;
        }

        public void setApiToken(String apiToken) {
            this.apiToken = apiToken;
        }
    }
}

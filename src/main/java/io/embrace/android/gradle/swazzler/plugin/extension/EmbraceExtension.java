/*
 * Holds the values of the embrace { } block: two Gradle properties made through the project's
 * object factory, and two nested blocks that stay null until a build script calls network or
 * session. Each block method creates its config object on first use and hands that same object to
 * the action on every later call. Repeated blocks therefore add to one object rather than replace
 * it. A null from getNetwork or getSession means that block was never written.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.provider.Property;

/**
 * The embrace { } block: the app id and API token, plus the deprecated network and session blocks.
 */
public abstract class EmbraceExtension {
    private final Property<String> appId;
    private final Property<String> apiToken;
    private NetworkConfig network;
    private SessionConfig session;

    @Inject
    public EmbraceExtension(Project project) {
        // Properties from the object factory start with no value, so get() on them fails until the
        // build script sets one; use isPresent or getOrNull where the value may be missing.
        this.appId = project.getObjects().property(String.class);
        this.apiToken = project.getObjects().property(String.class);
    }

    public Property<String> getAppId() {
        return appId;
    }

    public Property<String> getApiToken() {
        return apiToken;
    }

    /**
     * Null until a network block is configured.
     */
    public NetworkConfig getNetwork() {
        return network;
    }

    public void network(Action<NetworkConfig> action) {
        // A second network block reuses this object, so it overwrites only the fields it sets and
        // keeps the rest.
        if (network == null) {
            network = new NetworkConfig();
        }
        action.execute(network);
    }

    /**
     * Null until a session block is configured.
     */
    public SessionConfig getSession() {
        return session;
    }

    public void session(Action<SessionConfig> action) {
        if (session == null) {
            session = new SessionConfig();
        }
        action.execute(session);
    }

    public static class NetworkConfig {
        /**
         * Integer rather than int, so null stands for a limit that was never set.
         */
        private Integer defaultCaptureLimit;
        /**
         * Starts as an empty list; setDomains stores the given list itself rather than a copy.
         */
        private List<String> domains = new ArrayList<>();

        public Integer getDefaultCaptureLimit() {
            return defaultCaptureLimit;
        }

        public void setDefaultCaptureLimit(Integer defaultCaptureLimit) {
            this.defaultCaptureLimit = defaultCaptureLimit;
        }

        public List<String> getDomains() {
            return domains;
        }

        public void setDomains(List<String> domains) {
            this.domains = domains;
        }
    }

    public static class SessionConfig {
        private Integer maxSessionSeconds;

        public Integer getMaxSessionSeconds() {
            return maxSessionSeconds;
        }

        public void setMaxSessionSeconds(Integer maxSessionSeconds) {
            this.maxSessionSeconds = maxSessionSeconds;
        }
    }
}

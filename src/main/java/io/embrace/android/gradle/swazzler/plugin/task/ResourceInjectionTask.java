package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the variant's app id, build id, NDK flag and SDK config as Android resources into a
 * folder of its own, which is registered as a generated resource folder of the variant.
 */
public abstract class ResourceInjectionTask extends GradleTask {
    private static final Logger<ResourceInjectionTask> logger = Logger.newLogger(ResourceInjectionTask.class);

    private String buildId;
    private File resFolder;

    /**
     * Called while the task is configured; the variant must be set by then.
     */
    public void initializeBuildId(String buildId) {
        this.buildId = buildId;
        // The variant must already be set. For "release" the folder is
        // build/generated/embrace/res/release.
        this.resFolder = new File(getProject().getBuildDir(), "generated/embrace/res/" + variant.getName());
        // builtBy(this) makes the variant's resource processing depend on this task, so the file
        // exists before it is read.
        variant.registerGeneratedResFolders(getProject().files(resFolder).builtBy(this));
    }

    @Override
    protected void onRun() throws IOException {
        VariantConfiguration config = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The app id and buildId must not be null: escape dereferences the value.
        appendString(xml, "emb_app_id", config.getAppId());
        appendString(xml, "emb_build_id", buildId);
        xml.append("    <bool name=\"emb_ndk_enabled\">").append(config.isNdkEnabled()).append("</bool>\n");
        // With no SDK config the resource is left out rather than written empty.
        if (config.getSdkConfig() != null) {
            appendString(xml, "emb_sdk_config", config.getSdkConfig());
        }
        xml.append("</resources>\n");

        File file = new File(resFolder, "values/embrace.xml");
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), xml);
        logger.info("Embrace resources written to " + file);
    }

    private static void appendString(StringBuilder xml, String name, String value) {
        xml.append("    <string name=\"").append(name).append("\" translatable=\"false\">")
            .append(escape(value)).append("</string>\n");
    }

    /**
     * Escapes for an Android string resource: backslash and quotes for aapt, then XML.
     */
    private static String escape(String value) {
        // Backslashes are doubled first; otherwise the backslashes added before quotes would be
        // doubled too. Example: it's & <b> becomes it\'s &amp; &lt;b&gt;.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // A value starting with @ or ? would be read by aapt as a reference; the leading backslash
        // keeps it literal text.
        return escaped.startsWith("@") || escaped.startsWith("?") ? "\\" + escaped : escaped;
    }
}

package io.embrace.android.gradle.swazzler.plugin.task;

import static io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTaskTest.bodiesPostedTo;
import static io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTaskTest.nativeBuild;
import static io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTaskTest.sample;
import static io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTaskTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import io.embrace.android.gradle.swazzler.GradleHost;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbraceRNSourcemapGeneratorTaskTest {
    static final String RN_SCRIPT = "\ntasks.register('copyReleaseBundledJs')\n";

    @BeforeAll
    static void startServer() throws IOException {
        NdkUploadTaskTest.startServer();
    }

    @AfterAll
    static void stopServer() {
        NdkUploadTaskTest.stopServer();
    }

    @BeforeEach
    void reset() {
        NdkUploadTaskTest.posts.clear();
        NdkUploadTaskTest.status = 200;
    }

    /** Evaluates the sample and resolves the dependencies of its React Native copy task. */
    static Project evaluateAndResolveCopyTask(Project p) {
        GradleHost.evaluate(p);
        Task copy = p.getTasks().getByName("copyReleaseBundledJs");
        copy.getTaskDependencies().getDependencies(copy);
        return p;
    }

    @Test
    void bundleAndSourceMapAreUploadedTogether(@TempDir Path dir) throws Exception {
        // packageRelease is AGP's own task. The ndk-build script checks the last NDK detection branch.
        Project p = sample(dir, RN_SCRIPT + nativeBuild(dir, "ndkBuild", "Android.mk"));
        evaluateAndResolveCopyTask(p);
        assertTrue(p.getTasks().getNames().contains("ndkUploadTaskRelease"));
        assertTrue(p.getTasks().getNames().contains("embraceRNSourcemapGeneratorForRelease"));

        write(dir.resolve("build/generated/assets/createBundleReleaseJsAndAssets/index.android.bundle"), "var a = 1;");
        GradleHost.run(p, "embraceRNSourcemapGeneratorForRelease");
        assertEquals(List.of(), bodiesPostedTo("/v2/upload/rn-sourcemap"));

        write(dir.resolve("build/generated/sourcemaps/react/release/index.android.bundle.map"), "{\"version\":3}");
        GradleHost.run(p, "embraceRNSourcemapGeneratorForRelease");
        List<JsonObject> bodies = bodiesPostedTo("/v2/upload/rn-sourcemap");
        assertEquals(1, bodies.size());
        JsonObject body = bodies.get(0);
        assertEquals("index.android.bundle", body.get("bundle_file_name").getAsString());
        assertEquals("var a = 1;", body.get("bundle").getAsString());
        assertEquals("{\"version\":3}", body.get("source_map").getAsString());

        NdkUploadTaskTest.status = 500;
        Exception e = assertThrows(Exception.class, () -> GradleHost.run(p, "embraceRNSourcemapGeneratorForRelease"));
        assertTrue(String.valueOf(e.getMessage()).contains("500"), e.getMessage());
    }

    @Test
    void disabledRetrieverRegistersNothing(@TempDir Path dir) throws Exception {
        Project p = sample(dir, RN_SCRIPT + "swazzler { disableRNBundleRetriever = true }\n");
        evaluateAndResolveCopyTask(p);
        assertFalse(p.getTasks().getNames().contains("embraceRNSourcemapGeneratorForRelease"));
        // No Unity symbols and no native build script: no NDK upload either.
        assertFalse(p.getTasks().getNames().contains("ndkUploadTaskRelease"));
    }
}

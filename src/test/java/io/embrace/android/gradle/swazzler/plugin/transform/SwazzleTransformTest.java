/*
 * These tests drive the plugin's SwazzleTransform through the Transform API directly rather than
 * through AGP's transform pipeline. stub builds java.lang.reflect.Proxy instances of AGP's
 * transform interfaces that answer each method from a map keyed by method name. transform feeds
 * one directory input and one jar input to the transform and returns the output root. The test
 * evaluates the sample with embrace.useAsmTransformApi=false and takes the registered transform.
 * It expects release classes to be hooked, a class under com/example/skip and the debug folder
 * output to stay byte-identical, and the rules task to write and then clean its JSON. Class bytes
 * and the hook check come from SwazzleInstrumentationTest.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import static io.embrace.android.gradle.swazzler.instrumentation.SwazzleInstrumentationTest.CLICK;
import static io.embrace.android.gradle.swazzler.instrumentation.SwazzleInstrumentationTest.assertHooked;
import static io.embrace.android.gradle.swazzler.instrumentation.SwazzleInstrumentationTest.listener;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import io.embrace.android.gradle.swazzler.GradleHost;
import io.embrace.android.gradle.swazzler.instrumentation.SwazzleHooks;
import io.embrace.android.gradle.swazzler.instrumentation.SwazzleInstrumentationTest;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SwazzleTransformTest {
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> values) {
        // getContentLocation(name, types, scopes, format) resolves to out/name, with ".jar"
        // appended for the JAR format, so "lib" gives out/lib.jar and "classes" gives out/classes.
        // Any other method returns its map entry, or null when there is none.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
            m.getName().equals("getContentLocation") ? new File((File) values.get("out"), a[0] + (a[3] == Format.JAR ? ".jar" : ""))
                : values.get(m.getName()));
    }

    /**
     * The input names "classes" and "lib" fix the output paths that the test reads: out/classes/…
     * and out/lib.jar.
     */
    private static Path transform(SwazzleTransform transform, String variant, File classes, File jar, Path out) throws Exception {
        TransformInput input = stub(TransformInput.class, Map.of(
            "getDirectoryInputs", List.of(stub(DirectoryInput.class, Map.of("getName", "classes", "getFile", classes))),
            "getJarInputs", List.of(stub(JarInput.class, Map.of("getName", "lib", "getFile", jar)))));
        transform.transform(stub(TransformInvocation.class, Map.of(
            "getContext", stub(Context.class, Map.of("getVariantName", variant)),
            "getInputs", List.of(input),
            "getOutputProvider", stub(TransformOutputProvider.class, Map.of("out", out.toFile())))));
        return out;
    }

    @Test
    public void transformApiSwazzlesFoldersAndJars(@TempDir Path dir) throws Exception {
        // The extra line turns off the ASM API so that the Transform API path is registered
        // instead.
        Project project = SwazzleInstrumentationTest.sample(dir.resolve("app"), "\nembrace.useAsmTransformApi=false\n");
        // All four release tasks must be registered after evaluation.
        for (String task : List.of("transformClassesWithSwazzleForRelease", "cleanEmbraceProjectForRelease",
            "cleanEmbraceSwazzlingRulesForRelease", "generateEmbraceSwazzlingRulesForRelease")) {
            assertTrue(project.getTasks().getNames().contains(task), task);
        }
        SwazzleTransform transform = (SwazzleTransform) project.getExtensions().getByType(AppExtension.class)
            .getTransforms().stream().filter(t -> t instanceof SwazzleTransform).findFirst().orElseThrow();

        byte[] app = listener("com/example/Listener", CLICK);
        // This is the same click listener under com/example/skip; its bytes must come out of the
        // release run unchanged.
        byte[] skipped = listener("com/example/skip/Listener", CLICK);
        Path classes = Files.createDirectories(dir.resolve("in/com/example/skip"));
        Files.write(classes.resolve("Listener.class"), skipped);
        // resolveSibling places the hooked candidate one level up, in in/com/example, next to the
        // skip folder.
        Files.write(classes.resolveSibling("Listener.class"), app);
        File jar = dir.resolve("lib.jar").toFile();
        // Closing the stream in try-with-resources finishes the zip, so the jar is complete before
        // the transform reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("com/example/Listener.class"));
            zip.write(app);
        }

        Path release = transform(transform, "release", dir.resolve("in").toFile(), jar, dir.resolve("release"));
        assertHooked(Files.readAllBytes(release.resolve("classes/com/example/Listener.class")));
        assertArrayEquals(skipped, Files.readAllBytes(release.resolve("classes/com/example/skip/Listener.class")));
        try (ZipFile out = new ZipFile(release.resolve("lib.jar").toFile())) {
            assertHooked(out.getInputStream(out.getEntry("com/example/Listener.class")).readAllBytes());
        }
        Path debug = transform(transform, "debug", dir.resolve("in").toFile(), jar, dir.resolve("debug"));
        // The debug run over the same inputs must copy the folder class unchanged, so hooking
        // depends on the variant name.
        assertArrayEquals(app, Files.readAllBytes(debug.resolve("classes/com/example/Listener.class")));

        // The rules file path is taken before generation so that the test can later check that
        // clean removes it.
        File rules = SwazzlingRulesGeneratorTask.rulesFile(project, "release");
        GradleHost.run(project, "generateEmbraceSwazzlingRulesForRelease");
        String json = Files.readString(rules.toPath());
        // The generated rules must name the click hook method and the com.example.skip. package
        // prefix.
        assertTrue(json.contains(SwazzleHooks.ON_CLICK_HOOK_METHOD) && json.contains("com.example.skip."), json);
        GradleHost.run(project, "cleanEmbraceSwazzlingRulesForRelease");
        assertFalse(rules.exists());
    }
}

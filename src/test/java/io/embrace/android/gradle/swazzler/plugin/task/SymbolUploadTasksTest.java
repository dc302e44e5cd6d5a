package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import io.embrace.android.gradle.swazzler.GradleHost;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NdkUploadTask and EmbraceRNSourcemapGeneratorTask, registered by the plugin in the sample app. */
class SymbolUploadTasksTest {
    /** One server for the class: the plugin's network service keeps the first base URL it is given. */
    static HttpServer server;
    /**
     * Each entry is {request path, UTF-8 body}. It is a copy-on-write list because the server's
     * handler thread adds to it while the test thread reads it.
     */
    static final List<String[]> posts = new CopyOnWriteArrayList<>();
    /**
     * It is volatile because tests write it on the test thread and the handler reads it on the
     * server's thread.
     */
    static volatile int status;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which sample later reads back through
        // getAddress; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path, so the helpers filter by path themselves.
        server.createContext("/", ex -> {
            posts.add(new String[]{ex.getRequestURI().getPath(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // A length of -1 sends headers only, with no response body.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Clearing keeps each test's assertions to its own requests. The status is reset because
        // assertRunFailsWith500 leaves it at 500.
        posts.clear();
        status = 200;
    }

    /** The sample app in dir with extra build script lines, pointed at the server. */
    static Project sample(Path dir, String buildScript) throws IOException {
        GradleHost.copyOf(new File("example/app"), dir.toFile());
        // APPEND keeps the sample's own build script and adds the extra lines at its end.
        Files.writeString(dir.resolve("build.gradle"), buildScript, StandardOpenOption.APPEND);
        // Without options, writeString creates or truncates the file, so the copied
        // gradle.properties holds only this base URL.
        Files.writeString(dir.resolve("gradle.properties"), "embrace.baseUrl=http://127.0.0.1:" + server.getAddress().getPort());
        return GradleHost.project(dir.toFile());
    }

    /**
     * Build script lines of a native build with an empty script. AGP creates externalNativeBuild<Variant> only
     * with an NDK and a CMake it can use, so stand-ins of both (Linux host) go in dir; were CMake not found,
     * AGP would look for it in the SDK's remote repository.
     */
    static String nativeBuild(Path dir, String system, String script) throws IOException {
        // The script is empty; it only has to exist where the externalNativeBuild path points.
        write(dir.resolve(script), "");
        Path ndk = dir.resolve("ndk");
        write(ndk.resolve("source.properties"), "Pkg.Revision = 23.1.7779620\n");
        Files.createDirectories(ndk.resolve("prebuilt/linux-x86_64"));
        for (String triple : List.of("arm-linux-androideabi", "aarch64-linux-android", "i686-linux-android", "x86_64-linux-android")) {
            write(ndk.resolve("toolchains/llvm/prebuilt/linux-x86_64/sysroot/usr/lib/" + triple + "/libc++_shared.so"), "");
        }
        write(ndk.resolve("meta/platforms.json"), "{\"min\": 21, \"max\": 33, \"aliases\": {}}");
        write(ndk.resolve("meta/abis.json"),
            "{\"armeabi-v7a\": {\"bitness\": 32}, \"arm64-v8a\": {\"bitness\": 64}, \"x86\": {\"bitness\": 32}, \"x86_64\": {\"bitness\": 64}}");
        write(dir.resolve("cmake/bin/cmake"), "#!/bin/sh\necho 'cmake version 3.22.1'\n").toFile().setExecutable(true);
        write(dir.resolve("local.properties"),
            "sdk.dir=" + Files.createDirectories(dir.resolve("sdk")) + "\ncmake.dir=" + dir.resolve("cmake") + "\n");
        // For system "cmake" and script "CMakeLists.txt" this yields externalNativeBuild { cmake {
        // path 'CMakeLists.txt' } }, with both paths relative to dir.
        return String.format("\nandroid { ndkPath file('ndk').path\n externalNativeBuild { %s { path '%s' } } }\n", system, script);
    }

    /**
     * Missing parent folders are created first, and the written path is returned so callers can
     * chain setExecutable or hash the file.
     */
    static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /**
     * The path must match exactly, and each matching body must parse as a JSON object or the call
     * throws.
     */
    static List<JsonObject> bodiesPostedTo(String path) {
        return posts.stream().filter(p -> p[0].equals(path))
            .map(p -> JsonParser.parseString(p[1]).getAsJsonObject()).collect(Collectors.toList());
    }

    /** File name -> [arch, sha1] of what the NDK endpoint received. */
    static Map<String, List<String>> uploadedLibraries() {
        // A second upload with the same file_name overwrites the first. The comparison with Map.of
        // works by entries, so the TreeMap's ordering does not matter.
        Map<String, List<String>> uploaded = new TreeMap<>();
        for (JsonObject b : bodiesPostedTo("/v2/upload/ndk")) {
            // Every NDK body must carry app_id abcde, or the calling test fails here.
            assertEquals("abcde", b.get("app_id").getAsString());
            uploaded.put(b.get("file_name").getAsString(), List.of(b.get("arch").getAsString(), b.get("sha1").getAsString()));
        }
        return uploaded;
    }

    static String sha1(Path file) throws Exception {
        // Signum 1 reads the digest as unsigned, and %040x pads to 40 hex digits, so a digest
        // whose first byte is 0x0a prints as "0a…" rather than "a…".
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file))));
    }

    static void assertRunFailsWith500(Project p, String task) {
        // The server answers 500 from here on, until the next reset.
        status = 500;
        Exception e = assertThrows(Exception.class, () -> GradleHost.run(p, task));
        // String.valueOf turns a null message into "null", so the assertion fails instead of
        // throwing NullPointerException.
        assertTrue(String.valueOf(e.getMessage()).contains("500"), e.getMessage());
    }

    @Test
    void cmakeBuildUploadsMergedNativeLibrariesBeforeResourcesAreMerged(@TempDir Path dir) throws Exception {
        Project p = sample(dir, nativeBuild(dir, "cmake", "CMakeLists.txt"));
        // This is the release merged-native-libs output; the ABI folder name is expected to come
        // back as arch.
        Path libs = dir.resolve("build/intermediates/merged_native_libs/release/out/lib");
        Path arm = write(libs.resolve("arm64-v8a/libfoo.so"), "arm code");
        Path x86 = write(libs.resolve("x86/libbar.so"), "x86 code");
        // The libraries are written before evaluation, and no native build actually runs.
        GradleHost.evaluate(p);

        Task merge = p.getTasks().getByName("mergeReleaseResources");
        // Resolving mergeReleaseResources's dependencies must include the upload task, so the
        // upload runs before resources are merged.
        assertTrue(merge.getTaskDependencies().getDependencies(merge).contains(p.getTasks().getByName("ndkUploadTaskRelease")));

        GradleHost.run(p, "ndkUploadTaskRelease");
        assertEquals(Map.of("libfoo.so", List.of("arm64-v8a", sha1(arm)), "libbar.so", List.of("x86", sha1(x86))),
            uploadedLibraries());
        // The same upload against a 500 reply must fail the run.
        assertRunFailsWith500(p, "ndkUploadTaskRelease");
    }

    @Test
    void unitySymbolsWinOverCMake(@TempDir Path dir) throws Exception {
        Project p = sample(dir, nativeBuild(dir, "cmake", "CMakeLists.txt"));
        // Both a CMake output and a Unity symbols folder exist, yet only libunity.so may be
        // uploaded and libbar.so must not be.
        write(dir.resolve("build/intermediates/merged_native_libs/release/out/lib/x86/libbar.so"), "x86 code");
        Path unity = write(dir.resolve("unityLibrary/symbols/armeabi-v7a/libunity.so"), "unity code");
        GradleHost.evaluate(p);

        GradleHost.run(p, "ndkUploadTaskRelease");
        assertEquals(Map.of("libunity.so", List.of("armeabi-v7a", sha1(unity))), uploadedLibraries());
    }

    /**
     * Evaluates the sample with a React Native copy task and resolves that task's dependencies.
     * packageRelease is AGP's own task.
     */
    static Project evaluateReactNativeSample(Path dir, String buildScript) throws IOException {
        // copyReleaseBundledJs is registered with no actions; only its name matters.
        Project p = GradleHost.evaluate(sample(dir, "\ntasks.register('copyReleaseBundledJs')\n" + buildScript));
        Task copy = p.getTasks().getByName("copyReleaseBundledJs");
        // The returned set is discarded; only the act of resolving matters here.
        copy.getTaskDependencies().getDependencies(copy);
        return p;
    }

    @Test
    void bundleAndSourceMapAreUploadedTogether(@TempDir Path dir) throws Exception {
        // The ndk-build script checks the last NDK detection branch.
        Project p = evaluateReactNativeSample(dir, nativeBuild(dir, "ndkBuild", "Android.mk"));
        // An ndk-build project gets both upload tasks at once.
        assertTrue(p.getTasks().getNames().contains("ndkUploadTaskRelease"));
        assertTrue(p.getTasks().getNames().contains("embraceRNSourcemapGeneratorForRelease"));

        write(dir.resolve("build/generated/assets/createBundleReleaseJsAndAssets/index.android.bundle"), "var a = 1;");
        // With a bundle but no source map, the run succeeds and nothing is posted to the
        // source-map endpoint.
        GradleHost.run(p, "embraceRNSourcemapGeneratorForRelease");
        assertEquals(List.of(), bodiesPostedTo("/v2/upload/rn-sourcemap"));

        write(dir.resolve("build/generated/sourcemaps/react/release/index.android.bundle.map"), "{\"version\":3}");
        GradleHost.run(p, "embraceRNSourcemapGeneratorForRelease");
        // Once the map exists, one request carries the bundle file name, the bundle text and the
        // map text as strings.
        List<JsonObject> bodies = bodiesPostedTo("/v2/upload/rn-sourcemap");
        assertEquals(1, bodies.size());
        assertEquals("index.android.bundle", bodies.get(0).get("bundle_file_name").getAsString());
        assertEquals("var a = 1;", bodies.get(0).get("bundle").getAsString());
        assertEquals("{\"version\":3}", bodies.get(0).get("source_map").getAsString());
        assertRunFailsWith500(p, "embraceRNSourcemapGeneratorForRelease");
    }

    @Test
    void disabledRetrieverRegistersNothing(@TempDir Path dir) throws Exception {
        // Only the retriever flag is added and no native build, so neither upload task may exist.
        Project p = evaluateReactNativeSample(dir, "swazzler { disableRNBundleRetriever = true }\n");
        assertFalse(p.getTasks().getNames().contains("embraceRNSourcemapGeneratorForRelease"));
        // No Unity symbols and no native build script: no NDK upload either.
        assertFalse(p.getTasks().getNames().contains("ndkUploadTaskRelease"));
    }
}

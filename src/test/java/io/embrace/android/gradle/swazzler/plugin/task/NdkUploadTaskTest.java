package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import io.embrace.android.gradle.swazzler.GradleHost;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.zip.GZIPInputStream;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NdkUploadTaskTest {
    /** One server for the class: the plugin's network service keeps the first base URL it sees. */
    static HttpServer server;
    static final List<String[]> posts = new CopyOnWriteArrayList<>();
    static volatile int status;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            posts.add(new String[]{ex.getRequestURI().getPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)});
            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        posts.clear();
        status = 200;
    }

    /** The sample app in dir with extra build script lines, pointed at the server. */
    static Project sample(Path dir, String buildScript) throws IOException {
        GradleHost.copyOf(new File("example/app"), dir.toFile());
        Files.writeString(dir.resolve("build.gradle"), buildScript, StandardOpenOption.APPEND);
        Files.writeString(dir.resolve("gradle.properties"),
            "embrace.baseUrl=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
        return GradleHost.project(dir.toFile());
    }

    static List<JsonObject> bodiesPostedTo(String path) {
        return posts.stream().filter(p -> p[0].equals(path))
            .map(p -> JsonParser.parseString(p[1]).getAsJsonObject()).collect(Collectors.toList());
    }

    static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /** Build script lines of a native build with an empty script and a stand-in NDK, which AGP needs. */
    static String nativeBuild(Path dir, String system, String script) throws IOException {
        write(dir.resolve(script), "");
        write(dir.resolve("ndk/source.properties"), "Pkg.Revision = 23.1.7779620\n");
        for (String d : List.of("platforms", "toolchains", "prebuilt/linux-x86_64", "prebuilt/darwin-x86_64", "prebuilt/windows-x86_64", "../sdk")) {
            Files.createDirectories(dir.resolve("ndk").resolve(d));
        }
        write(dir.resolve("ndk/toolchains/llvm/prebuilt/linux-x86_64/sysroot/usr/lib/aarch64-linux-android/libc++_shared.so"), "");
        write(dir.resolve("ndk/meta/abis.json"), "{\"arm64-v8a\": {\"bitness\": 64, \"default\": true, \"deprecated\": false}}");
        Path cmake = write(dir.resolve("cmake/bin/cmake"), "#!/bin/sh\necho 'cmake version 3.22.1'\n");
        cmake.toFile().setExecutable(true);
        write(dir.resolve("local.properties"), "sdk.dir=" + dir.resolve("sdk") + "\ncmake.dir=" + dir.resolve("cmake") + "\n");
        return String.format("\nandroid { ndkPath file('ndk').path\n externalNativeBuild { %s { path '%s' } } }\n", system, script);
    }

    static String sha1(Path file) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file))));
    }

    /** file name -> arch, sha1 of what the NDK endpoint received. */
    static Map<String, List<String>> uploadedLibraries() {
        Map<String, List<String>> uploaded = new TreeMap<>();
        for (JsonObject b : bodiesPostedTo("/v2/upload/ndk")) {
            assertEquals("abcde", b.get("app_id").getAsString());
            uploaded.put(b.get("file_name").getAsString(), List.of(b.get("arch").getAsString(), b.get("sha1").getAsString()));
        }
        return uploaded;
    }

    @Test
    void cmakeBuildUploadsMergedNativeLibrariesBeforeResourcesAreMerged(@TempDir Path dir) throws Exception {
        Project p = sample(dir, nativeBuild(dir, "cmake", "CMakeLists.txt"));
        Path libs = dir.resolve("build/intermediates/merged_native_libs/release/out/lib");
        Path arm = write(libs.resolve("arm64-v8a/libfoo.so"), "arm code");
        Path x86 = write(libs.resolve("x86/libbar.so"), "x86 code");
        GradleHost.evaluate(p);
        System.out.println("DEBUG " + p.getTasks().getNames().stream().filter(n -> n.contains("Native") || n.contains("CMake") || n.contains("Cxx") || n.contains("cxx")).collect(Collectors.toList()));

        Task upload = p.getTasks().getByName("ndkUploadTaskRelease");
        Task merge = p.getTasks().getByName("mergeReleaseResources");
        assertTrue(merge.getTaskDependencies().getDependencies(merge).contains(upload));

        GradleHost.run(p, "ndkUploadTaskRelease");
        assertEquals(Map.of("libfoo.so", List.of("arm64-v8a", sha1(arm)), "libbar.so", List.of("x86", sha1(x86))),
            uploadedLibraries());

        status = 500;
        Exception e = assertThrows(Exception.class, () -> GradleHost.run(p, "ndkUploadTaskRelease"));
        assertTrue(String.valueOf(e.getMessage()).contains("500"), e.getMessage());
    }

    @Test
    void unitySymbolsWinOverCMake(@TempDir Path dir) throws Exception {
        Project p = sample(dir, nativeBuild(dir, "cmake", "CMakeLists.txt"));
        write(dir.resolve("build/intermediates/merged_native_libs/release/out/lib/x86/libbar.so"), "x86 code");
        Path unity = write(dir.resolve("unityLibrary/symbols/armeabi-v7a/libunity.so"), "unity code");
        GradleHost.evaluate(p);

        GradleHost.run(p, "ndkUploadTaskRelease");
        assertEquals(Map.of("libunity.so", List.of("armeabi-v7a", sha1(unity))), uploadedLibraries());
    }
}

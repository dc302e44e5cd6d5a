/*
 * These tests check resource injection and mapping-file upload for the release variant. All tests
 * share one evaluated copy of the sample app and one loopback server. evaluateExample starts the
 * server, copies the app into the class-wide temp folder and points embrace.baseUrl at the server.
 * It then writes an embrace-config.json whose app id and token the requests must carry and whose
 * sdk_config needs XML escaping, evaluates the project and keeps the release variant. Each request
 * is recorded as its path, header entries and body, joined by newlines. Expected values are
 * compared against the build id that DependenciesFactory.context holds for the release variant.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.tasks.MergeResources;
import com.sun.net.httpserver.HttpServer;
import io.embrace.android.gradle.swazzler.GradleHost;
import io.embrace.android.gradle.swazzler.di.DependenciesFactory;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.gradle.api.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadAndInjectionTest {
    /**
     * The temp folder is static, so it is shared by every test and outlives each one; it is
     * removed after the class.
     */
    @TempDir
    static File dir;
    static HttpServer server;
    static final List<String> received = new CopyOnWriteArrayList<>();
    static Project project;
    static ApplicationVariant release;

    @BeforeAll
    static void evaluateExample() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Headers' entrySet prints entries as Name=[value], with keys normalised to one
            // leading capital, which is why tests match "X-em-aid=[abcde]".
            received.add(ex.getRequestURI().getPath() + "\n" + ex.getRequestHeaders().entrySet() + "\n"
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        File app = GradleHost.copyOf(new File("example/app"), new File(dir, "app"));
        Files.writeString(app.toPath().resolve("gradle.properties"),
            "embrace.baseUrl=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
        // The sdk_config value "<it's>" holds <, > and an apostrophe, whose escaping is checked in
        // the generated XML.
        Files.writeString(app.toPath().resolve("src/main/embrace-config.json"), "{\"app_id\": \"abcde\", "
            + "\"api_token\": \"0123456789abcdef0123456789abcdef\", \"sdk_config\": {\"k\": \"<it's>\"}}");
        project = GradleHost.evaluate(GradleHost.project(app));
        // Setup fails here if the evaluated project has no variant named release.
        release = project.getExtensions().getByType(AppExtension.class).getApplicationVariants().stream()
            .filter(v -> v.getName().equals("release")).findFirst().orElseThrow();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static String buildId() {
        // The build id is read per variant from the static dependency context that evaluation
        // filled.
        return DependenciesFactory.context.getBuildInfo(release).getBuildId();
    }

    @Test
    void injectsResourcesIntoTheMergedResourceFolders() throws IOException {
        // As in a build, the merge task is configured before the injection task.
        MergeResources merge = release.getMergeResourcesProvider().get();
        GradleHost.run(project, "injectEmbraceResourcesRelease");

        // The injected values resource is expected under build/generated/embrace/res/release.
        File folder = new File(project.getBuildDir(), "generated/embrace/res/release");
        String xml = Files.readString(folder.toPath().resolve("values/embrace.xml"));
        assertTrue(xml.contains("<string name=\"emb_app_id\" translatable=\"false\">abcde</string>"), xml);
        assertTrue(xml.contains(">" + buildId() + "</string>"), xml);
        // The config's {"k":"<it's>"} must appear with quotes as \", angle brackets as &lt; and
        // &gt;, and the apostrophe as \'; the Java literal doubles each backslash.
        assertTrue(xml.contains(">{\\\"k\\\":\\\"&lt;it\\'s&gt;\\\"}</string>"), xml);
        // The same folder must be registered as an extra generated res folder on the merge task
        // obtained above.
        assertTrue(merge.getResourcesComputer().getExtraGeneratedResFolders().getFiles().contains(folder));
    }

    @Test
    void uploadsTheMappingFileWhenThereIsOne() throws IOException {
        GradleHost.run(project, "deobfuscationArtifactUploadTaskRelease");
        // With no mapping file present, the task sends no request at all.
        assertEquals(List.of(), received);

        Path mapping = project.getBuildDir().toPath().resolve("outputs/mapping/release/mapping.txt");
        Files.createDirectories(mapping.getParent());
        // The file goes to AGP's release mapping output path, which the task reads.
        Files.writeString(mapping, "com.example.app.Main -> a:\n");
        GradleHost.run(project, "deobfuscationArtifactUploadTaskRelease");
        assertEquals(1, received.size());
        String request = received.get(0);
        assertTrue(request.startsWith("/v2/upload/mapping\n"), request);
        assertTrue(request.contains("X-em-aid=[abcde]"), request);
        assertTrue(request.contains("X-em-token=[0123456789abcdef0123456789abcdef]"), request);
        // The newline in the mapping reaches the body as a backslash followed by n, so the body
        // carries the text in escaped form.
        assertTrue(request.contains("com.example.app.Main -> a:\\n"), request);
        assertTrue(request.contains(buildId()), request);

        // From here on the server stays down for the rest of the class, and the task's error must
        // name the unreachable base URL.
        server.stop(0);
        TaskException e = assertThrows(TaskException.class,
            () -> GradleHost.run(project, "deobfuscationArtifactUploadTaskRelease"));
        assertTrue(e.getMessage().contains("could not reach http://127.0.0.1:"), e.getMessage());
    }
}

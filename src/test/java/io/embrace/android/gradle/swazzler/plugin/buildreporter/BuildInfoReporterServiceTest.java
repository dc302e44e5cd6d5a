package io.embrace.android.gradle.swazzler.plugin.buildreporter;

import com.sun.net.httpserver.HttpServer;

import io.embrace.android.gradle.swazzler.GradleHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.api.Project;
import org.gradle.tooling.events.task.TaskFinishEvent;
import org.gradle.tooling.events.task.TaskOperationDescriptor;
import org.gradle.tooling.events.task.TaskSuccessResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildInfoReporterServiceTest {
    private static final String TASK = "injectEmbraceResourcesRelease";
    private static final Map<String, String> received = new ConcurrentHashMap<>();
    private static HttpServer server;

    @TempDir
    File dir;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.put(exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private Project sample(String... properties) {
        received.clear();
        Project project = GradleHost.project(GradleHost.copyOf(new File("example/app"), dir));
        project.getExtensions().getExtraProperties().set("embrace.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        for (int i = 0; i < properties.length; i += 2) {
            project.getExtensions().getExtraProperties().set(properties[i], properties[i + 1]);
        }
        return GradleHost.evaluate(project);
    }

    @Test
    void sendsStaticAndDynamicBuildData() throws Exception {
        Project project = sample("embrace.disableCollectBuildData", "false", "embrace.testingCheckpoints", "true");
        JSONArray variants = new JSONObject(received.get("/v2/build/static")).getJSONArray("vd");
        assertEquals(2, variants.length());
        for (int i = 0; i < variants.length(); i++) {
            assertEquals("abcde", variants.getJSONObject(i).getString("aid"));
        }

        project.getTasks().getByName(TASK);
        BuildInfoReporterService service = (BuildInfoReporterService) project.getGradle().getSharedServices().getRegistrations()
            .getByName(BuildInfoReporterService.class.getName()).getService().get();
        service.onFinish(finishEvent(":" + TASK));
        service.close();

        for (String json : List.of(received.get("/v2/build/dynamic"), Files.readString(new File(dir, "checkpoints.txt").toPath()))) {
            JSONObject variant = new JSONObject(json).getJSONArray("v").getJSONObject(0);
            assertEquals("release", variant.getString("vn"));
            assertEquals(TASK, variant.getJSONArray("t").getJSONObject(0).getString("tn"));
        }
    }

    @Test
    void sendsNothingByDefault() {
        sample();
        assertTrue(received.keySet().stream().noneMatch(path -> path.startsWith("/v2/build")), received.keySet().toString());
    }

    @Test
    void detectsUnityBuilds() {
        assertTrue(BuildStaticDataCollectorKt.isUnityBuild("/home/u/game/Temp/gradleOut/launcher", null));
        assertTrue(BuildStaticDataCollectorKt.isUnityBuild("/home/u/app", "com.unity3d.unityhub"));
        assertFalse(BuildStaticDataCollectorKt.isUnityBuild("/home/u/game/Temp/gradleOut/launcher/app", "com.other"));
    }

    private static TaskFinishEvent finishEvent(String taskPath) {
        Object descriptor = proxy(TaskOperationDescriptor.class, Map.of("getTaskPath", taskPath));
        Object result = proxy(TaskSuccessResult.class, Map.of("getStartTime", 10L, "getEndTime", 20L,
            "isFromCache", false, "isUpToDate", false, "isIncremental", false, "getExecutionReasons", List.of()));
        return (TaskFinishEvent) proxy(TaskFinishEvent.class, Map.of("getDescriptor", descriptor, "getResult", result));
    }

    private static Object proxy(Class<?> type, Map<String, Object> values) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> values.get(method.getName()));
    }
}

/*
 * A configuration error during evaluation must be reported to Sentry. A loopback server stands in
 * for the Sentry endpoint: it unzips gzip bodies and records each path with its body. The
 * sentry.dsn system property points the SDK at that server. The sample app gets a three-character
 * app_id, so evaluation must throw, and some recorded envelope must arrive at the DSN's project
 * path with the validation message. The finally block clears the property and stops the server so
 * that later tests do not inherit the DSN.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import com.sun.net.httpserver.HttpServer;

import io.embrace.android.gradle.swazzler.GradleHost;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SentryManagerTest {
    @TempDir
    File dir;

    @Test
    void sendsConfigurationErrorsToTheConfiguredDsn() throws Exception {
        List<String> envelopes = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // Bodies sent with Content-Encoding gzip are unzipped before recording, so the message
            // text can be searched.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            envelopes.add(exchange.getRequestURI().getPath() + "\n" + new String(body.readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Sentry's external configuration reads sentry.dsn from the system properties as it reads SENTRY_DSN from the environment.
        System.setProperty("sentry.dsn", "http://key@127.0.0.1:" + server.getAddress().getPort() + "/1");
        try {
            GradleHost.copyOf(new File("example/app"), dir);
            // "abc" has three characters, which triggers the five-character app_id error.
            Files.writeString(new File(dir, "src/main/embrace-config.json").toPath(),
                "{\"app_id\": \"abc\", \"api_token\": \"0123456789abcdef0123456789abcdef\"}");
            Project project = GradleHost.project(dir);
            assertThrows(Exception.class, () -> GradleHost.evaluate(project));
            // anyMatch allows for other envelopes being sent besides the error event.
            assertTrue(envelopes.stream().anyMatch(e -> e.startsWith("/api/1/envelope/") && e.contains("app_id must contain 5 characters")),
                envelopes.toString());
        } finally {
            System.clearProperty("sentry.dsn");
            server.stop(0);
        }
    }
}

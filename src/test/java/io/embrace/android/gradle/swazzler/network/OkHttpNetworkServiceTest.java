package io.embrace.android.gradle.swazzler.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import okhttp3.OkHttpClient;
import org.junit.jupiter.api.Test;

class OkHttpNetworkServiceTest {
    private Headers headers;
    private String body;

    @Test
    void postJsonGivesSuccessFailureOrError() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            headers = ex.getRequestHeaders();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = ex.getRequestURI().getPath().equals(EmbraceEndpoint.MAPPING_FILE.getPath());
            byte[] reply = (ok ? "stored" : "bad token").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 401, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        OkHttpNetworkService service = new OkHttpNetworkService(
            new OkHttpClient(), "http://127.0.0.1:" + server.getAddress().getPort(), true);
        try {
            assertEquals(new HttpCallResult.Success("stored"),
                service.postJson(EmbraceEndpoint.MAPPING_FILE, "abcde", "tok", "{\"a\":1}"));
            assertEquals("{\"a\":1}", body);
            assertEquals("abcde", headers.getFirst(OkHttpNetworkServiceKt.HEADER_APP_ID));
            assertEquals("tok", headers.getFirst(OkHttpNetworkServiceKt.HEADER_API_TOKEN));
            assertEquals("application/json; charset=utf-8", headers.getFirst("Content-Type"));

            assertEquals(new HttpCallResult.Failure("bad token", 401),
                service.postJson(EmbraceEndpoint.NDK_SYMBOLS, null, null, "{}"));
            assertEquals(null, headers.getFirst(OkHttpNetworkServiceKt.HEADER_APP_ID));
        } finally {
            server.stop(0);
        }
        assertSame(HttpCallResult.Error.INSTANCE, service.postJson(EmbraceEndpoint.MAPPING_FILE, null, null, "{}"));
    }
}

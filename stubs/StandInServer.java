// Stand-in for the plugin's backend (symbol store / build data endpoints) and for Sentry's ingestion, used only for local runs.
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/received");
        Files.createDirectories(dir);
        AtomicInteger n;
        try (var files = Files.list(dir)) {
            n = new AtomicInteger((int) files.count());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            if ("POST".equals(ex.getRequestMethod())) {
                InputStream in = ex.getRequestBody();
                if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
                byte[] body = in.readAllBytes();
                String path = ex.getRequestURI().toString();
                StringBuilder head = new StringBuilder("POST " + path + "\n");
                ex.getRequestHeaders().forEach((k, vs) -> vs.forEach(v -> head.append(k).append(": ").append(v).append('\n')));
                Path file = dir.resolve(String.format("%04d.txt", n.incrementAndGet()));
                try (OutputStream out = Files.newOutputStream(file)) {
                    out.write(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                }
                System.out.println("POST " + path + " " + body.length + " bytes -> " + file);
            }
            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + ", storing in " + dir);
    }
}

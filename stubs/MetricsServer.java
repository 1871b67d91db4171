// Stand-in for the metrics API, an outside server that can't be had here: it serves POST /api/events
// on 127.0.0.1, prints each JSON event on one line to stdout and answers with the count received so far.
// Run it with `java stubs/MetricsServer.java PORT`; the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricsServer {

    public final List<String> events = new CopyOnWriteArrayList<>();
    private final HttpServer _server;

    public MetricsServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/api/events", this::_handle);
        _server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/api/events";
    }

    public void stop() {
        _server.stop(0);
    }

    private void _handle(HttpExchange exchange) throws IOException {
        String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("[\r\n]+", " ").trim();
        events.add(event);
        System.out.println(event);

        byte[] reply = ("{\"received\":" + events.size() + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        MetricsServer server = new MetricsServer(Integer.parseInt(args[0]));
        System.out.println("Metrics stub listening on " + server.url());
    }
}

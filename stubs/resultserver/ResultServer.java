/*
 * Stand-in for the operator's result server, which can't be had here. It takes the result
 * reports that LockResultSender POSTs to /RemoteLock/ResultCommunicationRequest, prints each
 * decoded form field on a line of its own and answers 200; any other path answers 404.
 *
 * Start: java stubs/resultserver/ResultServer.java <port>
 */
package resultserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ResultServer {

    public static final String PATH = "/RemoteLock/ResultCommunicationRequest";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out);
        System.out.println("result server on port " + server.getAddress().getPort());
    }

    /** Listens on this machine's loopback; port 0 takes a free one. */
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, out));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, PrintStream out) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            StringBuilder report = new StringBuilder("report\n");
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                report.append("  ").append(URLDecoder.decode(pair[0], StandardCharsets.UTF_8)).append(" = ")
                        .append(pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "").append('\n');
            }
            out.print(report);
            out.flush();
            exchange.sendResponseHeaders(200, -1);
        } finally {
            exchange.close();
        }
    }
}

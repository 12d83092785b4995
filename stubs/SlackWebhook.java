// Stand-in for Slack's incoming webhook, which these machines cannot reach: run with
// `java stubs/SlackWebhook.java PORT`. It listens on localhost, prints the JSON body of each POST
// on one line of stdout (what the channel would show) and answers 200 "ok".

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SlackWebhook {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(body);
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            // This always answers 200 ok, unlike Slack, which rejects malformed payloads with
            // errors.
            exchange.sendResponseHeaders(200, ok.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ok);
            }
        });
        server.start();
        System.out.println("Slack webhook stand-in listening on http://localhost:" + port + "/");
    }
}

// Stand-in for the platform server behind host (a sign-in service that can't be had): logs in the orders
// that it was started with, takes any goods for put-away, and prints each request that it gets.
package platform;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class PlatformServer {

    /** Starts the server on loopback; port 0 takes a free one. Orders are given as channelNo:orderNo. */
    public static HttpServer start(int port, List<String> orders) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(path + " " + body);
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String reply = path.equals("/goods/putAway") ? "{\"code\":\"0\",\"msg\":\"goods put away\"}"
                    : orders.contains(request.get("channelNo").getAsString() + ":" + request.get("orderNo").getAsString())
                    ? "{\"code\":\"0\",\"msg\":\"\"}" : "{\"code\":\"1001\",\"msg\":\"unknown order\"}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(out);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("platform server on " + server.getAddress());
    }
}

// Stand-in for the Crossid API on 127.0.0.1, links in memory: PORT API_KEY CODE=DISCORD_ID:NAME[:ROBLOX_ID:NAME]...
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CrossidServer {
    private final HttpServer server;
    private final String apiKey;
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> links = new ConcurrentHashMap<>();

    public CrossidServer(int port, String apiKey, String... codes) throws IOException {
        this.apiKey = apiKey;
        for (String code : codes) this.codes.put(code.split("=")[0], code.split("=")[1].split(":"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new CrossidServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Crossid stand-in on http://127.0.0.1:" + args[0]);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String route = exchange.getRequestMethod() + " " + path[Math.min(2, path.length - 1)] + " " + path.length;
        if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, Map.of("error", "Invalid API key."));
        } else if (route.equals("GET status 3")) {
            send(exchange, 200, Map.of());
        } else if (route.equals("GET minecraft 4")) {
            send(exchange, 200, links.getOrDefault(path[3], Map.of("linked", false)));
        } else if (route.equals("POST minecraft 5") && links.containsKey(path[3])) {
            send(exchange, 409, Map.of("error", "This Minecraft account is already linked."));
        } else if (route.equals("POST minecraft 5")) {
            Map<?, ?> body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), UTF_8), Map.class);
            String[] id = codes.remove((String) body.get("code"));
            if (id == null) {
                send(exchange, 404, Map.of("error", "Unknown or used code."));
                return;
            }
            Map<String, Object> link = new HashMap<>(Map.of("linked", true, "link_id", UUID.randomUUID().toString(),
                    "minecraft", Map.of("uuid", path[3], "username", body.get("username")),
                    "discord", Map.of("user_id", id[0], "username", id[1])));
            if (id.length > 3) link.put("roblox", Map.of("user_id", id[2], "username", id[3]));
            links.put(path[3], link);
            send(exchange, 200, link);
        } else if (route.equals("DELETE links 4") && links.values().removeIf(link -> link.get("link_id").equals(path[3]))) {
            send(exchange, 200, Map.of());
        } else {
            send(exchange, 404, Map.of("error", "Not found."));
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

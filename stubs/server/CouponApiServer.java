// Stand-in for the coupon app's API server: an in-process HTTP server on localhost that keeps
// what the app sends and answers from a small product catalogue (stubs/server/coupon-catalogue.json):
// the home list, product links, the phone-model switch, search and coupons, and the float's
// "don't show again" limit (only the calls api.ApiClient makes).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CouponApiServer {
    static final int PAGE_SIZE = 10;
    private final HttpServer server;
    private final List<JsonObject> products = new ArrayList<>();
    private final List<String> toastModels = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Set<String> cutdowns = java.util.Collections.synchronizedSet(new HashSet<>());

    private CouponApiServer() throws IOException {
        JsonObject catalogue = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/server/coupon-catalogue.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement product : catalogue.getAsJsonArray("products")) {
            products.add(product.getAsJsonObject());
        }
        for (JsonElement model : catalogue.getAsJsonArray("toast_models")) {
            toastModels.add(model.getAsString());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/seeding/list", exchange -> answer(exchange, list(read(exchange))));
        server.createContext("/seeding/link", exchange -> answer(exchange, link(read(exchange))));
        server.createContext("/seeding/coupon", exchange -> answer(exchange, link(read(exchange))));
        server.createContext("/seeding/mobile_state", exchange -> answer(exchange, mobileState(read(exchange))));
        server.createContext("/seeding/search", exchange -> answer(exchange, search(read(exchange))));
        server.createContext("/seeding/limit_tips", exchange -> answer(exchange, limitTips(read(exchange))));
        server.createContext("/seeding/cutdown", exchange -> answer(exchange, cutdown(read(exchange))));
        server.start();
    }

    /** Starts a server on a free localhost port. */
    public static CouponApiServer start() throws IOException {
        return new CouponApiServer();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies the app sent to a path such as "seeding/search", oldest first. */
    public List<Map<String, String>> received(String path) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault("/" + path, new ArrayList<>()));
        }
    }

    private Map<String, String> read(HttpExchange exchange) throws IOException {
        Map<String, String> body = new HashMap<>();
        JsonObject json = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String key : json.keySet()) {
            body.put(key, json.get(key).getAsString());
        }
        synchronized (received) {
            received.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new ArrayList<>()).add(body);
        }
        return body;
    }

    private JsonObject list(Map<String, String> body) {
        return page(products, Integer.parseInt(body.get("page")));
    }

    /** The product whose deeplink is the sku_id; r = 0 when it is unknown or its coupon expired. */
    private JsonObject link(Map<String, String> body) {
        for (JsonObject product : products) {
            if (product.get("deeplink").getAsString().equals(body.get("sku_id")) && !product.has("expired")) {
                JsonObject answer = product.deepCopy();
                answer.addProperty("r", 1);
                return answer;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("r", 0);
        return answer;
    }

    private JsonObject mobileState(Map<String, String> body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("r", 1);
        answer.addProperty("toast", toastModels.contains(body.get("mobile")) ? 1 : 0);
        return answer;
    }

    /** code 1 (the prompt may be offered) until this app key has cut this limit type down. */
    private JsonObject limitTips(Map<String, String> body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("r", 1);
        answer.addProperty("code", cutdowns.contains(body.get("ak") + "/" + body.get("limitType")) ? 0 : 1);
        return answer;
    }

    private JsonObject cutdown(Map<String, String> body) {
        cutdowns.add(body.get("ak") + "/" + body.get("limitType"));
        JsonObject answer = new JsonObject();
        answer.addProperty("r", 1);
        return answer;
    }

    /** Products of the platform whose title holds the query, sorted; r = 0 when none match. */
    private JsonObject search(Map<String, String> body) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : products) {
            if (product.get("merchant_type").getAsString().equals(body.get("merchant_type"))
                    && product.get("title").getAsString().contains(body.get("query"))) {
                found.add(product);
            }
        }
        if (found.isEmpty()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("r", 0);
            return answer;
        }
        switch (body.get("order_type")) {
            case "1":
                found.sort(Comparator.comparingDouble((JsonObject p) -> number(p, "coupon_price")).reversed());
                break;
            case "2":
                found.sort(Comparator.comparingDouble((JsonObject p) -> number(p, "volume")).reversed());
                break;
            case "3":
                found.sort(Comparator.comparingDouble((JsonObject p) -> number(p, "price")).reversed());
                break;
            case "4":
                found.sort(Comparator.comparingDouble((JsonObject p) -> number(p, "price")));
                break;
            default:
                break;
        }
        return page(found, Integer.parseInt(body.get("page")));
    }

    private static double number(JsonObject product, String key) {
        return Double.parseDouble(product.get(key).getAsString());
    }

    private static JsonObject page(List<JsonObject> all, int page) {
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            items.add(all.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("r", 1);
        answer.add("products", items);
        return answer;
    }

    private static void answer(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

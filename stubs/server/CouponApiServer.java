// Stand-in for the coupon app's API server: an in-process HTTP server on localhost that keeps
// what the app sends and answers from a small product catalogue (stubs/server/coupon-catalogue.json):
// the home list, product links, the phone-model switch, search and coupons (only the calls
// api.ApiClient makes). It also keeps the users' accounts (stubs/server/coupon-accounts.json):
// login by a code texted to the phone (the text is readable through code(mobile)), the signed-in
// session's points, orders, points records, prizes and daily sign-in, and the helper's settings.
// It also answers the float's "don't show again" limit (limit_tips, cutdown).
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
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CouponApiServer {
    static final int PAGE_SIZE = 10;
    private final HttpServer server;
    private final List<JsonObject> products = new ArrayList<>();
    private final List<String> toastModels = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final JsonObject accounts;
    private final JsonObject settings;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> signedIn = new HashMap<>();
    private final Random random = new Random();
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
        JsonObject accountData = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/server/coupon-accounts.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        accounts = accountData.getAsJsonObject("accounts");
        settings = accountData.getAsJsonObject("settings");
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/seeding/list", exchange -> answer(exchange, list(read(exchange))));
        server.createContext("/seeding/link", exchange -> answer(exchange, link(read(exchange))));
        server.createContext("/seeding/coupon", exchange -> answer(exchange, link(read(exchange))));
        server.createContext("/seeding/mobile_state", exchange -> answer(exchange, mobileState(read(exchange))));
        server.createContext("/seeding/search", exchange -> answer(exchange, search(read(exchange))));
        server.createContext("/seeding/send_code", exchange -> answer(exchange, sendCode(read(exchange))));
        server.createContext("/seeding/login", exchange -> answer(exchange, login(read(exchange))));
        server.createContext("/seeding/points", exchange -> answer(exchange, points(read(exchange))));
        server.createContext("/seeding/orders", exchange -> answer(exchange, orders(read(exchange))));
        server.createContext("/seeding/points_list", exchange -> answer(exchange, pointsList(read(exchange))));
        server.createContext("/seeding/win_record", exchange -> answer(exchange, winRecord(read(exchange))));
        server.createContext("/seeding/setting", exchange -> answer(exchange, setting(read(exchange))));
        server.createContext("/seeding/sign_in", exchange -> answer(exchange, signIn(read(exchange))));
        server.createContext("/seeding/qr.png", exchange -> {
            byte[] png = Files.readAllBytes(Paths.get("stubs/server/qr.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.createContext("/seeding/limit_tips", exchange -> answer(exchange, limitTips(read(exchange))));
        server.createContext("/seeding/cutdown", exchange -> answer(exchange, cutdown(read(exchange))));
        server.start();
    }

    /** The login code last texted to this phone, or null. */
    public String code(String mobile) {
        synchronized (codes) {
            return codes.get(mobile);
        }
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
        // Like a JSON API, it reads only bodies sent as JSON; any other gets 415.
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/json")) {
            exchange.sendResponseHeaders(415, -1);
            exchange.close();
            throw new IOException("not sent as JSON: " + type);
        }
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

    private JsonObject sendCode(Map<String, String> body) {
        synchronized (codes) {
            codes.put(body.get("mobile"), String.format("%04d", random.nextInt(10000)));
        }
        return result(1, "验证码已发送");
    }

    /** The right code signs the session in as the phone's user (a new phone gets an empty account). */
    private JsonObject login(Map<String, String> body) {
        if (!body.get("code").equals(code(body.get("mobile")))) {
            return result(0, "验证码错误");
        }
        synchronized (accounts) {
            if (!accounts.has(body.get("mobile"))) {
                JsonObject account = new JsonObject();
                account.add("points_list", new JsonArray());
                account.add("orders", new JsonArray());
                account.add("win_records", new JsonArray());
                accounts.add(body.get("mobile"), account);
            }
            sessions.put(body.get("sessionid"), body.get("mobile"));
        }
        return result(1, "登录成功");
    }

    /** The account the session signed in to, or null. */
    private JsonObject account(Map<String, String> body) {
        synchronized (accounts) {
            String mobile = sessions.get(body.get("sessionid"));
            return mobile == null ? null : accounts.getAsJsonObject(mobile);
        }
    }

    private static String total(JsonObject account) {
        int total = 0;
        for (JsonElement record : account.getAsJsonArray("points_list")) {
            total += Integer.parseInt(record.getAsJsonObject().get("points").getAsString());
        }
        return String.valueOf(total);
    }

    private JsonObject points(Map<String, String> body) {
        JsonObject account = account(body);
        if (account == null) {
            return result(0, "请先登录");
        }
        JsonObject answer = result(1, "");
        answer.addProperty("points", total(account));
        return answer;
    }

    /** A page of the user's orders of the type (r = 0 when the user has none of it) and the user's points. */
    private JsonObject orders(Map<String, String> body) {
        JsonObject account = account(body);
        if (account == null) {
            return result(0, "请先登录");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement order : account.getAsJsonArray("orders")) {
            if (order.getAsJsonObject().get("order_type").getAsString().equals(body.get("order_type"))) {
                found.add(order.getAsJsonObject());
            }
        }
        JsonObject answer = found.isEmpty() ? result(0, "暂时没有订单") : result(1, "");
        if (!found.isEmpty()) {
            answer.add("order_list", items(found, Integer.parseInt(body.get("page"))));
        }
        answer.addProperty("points", total(account));
        return answer;
    }

    /** A page of the points records, newest first; r = 0 past the last one. */
    private JsonObject pointsList(Map<String, String> body) {
        JsonObject account = account(body);
        if (account == null) {
            return result(0, "请先登录");
        }
        JsonArray items = items(list(account.getAsJsonArray("points_list")), Integer.parseInt(body.get("page")));
        if (items.size() == 0) {
            return result(0, "没有更多了");
        }
        JsonObject answer = result(1, "");
        answer.addProperty("total_points", total(account));
        answer.add("points_list", items);
        return answer;
    }

    private JsonObject winRecord(Map<String, String> body) {
        JsonObject account = account(body);
        if (account == null) {
            return result(0, "请先登录");
        }
        JsonObject answer = result(1, "");
        answer.add("record", items(list(account.getAsJsonArray("win_records")), Integer.parseInt(body.get("page"))));
        return answer;
    }

    /** The helper's switches ("0" = off) and the address of the QR image. */
    private JsonObject setting(Map<String, String> body) {
        JsonObject answer = settings.deepCopy();
        answer.addProperty("r", 1);
        answer.addProperty("image", url() + "seeding/qr.png");
        return answer;
    }

    /** Once a day a signed-in user gets 10 points. */
    private JsonObject signIn(Map<String, String> body) {
        JsonObject account = account(body);
        if (account == null) {
            return result(0, "请先登录");
        }
        String today = LocalDate.now().toString();
        synchronized (accounts) {
            if (today.equals(signedIn.get(body.get("sessionid")))) {
                return result(0, "今天已经签到过了");
            }
            signedIn.put(body.get("sessionid"), today);
            JsonObject record = new JsonObject();
            record.addProperty("title", "每日签到");
            record.addProperty("points", "+10");
            record.addProperty("time", today);
            JsonArray records = new JsonArray();
            records.add(record);
            records.addAll(account.getAsJsonArray("points_list"));
            account.add("points_list", records);
        }
        return result(1, "签到成功，积分+10");
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject result(int r, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("r", r);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static double number(JsonObject product, String key) {
        return Double.parseDouble(product.get(key).getAsString());
    }

    private static JsonObject page(List<JsonObject> all, int page) {
        JsonObject answer = new JsonObject();
        answer.addProperty("r", 1);
        answer.add("products", items(all, page));
        return answer;
    }

    private static JsonArray items(List<JsonObject> all, int page) {
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            items.add(all.get(i));
        }
        return items;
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

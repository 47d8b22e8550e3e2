// Stand-in for the running app's API server: an in-process HTTP server on localhost that stores
// the runs the app uploads and answers record details from them (only the calls RunApi makes).
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RunApiServer {
    private final HttpServer server;
    private final Map<String, Map<String, String>> records = new HashMap<>();
    private int nextId = 1;

    private RunApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/run/uploadRunData", this::upload);
        server.createContext("/run/getSportRecordDetail", this::detail);
        server.start();
    }

    /** Starts a server on a free localhost port. */
    public static RunApiServer start() throws IOException {
        return new RunApiServer();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> record = new LinkedHashMap<>();
        record.put("avgspeed", form.get("avgSpeed"));
        record.put("speed", form.get("speed"));
        record.put("sportTime", form.get("formatSportTime"));
        record.put("sportRange", form.get("formatSportRange"));
        record.put("gitudeLatitude", form.get("latLngList"));
        record.put("okPointList", form.get("okPointList"));
        String id;
        synchronized (records) {
            id = String.valueOf(nextId++);
            records.put(id, record);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("sportRecordId", id);
        answer(exchange, 200, "上传成功", data);
    }

    private void detail(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> record;
        synchronized (records) {
            record = records.get(parse(query == null ? "" : query).get("sportRecordId"));
        }
        if (record == null) {
            answer(exchange, 404, "跑步记录不存在", null);
        } else {
            answer(exchange, 200, "", record);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String message, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("message", message);
        body.put("data", data);
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

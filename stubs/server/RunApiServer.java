// Stand-in for the running app's API server: an in-process HTTP server on localhost that stores
// the runs the app uploads and answers record details, the sports home and run settings from its
// settings and those runs (only the calls RunApi makes).
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RunApiServer {
    /** Runs a student may start a day. */
    static final int RUNS_PER_DAY = 3;
    static final String RUN_DESCRIPTION = "室内跑步按步数计成绩，跑步时请随身携带手机，结束时长按结束按钮上传成绩。";
    private final HttpServer server;
    private final Map<String, Map<String, String>> records = new HashMap<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private final Map<String, Object> menuSet = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> sportsSets = new HashMap<>();
    private int nextId = 1;

    private RunApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/run/uploadRunData", this::upload);
        server.createContext("/run/getSportRecordDetail", this::detail);
        server.createContext("/run/getSportsHome", this::sportsHome);
        server.createContext("/run/getSportsSet", this::sportsSet);
        menuSet.put("isShowMorningRun", 1);
        menuSet.put("isShowSunRun", 1);
        menuSet.put("isShowFreedom", 1);
        for (int runType = 0; runType <= 2; runType++) {
            Map<String, Object> set = new LinkedHashMap<>();
            set.put("context", "跑步时请保持手机定位开启，结束时长按结束按钮上传成绩。");
            set.put("isStartFace", 0);
            set.put("isEndFace", 0);
            set.put("surplusNum", 3);
            set.put("list", new ArrayList<>());
            sportsSets.put(runType, set);
        }
        server.createContext("/run/getRunRoleSet", this::runRoleSet);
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

    /** The school's menu set: isShowMorningRun, isShowSunRun, isShowFreedom (1 shown). */
    public Map<String, Object> menuSet() {
        return menuSet;
    }

    /** The school's settings of runs of this type (1 阳光, 2 早操, 0 自由). */
    public Map<String, Object> sportsSet(int runType) {
        return sportsSets.get(runType);
    }

    /** The upload forms stored, oldest first. */
    public List<Map<String, String>> uploads() {
        synchronized (records) {
            return new ArrayList<>(uploads);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (records) {
            for (Map<String, String> earlier : uploads) {
                if (earlier.get("userId").equals(form.get("userId")) && earlier.get("startTime").equals(form.get("startTime"))) {
                    answer(exchange, 202, "该跑步记录已上传", null);
                    return;
                }
            }
            uploads.add(form);
        }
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

    /** The menu set, and per run type the number of the user's uploaded runs and their kilometres. */
    private void sportsHome(HttpExchange exchange) throws IOException {
        String userId = query(exchange).get("userId");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("menuSet", menuSet);
        String[] names = {"freedomRecord", "sunshineRecord", "morningRecord"};
        for (int runType = 0; runType <= 2; runType++) {
            int runNum = 0;
            double sportRange = 0;
            synchronized (records) {
                for (Map<String, String> run : uploads) {
                    if (run.get("userId").equals(userId) && run.get("runType").equals(String.valueOf(runType))) {
                        runNum++;
                        sportRange += Double.parseDouble(run.get("formatSportRange"));
                    }
                }
            }
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("runNum", runNum);
            record.put("sportRange", sportRange);
            data.put(names[runType], record);
        }
        answer(exchange, 200, "", data);
    }

    /** Settings of a new run of the asked type, with a new run id. */
    private void sportsSet(HttpExchange exchange) throws IOException {
        int runType = Integer.parseInt(query(exchange).get("runType"));
        Map<String, Object> data = new LinkedHashMap<>(sportsSets.get(runType));
        synchronized (records) {
            data.put("identify", "run-" + nextId++);
        }
        data.put("runType", runType);
        answer(exchange, 200, "", data);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return parse(query == null ? "" : query);
    }

    /** Settings of the student's next run: a new run id and the runs left today. */
    private void runRoleSet(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String userId = parse(query == null ? "" : query).get("userId");
        Map<String, Object> data = new LinkedHashMap<>();
        synchronized (records) {
            int today = 0;
            for (Map<String, String> run : uploads) {
                LocalDate day = java.time.Instant.ofEpochMilli(Long.parseLong(run.get("startTime")))
                        .atZone(ZoneId.systemDefault()).toLocalDate();
                if (run.get("userId").equals(userId) && day.equals(LocalDate.now())) {
                    today++;
                }
            }
            data.put("context", RUN_DESCRIPTION);
            data.put("surplusNum", Math.max(0, RUNS_PER_DAY - today));
            data.put("identify", "run-" + nextId++);
            data.put("runType", 4);
            data.put("geofence", "[]");
        }
        answer(exchange, 200, "", data);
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

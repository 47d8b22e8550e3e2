// Stand-in for the running app's API server: an in-process HTTP server on localhost that stores
// the runs the app uploads and answers record details and pages, the sports home and run settings
// from them and from its settings, and stores appeals against records; it also answers the newest
// app release, the schools' settings and the users' phones and passwords (only the calls RunApi
// and ApiService make).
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
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class RunApiServer {
    /** Runs a student may start a day. */
    static final int RUNS_PER_DAY = 3;
    static final String RUN_DESCRIPTION = "室内跑步按步数计成绩，跑步时请随身携带手机，结束时长按结束按钮上传成绩。";
    private final HttpServer server;
    private final Map<String, Map<String, String>> records = new HashMap<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private final List<Map<String, String>> appeals = new ArrayList<>();
    private final Map<String, Object> menuSet = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> sportsSets = new HashMap<>();
    private final Map<String, Object> release = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> schools = new HashMap<>();
    private final Map<String, Map<String, String>> users = new HashMap<>();
    private int nextId = 1;

    private RunApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/run/uploadRunData", this::upload);
        server.createContext("/run/getSportRecordDetail", this::detail);
        server.createContext("/run/getSportRecordList", this::recordList);
        server.createContext("/run/appealRecord", this::appeal);
        server.createContext("/run/getSportsHome", this::sportsHome);
        server.createContext("/run/getSportsSet", this::sportsSet);
        server.createContext("/app/getVersion", exchange -> answer(exchange, 200, "", release));
        server.createContext("/school/getSchoolTags", this::schoolTags);
        server.createContext("/user/getBindCode", this::bindCode);
        server.createContext("/user/bindPhone", this::bindPhone);
        server.createContext("/user/getResetCode", this::resetCode);
        server.createContext("/user/resetPassword", this::resetPassword);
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

    /** The appeal forms stored, oldest first. */
    public List<Map<String, String>> appeals() {
        synchronized (records) {
            return new ArrayList<>(appeals);
        }
    }

    /** The newest release: versionCode, versionName, downLoadUrl, instruction (empty: none). */
    public Map<String, Object> release() {
        return release;
    }

    /** A school's settings (schName, urlSite, openId, sysType, isOpenKeep); a new school starts empty. */
    public Map<String, Object> school(String schoolId) {
        synchronized (schools) {
            return schools.computeIfAbsent(schoolId, id -> new LinkedHashMap<>());
        }
    }

    /** A user's account (userId, userNum, name, phone, password); a new user starts with its userId. */
    public Map<String, String> user(String userId) {
        synchronized (users) {
            return users.computeIfAbsent(userId, id -> {
                Map<String, String> user = new ConcurrentHashMap<>();
                user.put("userId", id);
                return user;
            });
        }
    }

    /** The upload forms stored, oldest first. */
    public List<Map<String, String>> uploads() {
        synchronized (records) {
            return new ArrayList<>(uploads);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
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
        record.put("userId", form.get("userId"));
        record.put("runType", form.get("runType"));
        record.put("identify", form.get("identify"));
        record.put("startTime", form.get("startTime"));
        record.put("stepNumbers", form.get("stepNumbers"));
        // status 1 valid (it may be appealed against), 2 under appeal.
        record.put("status", "1");
        record.put("remark", "");
        record.put("va", "申诉");
        record.put("enable", "true");
        String id;
        synchronized (records) {
            id = String.valueOf(nextId++);
            record.put("id", id);
            records.put(id, record);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("sportRecordId", id);
        answer(exchange, 200, "上传成功", data);
    }

    private void detail(HttpExchange exchange) throws IOException {
        Map<String, String> record;
        synchronized (records) {
            record = records.get(query(exchange).get("sportRecordId"));
        }
        if (record == null) {
            answer(exchange, 404, "跑步记录不存在", null);
        } else {
            answer(exchange, 200, "", record);
        }
    }

    /** A page (pageNo from 1, pageSize records) of the user's records of a run type, newest first. */
    private void recordList(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        int pageNo = Integer.parseInt(query.get("pageNo"));
        int pageSize = Integer.parseInt(query.get("pageSize"));
        List<Map<String, String>> mine = new ArrayList<>();
        synchronized (records) {
            for (Map<String, String> record : records.values()) {
                if (Objects.equals(record.get("userId"), query.get("userId")) && Objects.equals(record.get("runType"), query.get("runType"))) {
                    mine.add(new LinkedHashMap<>(record));
                }
            }
        }
        mine.sort((a, b) -> Integer.parseInt(b.get("id")) - Integer.parseInt(a.get("id")));
        int from = Math.min(mine.size(), (pageNo - 1) * pageSize);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", mine.subList(from, Math.min(mine.size(), from + pageSize)));
        answer(exchange, 200, "", data);
    }

    /** Stores an appeal against one of the user's valid records, which is then under appeal. */
    private void appeal(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        synchronized (records) {
            Map<String, String> record = records.get(form.get("exerciseRecordId"));
            if (record == null || !Objects.equals(record.get("userId"), form.get("userId"))) {
                answer(exchange, 404, "跑步记录不存在", null);
                return;
            }
            if (!record.get("status").equals("1")) {
                answer(exchange, 202, "该跑步记录已申诉", null);
                return;
            }
            appeals.add(form);
            record.put("status", "2");
            record.put("remark", "申诉中：" + form.get("content"));
            record.put("va", "已申诉");
            record.put("enable", "false");
        }
        answer(exchange, 200, "申诉已提交", null);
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

    private void schoolTags(HttpExchange exchange) throws IOException {
        Map<String, Object> school;
        synchronized (schools) {
            school = schools.get(query(exchange).get("schoolId"));
        }
        if (school == null) {
            answer(exchange, 404, "学校不存在", null);
        } else {
            answer(exchange, 200, "", school);
        }
    }

    private Map<String, String> userWith(String key, String value) {
        synchronized (users) {
            for (Map<String, String> user : users.values()) {
                if (value != null && value.equals(user.get(key))) {
                    return user;
                }
            }
        }
        return null;
    }

    private void bindCode(HttpExchange exchange) throws IOException {
        if (userWith("phone", query(exchange).get("phone")) != null) {
            answer(exchange, 202, "该手机号码已绑定其他账号", null);
        } else {
            answer(exchange, 200, "", null);
        }
    }

    private void bindPhone(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Map<String, String> user = userWith("userId", form.get("userId"));
        if (user == null) {
            answer(exchange, 404, "用户不存在", null);
        } else {
            user.put("phone", form.get("phone"));
            answer(exchange, 200, "绑定成功", null);
        }
    }

    private void resetCode(HttpExchange exchange) throws IOException {
        Map<String, String> user = userWith("phone", query(exchange).get("phone"));
        if (user == null) {
            answer(exchange, 404, "该手机号码未绑定账号", null);
        } else {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("userNum", user.get("userNum"));
            data.put("name", user.get("name"));
            answer(exchange, 200, "", data);
        }
    }

    private void resetPassword(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Map<String, String> user = userWith("userNum", form.get("userNum"));
        if (user == null) {
            answer(exchange, 404, "用户不存在", null);
        } else {
            user.put("password", form.get("password"));
            answer(exchange, 200, "密码修改成功", null);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return parse(query == null ? "" : query);
    }

    /** Settings of the student's next run: a new run id and the runs left today. */
    private void runRoleSet(HttpExchange exchange) throws IOException {
        String userId = query(exchange).get("userId");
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

// Stand-in for the app's backend (the "medical" server behind UserDataManager.SERVER_URL), not the real one.
// A small JDK HTTP server on 127.0.0.1 answering every call under /medical/api/1.0/ with state seeded from
// backend/seed.json (accounts listed there), plus the files and pages its hrefs name.
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves each request on a cached pool of daemon threads: handle strips a ";jsessionid=" suffix,
 * waits on any latch that hold() left for that path, and merges the query and any url-encoded body
 * into one parameter map. Then, under the class lock, it builds a Call that maps the session to a
 * stored user and routes the request to an API method, a generated file or an HTML page. A null
 * result or a RuntimeException gives a 404. Every call shares the static in-memory tables that
 * reset() loads, and serve() runs reset(), so a server must be started before setLatestVersion or
 * any request touches db.
 */
public class BackendServer {
    static final String API = "/medical/api/1.0/";
    static final int PAGE_SIZE = 20;
    static final String[] USER_KEYS = ("id username mobile realname nickname sex hospital deparment title type email qq"
            + " cardId address function education areaCode postalCode bak regiestTime logintime").split(" ");

    private static HttpServer server;
    private static String url;
    private static Map<String, Object> db;
    private static final Map<String, Integer> sessions = new HashMap<>();
    private static final Map<String, String> authCodes = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    public static synchronized String start() {
        return server == null ? serve(0, true) : url;
    }

    public static synchronized void reset() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            db = cast(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sessions.clear();
        authCodes.clear();
        uploads.clear();
    }

    /** The auth code last texted to this mobile: what its owner reads off the phone. */
    public static synchronized String sentAuthCode(String mobile) {
        return authCodes.get(mobile);
    }

    /** Sets the newest version version/getVersion knows (seed: 2), e.g. to the app's own code to get "no newer version"; reset() restores it. */
    public static synchronized void setLatestVersion(int versionCode) {
        Map<String, Object> version = cast(db.get("version"));
        version.put("versionCode", (long) versionCode);
    }

    /** Holds the next answer for this path (e.g. "/files/img/ad_1.png") until the latch is counted down, so a test can fix the order downloads finish in. */
    public static CountDownLatch hold(String path) {
        CountDownLatch gate = new CountDownLatch(1);
        held.put(path, gate);
        return gate;
    }

    public static void main(String[] args) {
        String u = serve(args.length > 0 ? Integer.parseInt(args[0]) : 8080, false);
        System.out.println("Backend stand-in at " + u + " (API " + u + API + "); accounts: see backend/seed.json");
    }

    /** daemon: the server's threads don't keep the JVM alive (in-process use) */
    private static synchronized String serve(int port, boolean daemon) {
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start); // the dispatcher thread takes its daemon flag from here
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        return url;
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String session = null;
        int semi = path.indexOf(";jsessionid=");
        if (semi >= 0) {
            session = path.substring(semi + ";jsessionid=".length());
            path = path.substring(0, semi);
        }
        CountDownLatch gate = held.remove(path);
        try {
            if (gate != null) {
                gate.await(20, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, String> params = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        int code = 200;
        String contentType = "application/json;charset=UTF-8";
        byte[] out = null;
        try {
            synchronized (BackendServer.class) {
                Call call = new Call("http://" + ex.getRequestHeaders().getFirst("Host"), params, session, body, type);
                if (path.startsWith(API)) {
                    Map<String, Object> answer = call.api(path.substring(API.length()));
                    code = answer == null ? 404 : 200;
                    out = Json.write(answer == null ? call.err("接口不存在") : answer).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/files/")) {
                    out = call.file(path.substring("/files/".length()));
                    contentType = path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
                } else {
                    String html = call.html(path);
                    out = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
                    contentType = "text/html;charset=UTF-8";
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (out == null) {
            code = 404;
            contentType = "text/plain";
            out = "not found".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- data helpers ----

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) {
        return (T) o;
    }

    static List<Map<String, Object>> rows(String table) {
        return cast(db.computeIfAbsent(table, k -> new ArrayList<>()));
    }

    static Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> r : rows(table)) {
            if (String.valueOf(r.get(key)).equals(String.valueOf(value))) {
                return r;
            }
        }
        return null;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static long num(Object o) {
        try {
            return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static String name(String table, Object id) {
        Map<String, Object> r = find(table, "id", id);
        return r == null ? "" : str(r.get("name"));
    }

    /** true when department d is f or a child of f */
    static boolean inDepartment(Object d, String f) {
        Map<String, Object> dep = find("departments", "id", d);
        return str(d).equals(f) || dep != null && str(dep.get("pid")).equals(f);
    }

    static long maxId(String table, String key) {
        long max = 0;
        for (Map<String, Object> r : rows(table)) {
            max = Math.max(max, num(str(r.get(key)).replaceAll("\\D", "")));
        }
        return max;
    }

    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String day(Object time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(num(time)));
    }

    /** The text of the check-in QR code of a train: its own train/checkin URL with train_no in the query. */
    public static String checkinUrl(String base, String trainNo) {
        return base + API + "train/checkin?train_no=" + trainNo;
    }

    // ---- one request ----

    static class Call {
        final String base;
        final Map<String, String> p;
        final byte[] body;
        final String contentType;
        final Map<String, Object> me;

        Call(String base, Map<String, String> p, String session, byte[] body, String contentType) {
            this.base = base;
            this.p = p;
            this.body = body;
            this.contentType = contentType;
            Integer uid = session == null ? null : sessions.get(session);
            me = uid == null ? null : find("users", "id", uid);
        }

        String p(String key) {
            return str(p.get(key));
        }

        Map<String, Object> ok(List<?> data) {
            return map("success", true, "data", data);
        }

        Map<String, Object> err(String msg) {
            return map("success", false, "errorMsg", msg, "data", new ArrayList<>());
        }

        List<Map<String, Object>> page(List<Map<String, Object>> all) {
            int from = (int) Math.max(0, num(p.get("page_number")) - 1) * PAGE_SIZE;
            return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size())));
        }

        String href(Object path) {
            return str(path).startsWith("/") ? base + path : str(path);
        }

        Map<String, Object> api(String call) {
            if (me == null && call.matches("user/(modify_user|getMyCredit)|train/(trainlist|checkin|cancle_train)"
                    + "|consultation/.*|suggestion/newSuggestion|survey/survey_user")) {
                return err("请先登录");
            }
            switch (call) {
                case "user/login": return login();
                case "user/get_auth_code": return authCode();
                case "user/regist": return regist();
                case "user/get_user": return getUser();
                case "user/get_title": return ok(rows("titles"));
                case "user/reset_pwd": return resetPwd();
                case "user/modify_user": return modifyUser();
                case "user/getMyCredit": return credit();
                case "department/get_department": return ok(rows("departments"));
                case "advertisement/getad": return ads();
                case "train/newtrainlist": return newTrains();
                case "train/trainlist": return myTrains();
                case "train/checkin": return checkin();
                case "train/cancle_train": return cancelTrain();
                case "datum/get_datum_list": return datums();
                case "expert/get_expert_list": return experts();
                case "consultation/get_consultation_list": return consultations();
                case "consultation/repaly": return replies();
                case "consultation/attention": return attention(true);
                case "consultation/attention_cancle": return attention(false);
                case "consultation/new_reply": return newReply();
                case "consultation/uploadReply": return upload();
                case "consultation/new_consultation": return newConsultation();
                case "suggestion/newSuggestion": return newSuggestion();
                case "suggestion/get_com_suggestion": return ok(page(rows("comSuggestions")));
                case "version/getVersion": return version();
                case "survey/get_survey_list": return surveys();
                case "survey/survey_user": return surveyUser();
                default: return null;
            }
        }

        // ---- users ----

        Map<String, Object> user(Map<String, Object> u) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : USER_KEYS) {
                m.put(k, u.containsKey(k) ? u.get(k) : "");
            }
            m.put("deparmentStr", name("departments", u.get("deparment")));
            m.put("titleStr", name("titles", u.get("title")));
            m.put("logoHref", base + "/files/img/logo_" + u.get("id") + ".png");
            return m;
        }

        Map<String, Object> login() {
            Map<String, Object> u = find("users", "username", p("username"));
            if (u == null) {
                u = find("users", "mobile", p("username"));
            }
            if (u == null || !str(u.get("password")).equals(p("password"))) {
                return err("用户名或密码错误");
            }
            String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sessions.put(sid, (int) num(u.get("id")));
            u.put("logintime", System.currentTimeMillis());
            Map<String, Object> answer = ok(List.of(user(u)));
            answer.put("jsessionid", sid);
            return answer;
        }

        Map<String, Object> authCode() {
            if (p("mobile").isEmpty()) {
                return err("请输入手机号");
            }
            // the code goes to the phone by SMS, never into the answer; regist and reset_pwd check it
            authCodes.put(p("mobile"), String.format("%06d", random.nextInt(1000000)));
            return ok(List.of());
        }

        /** the auth_code sent is the one last texted to that mobile */
        boolean authCodeSent() {
            return !p("auth_code").isEmpty() && p("auth_code").equals(authCodes.get(p("mobile")));
        }

        Map<String, Object> regist() {
            if (!authCodeSent()) {
                return err("验证码不正确，请重新输入");
            }
            if (find("users", "username", p("username")) != null) {
                return err("该帐号已被注册");
            }
            if (find("users", "mobile", p("mobile")) != null) {
                return err("该手机号已经注册");
            }
            authCodes.remove(p("mobile"));
            Map<String, Object> u = map("id", maxId("users", "id") + 1, "regiestTime", System.currentTimeMillis(), "type", "1");
            rows("users").add(u);
            change(u);
            return ok(List.of(user(u)));
        }

        /** copies the form's values (regist / modify_user names) into the stored user */
        void change(Map<String, Object> u) {
            String[] names = {"mobile", "mobile", "username", "username", "pwd", "password", "nick", "nickname",
                "real_name", "realname", "sex", "sex", "hospital", "hospital", "departmentid", "deparment", "title", "title",
                "address", "address", "card_id", "cardId", "function", "function", "education", "education",
                "area_code", "areaCode", "postal_code", "postalCode", "email", "email", "qq", "qq"};
            for (int i = 0; i < names.length; i += 2) {
                if (p.containsKey(names[i]) && !(names[i].equals("pwd") && p(names[i]).isEmpty())) {
                    String v = p(names[i]);
                    u.put(names[i + 1], names[i].matches("sex|departmentid|title") ? (Object) num(v) : v);
                }
            }
        }

        Map<String, Object> getUser() {
            Map<String, Object> u = p.containsKey("mobile") ? find("users", "mobile", p("mobile")) : find("users", "id", p("uid"));
            return u == null ? err("用户不存在") : ok(List.of(user(u)));
        }

        Map<String, Object> resetPwd() {
            Map<String, Object> u = find("users", "mobile", p("mobile"));
            if (u == null) {
                return err("该手机号未注册");
            }
            if (p("pwd").isEmpty()) {
                return err("请输入密码");
            }
            if (!authCodeSent()) {
                return err("验证码不正确，请重新输入");
            }
            authCodes.remove(p("mobile"));
            u.put("password", p("pwd"));
            return ok(List.of());
        }

        Map<String, Object> modifyUser() {
            change(me);
            return ok(List.of(user(me)));
        }

        Map<String, Object> credit() {
            List<Map<String, Object>> data = new ArrayList<>();
            long[] sum = new long[3];
            for (Map<String, Object> c : rows("credits")) {
                if (num(c.get("uid")) == num(me.get("id"))) {
                    Map<String, Object> t = find("trains", "trainNo", c.get("trainNo"));
                    data.add(map("trainName", t.get("trainName"), "trainTime", t.get("startTime"),
                            "credit", c.get("credit"), "creditType", c.get("creditType")));
                    sum[0] += num(c.get("credit"));
                    sum[(int) num(c.get("creditType")) == 1 ? 1 : 2] += num(c.get("credit"));
                }
            }
            Map<String, Object> answer = ok(data);
            answer.put("allCredit", sum[0]);
            answer.put("oneCredit", sum[1]);
            answer.put("twoCredit", sum[2]);
            return answer;
        }

        // ---- ads, trains, materials, experts ----

        Map<String, Object> ads() {
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> a : rows("ads")) {
                if (p("type").isEmpty() || str(a.get("type")).equals(p("type"))) {
                    data.add(map("id", a.get("id"), "type", a.get("type"), "adName", a.get("adName"),
                            "imageHref", base + "/files/img/ad_" + a.get("id") + ".png", "href", base + "/page/ad?id=" + a.get("id")));
                }
            }
            return ok(data);
        }

        Map<String, Object> train(Map<String, Object> t) {
            Map<String, Object> m = new LinkedHashMap<>(t);
            m.put("trainHref", base + "/page/train?id=" + t.get("trainNo"));
            m.put("certificateHref", base + "/page/certificate?id=" + t.get("trainNo"));
            return m;
        }

        Map<String, Object> newTrains() {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> t : rows("trains")) {
                all.add(train(t));
            }
            all.sort(Comparator.comparingLong(t -> -num(t.get("createTime"))));
            return ok(page(all));
        }

        Map<String, Object> enrolment() {
            for (Map<String, Object> e : rows("enrolments")) {
                if (num(e.get("uid")) == num(me.get("id")) && str(e.get("trainNo")).equals(p("train_no"))) {
                    return e;
                }
            }
            return null;
        }

        Map<String, Object> myTrains() {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> e : rows("enrolments")) {
                if (num(e.get("uid")) == num(me.get("id"))) {
                    Map<String, Object> t = train(find("trains", "trainNo", e.get("trainNo")));
                    t.put("user_status", e.get("user_status"));
                    all.add(t);
                }
            }
            return ok(page(all));
        }

        Map<String, Object> checkin() {
            Map<String, Object> e = enrolment();
            long status = e == null ? 0 : num(e.get("user_status"));
            if (status == 2) {
                e.put("user_status", 4L);
                return ok(List.of());
            }
            return err(status == 0 ? "您没有报名该培训" : status == 1 ? "报名尚未审核通过，不能签到"
                    : status == 3 ? "报名未通过审核，不能签到" : "您已签到");
        }

        Map<String, Object> cancelTrain() {
            Map<String, Object> e = enrolment();
            if (e == null || num(e.get("user_status")) != 1) {
                return err(e == null ? "您没有报名该培训" : "报名已审核，不能取消");
            }
            rows("enrolments").remove(e);
            return ok(List.of());
        }

        Map<String, Object> datums() {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> d : rows("datums")) {
                if (str(d.get("type")).equals(p("type")) && (p("train_no").isEmpty() || p("train_no").equals(d.get("trainNo")))
                        && (p("departmentId").isEmpty() || inDepartment(d.get("departmentId"), p("departmentId")))) {
                    Object file = d.get("file");
                    all.add(map("id", d.get("id"), "datumName", d.get("datumName"), "datumInfo", d.get("datumInfo"),
                            "createTime", d.get("createTime"), "type", d.get("type"), "fileType", d.get("fileType"),
                            "loadTimes", d.get("loadTimes"), "datunHref",
                            file != null ? base + "/files/datum/" + file : base + "/page/video?id=" + d.get("id")));
                }
            }
            all.sort(Comparator.comparingLong(d -> -num(d.get("createTime"))));
            return ok(page(all));
        }

        Map<String, Object> experts() {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> u : rows("users")) {
                List<Object> trains = cast(u.getOrDefault("trainNos", List.of()));
                if ("2".equals(u.get("type")) && (p("train_no").isEmpty() || trains.contains(p("train_no")))
                        && (p("departmentId").isEmpty() || inDepartment(u.get("deparment"), p("departmentId")))) {
                    Map<String, Object> m = user(u);
                    m.put("departmentStr", m.get("deparmentStr"));
                    m.put("fileHref", base + "/page/expert?id=" + u.get("id"));
                    all.add(m);
                }
            }
            return ok(page(all));
        }

        // ---- consultations ----

        long rType(Map<String, Object> r, Map<String, Object> c) {
            Map<String, Object> u = find("users", "id", r.get("rUid"));
            return u != null && "2".equals(u.get("type")) ? 1 : num(r.get("rUid")) == num(c.get("createId")) ? 2 : 3;
        }

        List<Map<String, Object>> repliesOf(Map<String, Object> c) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> r : rows("replies")) {
                if (str(r.get("cNo")).equals(c.get("cNo"))) {
                    list.add(r);
                }
            }
            return list;
        }

        boolean attends(Map<String, Object> c) {
            for (Map<String, Object> a : rows("attention")) {
                if (num(a.get("uid")) == num(me.get("id")) && str(a.get("cNo")).equals(c.get("cNo"))) {
                    return true;
                }
            }
            return false;
        }

        List<String> hrefs(Object paths) {
            List<String> list = new ArrayList<>();
            for (Object o : paths == null ? List.of() : (List<?>) paths) {
                list.add(href(str(o).contains("/") ? o : "/files/img/" + o + ".png"));
            }
            return list;
        }

        /** adds expertNum, originNum and doctorNum of c's replies to m */
        Map<String, Object> counts(Map<String, Object> m, Map<String, Object> c) {
            long[] n = new long[4];
            for (Map<String, Object> r : repliesOf(c)) {
                n[(int) rType(r, c)]++;
            }
            m.put("expertNum", n[1]);
            m.put("originNum", n[2]);
            m.put("doctorNum", n[3]);
            return m;
        }

        Map<String, Object> consultation(Map<String, Object> c) {
            long update = num(c.get("createTime"));
            for (Map<String, Object> r : repliesOf(c)) {
                update = Math.max(update, num(r.get("createTime")));
            }
            Map<String, Object> creator = find("users", "id", c.get("createId"));
            Map<String, Object> m = map("cNo", c.get("cNo"), "cTitle", c.get("cTitle"), "cContent", c.get("cContent"),
                    "createId", c.get("createId"), "createName", creator.get("realname"),
                    "cIcon", base + "/files/img/logo_" + c.get("createId") + ".png", "cType", c.get("cType"),
                    "hrefs", hrefs(c.get("pics")), "createTime", c.get("createTime"), "updateTime", update,
                    "isAttention", attends(c) ? 1 : 0);
            return counts(m, c);
        }

        Map<String, Object> consultations() {
            String type = p("type");
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> c : rows("consultations")) {
                if (type.equals("1") ? attends(c) : type.equals("2") ? num(c.get("createId")) == num(me.get("id"))
                        : !type.equals("3") || repliesOf(c).stream().anyMatch(r -> num(r.get("rUid")) == num(me.get("id")))) {
                    all.add(consultation(c));
                }
            }
            all.sort(Comparator.comparingLong(m -> -num(m.get("updateTime"))));
            return ok(page(all));
        }

        Map<String, Object> replies() {
            Map<String, Object> c = find("consultations", "cNo", p("c_no"));
            if (c == null) {
                return err("会诊不存在");
            }
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> r : repliesOf(c)) {
                Map<String, Object> u = find("users", "id", r.get("rUid"));
                Map<String, Object> to = find("users", "id", r.get("toUid"));
                all.add(map("id", r.get("id"), "rUid", r.get("rUid"), "rUname", u.get("realname"), "rContent", r.get("rContent"),
                        "createTime", r.get("createTime"), "rType", rType(r, c), "toUid", num(r.get("toUid")),
                        "toUname", to == null ? "" : to.get("realname"), "hrefs", hrefs(r.get("pics"))));
            }
            all.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m.get("rType")))
                    .thenComparingLong(m -> num(m.get("createTime"))));
            return counts(ok(page(all)), c);
        }

        Map<String, Object> attention(boolean on) {
            Map<String, Object> c = find("consultations", "cNo", p("c_no"));
            if (c == null) {
                return err("会诊不存在");
            }
            rows("attention").removeIf(a -> num(a.get("uid")) == num(me.get("id")) && str(a.get("cNo")).equals(c.get("cNo")));
            if (on) {
                rows("attention").add(map("uid", me.get("id"), "cNo", c.get("cNo")));
            }
            return ok(List.of());
        }

        Map<String, Object> newReply() {
            Map<String, Object> c = find("consultations", "cNo", p("c_no"));
            if (c == null || p("r_content").isEmpty()) {
                return err(c == null ? "会诊不存在" : "请输入您想说的话");
            }
            Map<String, Object> r = map("id", maxId("replies", "id") + 1, "cNo", c.get("cNo"), "rUid", me.get("id"),
                    "rContent", p("r_content"), "createTime", System.currentTimeMillis(),
                    "pics", p("file_paths").isEmpty() ? List.of() : Arrays.asList(p("file_paths").split(",")));
            Matcher at = Pattern.compile("@(\\S+)").matcher(p("r_content"));
            if (at.find() && find("users", "realname", at.group(1)) != null) {
                r.put("toUid", find("users", "realname", at.group(1)).get("id"));
            }
            rows("replies").add(r);
            return ok(List.of());
        }

        Map<String, Object> upload() {
            String s = new String(body, StandardCharsets.ISO_8859_1);
            String ext = ".jpg";
            byte[] data = body;
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            int f = s.indexOf("filename=\"");
            if (m.find()) { // the file part, or else the first part
                String file = f < 0 ? "" : s.substring(f + 10, s.indexOf('"', f + 10));
                ext = file.contains(".") ? file.substring(file.lastIndexOf('.')) : ext;
                int start = s.indexOf("\r\n\r\n", Math.max(f, 0)) + 4;
                data = Arrays.copyOfRange(body, start, s.indexOf("\r\n--" + m.group(1), start));
            }
            String name = "u" + (uploads.size() + 1) + ext;
            uploads.put(name, data);
            return ok(List.of(map("href", base + "/files/upload/" + name)));
        }

        Map<String, Object> newConsultation() {
            if (p("c_title").isEmpty() || p("c_content").isEmpty()) {
                return err("请输入标题和内容");
            }
            Map<String, Object> c = map("cNo", String.format("C%02d", maxId("consultations", "cNo") + 1), "cTitle", p("c_title"),
                    "cContent", p("c_content"), "createId", me.get("id"), "createTime", System.currentTimeMillis(), "cType", 1L);
            rows("consultations").add(c);
            return ok(List.of(consultation(c)));
        }

        // ---- feedback, version, surveys ----

        Map<String, Object> newSuggestion() {
            if (p("content").isEmpty()) {
                return err("请输入反馈内容");
            }
            rows("suggestions").add(map("uid", me.get("id"), "content", p("content"), "createTime", System.currentTimeMillis()));
            return ok(List.of());
        }

        Map<String, Object> version() {
            Map<String, Object> v = cast(db.get("version"));
            if (num(v.get("versionCode")) <= num(p("version"))) {
                return err("当前已是最新版本");
            }
            return ok(List.of(map("versionCode", v.get("versionCode"), "versionName", v.get("versionName"),
                    "softHref", base + "/page/soft")));
        }

        Map<String, Object> surveys() {
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> s : rows("surveys")) {
                if (str(s.get("trainNo")).equals(p("train_no"))) {
                    data.add(map("surveyNo", s.get("surveyNo"), "surveyName", s.get("surveyName"),
                            "surveyHref", base + "/page/survey?id=" + s.get("surveyNo")));
                }
            }
            return ok(data);
        }

        Map<String, Object> surveyUser() {
            if (find("surveys", "surveyNo", p("survey_no")) == null) {
                return err("问卷不存在");
            }
            rows("surveyUsers").add(map("uid", me.get("id"), "surveyNo", p("survey_no"), "createTime", System.currentTimeMillis()));
            return ok(List.of());
        }

        // ---- files and pages ----

        byte[] file(String name) {
            if (name.startsWith("img/") && name.endsWith(".png")) {
                BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
                int rgb = 0x406080 + (name.hashCode() & 0x7f7f7f);
                for (int y = 0; y < 100; y++) {
                    for (int x = 0; x < 160; x++) {
                        img.setRGB(x, y, rgb);
                    }
                }
                return png(img);
            }
            if (name.startsWith("qr/") && name.endsWith(".png")) {
                try {
                    String no = name.substring(3, name.length() - 4);
                    BitMatrix qr = new QRCodeWriter().encode(checkinUrl(base, no), BarcodeFormat.QR_CODE, 240, 240);
                    BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
                    for (int y = 0; y < 240; y++) {
                        for (int x = 0; x < 240; x++) {
                            img.setRGB(x, y, qr.get(x, y) ? 0 : 0xffffff);
                        }
                    }
                    return png(img);
                } catch (Exception e) {
                    return null;
                }
            }
            if (name.startsWith("upload/")) {
                return uploads.get(name.substring(7));
            }
            Map<String, Object> d = name.startsWith("datum/") ? find("datums", "file", name.substring(6)) : null;
            if (d == null) {
                return null;
            }
            d.put("loadTimes", num(d.get("loadTimes")) + 1);
            if (name.endsWith(".pdf")) {
                try (InputStream in = BackendServer.class.getResourceAsStream("/backend/files/material.pdf")) {
                    return in.readAllBytes();
                } catch (IOException e) {
                    return null;
                }
            }
            return ("大家医馆资料：" + d.get("datumName") + "\n" + d.get("datumInfo") + "\n").getBytes(StandardCharsets.UTF_8);
        }

        String html(String path) {
            String id = p("id");
            String title;
            String text;
            if (path.equals("/medical/phone/sug/sg")) {
                title = "我的反馈";
                text = "";
                for (Map<String, Object> s : rows("suggestions")) {
                    if (me != null && num(s.get("uid")) == num(me.get("id"))) {
                        text += "<p>" + day(s.get("createTime")) + " " + esc(s.get("content")) + "</p>";
                    }
                }
                text = text.isEmpty() ? "暂无反馈" : text;
            } else if (path.equals("/page/train") && find("trains", "trainNo", id) != null) {
                Map<String, Object> t = find("trains", "trainNo", id);
                title = str(t.get("trainName"));
                text = esc(t.get("trainBak")) + "<p>开课时间：" + day(t.get("startTime")) + "</p>";
            } else if (path.equals("/page/certificate") && find("trains", "trainNo", id) != null) {
                title = "培训证书";
                text = esc(me == null ? "" : me.get("realname")) + " 已完成 " + esc(find("trains", "trainNo", id).get("trainName"));
            } else if (path.equals("/page/survey") && find("surveys", "surveyNo", id) != null) {
                title = str(find("surveys", "surveyNo", id).get("surveyName"));
                text = "请根据本次培训的实际情况填写问卷。";
            } else if (path.equals("/page/ad") && find("ads", "id", id) != null) {
                title = str(find("ads", "id", id).get("adName"));
                text = "<img src=\"/files/img/ad_" + esc(id) + ".png\">";
            } else if (path.equals("/page/expert") && find("users", "id", id) != null) {
                Map<String, Object> u = user(find("users", "id", id));
                title = str(u.get("realname"));
                text = esc(u.get("hospital")) + " " + esc(u.get("deparmentStr")) + " " + esc(u.get("titleStr")) + "<p>" + esc(u.get("bak")) + "</p>";
            } else if (path.equals("/page/video") && find("datums", "id", id) != null) {
                title = str(find("datums", "id", id).get("datumName"));
                text = esc(find("datums", "id", id).get("datumInfo"));
            } else if (path.equals("/page/soft")) {
                title = "大家医馆 " + ((Map<?, ?>) db.get("version")).get("versionName");
                text = "新版本安装包";
            } else {
                return null;
            }
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>"
                    + esc(title) + "</h3>" + text + "</body></html>";
        }

        String esc(Object o) {
            return str(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}

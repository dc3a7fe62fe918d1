// Stand-in for the bike-sharing server the app talks to (it cannot be had): a small HTTP server on
// 127.0.0.1 that keeps its state in memory, loaded from stubs/host/seed.json, and does the work the
// app's API asks for. SMS and e-mail are log lines. Its payment page is a billing stand-in: it ends
// at the gateway's fail callback unless a test's own call to approvePayments(true) says otherwise.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final String CALLBACK = "https://pay.gateway.example/pay/callback/";
    public final JSONObject db;
    final Map<String, String> smsCodes = new HashMap<>();
    private final HttpServer http;
    private final Random random = new Random();
    private long clockOffsetMs;
    private boolean approvePayments;

    public ApiServer() throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/seed.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        log("listening on " + url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Test call: whether the payment page approves the payments that follow. */
    public void approvePayments(boolean approve) {
        approvePayments = approve;
    }

    /** Test call: moves the server's clock on, so that rentals last. */
    public void advanceMinutes(int minutes) {
        clockOffsetMs += minutes * 60000L;
    }

    /** The code last sent by SMS to the biker, as its log shows. */
    public String smsCode(String bikerId) {
        return smsCodes.get(bikerId);
    }

    public JSONObject find(String table, String key, String value) {
        JSONArray rows = db.optJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString(key).equals(value)) return rows.optJSONObject(i);
        }
        return null;
    }

    static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                Path file = Paths.get("stubs", path.substring(1).replace("..", ""));
                send(ex, Files.isRegularFile(file) ? 200 : 404, "image/png", Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
                return;
            }
            if (path.equals("/payment")) {
                payment(ex);
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String user = path.startsWith("/api/project/") ? db.getString("global_user") + ":" + db.getString("global_password")
                    : db.getString("app_user") + ":" + db.getString("app_password");
            String expected = "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                json(ex, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            JSONObject answer = route(ex.getRequestMethod(), path, body);
            log(ex.getRequestMethod() + " " + path + " " + body + " -> " + answer);
            json(ex, answer == null ? 404 : 200, answer == null ? new JSONObject().put("error", "not found") : answer);
        } catch (Exception e) {
            log(path + " failed: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String method, String path, JSONObject body) throws JSONException {
        Matcher m;
        if (path.equals("/api/project/info/get_project_info")) return projects(body.optString("group_type"));
        if (path.equals("/api/station/info/get_station_info")) return stations(body);
        if (path.equals("/api/station/info/get_geofences")) return geofences();
        if (path.equals("/api/biker/add")) return addBiker(body);
        if (path.equals("/api/biker/login")) return login(body);
        if (path.equals("/api/biker/verify")) return verify(body);
        if ((m = match("/api/biker/(\\w+)/status", path)) != null) return status(m.group(1));
        if ((m = match("/api/biker/(\\w+)", path)) != null) return list("bikers", biker(m.group(1)));
        if (path.equals("/api/log/add")) return log(body);
        if (path.equals("/api/rental") && method.equals("POST")) return rentals(body.optString("biker_id"));
        if (path.equals("/api/rental/add")) return startRental(body);
        if ((m = match("/api/rental/(\\w+)/complete", path)) != null) return completeRental(m.group(1), body);
        if ((m = match("/api/rental/(\\w+)", path)) != null) return list("rentals", rental(find("rentals", "id", m.group(1))));
        if ((m = match("/api/bike/(label|tag)/(.+)", path)) != null) return list("bikes", bike(find("bikes", m.group(1), m.group(2))));
        if ((m = match("/api/bike/(\\w+)", path)) != null) return list("bikes", bike(find("bikes", "id", m.group(1))));
        if (path.equals("/api/payment")) return payments(body.optString("biker_id"));
        if ((m = match("/api/send_payment_email/(\\w+)", path)) != null) return sendInvoice(m.group(1));
        if (path.equals("/api/report")) return report(body);
        return null;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** {count, <name>: [row]} for one row, {count: "0", <name>: []} for none. */
    private static JSONObject list(String name, JSONObject row) throws JSONException {
        JSONArray rows = new JSONArray();
        if (row != null) rows.put(row);
        return new JSONObject().put("count", String.valueOf(rows.length())).put(name, rows);
    }

    private JSONObject projects(String groupType) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray rows = db.getJSONArray("projects");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject p = rows.getJSONObject(i);
            if (p.optString("group_type").equals(groupType)) out.put(p.getString("id"), p);
        }
        return new JSONObject().put("count", String.valueOf(out.length())).put("projects", out);
    }

    private int bikesAt(String stationId) {
        int n = 0;
        JSONArray bikes = db.optJSONArray("bikes");
        for (int i = 0; i < bikes.length(); i++) {
            if (bikes.optJSONObject(i).optString("station_id").equals(stationId)) n++;
        }
        return n;
    }

    private JSONObject stations(JSONObject body) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray rows = db.getJSONArray("stations");
        double lat = Double.parseDouble(body.optString("lat", "0")), lng = Double.parseDouble(body.optString("lng", "0"));
        JSONObject closest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject s = rows.getJSONObject(i);
            out.put(s.getString("station_id"), new JSONObject().put("station_id", s.get("station_id")).put("station_label", s.get("station_label"))
                    .put("available_bikes", String.valueOf(bikesAt(s.getString("station_id")))).put("lat", s.get("lat")).put("lng", s.get("lng")));
            double d = Math.pow(s.getDouble("lat") - lat, 2) + Math.pow((s.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat)), 2);
            if (d < best) {
                best = d;
                closest = s;
            }
        }
        JSONObject answer = new JSONObject().put("count", String.valueOf(out.length())).put("stations", out);
        boolean known = !(lat == 0 && lng == 0) && closest != null;
        answer.put("retunsClosest", known ? "1" : "0");
        if (known) {
            answer.put("closest", new JSONObject().put("station_id", closest.get("station_id")).put("station_lat", closest.get("lat")).put("station_lng", closest.get("lng")));
        }
        return answer;
    }

    private JSONObject geofences() throws JSONException {
        JSONArray points = new JSONArray();
        JSONArray rows = db.getJSONArray("stations");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray fence = rows.getJSONObject(i).getJSONArray("geofence");
            for (int j = 0; j < fence.length(); j++) {
                points.put(new JSONObject().put("station_id", rows.getJSONObject(i).get("station_id"))
                        .put("lat", fence.getJSONArray(j).get(0)).put("lng", fence.getJSONArray(j).get(1)));
            }
        }
        return new JSONObject().put("count", String.valueOf(points.length())).put("geofences", points);
    }

    /** The biker as the app sees it: no password, no block flag. */
    private JSONObject biker(String id) throws JSONException {
        JSONObject b = find("bikers", "id", id);
        if (b == null) return null;
        JSONObject out = new JSONObject(b.toString());
        out.remove("password");
        out.remove("blocked");
        return out;
    }

    private String nextId(String table) throws JSONException {
        int max = 0;
        JSONArray rows = db.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) max = Math.max(max, Integer.parseInt(rows.getJSONObject(i).getString("id")));
        return String.valueOf(max + 1);
    }

    private void sendSms(JSONObject biker) throws JSONException {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(biker.getString("id"), code);
        log("SMS to " + biker.getString("mobile") + ": your verification code is " + code);
    }

    private JSONObject addBiker(JSONObject body) throws JSONException {
        for (String field : new String[]{"first_name", "last_name", "email", "password", "mobile"}) {
            if (body.optString(field).trim().isEmpty()) return list("bikers", null);
        }
        if (find("bikers", "email", body.getString("email")) != null) return list("bikers", null);
        JSONObject b = new JSONObject();
        b.put("id", nextId("bikers"));
        for (String field : new String[]{"first_name", "last_name", "email", "password", "mobile", "address", "birth_year"}) {
            b.put(field, body.optString(field));
        }
        b.put("mobile_verified", "0").put("payment_verified", "0").put("avatar", "").put("balance", "0").put("blocked", "0");
        db.getJSONArray("bikers").put(b);
        sendSms(b);
        return list("bikers", biker(b.getString("id")));
    }

    private JSONObject login(JSONObject body) throws JSONException {
        JSONObject b = find("bikers", "email", body.optString("email"));
        boolean ok = b != null && b.getString("password").equals(body.optString("password"));
        return list("bikers", ok ? biker(b.getString("id")) : null);
    }

    private JSONObject verify(JSONObject body) throws JSONException {
        String id = body.optString("biker_id");
        JSONObject b = find("bikers", "id", id);
        if (b == null || !body.optString("code").equals(smsCodes.get(id))) return list("bikers", null);
        b.put("mobile_verified", "1");
        smsCodes.remove(id);
        return list("bikers", biker(id));
    }

    private JSONObject openRental(String bikerId) throws JSONException {
        JSONArray rows = db.getJSONArray("rentals");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (r.getString("biker_id").equals(bikerId) && r.optString("end_date").equals("-")) return r;
        }
        return null;
    }

    private JSONObject status(String bikerId) throws JSONException {
        JSONObject b = find("bikers", "id", bikerId);
        if (b == null) return null;
        String value = b.optString("blocked").equals("1") ? "4"
                : openRental(bikerId) != null ? "3"
                : Integer.parseInt(b.getString("balance")) < db.getJSONObject("tariff").getInt("min_balance_cents") ? "2" : "1";
        return new JSONObject().put("responseValue", value);
    }

    private JSONObject log(JSONObject body) throws JSONException {
        boolean ok = find("bikers", "id", body.optString("biker_id")) != null && find("bikes", "id", body.optString("bike_id")) != null;
        if (ok) log("log: biker " + body.optString("biker_id") + ", bike " + body.optString("bike_id") + ": " + body.optString("message"));
        return new JSONObject().put("count", ok ? "1" : "0");
    }

    private String stationName(String id) {
        JSONObject s = find("stations", "station_id", id);
        return s == null ? "-" : s.optString("station_label");
    }

    /** A rental as the app sees it, with its bike's label and its stations' names. */
    private JSONObject rental(JSONObject r) throws JSONException {
        if (r == null) return null;
        JSONObject bike = find("bikes", "id", r.getString("bike_id"));
        return new JSONObject(r.toString()).put("bike_label", bike == null ? "" : bike.getString("label"))
                .put("start_station_name", stationName(r.getString("start_station_id")))
                .put("end_station_name", stationName(r.getString("end_station_id")));
    }

    private JSONObject rentals(String bikerId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray rows = db.getJSONArray("rentals");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("biker_id").equals(bikerId)) out.put(rental(rows.getJSONObject(i)));
        }
        return new JSONObject().put("count", String.valueOf(out.length())).put("rentals", out);
    }

    private String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + clockOffsetMs));
    }

    private JSONObject startRental(JSONObject body) throws JSONException {
        String bikerId = body.optString("biker_id");
        JSONObject bike = find("bikes", "id", body.optString("bike_id"));
        if (bike == null || !status(bikerId).getString("responseValue").equals("1")) return list("rentals", null);
        JSONObject r = new JSONObject().put("id", nextId("rentals")).put("biker_id", bikerId).put("bike_id", bike.getString("id"))
                .put("start_station_id", bike.getString("station_id")).put("end_station_id", "-")
                .put("start_date", now()).put("end_date", "-").put("duration", "0").put("cost", "0")
                .put("start_ms", System.currentTimeMillis() + clockOffsetMs);
        bike.put("station_id", "-");
        db.getJSONArray("rentals").put(r);
        return list("rentals", rental(r));
    }

    /** The station whose geofence holds the position (ray casting), or null. */
    private JSONObject stationAt(double lat, double lng) throws JSONException {
        JSONArray rows = db.getJSONArray("stations");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray f = rows.getJSONObject(i).getJSONArray("geofence");
            boolean inside = false;
            for (int a = 0, b = f.length() - 1; a < f.length(); b = a++) {
                double la = f.getJSONArray(a).getDouble(0), lo = f.getJSONArray(a).getDouble(1);
                double lb = f.getJSONArray(b).getDouble(0), lob = f.getJSONArray(b).getDouble(1);
                if ((lo > lng) != (lob > lng) && lat < (lb - la) * (lng - lo) / (lob - lo) + la) inside = !inside;
            }
            if (inside) return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject completeRental(String id, JSONObject body) throws JSONException {
        JSONObject r = find("rentals", "id", id);
        if (r == null || !r.getString("end_date").equals("-")) return list("rentals", null);
        JSONObject station = stationAt(Double.parseDouble(body.optString("lat", "0")), Double.parseDouble(body.optString("lng", "0")));
        if (station == null) return list("rentals", null).put("error", "outside_station");
        JSONObject tariff = db.getJSONObject("tariff");
        long minutes = (System.currentTimeMillis() + clockOffsetMs - r.getLong("start_ms") + 30000) / 60000;
        long cost = Math.max(0, minutes - tariff.getInt("free_minutes")) * tariff.getInt("cents_per_minute");
        r.put("end_station_id", station.getString("station_id")).put("end_date", now())
                .put("duration", String.valueOf(minutes)).put("cost", String.valueOf(cost));
        find("bikes", "id", r.getString("bike_id")).put("station_id", station.getString("station_id"));
        JSONObject b = find("bikers", "id", r.getString("biker_id"));
        b.put("balance", String.valueOf(Long.parseLong(b.getString("balance")) - cost));
        return list("rentals", rental(r));
    }

    private static JSONObject bike(JSONObject b) throws JSONException {
        return b == null ? null : new JSONObject().put("id", b.get("id")).put("tag", b.get("tag")).put("label", b.get("label")).put("station_id", b.get("station_id"));
    }

    private JSONObject payments(String bikerId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray rows = db.getJSONArray("payments");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("biker_id").equals(bikerId)) out.put(rows.getJSONObject(i));
        }
        return new JSONObject().put("count", String.valueOf(out.length())).put("payments", out);
    }

    private JSONObject sendInvoice(String paymentId) throws JSONException {
        JSONObject p = find("payments", "id", paymentId);
        JSONObject b = p == null ? null : find("bikers", "id", p.getString("biker_id"));
        if (b != null) log("e-mail to " + b.getString("email") + ": invoice of order " + p.getString("order_id"));
        return new JSONObject().put("count", b == null ? "0" : "1");
    }

    private JSONObject report(JSONObject body) throws JSONException {
        boolean ok = find("bikers", "id", body.optString("biker_id")) != null && !body.optString("message").trim().isEmpty();
        if (ok) log("e-mail to " + body.optString("email") + ": report of biker " + body.optString("biker_id") + ": " + body.optString("message"));
        return new JSONObject().put("count", ok ? "1" : "0");
    }

    /** The payment page: redirects to the gateway's callback, success only when approved. */
    private void payment(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject b = find("bikers", "id", String.valueOf(q.get("customer_id")));
        String location = CALLBACK + "fail";
        long cents = 0;
        try {
            cents = Math.round(Double.parseDouble(q.get("amount")) * 100);
        } catch (RuntimeException e) {
            cents = 0;
        }
        if (approvePayments && b != null && cents > 0) {
            String id = nextId("payments");
            db.getJSONArray("payments").put(new JSONObject().put("id", id).put("biker_id", b.getString("id")).put("created_at", now())
                    .put("order_id", "ORD-" + id).put("amount", String.valueOf(cents)).put("transaction_id", "TX-" + id));
            b.put("balance", String.valueOf(Long.parseLong(b.getString("balance")) + cents)).put("payment_verified", "1");
            location = CALLBACK + "success?s=" + id + "&t=TX-" + id + "&orderid=ORD-" + id + "&txId=TX-" + id;
        }
        log("payment page: " + q + " -> " + location);
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/html", ("<a href=\"" + location + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

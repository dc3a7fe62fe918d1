// Stand-in for the lock kit's merchant server (it cannot be had): a small HTTP server on 127.0.0.1
// that gives access tokens for a merchant's key and secret, knows the locks with their keys (new
// ones as registered), bonds them to the merchant, and keeps the activities reported. Answers are
// JSON with a statusCode; a bond that cannot be made is refused with its HTTP code (404 unknown
// lock, 409 another merchant's lock).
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MerchantServer {
    /** A lock the server knows: its keys and the merchant it is bonded to (null: none). */
    public static class KnownLock {
        public final String name;
        public String masterKey, adminKey;
        public String merchant;

        public KnownLock(String name, String masterKey, String adminKey, String merchant) {
            this.name = name;
            this.masterKey = masterKey;
            this.adminKey = adminKey;
            this.merchant = merchant;
        }
    }

    public final Map<String, KnownLock> locks = new HashMap<>();
    public final List<Map<String, String>> activities = new ArrayList<>();
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpServer http;

    public MerchantServer(String apiKey, String secret) throws IOException {
        secrets.put(apiKey, secret);
        // Binding to port 0 lets the system pick a free loopback port on each start, unlike the
        // real service's fixed remote address, so clients must take the address from url().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/merchant_api/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String call = ex.getRequestURI().getPath().substring("/merchant_api/".length());
        int code = 200;
        JSONObject answer;
        try {
            String merchant = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("x-access-token")));
            KnownLock lock = locks.get(String.valueOf(form.get("lock_serial_no")));
            if (call.equals("fetch_access_token")) {
                String apiKey = form.get("api_key");
                boolean ok = apiKey != null && secrets.containsKey(apiKey) && secrets.get(apiKey).equals(form.get("secret_key"));
                String token = UUID.randomUUID().toString();
                if (ok) tokens.put(token, apiKey);
                answer = ok ? status(200, "ok").put("data", new JSONObject().put("access_token", token)) : status(401, "Invalid API key or secret");
            } else if (merchant == null) {
                answer = status(401, "Invalid access token");
            } else if (call.equals("test_access_token")) {
                answer = status(200, "ok").put("data", new JSONObject().put("access_token", ex.getRequestHeaders().getFirst("x-access-token")));
            } else if (call.equals("fetch_all_locks")) {
                JSONArray mine = new JSONArray();
                for (Map.Entry<String, KnownLock> e : locks.entrySet()) {
                    if (merchant.equals(e.getValue().merchant)) mine.put(lockData(e.getKey(), e.getValue()));
                }
                answer = status(200, "ok").put("data", mine);
            } else if (lock == null) {
                code = call.equals("bond_lock") ? 404 : 200;
                answer = status(404, "Lock not found");
            } else if (call.equals("bond_lock")) {
                code = lock.merchant == null || lock.merchant.equals(merchant) ? 200 : 409;
                if (code == 200) lock.merchant = merchant;
                answer = code == 200 ? status(200, "ok").put("data", lockData(form.get("lock_serial_no"), lock)) : status(409, "Lock bonded to another merchant");
            } else if (!merchant.equals(lock.merchant)) {
                answer = status(404, "Lock not found");
            } else if (call.equals("fetch_lock") || call.equals("register_new_lock_keys")) {
                if (call.equals("register_new_lock_keys")) {
                    lock.masterKey = form.getOrDefault("v1_master_key", lock.masterKey);
                    lock.adminKey = form.getOrDefault("v2_admin_key", lock.adminKey);
                }
                answer = status(200, "ok").put("data", lockData(form.get("lock_serial_no"), lock));
            } else if (call.equals("gen_master_key")) {
                answer = status(200, "ok").put("data", new JSONObject().put("master_key", lock.masterKey).put("v2_admin_key", lock.adminKey));
            } else if (call.equals("merchant_activities")) {
                activities.add(form);
                answer = status(200, "ok").put("data", lockData(form.get("lock_serial_no"), lock));
            } else {
                code = 404;
                answer = status(404, "Unknown call");
            }
        } catch (JSONException e) {
            code = 500;
            answer = new JSONObject();
        }
        System.out.println("[stand-in merchant server] " + call + " " + form + " -> " + code + " " + answer);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject status(int statusCode, String message) throws JSONException {
        return new JSONObject().put("statusCode", statusCode).put("message", message);
    }

    private static JSONObject lockData(String serial, KnownLock lock) throws JSONException {
        return new JSONObject().put("lock_serial_no", serial).put("name", lock.name);
    }
}

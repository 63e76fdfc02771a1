/*
 * Stand-in for the SMS portal (ApiClient.API_URL), which can't be reached here. It serves
 * ApiClient's four POST JSON actions (login, list, report, logout) over HTTP on 127.0.0.1,
 * from the accounts, templates, subscribers and readings in a data file read at start
 * (stubs/portal-data.json). Every answer is computed from that data and from what was posted.
 * Start: see README.md. Not part of the app.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalStub {
    private final JSONArray accounts;
    private final HttpServer server;
    /** token -> account. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** reading id -> last reported status. */
    private final Map<Integer, String> statuses = new HashMap<>();
    /** Every request body, in order, for a look at what the app sent. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public PortalStub(String dataFile, int port) throws Exception {
        accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
        for (JSONObject subscriber : each("subscribers", null)) {
            if (subscriber.optBoolean("sent")) statuses.put(readingId(subscriber), "sent");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms_sim_api", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sms_sim_api";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(body);
            String action = body.optString("action");
            if ("login".equals(action)) {
                reply = login(body);
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
                JSONObject account = sessions.get(token);
                if (account == null) {
                    // 200, not 401: the JDK's HttpURLConnection can't read a 401 in streaming mode.
                    reply = error("الجلسة منتهية: token غير صالح، يرجى تسجيل الدخول من جديد.");
                } else if ("list".equals(action)) {
                    reply = ok(list(account));
                } else if ("report".equals(action)) {
                    reply = report(account, body);
                } else if ("logout".equals(action)) {
                    sessions.remove(token);
                    reply = ok(new JSONObject());
                } else {
                    code = 400;
                    reply = error("إجراء غير معروف: " + action);
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = error("طلب غير صالح: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(body.optString("username"))
                    && account.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, account);
                return ok(new JSONObject()
                        .put("token", token)
                        .put("display_name", account.getString("display_name"))
                        .put("username", account.getString("username")));
            }
        }
        return error("اسم المستخدم أو كلمة المرور غير صحيحة.");
    }

    private JSONObject list(JSONObject account) throws Exception {
        JSONArray subscribers = new JSONArray();
        for (JSONObject s : each("subscribers", account)) {
            JSONObject reading = s.getJSONObject("reading");
            subscribers.put(new JSONObject()
                    .put("subscriber_id", s.getInt("subscriber_id"))
                    .put("reading_id", reading.getInt("reading_id"))
                    .put("name", s.getString("name"))
                    .put("phone", s.getString("phone"))
                    .put("meter_number", s.getString("meter_number"))
                    .put("consumption", reading.getDouble("consumption"))
                    .put("total_amount", reading.getDouble("total_amount"))
                    .put("reading_date", reading.getString("reading_date"))
                    .put("message", message(account, s))
                    .put("sent", "sent".equals(statuses.get(reading.getInt("reading_id")))));
        }
        return new JSONObject()
                .put("template_name", account.getString("template_name"))
                .put("sample_message", subscribers.length() == 0 ? "" : subscribers.getJSONObject(0).getString("message"))
                .put("subscribers", subscribers);
    }

    private JSONObject report(JSONObject account, JSONObject body) throws Exception {
        int readingId = body.getInt("reading_id");
        for (JSONObject s : each("subscribers", account)) {
            if (readingId(s) == readingId && s.getInt("subscriber_id") == body.getInt("subscriber_id")) {
                statuses.put(readingId, body.getString("status"));
                return ok(new JSONObject());
            }
        }
        return error("القراءة غير موجودة: " + readingId);
    }

    /** Fills the account's template with one subscriber's reading. */
    private static String message(JSONObject account, JSONObject subscriber) throws Exception {
        JSONObject reading = subscriber.getJSONObject("reading");
        return account.getString("template")
                .replace("{name}", subscriber.getString("name"))
                .replace("{meter}", subscriber.getString("meter_number"))
                .replace("{consumption}", number(reading.getDouble("consumption")))
                .replace("{amount}", number(reading.getDouble("total_amount")))
                .replace("{date}", reading.getString("reading_date"));
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static int readingId(JSONObject subscriber) throws Exception {
        return subscriber.getJSONObject("reading").getInt("reading_id");
    }

    /** The objects of an account's array, or of every account's when account is null. */
    private List<JSONObject> each(String key, JSONObject account) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (account != null && a != account) continue;
            JSONArray array = a.getJSONArray(key);
            for (int j = 0; j < array.length(); j++) out.add(array.getJSONObject(j));
        }
        return out;
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: [port, default 8765] [data file, default stubs/portal-data.json]. */
    public static void main(String[] args) throws Exception {
        PortalStub stub = new PortalStub(args.length > 1 ? args[1] : "stubs/portal-data.json",
                args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Portal stand-in at " + stub.url() + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }
}

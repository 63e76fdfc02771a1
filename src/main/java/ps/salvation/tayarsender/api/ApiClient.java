/*
 * Talks to a JSON-over-HTTP portal: login obtains a token, fetchSubscribers lists the messages to
 * send, the report methods record each send's outcome and logout ends the session. Every call
 * builds a JSON object with an "action" field and passes it to post, which sends it as a UTF-8
 * POST, adds a bearer token when one is given and parses the reply as JSON. ensureSuccess then
 * requires a true "success" field. The asynchronous methods each start a new thread and invoke the
 * callback on that thread, so callers must move UI updates to the main thread themselves.
 */
package ps.salvation.tayarsender.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ps.salvation.tayarsender.model.SubscriberMessage;

public final class ApiClient {
    private ApiClient() {}

    /** The portal's address; the system property tayar.api.url points the app at another one. */
    public static final String API_URL = "https://sms-portal.example/sms_sim_api";

    /**
     * onError receives text from cleanError, so it is never null or blank.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * displayName and username fall back to the username that was typed when the server omits
     * them.
     */
    public static class LoginResult {
        public String token;
        public String displayName;
        public String username;
    }

    /**
     * Items keep the server's order and none of them starts selected.
     */
    public static class ListResult {
        public String templateName;
        public String sampleMessage;
        public final List<SubscriberMessage> items = new ArrayList<>();
    }

    /**
     * Sends no token, since none exists yet; the token returned here is what the other calls need.
     */
    public static void login(String username, String password, String deviceKey, String deviceModel, String androidVersion, Callback<LoginResult> callback) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "login");
                body.put("username", username);
                body.put("password", password);
                body.put("device_key", deviceKey);
                body.put("device_model", deviceModel);
                body.put("android_version", androidVersion);
                body.put("app_version", "1.0.0");
                JSONObject response = post(body, null);
                ensureSuccess(response);
                JSONObject data = response.getJSONObject("data");
                LoginResult result = new LoginResult();
                result.token = data.getString("token");
                result.displayName = data.optString("display_name", username);
                result.username = data.optString("username", username);
                callback.onSuccess(result);
            } catch (Exception e) {
                callback.onError(cleanError(e));
            }
        }).start();
    }

    public static void fetchSubscribers(String token, Callback<ListResult> callback) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "list");
                JSONObject response = post(body, token);
                ensureSuccess(response);
                JSONObject data = response.getJSONObject("data");
                ListResult result = new ListResult();
                result.templateName = data.optString("template_name", "القالب الافتراضي");
                result.sampleMessage = data.optString("sample_message", "");
                // A missing "subscribers" array yields an empty list rather than an error; missing
                // numeric fields become 0 and missing strings become empty.
                JSONArray array = data.optJSONArray("subscribers");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        SubscriberMessage item = new SubscriberMessage();
                        item.subscriberId = o.optInt("subscriber_id");
                        item.readingId = o.optInt("reading_id");
                        item.name = o.optString("name");
                        item.phone = o.optString("phone");
                        item.meterNumber = o.optString("meter_number");
                        item.consumption = o.optDouble("consumption", 0);
                        item.totalAmount = o.optDouble("total_amount", 0);
                        item.readingDate = o.optString("reading_date");
                        item.message = o.optString("message");
                        item.sent = o.optBoolean("sent", false);
                        item.selected = false;
                        result.items.add(item);
                    }
                }
                callback.onSuccess(result);
            } catch (Exception e) {
                callback.onError(cleanError(e));
            }
        }).start();
    }

    /**
     * A null error is sent as an empty string; the callback result is always true on success.
     */
    public static void reportStatus(String token, int subscriberId, int readingId, String status, String error, Callback<Boolean> callback) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "report");
                body.put("subscriber_id", subscriberId);
                body.put("reading_id", readingId);
                body.put("status", status);
                body.put("error", error == null ? "" : error);
                JSONObject response = post(body, token);
                ensureSuccess(response);
                callback.onSuccess(true);
            } catch (Exception e) {
                callback.onError(cleanError(e));
            }
        }).start();
    }

    /**
     * Runs on the caller's thread, so on Android it must not be called from the main thread; any
     * failure returns false and the message is discarded.
     */
    public static boolean reportStatusBlocking(String token, int subscriberId, int readingId, String status, String error) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "report");
            body.put("subscriber_id", subscriberId);
            body.put("reading_id", readingId);
            body.put("status", status);
            body.put("error", error == null ? "" : error);
            JSONObject response = post(body, token);
            ensureSuccess(response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fire-and-forget: the reply is not checked, and every error is swallowed.
     */
    public static void logout(String token) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "logout");
                post(body, token);
            } catch (Exception ignored) { }
        }).start();
    }

    private static JSONObject post(JSONObject body, String token) throws Exception {
        // The system property is read on every call, so changing it takes effect on the next
        // request.
        URL url = new URL(System.getProperty("tayar.api.url", API_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // لا نتبع التحويلات تلقائياً؛ أي رد 3xx يُعاد كخطأ.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "TayarSmsSender/1.0");
        // The header is added only for a non-blank token.
        if (token != null && !token.trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        // The byte array is built first so the fixed length is the exact UTF-8 byte count, which
        // differs from the string length for Arabic text.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
            out.flush();
        }

        int code = connection.getResponseCode();

        if (code >= 300 && code < 400) {
            // The Location header, when present, is put into the message so the target is visible.
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            throw new Exception("يوجد تحويل HTTP: " + code + " إلى: " + (location == null ? "رابط غير معروف" : location));
        }

        // Non-2xx bodies are read from the error stream, so a JSON reply such as a 401 carrying
        // success false and a message still reaches ensureSuccess and surfaces that message. A
        // null error stream makes readAll return an empty string, which leads to the "no data"
        // exception with the status code.
        InputStream stream = (code >= 200 && code < 300) ? connection.getInputStream() : connection.getErrorStream();
        String text = readAll(stream);
        connection.disconnect();
        if (text == null || text.trim().isEmpty()) {
            throw new Exception("الخادم لم يرجع بيانات. HTTP " + code);
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Only the first 200 characters of a non-JSON body go into the message.
            String preview = text.length() > 200 ? text.substring(0, 200) : text;
            throw new Exception("استجابة الخادم ليست JSON: " + preview);
        }
    }

    /**
     * Lines are joined without separators; valid JSON keeps its meaning because raw newlines can
     * only appear between tokens.
     */
    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    private static void ensureSuccess(JSONObject response) throws Exception {
        // A reply without a "success" field counts as a failure.
        if (!response.optBoolean("success", false)) {
            String message = response.optString("message", "حدث خطأ غير معروف.");
            throw new Exception(message);
        }
    }

    private static String cleanError(Exception e) {
        String message = e.getMessage();
        // Falls back to a generic connection message when the exception carries no text.
        if (message == null || message.trim().isEmpty()) return "تعذر الاتصال بالخادم.";
        return message;
    }
}

/*
 * Runs one HTTP call on a new background thread, parses the reply as a JSON envelope and hands the
 * outcome to a ResponseCallback on the main thread. A reply whose code is 200 passes its data
 * object, as a map, to onSuccess. Any other code, and any I/O or JSON error, goes to onFailure
 * with either the envelope map or a map holding msg. The token in session.GlobalState is sent as a
 * Bearer header, and the system property api.base, when set, replaces the host of every URL.
 */
package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import session.GlobalState;

public class HttpRequest {
    private final Context context;
    private final ResponseCallback callback;
    private final String method;

    /**
     * Defaults the HTTP method to POST.
     */
    public HttpRequest(Context context, ResponseCallback callback) {
        this(context, callback, "POST");
    }

    public HttpRequest(Context context, ResponseCallback callback, String method) {
        this.context = context;
        this.callback = callback;
        this.method = method;
    }

    public void execute(String url, String params) {
        new Thread(() -> {
            ArrayMap<String, Object> result = new ArrayMap<>();
            boolean ok = false;
            try {
                JSONObject answer = new JSONObject(send(url, params));
                result = toMap(answer);
                // optInt gives 0 for a missing or non-numeric code, so such replies count as
                // failures.
                ok = answer.optInt("code") == 200;
                // A missing or non-object data field gives null here, which toMap turns into an
                // empty map.
                if (ok) result = toMap(answer.optJSONObject("data"));
            } catch (IOException | JSONException e) {
                // msg holds the exception text; keys copied from the envelope before the error
                // stay in the map.
                result.put("msg", e.getMessage());
            }
            final ArrayMap<String, Object> data = result;
            final boolean success = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (success) callback.onSuccess(data);
                else callback.onFailure(data, context);
            });
        }).start();
    }

    private String send(String url, String params) throws IOException {
        String base = System.getProperty("api.base");
        if (base != null) url = base + new URL(url).getFile();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (GlobalState.token != null) conn.setRequestProperty("Authorization", "Bearer " + GlobalState.token);
        // A null params sends no body; otherwise the string is written as raw UTF-8.
        if (params != null) {
            conn.setDoOutput(true);
            try (var out = conn.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For HTTP error statuses getInputStream throws IOException, so those replies reach
        // onFailure with its message.
        try (var in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static ArrayMap<String, Object> toMap(JSONObject json) throws JSONException {
        ArrayMap<String, Object> map = new ArrayMap<>();
        if (json == null) return map;
        for (var keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null becomes Java null; nested objects and arrays stay as JSONObject and
            // JSONArray values.
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }
}

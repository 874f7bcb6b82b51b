// Stand-in API server for the tests: users maps session tokens to members; sentCodes is the SMS gateway.
package api;

import com.sun.net.httpserver.*;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    public final JSONObject release;
    public final byte[] apk;
    public final String base;
    private final HttpServer server;

    public ApiServer(int port, Map<String, JSONObject> users, JSONObject release, int apkSize) throws IOException {
        this.users.putAll(users);
        this.release = release;
        apk = new byte[apkSize];
        new SecureRandom().nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes())).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(kv[0], kv[1]);
        }
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] body = apk;
        try {
            if (!route.equals("GET /app.apk")) body = answer(route, params, users.get(token), token).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String route, Map<String, String> params, JSONObject member, String token) throws Exception {
        String mobile = String.valueOf(params.get("mobile"));
        JSONObject data = null;
        String error = member == null ? "请先登录" : null;
        switch (route) {
            case "GET /api/v2/app/check/updates":
                data = new JSONObject(release.toString()).put("download", base + "/app.apk");
                error = null;
                break;
            case "GET /api/v2/auth/captcha":
                String sign = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((mobile + params.get("nonce_str")).getBytes()));
                error = !mobile.matches("\\d{11}") ? "手机号无效" : sign.equals(params.get("sign")) ? null : "签名错误";
                if (error == null) sentCodes.put(mobile, String.format("%06d", new SecureRandom().nextInt(1000000)));
                break;
            case "POST /api/v2/auth/captcha":
                if (error == null && !String.valueOf(params.get("captcha")).equals(sentCodes.get(mobile))) error = "验证码错误";
                if (error == null) member.put("mobile", mobile);
                break;
            case "GET /api/v2/member/profile":
                data = member;
                break;
            case "GET /api/v2/logout":
            case "GET /api/v2/destroy":
                users.remove(token);
        }
        return new JSONObject().put("code", error == null ? 200 : 400).put("msg", error == null ? "ok" : error).put("data", data);
    }
}

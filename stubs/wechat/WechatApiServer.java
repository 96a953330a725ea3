package wechat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the WeChat official-account API server, in memory on localhost: access tokens for
 * one appid/secret pair, permanent materials (served back at their url) and drafts, with WeChat's
 * error codes for a bad appid, secret, token or media id.
 * Start: WechatApiServer PORT APPID SECRET.
 */
public class WechatApiServer {

    public record Material(String type, String fileName, byte[] data) {
    }

    public final Map<String, Material> materials = new ConcurrentHashMap<>();

    public final Map<String, JSONArray> drafts = new ConcurrentHashMap<>();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final String appId;

    private final String secret;

    private final HttpServer server;

    public WechatApiServer(int port, String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress()
            .getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WechatApiServer server = new WechatApiServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("WeChat API stand-in serving at " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI()
            .getPath();
        Map<String, String> query = query(exchange.getRequestURI()
            .getRawQuery());
        byte[] body = exchange.getRequestBody()
            .readAllBytes();
        try {
            if (path.startsWith("/material/")) {
                Material material = materials.get(path.substring("/material/".length()));
                send(exchange, 200, "application/octet-stream", material.data());
            } else if (path.equals("/cgi-bin/token")) {
                // Never reads grant_type, which WeChat's token endpoint requires to be
                // client_credential, so a request without it still gets a token here.
                if (!appId.equals(query.get("appid"))) {
                    sendError(exchange, 40013, "invalid appid");
                } else if (!secret.equals(query.get("secret"))) {
                    sendError(exchange, 40125, "invalid appsecret");
                } else {
                    String token = UUID.randomUUID()
                        .toString();
                    // Every token issued here stays valid until the server stops, although
                    // expires_in says 7200 seconds; WeChat's access tokens lapse after that time.
                    tokens.add(token);
                    sendJson(exchange, Map.of("access_token", token, "expires_in", 7200));
                }
            } else if (!tokens.contains(query.get("access_token"))) {
                sendError(exchange, 40001, "invalid credential");
            } else if (path.equals("/cgi-bin/material/add_material")) {
                addMaterial(exchange, query.get("type"), exchange.getRequestHeaders()
                    .getFirst("Content-Type"), body);
            } else {
                handleJson(exchange, path, JSON.parseObject(new String(body,
                    StandardCharsets.UTF_8)));
            }
        } catch (RuntimeException e) {
            // An unknown media id or thumb_media_id: the lookup gave null or checkThumb threw.
            sendError(exchange, 40007, "invalid media_id");
        }
    }

    private void handleJson(HttpExchange exchange, String path, JSONObject request)
        throws IOException {
        String mediaId = request.getString("media_id");
        switch (path) {
            case "/cgi-bin/material/get_material" -> {
                Material material = materials.get(mediaId);
                send(exchange, 200, "application/octet-stream", material.data());
            }
            case "/cgi-bin/draft/add" -> {
                JSONArray articles = request.getJSONArray("articles");
                articles.forEach(article -> checkThumb((JSONObject) article));
                String id = UUID.randomUUID()
                    .toString();
                drafts.put(id, articles);
                sendJson(exchange, Map.of("media_id", id));
            }
            case "/cgi-bin/draft/get" -> sendJson(exchange,
                Map.of("news_item", drafts.get(mediaId)));
            case "/cgi-bin/draft/update" -> {
                JSONObject article = request.getJSONObject("articles");
                checkThumb(article);
                drafts.get(mediaId)
                    .set(request.getIntValue("index"), article);
                sendError(exchange, 0, "ok");
            }
            default -> send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void checkThumb(JSONObject article) {
        if (!materials.containsKey(article.getString("thumb_media_id"))) {
            throw new IllegalArgumentException("unknown thumb_media_id");
        }
    }

    /**
     * Reads the multipart field "media" and stores it as a material of the given type.
     */
    private void addMaterial(HttpExchange exchange, String type, String contentType, byte[] body)
        throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd)
                .contains("name=\"media\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            byte[] data = part.substring(headerEnd + 4, part.length() - 2)
                .getBytes(StandardCharsets.ISO_8859_1);
            String id = UUID.randomUUID()
                .toString();
            materials.put(id, new Material(type, fileName, data));
            JSONObject result = new JSONObject();
            result.put("media_id", id);
            if ("image".equals(type)) {
                result.put("url", baseUrl() + "/material/" + id);
            }
            sendJson(exchange, result);
            return;
        }
        sendError(exchange, 41005, "media data missing");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new ConcurrentHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "",
                    StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, int errcode, String errmsg)
        throws IOException {
        sendJson(exchange, Map.of("errcode", errcode, "errmsg", errmsg));
    }

    private static void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8",
            JSON.toJSONString(body)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
        throws IOException {
        exchange.getResponseHeaders()
            .set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody()
            .write(body);
        exchange.close();
    }
}

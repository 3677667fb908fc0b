package com.altalix.smartlock.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the lock service (http://www.lockservice.example/ilock/..., /fileclient/...,
 * and :8282/nblock/Nblock/...), and through WechatApi for WeChat's https endpoints. A plain
 * com.sun.net.httpserver server on 127.0.0.1; the JVM's http proxy settings route the app's
 * HttpURLConnection to it, so it sees the absolute URI and routes on the path. It keeps in
 * memory what it is sent (StubStore) and answers from that.
 */
public class LockServiceStub {
    private static LockServiceStub current;

    private final HttpServer server;
    final StubStore store = new StubStore();
    private final IlockApi ilock = new IlockApi(this);
    private final NbApi nb = new NbApi(this);
    private final WechatApi wechat = new WechatApi();

    private LockServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lock-service-stub");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts the server and points the JVM's http proxy settings at it. */
    public static synchronized LockServiceStub start() throws IOException {
        LockServiceStub stub = new LockServiceStub();
        stub.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        System.clearProperty("http.nonProxyHosts");
        stub.wechat.start();
        current = stub;
        System.out.println("[lock service] listening on 127.0.0.1:" + stub.port());
        return stub;
    }

    public synchronized void stop() {
        server.stop(0);
        wechat.stop();
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        if (current == this) {
            current = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last SMS code this service sent to the phone, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    // ---- request handling ----

    /** One request: the path, the merged query and form params, and the raw body. */
    static class Req {
        String method;
        String path;
        Map<String, String> p = new HashMap<>();
        byte[] body;
        String contentType;

        String get(String name) {
            String v = p.get(name);
            return v == null || v.equals("null") ? null : v;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        long getLong(String name, long def) {
            try {
                return Long.parseLong(get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        req.body = readAll(ex.getRequestBody());
        parseParams(ex.getRequestURI().getRawQuery(), req.p);
        if (req.contentType == null || req.contentType.startsWith("application/x-www-form-urlencoded")) {
            parseParams(req.text(), req.p);
        }
        byte[] out;
        String type = "application/json;charset=UTF-8";
        int status = 200;
        try {
            Object reply;
            synchronized (store) {
                if (req.path.startsWith("/nblock/")) {
                    reply = nb.handle(req);
                } else {
                    reply = ilock.handle(req);
                }
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "application/octet-stream";
            } else if (reply == null) {
                out = ("no such endpoint: " + req.path).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
                status = 404;
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            status = 500;
        }
        if (status != 200) {
            System.err.println("[lock service] " + req.method + " " + req.path + " " + req.p + " -> " + status);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static void parseParams(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) {
                continue;
            }
            into.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // sent raw, not encoded
        }
    }

    // ---- reply shapes ----

    /** Envelope A: {"data":{...},"error_code":0}. */
    static String a(JsonObject data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("error_code", 0);
        return o.toString();
    }

    static String a(int resultCode) {
        return a(data(resultCode));
    }

    static JsonObject data(int resultCode) {
        JsonObject d = new JsonObject();
        d.addProperty("result_code", resultCode);
        return d;
    }

    /** Envelope B (NB): {"code":200,"msg":...,"data":...}. */
    static String b(int code, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", code == 200 ? "success" : "fail");
        if (data != null) {
            o.add("data", data);
        }
        return o.toString();
    }

    static String b(int code) {
        return b(code, null);
    }

    static JsonArray array() {
        return new JsonArray();
    }
}

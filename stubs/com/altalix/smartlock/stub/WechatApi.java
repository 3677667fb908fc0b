package com.altalix.smartlock.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for WeChat's own https endpoints (https://api.weixin.qq.com/sns/oauth2/access_token,
 * /sns/userinfo, /sns/auth) that RequestBuilder calls. The app's URLs stay as they are: an https
 * proxy (a ServerSocket answering CONNECT api.weixin.qq.com:443) pipes the connection to a local
 * HttpsServer whose certificate (SAN api.weixin.qq.com, valid one day) keytool makes for the run,
 * and the JVM's https defaults (proxy, trust store, default SSLSocketFactory) are pointed at them
 * while the stub runs. The SSLContext is SunJSSE's, whatever provider Robolectric puts first
 * (its Conscrypt, with @ConscryptMode ON, the default).
 * The auth codes are those the WeChat SDK stand-in hands out ("authcode1", ...), each usable once.
 * The phone's WeChat app is signed in as one WeChat user, so every code signs in as that user
 * (the same openid and unionid), and an account bound to it logs straight in again.
 */
class WechatApi {
    private static final String HOST = "api.weixin.qq.com";

    private final File trustStore;
    private final String pass;
    private final SSLContext ssl;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "wechat-stub");
        t.setDaemon(true);
        return t;
    });
    private SSLSocketFactory oldFactory;

    private final Set<String> usedCodes = new HashSet<>();
    /** access_token -> openid. */
    private final Map<String, String> tokens = new HashMap<>();
    /** The WeChat user signed in on the phone: its openid (for this app) and unionid. */
    private static final String OPENID = "wxopenid1", UNIONID = "wxunionid1";

    WechatApi() throws IOException {
        File dir = Files.createTempDirectory("wechat-stub").toFile();
        File keyStore = new File(dir, "key.p12");
        trustStore = new File(dir, "trust.p12");
        dir.deleteOnExit();
        trustStore.deleteOnExit();
        pass = Long.toHexString(System.nanoTime()) + "wx";
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wechat", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String log = new String(LockServiceStub.readAll(p.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool: " + log);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, pass.toCharArray());
            }
            keyStore.delete();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("wechat", keys.getCertificate("wechat"));
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, pass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, pass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trust);
            ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // SunJSSE reads its EC groups once per JVM, through the first EC provider; Robolectric
            // puts Conscrypt first, which fails on the binary curves, so they are read without it.
            Provider first = Security.getProviders()[0];
            boolean conscrypt = first.getName().equals("Conscrypt");
            if (conscrypt) {
                Security.removeProvider(first.getName());
            }
            try {
                ssl.createSSLEngine();
            } finally {
                if (conscrypt) {
                    Security.insertProviderAt(first, 1);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts both servers and points the JVM's https settings at them. */
    void start() {
        server.start();
        pool.execute(this::acceptLoop);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        System.out.println("[wechat] https proxy on 127.0.0.1:" + proxy.getLocalPort());
    }

    void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            // closed already
        }
        pool.shutdownNow();
        if (String.valueOf(proxy.getLocalPort()).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        if (trustStore.getPath().equals(System.getProperty("javax.net.ssl.trustStore"))) {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
        if (oldFactory != null && HttpsURLConnection.getDefaultSSLSocketFactory() != oldFactory) {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        }
    }

    // ---- the https proxy ----

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (Exception e) {
                return; // closed, or the pool is shut down
            }
        }
    }

    /** "CONNECT api.weixin.qq.com:443 HTTP/1.1": pipes the bytes to the HttpsServer. */
    private void tunnel(Socket c) {
        try (Socket client = c; Socket up = new Socket()) {
            String[] line = readHead(client.getInputStream()).split(" ");
            OutputStream out = client.getOutputStream();
            if (line.length < 2 || !line[0].equals("CONNECT") || !line[1].equalsIgnoreCase(HOST + ":443")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            up.connect(server.getAddress());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> pipe(up, client));
            pipe(client, up);
        } catch (Exception e) {
            // the client or the server went away
        }
    }

    /** The proxy request's head, up to the blank line, read byte by byte (TLS follows it). */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    // ---- the endpoints ----

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        LockServiceStub.parseParams(ex.getRequestURI().getRawQuery(), p);
        LockServiceStub.parseParams(new String(LockServiceStub.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        JsonObject reply;
        synchronized (this) {
            reply = answer(ex.getRequestURI().getPath(), p);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; encoding=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JsonObject answer(String path, Map<String, String> p) {
        String token = p.get("access_token");
        String openid = token == null ? null : tokens.get(token);
        boolean known = openid != null && (p.get("openid") == null || openid.equals(p.get("openid")));
        if (path.equals("/sns/oauth2/access_token")) {
            String code = p.get("code");
            if (code == null || !code.matches("authcode\\d+") || !usedCodes.add(code)) {
                return error(40029, "invalid code");
            }
            String n = code.substring("authcode".length());
            token = "wxaccesstoken" + n;
            tokens.put(token, OPENID);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("expires_in", 7200);
            o.addProperty("refresh_token", "wxrefreshtoken" + n);
            o.addProperty("openid", OPENID);
            o.addProperty("scope", "snsapi_userinfo");
            o.addProperty("unionid", UNIONID);
            return o;
        } else if (path.equals("/sns/userinfo")) {
            if (!known) {
                return error(40001, "invalid credential, access_token is invalid or not latest");
            }
            JsonObject o = new JsonObject();
            o.addProperty("openid", openid);
            o.addProperty("nickname", "WeChat user");
            o.addProperty("sex", 1);
            o.addProperty("language", "zh_CN");
            o.addProperty("city", "Shenzhen");
            o.addProperty("province", "Guangdong");
            o.addProperty("country", "CN");
            o.addProperty("headimgurl", "http://www.lockservice.example/fileclient/pic/" + openid + ".jpg");
            o.add("privilege", new JsonArray());
            o.addProperty("unionid", UNIONID);
            return o;
        } else if (path.equals("/sns/auth")) {
            return known ? error(0, "ok") : error(40003, "invalid openid");
        }
        return error(40066, "invalid url");
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        return o;
    }
}

package com.altalix.smartlock.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the requests that RequestBuilder builds and returns the reply body, or "" when the
 * request fails. Called from worker threads.
 */
public class HttpClient {
    private static final int TIMEOUT = 15000;
    private static final String BOUNDARY = "----smartlockboundary";

    /** Posts the query ("k=v&k=v", built as is) as a form body. */
    public static String post(String url, String query) {
        return send(url, null, "application/x-www-form-urlencoded; charset=utf-8", query.getBytes(StandardCharsets.UTF_8));
    }

    /** Query on the URL, the JSON text as the body. */
    public static String postWithBody(String url, String query, String json) {
        return send(url, query, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Query on the URL, the free text as the body. */
    public static String postWithContent(String url, String query, String content) {
        return send(url, query, "text/plain; charset=utf-8", String.valueOf(content).getBytes(StandardCharsets.UTF_8));
    }

    /** Query on the URL, the bitmap as a JPEG part "file" named uid.jpg of a multipart body. */
    public static String uploadBitmap(String uid, String url, String query, Bitmap bitmap) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String head = "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + uid + ".jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, body);
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(url, query, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Posts body to pathUrl; a query given here goes on the URL as built (buildQuery escapes its values). */
    private static String send(String pathUrl, String query, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(pathUrl);
            if (query != null) {
                url = new URL(pathUrl + "?" + query);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

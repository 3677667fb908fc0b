/*
 * Downloads a URL to a file through a single HttpURLConnection that is kept in a static field, so
 * disconnect can abort it from another thread. The cancelled flag stops the copy loop between
 * reads. While copying, download reports the expected and received byte counts to onProgress. It
 * calls onComplete only if the copy was not cancelled, and it closes the file, the stream and the
 * connection on every path.
 */
package com.altalix.smartlock.network;

import com.altalix.smartlock.callback.NoOpCallback;
import com.altalix.smartlock.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    /**
     * Only one download can be tracked at a time; a second download replaces this reference.
     */
    public static volatile HttpURLConnection connection = null;
    public static volatile boolean cancelled = false;

    public static void disconnect() {
        // Copied to a local variable so another thread clearing the field cannot cause a null
        // dereference between the check and the call.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
            connection = null;
        }
    }

    public static void download(String pathUrl, String savePath, NoOpCallback onProgress, NoOpCallback onComplete) throws IOException {
        // Resets the flag, so a cancel requested before the call starts is ignored.
        cancelled = false;
        URL url = new URL(pathUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        connection = conn;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = conn.getInputStream();
            File file = FileUtils.getFile(savePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // This is -1 when the server sends no length, and onProgress then receives that as the
            // total.
            long total = conn.getContentLength();
            long lengthOfFile = 0;
            fos = new FileOutputStream(file);
            int BUFFER_SIZE = 10240;
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = is.read(buf)) != -1) {
                // Checked after each read, so at most one more buffer of 10240 bytes is read but
                // not written after a cancel.
                if (cancelled) {
                    break;
                }
                fos.write(buf, 0, len);
                lengthOfFile += len;
                if (onProgress != null) {
                    onProgress.onResult(total, lengthOfFile);
                }
            }
            fos.flush();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } finally {
                    conn.disconnect();
                    connection = null;
                }
            }
        }
        // After a cancel the flag is reset, no completion is reported, and the partly written file
        // is left in place.
        if (!cancelled) {
            if (onComplete != null) {
                onComplete.onComplete();
            }
        } else {
            cancelled = false;
        }
    }
}

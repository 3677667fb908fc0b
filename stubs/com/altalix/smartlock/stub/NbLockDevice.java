package com.altalix.smartlock.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for an NB-IoT lock (a device) and the IoT platform it reports through: each open or
 * alarm the lock reports reaches the lock service as the platform's deviceDataChanged notice
 * (service UpLoad, data {"OpenList":...} or {"Alert":...}), posted over HTTP like any request.
 */
public class NbLockDevice {
    private static final String NOTICE_URL = "http://www.lockservice.example:8282/nblock/Nblock/deviceDataChanged";

    private final String deviceId;

    public NbLockDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    /** An open by key, fingerprint or user {@code number}; {@code way} 1 password, 5 fingerprint, 7 app. */
    public void reportOpen(int number, int way) throws IOException {
        report("{\"OpenList\":\"" + String.format("%09d%d", number, way) + "\"}");
    }

    /** An alarm: 1 low battery, 2 too many wrong passwords, 3 prying, 4 duress, 5 lock reset. */
    public void reportAlarm(int type) throws IOException {
        report("{\"Alert\":\"" + type + "\"}");
    }

    private void report(String data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(NOTICE_URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "deviceId=" + URLEncoder.encode(deviceId, "UTF-8") + "&serviceId=UpLoad&data="
                + URLEncoder.encode(data, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("notice refused: " + c.getResponseCode());
        }
        LockServiceStub.readAll(c.getInputStream());
    }
}

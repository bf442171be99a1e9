/*
 * Reports throwables by building a JSON notice from static settings and posting it on a daemon
 * thread, so the caller never waits on the network and any failure while sending is swallowed.
 * register must run first; until an endpoint is set, notify does nothing. A non-empty URL given to
 * setGzipUrl makes send compress the body and post it there instead of to the endpoint.
 */
package org.brineto.airbrake;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import org.brineto.Logger;

/**
 * Sends error notices (throwable, backtrace and recent log lines) as JSON to an error-report
 * server in the background; notices that can't be sent are dropped silently.
 */
public class AirbrakeNotifier {

    /**
     * Volatile because register and setGzipUrl write these on one thread while the sender thread
     * reads them.
     */
    private static volatile String apiKey;
    private static volatile String endpoint;
    private static volatile String gzipUrl;
    private static volatile String packageName;

    public static void register(Context context, String key, String endpoint) {
        AirbrakeNotifier.packageName = context.getPackageName();
        AirbrakeNotifier.apiKey = key;
        AirbrakeNotifier.endpoint = endpoint;
    }

    public static void setGzipUrl(String url) {
        gzipUrl = url;
    }

    public static void notify(final Throwable t) {
        if (endpoint == null)
            return;
        final List<String> log = Logger.getAndClearLog();
        Thread sender = new Thread(() -> {
            try {
                send(t, log);
            } catch (Throwable ignored) {
            }
        });
        sender.setDaemon(true);
        sender.start();
    }

    private static void send(Throwable t, List<String> log) throws Exception {
        JSONArray backtrace = new JSONArray();
        for (StackTraceElement e : t.getStackTrace())
            backtrace.put(e.toString());
        JSONObject notice = new JSONObject();
        notice.put("api_key", apiKey);
        notice.put("package", packageName);
        notice.put("error_class", t.getClass().getName());
        // String.valueOf turns a null message into the text null, so the notice still has a
        // message key.
        notice.put("message", String.valueOf(t.getMessage()));
        notice.put("backtrace", backtrace);
        notice.put("log", new JSONArray(log));
        byte[] body = notice.toString().getBytes(StandardCharsets.UTF_8);

        // Read once, so the choice to compress and the target URL agree even if setGzipUrl runs in
        // the meantime.
        String gz = gzipUrl;
        boolean zipped = gz != null && !gz.isEmpty();
        if (zipped) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer, which has to happen before buf is copied
            // out.
            try (GZIPOutputStream out = new GZIPOutputStream(buf)) {
                out.write(body);
            }
            body = buf.toByteArray();
        }
        HttpURLConnection c = (HttpURLConnection) new URL(zipped ? gz : endpoint).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (zipped)
            c.setRequestProperty("Content-Encoding", "gzip");
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // Waits for the server's reply; the status code itself is not used.
        c.getResponseCode();
        c.disconnect();
    }
}

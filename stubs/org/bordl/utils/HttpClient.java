// Stand-in for the org.bordl library's HttpClient (not served by any registry): a small working
// replacement with only the members this project calls, handing on to HttpURLConnection.
package org.bordl.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Collects a URL, query parameters, a method and a body. post opens an HttpURLConnection with that
 * method, writes the body only for POST and returns just the status code, disconnecting in every
 * case.
 */
public class HttpClient {

    public enum ConnectionMethod { GET, POST }

    public enum ContentType {
        BINARY("application/octet-stream");

        public final String text;

        ContentType(String text) {
            this.text = text;
        }
    }

    public static class Response {
        private final int code;

        Response(int code) {
            this.code = code;
        }

        public int getResponseCode() {
            return code;
        }
    }

    private final String url;
    private final StringBuilder query = new StringBuilder();
    private ConnectionMethod method = ConnectionMethod.POST;
    private byte[] body = new byte[0];
    private String contentType = ContentType.BINARY.text;

    private HttpClient(String url) {
        this.url = url;
    }

    public static HttpClient connect(String url) {
        return new HttpClient(url);
    }

    public HttpClient method(ConnectionMethod method) {
        this.method = method;
        return this;
    }

    public HttpClient addParameter(String name, String value) {
        query.append(query.length() == 0 ? "" : "&")
                .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    public HttpClient data(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
        return this;
    }

    public Response post() throws IOException {
        String full = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection c = (HttpURLConnection) new URL(full).openConnection();
        try {
            c.setRequestMethod(method.name());
            c.setRequestProperty("Content-Type", contentType);
            if (method == ConnectionMethod.POST) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            return new Response(c.getResponseCode());
        } finally {
            c.disconnect();
        }
    }
}

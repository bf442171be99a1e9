/*
 * Checks what the app sends over HTTP by running a JDK HttpServer that records each request's URI
 * and body in a queue. receive must start the server before the app is started; next waits on the
 * queue while idling the main looper, and stop clears the proxy properties and stops the server
 * after each test. The icon test routes the app's HTTP through the server as a proxy on a free
 * port, while the notice test listens on the port of the gzip URL resource.
 */
package org.brineto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the app posts: the generated icons (J16) and error notices (J17).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportTest {

    private HttpServer server;
    /**
     * Each request as its URI and its body, unzipped when it came gzip-compressed.
     */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

    private void receive(int port) throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // Gzip bodies are unwrapped here, so they reach the queue as plain bytes.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            received.add(new Object[]{exchange.getRequestURI().toString(), in.readAllBytes()});
            // Status 201 with length -1 sends no response body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
    }

    private Object[] next() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // Idling the main looper each round lets work the app posts to it go on while the test
            // waits; 300 rounds of 100 ms allow about 30 s.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] request = received.poll(100, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        return null;
    }

    @After
    public void stop() {
        // Proxy settings are JVM-wide system properties, so they are cleared for later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void generatedIconsArePostedAsOneZip() throws Exception {
        receive(0);
        // With the server as HTTP proxy, requests to any host arrive here and carry the absolute
        // URL as their URI.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        BrineTo activity = Ui.start();
        Generate.graph(activity, Ui.workspace());
        Object[] request = next();
        assertNotNull(request);
        assertEquals("http://buffer.example/buffer/?name=icons.zip", request[0]);
        List<String> names = new ArrayList<>();
        List<Bitmap> icons = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) request[1]))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                byte[] png = zip.readAllBytes();
                icons.add(BitmapFactory.decodeByteArray(png, 0, png.length));
            }
        }
        // The zip holds three PNG entries in this order, each 256 px square and showing graph and
        // mark colours, with no icon the same as the one after it.
        assertEquals(List.of("zeros.png", "min.png", "max.png"), names);
        int graph = activity.getResources().getColor(R.color.graph_1);
        int marks = activity.getResources().getColor(R.color.traceLabels);
        for (Bitmap icon : icons) {
            assertEquals(256, icon.getWidth());
            assertEquals(256, icon.getHeight());
            assertTrue(Ui.count(icon, graph) > 200);
            assertTrue(Ui.count(icon, marks) > 100);
        }
        assertTrue(!icons.get(0).sameAs(icons.get(1)) && !icons.get(1).sameAs(icons.get(2)));
    }

    @Test
    public void loggedThrowablesArePostedWithTheRecentLogLines() throws Exception {
        URL gzip = new URL(RuntimeEnvironment.getApplication().getString(R.string.errbit_gzip));
        receive(gzip.getPort());
        BrineTo activity = Ui.start();
        // The test expects this tap to log an ArrayIndexOutOfBoundsException whose top frame is in
        // BrineTo.showMyKeyboard.
        Ui.tap(Ui.line(0));
        JSONObject notice = notice("testing keyboard");
        // Without a proxy the URI is only a path and query, so a host is prefixed to parse it and
        // compare the paths.
        assertEquals(gzip.getPath(), new URL("http://localhost" + notice.getString("uri")).getPath());
        assertEquals(activity.getString(R.string.errbit_key), notice.getString("api_key"));
        assertEquals("java.lang.ArrayIndexOutOfBoundsException", notice.getString("error_class"));
        assertTrue(notice.getJSONArray("backtrace").getString(0).contains("BrineTo.showMyKeyboard"));
        // q is unknown, so the line logs that it can not be evaluated.
        Ui.type(activity, "q+1");
        notice = notice("can not evaluate: q+1");
        assertTrue(notice.getJSONArray("backtrace").length() > 0);
    }

    /**
     * The next notice that reached the receiver with the given text among its log lines.
     */
    private JSONObject notice(String logged) throws Exception {
        // Notices without the text among their log lines are skipped; the URI is added to the one
        // returned, and the test fails once next gives null.
        for (Object[] request; (request = next()) != null; ) {
            JSONObject notice = new JSONObject(new String((byte[]) request[1], "UTF-8"));
            if (notice.getJSONArray("log").toString().contains(logged)) {
                return notice.put("uri", request[0]);
            }
        }
        throw new AssertionError("no notice with " + logged);
    }
}

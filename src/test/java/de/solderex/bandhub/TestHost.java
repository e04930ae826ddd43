package de.solderex.bandhub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Gerät und BandHub-Server der Tests; BASE zeigt per bandhub.base aus der pom.xml hierher. */
final class TestHost extends ExternalResource {
    static final String COOKIE = "session=test";
    /**
     * Maps each path to {status, body}. It is concurrent because server threads read it while the
     * test writes to it.
     */
    private final Map<String, Object[]> api = new ConcurrentHashMap<>();
    /**
     * Counts every request per path, including ones answered with 404 or 401; tests clear it
     * between runs.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;

    /** JSON mit ' statt "; unbekannte Pfade 404, ohne COOKIE 401 (außer /api/app/version). */
    void answer(String path, int status, String json) {
        api.put(path, new Object[] {status, json.replace('\'', '"')});
    }

    @Override
    protected void before() throws Exception {
        // The backlog argument 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                URI.create(BandHubSyncWorker.BASE).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // A path with no answer set gets 404 with "{}".
            Object[] answer = api.getOrDefault(path, new Object[] {404, "{}"});
            // Without the exact test cookie, every path except the version check gets 401, even
            // paths with an answer set.
            if (!path.equals("/api/app/version")
                    && !COOKIE.equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
                answer = new Object[] {401, "{}"};
            }
            byte[] body = answer[1].toString().getBytes(UTF_8);
            // The Content-Length is the body's UTF-8 byte count, not its character count, so
            // umlauts still fit.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        // Stops the server with no delay, so the next test can bind the port again.
        server.stop(0);
    }

    /** Startet MainActivity wie das Gerät: mit WorkManager und installiertem WebView. */
    static MainActivity launch() {
        // The activity's enqueued work goes to this test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lässt den Main-Looper laufen, bis done gilt (höchstens 10 s). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Idles the looper and checks again every 5 ms; after 10000 ms it fails with
        // "Zeitüberschreitung".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Zeitüberschreitung");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Drives a DeviceStatReporter against a local HTTP server that plays both the domain resolver and
 * the upload endpoint. The resolver option points at the server's /d path, which answers with the
 * server's own address. The upload meant for the keyed host therefore lands on the catch-all
 * handler, which queues the path and body for the test to decrypt and inspect.
 */
package org.egret.egretframeworknative;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import egret.standin.EngineRecord;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import org.egret.android.util.*;
import org.egret.egretframeworknative.DeviceStatReporter.ReportType;
import org.egret.egretframeworknative.engine.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatReporterTest {
    /**
     * A key derived from the url this way is accepted by setReportUrl; the test also checks one
     * that is not.
     */
    static final String URL = "http://stat.invalid/upload.php", KEY = Md5Util.md5(URL + "egret.runtime.randomxxxx");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    /**
     * Filled from the server's threads, hence the concurrent collections; posts lets the test wait
     * for each upload.
     */
    final List<String> resolved = new CopyOnWriteArrayList<>();
    final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/d", ex -> {
            resolved.add(ex.getRequestURI().getQuery());
            // The reply names this server as the resolved host, so the upload is sent here.
            reply(ex, host + ";60");
        });
        server.createContext("/", ex -> {
            posts.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes()));
            reply(ex, "ok");
        });
        server.start();
        GameOptions.getInstance().setStringOption("egret.runtime.resolveUrl", "http://" + host + "/d?dn=");
        EgretContext.create();
        EgretContext.setRootDir(tmp.newFolder("root"));
        EgretContext.putObject("app_context", RuntimeEnvironment.getApplication());
        EgretNativeUI.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // GameOptions is a shared instance, so the option set in setUp is removed to keep it from
        // reaching other tests.
        GameOptions.getInstance().getOptions().remove("egret.runtime.resolveUrl");
        EgretContext.shutdownExecutor();
        EgretContext.dispose();
        server.stop(0);
    }

    // The keyed url, reached through the resolver setting, gets runtime=<RSA, url-safe base64>.
    @Test
    public void reportPostsEncryptedPayloadThroughResolver() throws Exception {
        DeviceStatReporter reporter = new DeviceStatReporter();
        reporter.setReportUrl(URL, "0123456789abcdef0123456789abcdef");
        // A key that does not match the url leaves the default report url in place.
        assertEquals("http://runtime.statistics.egret.com/runtimeStat.php", reporter.reportUrl);
        reporter.setReportUrl(URL, KEY);
        // Cleared after the setup calls so the uploadDate check reads the call made by
        // collectDeviceInfo.
        EngineRecord.clear();
        reporter.collectDeviceInfo(RuntimeEnvironment.getApplication(), "g1");
        // No SIM: the daily launch report still goes out, with imsi "0".
        assertEquals("0", EngineRecord.calls("uploadDate").get(0).arg(1));
        reporter.report(ReportType.DEVICE);
        String post = posts.poll(10, TimeUnit.SECONDS);
        // Only the host of the keyed url is sent to the resolver.
        assertEquals(List.of("dn=stat.invalid"), resolved);
        assertTrue(post, post.matches("/upload.php runtime=[A-Za-z0-9_-]+=*"));
        int plain = reporter.getPayloadString().getBytes("UTF-8").length;
        // The payload is cut into 117-byte pieces, each becoming a 128-byte RSA block, so a
        // 300-byte payload gives 3 blocks and 384 bytes. substring(20) drops "/upload.php
        // runtime=", which is 20 characters.
        assertEquals((plain + 116) / 117 * 128, RsaBase64Codec.decodeUrlSafe(post.substring(20)).length);
        JSONObject device = new JSONObject(reporter.getPayloadString()).getJSONObject("device");
        assertEquals(List.of("g1", "mobile"), List.of(device.get("gameId"), device.get("net_type")));
        // A device report carries no log, unlike the error and verbose reports below.
        assertFalse(reporter.getPayloadString().contains("\"log\""));

        EgretContext.error("test", "line for the log");
        for (ReportType type : new ReportType[]{ReportType.ERROR, ReportType.VERBOSE}) {
            DeviceStatReporter withLog = new DeviceStatReporter();
            withLog.setReportUrl(URL, KEY);
            withLog.report(type);
            assertNotNull(type + " not posted", posts.poll(10, TimeUnit.SECONDS));
            String log = new JSONObject(withLog.getPayloadString()).getString("log");
            assertTrue(log, log.contains("test:line for the log"));
        }
    }

    /**
     * Content length uses the string length, which equals the byte count for the ASCII replies
     * sent here.
     */
    private static void reply(HttpExchange ex, String text) throws java.io.IOException {
        ex.sendResponseHeaders(200, text.length());
        ex.getResponseBody().write(text.getBytes());
        ex.close();
    }
}

/*
 * Runs the network JniShell calls against a local HttpServer and checks the engine callbacks that
 * EngineRecord collects. setUp starts the server with handlers that count hits per path. It puts a
 * fresh TaskExecutor and NetContext into a new EgretContext, and tearDown disposes of them. The
 * /slow handler sends half a body and then blocks on the release latch, so a test can inspect a
 * download while it is still running. Callbacks arrive from other threads, so each assertion first
 * polls with await until the expected call appears.
 */
package org.egret.runtime.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import egret.standin.EngineRecord;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.egret.android.util.Md5Util;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.runtime.executor.TaskExecutor;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetJniShellTest {
    /**
     * The string is 16 characters repeated 1000 times, so the body is 16000 bytes. That is more
     * than the 8192 bytes /slow sends before it blocks.
     */
    static final byte[] FILE = "0123456789abcdef".repeat(1000).getBytes();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    String base;
    TaskExecutor executor = new TaskExecutor();
    NetContext net = new NetContext();
    /**
     * Handlers run on several pool threads, so the counts are kept in a concurrent map and updated
     * with an atomic merge.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The latch holds back the second part of the /slow body. tearDown also counts it down, so no
     * handler stays blocked.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        EngineRecord.clear();
        // Port 0 lets the system choose a free port. base is built from the port the server
        // actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, the server runs every handler on its own dispatcher thread. A /slow
        // handler waiting on the latch would then hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        handle("/file", ex -> reply(ex, 200, FILE));
        // The 404 still carries the full body, so a client can only detect the failure from the
        // status code.
        handle("/missing", ex -> reply(ex, 404, FILE));
        handle("/echo", ex -> {
            ex.getResponseHeaders().add("X-Reply", "r1");
            // The reply is the method, the X-Test header and the request body, joined by spaces. A
            // GET with X-Test abc and no body gives "GET abc ", with a trailing space.
            reply(ex, 200, (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(ex.getRequestBody().readAllBytes())).getBytes());
        });
        handle("/slow", ex -> {
            // The header declares the full 16000 bytes, so the client sees the body as unfinished
            // until the rest is written.
            ex.sendResponseHeaders(200, FILE.length);
            ex.getResponseBody().write(FILE, 0, 8192);
            ex.getResponseBody().flush();
            try {
                // The wait ends after 5 s even without a countDown, and the rest of the body is
                // then written anyway.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.getResponseBody().write(FILE, 8192, FILE.length - 8192);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        EgretContext.create();
        EgretContext.putObject("executor", executor);
        EgretContext.putObject("net_context", net);
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a /slow handler that is still waiting
        // can finish.
        release.countDown();
        executor.shutdown();
        EgretContext.shutdownExecutor();
        EgretContext.dispose();
        server.stop(0);
    }

    // Download to a temp name, then the path; md5 and status errors; joined downloads.
    @Test
    public void downloadReportsAndJoins() throws Exception {
        File dir = tmp.newFolder("dl"), ok = new File(dir, "a"), badMd5 = new File(dir, "b"), missing = new File(dir, "c");
        // The expected md5 is taken over the body as a String. Because the body is ASCII, that
        // matches the bytes served.
        JniShell.download(1, base + "/file", ok.getPath(), Md5Util.md5(new String(FILE)));
        JniShell.download(2, base + "/file", badMd5.getPath(), "00000000000000000000000000000000");
        JniShell.download(3, base + "/missing", missing.getPath(), "");
        // downloadCallback carries (status, id), so the id is at index 1. Status 0 is expected for
        // success and 1 for both the md5 mismatch and the 404.
        assertEquals(List.of(0, 1), args(await("downloadCallback", 1, 1)));
        assertEquals(List.of(1, 2), args(await("downloadCallback", 2, 1)));
        assertEquals(List.of(1, 3), args(await("downloadCallback", 3, 1)));
        assertArrayEquals(FILE, Files.readAllBytes(ok.toPath()));
        assertFalse(badMd5.exists() || missing.exists());
        // Only the successful file is left, so neither failed download leaves a temporary file in
        // the folder.
        assertEquals("failed downloads leave no temp file", List.of("a"), List.of(dir.list()));
        EngineRecord.Call last = null;
        // This keeps the last progressCallback for id 1, whose id is at index 2. It is expected to
        // report 16000 and 16000.
        for (EngineRecord.Call c : EngineRecord.calls("progressCallback")) if (c.arg(2).equals(1)) last = c;
        assertEquals(List.of(FILE.length, FILE.length, 1), args(last));

        File joinDir = tmp.newFolder("join"), joined = new File(joinDir, "d");
        // Both downloads use the same url and the same target path, with no md5 to check.
        for (int id = 4; id <= 5; id++) JniShell.download(id, base + "/slow", joined.getPath(), null);
        // Two progress callbacks for id 4 show that data has arrived while the latch still holds
        // back the rest.
        await("progressCallback", 4, 2);
        assertFalse("path written before the end", joined.exists());
        // A single file in the folder shows the two downloads share one temporary file.
        assertEquals(1, joinDir.list().length);
        release.countDown();
        for (int id = 4; id <= 5; id++) assertEquals(List.of(0, id), args(await("downloadCallback", id, 1)));
        // One hit means the second download joined the first and sent no request of its own.
        assertEquals(1, (int) hits.get("/slow"));
        assertArrayEquals(FILE, Files.readAllBytes(joined.toPath()));
        assertEquals(List.of("d"), List.of(joinDir.list()));
        // The ended request has left the registry: the same url and path download again.
        JniShell.download(6, base + "/slow", joined.getPath(), null);
        assertEquals(List.of(0, 6), args(await("downloadCallback", 6, 1)));
        assertEquals(2, (int) hits.get("/slow"));
    }

    // GET and POST with headers; text, binary, header and failure callbacks.
    @Test
    public void requestReachesItsCallbacks() throws Exception {
        // Headers are passed as a JSON object string. The GET sends no body.
        JniShell.request(10, base + "/echo", "{\"X-Test\":\"abc\"}", "GET", null);
        // The method is given in lower case and the echo shows it arriving as POST. With the extra
        // true argument, the result comes back through requestBinaryCallback as raw bytes.
        JniShell.request(11, base + "/echo", "{\"X-Test\":\"def\"}", "post", "hi".getBytes(), true);
        JniShell.request(12, base + "/missing", "", "GET", null);
        assertEquals(List.of(10, 0, "GET abc "), args(await("requestCallback", 10, 0)));
        // The header map arrives as a JSON string. It is lowercased because the server may change
        // the case of header names.
        String headers = ((String) await("responseHeaderCallback", 10, 0).arg(1)).toLowerCase();
        assertTrue(headers, headers.contains("\"x-reply\":\"r1\""));
        EngineRecord.Call bin = await("requestBinaryCallback", 11, 0);
        assertEquals(List.of(11, 0), List.of(bin.arg(0), bin.arg(1)));
        assertEquals("POST def hi", new String((byte[]) bin.arg(2)));
        EngineRecord.Call fail = await("requestCallback", 12, 0);
        // A failure reports status 1, and the message contains the HTTP code.
        assertTrue(fail.arg(1).equals(1) && ((String) fail.arg(2)).contains("404"));
        // Only request 11 asked for binary, so exactly one binary callback is expected.
        assertEquals(1, EngineRecord.calls("requestBinaryCallback").size());
    }

    // No probe while the timeout is -1; after the engine sets it, the status decides.
    @Test
    public void isAccessibleProbesAfterLoaderTimeout() throws Exception {
        assertTrue(JniShell.isAccessible(base + "/missing"));
        // No hit was recorded for /missing, so the true result above came without any request.
        assertNull(hits.get("/missing"));
        new EgretGameEngine().game_engine_set_loader_timeout(3000);
        // The engine setter is expected to store the timeout in the NetContext that setUp placed
        // in the context.
        assertEquals(3000, net.timeout);
        assertTrue(JniShell.isAccessible(base + "/file"));
        assertFalse(JniShell.isAccessible(base + "/missing"));
    }

    // The TLS context is installed once.
    @Test
    public void installTrustAllOnce() throws Exception {
        // The current default factory is saved so the finally block can put it back. Otherwise
        // later tests in the same JVM would use the replaced one.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            SslUtil.installTrustAll();
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            assertNotSame(before, factory);
            SslUtil.installTrustAll();
            // The same instance after a second call shows nothing was installed again.
            assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }

    private void handle(String path, HttpHandler h) {
        server.createContext(path, ex -> {
            // Each request is counted before its handler runs, including requests whose handler
            // then blocks.
            hits.merge(path, 1, Integer::sum);
            h.handle(ex);
        });
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        // The length is declared before writing, and close ends the exchange.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static List<Object> args(EngineRecord.Call c) {
        // Arrays.asList gives a List view of the args, so it compares equal to List.of with the
        // same boxed values.
        return Arrays.asList(c.args);
    }

    // The first call of method whose argument idIndex is id, waiting up to 10 s.
    private static EngineRecord.Call await(String method, int id, int idIndex) throws InterruptedException {
        // This polls every 20 ms for up to 10 s. Each pass reads a fresh copy of the record.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The id is boxed to Integer before equals, so it matches only Integer arguments.
            for (EngineRecord.Call c : EngineRecord.calls(method)) if (c.arg(idIndex).equals(id)) return c;
        }
        throw new AssertionError("no " + method + " for " + id + " in " + EngineRecord.calls());
    }
}

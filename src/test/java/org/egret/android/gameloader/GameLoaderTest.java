/*
 * Robolectric tests that drive the game loader end to end through JniShell against a local
 * HttpServer. setUp builds a zip holding main.js and a 30000-byte random payload, serves whatever
 * is in the files map and counts hits per path. Each test starts the engine with a LoadingView
 * whose three callbacks record progress, success and error. Tests wait with until and check native
 * calls through EngineRecord. tearDown stops the engine and the server and restores the static
 * settings the tests change.
 */
package org.egret.android.gameloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import egret.standin.EngineRecord;

import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.runtime.net.HttpRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLoaderTest {

    /** The app's loading view as the engine sees it: the three methods it looks up by name. */
    public static class LoadingView extends View {
        /**
         * A copy-on-write list lets the test thread iterate progress while engine callbacks append
         * to it, and success and error are volatile for the same cross-thread reads.
         */
        final List<Float> progress = new CopyOnWriteArrayList<>();
        volatile int success;
        volatile int error;

        public LoadingView(Context context) {
            super(context);
        }

        public void onGameZipUpdateProgress(float p) {
            progress.add(p);
        }

        public void onGameZipUpdateSuccess() {
            success++;
        }

        public void onGameZipUpdateError() {
            error++;
        }
    }

    /**
     * Response bodies keyed by request path; a path with no entry is answered with 404 and no
     * body.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Server hits per path, used to prove whether a download, retry or cached skip actually
     * reached the server.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String host;
    private File root;
    private EgretGameEngine engine;
    private LoadingView view;
    /**
     * Saved here and restored in tearDown, so a default handler installed during one test does not
     * carry into the next.
     */
    private Thread.UncaughtExceptionHandler handler;
    private byte[] zip;
    private byte[] payload;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // These statics are shared by all tests, so each test starts from maxRetries 0, 30 s
        // loader and 30000 ms HTTP timeouts and progress 0. tearDown resets them the same way.
        GameLoader.maxRetries = 0;
        GameLoader.timeoutSeconds = 30;
        GameLoader.progress = 0f;
        HttpRequest.timeoutMillis = 30000;
        EngineRecord.clear();
        root = Files.createTempDirectory("loader").toFile();
        payload = new byte[30000];
        // Seed 1 gives the same bytes every run, and random data barely compresses, so the zip
        // stays about 30 KB.
        new Random(1).nextBytes(payload);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("main.js"));
            out.write("console.log(1);".getBytes());
            out.putNextEntry(new ZipEntry("res/a.bin"));
            out.write(payload);
        }
        zip = bytes.toByteArray();
        files.put("/game.zip", zip);
        // Port 0 lets the OS pick a free port; host is built from the bound port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int n = hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            // Paths starting with /slow wait 3000 ms before answering, longer than the 1 s timeout
            // the timeout test sets.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
            // A /flaky path gets a 404 on its first hit only, so the first download fails and the
            // retry succeeds.
            byte[] body = path.startsWith("/flaky") && n == 1 ? null : files.get(path);
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        // A cached pool keeps a sleeping /slow handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Null when a test failed before start created the engine.
        if (engine != null) {
            engine.game_engine_onStop();
            engine.game_engine_destory();
        }
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        GameLoader.maxRetries = 0;
        GameLoader.timeoutSeconds = 30;
        GameLoader.progress = 0f;
        HttpRequest.timeoutMillis = 30000;
    }

    /** Starts the runtime as an app does, with the loading view registered; options in pairs. */
    private void start(float ratio, Object... options) {
        // Options alternate key and value, so start(0f, "k", 300) puts k → 300. The root option
        // always points at the temp dir, and the loading view is registered only after the engine
        // view is the content view.
        engine = new EgretGameEngine();
        HashMap<String, Object> map = new HashMap<>();
        map.put("egret.runtime.egretRoot", root.getPath());
        for (int i = 0; i < options.length; i += 2) {
            map.put((String) options[i], options[i + 1]);
        }
        engine.game_engine_set_options(map);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine.game_engine_init(activity);
        activity.setContentView(engine.game_engine_get_view());
        view = new LoadingView(activity);
        engine.game_engine_set_loading_view(view, ratio);
    }

    /**
     * Polls every 20 ms for up to 10000 ms. Each round first idles the main looper so work posted
     * to the main thread runs before the check.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private String dir(String name) {
        return new File(root, name).getPath();
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Config bodies are URL-encoded JSON; for example {"a":1} is served as %7B%22a%22%3A1%7D.
     */
    private static byte[] config(String json) throws Exception {
        return URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8);
    }

    private int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    private int calls(String method) {
        return EngineRecord.calls(method).size();
    }

    /**
     * Waits up to 10000 ms for count recorded calls, asserts exactly that many and returns the
     * last one's arguments; await(m, 2) yields the second call's args.
     */
    private Object[] await(String method, int count) throws InterruptedException {
        List<EngineRecord.Call> calls = EngineRecord.await(method, count, 10000);
        assertEquals(method, count, calls.size());
        return calls.get(count - 1).args;
    }

    private void assertGameUnzipped(String zipRoot) throws Exception {
        assertEquals("console.log(1);", text(new File(zipRoot, "main.js")));
        assertTrue(java.util.Arrays.equals(payload, Files.readAllBytes(new File(zipRoot, "res/a.bin").toPath())));
    }

    @Test
    public void downloadZipShowsProgressUnzipsAndSkipsKnownVersion() throws Exception {
        start(0f);
        String url = host + "/game.zip";
        String zipRoot = dir("game");
        JniShell.download(url, zipRoot);
        until(() -> view.success + view.error > 0);
        assertEquals(0, view.error);
        assertNotNull(view.getParent());
        await("nativeOnDownloadGameZipSuccess", 1);
        List<Float> p = view.progress;
        float last = 0f;
        for (float f : p) {
            // Progress must never go down.
            assertTrue(p.toString(), f >= last);
            last = f;
        }
        // Progress must start below 80, hit exactly 80 and show some value strictly between 80 and
        // 100 before ending at 100.
        assertTrue(p.toString(), p.get(0) < 80f && p.contains(80f) && p.stream().anyMatch(f -> f > 80f && f < 100f));
        assertEquals(100f, last, 0.001f);
        assertGameUnzipped(zipRoot);
        // The version file holds the zip url; together with main.js and res it makes exactly 3
        // entries in the root.
        assertEquals(url, text(new File(zipRoot, "game_code_version")));
        assertEquals(3, new File(zipRoot).list().length);

        // Repeating the same url into the same root must succeed with no second server hit.
        JniShell.download(url, zipRoot);
        until(() -> view.success == 2);
        await("nativeOnDownloadGameZipSuccess", 2);
        assertEquals(1, hits("/game.zip"));

        // A 404 must report failure without raising the success count.
        JniShell.download(host + "/missing.zip", dir("missing"));
        until(() -> view.error == 1);
        await("nativeOnDownloadGameZipFailed", 1);
        assertEquals(2, view.success);
    }

    /**
     * The key is the 16-byte MD5 of the password, so this is AES-128. "AES" alone takes the
     * provider's default mode and padding.
     */
    private static byte[] encrypt(byte[] data, String password) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes());
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    @Test
    public void encryptedZipIsDecryptedWithTheEncodedPasswordAndAWrongOneFails() throws Exception {
        start(0f, "egret.runtime.password", "s3cret");
        files.put("/enc.zip", encrypt(zip, "s3cret"));
        String zipRoot = dir("enc");
        JniShell.download(host + "/enc.zip", zipRoot);
        until(() -> view.success + view.error > 0);
        assertEquals(0, view.error);
        // A recorded encode call must carry the plain password as its first argument.
        assertTrue(EngineRecord.calls("encode").stream().anyMatch(c -> "s3cret".equals(c.arg(0))));
        assertGameUnzipped(zipRoot);

        // The changed option applies to the next download; with the wrong password it fails and
        // nothing is extracted.
        GameOptions.getInstance().setOption("egret.runtime.password", "wrong");
        JniShell.download(host + "/enc.zip", dir("enc2"));
        until(() -> view.error == 1);
        await("nativeOnDownloadGameZipFailed", 1);
        assertFalse(new File(dir("enc2"), "main.js").exists());
    }

    @Test
    public void configIsAppliedRetriedAndRejectedWithoutCodeUrl() throws Exception {
        start(0f);
        files.put("/cfg", config("{\"code_url\":\"" + host + "/game.zip\",\"update_url\":\"http://u/\","
                + "\"password\":\"pw\",\"customParams\":{\"customLoading\":\"1\",\"k\":\"v\"}}"));
        JniShell.download(host + "/cfg", dir("cfg"));
        await("nativeStartGameWithUpdatedUrl", 1);
        Object[] urls = await("setGameUpdateUrl", 1);
        assertEquals(host + "/game.zip", urls[0]);
        assertEquals("http://u/", urls[1]);
        GameOptions options = GameOptions.getInstance();
        // Both the password and every customParams entry must land in GameOptions.
        assertEquals("pw", options.getStringOption("egret.runtime.password"));
        assertEquals("v", options.getStringOption("k"));
        // custom loading, switched on by the config, now takes the script's progress
        PluginHelper.getInfoFromJS("{\"functionName\":\"customLoadingFlag\",\"value\":\"{\\\"current\\\":1,\\\"total\\\":2}\"}");
        until(() -> view.progress.contains(75f));

        // Only 2 may take effect: 3 hits means one try plus two retries, so 11 and -1 must be
        // ignored.
        engine.game_engine_set_httpRequest_retry_times(2);
        engine.game_engine_set_httpRequest_retry_times(11);
        engine.game_engine_set_httpRequest_retry_times(-1);
        JniShell.download(host + "/nocfg", dir("cfg"));
        until(() -> view.error == 1);
        assertEquals(3, hits("/nocfg"));
        await("nativeOnDownloadGameZipFailed", 1);

        // A config that downloads fine but lacks code_url is fetched once and fails. It sends
        // nothing new to setGameUpdateUrl or nativeStartGameWithUpdatedUrl.
        files.put("/nocode", config("{\"update_url\":\"http://u/\"}"));
        JniShell.download(host + "/nocode", dir("cfg"));
        until(() -> view.error == 2);
        assertEquals(1, hits("/nocode"));
        assertEquals(1, calls("setGameUpdateUrl"));
        assertEquals(1, calls("nativeStartGameWithUpdatedUrl"));

        // without an update url the code url still reaches the engine
        files.put("/noupdate", config("{\"code_url\":\"" + host + "/game.zip\"}"));
        JniShell.download(host + "/noupdate", dir("cfg"));
        assertEquals("", await("setGameUpdateUrl", 2)[1]);
    }

    @Test
    public void versionCheckComparesZipUrlOrConfigCodeUrl() throws Exception {
        start(0f);
        String url = host + "/game.zip";
        JniShell.download(url, dir("v"));
        until(() -> view.success == 1);
        // For the installed url the result is false, and r[1] echoes the first argument, 3.
        JniShell.isGameVersionEquals(3, url);
        Object[] r = await("setCheckGameUpdateResult", 1);
        assertEquals(false, r[0]);
        assertEquals(3, r[1]);
        // Any other url, query included, gives true.
        JniShell.isGameVersionEquals(3, host + "/v2.zip?x=1");
        assertEquals(true, await("setCheckGameUpdateResult", 2)[0]);

        // Config urls are judged by their code_url, so /same gives false and /newer gives true.
        files.put("/same", config("{\"code_url\":\"" + url + "\"}"));
        files.put("/newer", config("{\"code_url\":\"" + host + "/v2.zip\"}"));
        JniShell.isGameVersionEquals(2, host + "/same");
        r = await("setCheckGameUpdateResult", 3);
        assertEquals(false, r[0]);
        assertEquals(2, r[1]);
        JniShell.isGameVersionEquals(2, host + "/newer");
        assertEquals(true, await("setCheckGameUpdateResult", 4)[0]);
        // An unreachable config also gives true.
        JniShell.isGameVersionEquals(2, host + "/nowhere");
        assertEquals(true, await("setCheckGameUpdateResult", 5)[0]);
    }

    @Test
    public void unzipExtractsApkAssetOnceForItsVersion() throws Exception {
        start(0f);
        File zipRoot = new File(dir("asset"));
        zipRoot.mkdirs();
        // The version file records the asset name, and the root holds only main.js and that file.
        JniShell.unzip("game_code_1.zip", zipRoot.getPath());
        until(() -> view.success + view.error > 0);
        assertEquals(0, view.error);
        await("nativeOnDownloadGameZipSuccess", 1);
        File main = new File(zipRoot, "main.js");
        assertTrue(main.length() > 0);
        assertEquals("game_code_1.zip", text(new File(zipRoot, "game_code_version")));
        assertEquals(2, zipRoot.list().length);

        // With main.js gone the repeat unzip still reports success without extracting, because the
        // recorded version already matches.
        assertTrue(main.delete());
        JniShell.unzip("game_code_1.zip", zipRoot.getPath());
        until(() -> view.success == 2);
        assertFalse(main.exists());
    }

    @Test
    public void retryRestartsLastDownloadAndStartGameRemovesViewAfterDelay() throws Exception {
        start(0f, "egret.runtime.loadingdelay", 300);
        // The view is not attached after this call.
        JniShell.startFakeLoadingView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());

        files.put("/flaky.zip", zip);
        String zipRoot = dir("retry");
        JniShell.download(host + "/flaky.zip", zipRoot);
        until(() -> view.error == 1);
        // The retry reissues the failed /flaky.zip download, and the second hit gets the zip.
        engine.game_engine_retry_download();
        until(() -> view.success == 1);
        assertEquals(2, hits("/flaky.zip"));
        assertGameUnzipped(zipRoot);

        assertNotNull(view.getParent());
        long started = System.currentTimeMillis();
        // The view must stay at least the 300 ms loadingdelay before startGame removes it.
        JniShell.startGame();
        until(() -> view.getParent() == null);
        assertTrue(System.currentTimeMillis() - started >= 300);
    }

    @Test
    public void fakeLoadingMovesProgressThenRemovesView() throws Exception {
        start(0.5f, "egret.runtime.loadingdelay", 0);
        JniShell.startGame();
        JniShell.startFakeLoadingView();
        until(() -> view.getParent() != null);
        until(() -> view.getParent() == null);
        // Fake loading steps by 8 from 80 and then removes the view, leaving GameLoader.progress
        // at 0.
        assertEquals("[80.0, 88.0, 96.0]", view.progress.toString());
        assertEquals(0f, GameLoader.progress, 0f);
    }

    @Test
    public void customLoadingLeavesTheEndToTheScript() throws Exception {
        start(0f, "customLoading", "true", "egret.runtime.loadingdelay", 0);
        JniShell.download(host + "/game.zip", dir("custom"));
        // With customLoading the download and unzip stop at 50, passing 40 on the way.
        until(() -> calls("nativeOnDownloadGameZipSuccess") == 1 && view.progress.get(view.progress.size() - 1) == 50f);
        assertTrue(view.progress.toString(), view.progress.contains(40f));
        // startGame neither removes the view nor reports success while the script owns the end.
        JniShell.startGame();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getParent());
        assertEquals(0, view.success);

        String message = "{\"functionName\":\"customLoadingFlag\",\"value\":\"{\\\"current\\\":%d,\\\"total\\\":4}\"}";
        // 2 of 4 gives 50 + 50 × 2/4 = 75.
        PluginHelper.getInfoFromJS(String.format(message, 2));
        until(() -> view.progress.contains(75f));
        assertNotNull(view.getParent());
        // 4 of 4 reaches 100, removes the view and counts one success.
        PluginHelper.getInfoFromJS(String.format(message, 4));
        until(() -> view.getParent() == null);
        assertEquals(100f, view.progress.get(view.progress.size() - 1), 0f);
        assertEquals(1, view.success);
    }

    @Test
    public void httpTimeoutAcceptsOneToThirtySecondsForTheConfig() throws Exception {
        start(0f);
        files.put("/slow-cfg", config("{\"code_url\":\"" + host + "/game.zip\"}"));
        // 1 is within 1 to 30 while 0 and 31 are not, so the 1 s limit must survive. /slow-cfg
        // sleeps 3000 ms, so a failure under 2900 ms shows it applied.
        engine.game_engine_set_httpRequest_timeout(1);
        engine.game_engine_set_httpRequest_timeout(0);
        engine.game_engine_set_httpRequest_timeout(31);
        long started = System.currentTimeMillis();
        JniShell.download(host + "/slow-cfg", dir("slow"));
        until(() -> view.error == 1);
        assertTrue(System.currentTimeMillis() - started < 2900);
        await("nativeOnDownloadGameZipFailed", 1);
        // The timed-out config never starts the game.
        assertEquals(0, calls("nativeStartGameWithUpdatedUrl"));
    }
}

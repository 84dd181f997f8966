/*
 * Tests the Nest bridge, which routes "nest" script messages to modules by module and action and
 * posts replies back to "nest". A local HTTP server records each request URI and answers with the
 * body whose key is a prefix of that URI. This lets proxy mode (nest "2") calls to /app/getInfo,
 * /game/9/g1 and /user/placeOrder be scripted. Custom mode answers isSupport from its default
 * modules. HostModule plays a host's registered module. setUp points a fresh NestDelegate at the
 * server and releases Nest; the engine starts with game id g1 and spid 9, which appear in the URLs
 * checked.
 */
package org.egret.runtime.nest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import egret.standin.EngineRecord;
import org.egret.android.util.Md5Util;
import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NestTest {
    private Thread.UncaughtExceptionHandler savedHandler;
    private HttpServer server;
    /**
     * Request URIs in arrival order; written from server threads and read by the test.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Maps a URI prefix to a reply body; the server reads it under the map's own lock.
     */
    private final Map<String, String> replies = new HashMap<>();
    private EgretGameEngine engine;

    /** A host module: each method records its call and answers what the test set. */
    public static class HostModule {
        /**
         * Calls seen, as "name:params" strings; answer, if set, is sent back through the proxy's
         * callback.
         */
        final List<String> got = new ArrayList<>();
        JSONObject answer;

        private void answer(String name, Object p) {
            NestProxy proxy = (NestProxy) p;
            got.add(name + ":" + proxy.key_params);
            // When answer is null, the module records the call but never replies.
            if (answer != null) proxy.invokeCallback(answer);
        }

        public void login(Object p) { answer("login", p); }
        public void pay(Object p) { answer("pay", p); }
        /**
         * Echoes the params back as the reply; the hooks below reuse this.
         */
        public void share(Object p) { ((NestProxy) p).invokeCallback(((NestProxy) p).key_params); }
        public void getFriends(Object p) { share(p); }
        public void openBBS(Object p) { share(p); }
        public void logout(Object p) { share(p); }
        public void isSupport(Object p) { share(p); }
        /**
         * Replies with the app info the proxy holds, which the test sets through setAppInfoParams.
         */
        public void getInfo(Object p) { ((NestProxy) p).invokeCallback(((NestProxy) p).getAppInfo()); }
    }

    @Before
    public void setUp() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            asked.add(uri);
            String body = "";
            synchronized (replies) {
                for (Map.Entry<String, String> e : replies.entrySet()) {
                    // If several prefixes match, the last one found in map order wins; an
                    // unmatched URI gets an empty body with status 200.
                    if (uri.startsWith(e.getKey())) body = e.getValue();
                }
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        // Proxy requests go to the local server; releaseInstance drops any Nest left over from an
        // earlier test.
        NestDelegate.temp_instance = new NestDelegate();
        NestDelegate.temp_instance.API_DOMAIN = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Nest.releaseInstance();
        EngineRecord.clear();
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.game_engine_onStop();
            engine.game_engine_destory();
        }
        server.stop(0);
        Nest.releaseInstance();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * nestMode is the egret.runtime.nest option, "custom" or "2" here; more adds name and value
     * pairs.
     */
    private void start(String nestMode, String... more) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new EgretGameEngine();
        HashMap<String, Object> options = new HashMap<>();
        options.put("egret.runtime.egretRoot", activity.getFilesDir().getAbsolutePath());
        options.put("egret.runtime.nest", nestMode);
        options.put("egret.runtime.gameId", "g1");
        options.put("egret.runtime.spid", "9");
        for (int i = 0; i < more.length; i += 2) options.put(more[i], more[i + 1]);
        engine.game_engine_set_options(options);
        engine.game_engine_init(activity);
        activity.setContentView(engine.game_engine_get_view());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a script message to the runtime as the engine does. */
    private static void send(String value) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("functionName", "nest");
        msg.put("value", value);
        PluginHelper.getInfoFromJS(msg.toString());
        idle();
    }

    private static void send(String module, String action, String param) throws Exception {
        // Builds {"module":m,"action":a,"param":p} with param inserted as raw JSON, or omitted
        // when it is null.
        send("{\"module\":\"" + module + "\",\"action\":\"" + action + "\"" + (param == null ? "" : ",\"param\":" + param) + "}");
    }

    /** Values posted to the script's interface of that name, in order. */
    private static List<String> posts(String functionName) throws Exception {
        idle();
        List<String> out = new ArrayList<>();
        for (EngineRecord.Call c : EngineRecord.calls("postInfoToJS")) {
            JSONObject j = new JSONObject((String) c.arg(0));
            if (j.getString("functionName").equals(functionName)) out.add(j.getString("value"));
        }
        // Unlike the shared harness's posted, this does not clear the record, so counts grow over
        // a test.
        return out;
    }

    /** Waits (bounded) until n values have reached "nest"; returns the last. */
    private static String awaitNest(int n) throws Exception {
        // Polls every 20 ms for up to 10 seconds and asserts exactly n posts, so an extra reply
        // also fails the test.
        long end = System.currentTimeMillis() + 10000;
        List<String> p = posts("nest");
        while (p.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            p = posts("nest");
        }
        assertEquals(n, p.size());
        return p.get(n - 1);
    }

    private static String reply(String action, String module, String data) {
        // The envelope the bridge posts: action, then module, then data as raw JSON.
        return "{\"action\":\"" + action + "\",\"module\":\"" + module + "\",\"data\":" + data + "}";
    }

    @Test
    public void customModeDefaultModulesAnswerIsSupport() throws Exception {
        start("custom");
        send("user", "isSupport", null);
        // The user module reports status "0" with an empty loginType list.
        assertEquals(reply("isSupport", "user", "{\"status\":\"0\",\"loginType\":[]}"), awaitNest(1));
        send("share", "isSupport", "{}");
        assertEquals(reply("isSupport", "share", "{\"status\":\"0\",\"share\":\"0\"}"), awaitNest(2));
        send("iap", "isSupport", null);
        assertEquals(reply("isSupport", "iap", "{\"status\":\"0\",\"pay\":\"0\"}"), awaitNest(3));
        send("app", "isSupport", null);
        assertEquals(reply("isSupport", "app", "{\"status\":\"0\",\"getInfo\":\"0\"}"), awaitNest(4));
        send("social", "isSupport", null);
        assertEquals(reply("isSupport", "social", "{\"status\":\"0\",\"getFriends\":\"0\",\"openBBS\":\"0\"}"), awaitNest(5));

        // An action the module lacks is logged; a broken message or unknown module does nothing.
        send("user", "fly", null);
        // A missing action is logged under the Nest tag with a message containing module.action.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Nest")) logged |= item.msg.contains("user.fly");
        assertTrue(logged);
        send("not json");
        send("{\"module\":\"user\"}");
        send("{\"action\":\"isSupport\"}");
        // Module names are case-sensitive here: "User" posts nothing, as the count of 5 shows.
        Nest.getInstance().callBack("{\"module\":\"User\",\"action\":\"isSupport\"}");
        assertEquals(5, posts("nest").size());
    }

    @Test
    public void proxyCheckLoginDropsUnverifiedAppInfo() throws Exception {
        start("2");
        // A body that does not decode as app info makes checkLogin answer -1.
        replies.put("/app/getInfo", "not-signed-by-the-server");
        send("user", "checkLogin", "{}");
        assertEquals(reply("checkLogin", "user", "{\"result\":\"-1\"}"), awaitNest(1));
        Dialog bar = ShadowDialog.getShownDialogs().get(0);
        // Exactly one getInfo request, carrying spid as egretChanId and the game id as
        // egretGameId.
        assertEquals(List.of("/app/getInfo?egretChanId=9&egretGameId=g1"), asked);
        assertTrue(bar instanceof ProgressDialog);
        // A progress dialog is shown with this title and is closed once the reply has arrived.
        assertEquals("请求登录参数", shadowOf((ProgressDialog) bar).getTitle().toString());
        assertFalse(bar.isShowing());
        assertNull(NestDelegate.temp_instance.getAppInfoParams());

        // A reply that decodes to no app info answers -1 too.
        replies.put("/app/getInfo", "");
        send("user", "checkLogin", "{}");
        assertEquals(reply("checkLogin", "user", "{\"result\":\"-1\"}"), awaitNest(2));
        assertNull(NestDelegate.temp_instance.getAppInfoParams());
    }

    @Test
    public void proxyLoginAsksUserInfoAndKeepsId() throws Exception {
        start("2");
        HostModule user = new HostModule();
        Nest.getInstance().registerPlugin("user", user);

        // A result other than "0" goes straight back.
        user.answer = new JSONObject("{\"result\":\"-3\"}");
        // A result other than "0" is answered without any server request.
        send("user", "login", "{}");
        assertEquals(reply("login", "user", "{\"result\":\"-3\"}"), awaitNest(1));
        assertTrue(asked.isEmpty());

        // The user info reply's data object becomes the login reply, and its id is kept as
        // egretUserId.
        replies.put("/game/9/g1", "{\"data\":{\"id\":\"77\",\"name\":\"n\"}}");
        user.answer = new JSONObject("{\"result\":\"0\",\"token\":\"a b\",\"spLogin\":\"1\",\"userId\":\"u\",\"appKey\":\"k\"}");
        send("user", "login", "{\"x\":1}");
        assertEquals(reply("login", "user", "{\"id\":\"77\",\"name\":\"n\"}"), awaitNest(2));
        // The module receives the script's param unchanged.
        assertEquals("login:{\"x\":1}", user.got.get(1));
        String url = asked.get(0);
        assertTrue(url, url.startsWith("/game/9/g1?"));
        // The token "a b" is form-encoded as a+b.
        assertTrue(url, url.contains("token=a+b") && url.contains("result=0"));
        assertTrue(url, url.matches(".*&eguInfo=[A-Za-z0-9_*=.-]{20,}&runtime=1&sign=.*"));
        // sign is the md5 of "appId=" plus spid, "userId=" plus userId, then appKey, all
        // concatenated: appId=9userId=uk.
        assertTrue(url, url.endsWith("&sign=" + Md5Util.md5("appId=9userId=uk")));
        assertEquals("77", NestDelegate.temp_instance.egretUserId);

        // A reply without data answers 2001 with the error message.
        replies.put("/game/9/g1", "{\"code\":1}");
        // With no userId or appKey, no sign is added; a reply without data answers 2001.
        user.answer = new JSONObject("{\"result\":\"0\"}");
        send("user", "login", null);
        assertEquals(reply("login", "user", "{\"status\":\"2001\",\"result\":\"2001\",\"errorMessage\":\"服务器异常:2001\"}"), awaitNest(3));
        assertFalse(asked.get(1).contains("&sign="));
    }

    @Test
    public void proxyPayPlacesOrderAndHandsItToIap() throws Exception {
        // loginType is passed through into the order URL as loginType=qq.
        start("2", "loginType", "qq", "egret.runtime.coop", "cps");
        HostModule iap = new HostModule();
        iap.answer = new JSONObject("{\"result\":\"0\",\"orderNo\":\"o1\"}");
        Nest.getInstance().registerPlugin("iap", iap);
        // The order uses egretUserId as its id parameter.
        NestDelegate.temp_instance.egretUserId = "77";
        replies.put("/user/placeOrder", "{\"data\":{\"orderNo\":\"o1\"}}");

        send("iap", "pay", "{\"goodsId\":\"g7\",\"ext\":\"e&x=1\"}");
        assertEquals(reply("pay", "iap", "{\"result\":\"0\",\"orderNo\":\"o1\"}"), awaitNest(1));
        // iap receives only the orderNo from the order reply, not the script's param.
        assertEquals(List.of("pay:{\"orderNo\":\"o1\"}"), iap.got);
        // goodsNumber and serverId default to 1; ext is URL-encoded, with & and = becoming %26 and
        // %3D.
        assertTrue(asked.get(0), asked.get(0).matches("/user/placeOrder\\?id=77&appId=g1&goodsId=g7&goodsNumber=1&serverId=1"
                + "&time=\\d+&ext=e%26x%3D1&loginType=qq&runtime=1&open=egret&data=open_g1_9"));

        // A failed order answers -1; pay without param does nothing.
        replies.put("/user/placeOrder", "busy");
        send("iap", "pay", "{\"goodsId\":\"g8\",\"goodsNumber\":\"3\",\"serverId\":\"2\"}");
        assertEquals(reply("pay", "iap", "{\"result\":\"-1\"}"), awaitNest(2));
        assertTrue(asked.get(1), asked.get(1).contains("&goodsId=g8&goodsNumber=3&serverId=2&"));
        // A failed order never reaches iap.
        assertEquals(1, iap.got.size());
        // Pay with no param makes no request and posts nothing; the sleep gives any stray request
        // time to arrive.
        send("iap", "pay", null);
        Thread.sleep(300);
        assertEquals(2, asked.size());
        assertEquals(2, posts("nest").size());
    }

    @Test
    public void proxyHooksReachModulesAndAppInfo() throws Exception {
        start("2");
        HostModule host = new HostModule();
        for (String m : new String[]{"user", "share", "social", "app"}) Nest.getInstance().registerPlugin(m, host);
        // Pairs of module and action; each echoes {"n":i} and becomes reply number i+1.
        String[][] hooks = {{"share", "share"}, {"social", "getFriends"}, {"social", "openBBS"}, {"user", "logout"}, {"user", "isSupport"}};
        for (int i = 0; i < hooks.length; i++) {
            send(hooks[i][0], hooks[i][1], "{\"n\":" + i + "}");
            assertEquals(reply(hooks[i][1], hooks[i][0], "{\"n\":" + i + "}"), awaitNest(i + 1));
        }
        // With a capitalised module name nothing is posted, as the exact count of 6 at the next
        // check shows.
        Nest.getInstance().callBack("{\"module\":\"Share\",\"action\":\"share\"}");

        // App info wrapped in data is unwrapped before being sent; unwrapped info is passed as it
        // is.
        NestDelegate.temp_instance.setAppInfoParams("{\"data\":{\"appUrl\":\"u\"}}");
        send("app", "getInfo", null);
        assertEquals(reply("getInfo", "app", "{\"appUrl\":\"u\"}"), awaitNest(6));
        NestDelegate.temp_instance.setAppInfoParams("{\"appUrl\":\"v\"}");
        send("app", "getInfo", null);
        assertEquals(reply("getInfo", "app", "{\"appUrl\":\"v\"}"), awaitNest(7));

        // Login state changes go to nest_callback, not to nest.
        Nest.getInstance().callLoginStateChange("1");
        assertEquals(List.of("{\"loginState\":\"1\"}"), posts("nest_callback"));
    }
}

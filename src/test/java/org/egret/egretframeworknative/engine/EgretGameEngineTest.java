/*
 * Exercises EgretGameEngine through the calls a host app makes, while EngineRecord logs each
 * native call the engine makes. Each test starts from a fresh activity and a cleared record. It
 * builds an engine whose root lies under the app's files directory, with game id g1 and the
 * game_code_1.zip loader, and tearDown stops and destroys the last engine built. Host implements
 * both listener interfaces and tags calls made on the main thread with @ui. Together with whether
 * idle() was needed, this shows whether a message was posted to the UI thread or delivered
 * directly. Partial has only some of the methods and must be refused.
 */
package org.egret.egretframeworknative.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import egret.standin.EngineRecord;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.EgretCrashHandle;
import org.egret.egretframeworknative.EgretRuntime;
import org.egret.egretframeworknative.EgretRuntimeCollecter;
import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.MyRenderer;
import org.egret.egretframeworknative.egretjni.BitmapTool;
import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine API as a host app drives it, the stand-in recording the engine's side. */
@RunWith(RobolectricTestRunner.class)
public class EgretGameEngineTest {
    /**
     * Saved before each test and restored after, since the crash handling under test installs its
     * own default handler.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    private Activity activity;
    private File root;
    private EgretGameEngine engine;

    /** A host object: records each call with whether it ran on the main thread. */
    public static class Host implements IGameEngineListener, ErrorListener {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());

        void add(String s) {
            // The @ui suffix marks calls made on the main looper's thread.
            log.add(s + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : ""));
        }

        public void callback(String v) { add("callback:" + v); }
        public void callBack(String v) { add("callBack:" + v); }
        public void onEngineExit() { add("exit"); }
        public void onJsError(String t, int c, String x) { add("js:" + t + c + x); }
        public void onGameCrash(String c) { add("crash:" + c); }
        public void onRuntimeError(String a, int b, String c) { add("rt"); }
        public void onUploadTextureStart() { add("start"); }
        public void onUploadTextureProgress(String f, boolean ok, int n, int t) { add(f + ok + n + "/" + t); }
        public void onUploadTextureComplete() { add("complete"); }
    }

    /** Has callBack only, and one method of each listener: rejected as engine, error and texture listener. */
    public static class Partial {
        final List<String> log = new ArrayList<>();
        public void callBack(String v) { log.add(v); }
        public void onJsError(String t, int c, String x) { log.add("js"); }
        public void onUploadTextureStart() { }
    }

    public static class LoadingView extends View {
        final List<String> log = new ArrayList<>();
        public LoadingView(Context c) { super(c); }
        public void onGameZipUpdateProgress(float p) { log.add("p" + p); }
        public void onGameZipUpdateSuccess() { log.add("ok"); }
        public void onGameZipUpdateError() { log.add("err"); }
    }

    @Before
    public void setUp() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        EngineRecord.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new File(activity.getFilesDir(), "egret");
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.game_engine_onStop();
            engine.game_engine_destory();
        }
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * Options come as key and value pairs and are put after the defaults, so they can override
     * them; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private EgretGameEngine newEngine(String... options) {
        engine = new EgretGameEngine();
        HashMap<String, Object> o = new HashMap<>();
        o.put("egret.runtime.egretRoot", root.getAbsolutePath());
        o.put("egret.runtime.gameId", "g1");
        o.put("egret.runtime.loaderUrl", "game_code_1.zip");
        for (int i = 0; i < options.length; i += 2) o.put(options[i], options[i + 1]);
        engine.game_engine_set_options(o);
        return engine;
    }

    private EgretGameEngine start(boolean withView) {
        newEngine().game_engine_init(activity);
        // With withView false the engine's view stays out of the window, which job2 uses to check
        // calls made before the view exists.
        if (withView) activity.setContentView(engine.game_engine_get_view());
        return engine;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void script(String name, String value) throws Exception {
        // Builds the JSON a script message carries, {"functionName": name, "value": value}, and
        // hands it to the entry point for messages from script.
        PluginHelper.getInfoFromJS(new JSONObject().put("functionName", name).put("value", value).toString());
    }

    private static List<String> posted() {
        List<String> out = new ArrayList<>();
        // Each posted message is the first argument of a postInfoToJS call, held as a JSON string.
        for (EngineRecord.Call c : EngineRecord.calls("postInfoToJS")) out.add((String) c.arg(0));
        return out;
    }

    @Test
    public void job1_scriptMessagesReachHostCallbacksOnUiThread() throws Exception {
        start(true);
        Host a = new Host(), c = new Host();
        Partial b = new Partial(), d = new Partial();
        // Four registration routes follow: runtime interface, addCallBack, a map from name to
        // object, and the external interface.
        engine.setRuntimeInterface("a", a);
        engine.addCallBack("b", b);
        HashMap<String, Object> set = new HashMap<>();
        set.put("c", c);
        engine.setRuntimeInterfaceSet(set);
        engine.game_engine_get_externalInterface().addCallBack("d", d);
        for (String k : new String[]{"a", "b", "c", "d"}) script(k, "v" + k);
        // Nothing arrives before idle(), because delivery is posted to the main looper.
        assertTrue(a.log.isEmpty());
        idle();
        // Host has both callback and callBack, but only the lower-case callback receives the
        // value, on the UI thread. Partial, which has only callBack, receives it through that
        // method.
        assertEquals(Arrays.asList("callback:va@ui"), a.log);
        assertEquals(Arrays.asList("vb"), b.log);
        assertEquals(Arrays.asList("callback:vc@ui"), c.log);
        assertEquals(Arrays.asList("vd"), d.log);
    }

    @Test
    public void job1_unknownNamesAndIncompleteMessagesAreDropped() throws Exception {
        start(true);
        Host a = new Host();
        engine.setRuntimeInterface("a", a);
        // A name with no receiver, a message without value, one without functionName, and text
        // that is not JSON all pass without reaching a and without throwing.
        script("nobody", "x");
        PluginHelper.getInfoFromJS("{\"functionName\":\"a\"}");
        PluginHelper.getInfoFromJS("{\"value\":\"x\"}");
        PluginHelper.getInfoFromJS("not json");
        script("a", "ok");
        idle();
        assertEquals(Arrays.asList("callback:ok@ui"), a.log);
    }

    @Test
    public void job2_hostCallsReachScriptOnlyOnceViewExists() throws Exception {
        start(false);
        // Made before the view is in the window, this call is dropped rather than held; the three
        // later ones are all that get posted.
        engine.callEgretInterface("k", "early");
        idle();
        assertTrue(posted().isEmpty());
        activity.setContentView(engine.game_engine_get_view());
        engine.callEgretInterface("k", "1");
        engine.call("k", "2");
        engine.game_engine_get_externalInterface().callEgretInterface("k", "3");
        idle();
        // Each route posts the same JSON shape, in call order: values 1, 2, then 3.
        List<String> p = posted();
        assertEquals(3, p.size());
        for (int i = 0; i < 3; i++) {
            JSONObject j = new JSONObject(p.get(i));
            assertEquals("k", j.getString("functionName"));
            assertEquals(String.valueOf(i + 1), j.getString("value"));
        }
    }

    @Test
    public void job3_exitReachesOnlyAListenerWithOnEngineExit() {
        start(true);
        Host host = new Host();
        engine.game_engine_set_engine_listener((IGameEngineListener) host);
        // Partial lacks onEngineExit, so it is refused and host stays the engine listener.
        engine.game_engine_set_engine_listener(new Partial());
        MyRenderer.exitApp();
        // Exit is posted, so nothing is logged until the looper idles.
        assertTrue(host.log.isEmpty());
        idle();
        assertEquals(Arrays.asList("exit@ui"), host.log);
    }

    @Test
    public void job4_errorsReachACompleteErrorListener() {
        start(true);
        Host host = new Host();
        Partial partial = new Partial();
        engine.game_engine_set_error_listener((ErrorListener) host);
        // Refused because Partial is not a complete error listener, so host remains.
        engine.game_engine_set_error_listener(partial);
        // These calls are logged without idle(), so error callbacks run on the calling thread,
        // which here is the main one.
        EgretGameEngineBase.onJsError("t", 7, "bad");
        EgretCrashHandle.onNativeCrash("boom");
        // A crash drops the listener: later errors reach nobody.
        EgretGameEngineBase.onJsError("t", 8, "late");
        // The crash text is prefixed with "EgretRuntime native error :" and a CRLF before the
        // native message.
        assertEquals(Arrays.asList("js:t7bad@ui", "crash:EgretRuntime native error :\r\n boom@ui"), host.log);
        assertTrue(partial.log.isEmpty());
        // By now the default uncaught handler is an EgretCrashHandle, which is why tearDown
        // restores the saved one.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof EgretCrashHandle);
    }

    @Test
    public void job5_optionsAndDeprecatedInit() {
        engine = new EgretGameEngine();
        HashMap<String, Object> o = new HashMap<>();
        o.put("custom.key", 5);
        engine.game_engine_set_options(o);
        assertEquals(5, engine.game_engine_get_option("custom.key"));
        engine.setLoadFromLocal(false);
        assertNull(engine.game_engine_get_option("egret.runtime.libraryLoaderType"));
        engine.setLoadFromLocal(true);
        // Loading from local sets libraryLoaderType to "0", and not loading leaves it unset.
        assertEquals("0", engine.game_engine_get_option("egret.runtime.libraryLoaderType"));
        engine.game_engine_set_secret_key("pw");
        assertEquals("pw", engine.game_engine_get_option("egret.runtime.password"));
        // The Context cast picks the four-argument overload. It sets the game id and stores the
        // URL as updateUrl.
        engine.game_engine_init((Context) activity, root.getAbsolutePath(), "g9", "http://127.0.0.1/l.zip");
        assertEquals("g9", engine.game_engine_get_option("egret.runtime.gameId"));
        assertEquals("http://127.0.0.1/l.zip", engine.game_engine_get_option("egret.runtime.updateUrl"));
        assertNotNull(engine.game_engine_get_view());
        // Init also stores the activity as app_context in EgretContext.
        assertSame(activity, EgretContext.getObject("app_context"));
    }

    @Test
    public void job5_libraryLoaderType2StopsOnAMissingListedLibrary() throws Exception {
        File libs = new File(activity.getFilesDir(), "libs");
        libs.mkdirs();
        try (FileWriter w = new FileWriter(new File(libs, "egret.json"))) {
            w.write("{\"runtime\":{\"library\":[{\"name\":\"x.js\"},{\"name\":\"liba.so.zip\"}]}}");
        }
        // A "null" sopath counts as unset, so the list in libraryRoot is read: liba.so is missing.
        newEngine("egret.runtime.libraryLoaderType", "2", "egret.runtime.libraryRoot", libs.getPath(),
                "egret.runtime.sopath", "null");
        engine.game_engine_init(activity);
        // A missing listed library stops init before a view is made.
        assertNull(engine.game_engine_get_view());
        // Without libraryRoot, egretRoot (no egret.json there) is read: no list, init stops too.
        newEngine("egret.runtime.libraryLoaderType", "2");
        engine.game_engine_init(activity);
        assertNull(engine.game_engine_get_view());
        // Each newEngine call replaces the engine field, so tearDown stops only the last one.
        newEngine("egret.runtime.libraryLoaderType", "1");
        engine.game_engine_init(activity);
        // With type 1, the same files do not stop init.
        assertNotNull(engine.game_engine_get_view());
    }

    @Test
    public void job6_lifecycleReachesRendererAndStops() throws Exception {
        start(true);
        engine.game_engine_onPause();
        // await waits up to 5 s for one call, because pause reaches native code off the test
        // thread.
        assertEquals(1, EngineRecord.await("nativeOnPause", 1, 5000).size());
        engine.game_engine_onResume();
        MyRenderer renderer = GL2JNIView.instance.getRenderer();
        // Two frames are drawn on the GL thread's queue before the test waits for nativeOnResume.
        GL2JNIView.instance.queueEvent(() -> {
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
        });
        assertEquals(1, EngineRecord.await("nativeOnResume", 1, 5000).size());

        engine.game_engine_onStop();
        // Stopping writes a positive phone_end_time into the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("phone_end_time", -1) > 0);
        assertEquals(1, EngineRecord.await("nativeStopGame", 1, 5000).size());
        engine.callEgretInterface("k", "after stop");
        idle();
        // After stop, host calls no longer reach the script.
        assertTrue(posted().isEmpty());
        engine.game_engine_destory();
        assertNull(EgretContext.getObject("app_context"));
        // Cleared so tearDown does not stop and destroy this engine a second time.
        engine = null;
    }

    @Test
    public void job7_deviceInfoPayloadAndDailyLaunch() throws Exception {
        // A phone with a SIM: without a subscriber id the payload lacks "imsi" and no launch is reported.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460001234");
        start(true);
        JSONObject d = new JSONObject(engine.game_engine_get_device_info()).getJSONObject("device");
        assertEquals("g1", d.getString("gameId"));
        assertEquals(EgretRuntime.getRuntimeVersion(), d.getString("runtime"));
        assertEquals(activity.getPackageName(), d.getString("package"));
        assertEquals(android.os.Build.BRAND, d.getString("brand"));
        for (String k : new String[]{"id", "model", "screen_resolution", "ram", "rom", "check"}) {
            assertFalse(k, d.getString(k).isEmpty());
        }
        // On a first launch, lastStartTime and exIntfc are empty strings.
        assertEquals("", d.getString("lastStartTime"));
        assertEquals("", d.getString("exIntfc"));
        // One launch report has been made by this point.
        assertEquals(1, EngineRecord.calls("uploadDate").size());

        // Same day: no second launch report. Unset game id: "".
        HashMap<String, Object> unset = new HashMap<>();
        // A null gameId is written into the options, so the payload shows "".
        unset.put("egret.runtime.gameId", null);
        engine.game_engine_set_options(unset);
        d = new JSONObject(engine.game_engine_get_device_info()).getJSONObject("device");
        assertEquals("", d.getString("gameId"));
        assertEquals(1, EngineRecord.calls("uploadDate").size());
    }

    @Test
    public void job8_textureUploadNeedsACompleteListener() {
        start(true);
        // Partial and null are both refused with false and no native call.
        assertFalse(engine.game_engine_uploadAllTextures(new Partial()));
        assertFalse(engine.game_engine_uploadAllTextures(null));
        assertTrue(EngineRecord.calls("nativeUploadAllTextures").isEmpty());
        Host host = new Host();
        assertTrue(engine.game_engine_uploadAllTextures(host));
        assertEquals(1, EngineRecord.calls("nativeUploadAllTextures").size());
        // These callbacks are logged on the main thread without idle(), so they run directly on
        // the caller.
        BitmapTool.onUploadTextureStart();
        BitmapTool.onUploadTextureProgress("a.png", true, 1, 2);
        BitmapTool.onUploadTextureComplete();
        assertEquals(Arrays.asList("start@ui", "a.pngtrue1/2@ui", "complete@ui"), host.log);
        engine.game_engine_dumpAllTextures();
        // Dumping textures needs no listener.
        assertEquals(1, EngineRecord.calls("nativeDumpAllTextures").size());
    }

    @Test
    public void job9_reloadReachesEngineAndMovesLoadingView() throws Exception {
        newEngine();
        LoadingView loading = new LoadingView(activity);
        // The loading view is set before init.
        engine.game_engine_set_loading_view(loading);
        engine.game_engine_init(activity);
        View view = engine.game_engine_get_view();
        activity.setContentView(view);
        engine.reLoadGame();
        // Both spellings reach nativeReloadGame, so two calls are awaited.
        engine.reloadGame();
        assertEquals(2, EngineRecord.await("nativeReloadGame", 2, 5000).size());

        EgretRuntimeCollecter.notifyReloadStart();
        idle();
        // Reload start adds the loading view as a child of the engine's view once the looper runs.
        assertSame(view, loading.getParent());
        EgretRuntimeCollecter.notifyReloadProgress(40f);
        EgretRuntimeCollecter.notifyReloadComplete(true);
        idle();
        // Completion removes the loading view again.
        assertNull(loading.getParent());
        // The log holds p1.0 from the reload start, then p40.0 from the progress report.
        assertEquals(Arrays.asList("p1.0", "p40.0"), loading.log);
    }

    @Test
    public void job10_deleteCacheDeletesGameFiles() throws Exception {
        start(true);
        File game = new File(root, "g1/game/main.js");
        game.getParentFile().mkdirs();
        assertTrue(game.createNewFile());
        engine.game_engine_delete_cache();
        // The whole g1 directory under the root is removed, not just its files.
        assertFalse(new File(root, "g1").exists());
        EgretContext.info("Test", "after delete");
        // Logging still works after the delete, and entries read back as tag:message.
        assertTrue(EgretContext.getLogContent().contains("Test:after delete"));
    }
}

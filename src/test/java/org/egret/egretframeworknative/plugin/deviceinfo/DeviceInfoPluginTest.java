/*
 * Drives the device info plugin through a real engine in a Robolectric activity, and also serves
 * as the shared harness that the other plugin and key tests import statically. start builds,
 * configures and initializes an engine; send feeds a script message through PluginHelper; posted
 * reads back and clears what the runtime posted to the script; stop shuts the engine down. The
 * static activity and saved handler are shared between these helpers, so start must run before
 * send or posted, and stop must run once for each start. The single test checks three things:
 * battery queries are answered from the sticky battery intent, low and okay broadcasts are
 * forwarded only after listening is requested, and destroying the engine removes the receiver.
 */
package org.egret.egretframeworknative.plugin.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import egret.standin.EngineRecord;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {

    // start/stop/send/posted are shared by the runtime's other plugin and log tests.
    public static Activity activity;
    /**
     * Holds the default uncaught exception handler from before start, so that stop can restore it
     * and a handler installed during the run does not carry into later tests.
     */
    private static Thread.UncaughtExceptionHandler savedHandler;

    /** Starts the runtime as a host app does: options, init, the game view in the activity. */
    public static EgretGameEngine start(String... options) {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Empties the call record so that posted and later checks see only the calls made during
        // this run.
        EngineRecord.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EgretGameEngine engine = new EgretGameEngine();
        HashMap<String, Object> opts = new HashMap<>();
        // The runtime root is an egret folder inside the activity's files directory.
        opts.put("egret.runtime.egretRoot", new File(activity.getFilesDir(), "egret").getPath());
        opts.put("egret.runtime.libraryLoaderType", "1");
        // Extra options come as name and value pairs: start("a", "1", "b", "2") adds a→1 and b→2;
        // an odd count throws ArrayIndexOutOfBoundsException when reading the last value.
        for (int i = 0; i < options.length; i += 2) opts.put(options[i], options[i + 1]);
        // Options are set before init, and the view is fetched only after init and placed as the
        // activity's content, as a host app would do.
        engine.game_engine_set_options(opts);
        engine.game_engine_init(activity);
        activity.setContentView(engine.game_engine_get_view());
        // Runs whatever init queued on the main looper, so the engine is ready when start returns.
        idle();
        return engine;
    }

    public static void stop(EgretGameEngine engine) {
        // onStop comes before destroy, mirroring activity shutdown; the test below depends on
        // destroy removing the battery receiver.
        engine.game_engine_onStop();
        engine.game_engine_destory();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    public static void idle() {
        // Runs every task queued on the main looper so far, so posted work and broadcasts are
        // delivered before assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a script message in as the engine does. */
    public static void send(String functionName, String value) throws Exception {
        // The message is {"functionName": name, "value": value}, and value is itself a JSON
        // string, e.g. send("egret.deviceInfo", "{\"action\":\"getCurrentBatteryInfo\"}").
        PluginHelper.getInfoFromJS(new JSONObject().put("functionName", functionName).put("value", value).toString());
        idle();
    }

    /** The values posted to the script under that name since the last look. */
    public static List<JSONObject> posted(String functionName) throws Exception {
        // Idles first so that replies still queued on the looper are recorded before reading.
        idle();
        List<JSONObject> values = new ArrayList<>();
        for (EngineRecord.Call call : EngineRecord.calls("postInfoToJS")) {
            // The first argument is a JSON string whose value field is itself JSON, so it is
            // parsed twice; posts under other names are skipped here but are still cleared below.
            JSONObject msg = new JSONObject((String) call.arg(0));
            if (msg.getString("functionName").equals(functionName)) values.add(new JSONObject(msg.getString("value")));
        }
        // Clearing means the next call returns only newer posts, which is what lets a count of
        // zero prove that nothing was sent.
        EngineRecord.clear();
        return values;
    }

    private EgretGameEngine engine;

    @After
    public void tearDown() {
        // A test that stops the engine itself sets the field to null, which prevents a second stop
        // here.
        if (engine != null) stop(engine);
    }

    /**
     * The scale is fixed at 100, so the level is also the percentage: level 45 matches the
     * deviceLevel "45" expected below.
     */
    private static Intent battery(String action, int status, int level) {
        return new Intent(action).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test
    public void answersBatteryInfoAndSendsLowAndOkayChanges() throws Exception {
        engine = start();
        // The intent is sticky, so the plugin can read the current state on request without having
        // received a broadcast.
        activity.sendStickyBroadcast(battery(Intent.ACTION_BATTERY_CHANGED, BatteryManager.BATTERY_STATUS_CHARGING, 45));
        send("egret.deviceInfo", "{\"action\":\"getCurrentBatteryInfo\"}");
        // Charging status gives deviceCharging "true"; both values arrive as strings, not as a
        // boolean or a number.
        assertEquals("[{\"action\":\"getCurrentBatteryInfo\",\"deviceCharging\":\"true\",\"deviceLevel\":\"45\"}]",
                posted("egret.deviceInfo").toString());

        // Not listening yet: a low battery broadcast sends nothing.
        activity.sendBroadcast(battery(Intent.ACTION_BATTERY_LOW, BatteryManager.BATTERY_STATUS_DISCHARGING, 5));
        assertEquals(0, posted("egret.deviceInfo").size());

        send("egret.deviceInfo", "{\"action\":\"listenDeviceInfoChanged\"}");
        // Low and okay broadcasts carry no extras: the state comes from the sticky battery intent.
        activity.sendStickyBroadcast(battery(Intent.ACTION_BATTERY_CHANGED, BatteryManager.BATTERY_STATUS_DISCHARGING, 5));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        // FULL status is reported as charging: the second change below expects deviceCharging
        // "true" at level 80.
        activity.sendStickyBroadcast(battery(Intent.ACTION_BATTERY_CHANGED, BatteryManager.BATTERY_STATUS_FULL, 80));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertEquals("[{\"action\":\"listenDeviceInfoChanged\",\"deviceCharging\":\"false\",\"deviceLevel\":\"5\"}, "
                + "{\"action\":\"listenDeviceInfoChanged\",\"deviceCharging\":\"true\",\"deviceLevel\":\"80\"}]",
                posted("egret.deviceInfo").toString());

        // Destroying the runtime unregisters the receiver.
        stop(engine);
        engine = null;
        // Checks every receiver still registered on the application; none may be the plugin's
        // receiver.
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver instanceof DeviceInfoBroadcastReceiver);
        }
    }
}

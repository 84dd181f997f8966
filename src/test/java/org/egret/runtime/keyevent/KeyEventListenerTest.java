/*
 * Checks that the runKeyEventListener script message registers a key listener under the name given
 * in egretInterfaceName, using the DeviceInfoPluginTest harness. Key presses dispatched to the
 * activity then reach the script as one post per down event and one per up event, each carrying
 * the type, the key code and the action.
 */
package org.egret.runtime.keyevent;

import static org.egret.egretframeworknative.plugin.deviceinfo.DeviceInfoPluginTest.*;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import egret.standin.EngineRecord;
import java.util.List;
import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyEventListenerTest {

    private EgretGameEngine engine;

    @After
    public void tearDown() {
        stop(engine);
    }

    private static void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keysPressedOnTheGameViewReachTheRegisteredInterface() throws Exception {
        engine = start();
        // Without egretInterfaceName nothing registers.
        send("runKeyEventListener", "{\"name\":\"keys\"}");
        press(KeyEvent.KEYCODE_A);
        idle();
        // No post at all, under any name.
        assertEquals(0, EngineRecord.calls("postInfoToJS").size());

        // A second registration moves the name; the listener still hears each key once.
        send("runKeyEventListener", "{\"egretInterfaceName\":\"keys\"}");
        send("runKeyEventListener", "{\"egretInterfaceName\":\"onKeys\"}");
        press(KeyEvent.KEYCODE_A);
        idle();
        // One press gives two posts in total, one for down and one for up, so re-registering did
        // not add a second listener.
        assertEquals(2, EngineRecord.calls("postInfoToJS").size());
        List<JSONObject> got = posted("onKeys");
        assertEquals(2, got.size());
        // 29 is KEYCODE_A and action 0 is ACTION_DOWN.
        assertEquals("{\"type\":\"keyEvent\",\"code\":29,\"action\":0}", got.get(0).toString());
        assertEquals(KeyEvent.ACTION_UP, got.get(1).getInt("action"));
    }
}

/*
 * Relays key events to the game engine as JSON. onCreate exposes this object to the engine under
 * "runKeyEventListener"; callBack then reads the script's interface name and registers with the
 * "key_event" component, after which each onKeyEvent sends type, code and action to that
 * interface. The engine is held weakly, so each entry point that needs it checks it first and
 * returns with a debug log once it is gone.
 */
package org.egret.runtime.keyevent;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.RuntimeUtil;
import org.egret.egretframeworknative.LifecycleListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 键盘事件类
 */
public class KeyEventListener implements LifecycleListener, KeyEventCallback {

    private final static String TAG = "KeyEventListener";
    private String interfaceName;
    /**
     * Weak, so this listener does not keep the engine alive; it is set once in the constructor.
     */
    private WeakReference gameEngine;

    public KeyEventListener(EgretGameEngineBase engine) {
        gameEngine = new WeakReference(engine);
    }

    /**
     * 当键盘事件发生时的回调。
     *
     * @param keyCode   键码。
     * @param eventType 事件类型。
     */
    @Override
    public void onKeyEvent(int keyCode, int eventType) {
        if (gameEngine == null || gameEngine.get() == null) {
            RuntimeUtil.logDebug(TAG, "onKeyEvent : gameEngine is lost . ");
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("type", "keyEvent");
            data.put("code", keyCode);
            data.put("action", eventType);
            ((EgretGameEngineBase) gameEngine.get()).callEgretInterface(interfaceName, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取回调接口名并注册键盘事件监听
     */
    public void callBack(String data) {
        try {
            JSONObject param = new JSONObject(data);
            // getString throws when "egretInterfaceName" is absent, so the listener is then never
            // registered.
            interfaceName = param.getString("egretInterfaceName");
            KeyEventSource source = (KeyEventSource) RuntimeUtil.getComponent("key_event");
            // If no "key_event" component exists, the name is still stored but no events will
            // arrive.
            if (null != source) {
                source.register(this);
                RuntimeUtil.logInfo(TAG, "run");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Context context) {
        if (gameEngine == null || gameEngine.get() == null) {
            RuntimeUtil.logDebug(TAG, "onCreate : gameEngine is lost . ");
            return;
        }
        ((EgretGameEngineBase) gameEngine.get()).setRuntimeInterface("runKeyEventListener", this);

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestory() {
    }

}

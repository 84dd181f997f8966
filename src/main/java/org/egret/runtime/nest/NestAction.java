/*
 * Carries one script request to a plugin method and the reply back. executeImplements finds a
 * public method whose name equals the action and invokes it with this object as its only argument;
 * that method reads its input through getParams and answers through invokeCallback or
 * sendToRuntime. onHookComplete replaces the params and runs the lookup again.
 */
package org.egret.runtime.nest;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.RuntimeUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * html交互的模块中通信的请求对象.调用方法传入json参数
 */
public class NestAction {
    public static final String TAG = NestAction.class.getName();
    public JSONObject key_params;
    public String action;
    private Object module;
    protected String moduleName;
    private WeakReference gameEngine;

    public NestAction(EgretGameEngineBase engine, Object module, String moduleName, String action, JSONObject param) {
        this.module = module;
        this.action = action;
        this.key_params = param;
        this.gameEngine = new WeakReference(engine);

        this.moduleName = moduleName;
    }

    private void invokeMethod(Method method) {
        try {
            // The target method must take exactly one parameter that accepts a NestAction, or
            // invoke throws IllegalArgumentException.
            method.invoke(module, this);
        } catch (IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // An exception from the plugin method arrives wrapped in InvocationTargetException and
            // is only printed, so no reply reaches the script.
            e.printStackTrace();
        }
    }

    public void execute() {
        executeImplements();
    }

    protected final void executeImplements() {
        // getMethods lists public methods, inherited ones too, in no fixed order, so among
        // overloads sharing the action's name the one invoked is not determined.
        Method[] methods = module.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(action)) {
                invokeMethod(m);
                return;
            }
        }
        Log.e("Nest", "未找到指定的方法:" + moduleName + "." + action);
    }

    public JSONObject getParams() {
        return key_params;
    }

    public void invokeCallback(JSONObject callbackParams) {
        sendToRuntime(callbackParams);
    }

    public void onHookComplete(JSONObject params) {
        key_params = params;
        executeImplements();
    }

    /**
     * 发送到Runtime
     */
    public void sendToRuntime(JSONObject callbackParams) {
        EgretGameEngineBase engine = gameEngine == null ? null : (EgretGameEngineBase) gameEngine.get();
        if (engine == null) {
            RuntimeUtil.logError(TAG, "sendToRuntime : gameEngine is lost . ");
            return;
        }
        // An "errorMessage" entry is shown to the user as an error tip and is still forwarded in
        // "data".
        if (callbackParams != null && callbackParams.has("errorMessage")) {
            try {
                String message = callbackParams.getString("errorMessage");
                EgretNativeUI.showErrorTips(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The reply is {"action", "module", "data"}, with "data" left out when callbackParams is
        // null, posted to the "nest" interface.
        JSONObject nativeInfo = new JSONObject();
        try {
            nativeInfo.put("action", action);
            nativeInfo.put("module", moduleName);
            if (callbackParams != null) {
                nativeInfo.put("data", callbackParams);
            }
            engine.callEgretInterface("nest", nativeInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Routes requests from the page's script to native plugin objects. callBack parses a JSON string
 * carrying "action", "module" and an optional "param", finds or lazily creates the plugin for that
 * module, and runs the named method through NestAction when the "egret.runtime.nest" option is
 * "custom", otherwise through NestProxy. Both paths share one plugin map keyed by module name, so
 * registerPlugin can supply or replace a module's object ahead of time. The object is a
 * process-wide singleton, and init must be called with an engine before requests, since each
 * request is dropped while no live engine is held.
 */
package org.egret.runtime.nest;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.egretframeworknative.RuntimeUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * native交互的总接口类,所有从html发过来的native交互都通过这个类处理
 */
public class Nest {
    private final static String TAG = Nest.class.getSimpleName();
    /**
     * Module name to plugin object; entries created on demand stay until the singleton is
     * released.
     */
    private HashMap plugins = new HashMap();
    /**
     * Null until init runs; weak, so the engine can be collected while this singleton lives on.
     */
    private WeakReference gameEngine;

    // 单例
    private static Nest _instance;

    private Nest() {

    }

    /**
     * Creates the instance on first call; after releaseInstance the next call builds a fresh one
     * with an empty plugin map and no engine, so init must be called again.
     */
    public static Nest getInstance() {
        if (_instance == null)
            _instance = new Nest();
        return _instance;
    }

    /**
     * 释放 单例
     */
    public static void releaseInstance() {
        _instance = null;
    }

    /**
     * action 接口
     */
    private static final String JS_KEY_ACTION = "action";

    /**
     * module 接口
     */
    private static final String JS_KEY_MODULE = "module";

    /**
     * data 数据
     */
    private static final String JS_KEY_DATA = "data";

    /**
     * module enum
     */
    enum NEST_MODULE {
        /**
         * Constant names are exactly the module strings the script sends and are matched through
         * valueOf.
         */
        user, iap, app, share, social
    }

    /**
     * 初始化
     */
    public void init(EgretGameEngineBase engine, Context context) {
        gameEngine = new WeakReference(engine);
    }

    /**
     * Returns null, so nothing runs, when the engine is gone, the text is not JSON, or "action" or
     * "module" is missing; getString throws on a missing key, which leaves the local null.
     */
    private NestAction createAction(String data) {
        if (gameEngine == null || gameEngine.get() == null) {
            RuntimeUtil.logError(TAG, "createAction : gameEngine is lost . ");
            return null;
        }

        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String action = null;
        try {
            action = dataObj.getString(JS_KEY_ACTION);
        } catch (JSONException e) {
            Log.e(TAG, "error action");
        }
        if (action == null)
            return null;
        String targetName = null;
        try {
            targetName = dataObj.getString(JS_KEY_MODULE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (targetName == null)
            return null;

        JSONObject params = null;
        try {
            // "param" is optional; when it is absent or not an object, params stays null and the action
            // receives null params.
            params = dataObj.getJSONObject("param");
        } catch (JSONException e) {
        }
        // A plugin already in the map, including one given through registerPlugin, is reused; only
        // on a miss does the module name pick an implementation to create.
        Object instance = plugins.get(targetName);
        if (instance == null) {
            // targetName must match an enum constant exactly, case included; any other name is
            // logged and the request ignored.
            NEST_MODULE module;
            try {
                module = NEST_MODULE.valueOf(targetName);
            } catch (IllegalArgumentException e) {
                RuntimeUtil.logError(TAG, "could not find nest module :" + targetName);
                return null;
            }
            switch (module) {
                case user:
                    instance = new NestLoginImpl();
                    registerPlugin(targetName, instance);
                    // Reading back from the map makes the action target whatever registerPlugin
                    // stored under this name.
                    instance = plugins.get(targetName);
                    break;
                case iap:
                    instance = new NestPayImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                case app:
                    instance = new NestAppImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                case share:
                    instance = new NestShareImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                case social:
                    instance = new NestSocialImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                default:
                    RuntimeUtil.logError(TAG, "could not find nest module :" + targetName);
                    break;
            }
        }

        // For example, {"module":"user","action":"login"} yields an action that later calls a
        // public method named login on the NestLoginImpl cached under "user".
        return new NestAction((EgretGameEngineBase) gameEngine.get(), instance, targetName, action, params);
    }

    /**
     * Same parsing and plugin lookup as createAction, sharing the plugin map, but wraps the result
     * in NestProxy and logs the module and action at error level.
     */
    private NestProxy createProxy(String data) {
        if (gameEngine == null || gameEngine.get() == null) {
            RuntimeUtil.logError(TAG, "createProxy : gameEngine is lost . ");
            return null;
        }

        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String action = null;
        try {
            action = dataObj.getString(JS_KEY_ACTION);
        } catch (JSONException e) {
            Log.e(TAG, "error action");
        }
        if (action == null)
            return null;
        String targetName = null;
        try {
            targetName = dataObj.getString(JS_KEY_MODULE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (targetName == null)
            return null;

        JSONObject params = null;
        try {
            // Optional like in createAction: absent or non-object "param" leaves params null.
            params = dataObj.getJSONObject("param");
        } catch (JSONException e) {
        }
        Object instance = plugins.get(targetName);
        if (instance == null) {
            NEST_MODULE module;
            try {
                // Case-sensitive: "User" or "IAP" is logged and the request dropped.
                module = NEST_MODULE.valueOf(targetName);
            } catch (IllegalArgumentException e) {
                RuntimeUtil.logError(TAG, "could not find nest module :" + targetName);
                return null;
            }
            switch (module) {
                case user:
                    instance = new NestLoginImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                case iap:
                    instance = new NestPayImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                case app:
                    instance = new NestAppImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                case share:
                    instance = new NestShareImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                case social:
                    instance = new NestSocialImpl();
                    registerPlugin(targetName, instance);
                    instance = plugins.get(targetName);
                    break;
                default:
                    RuntimeUtil.logError(TAG, "could not find nest module :" + targetName);
                    break;
            }
        }

        RuntimeUtil.logError(TAG, "NestProxy createProxy :" + targetName + "; key_action = " + action);
        return new NestProxy((EgretGameEngineBase) gameEngine.get(), instance, targetName, action, params);
    }

    /**
     * html调用native回调方法
     */
    public void callBack(String data) {
        // Only the exact value "custom" selects NestAction; any other value, differing only in
        // case included, takes the NestProxy path.
        if (GameOptions.getInstance().getStringOption("egret.runtime.nest").equals("custom")) {
            NestAction action = createAction(data);
            if (action != null)
                action.execute();
        } else {
            NestProxy proxy = createProxy(data);
            if (proxy != null)
                proxy.execute();
        }
    }

    /**
     * html接口 json对象包装,转换,取字符串
     */
    public static String getStringFromJSON(JSONObject obj, String key) {
        // A missing key yields the empty string.
        return getStringFromJSON(obj, key, "");
    }

    /**
     * html接口 json对象包装,转换,取字符串
     */
    public static String getStringFromJSON(JSONObject obj, String key, String defaultStr) {
        // A missing key throws inside getString; the trace is printed and the default returned.
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultStr;
    }

    /**
     * Null or empty input returns "" after a debug log.
     */
    public static String toURLEncoded(String text) {
        if (text == null || text.equals("")) {
            Log.d("GameEngine", "toURLEncoded error:" + text);
            return "";
        }
        try {
            String str = new String(text.getBytes(), "UTF-8");
            // Form encoding, so a space becomes "+": "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            Log.d("GameEngine", "toURLEncoded error:" + text, e);
        }
        // Reached only after an encoding failure, which also returns "".
        return "";
    }

    /**
     * 登录状态变化时,html和native通知
     */
    public void callLoginStateChange(String loginState) {
        // Sends {"loginState": value} to the "nest_callback" interface; there is no engine check
        // here, so init must have run with an engine that is still alive.
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("loginState", loginState);
            String data = dataObj.toString();
            ((EgretGameEngineBase) gameEngine.get()).callEgretInterface("nest_callback", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*
     * 注册插件
     */
    public void registerPlugin(String keyName, Object obj) {
        // A second call with the same key replaces the earlier object for all later requests.
        Log.d(TAG, "register plugin : " + keyName);
        plugins.put(keyName, obj);
    }
}

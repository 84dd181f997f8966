/*
 * Routes JSON messages between JavaScript and Java handlers registered by function name, and keeps
 * per-function call counts that are pushed to native code. PluginHelper delivers messages to
 * onMessage once addListener has run. Each message calls the matching handler's callBack(String)
 * by reflection and then increments its count. Counts live in a static map seeded by
 * syncFunctionInfo, so they outlive destroy, while handlers belong to the singleton instance.
 */
package org.egret.jsbridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.android.util.ReflectUtil;
import org.egret.egretframeworknative.EGTJniShell;
import org.egret.egretframeworknative.EgretContext;
import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExternalCallBridge implements PluginHelper.PluginListener {
    private static ExternalCallBridge instance = null;
    /**
     * Maps each function name to an Integer call count; only names seeded by syncFunctionInfo are
     * ever counted.
     */
    private static HashMap callCounts = new HashMap();
    private HashMap callbacks = new HashMap();

    public static ExternalCallBridge getInstance() {
        if (instance == null) {
            instance = new ExternalCallBridge();
        }
        return instance;
    }

    public static void destroy() {
        PluginHelper.removePluginLlistener(instance);
        instance = null;
    }

    /**
     * Unknown names are ignored, and each counted call resends the whole table.
     */
    public static void recordCall(String name) {
        if (callCounts.containsKey(name)) {
            int count = ((Integer)callCounts.get(name)).intValue();
            callCounts.put(name, Integer.valueOf(count + 1));
            sendFunctionInfo();
        }
    }

    /**
     * Seeds a zero count for each registered name except nest, newWebViewInstance,
     * egret.networkInfo, egret.deviceInfo, runKeyEventListener and EgretWebView, then sends the
     * table. Counts already recorded for the seeded names are reset to zero.
     */
    public static void syncFunctionInfo() {
        HashMap<String, Object> cache = ExternalCallBridge.getInstance().callbacks;
        Iterator<Map.Entry<String, Object>> iter = cache.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String key = entry.getKey();
            if ((!"nest".equals(key) || !cache.containsKey(key)) && !"newWebViewInstance".equals(key) && !"egret.networkInfo".equals(key) && !"egret.deviceInfo".equals(key) && !"runKeyEventListener".equals(key) && !"EgretWebView".equals(key)) {
                callCounts.put(key, Integer.valueOf(0));
            }
        }
        sendFunctionInfo();
    }

    private static void sendFunctionInfo() {
        // The format is "|" plus the entry count, then "|name|count" per entry in HashMap order.
        // For example, {a=2, b=0} gives |2|a|2|b|0 or |2|b|0|a|2.
        String funcInfo = "|" + callCounts.size();
        Iterator<Map.Entry<String, Object>> iter = callCounts.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String key = entry.getKey();
            Object val = entry.getValue();
            funcInfo = funcInfo + "|" + key + "|" + val;
        }
        EGTJniShell.setFuncInfo(funcInfo);
    }

    @Override
    public void onMessage(String message) {

        String functionName;
        String value;

        try {
            // Messages lacking functionName or value make getString throw and are dropped
            // silently.
            JSONObject json = new JSONObject(new JSONTokener(message));
            functionName = json.getString("functionName");
            value = json.getString("value");
            if (functionName == null) {
                return;
            }
            if (value == null) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        Object callback = callbacks.get(functionName);
        if (callback == null) {
            EgretContext.error("ExternalInterface", "Egret调用了Runtime没有注册的方法:" + functionName);
            return;
        }
        ReflectUtil.invokeMethod(callback, "callBack", new Class[]{String.class}, new Object[]{value});
        recordCall(functionName);
    }

    /**
     * Wraps the pair in the same functionName/value JSON shape that onMessage parses.
     */
    public void postToJS(String functionName, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("functionName", functionName);
            json.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginHelper.postInfoToJS(json.toString());
    }

    /**
     * A handler without a callBack(String) method is refused with false. The first nest handler is
     * kept; later ones are ignored but still report true.
     */
    public boolean registerCallback(String functionName, Object callback) {

        if (ReflectUtil.hasMethod(callback, "callBack", new Class[]{String.class})) {
            if ("nest".equals(functionName) && callbacks.containsKey(functionName)) {
                return true;
            }
            callbacks.put(functionName, callback);
            return true;
        }
        return false;
    }

    public void addListener() {
        PluginHelper.addPluginLlistener(this);
    }
}

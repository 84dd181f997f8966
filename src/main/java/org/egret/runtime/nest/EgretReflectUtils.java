package org.egret.runtime.nest;

import java.lang.reflect.Method;

import org.egret.egretframeworknative.EgretContext;
import org.json.JSONObject;

/**
 * Calls back into a nest request object (NestAction / NestProxy) that the default modules
 * receive as a plain Object.
 */
public class EgretReflectUtils {
    private static final String TAG = "EgretReflectUtils";

    public static void invokeNestProxyCallback(Object proxy, JSONObject data) {
        try {
            Method method = proxy.getClass().getMethod("invokeCallback", JSONObject.class);
            method.invoke(proxy, data);
        } catch (Exception e) {
            EgretContext.error(TAG, "invokeNestProxyCallback failed: " + e);
        }
    }
}

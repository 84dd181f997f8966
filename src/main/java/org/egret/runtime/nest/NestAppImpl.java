/*
 * Default app-module handlers for nest requests. isSupport logs an error and answers the proxy
 * with status and getInfo both set to disabled. getInfo only logs and never calls the proxy back.
 */
package org.egret.runtime.nest;

import org.egret.egretframeworknative.EgretContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementations of app module of third party
 */
public class NestAppImpl {

    private static final String TAG = "NestAppImpl";

    private static final String FUNCTION_DISABLE = "0";

    public void isSupport(Object proxy) {
        // 在宿主工程中实现.
        EgretContext.error(TAG, "Register app impl in launcher project");

        JSONObject res = new JSONObject();
        try {
            // Both fields report the same disabled value.
            res.put("status", FUNCTION_DISABLE);
            res.put("getInfo", FUNCTION_DISABLE);
            // Reflection failures are caught and logged inside the helper, so only JSON errors
            // reach the catch below.
            EgretReflectUtils.invokeNestProxyCallback(proxy, res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getInfo(Object proxy) {
        EgretContext.error(TAG, "Implement getInfo method in launcher project");
    }

}

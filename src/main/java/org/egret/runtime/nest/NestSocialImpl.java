/*
 * Default social module with no working features. isSupport logs that the launcher project must
 * register an implementation, then answers the proxy with status, getFriends and openBBS all set
 * to "0". getFriends and openBBS only log an error, so a caller waiting on their proxy callback
 * gets no reply.
 */
package org.egret.runtime.nest;

import org.egret.egretframeworknative.EgretContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementations of social module of third party
 */
public class NestSocialImpl {

    private static final String TAG = "NestSocialImpl";

    private static final String FUNCTION_DISABLE = "0";

    public void isSupport(Object proxy) {
        // 在宿主工程中实现.
        EgretContext.error(TAG, "Register social impl in launcher project");

        JSONObject res = new JSONObject();
        try {
            res.put("status", FUNCTION_DISABLE);
            res.put("getFriends", FUNCTION_DISABLE);
            res.put("openBBS", FUNCTION_DISABLE);
            EgretReflectUtils.invokeNestProxyCallback(proxy, res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getFriends(Object proxy) {
        EgretContext.error(TAG, "Implement getFriends method in launcher project");
    }

    public void openBBS(Object proxy) {
        EgretContext.error(TAG, "Implement openBBS method in launcher project");
    }

}

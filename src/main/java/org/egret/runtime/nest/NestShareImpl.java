/*
 * Default share module: isSupport answers with status and share both "0" through the proxy
 * callback, and share only logs an error, leaving real handling to the host project.
 */
package org.egret.runtime.nest;

import org.egret.egretframeworknative.EgretContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementations of share module of third party
 */
public class NestShareImpl {

    private static final String TAG = "NestShareImpl";

    private static final String FUNCTION_ENABLE = "1";
    private static final String FUNCTION_DISABLE = "0";

    private static final String IMPL_SUPPORT_ENABLE = "0";

    public void isSupport(Object proxy) {
        // 在宿主工程中实现.
        EgretContext.error(TAG, "Register share impl in launcher project");

        JSONObject res = new JSONObject();
        try {
            // The callback is invoked inside the try, so if building res throws a JSONException
            // the proxy receives no answer.
            res.put("status", FUNCTION_DISABLE);
            res.put("share", FUNCTION_DISABLE);
            EgretReflectUtils.invokeNestProxyCallback(proxy, res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void share(Object proxy) {
        EgretContext.error(TAG, "Implement share method in launcher project");
    }

}

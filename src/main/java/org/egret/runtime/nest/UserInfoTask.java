/*
 * Sends the login URL built by NestDelegate.afterLogin as a GET on a worker thread, with no
 * loading bar. It stores the reply's data.id as the delegate's egretUserId, calls
 * updateFriendsList and sends that data object to the runtime. If the body cannot be parsed, or
 * data or id is missing, it sends a fixed error object with status and result "2001" instead.
 */
package org.egret.runtime.nest;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoTask implements Runnable {
    final String egretFinalAPI;

    final NestProxy proxy;

    final NestDelegate delegate;

    UserInfoTask(NestDelegate delegate, String egretFinalAPI, NestProxy proxy) {
        this.delegate = delegate;
        this.egretFinalAPI = egretFinalAPI;
        this.proxy = proxy;
    }

    @Override
    public void run() {
        NestHttpClient op = new NestHttpClient();
        String userInfo = op.getRequest(egretFinalAPI);
        JSONObject callBackParams;
        try {
            callBackParams = new JSONObject(userInfo).getJSONObject("data");
            delegate.egretUserId = callBackParams.getString("id");
            delegate.updateFriendsList();
        } catch (JSONException e1) {
            e1.printStackTrace();
            callBackParams = new JSONObject();
            try {
                callBackParams.put("status", "2001");
                callBackParams.put("result", "2001");
                callBackParams.put("errorMessage", "服务器异常:2001");
                proxy.sendToRuntime(callBackParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        proxy.sendToRuntime(callBackParams);
    }
}

/*
 * Fetches the placeOrder URL built by NestDelegate.generateOrder on a worker thread while a
 * loading bar is shown. It takes the reply's "data" object, lets the delegate adjust it through
 * fixOrderJson, and completes the proxy hook with it. If the reply is not JSON or has no object
 * under "data", the bar is dismissed, result "-1" goes to the proxy callback and an error tip is
 * shown.
 */
package org.egret.runtime.nest;

import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

class OrderTask implements Runnable {
    final String egretFinalAPI;

    final NestProxy proxy;

    final NestDelegate delegate;

    OrderTask(NestDelegate delegate, String egretFinalAPI, NestProxy proxy) {
        this.delegate = delegate;
        this.egretFinalAPI = egretFinalAPI;
        this.proxy = proxy;
    }

    @Override
    public void run() {
        EgretNativeUI.showLoadingBar("生成订单", "请稍候。。。");
        NestHttpClient op = new NestHttpClient();
        String orderInfo = op.getRequest(egretFinalAPI);
        JSONObject callBackParams = new JSONObject();
        try {
            EgretNativeUI.dismissLoadingBar();
            JSONObject data = new JSONObject(orderInfo);
            JSONObject jsonObj = data.getJSONObject("data");
            delegate.fixOrderJson(jsonObj);
            // The hook continues with the server's order data, not with the original key_params.
            proxy.onHookComplete(jsonObj);
        } catch (JSONException e1) {
            e1.printStackTrace();
            EgretNativeUI.dismissLoadingBar();
            try {
                callBackParams.put("result", "-1");
                proxy.invokeCallback(callBackParams);
                EgretNativeUI.showErrorTips("获取订单失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }
}

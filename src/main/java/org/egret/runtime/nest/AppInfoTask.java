/*
 * Fetches the app-info URL built by NestDelegate.beforeCheckLogin on a worker thread while a
 * loading bar is shown. It RSA-decrypts the reply with the embedded public key and stores the
 * resulting JSON on the delegate. On success the proxy's hook continues with its original
 * key_params. Any failure in the request, decoding or parsing dismisses the bar, sends result "-1"
 * through the proxy callback and shows an error tip.
 */
package org.egret.runtime.nest;

import org.egret.android.util.RsaBase64Codec;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

class AppInfoTask implements Runnable {
    final String egretFinalAPI;

    final NestProxy proxy;

    final NestDelegate delegate;

    AppInfoTask(NestDelegate delegate, String egretFinalAPI, NestProxy proxy) {
        this.delegate = delegate;
        this.egretFinalAPI = egretFinalAPI;
        this.proxy = proxy;
    }

    @Override
    public void run() {
        EgretNativeUI.showLoadingBar("请求登录参数", "请稍候。。。");
        NestHttpClient op = new NestHttpClient();
        // The reply body is not plain JSON: it is URL-safe Base64 of RSA-encrypted UTF-8 text,
        // decoded below.
        String info = op.getRequest(egretFinalAPI);
        JSONObject callBackParams = new JSONObject();
        try {
            //登录参数解码
            EgretNativeUI.dismissLoadingBar();
            String key = "30819f300d06092a864886f70d010101050003818d0030818902818100f6e74560577e55ab47b4afae01075304dba1588efedc53ae0fdae170162a63942b937e0e1101a53bf2a9122248d91a9e50173130cb058eceb54ac6d89c9e7d98306f36e7bd2edd77957ff05ed50c8653fc6e28f94257309c1eb550915b5202fce95f74ce6097b378a9bba4538289eb85dad3fd7658fb26be23c8b98dabf6f8070203010001";
            byte[] publicKeyBytes = RsaBase64Codec.hexToBytes(key);
            info = new String(RsaBase64Codec.rsaDecrypt(RsaBase64Codec.decodeUrlSafe(info), publicKeyBytes), "UTF-8");
            // setAppInfoParams returns false when the text is not a usable JSON object. Throwing
            // here sends that case down the same failure path as a decode error.
            if (!delegate.setAppInfoParams(info)) throw new JSONException("unreadable app info");
            proxy.onHookComplete(proxy.key_params);
        } catch (Exception e1) {
            e1.printStackTrace();
            EgretNativeUI.dismissLoadingBar();
            try {
                callBackParams.put("result", "-1");
                proxy.invokeCallback(callBackParams);
                EgretNativeUI.showErrorTips("获取登录参数失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }            
        }
    }
}

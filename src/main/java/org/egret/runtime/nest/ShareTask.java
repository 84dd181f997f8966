/*
 * Sends the POST prepared by NestDelegate.share on a worker thread, using a new DefaultHttpClient
 * while a loading bar is shown. It reports through the delegate's shareDone or shareError, which
 * dismiss the bar and invoke the proxy callback on the same callBackParams object. Success needs
 * HTTP 200 and a JSON body with no "error" key.
 */
package org.egret.runtime.nest;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

class ShareTask implements Runnable {

    final HttpPost httpRequest;

    final NestProxy proxy;

    final JSONObject callBackParams;

    final NestDelegate delegate;

    ShareTask(NestDelegate delegate, HttpPost httpPost, NestProxy proxy, JSONObject callBackParams) {
        this.delegate = delegate;
        this.httpRequest = httpPost;
        this.proxy = proxy;
        this.callBackParams = callBackParams;
    }

    @Override
    public void run() {
        try {
            EgretNativeUI.showLoadingBar("请求分享参数", "请稍候。。。");
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // response返回
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseBody = EntityUtils.toString(httpResponse.getEntity());
                // Example: a 200 reply whose body is {"error":"expired"} still counts as a failed
                // share.
                if (new JSONObject(responseBody).has("error")) {
                    delegate.shareError(proxy, callBackParams);
                } else {
                    delegate.shareDone(proxy, callBackParams);
                }
            } else {
                delegate.shareError(proxy, callBackParams);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            delegate.shareError(proxy, callBackParams);
        } catch (IOException e) {
            e.printStackTrace();
            delegate.shareError(proxy, callBackParams);
        } catch (JSONException e1) {
            e1.printStackTrace();
            delegate.shareError(proxy, callBackParams);
        }
    }
}

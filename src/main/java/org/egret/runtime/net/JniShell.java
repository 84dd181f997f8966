/*
 * Connects native code to the Java networking layer: the static methods start work on the
 * NetContext registered as "net_context", and the native methods hand results back. download goes
 * through the context's RequestRegistry, so requests with the same url and path share one task.
 * request always submits a new JsonHeaderRequest. Both do nothing when no context is registered.
 */
package org.egret.runtime.net;

import android.util.Log;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import org.egret.egretframeworknative.EgretContext;

/**
 * JNI函数集合类
 **/
public class JniShell {
    /**
     * Implemented in native code; calling any of these before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native static void downloadCallback(int error, int id);

    public native static void requestCallback(int type, int eventID, String text);

    public native static void requestBinaryCallback(int type, int eventID, byte[] data);

    public native static void responseHeaderCallback(int eventID, String header);

    public native static void progressCallback(int loaded, int total, int eventID);

    public static void download(int id, String url, String filePath, String md5) {
        NetContext ctx = (NetContext) EgretContext.getObject("net_context");
        if (ctx == null) {
            return;
        }

        DownloadListener listener = new DownloadListener(id);
        // A null result means a download for the same url and filePath is already pending; the
        // listener has been attached to it, so nothing new is submitted.
        PendingRequest request = ctx.registry().addRequest(url, filePath, md5, listener);

        if (request != null) {
            ctx.submit(request);
        }
    }

    /**
     * Defaults isBinary to false, so the reply is passed back as text.
     */
    public static void request(int id, String url, String headers, String method, byte[] body) {
        request(id, url, headers, method, body, false);
    }

    public static void request(int id, String url, String headers, String method, byte[] body, boolean isBinary) {
        NetContext ctx = (NetContext) EgretContext.getObject("net_context");
        if (ctx == null) {
            return;
        }

        // The callback info object serves as the ResponseListener and carries the id and the
        // binary flag.
        RequestCallbackInfo requestCallbackInfo = new RequestCallbackInfo(isBinary, id);
        JsonHeaderRequest request = new JsonHeaderRequest(url, headers, method, body, requestCallbackInfo);
        ctx.submit(request);
    }

    /**
     * A timeout of -1 skips the probe and reports the url as reachable. ctx.timeout is used as
     * both the connect and the socket timeout, in milliseconds. Only a reply with a status other
     * than 200 returns false. An exception, including a timeout, is logged and still returns true.
     * With no "net_context" object registered it likewise returns true without a probe.
     */
    public static boolean isAccessible(String url) {
        NetContext ctx = (NetContext) EgretContext.getObject("net_context");
        if (ctx == null || ctx.timeout == -1) return true;

        int timeoutConnection = ctx.timeout;
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

        HttpGet httpRequest = new HttpGet(url);
        HttpClient client = new DefaultHttpClient(httpParameters);
        httpRequest.setParams(httpParameters);
        try {
            int statusCode = client.execute(httpRequest).getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.d("tag", "Connect Timeout...");
                return false;
            }
            Log.d("tag", "Got address...");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}

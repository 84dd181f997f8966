/*
 * Runs blocking HTTP requests with HttpURLConnection and copies the response body into memory or
 * into a file. Every public method funnels into doRequest, which opens the connection, optionally
 * writes a body, checks the status and copies the body in 1024-byte chunks with progress reports.
 * request wraps doRequest to choose where the body goes and to call onSuccess. Failures reach the
 * listener as strings carrying codes 2100 to 2103, and cancellation checks sit between stages. All
 * work runs on the caller's thread.
 */
package org.egret.runtime.nest;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * net类  用于提供http请求的get与post功能
 */
public class NestHttpClient {
    private static final String TAG = "EgretNet2";
    private static final int BUFFER_SIZE = 1024;
    private static final int TIME_OUT = 1000 * 10;

    /**
     * 关闭流
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 设置post数据
     *
     * @return 被取消时返回false
     */
    private boolean setPostData(HttpURLConnection httpURLConnection, String url, String aData, OnNetListener listener) throws IOException {
        // The body is encoded with the platform default charset. The stream closes in finally
        // either way, and a false return makes doRequest stop before reading any response.
        OutputStream outputStream = null;
        try {
            httpURLConnection.setDoOutput(true);// 使用 URL 连接进行输出
            outputStream = httpURLConnection.getOutputStream();
            if (handleCancel(listener, url)) {
                return false;
            }
            outputStream.write(aData.getBytes());
            return true;
        } finally {
            closeQuietly(outputStream);
        }
    }

    private void handleError(OnNetListener listener, String code, String err) {
        String msg = "error " + code + "::" + err;
        Log.e(TAG, msg);
        if (listener != null) {
            listener.onError("EgretNet2:" + msg);
        }
    }

    private boolean handleCancel(OnNetListener listener, String url) {
        if (isCancelled()) {
            String msg = "net:用户取消动作" + url;
            Log.d(TAG, msg);
            if (listener != null) {
                listener.onError("EgretNet2:" + msg);
            }
            return true;
        }
        return false;
    }

    private boolean isCancelled() {
        return false;
    }

    private boolean doRequest(String url, String aData, OutputStream output, OnNetListener listener) {
        if (url == null || output == null) {
            handleError(listener, "2100", "");
            return false;
        }
        Log.d("EgretPlatform", url);
        HttpURLConnection httpURLConnection = null;
        InputStream dataStream = null;

        try {
            URL aUrl = new URL(url);
            // The protocol match is case-insensitive. Both branches give an HttpURLConnection, and
            // the HTTPS cast adds no extra settings.
            boolean isHttpsCon = aUrl.getProtocol().toUpperCase().equals("HTTPS");
            if (isHttpsCon) {
                httpURLConnection = (HttpsURLConnection) aUrl.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) aUrl.openConnection();

            }
            httpURLConnection.setRequestMethod("GET"); // 设置请求方式
            httpURLConnection.setRequestProperty("Content-Type", "text/html;charset=utf-8");
            int contentLength = 0;
            if (handleCancel(listener, url)) {
                return false;
            }

            httpURLConnection.setConnectTimeout(TIME_OUT);
            httpURLConnection.setReadTimeout(TIME_OUT);

            // Any non-null aData, even an empty string, opens the output stream and sends a body.
            if (aData != null) {// 有数据的话,设置post数据
                if (!setPostData(httpURLConnection, url, aData, listener))
                    return false;
            }

            // getResponseCode sends the request. A code of 0, or any code from 400 up, becomes
            // error 2101 without reading the body; any other code has its body copied.
            int httpResponseCode = httpURLConnection.getResponseCode();
            if (httpResponseCode == 0 || httpResponseCode >= 400) {
                handleError(listener, "2101", url + ": " + httpResponseCode);
                return false;
            }
            // The length is -1 when the server does not give one, and that -1 is passed unchanged
            // to onProgress as the total.
            contentLength = httpURLConnection.getContentLength();// 得到数据长度
            dataStream = httpURLConnection.getInputStream();// 得到输入流
            if (handleCancel(listener, url)) {
                return false;
            }
            // 读取数据流
            byte[] buffer = new byte[BUFFER_SIZE];
            int count = 0;
            int total = 0;
            // A read that returns 0 or -1 ends the loop. Example: a 2500-byte body read in full
            // buffers gives onProgress(1024, 2500), then (2048, 2500), then (2500, 2500).
            while ((count = dataStream.read(buffer)) > 0) {
                if (handleCancel(listener, url))
                    return false;
                output.write(buffer, 0, count);
                total += count;
                if (listener != null) {
                    listener.onProgress(total, contentLength);
                }
            }
            return true;
        } catch (MalformedURLException e) {
            handleError(listener, "2102", url + e.getMessage());
            return false;

        } catch (IOException e) {
            handleError(listener, "2103", url + e.getMessage());
            return false;

        } finally {
            // This runs on every return path, including cancellation and errors.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();// 断开连接
            }
            closeQuietly(dataStream);
        }
    }

    /**
     * When a file is given it receives the body and postData is dropped, so downloads never send a
     * body. Otherwise the body is buffered in memory and decoded as UTF-8. onSuccess fires only if
     * doRequest returned true, and it receives null for file downloads.
     */
    private void request(String url, String postData, File out, OnNetListener listener) {
        OutputStream output = null;
        ByteArrayOutputStream memoryOutput = null;
        boolean succ = false;
        String data = null;
        try {
            if (out != null) {
                // Creates or truncates the file before connecting, so a failed request leaves an
                // empty or partial file.
                output = new FileOutputStream(out);
                succ = doRequest(url, null, output, listener);
                output.close();
            } else {
                memoryOutput = new ByteArrayOutputStream();
                succ = doRequest(url, postData, memoryOutput, listener);
                memoryOutput.close();
                data = memoryOutput.toString("UTF-8");
            }
            if (succ) {
                if (listener != null) {
                    Log.d("EgretPlatform", "" + data);
                    listener.onSuccess(data);
                }
            }
        } catch (IOException e) {
            // An IOException here reaches the listener twice: once through handleError and once as
            // the raw exception string.
            handleError(listener, "2103", url + e.getMessage());
            if (listener != null) {
                listener.onError(e.toString());
            }
        }
    }

    /**
     * @param url 传入的url地址
     * @return 服务器响应
     */
    public String getRequest(String url) {
        return postRequest(url, null);
    }

    public void getRequest(String url, OnNetListener listener) {
        postRequest(url, null, listener);
    }

    /**
     * @param url      传入的url地址
     * @param aRequest 请求需要添加的参数
     * @return 服务器响应
     */
    public String postRequest(String url, String aRequest) {
        // There is no listener, so failures are only logged. The result is the bytes written
        // before any failure, decoded with the platform default charset, so a failed request
        // usually returns an empty string.
        if (url == null) {
            return null;
        }
        String strResult = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            doRequest(url, aRequest, bos, null);
            bos.close();
            strResult = new String(bos.toByteArray());
            Log.d("EgretPlatform", strResult);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strResult;
    }

    public void postRequest(String url, String aRequest, OnNetListener listener) {
        // A null url returns silently, without the 2100 error that doRequest would report.
        if (url == null) {
            return;
        }
        request(url, aRequest, null, listener);
    }

    public void writeResponseToFile(String url, File outputFile, OnNetListener listener) {
        if (url == null || outputFile == null) {
            return;
        }
        request(url, null, outputFile, listener);
    }

    /**
     * onProgress gets the bytes received so far and the Content-Length, which is -1 when unknown.
     */
    public interface OnNetListener {
        public void onSuccess(String response);

        public void onProgress(int current, int total);

        public void onError(String error);
    }
}

/*
 * Handles the HTTP reply to a game config request made by GameLoader.downloadConfig. A failure
 * reissues the request with one fewer retry until the count is spent, then reports error level 0.
 * A reply is URL-decoded, parsed as JSON, applied to the loader, and handed to ConfigLoadedTask on
 * the GL thread.
 */
package org.egret.android.gameloader;

import android.util.Log;

import java.net.URLDecoder;

import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.net.ResponseListener;
import org.json.JSONObject;

class ConfigDownloadCallback implements ResponseListener {
    final GameLoader loader;
    final int retries;
    final String gameUrl;
    final String zipRoot;

    ConfigDownloadCallback(GameLoader loader, int maxTry, String gameUrl, String zipRoot) {
        this.loader = loader;
        retries = maxTry;
        this.gameUrl = gameUrl;
        this.zipRoot = zipRoot;
    }

    @Override
    public void onFailure(String errorMessage) {
        // With maxTry 2 there are up to three requests (2, then 1, then 0); after the last one
        // fails, error 0 is sent.
        if (retries > 0) {
            loader.downloadConfig(gameUrl, zipRoot, retries - 1);
        } else {
            loader.notifyError(0);
        }
    }

    @Override
    public void onProgress(int current, int total) {
    }

    @Override
    public void onResponse(byte[] buffer) {
        try {
            String content = new String(buffer);
            content = URLDecoder.decode(content, "UTF-8");
            JSONObject json = new JSONObject(content);
            // The result is unused, but getString throws when code_url is absent, so such a config
            // fails with error 1 before anything is applied.
            json.getString("code_url");
            loader.applyUpdateUrl(json);
            loader.applyPassword(json);
            loader.applyCustomParams(json);
            EgretContext.runOnGlThread(new ConfigLoadedTask(this));
        } catch (Exception e) {
            e.printStackTrace();
            loader.notifyError(1);
        }
    }

    @Override
    public void onResponseHeader(String headers) {
        Log.d(GameLoader.TAG, "ResponseHeader" + headers);
    }
}

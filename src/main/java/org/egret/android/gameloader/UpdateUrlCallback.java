/*
 * Handles the reply to GameLoader.loadConfig: the code_url in the URL-decoded JSON becomes the
 * version passed to checkForUpdate. A failed request or a bad reply runs the same check with an
 * empty version. The retry count is passed along unchanged.
 */
package org.egret.android.gameloader;

import java.net.URLDecoder;

import org.egret.runtime.net.ResponseListener;
import org.json.JSONObject;

class UpdateUrlCallback implements ResponseListener {
    final GameLoader loader;
    final int retries;

    UpdateUrlCallback(GameLoader loader, int retries) {
        this.loader = loader;
        this.retries = retries;
    }

    @Override
    public void onProgress(int current, int total) {
    }

    @Override
    public void onFailure(String cause) {
        this.loader.checkForUpdate("", retries);
    }

    @Override
    public void onResponse(byte[] body) {
        try {
            String content = new String(body);
            String decodedContent = URLDecoder.decode(content, "UTF-8");
            // getString throws when code_url is absent, which takes the catch path.
            String codeUrl = new JSONObject(decodedContent).getString("code_url");
            this.loader.checkForUpdate(codeUrl, retries);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.loader.checkForUpdate("", retries);
        }
    }

    @Override
    public void onResponseHeader(String headers) {
    }
}

/*
 * Follows the download of a game zip for GameLoader. Each progress report goes out together with
 * the game URL. A failure is logged and reported as error level 0. A finished response starts
 * unzipping into zipRoot, which works from the file at loader.downloadFile rather than from the
 * bytes received.
 */
package org.egret.android.gameloader;

import android.util.Log;

import org.egret.runtime.net.ResponseListener;

class ZipDownloadListener implements ResponseListener {
    final GameLoader loader;
    final String zipRoot;
    final String gameUrl;

    ZipDownloadListener(GameLoader loader, String zipRoot, String gameUrl) {
        this.loader = loader;
        this.zipRoot = zipRoot;
        this.gameUrl = gameUrl;
    }

    @Override
    public void onProgress(int current, int total) {
        loader.notifyProgress(gameUrl, current, total);
    }

    @Override
    public void onFailure(String errorMessage) {
        Log.e(GameLoader.TAG, "download zip failed: " + errorMessage);
        loader.notifyError(0);
    }

    @Override
    public void onResponse(byte[] buffer) {
        // the zip is saved in loader.downloadFile
        loader.unzipAndLoad(loader.downloadFile.getAbsolutePath(), zipRoot);
    }

    /**
     * Response headers need no handling here.
     */
    @Override
    public void onResponseHeader(String headers) {
    }
}

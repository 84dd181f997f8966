/*
 * Relays the unzip task's events to GameLoader. Progress is passed on as it comes. On completion
 * the loader first commits the downloaded version and then reports success. A failed unzip is
 * logged and reported as error level 2.
 */
package org.egret.android.gameloader;

import android.util.Log;

class UnzipListener implements org.egret.runtime.zip.UnzipListener {
    final GameLoader loader;

    UnzipListener(GameLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onProgress(int current, int total) {
        loader.notifyUnzipProgress(current, total);
    }

    @Override
    public void onComplete() {
        loader.commitDownloadedVersion();
        loader.notifySuccess();
    }

    @Override
    public void onError(String errorMessage) {
        Log.e(GameLoader.TAG, "unzip failed: " + errorMessage);
        loader.notifyError(2);
    }
}

/*
 * Tells the native engine, when run, to start the game with its updated URL.
 */
package org.egret.android.gameloader;

class ConfigLoadedTask implements Runnable {
    final ConfigDownloadCallback callback;

    ConfigLoadedTask(ConfigDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        JniShell.nativeStartGameWithUpdatedUrl();
    }
}

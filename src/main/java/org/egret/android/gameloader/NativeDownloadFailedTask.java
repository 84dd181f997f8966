/*
 * Reports to the native engine, when run, that downloading the game zip failed.
 */
package org.egret.android.gameloader;

class NativeDownloadFailedTask implements Runnable {
    final SplashController controller;

    NativeDownloadFailedTask(SplashController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        JniShell.nativeOnDownloadGameZipFailed();
    }
}

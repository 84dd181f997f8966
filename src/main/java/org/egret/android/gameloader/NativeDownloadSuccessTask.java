/*
 * Reports to the native engine, when run, that downloading the game zip succeeded.
 */
package org.egret.android.gameloader;

class NativeDownloadSuccessTask implements Runnable {
    final SplashController controller;

    NativeDownloadSuccessTask(SplashController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        JniShell.nativeOnDownloadGameZipSuccess();
    }
}

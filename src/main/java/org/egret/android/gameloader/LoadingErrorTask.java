/*
 * When run, calls the controller's onLoadingViewError first and then its
 * notifyNativeDownloadFailed.
 */
package org.egret.android.gameloader;

class LoadingErrorTask implements Runnable {
    final SplashController controller;

    LoadingErrorTask(SplashController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.onLoadingViewError();
        controller.notifyNativeDownloadFailed();
    }
}

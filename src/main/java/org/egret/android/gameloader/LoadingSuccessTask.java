package org.egret.android.gameloader;

class LoadingSuccessTask implements Runnable {
    final SplashController controller;

    LoadingSuccessTask(SplashController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // with custom loading the game's script reports the end (SplashController.callback)
        if (!controller.customLoadingFlag) {
            controller.onLoadingViewSuccess();
        }
        controller.notifyNativeDownloadSuccess();
    }
}

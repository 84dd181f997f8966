/*
 * Hands a progress value to the loading view when run. It calls the view's
 * onGameZipUpdateProgress(float) method by reflection through ReflectUtil.
 */
package org.egret.android.gameloader;

import org.egret.android.util.ReflectUtil;

class LoadingProgressTask implements Runnable {
    final SplashController controller;
    final float progress;

    LoadingProgressTask(SplashController controller, float progress) {
        this.controller = controller;
        this.progress = progress;
    }

    @Override
    public void run() {
        ReflectUtil.invokeMethod(controller.loadingView, "onGameZipUpdateProgress", new Class[]{float.class}, new Object[]{progress});
    }
}

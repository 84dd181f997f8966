/*
 * Removes the controller's loading view from its frame layout when run. Nothing happens if the
 * layout or the view is null.
 */
package org.egret.android.gameloader;

class RemoveLoadingViewTask implements Runnable {
    final SplashController controller;

    RemoveLoadingViewTask(SplashController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.framelayout == null || controller.loadingView == null) {
            return;
        }
        controller.framelayout.removeView(controller.loadingView);
    }
}

/*
 * Adds the controller's loading view to its frame layout when run. Nothing happens if the layout
 * or the view is null, or if the view already has a parent.
 */
package org.egret.android.gameloader;

class AddLoadingViewTask implements Runnable {
    final SplashController controller;

    AddLoadingViewTask(SplashController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.framelayout == null || controller.loadingView == null) {
            return;
        }
        // another add may have been posted before this one ran
        if (controller.loadingView.getParent() != null) {
            return;
        }
        controller.framelayout.addView(controller.loadingView);
    }
}

/*
 * Runs on an executor thread: it sleeps for the given milliseconds and then asks SplashController
 * to remove the loading view. An interrupted sleep still removes the view.
 */
package org.egret.android.gameloader;

class DelayedRemoveRunnable implements Runnable {
        final SplashController controller;
        final int delayMillis;

        DelayedRemoveRunnable(SplashController controller, int delayMillis) {
            this.controller = controller;
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delayMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }
            controller.removeLoadingView();
        }
    }

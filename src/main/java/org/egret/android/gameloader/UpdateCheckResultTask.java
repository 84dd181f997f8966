/*
 * Passes the result of a game update check to the native engine when run: whether an update is
 * needed, and the maxTry value.
 */
package org.egret.android.gameloader;

class UpdateCheckResultTask implements Runnable {
    final GameLoader loader;
    final boolean needUpdate;
    final int maxTry;

    UpdateCheckResultTask(GameLoader loader, boolean needUpdate, int maxTry) {
        this.loader = loader;
        this.needUpdate = needUpdate;
        this.maxTry = maxTry;
    }

    @Override
    public void run() {
        JniShell.setCheckGameUpdateResult(needUpdate, maxTry);
    }
}

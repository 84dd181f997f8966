package org.egret.android.util;

/**
 * Lists the files under resDir, relative to it, for JniShell.listUpdate.
 */
class ListUpdateTask implements Runnable {
    final String resDir;
    final int callback;

    ListUpdateTask(String resDir, int callback) {
        this.resDir = resDir;
        this.callback = callback;
    }

    @Override
    public void run() {
        JniShell.listCallback(callback, FileUtil.listRelativeFiles(resDir));
    }
}

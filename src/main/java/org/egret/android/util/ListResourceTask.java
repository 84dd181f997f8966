package org.egret.android.util;

import org.egret.runtime.zip.UnzipTask;

/**
 * Lists the APK's entries under resDir, relative to it, for JniShell.listResource.
 */
class ListResourceTask implements Runnable {
    final String apkPath;
    final String resDir;
    final int callback;

    ListResourceTask(String apkPath, String resDir, int callback) {
        this.apkPath = apkPath;
        this.resDir = resDir;
        this.callback = callback;
    }

    @Override
    public void run() {
        JniShell.listCallback(callback, UnzipTask.listEntries(apkPath, resDir));
    }
}

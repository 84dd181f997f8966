/*
 * Submits a background unzip for a native caller, identified by callbackId, to the shared task
 * executor; completion and progress are delivered back through the two native callback methods.
 */
package org.egret.runtime.zip;

import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.executor.TaskExecutor;

public class JniShell {
    public static void unzip(int callbackId, String zipPath, String destDir) {
        EgretContext.info("unzip::JniShell", String.format("%d, %s, %s", callbackId, zipPath, destDir));
        TaskExecutor executor = (TaskExecutor)EgretContext.getObject("executor");
        // If no executor is registered under "executor", the request is dropped without any
        // callback.
        if (executor == null) {
            return;
        }

        executor.submit(new UnzipTask(zipPath, destDir, new UnzipCallbackListener(callbackId)));
    }

    public native static void unzipCallback(int callbackId, int code, String message);
    public native static void unzipProgressCallback(int callbackId, int extractedBytes, int totalBytes);
}

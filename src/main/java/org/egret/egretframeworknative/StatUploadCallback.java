/*
 * Both outcomes of an upload go to the info log under DeviceStatReporter.logTag, and a failure is
 * logged with its cause. The response body, headers and progress reports are not examined.
 */
package org.egret.egretframeworknative;

import org.egret.runtime.net.ResponseListener;

/**
 * Logs the result of a statistics upload.
 */
class StatUploadCallback implements ResponseListener {
    final StatUploadRunnable runnable;

    StatUploadCallback(StatUploadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onResponse(byte[] body) {
        EgretContext.info(DeviceStatReporter.logTag, "stat upload success");
    }

    @Override
    public void onFailure(String cause) {
        EgretContext.info(DeviceStatReporter.logTag, "stat upload fails: " + cause);
    }

    @Override
    public void onResponseHeader(String headers) {
    }

    @Override
    public void onProgress(int current, int total) {
    }
}

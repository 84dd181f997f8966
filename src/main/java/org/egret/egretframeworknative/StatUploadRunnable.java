/*
 * Posts the reporter's encrypted request body to its report URL after host resolution, on the
 * thread started by DeviceStatReporter.report, and hands the response to a StatUploadCallback.
 */
package org.egret.egretframeworknative;

import org.egret.runtime.net.HttpRequest;

class StatUploadRunnable implements Runnable {
    final DeviceStatReporter reporter;

    StatUploadRunnable(DeviceStatReporter dsr) {
        this.reporter = dsr;
    }

    @Override
    public void run() {
        StatUploadCallback uploadCallback = new StatUploadCallback(this);
        // resolveHostUrl makes a blocking HTTP request, which is why it runs on this thread rather
        // than in report.
        new HttpRequest.Builder(
            DeviceStatReporter.resolveHostUrl(reporter.reportUrl))
            .setMethod("POST")
            .setBody(reporter.requestBody.getBytes())
            .setCallback(uploadCallback)
            .build().execute();
    }
}

/*
 * An EgretContext log sink that writes each message to Android's error log.
 */
package org.egret.egretframeworknative;

import android.util.Log;

final class ErrorLogSink implements EgretContext.LogSink {
    @Override
    public void write(String logTag, String msg) {
        Log.e(logTag, msg);
    }
}

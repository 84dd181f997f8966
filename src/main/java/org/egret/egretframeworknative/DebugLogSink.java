/*
 * An EgretContext log sink that writes each message to Android's debug log.
 */
package org.egret.egretframeworknative;

import android.util.Log;

final class DebugLogSink implements EgretContext.LogSink {
    @Override
    public void write(String logTag, String msg) {
        Log.d(logTag, msg);
    }
}

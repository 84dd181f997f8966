/*
 * An EgretContext log sink that writes each message to Android's warning log.
 */
package org.egret.egretframeworknative;

import android.util.Log;

final class WarnLogSink implements EgretContext.LogSink {
    @Override
    public void write(String logTag, String msg) {
        Log.w(logTag, msg);
    }
}

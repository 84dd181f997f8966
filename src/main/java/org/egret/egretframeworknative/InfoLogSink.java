/*
 * An EgretContext log sink that writes each message to Android's info log.
 */
package org.egret.egretframeworknative;

import android.util.Log;

final class InfoLogSink implements EgretContext.LogSink {
    @Override
    public void write(String logTag, String msg) {
        Log.i(logTag, msg);
    }
}

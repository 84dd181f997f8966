/*
 * Sends an empty UTF-8 byte array to the native text-insertion call.
 */
package org.egret.egretframeworknative;

import java.io.UnsupportedEncodingException;

final class InsertTextRunnable implements Runnable {
    @Override
    public void run() {
        try {
            EGTJniShell.nativeInsertText("".getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}

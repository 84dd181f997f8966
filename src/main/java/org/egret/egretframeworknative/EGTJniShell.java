package org.egret.egretframeworknative;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.egret.egretframeworknative.engine.EgretNativeUI;

/**
 * Calls into the engine's core that do not belong to one feature, and the text-input entries the
 * engine calls back.
 */
public class EGTJniShell {

    public static native void nativeSetCachePath(String path);

    public static native String nativeReadCache();

    public static native void setFuncInfo(String funcInfo);

    public static native void uploadDate(Context context, String imsi, String imei, String androidId, String mac);

    public static native void nativeInsertText(byte[] text);

    public static native void nativeDeleteBackward();

    public static native void nativeEditDone();

    /** The engine ends text input: the registered EditTextOps finishes editing on the UI thread. */
    public static void finishEditing() {
        EgretNativeUI.runOnUIThread(new EditTextRunnable());
    }

    /** Hands the engine text typed by the player, on the GL thread. */
    public static void insertText(final String text) {
        EgretContext.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                try {
                    nativeInsertText(text.getBytes("UTF8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Hands the engine empty text on the GL thread, as a cancelled edit does. */
    public static void insertEmptyText() {
        EgretContext.runOnGlThread(new InsertTextRunnable());
    }
}

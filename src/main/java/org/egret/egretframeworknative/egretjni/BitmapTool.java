package org.egret.egretframeworknative.egretjni;

import org.egret.android.util.ReflectUtil;

/**
 * Texture dump and upload in the engine; the engine reports an upload's progress through the
 * static entries below, which reach the listener given to uploadAllTextures.
 */
public class BitmapTool {

    private static Object uploadTextureListener;

    public static void dumpAllTextures() {
        nativeDumpAllTextures();
    }

    public static void uploadAllTextures(Object listener) {
        uploadTextureListener = listener;
        nativeUploadAllTextures();
    }

    private static native void nativeDumpAllTextures();

    private static native void nativeUploadAllTextures();

    public static void onUploadTextureStart() {
        ReflectUtil.invokeMethod(uploadTextureListener, "onUploadTextureStart", null, null);
    }

    public static void onUploadTextureProgress(String imgFile, boolean isSuccess, int currentNum, int totalNum) {
        ReflectUtil.invokeMethod(uploadTextureListener, "onUploadTextureProgress",
                new Class[]{String.class, boolean.class, int.class, int.class},
                new Object[]{imgFile, isSuccess, currentNum, totalNum});
    }

    public static void onUploadTextureComplete() {
        ReflectUtil.invokeMethod(uploadTextureListener, "onUploadTextureComplete", null, null);
    }
}

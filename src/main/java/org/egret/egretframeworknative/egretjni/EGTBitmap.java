/*
 * Keeps a static weak reference to the Android Context passed to setContext, so the class holds
 * the Context without keeping it alive, next to a static name string and map.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class EGTBitmap {

    private static final HashMap cache = new HashMap();
    public static final String CLASS_NAME = "org.egret.egretframeworknative.egretjni.EGTBitmap";
    /**
     * Android.Content.Context 上下文
     */
    private static WeakReference contextRef;

    public static void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

}

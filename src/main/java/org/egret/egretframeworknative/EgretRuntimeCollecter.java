package org.egret.egretframeworknative;

import android.content.Context;

/**
 * Carries the runtime's exit, crash and reload events to the one registered listener.
 */
public class EgretRuntimeCollecter {

    public interface EgretRuntimeListener {

        void onEgretRuntimeCrash(Context context, String info);

        void onEgretRuntimeExit(Context context);

        void onReloadStart();

        void onReloadProgress(float percent);

        void onReloadComplete(boolean success);
    }

    private static EgretRuntimeListener listener;
    private static Context context;

    public static void setEgretRuntimeListener(EgretRuntimeListener runtimeListener, Context appContext) {
        listener = runtimeListener;
        context = appContext;
    }

    public static boolean isListenerExists() {
        return listener != null;
    }

    public static void notifyEgretRuntimeWillExit() {
        if (listener != null) {
            listener.onEgretRuntimeExit(context);
        }
    }

    public static void notifyEgretRuntimeCrash(String info) {
        if (listener != null) {
            listener.onEgretRuntimeCrash(context, info);
        }
    }

    /** The engine calls this when a reload of the game starts. */
    public static void notifyReloadStart() {
        if (listener != null) {
            listener.onReloadStart();
        }
    }

    /** The engine calls this with the reload's progress. */
    public static void notifyReloadProgress(float percent) {
        if (listener != null) {
            listener.onReloadProgress(percent);
        }
    }

    /** The engine calls this when the reload ends. */
    public static void notifyReloadComplete(boolean success) {
        if (listener != null) {
            listener.onReloadComplete(success);
        }
    }
}

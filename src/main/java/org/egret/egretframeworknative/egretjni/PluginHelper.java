package org.egret.egretframeworknative.egretjni;

import java.util.ArrayList;

/**
 * Script messages between the engine and the Java side.
 */
public class PluginHelper {

    public interface PluginListener {
        void onMessage(String message);
    }

    private static final ArrayList<PluginListener> listeners = new ArrayList<PluginListener>();

    /** A listener already added is not added again. */
    public static void addPluginLlistener(PluginListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removePluginLlistener(PluginListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Sends a message to the game's script. */
    public static native void postInfoToJS(String info);

    /** The engine calls this with each message the script sends; every listener gets it. */
    public static void getInfoFromJS(String info) {
        ArrayList<PluginListener> current;
        synchronized (listeners) {
            current = new ArrayList<PluginListener>(listeners);
        }
        for (PluginListener listener : current) {
            listener.onMessage(info);
        }
    }
}

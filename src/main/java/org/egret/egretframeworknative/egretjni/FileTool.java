package org.egret.egretframeworknative.egretjni;

import android.content.res.AssetManager;

/**
 * Holds the app's asset manager, set by the runtime on init.
 */
public class FileTool {

    private static AssetManager assetManager;

    public static void setAssetManager(AssetManager manager) {
        assetManager = manager;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }
}

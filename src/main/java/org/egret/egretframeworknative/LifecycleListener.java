package org.egret.egretframeworknative;

import android.content.Context;

/**
 * A part of the runtime that follows the runtime's lifecycle.
 */
public interface LifecycleListener {

    void onCreate(Context context);

    void onResume();

    void onPause();

    void onDestory();
}

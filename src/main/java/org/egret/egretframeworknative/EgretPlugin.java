package org.egret.egretframeworknative;

/**
 * A built-in plugin of the runtime.
 */
public interface EgretPlugin extends LifecycleListener {
}

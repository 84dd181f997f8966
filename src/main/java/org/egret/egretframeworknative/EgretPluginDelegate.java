package org.egret.egretframeworknative;

/**
 * The delegate of EgretPluginManager.
 */
public interface EgretPluginDelegate {
}

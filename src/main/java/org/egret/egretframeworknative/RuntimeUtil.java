package org.egret.egretframeworknative;

/**
 * Logging and the runtime's components for code outside this package.
 */
public class RuntimeUtil {

    public static void logDebug(String tag, String msg) {
        EgretContext.debug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        EgretContext.info(tag, msg);
    }

    public static void logError(String tag, String msg) {
        EgretContext.error(tag, msg);
    }

    /** The context object registered under that name, or null. */
    public static Object getComponent(String name) {
        return EgretContext.getObject(name);
    }
}

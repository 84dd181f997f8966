/*
 * Keeps one process-wide instance reached through static methods, holding a string-keyed object
 * registry, a task executor, a file logger and a log level. create must run before putObject or
 * setLogLevel, and the executor methods catch the NullPointerException of a missing instance and
 * log a disposed message instead. When no instance exists, log output goes only to the sink;
 * otherwise it is written only when the message level is at or above the configured level, and is
 * then also appended to the file logger. dispose clears the registry values, flushes and closes
 * the log file and drops the instance.
 */
package org.egret.egretframeworknative;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.android.util.LogFileWriter;

public class EgretContext {

    private File rootDir;

    /**
     * Registry keyed by strings, such as "app_context", "ui_handler" and "executor", that the
     * other classes read through getObject.
     */
    private HashMap contextObjects = new HashMap();

    private LogFileWriter fileLogger = new LogFileWriter();

    interface LogSink {

        void write(String logTag, String msg);
    }

    /**
     * Declaration order is used: log compares with compareTo and setLogLevel indexes values(), so
     * All lets every message through and Off blocks them all.
     */
    private enum LogLevel {
        All, Debug, Info, Warn, Error, Off
    }

    private LogLevel logLevel = LogLevel.All;

    private static EgretContext instance;

    private org.egret.runtime.executor.TaskExecutor executor = new org.egret.runtime.executor.TaskExecutor();

    private static void reportDisposed() {
        Log.e("EgretContext", "Egret context is disposed!!!");
    }

    public static void info(String logTag, String msg) {
        EgretContext.log(logTag, msg, LogLevel.Info, new InfoLogSink());
    }

    public static String getLogContent() {
        if (instance == null || instance.fileLogger == null)
            return null;

        return instance.fileLogger.getLogContent();
    }

    public static Boolean debugMode = false;


    public static void debug(String logTag, String msg) {
        EgretContext.log(logTag, msg, LogLevel.Debug, new DebugLogSink());
    }

    /**
     * A message passes when the configured level is not above its own; with Warn set, info is
     * dropped and error is written, and the file gets the level ordinal.
     */
    private static void log(String logTag, String msgText, LogLevel lvl, LogSink sink) {
        String msg = logTag + ":" + msgText;
        EgretContext context = EgretContext.instance;
        if (context == null) {
            sink.write("EgretContext", msg);
            return;
        }

        if (context.logLevel.compareTo(lvl) <= 0) {
            sink.write("EgretContext", msg);

            LogFileWriter fileLogger = context.fileLogger;
            if (fileLogger != null) {
                fileLogger.write(msg, lvl.ordinal());
            }
        }
    }

    public static void warn(String logTag, String msg) {
        EgretContext.log(logTag, msg, LogLevel.Warn, new WarnLogSink());
    }

    public static void error(String logTag, String msg) {
        EgretContext.log(logTag, msg, LogLevel.Error, new ErrorLogSink());
    }

    /**
     * Without an instance the tag info is empty, giving "error tag::msg"; otherwise the file
     * logger's info for the tag goes between the colons.
     */
    public static String formatError(String logTag, String msgText) {
        if (instance == null) {
            return "error " + logTag + "::" + msgText;
        } else {
            return "error " + logTag + ":" + instance.fileLogger.getTagInfo(logTag) + ":" + msgText;
        }
    }

    /**
     * Logs a warning and returns null for a missing instance, a null key or an absent key; a key
     * whose value is null returns null without warning.
     */
    public static synchronized Object getObject(String key) {
        if (instance == null || instance.contextObjects == null || key == null || !instance.contextObjects.containsKey(key)) {
            Log.w("EgretContext", "not found " + key);
            return null;
        }

        return instance.contextObjects.get(key);
    }

    public static void putObject(String key, Object value) {
        instance.contextObjects.put(key, value);
    }

    /**
     * Values 1 to 5 map to Debug through Off, for example 3 gives Warn; 0, negatives and larger
     * values all give All.
     */
    public static void setLogLevel(int lvl) {
        if (lvl > 0 && lvl < LogLevel.values().length) {
            instance.logLevel = LogLevel.values()[lvl];
        } else {
            instance.logLevel = LogLevel.All;
        }
    }

    public static void pauseExecutor() {
        try {
            instance.executor.pause();
        } catch (NullPointerException e) {
            EgretContext.reportDisposed();
        }
    }

    public static void resumeExecutor() {
        try {
            instance.executor.resume();
        } catch (NullPointerException e) {
            EgretContext.reportDisposed();
        }
    }

    public static void postToExecutor(Runnable r) {
        try {
            instance.executor.post(r);
        } catch (NullPointerException e) {
            EgretContext.reportDisposed();
        }
    }

    public static void shutdownExecutor() {
        try {
            instance.executor.shutdown();
        } catch (NullPointerException e) {
            EgretContext.reportDisposed();
        }
    }

    /**
     * Returns false both when no instance exists and when the executor is cancelled.
     */
    public static boolean isExecutorRunning() {
        try {
            if (instance != null)
                return !instance.executor.isCancelled();
        } catch (NullPointerException e) {
            EgretContext.reportDisposed();
        }

        return false;
    }

    /**
     * Values are set to null but the keys stay, so after a later create getObject returns null
     * without a warning for them.
     */
    public static void dispose() {
        if (instance == null)
            return;

        if (instance.contextObjects != null) {
            Iterator<Map.Entry<String, Object>> it = instance.contextObjects.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                entry.setValue(null);
            }
        }

        instance.fileLogger.flush();
        instance.fileLogger.close();

        instance.fileLogger = null;
        instance = null;
    }

    private EgretContext() {


    }

    /**
     * Replaces any existing instance without disposing it, then registers the new executor under
     * "executor".
     */
    public static void create() {
        EgretContext.instance = new EgretContext();
        putObject("executor", instance.executor);
    }

    /**
     * Ignored before create or after dispose, since both need an instance with a file logger.
     */
    public static void setRootDir(File root) {
        if (EgretContext.instance == null || instance.fileLogger == null)
            return;
        instance.rootDir = root;
        instance.fileLogger.setDirectory(root);
    }


    /**
     * Queues r on the GL thread of the view registered as "ui_handler"; when none is registered r
     * is dropped and an error is logged.
     */
    public static void runOnGlThread(Runnable r) {
        GL2JNIView view = (GL2JNIView) EgretContext.getObject("ui_handler");
        if (view == null) {
            Log.e("EgretContext", "sendToGlThread uiView is null");
            return;
        }
        view.queueEvent(r);
    }
}

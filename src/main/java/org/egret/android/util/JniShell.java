/*
 * Static bridge between native code and Android helpers: display metrics, MD5, XML-to-JSON
 * conversion and resource listing. Both listing methods look up "app_context" and "executor" in
 * EgretContext. They report null through the native listCallback at once if either is missing;
 * otherwise they queue a task on the executor that reports later.
 */
package org.egret.android.util;

import android.content.Context;

import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.executor.TaskExecutor;

public class JniShell
{
    public static int getDisplayDpi()
    {
        Context ctx = (Context)EgretContext.getObject("app_context");
        return DisplayInfo.dpi(ctx);
    }

    public static float getDisplayDensityDpi()
    {
        Context ctx = (Context)EgretContext.getObject("app_context");
        return DisplayInfo.density(ctx);
    }

    /**
     * Implemented in native code. The int callback is an opaque handle passed back unchanged.
     */
    static native void listCallback(int callback, String[] array);
    public static void listResource(int callback, String resDir) {

        Context ctx = (Context)EgretContext.getObject("app_context");
        TaskExecutor executor = (TaskExecutor)EgretContext.getObject("executor");

        if (ctx == null || executor == null) {

            listCallback(callback,  null);
            return;
        }

        // sourceDir is the installed APK's path, which ListResourceTask receives along with the
        // directory.
        String apkPath = ctx.getApplicationInfo().sourceDir;

        executor.execute(new ListResourceTask(apkPath, resDir, callback));
    }

    public static void listUpdate(int callback, String resDir) {

        Context ctx = (Context)EgretContext.getObject("app_context");
        TaskExecutor executor = (TaskExecutor)EgretContext.getObject("executor");

        if (ctx == null || executor == null) {

            listCallback(callback,  null);
            return;
        }

        // The context is only checked here; the task gets the directory alone.
        executor.execute(new ListUpdateTask(resDir, callback));
    }


    public static String md5(String message)
    {
        return Md5Util.md5(message);
    }

    public static String xmlStr2JsonStr(String xmlStr)
    {
        return ValueConverter.xmlToJson(xmlStr);
    }


}

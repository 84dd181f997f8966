/*
 * Calls or checks a method by name and parameter types through reflection. Both methods try
 * getDeclaredMethod first, which covers any access level but only the object's own class, then
 * fall back to getMethod for public methods, inherited ones included. Failures are printed or
 * logged and turned into null or false rather than thrown.
 */
package org.egret.android.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.egret.egretframeworknative.EgretContext;

public class ReflectUtil {

    public static Object invokeMethod(Object javaObj, String methodName, Class[] paramTypes, Object[] params) {

        if (javaObj == null) return null;
        if (methodName == null) return null;

        try {


            // A private method found here throws IllegalAccessException on invoke, which leads to
            // null below.
            Method method = javaObj.getClass().getDeclaredMethod(methodName, paramTypes);
            if (method == null) return null;

            // A void method also returns null, so callers cannot tell it apart from a failure.
            return  method.invoke(javaObj, params);

        } catch (NoSuchMethodException exception) {
            try {

                // Reached only when the class itself does not declare the method, for example a
                // public method inherited from a superclass.
                Method method = javaObj.getClass().getMethod(methodName,paramTypes);
                if (method == null) return null;

                return method.invoke(javaObj,params);

            }
            catch (Exception e) {

                e.printStackTrace();

            }
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {

            exception.printStackTrace();

        }

        return null;
    }

    /**
     * Logs through EgretContext only when both lookups fail.
     */
    public static boolean hasMethod(Object javaObj, String methodName, Class[] paramTypes) {

        if (javaObj == null) return false;
        if (methodName == null) return false;

        try {

            Method method = javaObj.getClass().getDeclaredMethod(methodName, paramTypes);
            if (method != null) return true;

        } catch (NoSuchMethodException exception) {
            try {

                Method method = javaObj.getClass().getMethod(methodName,paramTypes);
                if (method != null) return true;
            }
            catch (NoSuchMethodException e) {

                EgretContext.error("ReflectUtil","No such java method: " + methodName);

            }
        }

        return false;
    }
}

/*
 * Converts loosely typed values: booleans from mixed objects, and XML text to JSON through
 * XmlTextParser.
 */
package org.egret.android.util;

public class ValueConverter {

    /**
     * Only null, "0" and "false" give false; an Integer 0 is not equal to "0", so it gives true.
     */
    public static Boolean toBoolean(Object value) {

        if (value == null) return false;
        if (value.equals("0")) return false;
        if (value.equals("false")) return false;

        return true;
    }

    public static String xmlToJson(String xmlText) {

        return XmlTextParser.parseXmlText(xmlText);
    }
}

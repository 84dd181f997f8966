/*
 * A node of an in-memory XML tree built by XmlTreeHandler. toString serializes it as JSON,
 * recursing into children.
 */
package org.egret.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Node;

class XmlNode {
    public int nodeType = Node.ELEMENT_NODE;
    public String text;

    public String name;
    public String localName;
    public String namespace;
    public String prefix;


    /**
     * Maps qualified attribute names to values. Being a HashMap, it does not keep document order
     * in the JSON.
     */
    public Map attributes = new HashMap();
    public ArrayList children = new ArrayList();

    public XmlNode parent;

    public String toString() {

        // Text nodes carry only their type and quoted text.
        if (nodeType != Node.ELEMENT_NODE) {

            // nodeType is written as a string, so a text node gives "nodeType":"3".
            return "{\"nodeType\":\"" + nodeType +"\",\"text\":"+JSONObject.quote(text)+"}";

        }

        String attributesText = "{";

        Boolean isFirst = true;

        for (Object o : attributes.entrySet()) {

            Map.Entry entry = (Map.Entry) o;

            if (isFirst) {
                isFirst = false;
                attributesText += "\"";
            }
            else {
                attributesText += ",\"";
            }

            // Values are escaped with JSONObject.quote. Keys are inserted as they are.
            attributesText += entry.getKey()+"\":"+JSONObject.quote((String) entry.getValue());
        }

        attributesText += "}";

        String childrenText = "[";
        isFirst = true;

        for(Object o: children) {

            XmlNode node = (XmlNode)o;

            if (isFirst) {
                isFirst = false;

            }
            else {
                childrenText += ",";
            }

            childrenText += node.toString();
        }
        childrenText += "]";

        // The name fields are inserted without escaping, and a null field prints as the word null
        // inside quotes.
        String result =
                "{\"nodeType\":\"" + nodeType +"\"," +
                "\"attributes\":" + attributesText + "," +
                "\"children\":" + childrenText + "," +
                "\"name\":\"" + name + "\"," +
                "\"prefix\":\"" + prefix + "\"," +
                "\"localName\":\"" + localName + "\"," +
                "\"namespace\":\"" + namespace + "\"" +
                "}";



        return result;
    }

}

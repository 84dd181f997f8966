/*
 * SAX handler that builds an XmlNode tree. characters buffers text. startElement and endElement
 * first flush that buffer as a trimmed text child of the current node. startElement then creates
 * the element, moves "xmlns:" declarations into a prefix map shared across the whole document,
 * resolves the namespace and descends into the element. endElement steps back to the parent.
 */
package org.egret.android.util;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XmlTreeHandler extends DefaultHandler {
    /**
     * Set to the first element started.
     */
    public XmlNode rootNode;
    private  XmlNode currentNode;

    /**
     * Maps prefix to URI. Entries are never removed, so a later declaration of the same prefix
     * overwrites the earlier one.
     */
    private HashMap namespaces = new HashMap();
    // Text since the last tag; SAX may hand one run of text over in several calls.
    private StringBuilder chars = new StringBuilder();

    public void characters(char ch[], int start, int length) {
        chars.append(ch, start, length);
    }

    /**
     * Text is trimmed, so "  hi " becomes "hi", and whitespace-only runs add no node.
     */
    private void addText() {
        String value = chars.toString().trim();
        chars.setLength(0);

        if (value.isEmpty()) return;

        XmlNode textNode = new XmlNode();
        textNode.nodeType = Node.TEXT_NODE;
        textNode.text = value;

        currentNode.children.add(textNode);

    }

    public void endElement(java.lang.String uri, java.lang.String localName,
                           java.lang.String qName) {
        addText();

        // The root has no parent, so it stays current after it ends.
        if (currentNode.parent != null) {
            currentNode = currentNode.parent;
        }
    }


    public void startElement(java.lang.String uri, java.lang.String localName,
                             java.lang.String qName, Attributes attributes) {
        addText();

        XmlNode node = new XmlNode();
        int length = attributes.getLength();

        for(int i=0;i < length; ++i ){

            String name = attributes.getQName(i);
            String value = attributes.getValue(i);

            // The plain "xmlns" default declaration does not match and stays an ordinary
            // attribute.
            if (name.indexOf("xmlns:") == 0) {

                // Removes the six characters of "xmlns:", so "xmlns:svg" registers "svg".
                String namespace = name.substring(6);
                namespaces.put(namespace, value);
            } else {
                node.attributes.put(name, value);
            }
        }

        int index = qName.indexOf(":");

        node.name = qName;

        // Unprefixed names always get an empty namespace, whatever URI the parser passed.
        if ( index == -1) {

                node.namespace = "";
                node.prefix = "";
                node.localName = qName;
            }
        else {
                String prefix = qName.substring(0, index);

                // With no URI from the parser, the prefix map decides; an undeclared prefix leaves
                // namespace null.
                if (uri == null || uri.isEmpty()) {
                    node.namespace = (String) namespaces.get(prefix);
                } else {
                    node.namespace = uri;
                }

                node.prefix = prefix;
                node.localName = qName.substring(index+1);

            }

        // No current node means this is the first element, so it becomes the root.
        if (currentNode == null) {
            rootNode = node;
        }
        else {
            currentNode.children.add(node);
            node.parent = currentNode;
        }

        currentNode = node;

    }

}

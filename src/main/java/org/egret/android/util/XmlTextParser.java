package org.egret.android.util;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import org.egret.egretframeworknative.EgretContext;

public class XmlTextParser {

    /**
     * The root element as the JSON of XmlNode, or null when the text is not well-formed XML.
     */
    public static String parseXmlText(String xmlText) {

        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XmlTreeHandler handler = new XmlTreeHandler();
            parser.parse(new InputSource(new StringReader(xmlText)), handler);

            return handler.rootNode.toString();
        } catch (Exception e) {
            EgretContext.error("XmlTextParser", e.getMessage());
        }
        return null;
    }
}

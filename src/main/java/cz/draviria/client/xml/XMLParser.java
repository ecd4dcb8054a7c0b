package cz.draviria.client.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import cz.draviria.client.logs.LogSystem;

/**
 * DOM helpers for the configuration.xml of an x-kiwi-web-1 package.
 */
public class XMLParser {

    /**
     * Parses xml into a DOM document, or returns null when it is not well-formed.
     */
    public static Document getDomElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            LogSystem.e("XML parse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the attribute name of node, or "" when the node lacks it.
     */
    public static String getAttributeValue(Node node, String name) {
        Node a = node.getAttributes().getNamedItem(name);
        return a == null ? "" : a.getNodeValue();
    }
}

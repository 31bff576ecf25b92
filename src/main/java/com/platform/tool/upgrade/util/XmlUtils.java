package com.platform.tool.upgrade.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the upgrade steps.
 */
public class XmlUtils {

    /**
     * Returns the nodes that the XPath expression selects in doc, an empty list when nothing
     * matches. The documents are parsed without namespace awareness, so an unprefixed path
     * matches elements under a default xmlns. A bad expression throws IllegalArgumentException.
     */
    public static NodeList selectNodes(String xpath, Document doc) {
        try {
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(xpath, e);
        }
    }

    /**
     * Appends to parent a deep copy of node, imported into doc. The node itself stays in its own
     * document.
     */
    public static void importNode(Node parent, Document doc, Node node) {
        parent.appendChild(doc.importNode(node, true));
    }
}

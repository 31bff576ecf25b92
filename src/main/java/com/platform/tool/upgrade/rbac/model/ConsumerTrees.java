package com.platform.tool.upgrade.rbac.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses ConsumerTrees.xml to prepare for upgrade. Reads from ConsumerTrees.xml
 * and converts data into an organized form. The following types of users can be
 * scoped to consumer hierarchies in ConsumerTrees.xml:
 * <ul>
 * <li>Cluster level admin users: scoping not needed, apply to all sub consumers
 * of a consumer hierarchy</li>
 * <li>Consumer level admin users: scoping needed, apply to all sub consumers of
 * a consumer hierarchy</li>
 * <li>Consumer level normal user: scoping needed, apply to all sub consumers of
 * a consumer hierarchy</li>
 * </ul>
 */
public class ConsumerTrees {

    /**
     * Cluster-level names are kept unique and in document order.
     */
    private ArrayList<String> clusterAdmins = new ArrayList<String>();
    private ArrayList<String> clusterReadonlyAdmins = new ArrayList<String>();
    /**
     * Keyed by user name; each user holds merged consumer paths with sub paths collapsed.
     */
    private ConsumerUserArray consumerAdmins = new ConsumerUserArray();
    private ConsumerUserArray consumerUsers = new ConsumerUserArray();

    public ConsumerTrees(final File xml) throws ParserConfigurationException,
            SAXException, IOException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                .newInstance();
        // Do not resolve external entities.
        builderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc = builder.parse(xml);
        doc.getDocumentElement().normalize();

        // Cluster level admin users.
        NodeList nodes = doc.getElementsByTagName("ClusterAdmin");
        // getElementsByTagName matches at any depth, in document order.
        for (int index = 0; index < nodes.getLength(); index++) {
            // The text is used as the user name exactly, with no trimming, so surrounding
            // whitespace makes a distinct user.
            String user = nodes.item(index).getTextContent();
            // Only put unique users into the container. The ConsumerTrees.xml
            // may contain duplicate admin users.
            if (!clusterAdmins.contains(user)) {
                clusterAdmins.add(user);
            }
        }

        // Cluster read only admin users.
        nodes = doc.getElementsByTagName("ClusterReadOnlyAdmin");
        for (int index = 0; index < nodes.getLength(); index++) {
            String user = nodes.item(index).getTextContent();
            if (!clusterReadonlyAdmins.contains(user)) {
                clusterReadonlyAdmins.add(user);
            }
        }

        // Consumer level admin users.
        nodes = doc.getElementsByTagName("Admin");
        for (int index = 0; index < nodes.getLength(); index++) {
            String userName = nodes.item(index).getTextContent();
            // Each Admin element adds the path of its enclosing Consumer chain. addConsumer drops
            // duplicates and any paths already covered.
            consumerAdmins.get(userName).addConsumer(
                    getConsumerName(nodes.item(index), null));
        }

        // Consumer level normal users.
        nodes = doc.getElementsByTagName("User");
        for (int index = 0; index < nodes.getLength(); index++) {
            String userName = nodes.item(index).getTextContent();
            consumerUsers.get(userName).addConsumer(
                    getConsumerName(nodes.item(index), null));
        }
    }

    /**
     * This method returns the consumer name for a "User" or "Admin" element by
     * scanning the DOM tree upwards.
     * 
     * @param element
     *            The {@link org.w3c.dom.Node} object.
     * @param suffix
     *            The output path.
     * @return The consumer name of the element.
     */
    private String getConsumerName(final Node element, String suffix) {
        // Builds the path from the innermost Consumer outward. For example, ConsumerHierarchy >
        // Consumer A > Consumer B > Admin gives "/A/B". Elements that are not Consumers in between
        // are passed over.
        Node parent = element.getParentNode();
        // The climb stops at the Document node, which is not an Element.
        if (parent != null && parent instanceof Element) {
            String name = parent.getNodeName();
            if (name.equals("Consumer")) {
                if (suffix == null) {
                    suffix = ((Element) parent).getAttribute("ConsumerName");
                } else {
                    suffix = ((Element) parent).getAttribute("ConsumerName")
                            + "/" + suffix;
                }
                return getConsumerName(parent, suffix);
            } else if (name.equals("ConsumerHierarchy")) {
                return suffix == null ? "/" : "/" + suffix;
            } else {
                return getConsumerName(parent, suffix);
            }
        }

        /*
         * Reached only when the element has no ConsumerHierarchy ancestor.
         */
        return null;
    }

    public ArrayList<String> getClusterAdmins() {
        return clusterAdmins;
    }

    public ArrayList<String> getClusterReadonlyAdmins() {
        return clusterReadonlyAdmins;
    }

    public ConsumerUserArray getConsumerAdmins() {
        return consumerAdmins;
    }

    public ConsumerUserArray getConsumerUsers() {
        return consumerUsers;
    }

}

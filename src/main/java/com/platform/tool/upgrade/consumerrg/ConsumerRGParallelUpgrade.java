/*
 * Merges an older cluster's consumer, resource group and user XML configuration with a newer one
 * by editing the older DOM documents in place, so they pick up new version numbers, built-in
 * consumers and resource groups while keeping existing definitions. The constructor drives the
 * whole run: it reads the -i and -o directories, then handles users.xml, ConsumerTrees.xml and
 * ResourceGroups.xml in that order. Each step parses both copies with the same parser settings and
 * ends by backing up the new-side file under a timestamped name. ConsumerTrees work has two parts:
 * the consumer hierarchy is pruned of built-in consumers and Admin/User entries and then merged by
 * name, and the distribution trees are merged recursively, with missing consumers built from
 * policy templates. Built-in renames recorded during the tree merge are then applied to ConsumerID
 * references, and the edited old-side documents are exposed through getters.
 */
package com.platform.tool.upgrade.consumerrg;

import com.platform.tool.upgrade.SymMessages;
import com.platform.tool.upgrade.util.FileUtils;
import com.platform.tool.upgrade.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides the methods used to upgrade the consumer,
 * resource group and user information.
 */
public class ConsumerRGParallelUpgrade {

    /**
     * Paths of the three files inside the -i (old) and -o (new) directories, set by
     * parseInputArguments; if one is missing or not a regular file, the process exits during
     * parsing, before any file is read.
     */
    private File oldConsumerTreesXml;
    private File newConsumerTreesXml;
    private File oldResourceGroupsXml = null;
    private File newResourceGroupsXml = null;
    private File oldUsersXml = null;
    private File newUsersXml = null;
    /**
     * Parsed old-side documents. The migrate methods edit these in place, so after the constructor
     * returns they hold the merged configuration; each new-side document stays local to its
     * migrate method.
     */
    private Document oldConsumer = null;
    private Document oldResourcegp = null;
    private Document oldUsers = null;

    /**
     * Supplied by the caller; each step logs its start and end here, and argument errors are also
     * echoed to standard output through printErrorMessage.
     */
    private Logger log = null;

    /**
     * Maps an old built-in consumer name to the new one it was renamed to, for example SymExec61
     * to SymExec72. It is filled only by handleBuildInConsumer during the distribution tree merge
     * and read by migrateBorrowLendInfo. It is never cleared, so renames from every tree apply to
     * every tree.
     */
    private HashMap<String, String> buildInConsumerMap = new HashMap<>();

    /**
     * Runs the whole upgrade eagerly, so a constructed instance has already finished its work.
     * Argument parsing must come first because it fills the file fields every later step reads.
     * Parse and I/O failures propagate out of the constructor and leave later files unprocessed,
     * while bad arguments end the JVM with status 1 instead of throwing.
     */
    public ConsumerRGParallelUpgrade(String[] args, Logger log) throws ParserConfigurationException, SAXException, IOException {
        this.log = log;
        log.info("Starting consumer,resource group and user upgrade task...");

        parseInputArguments(args);

        migrateUsersXml();

        migrateConsumerTreesXml();

        migrateResourceGroupsXml();

        log.info("Successfully completed the consumer,resource group and user upgrade task.");
    }

    /**
     * Parses and normalizes both users.xml copies, so a malformed file raises SAXException before
     * the consumer and resource group steps run. The old document is kept in oldUsers with no
     * elements changed, and then the new file is backed up.
     */
    private void migrateUsersXml() throws ParserConfigurationException, SAXException, IOException {
        log.info("Starting to upgrade the users.xml file...");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // setFeature throws ParserConfigurationException when the parser does not recognise a
        // feature name; that exception leaves the constructor before any file is parsed.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        oldUsers = builder.parse(oldUsersXml);
        Document newUsers = builder.parse(newUsersXml);
        oldUsers.getDocumentElement().normalize();
        newUsers.getDocumentElement().normalize();
        // The backup is taken of the new-side file, named users_ followed by the current time in
        // yyyy.MM.dd.HH.mm.ss form and .xml.
        backupConfigFile("users", newUsersXml);
        log.info("Successfully upgraded the users.xml file.");
    }

    /**
     * Copies the new Version text into the old file, gives every old group without a plugin a
     * default computer plugin, reports each static ResourceEntry, and imports new-side groups
     * whose names are absent from the old file. Existing old groups are otherwise left as they
     * are.
     */
    private void migrateResourceGroupsXml() throws ParserConfigurationException, SAXException, IOException {
        log.info("Starting to upgrade the ResourceGroups.xml file...");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        oldResourcegp = builder.parse(oldResourceGroupsXml);
        Document newResourcegp = builder.parse(newResourceGroupsXml);
        oldResourcegp.getDocumentElement().normalize();
        newResourcegp.getDocumentElement().normalize();

        upgradeVersion(oldResourcegp, newResourcegp, "/ResourceGroupConfiguration/Version");
        String path = "/ResourceGroupConfiguration/ResourceGroup";

        NodeList oldRgNodes = XmlUtils.selectNodes(path, oldResourcegp);
        NodeList newRgNodes = XmlUtils.selectNodes(path, newResourcegp);
        // Imported groups are attached to the parent of the first old ResourceGroup, so the old
        // file must contain at least one; with none, item(0) returns null and getParentNode throws
        // NullPointerException.
        Node configurationNode = oldRgNodes.item(0).getParentNode();
        //handle the old rg configuration
        for (int i = 0; i < oldRgNodes.getLength(); i++) {
            Element rgElement = (Element) oldRgNodes.item(i);
            // getElementsByTagName searches all descendants, so a Plugin nested at any depth
            // counts; only groups with none at all get a new ResourcePlugins block holding a
            // single Plugin named computer, appended as the last child.
            NodeList pluginNodes = rgElement.getElementsByTagName("Plugin");
            if (pluginNodes.getLength() == 0) {
                Element newPlugin = oldResourcegp.createElement("Plugin");
                newPlugin.setAttribute("Name", "computer");
                Element newPlugins = oldResourcegp.createElement("ResourcePlugins");
                newPlugins.appendChild(newPlugin);
                rgElement.appendChild(newPlugins);
            }
            // Every ResourceEntry in an old group is reported once to standard output through the
            // localized resource.static message and once to the log at warning level, and is
            // neither changed nor removed.
            NodeList resourceEntryNodes = rgElement.getElementsByTagName("ResourceEntry");
            for (int j = 0; j < resourceEntryNodes.getLength(); j++) {
                String resourceId = ((Element) resourceEntryNodes.item(j)).getAttribute("ResourceID");
                String msg = SymMessages.getString("resource.static", resourceId);
                System.out.println(msg);
                log.warning("Resource " + resourceId + " is a static resource, it may not exist in new cluster.");
            }
        }

        // Adds each new-side group whose ResourceGroupName matches no old group; a name present on
        // both sides keeps the old definition. Matching is exact and case-sensitive, and a missing
        // attribute reads as the empty string, so two unnamed groups count as a match.
        for (int i = 0; i < newRgNodes.getLength(); i++) {
            Element newRgNode = (Element) newRgNodes.item(i);
            boolean flag = false;
            for (int j = 0; j < oldRgNodes.getLength(); j++) {
                Element oldRgNode = (Element) oldRgNodes.item(j);
                if (oldRgNode.getAttribute("ResourceGroupName").equals(newRgNode.getAttribute("ResourceGroupName"))) {
                    flag = true;
                    break;
                }
            }
            if (! flag) {
                log.info("Importing new resource group: " + newRgNode.getAttribute("ResourceGroupName") + " to old conf.");
                // cloneNode(true) copies the whole group subtree, including its entries and
                // plugins, before it is handed to XmlUtils.importNode with the old document as the
                // target.
                Node newRgNodeClone = newRgNode.cloneNode(true);
                XmlUtils.importNode(configurationNode, oldResourcegp, newRgNodeClone);
            }
        }

        backupConfigFile("ResourceGroups", newResourceGroupsXml);
        log.info("Successfully upgraded the ResourceGroups.xml file.");
    }

    /**
     * Builds the backup name from the base name and the current local time to the second and
     * places it beside the given file; for ConsumerTrees this gives ConsumerTrees_ plus the
     * yyyy.MM.dd.HH.mm.ss stamp plus .xml. Two backups of one base name within the same second get
     * the same target. config always has a parent here because parseInputArguments builds every
     * path as directory, separator and name. FileUtils.backupFile receives the source and the
     * target.
     */
    private void backupConfigFile(String fileName, File config) throws IOException {
        log.info("Starting to back up the " + fileName + "...");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        String backUpTime = sdf.format(new Date());
        String backUpFileName = fileName + "_" + backUpTime + ".xml";
        File backUpFile = new File(config.getParent() + File.separator + backUpFileName);

        FileUtils.backupFile(config, backUpFile);
        log.info("Successfully backed up the " + fileName + ".xml file.");
    }

    /**
     * Order matters here: the Version is copied first, the cluster admin elements are dropped, the
     * consumer hierarchy is merged, and then the distribution trees are merged, which also records
     * and applies built-in renames.
     */
    private void migrateConsumerTreesXml() throws ParserConfigurationException, SAXException, IOException {
        log.info("Starting to upgrade the ConsumerTrees.xml file...");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        oldConsumer = builder.parse(oldConsumerTreesXml);
        Document newConsumer = builder.parse(newConsumerTreesXml);
        // normalize merges adjacent text nodes and drops empty ones, so later getTextContent calls
        // and child-node walks see one text node per run of text.
        oldConsumer.getDocumentElement().normalize();
        newConsumer.getDocumentElement().normalize();

        upgradeVersion(oldConsumer, newConsumer, "/DistributionPolicyConfiguration/Version");

        // removeElement deletes every matching element directly under the root, so repeated
        // ClusterAdmin or ClusterReadOnlyAdmin entries all go, and a file without them is left
        // unchanged.
        log.info("Starting to remove the cluster administrator and cluster read-only administrator from the old ConsumerTrees.xml file.");
        //remove cluster admin from old ConsumerTrees.xml
        removeElement("/DistributionPolicyConfiguration", "/ClusterAdmin", oldConsumer);
        removeElement("/DistributionPolicyConfiguration", "/ClusterReadOnlyAdmin", oldConsumer);
        log.info("Successfully removed the cluster administrator and cluster read-only administrator from the old ConsumerTrees.xml file.");
        //migrate Consumer Hierarchy
        migrateConsumerHierarchy(oldConsumer, newConsumer);

        //migrate Distribution Tree
        migrateDistributionTree(oldConsumer, newConsumer);

        // The new-side file is backed up only after both merges succeed, so an exception in either
        // merge leaves no backup.
        backupConfigFile("ConsumerTrees", newConsumerTreesXml);
        log.info("Successfully upgraded the ConsumerTrees.xml file.");
    }

    /**
     * Deletes every node matched by ppath + cpath from the first node matched by ppath. Each
     * matched node must be a direct child of that first parent, or removeChild throws
     * DOMException; with no match the loop body never runs.
     */
    private void removeElement(String ppath, String cpath, Document doc) {
        NodeList parentNode = XmlUtils.selectNodes(ppath, doc);
        Node node = parentNode.item(0);
        NodeList nodeList = XmlUtils.selectNodes(ppath + cpath, doc);
        for(int i = 0; i < nodeList.getLength(); i++) {
            node.removeChild(nodeList.item(i));
        }
    }

    /**
     * Copies the text of the first node at path in newDoc into the first node at path in oldDoc;
     * setTextContent replaces all of that node's children. If either document lacks the node,
     * nothing changes.
     */
    private void upgradeVersion(Document oldDoc, Document newDoc, String path) {
        NodeList oldVersionNodeList = XmlUtils.selectNodes(path, oldDoc);
        NodeList newVersionNodeList = XmlUtils.selectNodes(path, newDoc);
        Element oldVersionElement = (Element)oldVersionNodeList.item(0);
        Element newVersionElement = (Element)newVersionNodeList.item(0);
        if (newVersionElement != null && oldVersionElement != null) {
            oldVersionElement.setTextContent(newVersionElement.getTextContent());
        }
    }

    /**
     * Gives every old tree a PolicyParameter if it has none, merges same-named trees, imports
     * trees found only in the new file, and finally rewrites ConsumerID references using the
     * built-in renames gathered while merging.
     */
    private void migrateDistributionTree(Document oldConsumer, Document newConsumer) {
        log.info("Starting to migrate the distribution tree...");
        String path = "/DistributionPolicyConfiguration/DistributionTree";
        NodeList oldDistNode = XmlUtils.selectNodes(path, oldConsumer);
        NodeList newDistNode = XmlUtils.selectNodes(path, newConsumer);

        log.info("Setting the distribution tree PolicyParameter...");
        //set old distribution tree PolicyParameter
        for (int i = 0; i < oldDistNode.getLength(); i++) {
            Element oldDistElement = (Element)oldDistNode.item(i);
            // getElementsByTagName also finds PolicyParameter elements under nested consumers, so
            // only a tree with none anywhere gets an empty DistributeBy parameter appended as its
            // last child.
            NodeList oldParamNode = oldDistElement.getElementsByTagName("PolicyParameter");
            if (oldParamNode.getLength() == 0) {
                Element newParam = oldConsumer.createElement("PolicyParameter");
                newParam.setAttribute("ParameterName", "DistributeBy");
                oldDistElement.appendChild(newParam);
            }
        }

        // Imported trees are attached beside the first old tree, so the old file must contain at
        // least one DistributionTree; otherwise item(0) is null and getParentNode throws
        // NullPointerException.
        Node parentNode = oldDistNode.item(0).getParentNode();

        for (int i = 0; i < newDistNode.getLength(); i++) {
            Element newDistTree = (Element) newDistNode.item(i);
            boolean match = false;

            for (int j = 0; j < oldDistNode.getLength(); j++) {
                Element oldDistTree = (Element)oldDistNode.item(j);
                // Names are compared exactly, and the break means only the first old tree with a
                // given DistributionTreeName is merged.
                if (oldDistTree.getAttribute("DistributionTreeName").equals(newDistTree.getAttribute("DistributionTreeName"))) {
                    match = true;
                    mergeDistTree(oldDistTree, newDistTree, oldConsumer, newConsumer);//handle the consumer in the distribution tree
                    break;
                }
            }
            if (! match) {
                log.info("Importing the distribution tree in the new conf and not in old conf to old conf...");
                // An unmatched new tree is deep-cloned, so it arrives with all its consumers and
                // policies, and mergeDistTree does not run on it.
                Node newNodeClone = newDistNode.item(i).cloneNode(true);
                XmlUtils.importNode(parentNode, oldConsumer, newNodeClone);
            }
        }

        // This must run after the merge loop above, because the built-in renames it applies are
        // recorded during mergeDistTree.
        for(int i = 0; i < oldDistNode.getLength(); i ++) {
            Element distNode = (Element) oldDistNode.item(i);
            migrateBorrowLendInfo(distNode);
        }

        log.info("Successfully migrated the distribution tree.");
    }

    /**
     * Merges one pair of same-named trees. The old tree's first Consumer child is its root
     * consumer, and that consumer's direct DistributionPolicies children become the templates for
     * every consumer created under this tree. The tree must have a Consumer child: otherwise
     * rootConsumerOld stays null and getChildNodes throws NullPointerException. Each Consumer
     * child of the new tree is then matched by ConsumerName against the old tree's Consumer
     * children and either merged or created.
     */
    private void mergeDistTree(Element oldDistTree, Element newDistTree, Document oldConsumer, Document newConsumer) {

        log.info("Starting to upgrade the distribution tree: " + oldDistTree.getAttribute("DistributionTreeName") + "...");
        // Holds references to the old root consumer's DistributionPolicies elements, not copies;
        // addNewToOld reads only their startTime and endTime attributes.
        ArrayList<Node> newPolicies = new ArrayList<>();

        //get distributionPolicies
        NodeList oldNodesList = oldDistTree.getChildNodes();
        Element rootConsumerOld = null;
        //get root consumer
        for (int m = 0; m < oldNodesList.getLength(); m++) {
            if (oldNodesList.item(m).getNodeType() == Node.ELEMENT_NODE
                    && oldNodesList.item(m).getNodeName().equals("Consumer")) {
                rootConsumerOld = (Element) oldNodesList.item(m);
                break;
            }
        }
        NodeList olddistrNodeList = rootConsumerOld.getChildNodes();

        for (int m = 0; m < olddistrNodeList.getLength(); m++) {
            if (olddistrNodeList.item(m).getNodeType() == Node.ELEMENT_NODE
                    && olddistrNodeList.item(m).getNodeName().equals("DistributionPolicies")) {
                newPolicies.add(olddistrNodeList.item(m));
            }
        }


        // getChildNodes returns a live list, so consumers appended by addNewToOld during this loop
        // are seen by later comparisons.
        oldNodesList = oldDistTree.getChildNodes();
        NodeList newNodesList = newDistTree.getChildNodes();

        // Only Consumer children of the new tree are merged; its other children, such as
        // PolicyParameter, are not copied into the old tree.
        for (int m = 0; m < newNodesList.getLength(); m++) {
            if (newNodesList.item(m).getNodeType() == Node.ELEMENT_NODE
                    && newNodesList.item(m).getNodeName().equals("Consumer")) {
                Element newDistConsumer = (Element)newNodesList.item(m);
                boolean match = false;
                for (int n = 0; n < oldNodesList.getLength(); n++) {
                    if (oldNodesList.item(n).getNodeType() == Node.ELEMENT_NODE
                            && oldNodesList.item(n).getNodeName().equals("Consumer")) {
                        Element oldDistConsumer = (Element)oldNodesList.item(n);
                        // Each old top-level Consumer visited during the scan gets RevisionVersion
                        // 1 if it lacks the attribute. The scan stops at the first name match, so
                        // a consumer after that point is stamped only when a later new consumer's
                        // scan reaches it.
                        if (!oldDistConsumer.hasAttribute("RevisionVersion")) {
                            oldDistConsumer.setAttribute("RevisionVersion", "1");
                        }
                        if (oldDistConsumer.getAttribute("ConsumerName").equals(newDistConsumer.getAttribute("ConsumerName"))) {
                            // merge consumer of old and new
                            mergeDistConsumer(oldDistConsumer, newDistConsumer, oldConsumer, newPolicies);
                            match = true;
                            break;
                        }
                    }

                }

                if (!match) {
                    // Passing false does not force hybrid off; addNewToOld turns it on by itself
                    // when the tree has an EnableHybrid parameter set to Y.
                    addNewToOld(oldDistTree, oldConsumer, newDistConsumer,newPolicies,false);
                }

            }
        }
        log.info("Successfully upgraded the distribution tree: " + oldDistTree.getAttribute("DistributionTreeName") + ".");
    }

    private void removeOldBuiltinConsumer(Element conNodeDistTree) {

        NodeList distConsumerList = conNodeDistTree.getChildNodes();
        for (int i = 0; i < distConsumerList.getLength(); i ++) {
            if (distConsumerList.item(i).getNodeType() == Node.ELEMENT_NODE
                    && distConsumerList.item(i).getNodeName().equals("Consumer")) {
                Element consumer = (Element)distConsumerList.item(i);
                String consumerName = consumer.getAttribute("ConsumerName");
                String consumerPattern = "Symping[0-9]{0,3}|SymExec[0-9]{1,3}|MapReduce[0-9]{0,3}";
                Pattern pattern = Pattern.compile(consumerPattern);
                Matcher matcher = pattern.matcher(consumerName);
                if (matcher.matches()) {
                    conNodeDistTree.removeChild(consumer);
                    i --;
                } else {
                    removeOldBuiltinConsumer(consumer);
                }
            }
        }
    }

    /**
     * Builds a fresh Consumer for oldParent that carries only the new consumer's ConsumerName and
     * one DistributionPolicies per template, and recursively does the same for each nested
     * Consumer. Other attributes and children of the new element are not copied. The finished
     * element is appended to oldParent only after its children are built.
     */
    private void addNewToOld(Element oldParent, Document oldConsumer, Element newDistConsumer, ArrayList<Node> newPolicies, boolean hasHybrid) {
        // Searches all PolicyParameter descendants of the enclosing DistributionTree, not just
        // direct children. One EnableHybrid with text Y or y is enough to turn hybrid on. Once it
        // is true, the flag is passed down to every nested consumer that is added.
        Node distTree = oldParent;
        // Climbs to the nearest DistributionTree ancestor, stopping at the root element if there
        // is none. In a recursive call, oldParent is the Consumer still being built and not yet
        // attached, so its parent is null and the loop stops at once. The search below then finds
        // no PolicyParameter, and nested consumers depend on the hasHybrid value passed in.
        while (distTree.getParentNode() instanceof Element && !distTree.getNodeName().equals("DistributionTree")) {
            distTree = distTree.getParentNode();
        }
        NodeList oldPolicyParam = ((Element) distTree).getElementsByTagName("PolicyParameter");
        for (int i = 0; i < oldPolicyParam.getLength(); i++) {
            Element policyParam = (Element) oldPolicyParam.item(i);
            if (policyParam.hasAttribute("ParameterName")
                    && policyParam.getAttribute("ParameterName").equals("EnableHybrid")
                    && policyParam.getTextContent().equalsIgnoreCase("Y")) {
                hasHybrid = true;
            }
        }

        String consumerName = newDistConsumer.getAttribute("ConsumerName");
        Element newConsumer = oldConsumer.createElement("Consumer");
        newConsumer.setAttribute("ConsumerName", consumerName);

        // One DistributionPolicies block is made per template, and an empty template list leaves
        // the consumer with none. Example: with hybrid off, a template carrying startTime and
        // endTime becomes DistributionPolicies with both attributes, Priority 0, and a
        // SharingPolicy holding Shares of type ratio with value 1. With hybrid on, the same
        // template gets only Priority 0.
        for (int i = 0; i < newPolicies.size(); i++) {
            Element distrPolicyNode = (Element)newPolicies.get(i);
            Element distrPolicy = oldConsumer.createElement("DistributionPolicies");

            if (distrPolicyNode.hasAttribute("startTime")) {
                String startTime = distrPolicyNode.getAttribute("startTime");
                distrPolicy.setAttribute("startTime", startTime);
            }

            if (distrPolicyNode.hasAttribute("endTime")) {
                String endTime = distrPolicyNode.getAttribute("endTime");
                distrPolicy.setAttribute("endTime", endTime);
            }

            if (hasHybrid) {
                Element priority = oldConsumer.createElement("Priority");
                priority.setTextContent("0");
                distrPolicy.appendChild(priority);
            } else {
                Element priority = oldConsumer.createElement("Priority");
                priority.setTextContent("0");
                Element sharingPolicy = oldConsumer.createElement("SharingPolicy");

                Element shares = oldConsumer.createElement("Shares");
                shares.setTextContent("1");
                shares.setAttribute("Type", "ratio");
                sharingPolicy.appendChild(shares);
                distrPolicy.appendChild(priority);
                distrPolicy.appendChild(sharingPolicy);
            }

            newConsumer.appendChild(distrPolicy);

        }

        //check next consumer node
        NodeList nodesList = newDistConsumer.getChildNodes();
        // Nested consumers are built into the still detached newConsumer. They carry the same
        // templates and the hasHybrid value settled at this level.
        for (int i = 0; i < nodesList.getLength(); i ++) {
            if (nodesList.item(i).getNodeType() == Node.ELEMENT_NODE
                    && nodesList.item(i).getNodeName().equals("Consumer")) {
                addNewToOld(newConsumer, oldConsumer, (Element)nodesList.item(i), newPolicies, hasHybrid);
            }
        }

        // The subtree enters the old document only here, after every nested consumer has been
        // built into it.
        oldParent.appendChild(newConsumer);
    }

    /**
     * Merges the children of two consumers that share a name. The new consumer's
     * DistributionPolicies children are skipped, so the old consumer keeps its own policies. Every
     * other child element is compared with the old consumer's Consumer children: a match recurses,
     * and a child with no match is created by addNewToOld using the templates passed down from the
     * tree root.
     */
    private void mergeDistConsumer(Element oldDistConsumer, Element newDistConsumer, Document oldConsumer, ArrayList<Node> newPolicies) {
        log.info("Starting to upgrade the consumer: " + oldDistConsumer.getAttribute("ConsumerName") + ".");
        NodeList distMergNode = oldDistConsumer.getChildNodes();
        NodeList newConNode = newDistConsumer.getChildNodes();

        for (int i = 0; i < newConNode.getLength(); i++) {
            if (newConNode.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element newElement = (Element) newConNode.item(i);
                if (!newElement.getNodeName().equals("DistributionPolicies")) {
                    boolean match = false;
                    for (int j = 0; j < distMergNode.getLength(); j++) {
                        if (distMergNode.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            Element oldElement = (Element) distMergNode.item(j);
                            if (oldElement.getNodeName().equals("Consumer")
                                    && newElement.getNodeName().equals("Consumer")) {
                                // Runs for every old Consumer child scanned, before the name test.
                                // Example: an old SymExec61 child is renamed to its new SymExec72
                                // counterpart here, and the next line then finds the names equal.
                                handleBuildInConsumer(oldElement, newElement);
                                if (oldElement.getAttribute("ConsumerName").equals(newElement.getAttribute("ConsumerName"))) {
                                    match = true;
                                    mergeDistConsumer(oldElement, newElement, oldConsumer, newPolicies);
                                    break;
                                }
                            }
                        }
                    }

                    if (!match) {
                        log.info("Adding new consumer: " + newElement.getAttribute("ConsumerName") + " to old conf...");
                        // An unmatched child is created under oldDistConsumer using the policy
                        // templates of the tree's root consumer, hybrid as the tree sets it.
                        addNewToOld(oldDistConsumer, oldConsumer, newElement, newPolicies, false);
                    }

                }
            }
        }
        log.info("Successfully upgraded the consumer:" + oldDistConsumer.getAttribute("ConsumerName") + ".");

    }

    /**
     * Renames oldElement to newElement's name when both names belong to the same built-in family:
     * Symping or MapReduce followed by zero to three digits, or SymExec followed by one to three.
     * String.matches needs the whole name to match, so a bare Symping qualifies but a bare SymExec
     * does not. Each rename is recorded in buildInConsumerMap for ConsumerID rewriting, including
     * equal names, which map to themselves. The three checks run in turn on the possibly renamed
     * name, but the prefixes differ, so at most one family applies.
     */
    private void handleBuildInConsumer(Element oldElement, Element newElement) {
        String consumerPattern = "Symping[0-9]{0,3}";
        if (oldElement.getAttribute("ConsumerName").matches(consumerPattern) && newElement.getAttribute("ConsumerName").matches(consumerPattern)) {
            buildInConsumerMap.put(oldElement.getAttribute("ConsumerName"), newElement.getAttribute("ConsumerName"));
            oldElement.setAttribute("ConsumerName", newElement.getAttribute("ConsumerName"));
        }

        consumerPattern = "SymExec[0-9]{1,3}";
        if (oldElement.getAttribute("ConsumerName").matches(consumerPattern) && newElement.getAttribute("ConsumerName").matches(consumerPattern)) {
            buildInConsumerMap.put(oldElement.getAttribute("ConsumerName"), newElement.getAttribute("ConsumerName"));
            oldElement.setAttribute("ConsumerName", newElement.getAttribute("ConsumerName"));
        }
        consumerPattern = "MapReduce[0-9]{0,3}";
        if (oldElement.getAttribute("ConsumerName").matches(consumerPattern) && newElement.getAttribute("ConsumerName").matches(consumerPattern)) {
            buildInConsumerMap.put(oldElement.getAttribute("ConsumerName"), newElement.getAttribute("ConsumerName"));
            oldElement.setAttribute("ConsumerName", newElement.getAttribute("ConsumerName"));
        }

    }




    /**
     * Rewrites every ConsumerID descendant of the tree whose text ends with an old built-in name
     * from buildInConsumerMap. It keeps the text up to the last slash and replaces the rest with
     * the new name. Example: with SymExec61 mapped to SymExec72, /Root/SymExec61 becomes
     * /Root/SymExec72.
     */
    private void migrateBorrowLendInfo(Element oldDisTree) {

        NodeList nodeList = oldDisTree.getElementsByTagName("ConsumerID");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element nodeElement = (Element)nodeList.item(i);
            String consumerIDStr = nodeElement.getTextContent();
            Iterator<Map.Entry<String, String>> it = buildInConsumerMap.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry<String, String> entry = it.next();
                String oldConsumerName = entry.getKey();
                String newConsumerName = entry.getValue();
                // The test uses the text read before the map loop, so after one rewrite the
                // remaining entries are still compared with the original value. A matching ID must
                // contain a slash: lastIndexOf returns -1 otherwise, and substring(0, -1) throws
                // StringIndexOutOfBoundsException.
                if (consumerIDStr.endsWith(oldConsumerName)){
                    String path = consumerIDStr.substring(0, consumerIDStr.lastIndexOf("/"));
                    nodeElement.setTextContent(path + "/" + newConsumerName);
                }

            }
        }

    }

    /**
     * First strips every old ConsumerHierarchy of built-in consumers and of Admin and User
     * entries, then merges the new file's top-level hierarchy consumers by name. Because the old
     * built-ins are already gone, each built-in consumer in the new file finds no match and is
     * imported, taking the place of the removed one.
     */
    private void migrateConsumerHierarchy(Document oldConsumer, Document newConsumer) {
        log.info("Starting to upgrade the consumer hierarchy ...");
        // handle old ConsumerTree.xml
        NodeList consumerHierarchys = oldConsumer.getElementsByTagName("ConsumerHierarchy");
        for (int i = 0; i < consumerHierarchys.getLength(); i++) {
            Node hierarchyNode = consumerHierarchys.item(i);
            delUserAdminFromConsumer(hierarchyNode);
        }

        String consumerpath = "/DistributionPolicyConfiguration/ConsumerHierarchy/Consumer";
        NodeList oldHieConsumer = XmlUtils.selectNodes(consumerpath, oldConsumer);
        NodeList newHieConsumer = XmlUtils.selectNodes(consumerpath, newConsumer);
        // New top-level consumers are attached beside the first old one, so the old hierarchy must
        // contain at least one Consumer; otherwise item(0) is null and getParentNode throws
        // NullPointerException.
        Node configNode = oldHieConsumer.item(0).getParentNode();

        for (int i = 0; i < newHieConsumer.getLength(); i++) {
            Element newConsumerElement = (Element)newHieConsumer.item(i);
            boolean match = false;
            for (int j = 0; j < oldHieConsumer.getLength(); j++) {
                Element oldConsumerElement = (Element)oldHieConsumer.item(j);
                if (oldConsumerElement.getAttribute("ConsumerName").equals(newConsumerElement.getAttribute("ConsumerName"))) {
                    mergeConsumer(oldConsumerElement, newConsumerElement, configNode, oldConsumer);
                    match = true;
                    break;
                }
            }
            if (!match) {
                log.info("Importing new consumer: " + newConsumerElement.getAttribute("ConsumerName") + "to old conf...");
                XmlUtils.importNode(configNode, oldConsumer, newConsumerElement);
            }
        }
        log.info("Successfully upgraded the consumer hierarchy.");
    }



    /**
     * Recursively merges same-named hierarchy consumers. Only Consumer children on the new side
     * are considered, so other new child elements are ignored and the old ones are kept. Each new
     * Consumer child is compared by ConsumerName with every old child element: a match recurses,
     * and an unmatched one is imported under the old consumer.
     */
    private void mergeConsumer(Node oldConsumers, Node newConsumers, Node configurationNode, Document oldConsumer) {
        log.info("Starting to upgrade Consumer: " + ((Element)oldConsumers).getAttribute("ConsumerName") + "...");
        NodeList oldChildNodes = oldConsumers.getChildNodes();
        NodeList newChildNodes = newConsumers.getChildNodes();

        for (int i = 0; i < newChildNodes.getLength(); i++) {
            if (newChildNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element newConsumerElement = (Element) newChildNodes.item(i);
                if (newConsumerElement.getNodeName().equals("Consumer")) {
                    boolean match = false;
                    for (int j = 0; j < oldChildNodes.getLength(); j++) {
                        if (oldChildNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            Element oldConsumerElement = (Element) oldChildNodes.item(j);
                            // An old child element without a ConsumerName reads as the empty
                            // string, so it matches only a new consumer that also lacks the name.
                            if (oldConsumerElement.getAttribute("ConsumerName").equals(newConsumerElement.getAttribute("ConsumerName"))) {
                                match = true;
                                mergeConsumer(oldConsumerElement, newConsumerElement, newConsumers, oldConsumer);
                                break;
                            }
                        }

                    }
                    if (!match) {
                        log.info("Import new consumer: " + ((Element) oldConsumers).getAttribute("ConsumerName") + "to old conf...");
                        XmlUtils.importNode(oldConsumers, oldConsumer, newConsumerElement);
                    }
                }
            }
        }
        log.info("Successfully upgraded the consumer: " + ((Element) oldConsumers).getAttribute("ConsumerName")+ ".");
    }

    /**
     * Walks one level of child elements and recurses into each remaining Consumer. A child whose
     * ConsumerName matches a built-in pattern is removed outright. For any other Consumer child,
     * removeConsumer first clears built-ins at every depth below it, and the recursive call then
     * strips Admin and User entries from ConsumerProperties at each level. The start and finish
     * log lines repeat for every recursive call.
     */
    private void delUserAdminFromConsumer(Node node) {
        log.info("Starting to delete the users and administrators from the old consumer tree ...");
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element)childNodes.item(i);
                String nameAttri = childElement.getAttribute("ConsumerName");
                // The pattern must match the whole name; an element without ConsumerName yields
                // the empty string, which no alternative matches, so ConsumerProperties and
                // similar children fall through to the checks below.
                String consumerPattern = "Symping[0-9]{0,3}|SymExec[0-9]{1,3}|MapReduce[0-9]{0,3}";
                Pattern pattern = Pattern.compile(consumerPattern);
                Matcher matcher = pattern.matcher(nameAttri);
                if (matcher.matches()) {
                    log.info("Removing consumer: " + nameAttri + " from the old consumer...");
                    node.removeChild(childElement);
                    // removeChild shifts the live child list, and stepping back keeps the next
                    // sibling from being skipped. continue skips the checks below, which would
                    // otherwise read childNodes.item(i) at the decremented index, the previous
                    // sibling.
                    i --;
                    continue;
                } else if (childNodes.item(i).getNodeName().equals("Consumer")) {
                    removeConsumer(childElement);
                }

                if (childNodes.item(i).getNodeName().equals("ConsumerProperties")) {
                    delFromConsumerProperties(childNodes.item(i));
                }

                if (childNodes.item(i).getNodeName().equals("Consumer")) {
                    delUserAdminFromConsumer(childNodes.item(i));
                }

            }
        }
        log.info("Successfully deleted the users and administrators from the old consumer.");
    }

    /**
     * Removes Consumer descendants at any depth whose ConsumerName is a built-in name such as
     * MapReduce or Symping12, and recurses only into the ones that are kept; a removed consumer
     * takes its whole subtree with it.
     */
    private void removeConsumer(Element consumerNode) {

        NodeList consumerList = consumerNode.getChildNodes();
        for (int i = 0; i < consumerList.getLength(); i ++) {
            if (consumerList.item(i).getNodeType() == Node.ELEMENT_NODE
                    && consumerList.item(i).getNodeName().equals("Consumer")) {
                Element consumer = (Element)consumerList.item(i);
                String consumerName = consumer.getAttribute("ConsumerName");
                String consumerPattern = "Symping[0-9]{0,3}|SymExec[0-9]{1,3}|MapReduce[0-9]{0,3}";
                Pattern pattern = Pattern.compile(consumerPattern);
                Matcher matcher = pattern.matcher(consumerName);
                if (matcher.matches()) {
                    consumerNode.removeChild(consumer);
                    // Decrementing compensates for the live child list shrinking by one, so the
                    // sibling that moved into this index is still checked.
                    i --;
                    log.info("Removing consumer: " + consumerName + " from the old consumer...");
                } else {
                    removeConsumer(consumer);
                }
            }
        }
    }

    /**
     * Removes every direct child named Admin or User and logs its text first. Names are compared
     * exactly, and non-element children report names such as #text, so they never match.
     * Decrementing after each removal keeps the sibling that moves into the freed index from being
     * skipped.
     */
    private void delFromConsumerProperties(Node consumerProperties) {
        NodeList propertiesChild = consumerProperties.getChildNodes();
        for (int i = 0; i < propertiesChild.getLength(); i++) {
            if (propertiesChild.item(i).getNodeName().equals("Admin") || propertiesChild.item(i).getNodeName().equals("User")) {
                log.info("Removing " + propertiesChild.item(i).getTextContent() + " from the ConsumerProperties...");
                consumerProperties.removeChild(propertiesChild.item(i));
                i --;
            }
        }
    }

    /**
     * -i names the old directory and -o the new one. Each must contain ConsumerTrees.xml,
     * ResourceGroups.xml and users.xml as regular files. Both flags are required, and the last
     * occurrence wins. A flag given as the last argument, with no directory, counts as missing.
     * Empty arguments are ignored; any other argument ends the run.
     */
    private void parseInputArguments(String[] args) {
        // Each flag is set only after its directory and all three files pass their checks, and
        // every failed check exits with status 1, so the method returns only when both are set.
        boolean inputDirectory = false;
        boolean outputDirectory = false;

        log.info("Starting to parse the parameters ...");
        // Example: the arguments -i, old, -o, new set the three old-side files under old and the
        // three new-side files under new; an extra empty string anywhere is skipped by the final
        // branch.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-i")) {
                // Consumes the next argument as the directory; if -i is last, i reaches
                // args.length and the loop ends.
                i ++;
                if (i == args.length) {
                    break;
                }
                //set the old ConsumerTrees.xml, ResourceGroups.xml and users.xml
                File f = new File(args[i]);
                // The directory is checked before the file paths are built, so a path naming a
                // regular file is reported as a directory that does not exist.
                if (f.exists() && f.isDirectory()) {
                    oldConsumerTreesXml = new File(args[i] + File.separator + "ConsumerTrees.xml");
                    oldResourceGroupsXml = new File(args[i] + File.separator + "ResourceGroups.xml");
                    oldUsersXml = new File(args[i] + File.separator + "users.xml");

                    if (! oldConsumerTreesXml.exists() || ! oldConsumerTreesXml.isFile()) {
                        printErrorMessage(SymMessages.getString("input.directory.missing.consumerTreesXml"));
                        log.severe("Missing the old version of the ConsumerTrees.xml file.");
                        System.exit(1);
                    }

                    if (! oldResourceGroupsXml.exists() || ! oldResourceGroupsXml.isFile()) {
                        printErrorMessage(SymMessages.getString("input.directory.missing.resourceGroupsXml"));
                        log.severe("Missing the old version of the ResourceGroups.xml.");
                        System.exit(1);
                    }

                    if (! oldUsersXml.exists() || ! oldUsersXml.isFile()) {
                        printErrorMessage(SymMessages.getString("input.directory.missing.usersXml"));
                        log.severe("Missing the old version of the users.xml.");
                        System.exit(1);
                    }

                    inputDirectory = true;
                } else {
                        printErrorMessage(SymMessages.getString("input.directory.not.exist", args[i]));
                        log.severe("The specified input directory does not exist.");
                        System.exit(1);
                    }
            } else if (args[i].equals("-o")) {
                i ++;
                if (i == args.length) {
                    break;
                }
                //set the ConsumerTrees.xml, ResourceGroups.xml and users.xml
                File f = new File(args[i]);
                if (f.exists() && f.isDirectory()) {
                    newConsumerTreesXml = new File(args[i] + File.separator + "ConsumerTrees.xml");
                    newResourceGroupsXml = new File(args[i] + File.separator + "ResourceGroups.xml");
                    newUsersXml = new File(args[i] + File.separator + "users.xml");

                    if (! newConsumerTreesXml.exists() || ! newConsumerTreesXml.isFile()) {
                        printErrorMessage(SymMessages.getString("output.directory.missing.consumerTreesXml"));
                        log.severe("Missing the new version of the ConsumerTrees.xml.");
                        System.exit(1);
                    }

                    if (! newResourceGroupsXml.exists() || ! newResourceGroupsXml.isFile()) {
                        printErrorMessage(SymMessages.getString("output.directory.missing.resourceGroupsXml"));
                        log.severe("Missing the new version of the ResourceGroups.xml.");
                        System.exit(1);
                    }

                    if (! newUsersXml.exists() || ! newUsersXml.isFile()) {
                        printErrorMessage(SymMessages.getString("output.directory.missing.usersXml"));
                        log.severe("Missing the new version of the users.xml.");
                        System.exit(1);
                    }

                    outputDirectory = true;
                } else {
                    printErrorMessage(SymMessages.getString("output.directory.not.exist", args[i]));
                    log.severe("The specified output directory does not exist.");
                    System.exit(1);

                }
            } else if (args[i].length() > 0) {
                    printErrorMessage(SymMessages.getString("invalid.input.argument", args[i]));
                    log.severe("The specified input argument is not valid. Use -i and specify the input directory.");
                    System.exit(1);
            }
        }
        if (!inputDirectory) {
            printErrorMessage(SymMessages.getString("missing.input.directory"));
            log.severe("Missing the input directory.");
            System.exit(1);
        }
        if (!outputDirectory) {
            printErrorMessage(SymMessages.getString("missing.output.directory"));
            log.severe("Missing the output directory.");
            System.exit(1);
        }

    }

    /**
     * Wraps the text in the localized failed message for standard output and logs the bare text at
     * severe level; callers also log a separate English line.
     */
    private void printErrorMessage(String errorMessage) {
        System.out.println(SymMessages.getString("failed", errorMessage));
        log.severe(errorMessage);
    }

    /**
     * These return the file paths built from -o. The migration already ran in the constructor, so
     * a setter called afterwards changes only what the getter returns.
     */
    public File getNewConsumerTreesXml() {
        return newConsumerTreesXml;
    }

    public void setNewConsumerTreesXml(File newConsumerTreesXml) {
        this.newConsumerTreesXml = newConsumerTreesXml;
    }

    public File getNewResourceGroupsXml() {
        return newResourceGroupsXml;
    }

    public void setNewResourceGroupsXml(File newResourceGroupsXml) {
        this.newResourceGroupsXml = newResourceGroupsXml;
    }

    public File getNewUsersXml() {
        return newUsersXml;
    }

    public void setNewUsersXml(File newUsersXml) {
        this.newUsersXml = newUsersXml;
    }

    /**
     * After construction this holds the old ConsumerTrees document with the version, hierarchy and
     * distribution tree changes applied in memory.
     */
    public Document getOldConsumer() {
        return oldConsumer;
    }

    public void setOldConsumer(Document oldConsumer) {
        this.oldConsumer = oldConsumer;
    }

    /**
     * After construction this holds the old ResourceGroups document with the new Version, default
     * plugins and imported groups applied in memory.
     */
    public Document getOldResourcegp() {
        return oldResourcegp;
    }

    public void setOldResourcegp(Document oldResourcegp) {
        this.oldResourcegp = oldResourcegp;
    }

    /**
     * After construction this holds the parsed and normalized old users document, with no elements
     * changed by the upgrade.
     */
    public Document getOldUsers() {
        return oldUsers;
    }

    public void setOldUsers(Document oldUsers) {
        this.oldUsers = oldUsers;
    }
}

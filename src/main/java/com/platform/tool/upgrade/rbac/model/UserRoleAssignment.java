package com.platform.tool.upgrade.rbac.model;

import com.platform.tool.upgrade.SymConstants;
import com.platform.tool.upgrade.SymMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents the data layout of the
 * {@code RBAC_UserRoleAssignment.xml}.
 */
public class UserRoleAssignment {

	/**
	 * The DOM parsed from RBAC_UserRoleAssignment.xml is changed in place by the merge and
	 * returned.
	 */
	private Document doc = null;
	// The update report.
	private static String updateReport = "";

	// Cluster admin users assigned with unique consumer level consumer scoping info
	private ArrayList<String> updatedClusterAdmin = new ArrayList<String>();

	// Cluster readonly admin users assigned with unique consumer level consumer
	// scoping info
	private ArrayList<String> updatedClusterReadonlyAdmin = new ArrayList<String>();
	// Consumer admin users assigned with unique consumer level consumer scoping
	// info
	private ArrayList<String> updatedConsumerAdmin = new ArrayList<String>();
	// Normal users assigned with unique consumer level consumer scoping info
	private ArrayList<String> updatedConsumerUser = new ArrayList<String>();

	public UserRoleAssignment(final File xml)
	        throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
		        .newInstance();
		// Do not resolve external entities.
		builderFactory.setFeature(
		        "http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature(
		        "http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		doc = builder.parse(xml);
		doc.getDocumentElement().normalize();
	}

	/**
	 * Merge the user data in {@code ConsumerTrees.xml} into
	 * {@code RBAC_UserRoleAssignment.xml} file for upgrade.
	 * 
	 * @param ct
	 *            The {@link ConsumerTrees} object.
	 * @return The merged {@link org.w3c.dom.Document} object.
	 */
	public Document mergeConsumerTreesInfo(ConsumerTrees ct) {
		// Cluster level admin.
		ArrayList<String> clusterAdmin = ct.getClusterAdmins();
		// Categories are merged in a fixed order: cluster admin, cluster read-only admin, consumer
		// admin, consumer user. A user listed in several of them gets one Role per role ID on the
		// same entry.
		for (String userName : clusterAdmin) {
			Node user = getUserRoleEntry(userName);
			if (user == null) {
				if (createUserRoleEntry(userName, "/", SymConstants.ROLEID_CLUSTER_ADMIN)) {
					updatedClusterAdmin.add(userName);
				}
			} else {
				// Returns false when the existing role already covers the context, so the user is
				// not reported.
				if (addRole(user, "/", SymConstants.ROLEID_CLUSTER_ADMIN)) {
					updatedClusterAdmin.add(userName);
				}
			}
		}

		// Cluster level read only admin.
		ArrayList<String> clusterReadonlyAdmin = ct.getClusterReadonlyAdmins();
		for (String userName : clusterReadonlyAdmin) {
			Node user = getUserRoleEntry(userName);
			if (user == null) {
				if (createUserRoleEntry(userName, "/",
				        SymConstants.ROLEID_CLUSTER_READONLY_ADMIN)) {
					updatedClusterReadonlyAdmin.add(userName);
				}
			} else {
				if (addRole(user, "/", SymConstants.ROLEID_CLUSTER_READONLY_ADMIN)) {
					updatedClusterReadonlyAdmin.add(userName);
				}
			}
		}

		// Consumer level admin.
		ConsumerUserArray ua = ct.getConsumerAdmins();
		for (int index = 0; index < ua.size(); index++) {
			ConsumerUser cu = ua.get(index);
			String userName = cu.getName();
			Node user = getUserRoleEntry(userName);
			if (user == null) {
				// The context is the comma-joined consumer list of this user.
				if (createUserRoleEntry(userName, cu.getContext(),
				        SymConstants.ROLEID_CONSUMER_ADMIN)) {
					updatedConsumerAdmin.add(userName);
				}
			} else {
				if (addRole(user, cu.getContext(), SymConstants.ROLEID_CONSUMER_ADMIN)) {
					updatedConsumerAdmin.add(userName);
				}
			}
		}

		// Consumer level normal user.
		ua = ct.getConsumerUsers();
		for (int index = 0; index < ua.size(); index++) {
			ConsumerUser cu = ua.get(index);
			String userName = cu.getName();
			Node user = getUserRoleEntry(userName);
			if (user == null) {
				if (createUserRoleEntry(userName, cu.getContext(),
				        SymConstants.ROLEID_CONSUMER_USER)) {
					updatedConsumerUser.add(userName);
				}
			} else {
				if (addRole(user, cu.getContext(), SymConstants.ROLEID_CONSUMER_USER)) {
					updatedConsumerUser.add(userName);
				}
			}
		}

		// Elements in ConsumerTrees.xml may not have been migrated into
		// RBAC_UserRoleAssignment.xml because they are duplicate. Only report
		// the added elements.
		this.buildUpdateReport();
		// The same Document that was parsed, now merged.
		return doc;
	}

	/**
	 * Add a role to a {@code UserRoleEntry} node. If the {@code userRole} node
	 * contains the role with the same roleID, merge the consumer names into the
	 * role's {@code Context} attribute. Otherwise create a new {@code Role}
	 * node with the name {@code roleID} to {@code userRole}. It returns true if
	 * the role is created or role context modification is made, otherwise it
	 * returns false.
	 * 
	 * @param userRole
	 *            The {@code UserRoleEntry} node.
	 * @param roleContext
	 *            The role's context(consumer names).
	 * @param roleID
	 *            The role ID.
	 * @return true is the role is created or consumer context changed.
	 */
	private boolean addRole(final Node userRole, final String roleContext,
	        final String roleID) {
		// Only direct children are searched, and the first Role whose text equals roleID is used.
		NodeList roles = userRole.getChildNodes();
		for (int index = 0; index < roles.getLength(); index++) {
			Node role = roles.item(index);
			if (role.getNodeName().equals("Role")
			        && role.getTextContent().equals(roleID)) {
				Node context = getRoleContext(role);
				if (context == null) {
					// A Role without a Context attribute gets roleContext as its context.
					((Element) role).setAttribute("Context", roleContext);
					return true;
				}
				return mergeRoleContext(context, roleContext);
			}
		}

		// Create the "Role" node.
		Element role = doc.createElement("Role");
		role.setAttribute("Context", roleContext);
		role.appendChild(doc.createTextNode(roleID));
		userRole.appendChild(role);
		return true;
	}

	/**
	 * This method merges role context(several consumers) into the Context
	 * attribute of the Role node. Consumers already covered by the context are
	 * ignored.
	 * 
	 * @param roleContext
	 *            The Context node.
	 * @param context
	 *            The consumers to be merged.
	 * @return true if the context was changed.
	 */
	private boolean mergeRoleContext(final Node roleContext, String context) {
		// Each new consumer not already covered by the existing value is appended. Existing "/A"
		// merged with "/A/B,/C" gives "/A,/C" and returns true. Existing entries are never
		// removed, so "/A/B" merged with "/A" gives "/A/B,/A".
		String value = roleContext.getNodeValue();
		if (value == null) {
			roleContext.setNodeValue(context);
			return true;
		}

		String newContext = value;
		boolean changed = false;
		StringTokenizer st = new StringTokenizer(context, ",");
		while (st.hasMoreTokens()) {
			String consumer = st.nextToken();
			// Compared against the original value, not newContext.
			if (!containConsumer(value, consumer)) {
				changed = true;
				newContext += ("," + consumer);
			}
		}

		roleContext.setNodeValue(newContext);
		return changed;
	}

	/**
	 * This method checks if <code>context</code> already contains
	 * <code>consumer</code> as its sub consumer.
	 * 
	 * @param context
	 *            The context.
	 * @param consumer
	 *            The consumer.
	 * @return true if context contains consumer as its sub consumer, otherwise
	 *         false
	 */
	private boolean containConsumer(final String context,
	        final String consumer) {
		// An entry covers the consumer when it is equal, when it is "/", or when it is a prefix
		// ending at a '/' boundary. Equality is tested first, so charAt stays within the longer
		// consumer string.
		StringTokenizer st = new StringTokenizer(context, ",");
		while (st.hasMoreTokens()) {
			String contextEntry = st.nextToken();
			if (contextEntry.equals(consumer)) {
				return true;
			} else if (contextEntry.equals("/")) {
				return true;
			} else if (consumer.startsWith(contextEntry)
			        && consumer.charAt(contextEntry.length()) == '/') {
				return true;
			}
		}

		return false;
	}

	/**
	 * Create a <code>UserRoleEntry</code> element which is assigned with
	 * <code>context</code> and <code>roleID</code>.
	 * 
	 * @param userName
	 *            The user name.
	 * @param context
	 *            The context.
	 * @param roleID
	 *            The role ID.
	 * @return true if the entry is created.
	 */
	private boolean createUserRoleEntry(final String userName,
	        final String context, final String roleID) {
		// New entries go under the first UserRoleList. If there is none, nothing is added and the
		// user is not reported.
		NodeList userRoleLists = doc.getElementsByTagName("UserRoleList");
		if (userRoleLists.getLength() == 0) {
			return false;
		}

		Node userRoleList = userRoleLists.item(0);

		Element userRole = doc.createElement("UserRoleEntry");
		Element user = doc.createElement("User");
		user.appendChild(doc.createTextNode(userName));
		Element role = doc.createElement("Role");
		role.setAttribute("Context", context);
		role.appendChild(doc.createTextNode(roleID));
		userRole.appendChild(user);
		userRole.appendChild(role);
		userRoleList.appendChild(userRole);
		return true;
	}

	/**
	 * @return The <code>UserRoleEntry</code> node of <code>userName</code> if it
	 *         exists in {@code RBAC_UserRoleAssignment.xml}, otherwise, return null.
	 */
	private Node getUserRoleEntry(final String userName) {
		// Searches the whole document on every call, so entries created earlier in this merge are
		// found by later categories.
		NodeList users = doc.getElementsByTagName("UserRoleEntry");

		for (int index = 0; index < users.getLength(); index++) {
			Node user = users.item(index);
			if (getUser(user, userName) != null) {
				return user;
			}
		}

		return null;
	}

	/**
	 * Get the <code>User</code> tag specified name.
	 * 
	 * @param userRole
	 *            The data set to find.
	 * @param userName
	 *            The user name
	 * @return The <code>User</code> tag or null.
	 */
	private Node getUser(final Node userRole, final String userName) {
		NodeList users = userRole.getChildNodes();
		for (int index = 0; index < users.getLength(); index++) {
			Node user = users.item(index);
			// The user name must match exactly, with no trimming.
			if (user.getNodeName().equals("User")
			        && user.getTextContent().equals(userName)) {
				return user;
			}
		}

		return null;
	}

	/**
	 * Returns the attribute node itself so that setNodeValue updates the attribute in place.
	 * Returns null when there is no Context attribute.
	 */
	private Node getRoleContext(final Node role) {
		NamedNodeMap attributesMap = role.getAttributes();
		for (int index = 0; index < attributesMap.getLength(); index++) {
			Node item = attributesMap.item(index);
			if (item.getNodeName().equals("Context")) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Return the update report.
	 * 
	 * @return The update report.
	 */
	public static String getUpdateReport() {
		// Static, so it holds the report of the last merge run by any instance. It stays empty
		// when no user was added or changed.
		return updateReport;
	}

	/**
	 * This method builds the update report based on the users updated from
	 * ConsumerTrees.xml.
	 */
	private void buildUpdateReport() {
		// Reset first so that the report covers only this merge. Each category is appended only
		// when it is non-empty, in merge order.
		updateReport = "";
		if (updatedClusterAdmin.size() > 0) {
			updateReport += SymMessages.getString("updated.cluster.admin",
			        updatedClusterAdmin);
		}

		if (updatedClusterReadonlyAdmin.size() > 0) {
			updateReport += SymMessages.getString(
			        "updated.cluster.readonly.admin", updatedClusterReadonlyAdmin);
		}

		if (updatedConsumerAdmin.size() > 0) {
			updateReport += SymMessages.getString("updated.consumer.admin",
			        updatedConsumerAdmin);
		}

		if (updatedConsumerUser.size() > 0) {
			updateReport += SymMessages.getString("updated.consumer.user",
			        updatedConsumerUser);
		}
	}
}

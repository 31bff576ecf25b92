/*
 * Holds string constants for the upgrade: XML file names, tag and attribute names, element paths
 * from a document root, and fixed role identifiers. Every member is a public static final String
 * with a literal value, so the compiler inlines each value into referencing classes. A changed
 * value takes effect there only after those classes are recompiled.
 */
package com.platform.tool.upgrade;

public class ParallelUpgradeConstants {
    public static final String PROFILE_SOAM = "/Profile/SOAM";
    public static final String CONSUMER_TREES_XML = "ConsumerTrees.xml";
    public static final String RESOURCE_GROUP_XML = "ResourceGroups.xml"; 
    public static final String USERS_XML = "users.xml";
    /**
     * RBAC_USER_ROLE_ASSIGNMENT and RBAC_USERROLES hold the same file name; it starts with RBAC_,
     * the prefix ParallelUpgrade scans for.
     */
    public static final String RBAC_USER_ROLE_ASSIGNMENT = "RBAC_UserRoleAssignment.xml";
    public static final String CLUSTER_ADMIN_TAGNAME = "ClusterAdmin";
    public static final String CLUSTER_READONLY_ADMIN_TAGNAME = "ClusterReadOnlyAdmin";
    public static final String CONSUMER_ADMIN_TAGNAME = "Admin";
    public static final String CONSUMER_USER_TAGNAME = "User";
    public static final String CONSUMER_HIERARCHY_TAGNAME = "ConsumerHierarchy";
    public static final String CONSUMER_TAGNAME = "Consumer";
    public static final String CONSUMER_NAME_ATTRIBUTE = "ConsumerName";
    public static final String USER_ROLE_LIST_TAGNAME = "UserRoleList";
    public static final String USER_ROLE_ENTRY_TAGNAME = "UserRoleEntry";
    public static final String USER_TAGNAME = "User";
    public static final String ROLE_TAGNAME = "Role";
    public static final String CONTEXT_ATTRIBUTE = "Context";
    public static final String EGO_CONFDIR = "EGO_CONFDIR";
    public static final String CONFIG_BACKUP_DIR = "plback";
    public static final String RBAC_ROLES = "RBAC_Role.xml";
    public static final String RBAC_USERROLES = "RBAC_UserRoleAssignment.xml";
    public static final String USER_DATABASE = "/UserDatabase";
    public static final String BACKUP_FILENAME_USERS = "users";
    public static final String XMLNS = "xmlns";
    public static final String XMLNS_XSI = "xmlns:xsi";
    public static final String XSI_LOC = "xsi:schemaLocation";
    public static final String RESOURCE_GROUP_CONFIGURATION = "/ResourceGroupConfiguration";
    public static final String RESOURCE_GROUP_CONFIGURATION_VERSION = "/ResourceGroupConfiguration/Version";
    public static final String RESOURCE_GROUP_CONFIGURATION_RESOURCE_GROUP = "/ResourceGroupConfiguration/ResourceGroup";
    /**
     * These identifiers are matched as exact text. SymConstants holds the same values under both
     * ROLEID_ and BUILD_IN_ names, so any change must be made in every place.
     */
    public static final String ROLEID_CLUSTER_ADMIN = "2f42b7eb-7b6b-4b44-9132-1ce599305391";
    public static final String ROLEID_CLUSTER_READONLY_ADMIN = "9676c449-4fd0-4fcd-88cd-83dfa5ddc4bc";
    public static final String ROLEID_CONSUMER_ADMIN = "efa84abc-a494-4163-8ddb-2dde64837969";
    public static final String ROLEID_CONSUMER_USER = "c19f8d7f-1718-487b-bb6b-b661641411c9";
}

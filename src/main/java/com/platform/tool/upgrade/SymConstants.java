/*
 * Collects the string constants shared by the upgraders: XML file names, element and attribute
 * names, element paths from document roots and role identifiers. Two more values are read from the
 * environment when the class is initialized. compareVersion orders two dotted version strings by
 * their first two numeric fields. ParallelUpgrade uses MDPLAN_CHECK_FILE to delete a status file
 * before writing a new MDPlan file.
 */
package com.platform.tool.upgrade;

public class SymConstants {

    public static final String PROFILE_SOAM = "/Profile/SOAM";
    public static final String CONSUMER_TREES_XML = "ConsumerTrees.xml";
    public static final String RESOURCE_GROUP_XML = "ResourceGroups.xml"; 
    public static final String USERS_XML = "users.xml";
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
    /**
     * Constants that begin with / are element paths from the document root; the others are single
     * tag or attribute names.
     */
    public static final String RESOURCE_GROUP_CONFIGURATION = "/ResourceGroupConfiguration";
    public static final String RESOURCE_GROUP_CONFIGURATION_VERSION = "/ResourceGroupConfiguration/Version";
    public static final String RESOURCE_GROUP_CONFIGURATION_RESOURCE_GROUP = "/ResourceGroupConfiguration/ResourceGroup";
    public static final String ROLEID_CLUSTER_ADMIN = "2f42b7eb-7b6b-4b44-9132-1ce599305391";
    public static final String ROLEID_CLUSTER_READONLY_ADMIN = "9676c449-4fd0-4fcd-88cd-83dfa5ddc4bc";
    public static final String ROLEID_CONSUMER_ADMIN = "efa84abc-a494-4163-8ddb-2dde64837969";
    public static final String ROLEID_CONSUMER_USER = "c19f8d7f-1718-487b-bb6b-b661641411c9";
    public static final String PLUGIN_TAG_NAME = "Plugin";
    public static final String RESOURCEPLUGINS_TAG_NAME = "ResourcePlugins";
    public static final String PLUGIN_NAME_TAG = "Name";
    public static final String PLUGIN_NAME_VALUE = "computer";
    public static final String RESOURCE_GROUP_NAME = "ResourceGroupName";
    public static final String DISTRIBUTION_POLICY_CONFIGURATION = "/DistributionPolicyConfiguration";
    public static final String CLUSTER_ADMIN_TAG = "/ClusterAdmin";
    public static final String CLUSTER_RADMIN_TAG = "/ClusterReadOnlyAdmin";
    public static final String DIST_POLICY_TREE_TAG = "/DistributionPolicyConfiguration/DistributionTree";
    public static final String POLICY_PARAMETER = "PolicyParameter";
    public static final String DISTRIBUTION_TREE_NAME = "DistributionTreeName";
    public static final String DISTRIBUTE_BY = "DistributeBy";
    public static final String PARAMETER_NAME = "ParameterName";
    public static final String DISTRIBUTION_POLICY_CONFIGURATION_VERSION = "/DistributionPolicyConfiguration/Version";
    public static final String DISTRIBUTION_POLICIES = "DistributionPolicies";
    public static final String CONSUMER_ATTR_NAME = "ConsumerName";
    public static final String DIST_CONSUMER_PATH = "/DistributionPolicyConfiguration/ConsumerHierarchy/Consumer";
    public static final String CONSUMER_PROPERTIES = "ConsumerProperties";
    public static final String REVISION_VERSION = "RevisionVersion";
    public static final String END_TIME = "endTime";
    public static final String START_TIME = "startTime";
    public static final String STATIC_SHARE_RESERVED = "StaticShareReserved";
    public static final String SHARE_RESERVED = "ShareReserved";
    public static final String DISTRIBUTION_PROPERTIES = "DistributionProperties";
    public static final String BORROWING_POLICY = "BorrowingPolicy";
    public static final String OWNERSHIP = "Ownership";
    public static final String OWNERSHIP_POLICY = "OwnershipPolicy";
    public static final String PRIORITY_TAG = "Priority";

    public static final String USER = "User";
    public static final String ADMIN = "Admin";

    public static final String USER_ROLE_DATABASE = "UserRoleDatabase";
    public static final String PERMISSION = "Permission";
    public static final String ID = "id";
    public static final String ROLE = "Role";
    public static final String DBROLE_ENTRY_PATH = "/RoleDatabase/RoleList/RoleEntry";
    public static final String ROLE_DATABASE = "/RoleDatabase";

    public static final String SHARE_POLICY = "SharingPolicy";
    public static final String SHARE = "Shares";
    public static final String RATIO = "ratio";
    public static final String TYPE = "Type";

    public static final String RESOURCE_ENTRY = "ResourceEntry";
    public static final String RESOURCE_ID = "ResourceID";
    
    // MDPlan
    public static final String MDPLAN_XML = "MDPlan.xml";
    public static final String BACKUP_FILENAME_MDPLAN = "MDPlan";
    public static final String ENABLE_HYBRID = "EnableHybrid";
    public static final String CONSUMERID = "ConsumerID";
    public static final String CONSUMERSPLIT = "/";
    
    
    public static final String PKG_VIEW_71 = "SOAMDEPLOY_PKG_VIEW";
    public static final String PKG_VIEW_72 = "DEPLOY_PKG_VIEW";
    public static final String PKG_CONTROL_71 = "SOAMDEPLOY_PKG_CONTROL";
    public static final String PKG_CONTROL_72 = "DEPLOY_PKG_CONTROL";
    public static final String PKG_PUSH_71= "SOAMDEPLOY_PKG_PUSH";
    public static final String PKG_PUSH_72 = "DEPLOY_PKG_PUSH";
    
    /**
     * These hold the same values as the ROLEID_ constants, plus BUILD_IN_CONSUMER_READ_ONLY_ADMIN,
     * which has no ROLEID_ counterpart; a change to one identifier must be matched in the other.
     */
    public static final String BUILD_IN_CLUSTER_ADMIN = "2f42b7eb-7b6b-4b44-9132-1ce599305391";
    public static final String BUILD_IN_CONSUMER_ADMIN = "efa84abc-a494-4163-8ddb-2dde64837969";
    public static final String BUILD_IN_CONSUMER_USER = "c19f8d7f-1718-487b-bb6b-b661641411c9";
    public static final String BUILD_IN_READ_ONLY_ADMIN = "9676c449-4fd0-4fcd-88cd-83dfa5ddc4bc";
    public static final String BUILD_IN_CONSUMER_READ_ONLY_ADMIN = "621c9102-632d-4034-b493-9731b6a937c5";
    /**
     * Not a compile-time constant: System.getenv runs once, when SymConstants is initialized, so
     * later environment changes are not seen. An unset EGO_CONFDIR makes getenv return null, and
     * concatenation gives a relative path beginning with the text null. Example:
     * EGO_CONFDIR=/opt/x/conf gives /opt/x/conf/../work/vemkd/policy/MDPlan.status.xml, which
     * resolves to /opt/x/work/vemkd/policy/MDPlan.status.xml.
     */
    public static final String MDPLAN_CHECK_FILE = System.getenv("EGO_CONFDIR") + "/../work/vemkd/policy/MDPlan.status.xml";

    
    /**
     * Written in the two-field form that compareVersion reads.
     */
    public static final String VERSION_EGO_34 ="3.4";
    /**
     * Also read once at class initialization, and null when EGO_VERSION is unset. Passed as
     * newVersion, a null makes compareVersion return -1 unless oldVersion is null or empty.
     */
    public static final String CURRENT_EGO_VERSION = System.getenv("EGO_VERSION");
    
    /**
     * Returns 1 when newVersion is later than oldVersion, 0 when their first two fields match, and
     * -1 otherwise. Fields after the second are ignored, so 3.4.1 and 3.4.9 compare as 0. A null
     * or empty oldVersion returns 1 before newVersion is checked, so two nulls give 1.
     */
    public static int compareVersion(String oldVersion, String newVersion) {

        if (oldVersion == null || "".equals(oldVersion)){
            return 1;
        }
        
        if (newVersion == null || "".equals(newVersion)){
            return -1;
        }

        // split takes a regular expression, so the dot is bracketed to mean a literal dot. A
        // version without a dot leaves one element, and reading index 1 throws
        // ArrayIndexOutOfBoundsException; a non-numeric field makes Integer.valueOf throw
        // NumberFormatException.
        String[] newVersionArr = newVersion.split("[.]");
        String[] oldVersionArr = oldVersion.split("[.]");
       
        int newMainVersion = Integer.valueOf(newVersionArr[0]);
        int oldMainVersion = Integer.valueOf(oldVersionArr[0]);


        int newSubVersion =Integer.valueOf(newVersionArr[1]);
        int oldSubVersion =Integer.valueOf(oldVersionArr[1]);
        // Example: old 3.4 and new 3.10 have equal main parts and 10 > 4, giving 1. Old 4.0 and
        // new 3.9 fail both tests and give -1, because the main part alone decides once it
        // differs.
        if ((newMainVersion > oldMainVersion) || ((newMainVersion == oldMainVersion) && newSubVersion > oldSubVersion)) {
            return 1;
        } else if ((newMainVersion == oldMainVersion) && newSubVersion == oldSubVersion) {
            return 0;
        } else {
            return -1;
        }
    }
}

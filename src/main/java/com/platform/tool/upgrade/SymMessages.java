/*
 * Provides the console text for the upgrade tool: each constant is a key into this package's
 * ApplicationResources bundle, loaded once at class initialization for the default locale.
 * ParallelUpgrade prints its help, success and failure lines through this class. It reads the same
 * bundle name as ParallelUpgradeMessages and adds keys for static resources and MDPlan files.
 * Lookups never fail on an unknown key; they return the key marked with exclamation marks.
 */
package com.platform.tool.upgrade;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SymMessages {
    private static final String BUNDLE_NAME = "com.platform.tool.upgrade.ApplicationResources";
    /**
     * A missing bundle makes getBundle throw MissingResourceException here. The first use of
     * SymMessages then fails with ExceptionInInitializerError, even before ParallelUpgrade can
     * print its help text.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    public static final String COMMAND_HELP = "command.help";
    public static final String INPUT_DIRECTORY_NOT_EXIST = "input.directory.not.exist";
    public static final String OUTPUT_DIRECTORY_NOT_EXIST = "output.directory.not.exist";
    public static final String INPUT_DIRECTORY_MISSING_CONSUMERTREESXML = "input.directory.missing.consumerTreesXml";
    public static final String INPUT_DIRECTORY_MISSING_RESOURCEGROUPXML = "input.directory.missing.resourceGroupsXml";
    public static final String INPUT_DIRECTORY_MISSING_USERSXML = "input.directory.missing.usersXml";
    public static final String OUTPUT_DIRECTORY_MISSING_CONSUMERTREESXML = "output.directory.missing.consumerTreesXml";
    public static final String OUTPUT_DIRECTORY_MISSING_RESOURCEGROUPXML = "output.directory.missing.resourceGroupsXml";
    public static final String OUTPUT_DIRECTORY_MISSING_USERXML = "output.directory.missing.usersXml";
    public static final String INVALID_INPUT_ARGUMENT = "invalid.input.argument";
    public static final String MISSING_INPUT_DIRECTORY = "missing.input.directory";
    public static final String MISSING_OUTPUT_DIRECTORY = "missing.output.directory";
    public static final String SUCCESSFUL = "successful";
    public static final String FAILED = "failed";
    public static final String NO_CHANGE = "no.change";
    public static final String UPDATED_USER = "updated.user";
    public static final String UPDATED_CONSUMERS = "updated.consumers";
    public static final String UPDATED_DISTRIBUTION_TREE = "updated.distribution.tree";
    public static final String UPDATED_RESOURCE_GROUP = "updated.resource.group";
    public static final String INPUT_DIRECTORY_INVALID_SOAMPROFILE = "input.directory.invalid.soamprofile";
    public static final String INPUT_DIRECTORY_MISSING_ROLEXML = "input.directory.missing.roleXml";
    public static final String INPUT_DIRECTORY_MISSING_USERROLEXML = "input.directory.missing.userRoleXml";
    public static final String OUTPUT_DIRECTORY_MISSING_ROLEXML = "output.directory.missing.roleXml";
    public static final String OUTPUT_DIRECTORY_MISSING_USERROLEXML = "output.directory.missing.userRoleXml";
    public static final String OUTPUT_DIRECTORY_MISSING_USERROLEASSIGNMENTXML = "output.directory.missing.userRoleAssignmentXml";
    public static final String UPDATING_USER_ROLE_ASSIGNMENT = "updating.user.role.assignment";
    public static final String UPDATED_CLUSTER_ADMIN = "updated.cluster.admin";
    public static final String UPDATED_CLUSTER_READONLY_ADMIN = "updated.cluster.readonly.admin";
    public static final String UPDATED_CONSUMER_ADMIN = "updated.consumer.admin";
    public static final String UPDATED_CONSUMER_USER = "updated.consumer.user";
    public static final String STATIC_RESOURCE = "resource.static";
    
    // MDPlan
    public static final String NO_VERSION = "no.version";
    public static final String INPUT_DIRECTORY_MISSING_MDPLANXML = "input.directory.missing.mdplanXml";
    public static final String OUTPUT_DIRECTORY_MISSING_MDPLANXML = "output.directory.missing.mdplanXml";

    /**
     * Get localized message for the input message key.
     * 
     * @param key - Message key
     * @return - Localized message for input message key.
     * 
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // Example: if "no.version" were absent from the bundle, the result would be
            // "!no.version!", so a gap in the bundle is visible on the console.
            return '!' + key + '!';
        }
    }

    /**
     * 
     * Get localized message for the input message key along with array of arguments. This message will have
     * formatted string with message arguments interpolated.
     * 
     * @param key - Message key
     * @param args - Array of message arguments
     * @return - Formatted message with message arguments interpolated
     */
    public static String getString(String key, Object... args) {
        try {
            // Placeholders {0}, {1} take args in order. If ParallelUpgrade's FAILED pattern holds
            // {0}, the exception message fills it. A placeholder with no matching argument is
            // printed as written, and extra arguments are ignored. Single quotes in the pattern
            // are quoting characters here but not in the one-argument overload, which a call with
            // just a key selects. A malformed pattern makes format throw IllegalArgumentException,
            // which is not caught.
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}

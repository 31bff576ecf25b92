/*
 * Checks mergeConsumerTreesInfo, which adds the consumer tree's User and Admin entries to an
 * assignment document as roles with Context paths. It also fills the static update report, which
 * is read after each merge.
 */
package com.platform.tool.upgrade.rbac.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.platform.tool.upgrade.SymConstants;
import com.platform.tool.upgrade.SymMessages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class UserRoleAssignmentTest {

    @Test
    void mergeAppendsOnlyConsumersThatNoContextCovers(@TempDir Path dir) throws Exception {
        // erin is a User at the hierarchy root and bob is an Admin of the child consumer Trading.
        // bob, carol and dan are Users of Bank.
        Path trees = Files.writeString(dir.resolve("ConsumerTrees.xml"), "<DistributionPolicyConfiguration><ConsumerHierarchy><User>erin</User>"
                + "<Consumer ConsumerName=\"Bank\"><ConsumerProperties><User>bob</User><User>carol</User><User>dan</User></ConsumerProperties>"
                + "<Consumer ConsumerName=\"Trading\"><ConsumerProperties><Admin>bob</Admin></ConsumerProperties></Consumer>"
                + "</Consumer></ConsumerHierarchy></DistributionPolicyConfiguration>");
        String user = SymConstants.ROLEID_CONSUMER_USER;
        // Before the merge, bob's user role already covers /Bank, carol's covers only /Risk, and
        // dan's Role has no Context attribute.
        Path assignments = Files.writeString(dir.resolve("RBAC_UserRoleAssignment.xml"), "<UserRoleDatabase><UserRoleList>"
                + "<UserRoleEntry><User>bob</User><Role Context=\"/Bank\">" + user + "</Role></UserRoleEntry>"
                + "<UserRoleEntry><User>carol</User><Role Context=\"/Risk\">" + user + "</Role></UserRoleEntry>"
                + "<UserRoleEntry><User>dan</User><Role>" + user + "</Role></UserRoleEntry>"
                + "</UserRoleList></UserRoleDatabase>");

        Document doc = new UserRoleAssignment(assignments.toFile()).mergeConsumerTreesInfo(new ConsumerTrees(trees.toFile()));

        XPath xpath = XPathFactory.newInstance().newXPath();
        String role = "//UserRoleEntry[User='%s']/Role[.='%s']/@Context";
        // bob's user role is unchanged, since /Bank already covers it.
        assertEquals("/Bank", xpath.evaluate(String.format(role, "bob", user), doc));
        // Admin under Trading becomes a new consumer-admin role with the full path /Bank/Trading.
        assertEquals("/Bank/Trading", xpath.evaluate(String.format(role, "bob", SymConstants.ROLEID_CONSUMER_ADMIN), doc));
        // /Bank is not covered by /Risk, so it is appended after the existing context with a
        // comma.
        assertEquals("/Risk,/Bank", xpath.evaluate(String.format(role, "carol", user), doc));
        // dan's Role without a Context ends up with just /Bank.
        assertEquals("/Bank", xpath.evaluate(String.format(role, "dan", user), doc));
        // A User directly under ConsumerHierarchy gets the root context.
        assertEquals("/", xpath.evaluate(String.format(role, "erin", user), doc));
        // bob is missing from the user report because nothing was added to his user role; erin
        // comes first in it.
        assertEquals(SymMessages.getString("updated.consumer.admin", List.of("bob"))
                + SymMessages.getString("updated.consumer.user", List.of("erin", "carol", "dan")), UserRoleAssignment.getUpdateReport());

        // without a UserRoleList no entry can be made, so no user is reported
        Path empty = Files.writeString(dir.resolve("empty.xml"), "<UserRoleDatabase/>");
        // The second merge returns an empty report, so each merge replaces the static report
        // instead of adding to it.
        new UserRoleAssignment(empty.toFile()).mergeConsumerTreesInfo(new ConsumerTrees(trees.toFile()));
        assertEquals("", UserRoleAssignment.getUpdateReport());
    }
}

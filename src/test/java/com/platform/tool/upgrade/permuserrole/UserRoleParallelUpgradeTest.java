/*
 * Checks the permission merge that building a UserRoleParallelUpgrade performs with no further
 * call. Two minimal configuration directories are written, the tool is built on them, and
 * getOldRole is read back. Old SOAMDEPLOY_ permissions must come out under their DEPLOY_ names,
 * each once. The deployer gains JOB_SUBMIT but not DEPLOY_PKG_PUSH, which the viewer does gain.
 */
package com.platform.tool.upgrade.permuserrole;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserRoleParallelUpgradeTest {

    /**
     * Writes an empty assignment list and the given RoleEntry elements, the two RBAC files the
     * test supplies for each directory.
     */
    private static Path conf(Path dir, String roles) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("RBAC_UserRoleAssignment.xml"), "<UserRoleDatabase><UserRoleList/></UserRoleDatabase>");
        Files.writeString(dir.resolve("RBAC_Role.xml"), "<RoleDatabase><RoleList>" + roles + "</RoleList></RoleDatabase>");
        return dir;
    }

    /**
     * The spaces between elements keep adjacent Permission texts apart, so normalize-space yields
     * them space-separated rather than run together.
     */
    private static String role(String id, String... permissions) {
        return "<RoleEntry> <Role id=\"" + id + "\"/> <Permission>" + String.join("</Permission> <Permission>", permissions)
                + "</Permission> </RoleEntry>";
    }

    @Test
    void permissionMergeCountsOldDeployPermissionsAsTheNewOnes(@TempDir Path dir) throws Exception {
        Path oldDir = conf(dir.resolve("old"), role("deployer", "SOAMDEPLOY_PKG_VIEW", "SOAMDEPLOY_PKG_CONTROL")
                + role("viewer", "SOAMDEPLOY_PKG_VIEW"));
        // the new deployer comes second, after the old one has met the first new entry
        Path newDir = conf(dir.resolve("new"), role("viewer", "DEPLOY_PKG_PUSH")
                + role("deployer", "DEPLOY_PKG_VIEW", "DEPLOY_PKG_CONTROL", "DEPLOY_PKG_PUSH", "JOB_SUBMIT"));
        Logger log = Logger.getLogger("test");
        // Keeps the tool's log lines off the console.
        log.setUseParentHandlers(false);

        UserRoleParallelUpgrade upgrade = new UserRoleParallelUpgrade(
                new String[] {"-i", oldDir.toString(), "-o", newDir.toString()}, false, log);

        String permissions = "normalize-space(//RoleEntry[Role/@id='%s'])";
        // For the deployer, SOAMDEPLOY_PKG_VIEW and SOAMDEPLOY_PKG_CONTROL become DEPLOY_PKG_VIEW
        // and DEPLOY_PKG_CONTROL, then JOB_SUBMIT is appended while DEPLOY_PKG_PUSH is not.
        assertEquals("DEPLOY_PKG_VIEW DEPLOY_PKG_CONTROL JOB_SUBMIT",
                XPathFactory.newInstance().newXPath().evaluate(String.format(permissions, "deployer"), upgrade.getOldRole()));
        assertEquals("DEPLOY_PKG_VIEW DEPLOY_PKG_PUSH",
                XPathFactory.newInstance().newXPath().evaluate(String.format(permissions, "viewer"), upgrade.getOldRole()));
    }
}

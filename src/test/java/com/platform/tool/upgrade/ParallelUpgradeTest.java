/*
 * Runs the upgrade tool end to end and checks what it leaves behind. dir stages fixture
 * directories in the temporary root, and run starts the tool there in a child JVM. The tests then
 * check the exit status, the captured text and, through xpath, the files the tool rewrote in the
 * output directory. run stores the child's combined output in the output field, so each check on
 * output reads the latest run. Success is exit 0 with the successful message as the last line.
 * Every argument error is exit 1 with a failed line last.
 */
package com.platform.tool.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ParallelUpgrade.main in a child JVM, since it ends with System.exit, on copies of the
 * configuration directories under src/test/resources/upgrade.
 */
class ParallelUpgradeTest {

    /**
     * JUnit makes a fresh directory for each test method, so staged fixtures and the tool's
     * backups never carry over between tests; it is also the child's working directory.
     */
    @TempDir
    Path root;

    /**
     * Combined stdout and stderr of the last run call, replaced on every call.
     */
    private String output;

    /** Runs the tool with the given EGO_CONFDIR (or none) in root and returns its exit status. */
    private int run(String egoConfDir, String... args) throws Exception {
        // The java launcher of the running JVM with the test's own class path, so the child loads
        // the same classes and resources as the test; the tool's arguments follow the class name.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ParallelUpgrade.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true);
        // With null the variable is left as inherited from the test JVM, not removed.
        if (egoConfDir != null) {
            builder.environment().put("EGO_CONFDIR", egoConfDir);
        }
        Process process = builder.start();
        // All output is read before waitFor, since waiting first could hang once the child fills
        // the pipe buffer; readAllBytes returns only when the child closes its output.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /** Copies the named fixture directories, in order, into root/target and returns its path. */
    private String dir(String target, String... fixtures) throws Exception {
        // createDirectories accepts an existing directory, so a second call with the same target
        // layers more fixtures into it; Files.copy without REPLACE_EXISTING throws if two fixtures
        // share a file name.
        Path to = Files.createDirectories(root.resolve(target));
        for (String fixture : fixtures) {
            // The fixture is found through the class path and opened as a file URI, so this works
            // only while test resources sit on disk as directories, not inside a jar; Files.list
            // is flat, so a subdirectory would be copied empty.
            try (Stream<Path> files = Files.list(Paths.get(getClass().getResource("/upgrade/" + fixture).toURI()))) {
                for (Path file : files.collect(Collectors.toList())) {
                    Files.copy(file, to.resolve(file.getFileName()));
                }
            }
        }
        return to.toString();
    }

    /** The string value of the XPath expression in the file, parsed as the tool parses it. */
    private static String xpath(String dir, String file, String expression) throws Exception {
        // A default DocumentBuilderFactory is not namespace aware. The result is XPath's string
        // value: count() gives an integer such as "0", and a node set gives the text of its first
        // node in document order only.
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, file)));
    }

    private static void assertBackedUp(String dir, String... names) {
        // Backups sit beside the files in the output directory; name is used as a regex prefix,
        // then an underscore, four digits, five dot-separated two-digit groups and .xml.
        List<String> files = Arrays.asList(new File(dir).list());
        for (String name : names) {
            assertTrue(files.stream().anyMatch(f -> f.matches(name + "_\\d{4}(\\.\\d\\d){5}\\.xml")), name + " in " + files);
        }
    }

    @Test
    void helpPrintsUsageAndExitsOne() throws Exception {
        // -h wins even after other arguments: the trimmed help text is the whole output and the
        // status is 1.
        assertEquals(1, run(null, "-i", "x", "-h"));
        assertEquals(SymMessages.getString("command.help"), output.trim());
    }

    @Test
    void argumentMistakesPrintFailedWithTheirMessage() throws Exception {
        // partial holds empty ConsumerTrees.xml and ResourceGroups.xml but no users.xml, and the
        // case list expects output.directory.missing.usersXml for it.
        String oldDir = dir("old", "old");
        String partial = dir("partial");
        Files.createFile(Paths.get(partial, "ConsumerTrees.xml"));
        Files.createFile(Paths.get(partial, "ResourceGroups.xml"));
        // rbac gets both the old and the old71 fixtures, then loses RBAC_Role.xml, giving the
        // input for the missing roleXml case.
        String rbacOnly = dir("rbac", "old");
        Files.delete(Paths.get(dir("rbac", "old71"), "RBAC_Role.xml"));

        // each case: the message key, its {0}, then the arguments
        String[][] cases = {
                {"missing.output.directory", "", "-i", oldDir},
                {"missing.output.directory", "", "-i", oldDir, "-o"},
                {"missing.input.directory", "", "-o", oldDir, "-i"},
                {"input.directory.not.exist", "nosuch", "-i", "nosuch", "-o", oldDir},
                {"invalid.input.argument", "-x", "-x"},
                {"output.directory.missing.usersXml", "", "-i", oldDir, "-o", partial},
                {"input.directory.missing.roleXml", "", "-i", rbacOnly, "-o", dir("new", "new")},
        };
        for (String[] c : cases) {
            // Columns from index 2 are the tool arguments, and the key is the assertion message so
            // a failing row names itself; a trailing -o or -i with no value counts as missing.
            assertEquals(1, run(null, Arrays.copyOfRange(c, 2, c.length)), c[0]);
            // {0} is empty for keys that take no argument; the message is then wrapped by failed,
            // which must be the last line printed.
            String failed = SymMessages.getString("failed", SymMessages.getString(c[0], c[1]));
            assertTrue(output.endsWith(failed + System.lineSeparator()), output);
        }
    }

    @Test
    void upgradesAClusterWithoutRbacFiles() throws Exception {
        String oldDir = dir("old", "old");
        String newDir = dir("new", "new");

        // The tool output is the assertion message, so a failed upgrade shows what it printed.
        assertEquals(0, run(null, "-i", oldDir, "-o", newDir), output);
        assertTrue(output.contains(SymMessages.getString("resource.static", "hostB")), output);
        // The four reports must appear back to back in this order, each given its user list as one
        // argument.
        assertTrue(output.contains(SymMessages.getString("updated.cluster.admin", List.of("root"))
                + SymMessages.getString("updated.cluster.readonly.admin", List.of("auditor"))
                + SymMessages.getString("updated.consumer.admin", List.of("alice"))
                + SymMessages.getString("updated.consumer.user", List.of("bob", "carol"))), output);
        assertTrue(output.endsWith(SymMessages.getString("successful") + System.lineSeparator()), output);

        String ct = "ConsumerTrees.xml";
        assertEquals("2.0", xpath(newDir, ct, "/*/Version"));
        // No ClusterAdmin, ClusterReadOnlyAdmin, Admin or User element may remain in the trees;
        // the role checks below show where those users went.
        assertEquals("0", xpath(newDir, ct, "count(//ClusterAdmin | //ClusterReadOnlyAdmin | //Admin | //User)"));
        assertEquals("svc", xpath(newDir, ct, "//Consumer[@ConsumerName='Bank']/ConsumerProperties/ExecutionUser"));
        // SymExec61 and SymExec62 must be gone everywhere, and SymExec keeps SymExec72 as its
        // first child; the string value checks only that first child.
        assertEquals("0", xpath(newDir, ct, "count(//Consumer[@ConsumerName='SymExec61' or @ConsumerName='SymExec62'])"));
        assertEquals("SymExec72", xpath(newDir, ct, "/*/ConsumerHierarchy/Consumer[@ConsumerName='SymExec']/Consumer/@ConsumerName"));
        assertEquals("1", xpath(newDir, ct, "count(/*/ConsumerHierarchy/Consumer[@ConsumerName='Risk'])"));
        String tree = "/*/DistributionTree[@DistributionTreeName='ComputeHosts']/Consumer";
        assertEquals("SymExec72", xpath(newDir, ct, tree + "/Consumer[@ConsumerName='SymExec']/Consumer/@ConsumerName"));
        // The first ConsumerID in the ComputeHosts tree must carry the path of the renamed
        // consumer.
        assertEquals("/SymExec/SymExec72", xpath(newDir, ct, tree + "//ConsumerID"));
        assertEquals("00:00", xpath(newDir, ct, tree + "/Consumer[@ConsumerName='Risk']/DistributionPolicies/@startTime"));
        assertEquals("DistributeBy", xpath(newDir, ct, tree + "/../PolicyParameter/@ParameterName"));
        // Exactly one GPUHosts tree must exist after the upgrade, and below, exactly one resource
        // group of that name.
        assertEquals("1", xpath(newDir, ct, "count(/*/DistributionTree[@DistributionTreeName='GPUHosts'])"));

        String rg = "ResourceGroups.xml";
        assertEquals("2.0", xpath(newDir, rg, "/*/Version"));
        assertEquals("computer", xpath(newDir, rg, "//ResourceGroup[@ResourceGroupName='Licensed']/ResourcePlugins/Plugin/@Name"));
        assertEquals("1", xpath(newDir, rg, "count(//ResourceGroup[@ResourceGroupName='GPUHosts'])"));
        // normalize-space of the root joins every text node, so users.xml must hold exactly alice
        // and bob as text, in that order.
        assertEquals("alice bob", xpath(newDir, "users.xml", "normalize-space(/)"));

        // In this run the middle_ file stays in the output directory and must hold the same role
        // entries as the final file.
        for (String file : new String[] {"middle_RBAC_UserRoleAssignment.xml", "RBAC_UserRoleAssignment.xml"}) {
            String role = "//UserRoleEntry[User='%s']/Role[.='%s']/@Context";
            // Cluster roles take the root context /, while consumer roles take the consumer path:
            // bob's user role covers all of /Bank, carol's only /Bank/Trading.
            assertEquals("/", xpath(newDir, file, String.format(role, "root", SymConstants.ROLEID_CLUSTER_ADMIN)));
            assertEquals("/", xpath(newDir, file, String.format(role, "auditor", SymConstants.ROLEID_CLUSTER_READONLY_ADMIN)));
            assertEquals("/Bank", xpath(newDir, file, String.format(role, "alice", SymConstants.ROLEID_CONSUMER_ADMIN)));
            assertEquals("/Bank", xpath(newDir, file, String.format(role, "bob", SymConstants.ROLEID_CONSUMER_USER)));
            assertEquals("/Bank/Trading", xpath(newDir, file, String.format(role, "carol", SymConstants.ROLEID_CONSUMER_USER)));
        }
        // A timestamped copy of each of these five files must exist.
        assertBackedUp(newDir, "users", "ConsumerTrees", "ResourceGroups", "RBAC_Role", "RBAC_UserRoleAssignment");
    }

    @Test
    void upgradesAClusterWithRbacFilesAndMdPlan() throws Exception {
        // old71 adds files on top of old, RBAC files among them, and EGO_CONFDIR points the child
        // at the output directory.
        String oldDir = dir("old", "old", "old71");
        String newDir = dir("new", "new");
        // The status file is placed under root, the child's working directory, and the upgrade
        // must delete it.
        Path status = Files.createDirectories(root.resolve("work/vemkd/policy")).resolve("MDPlan.status.xml");
        Files.writeString(status, "<Status/>");
        Path trees = Paths.get(oldDir, "ConsumerTrees.xml");
        // Adds an EnableHybrid=Y parameter to the ComputeHosts tree; replace does nothing if the
        // fixture text differs, and the test would then run without it.
        Files.writeString(trees, Files.readString(trees).replace("<DistributionTree DistributionTreeName=\"ComputeHosts\">",
                "<DistributionTree DistributionTreeName=\"ComputeHosts\"><PolicyParameter ParameterName=\"EnableHybrid\">Y</PolicyParameter>"));

        assertEquals(0, run(newDir, "-i", oldDir, "-o", newDir), output);
        // With these inputs, the consumer-user report for bob and carol must not be printed.
        assertFalse(output.contains(SymMessages.getString("updated.consumer.user", List.of("bob", "carol"))), output);
        assertTrue(output.endsWith(SymMessages.getString("successful") + System.lineSeparator()), output);

        assertEquals("2.0", xpath(newDir, "ConsumerTrees.xml", "/*/Version"));
        // Once EnableHybrid is set, no SharingPolicy may remain under Risk.
        assertEquals("0", xpath(newDir, "ConsumerTrees.xml", "count(//Consumer[@ConsumerName='Risk']//SharingPolicy)"));
        // The merged role file as plain text: Operator with two permissions, then Auditor with
        // one.
        assertEquals("Operator DEPLOY_PKG_VIEW REPORT_VIEW Auditor REPORT_VIEW", xpath(newDir, "RBAC_Role.xml", "normalize-space(/)"));
        // Exactly one assignment entry remains, and the first User is dave.
        assertEquals("1 dave", xpath(newDir, "RBAC_UserRoleAssignment.xml", "concat(count(//UserRoleEntry), ' ', //User)"));
        assertEquals("old-plan", xpath(newDir, "MDPlan.xml", "//Plan/@Name"));
        assertFalse(Files.exists(status));
        // Unlike the run without RBAC input files, no middle_ assignment file is left behind.
        assertFalse(new File(newDir, "middle_RBAC_UserRoleAssignment.xml").exists());
        assertBackedUp(newDir, "MDPlan", "RBAC_Role", "RBAC_UserRoleAssignment");
    }
}

/*
 * Runs the configuration upgrade from the command line. It opens a timestamped log file and
 * decides from the input directory listing whether the source cluster predates RBAC files. It then
 * builds the consumer and role upgraders and writes each of their in-memory XML documents to its
 * new file. Only the older path constructs RBACParallelUpgrade; only the newer one constructs
 * MDPlanParallelUpgrade and may write an MDPlan file. Once the upgrade step starts, the process
 * ends through System.exit: 0 after every save, 1 on any caught failure.
 */
package com.platform.tool.upgrade;

import com.platform.tool.upgrade.consumerrg.ConsumerRGParallelUpgrade;
import com.platform.tool.upgrade.mdplan.MDPlanParallelUpgrade;
import com.platform.tool.upgrade.permuserrole.UserRoleParallelUpgrade;
import com.platform.tool.upgrade.rbac.RBACParallelUpgrade;
import com.platform.tool.upgrade.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ParallelUpgrade {

    /**
     * Exceptions from logger setup or isPre71Version escape main uncaught, so they skip the FAILED
     * message and exit status used below. Only -h and -i are read here; args goes unchanged to
     * each upgrader.
     */
    public static void main(String args[]) throws ParserConfigurationException, SAXException, IOException {
        // initialize logger

        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String timeStamp = df.format(new Date());
        // true makes FileHandler append when a run in the same second already created this name.
        FileHandler fh = new FileHandler("Parallel_Upgrade_" + timeStamp, true);
        Logger logger = Logger.getLogger("ParallelUpgrade");
        // Without parent handlers, log records stay out of the console, so standard output carries
        // only the SymMessages lines.
        logger.setUseParentHandlers(false);
        logger.addHandler(fh);

        fh.setFormatter(new SimpleFormatter());
        logger.setLevel(Level.INFO);

        // This runs after the log file is opened, so a -h run still creates one; -h in any
        // position prints help and exits with status 1.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-h")) {
                System.out.println(SymMessages.getString(SymMessages.COMMAND_HELP));
                System.exit(1);
            }
        }
        int ret = 1;

        // check if the original cluster is 5.x or 6.x (no RBAC files in the input directory)
        boolean isPre71 = isPre71Version(args, logger);
        logger.info("The original cluster was using IBM Spectrum Symphony 5.x or 6.x: " + isPre71 + ".");

        try {
            ConsumerRGParallelUpgrade consumerRG = new ConsumerRGParallelUpgrade(args, logger);
            UserRoleParallelUpgrade userRole = null;
            MDPlanParallelUpgrade mdplan = null;
            // The RBACParallelUpgrade object is not kept, so only its construction matters, and it
            // happens before UserRoleParallelUpgrade; mdplan stays null on this path.
            if (isPre71) {
                new RBACParallelUpgrade(args, logger);
                userRole = new UserRoleParallelUpgrade(args, isPre71, logger);
            } else {
                userRole = new UserRoleParallelUpgrade(args, isPre71, logger);
                mdplan = new MDPlanParallelUpgrade(args, logger);
            }
            /* save new xml */
            logger.info("Save old user DOM to new " + consumerRG.getNewUsersXml().getName() + ".");
            // Each FileOutputStream creates or truncates its target and the saves run in sequence,
            // so a failure part way leaves earlier files already rewritten.
            FileUtils.saveFile(consumerRG.getOldUsers(), new FileOutputStream(consumerRG.getNewUsersXml()));
            logger.info("Save old resource group DOM to new " + consumerRG.getNewResourceGroupsXml().getName() + ".");
            FileUtils.saveFile(consumerRG.getOldResourcegp(),
                    new FileOutputStream(consumerRG.getNewResourceGroupsXml()));
            logger.info("Save old consumer tree DOM to new " + consumerRG.getNewConsumerTreesXml().getName() + ".");
            FileUtils.saveFile(consumerRG.getOldConsumer(), new FileOutputStream(consumerRG.getNewConsumerTreesXml()));

            // !isPre71 must be tested first: mdplan is null on the older path, and short-circuit
            // evaluation keeps it from being dereferenced. With no old MDPlan file, the check file
            // is kept and no MDPlan file is written.
            if (!isPre71 && mdplan.getOldMDPlanXml().exists()) {
                logger.info("Delete MDS Check file: " + SymConstants.MDPLAN_CHECK_FILE);
                FileUtils.deleteFile(SymConstants.MDPLAN_CHECK_FILE);
                // mdplan
                logger.info("Save old MDPlan DOM to new " + mdplan.getNewMDPlanXml().getName() + ".");
                FileUtils.saveFile(mdplan.getOldMDPlan(), new FileOutputStream(mdplan.getNewMDPlanXml()));
            }

            /* role and userRole */
            logger.info("Save old role DOM to new " + userRole.getNewRoleXml().getName() + ".");
            FileUtils.saveFile(userRole.getOldRole(), new FileOutputStream(userRole.getNewRoleXml()));
            logger.info(
                    "Save old user role assignment DOM to new " + userRole.getNewUserRoleXml().getName() + ".");
            FileUtils.saveFile(userRole.getOldUserRole(), new FileOutputStream(userRole.getNewUserRoleXml()));
        } catch (Exception ex) {
            System.out.println(SymMessages.getString(SymMessages.FAILED, ex.getMessage()));
            logger.severe("The system could not complete the upgrade because: " + ex.getMessage() + ".");
            System.exit(ret);
        }

        System.out.println(SymMessages.getString(SymMessages.SUCCESSFUL));
        logger.info("Successfully completed the upgrade.");
        System.exit(0);
    }

    /**
     * Determine whether the original cluster is 5.x or 6.x, i.e. the input directory holds no RBAC_ files.
     * 
     * @param args The command input parameters
     * @param logger The upgrade logger
     * @return <code>true</code> if no file starting with RBAC_ is found in the input directory, otherwise
     *         <code>false</code>
     * @throws SAXException
     * @throws IOException
     */
    private static boolean isPre71Version(String[] args, Logger logger) throws SAXException, IOException {
        // Starting at true means the older layout is assumed when there is no -i, or when the -i
        // paths are missing or not directories.
        boolean ret = true;
        for (int i = 0; i < args.length; i++) {
            // Each "-i" consumes the next argument as its value; a last "-i" has none. Every "-i"
            // is scanned, and a match in any one of them gives false.
            if (args[i].equals("-i") && i + 1 < args.length) {
                String inputDir = args[++i];
                File inputDirFile = new File(inputDir);
                if (inputDirFile.exists() && inputDirFile.isDirectory()) {
                    String[] files = inputDirFile.list();
                    for (int j = 0; j < files.length; j++) {
                        // Only names are tested, case-sensitively; contents are not read. Example:
                        // a listing of users.xml and RBAC_Role.xml sets ret to false.
                        if (files[j].startsWith("RBAC_")) {
                            ret = false;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Prints through the same FAILED template main uses, but neither logs nor exits.
     */
    private static void printErrorMessage(String message) {
        System.out.println(SymMessages.getString(SymMessages.FAILED, message));
    }
}

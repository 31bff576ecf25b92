/*
 * Runs a one-shot upgrade entirely inside the constructor. It reads the -i and -o command-line
 * directories, backs up the RBAC_UserRoleAssignment.xml found in the output directory, and merges
 * the role assignments parsed from the input directory's ConsumerTrees.xml into a DOM of that
 * file. The result is written beside the original under a "middle_" prefix. Any invalid argument
 * or missing file prints a message and ends the process with exit status 1 instead of throwing.
 * The two File fields set while parsing arguments are what the backup and merge steps read, and
 * the merged DOM is kept in doc for the save step and the getter.
 */
package com.platform.tool.upgrade.rbac;

import com.platform.tool.upgrade.SymMessages;
import com.platform.tool.upgrade.rbac.model.ConsumerTrees;
import com.platform.tool.upgrade.rbac.model.UserRoleAssignment;
import com.platform.tool.upgrade.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Leverage the old 7.1 rbac configuration architecture for role assignments
 * ConsumerTrees.xml, which consists of Administrator's and User's consumer scoping information such
 * as Cluster level or consumer level roles.
 */
public class RBACParallelUpgrade {

		private File oldConsumerTreesXml;
		private File newUserRoleAssignmentXml= null;
		private Document doc = null;
		private Logger log = null;
		
		/**
		 * The order is required: log must be set before parsing because parsing logs, and parsing
		 * must run before the backup and merge because both dereference the file fields it sets.
		 */
		public RBACParallelUpgrade(final String[] args, Logger logger) throws ParserConfigurationException, SAXException, IOException {		
	    	log = logger;
	   		parseInputArguments(args);
	   		backup71ConfigFiles();
	   		migrateConsumerTreesXml();
	   		log.info("Save middle user role assignment DOM to new " + newUserRoleAssignmentXml.getName() + ".");
	   		// The merged DOM goes to a new sibling file rather than the parsed one, for example
	   		// /out/RBAC_UserRoleAssignment.xml is saved as
	   		// /out/middle_RBAC_UserRoleAssignment.xml.
	   		FileUtils.saveFile(doc, new FileOutputStream(new File(newUserRoleAssignmentXml.getParent() + File.separator + "middle_" + newUserRoleAssignmentXml.getName())));
		}

	    /*
	     * method to backup the RBAC_UserRoleAssignment.xml file
	     */
	    private void backup71ConfigFiles() throws IOException {
	        log.info("Starting to back up the RBAC_UserRoleAssignment.xml...");

	        // The second-resolution timestamp gives each run its own backup name,
	        // RBAC_UserRoleAssignment_ followed by the formatted time and .xml, in the same
	        // directory as the original.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
	        String time = sdf.format(new Date());  
	        String backupFileName = "RBAC_UserRoleAssignment_" + time + ".xml";
	        FileUtils.backupFile(newUserRoleAssignmentXml, new File(newUserRoleAssignmentXml.getParent() + File.separator + backupFileName));
	    }

	    /*
	     * To read the corresponding configuration file and do preparation
	     */
	    private void migrateConsumerTreesXml() throws ParserConfigurationException, SAXException, IOException {
	        log.info("Starting to upgrade ConsumerTrees.xml...");
	        ConsumerTrees consumerTrees = new ConsumerTrees(oldConsumerTreesXml);
	        // mergeConsumerTreesInfo also rebuilds the static update report, so the report printed
	        // next reflects this merge only; reading it before this call would give the previous
	        // or empty report.
	        doc = new UserRoleAssignment(newUserRoleAssignmentXml).mergeConsumerTreesInfo(consumerTrees);
	        // One line for each category of users given roles; nothing when no user changed.
	        System.out.print(UserRoleAssignment.getUpdateReport());
	        log.info("Successfully upgraded ConsumerTrees.xml file.");
	    }


	    /*
	     * Handle input arguments
	     */
	    private void parseInputArguments(final String[] args) {
	        // These flags record whether a valid -i and -o were seen. A trailing -i or -o with no
	        // value breaks out of the loop and is then caught by the checks after it. Repeating an
	        // option lets the last value win, empty-string arguments are skipped, and any other
	        // argument exits.
	        boolean hasInputDirectory = false;
	    	boolean hasOutputDirectory = false;
	        for (int index = 0; index < args.length; index++) {
	            if (args[index].equals("-i")) {
	                index++;
	                if (index == args.length) {
	                    break;
	                }
	                File file = new File(args[index]);
	                if (!file.exists() || !file.isDirectory()) {
	                	printErrorMessage(SymMessages.getString("input.directory.not.exist", args[index]));
	                	log.severe("The specified input directory does not exist.");
	                    System.exit(1);
	                } else {
	                	// The directory alone is not enough; the run also requires
	                	// ConsumerTrees.xml to be a regular file directly inside it.
	                	oldConsumerTreesXml = new File(args[index] + File.separator + "ConsumerTrees.xml");	                    
	                	if (!oldConsumerTreesXml.exists() ||!oldConsumerTreesXml.isFile()){
	                		printErrorMessage(SymMessages.getString("input.directory.missing.consumerTreesXml"));	
	                		log.severe("ConsumerTrees.xml does not " +
	                				"exist in the input directory.");
	                        System.exit(1);
	                	}
	                	hasInputDirectory = true;
	                }
	            } else if (args[index].equals("-o")) {
	                index++;
	                if (index == args.length) {
	                    break;
	                }
	                File file = new File(args[index]);
	                if (!file.exists() || !file.isDirectory()) {
	                	printErrorMessage(SymMessages.getString("output.directory.not.exist", args[index]));
	                	log.severe("The specified output directory does not exist.");
	                    System.exit(1);
	                } else {
	                	newUserRoleAssignmentXml = new File(args[index] +	
	                            File.separator + "RBAC_UserRoleAssignment.xml");
	                	if (!newUserRoleAssignmentXml.exists() ||!newUserRoleAssignmentXml.isFile()){
	                		printErrorMessage(SymMessages.getString("output.directory.missing.userRoleAssignmentXml"));	                            
	                		log.severe("RBAC_UserRoleAssignment.xml does not exist in the output directory.");
	                        System.exit(1);
	                	}
	                    hasOutputDirectory = true;
	                }
	            } else if (args[index].length() > 0) {
	            	printErrorMessage(SymMessages.getString("invalid.input.argument", args[index]));
	            	log.severe("The specified input argument is not valid. Use -i and specify the input directory.");
	                System.exit(1);
	            }
	        }

	        // Both options are mandatory and are checked after the loop, so their order on the
	        // command line does not matter.
	        if (!hasInputDirectory) {
	        	printErrorMessage(SymMessages.getString("missing.input.directory"));
	        	log.severe("Missing the input directory.");
	            System.exit(1);
	        }
	        
	        if (!hasOutputDirectory) {
	        	printErrorMessage(SymMessages.getString("missing.output.directory"));
	        	log.severe("Missing the output directory.");
	            System.exit(1);
	        }
	    }
	    
	    /*
	     * Print error message to console and log it
	     */
	    private void printErrorMessage(final String message) {
	        // The console shows the message wrapped in the localized "failed" template, while the
	        // log records the bare message; callers also log their own English text, so each
	        // failure is logged twice.
	        System.out.println(SymMessages.getString("failed", message));
	        log.severe(message);	
	    }
	    
	    //getters and setters
		public File getNewUserRoleAssignmentXml() {
			return newUserRoleAssignmentXml;
		}

		/**
		 * Setting this after construction changes only what the getter returns, since all the work
		 * has already run in the constructor.
		 */
		public void setNewUserRoleAssignmentXml(File newUserRoleAssignmentXml) {
			this.newUserRoleAssignmentXml = newUserRoleAssignmentXml;
		}

		public Document getDoc() {
			return doc;
		}

		/**
		 * Like the file setter, this affects only later getDoc calls; the saved output was written
		 * during construction.
		 */
		public void setDoc(Document doc) {
			this.doc = doc;
		}
    
}

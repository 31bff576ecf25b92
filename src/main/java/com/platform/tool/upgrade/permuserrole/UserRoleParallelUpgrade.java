package com.platform.tool.upgrade.permuserrole;

import com.platform.tool.upgrade.SymConstants;
import com.platform.tool.upgrade.SymMessages;
import com.platform.tool.upgrade.util.FileUtils;
import com.platform.tool.upgrade.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * This class is used to upgrade the RBAC_Role.xml and RBAC_UserRoleAssignment.xml configuration files.
 */

public class UserRoleParallelUpgrade {

	/**
	 * When isPre71 is true, the old* files come from the -o directory. In that case the old
	 * assignment file is the one with the "middle_" prefix.
	 */
	private File oldRoleXml = null;
	private File newRoleXml = null;
	private File oldUserRoleXml = null;
	private File newUserRoleXml = null;

	/**
	 * These are parsed documents exposed through the getters. migrateRoleXml changes oldRole in
	 * memory only, and this class never writes it to disk.
	 */
	private Document oldUserRole = null;
	private Document oldRole = null;
	private Logger log = null;

	/**
	 * Constructor of this class, which will conduct all steps of migration.
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws IOException 
	 */
	public UserRoleParallelUpgrade(String[] args, boolean isPre71, Logger log) throws ParserConfigurationException, SAXException, IOException {
		// The logger is set first because parseInputArguments logs. Arguments are parsed before
		// either migration because both read the file fields it sets.
		this.log = log;
		parseInputArguments(args, isPre71);
		//migrate role, should backup here
		migrateRoleXml();
		//migrate user role, will not backup in case of isPre71 = true
		migrateUserRoleXml(!isPre71);

	} //end constructor
	
	/**
	 * Removes from the DOM every entry whose Role id matches one of the five listed ids. Each
	 * entry must contain a Role element. Matches are collected first and removed afterwards, so
	 * the list being indexed does not change while it is walked.
	 */
	private void removeBuildInRole(NodeList roleEntries) {
		ArrayList<Element> buildInRoleEntries = new ArrayList<Element>();
		for (int i = 0; i < roleEntries.getLength(); i++) {
			
			Element roleEntry = (Element)roleEntries.item(i);
			String id = ((Element)roleEntry.getElementsByTagName("Role").item(0)).getAttribute("id");
			// ids of the built-in roles
			if (id.equals(SymConstants.BUILD_IN_CLUSTER_ADMIN)
					|| id.equals(SymConstants.BUILD_IN_CONSUMER_ADMIN)
					|| id.equals(SymConstants.BUILD_IN_CONSUMER_USER)
					|| id.equals(SymConstants.BUILD_IN_READ_ONLY_ADMIN)
					|| id.equals(SymConstants.BUILD_IN_CONSUMER_READ_ONLY_ADMIN))
				buildInRoleEntries.add(roleEntry);
		}
		for (Node roleEntry : buildInRoleEntries) {
			roleEntry.getParentNode().removeChild(roleEntry);
		}
	}
	
	/**
	 * The new assignment file is backed up before parsing, and only when isBackUp is true. The
	 * constructor passes false when isPre71 is true.
	 */
	private void migrateUserRoleXml(boolean isBackUp)throws ParserConfigurationException, SAXException, IOException {
		
		if(isBackUp)
			backupConfigFile("RBAC_UserRoleAssignment", newUserRoleXml);
		
		log.info("Starting to upgrade the RBAC_UserRoleAssignment.xml...");
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		// With isPre71, this reads middle_RBAC_UserRoleAssignment.xml from the -o directory.
		this.oldUserRole = dBuilder.parse(oldUserRoleXml);
		dBuilder.parse(newUserRoleXml);
		
		log.info("Successfully upgraded the RBAC_UserRoleAssignment.xml file.");
		
	}

	/**
	 * Upgrades the RBAC_Role.xml configuration file.
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	private void migrateRoleXml()throws ParserConfigurationException, SAXException, IOException{
		// Merges into the old role document. For each role in the new file that has the same id in
		// the old file, permissions missing from the old entry are appended to it. The new file is
		// only backed up, not edited.
		log.info("Starting to upgrade the RBAC_Role.xml file ...");

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		this.oldRole = dBuilder.parse(oldRoleXml);
		Document newRole = dBuilder.parse(newRoleXml);

		// Merges adjacent text nodes, so each Permission's text is compared as one string.
		oldRole.getDocumentElement().normalize();
		newRole.getDocumentElement().normalize();

		//read the entries of old and new Role files
		String roleEntryPath = "/RoleDatabase/RoleList/RoleEntry";
		NodeList newRoleEntries = XmlUtils.selectNodes(roleEntryPath, newRole);
		
		NodeList oldRoleEntries = XmlUtils.selectNodes(roleEntryPath, oldRole);

		//read all roles from the new Role configuration file 
		for (int i=0 ; i<newRoleEntries.getLength() ; i++)
		{
			Element newRoleEntry = (Element)newRoleEntries.item(i);
			// Every RoleEntry must contain a Role element. Otherwise item(0) returns null and this
			// throws NullPointerException.
			String newId = ((Element)newRoleEntry.getElementsByTagName("Role").item(0)).getAttribute("id");

			//read the old roles
			for(int j=0 ; j<oldRoleEntries.getLength() ; j++)
			{
				Element oldRoleEntry = (Element)oldRoleEntries.item(j);
				String id = ((Element)oldRoleEntry.getElementsByTagName("Role").item(0)).getAttribute("id");
				//If they have the same id, merge the permissions
				if (newId.equals(id))
				{
					//get the list of the permissions
					log.info("Upgrading Role: "	+ id + "...");
					mergeRolePermissions(newRoleEntry, oldRoleEntry, oldRole);
				}
				
				// if the current version is 3.4 or later, modify SOAMDEPLOY_PKG_* to DEPLOY_PKG_*
				if (i == newRoleEntries.getLength() - 1
						&& SymConstants.compareVersion(SymConstants.CURRENT_EGO_VERSION, SymConstants.VERSION_EGO_34) >= 0)
				{
					// This runs for every old entry on the last pass of the outer loop, after every
					// merge into it. If the new file has no role entries, no renaming happens.
					updateRoleSOAMPKGDeployToPKGDeploy(oldRoleEntry);
				}
			}
		}	
		
		// if the current version is 3.4 or later, remove build in role in old RBAC_Role.xml
		if (SymConstants.compareVersion(SymConstants.CURRENT_EGO_VERSION, SymConstants.VERSION_EGO_34) >= 0)
		{
			log.info("Upgade to EGO 3.4+, remove build in role in old RBAC_Role.xml");
			// Removes entries from the old document only; the same roles in the new file stay.
			removeBuildInRole(oldRoleEntries);
		}	
		
		//backup the config file
		backupConfigFile("RBAC_Role", newRoleXml);

		log.info("Successfully upgraded the RBAC_Role.xml file.");
	}
	
	private void updateRoleSOAMPKGDeployToPKGDeploy(Element roleEntry) {
		// SOAMDEPLOY_PKG_VIEW, SOAMDEPLOY_PKG_CONTROL, SOAMDEPLOY_PKG_PUSH
		NodeList permissions = roleEntry.getElementsByTagName("Permission");
		// The match is exact and case-sensitive on the whole text content, so surrounding
		// whitespace prevents a rename.
		for (int i=0 ; i<permissions.getLength() ; i++){
			Element permission = (Element)permissions.item(i);
			String perName = permission.getTextContent();
			if (SymConstants.PKG_VIEW_71.equals(perName)) {
				log.info(perName + " update to new permission <" + SymConstants.PKG_VIEW_72 + ">");
				permission.setTextContent(SymConstants.PKG_VIEW_72);
			}
			if (SymConstants.PKG_CONTROL_71.equals(perName)) {
				log.info(perName + " update to new permission  <" + SymConstants.PKG_CONTROL_72 + ">");
				permission.setTextContent(SymConstants.PKG_CONTROL_72);
			}
			if (SymConstants.PKG_PUSH_71.equals(perName)) {
				log.info(perName + " update to new permission  <" + SymConstants.PKG_PUSH_72 + ">");
				permission.setTextContent(SymConstants.PKG_PUSH_72);
			}
		}
	}
	
	/**
	 * Appends to oldRoleEntry each permission of newRoleEntry that has no match there. Example:
	 * new has A, DEPLOY_PKG_VIEW, C and old has A, SOAMDEPLOY_PKG_VIEW; only C is appended.
	 */
	private void mergeRolePermissions(Element newRoleEntry, Element oldRoleEntry, Document oldRole) {
		boolean found = true;
		NodeList newPermissions = newRoleEntry.getElementsByTagName("Permission");
		NodeList oldPermissions = oldRoleEntry.getElementsByTagName("Permission");
		//Compare all permissions from the new role with the old role permissions
		for (int i=0 ; i<newPermissions.getLength() ; i++)
		{				
			Element permission = (Element)newPermissions.item(i);
			String name = permission.getTextContent();
			found = false;
			for(int k=0 ; k<oldPermissions.getLength() ; k++)
			{
				Element existingPermission = (Element)oldPermissions.item(k);
				String existingPermissionName = existingPermission.getTextContent();
				// an old SOAMDEPLOY_PKG_* permission counts as its DEPLOY_PKG_* counterpart;
				// DEPLOY_PKG_PUSH counts as present where the old role has SOAMDEPLOY_PKG_CONTROL
				boolean oldView = false;
				boolean oldControl = false;
				boolean pushByOldControl = false;
				if (name.equals(SymConstants.PKG_VIEW_72) && existingPermissionName.equals(SymConstants.PKG_VIEW_71)) 
					oldView = true;
				
				if (name.equals(SymConstants.PKG_CONTROL_72) && existingPermissionName.equals(SymConstants.PKG_CONTROL_71))
					oldControl = true;
				
				if (name.equals(SymConstants.PKG_PUSH_72) && existingPermissionName.equals(SymConstants.PKG_CONTROL_71))
					pushByOldControl = true;
				
				// Names are compared exactly, including case and whitespace.
				if (existingPermissionName.equals(name) || oldView || oldControl || pushByOldControl)
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				log.info("Importing new permission: " + permission.getTextContent() + " to old conf...");
				// Created through oldRole because a DOM node can only be appended within the
				// document that created it. Appending the new file's element directly would throw
				// WRONG_DOCUMENT_ERR.
				Element createdPermission = oldRole.createElement("Permission");
				createdPermission.setTextContent(permission.getTextContent());
				oldRoleEntry.appendChild(createdPermission);
			}
		}
		
	}
	
	/**
	 * Backs up the configuration files.
	 * @param configName config file name
	 * @param file config file
	 * @throws IOException
	 */
	private void backupConfigFile(String configName, File file)
		throws IOException{
		
		log.info("Starting to backup the " + configName + ".xml...");

		//get the timestamps for file backup names
		String strPattern = "yyyy.MM.dd.HH.mm.ss";
		// Backup names use second precision, so two backups of the same file within one second
		// share a name.
		SimpleDateFormat formatter = new SimpleDateFormat(strPattern);
		Date date = new Date();
		String timestamp = formatter.format(date);

		//create name of the new back up file
		String backupFileName = configName + "_" + timestamp + ".xml";
		File backupFile = new File(file.getParent() + File.separator + backupFileName);
		//backup the old file
		FileUtils.backupFile(file, backupFile);

		log.info("Successfully backed up the " + configName + ".xml.");
	}
	
	/**
	 * Parses and validates the input parameters
	 * passed to this utility.
	 * @param args input arguments
	 */
	private void parseInputArguments(String[] args, boolean isPre71)
	{
		boolean hasInputDir = false;
		boolean hasOutputDir = false;
		
		// -i is used only when isPre71 is false; otherwise its value is skipped. -o always sets
		// the new files. With isPre71 it also sets the old ones and counts as the input directory.
		for(int i=0 ; i<args.length ; i++){

			if(args[i].equals("-i")){
				i++;
				if (i == args.length) {
					break;
				}
				if(!isPre71)
				{
					log.info("Old version is later than IBM Spectrum Symphony 7.1. Upgrading user roles from the old conf directory.");
					File inFile = new File(args[i]);
					if(inFile.exists() && inFile.isDirectory()){
						this.oldRoleXml = new File(args[i]+File.separator+"RBAC_Role.xml");
						this.oldUserRoleXml = new File(args[i]+File.separator+"RBAC_UserRoleAssignment.xml");

						// Verify that the RBAC_Role.xml file exists
						if (!(oldRoleXml.exists() && oldRoleXml.isFile()))
						{
							printErrorMessage(SymMessages.getString("input.directory.missing.roleXml"));
							log.severe("The old conf directory is missing the RBAC_Role.xml file.");
							// A missing file ends the process with status 1.
							System.exit(1);
						}
						// Now, verify that RBAC_UserRoleAssignment.xml file exists
						if (!(oldUserRoleXml.exists() && oldUserRoleXml.isFile()))
						{
							printErrorMessage(SymMessages.getString("input.directory.missing.userRoleXml"));
							log.severe("The old conf directory is missing the RBAC_UserRoleAssignment.xml file.");
							System.exit(1);
						}
						hasInputDir = true;
					}
					else{
						printErrorMessage(SymMessages.getString("input.directory.not.exist", args[i]));
						log.severe("The specified input directory does not exist.");
						System.exit(1);
					}
				}
			}
			else if(args[i].equals("-o")){
				i++;
				if (i == args.length) {
					break;
				}
				if(isPre71)
				{
					log.info("Old version is before IBM Spectrum Symphony 7.1, Upgrading user roles from the new conf directory.");
					File inFile = new File(args[i]);
					if(inFile.exists() && inFile.isDirectory()){
						this.oldRoleXml = new File(args[i]+File.separator+"RBAC_Role.xml");
						this.oldUserRoleXml = new File(args[i]+File.separator+ "middle_" +"RBAC_UserRoleAssignment.xml");
						
						// Verify that the RBAC_Role.xml file exists
						if (!(oldRoleXml.exists() && oldRoleXml.isFile()))
						{
							printErrorMessage(SymMessages.getString("input.directory.missing.roleXml"));
							log.severe("The new conf directory is missing the RBAC_Role.xml file.");
							System.exit(1);
						}
						// Verify that the RBAC_UserRoleAssignment.xml file exists
						if (!(oldUserRoleXml.exists() && oldUserRoleXml.isFile()))
						{
							printErrorMessage(SymMessages.getString("input.directory.missing.userRoleXml"));
							log.severe("The new conf directory is missing the RBAC_UserRoleAssignment.xml file.");
							System.exit(1);
						}
						hasInputDir = true;
					}
					else{
						printErrorMessage(SymMessages.getString("input.directory.not.exist", args[i]));	
						log.severe("The specified input directory does not exist.");
						System.exit(1);
					}	
				}
				File outFile = new File(args[i]);
				if(outFile.exists() && outFile.isDirectory())
				{
					this.newRoleXml = new File(args[i]+File.separator+"RBAC_Role.xml");
					this.newUserRoleXml = new File(args[i]+File.separator+"RBAC_UserRoleAssignment.xml");

					// Verify that the RBAC_Role.xml file exists
					if (!(newRoleXml.exists() && newRoleXml.isFile()))
					{
						printErrorMessage(SymMessages.getString("output.directory.missing.roleXml"));
						log.severe("The new conf directory is missing the RBAC_Role.xml file.");
						System.exit(1);
					}
					// Verify that the RBAC_UserRoleAssignment.xml file exists
					if (!(newUserRoleXml.exists() && newUserRoleXml.isFile()))
					{
						printErrorMessage(SymMessages.getString("output.directory.missing.userRoleXml"));
						log.severe("The new conf directory is missing the RBAC_UserRoleAssignment.xml file.");
						System.exit(1);
					}
					hasOutputDir = true;
				}
				else {
					printErrorMessage(SymMessages.getString("output.directory.not.exist", args[i]));
					log.severe("The specified output directory does not exist.");
					System.exit(1);
				}		
			}
			else if(args[i].length() > 0){
				// Not a valid input argument
				printErrorMessage(SymMessages.getString("invalid.input.argument", args[i]));
				log.severe("The specified input argument is not valid. Use -i and specify the input directory.");
				System.exit(1);
			}

		} //end for(i=0...)		

		//user has missed specifying the input directory
		if(!hasInputDir)
		{
			printErrorMessage(SymMessages.getString("missing.input.directory"));
			log.severe("Missing the input directory.");
			System.exit(1);
		}

		//user has missed specifying the output directory
		if(!hasOutputDir)
		{
			printErrorMessage(SymMessages.getString("missing.output.directory"));
			log.severe("Missing the output directory.");
			System.exit(1);
		}

	} //end parseInputArguments

	/**
	 * This method is used to print an error message to the standard output.
	 * @param errorMsg error message.
	 */
	private void printErrorMessage(String errorMsg)
	{
		System.out.println(SymMessages.getString("failed", errorMsg));		
	}

	/*
	 * Getters and setters
	 */

	public File getNewRoleXml() {
		return newRoleXml;
	}

	public void setNewRoleXml(File newRoleXml) {
		this.newRoleXml = newRoleXml;
	}

	public File getNewUserRoleXml() {
		return newUserRoleXml;
	}

	public void setNewUserRoleXml(File newUserRoleXml) {
		this.newUserRoleXml = newUserRoleXml;
	}

	public Document getOldUserRole() {
		return oldUserRole;
	}

	public void setOldUserRole(Document oldUserRole) {
		this.oldUserRole = oldUserRole;
	}

	public Document getOldRole() {
		return oldRole;
	}

	public void setOldRole(Document oldRole) {
		this.oldRole = oldRole;
	}

}

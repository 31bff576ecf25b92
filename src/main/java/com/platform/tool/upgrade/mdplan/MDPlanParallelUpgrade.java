package com.platform.tool.upgrade.mdplan;

import com.platform.tool.upgrade.SymMessages;
import com.platform.tool.upgrade.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/*
 * This class is used to upgrade the MDPlan.xml configuration file.
 */

public class MDPlanParallelUpgrade {

	/**
	 * Set by parseInputArguments from -i and -o. Each points at a file named MDPlan.xml inside the
	 * given directory. Construction only returns when both are set, because any bad argument ends
	 * the process.
	 */
	private File oldMDPlanXml = null;
	private File newMDPlanXml = null;
	/**
	 * Stays null when the old MDPlan.xml file does not exist, so callers of getOldMDPlan must
	 * allow for null.
	 */
	private Document oldMDPlan = null;
	private Logger log = null;

	/**
	 * Constructor of this class, which will conduct all steps of migration.
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws IOException 
	 */
	public MDPlanParallelUpgrade(String[] args, Logger log) throws ParserConfigurationException, SAXException, IOException {

		//initialize the logger
		this.log = log;

		//parse the input arguments
		parseInputArguments(args);

		//upgrade the MDPlan.xml file
		migrateMDPlanXml();

	} //end constructor
	
	/**
	 * Upgrades the MDPlan.xml configuration file.
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	private void migrateMDPlanXml() throws ParserConfigurationException, SAXException, IOException{
		// This runs after parseInputArguments, so both file fields are set here. The old file is
		// only parsed, and the new file is only backed up, not edited.
		log.info("Starting to upgrade the MDPlan.xml file ...");

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//do not resolve external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		//parse the old version of MDPlan file only if it exists
		if(oldMDPlanXml.exists())
			this.oldMDPlan = dBuilder.parse(oldMDPlanXml);
		
		//backup the config file
		backupConfigFile("MDPlan", newMDPlanXml);
		
		log.info("Successfully upgraded the MDPlan.xml file.");
	}

	/**
	 * Backs up the configuration files.
	 * @param configName config file name
	 * @param file config file
	 * @throws IOException
	 */
	private void backupConfigFile(String configName, File file)
		throws IOException
	{
		log.info("Starting to back up the " + configName + ".xml...");

		//get the timestamps for file backup names
		String strPattern = "yyyy.MM.dd.HH.mm.ss";
		// The pattern gives a dot-separated year, month, day, 24-hour hour, minute and second. Two
		// backups taken in the same second get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat(strPattern);
		Date date = new Date();
		String timestamp = formatter.format(date);

		//create name of the new back up file
		String backupFileName = configName + "_" + timestamp + ".xml";
		// The backup is placed beside the original file, in the same directory.
		File backupFile = new File(file.getParent() + File.separator + backupFileName);
		//backup the old file
		FileUtils.backupFile(file, backupFile);

		log.info("Successfully backed up the " + configName + ".xml...");
	}
	
	/**
	 * Parses and validates the input paramaters
	 * passed to this utility.
	 * @param args input argumrnts
	 */
	private void parseInputArguments(String[] args)
	{
		boolean hasInputDir = false;
		boolean hasOutputDir = false;

		log.info("Starting to parse the parameters...");
		// Each of -i and -o consumes the argument that follows it; given last, it counts as
		// missing. A repeated flag overrides the earlier value, and empty arguments are skipped.
		for(int i=0 ; i<args.length ; i++){

			if(args[i].equals("-i")){

				i++;
				if (i == args.length) {
					break;
				}
				File inFile = new File(args[i]);
				if(inFile.exists() && inFile.isDirectory()){
					this.oldMDPlanXml = new File(args[i] + File.separator + "MDPlan.xml");
					
					// old version of the MDPlan.xml file is missing.  This means the multidimensional schedulding was not enabled.
					if (!(oldMDPlanXml.exists() && oldMDPlanXml.isFile())){
						// This is only a warning, because the old file is optional and
						// migrateMDPlanXml skips parsing it when absent.
						log.warning("Missing the old version of the MDPlan.xml file. Verify that multidimensional scheduling is enabled.");
					}
					hasInputDir = true;
				}
				else {
					printErrorMessage(SymMessages.getString("input.directory.not.exist", args[i]));
					log.severe("The specified input directory does not exist.");
					// Any invalid argument ends the whole process with status 1 instead of
					// throwing.
					System.exit(1);
				}

			}
			else if(args[i].equals("-o")){

				i++;
				if (i == args.length) {
					break;
				}
				File outFile = new File(args[i]);
				if(outFile.exists() && outFile.isDirectory())
				{
					this.newMDPlanXml = new File(args[i] + File.separator + "MDPlan.xml");
					hasOutputDir = true;
				}
				else {
					printErrorMessage(SymMessages.getString("output.directory.not.exist", args[i]));
					log.severe("The specified output directory does not exist.");
					System.exit(1);
				}
			}
			else if(args[i].length() > 0){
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

	public File getNewMDPlanXml() {
		return newMDPlanXml;
	}

	public void setNewMDPlanXml(File newMDPlanXml) {
		this.newMDPlanXml = newMDPlanXml;
	}

	public Document getOldMDPlan() {
		return oldMDPlan;
	}

	public void setOldMDPlan(Document oldMDPlan) {
		this.oldMDPlan = oldMDPlan;
	}

	public File getOldMDPlanXml() {
		return oldMDPlanXml;
	}

	public void setOldMDPlanXml(File oldMDPlanXml) {
		this.oldMDPlanXml = oldMDPlanXml;
	}
}

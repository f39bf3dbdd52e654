package com.ibm.ts.deployment.application;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.exception.TSVersionException;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.utils.exceptions.TSFileException;
import com.ibm.ts.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Deployment {

	private static final String libDir = "lib";
	private static final String thirdPartyDir = "third_party_lib";
	private static final String verInfoFileName = "versionInfo.properties";
	private static final String backupFileName = "TS_artifacts_backup.tsar";
	private static final String statusFileName = "import_status.xml";
	private static final String statusTag = "commandStatus";
	private static final String commandTag = "command";
	private static final String nameAttr = "name";
	private static final String dateAttr = "date";
	private static final String statusAttr = "status";
	private static final String impAddCmd = "importAdd";
	private static final String impReplaceCmd = "importReplace";
	private static final String impAddIncCmd = "importAddIncremental";
	private static final String impReplaceIncCmd = "importReplaceIncremental";
	private static final String succeededStatus = "succeeded";
	private static final String failedStatus = "failed";
	private static final String incImpFileName = "incremental_import.xml"; 
	private static final File newInstallFile = 
		new File(RFIDICConfig.getTSARDir(), "newInstallation.txt");
	
	private SimpleDateFormat sdf =
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private boolean isReplace = false;
	
	
	public File export(String expPathname) throws TsarExportException {
		
		File exportFile = new File(expPathname);
		try {
			saveArtifactsToTSAR(exportFile, getTopArtifactDirectory(), null);
		}
		catch (TSFileException e) {
			String msg = RFIDICMessages.getMessage(97069).getIdAndMessage();
			throw new TsarExportException(msg, e);
		} 
		
		return exportFile;
	}
	
	public void importAdd(File tsarFile) throws TsarImportException, TSFileException {
		isReplace = false;
		doImport(tsarFile);
	}
	
	public void importReplace(File tsarFile) throws TsarImportException, TSFileException {
		isReplace = true;
		doImport(tsarFile);
	}
	
	private File saveArtifactsToTSAR(File tsarFile, File tempLocation,
									File incrementalFile) 
		throws TsarExportException, TSFileException {
		
		if (tempLocation.exists()) {
			FileUtils.deleteDirectoryContents(tempLocation);
		}
		else {
			tempLocation.mkdirs();
		}
		
		populateArtifactDirectory(tempLocation, incrementalFile);
		createTsarFile(tempLocation, tsarFile);
		FileUtils.deleteDirectoryContents(tempLocation);
		
		return tsarFile;
	}
	
	private void doImport(File tsarFile) 
		throws TsarImportException, TSFileException {
	
		PluginRegistry pluginRegistry = null;
		try {
			pluginRegistry = PluginRegistry.getInstance();
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97057).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
		
		File topArtifactDir = getTopArtifactDirectory();
		writeTsarContentsToArtifactDir(tsarFile, topArtifactDir);
		
		IncrementalImport incrementalImport = 
			new IncrementalImport(getArtifactIncrementalFile());
		
		checkForValidVersion(topArtifactDir);
		
		File backupFile = null;
		if (shouldBackupBePerformed())
			backupFile = backup();
		
		TSVersion version = 
			getVersionFromFile(getTsarVersionFile(topArtifactDir));
		
		try {
			/* Validate the import can complete without error */
			pluginRegistry.validate(topArtifactDir, version);	
			
			/* create the status element and set it to fail for now */
			Element statusElem = 
				createImportStatusElement(failedStatus, incrementalImport);	
			
			setTSNewlyInstalledStatusOff();
			
			/* Import everything */
			importLibraries(topArtifactDir, incrementalImport);
			pluginRegistry.imports(
					isReplace, topArtifactDir, version, incrementalImport);
			
			/* Success! Update the status accordingly */
			updateStatusAsSuccess(statusElem);
			
			if (backupFile != null)
				FileUtils.deleteFile(backupFile);
			
		} 
		catch (Exception e) {
			if (backupFile == null) {
				String msg = 
					RFIDICMessages.getMessage(97007).getIdAndMessage();
				throw new TsarImportException(msg, e);
			}
			else {
				String msg = 
					RFIDICMessages.getMessage(97067, backupFile.getPath()).getIdAndMessage();
				throw new TsarImportException(msg, e);
			}
		}
		finally {
			FileUtils.deleteFile(topArtifactDir);
		}
	}
	
	private void updateStatusAsSuccess(Element cmdElement) throws Exception {
		cmdElement.setAttribute(statusAttr, succeededStatus);
		DeployHelpers.writeXMLDocumentToFile(cmdElement.getOwnerDocument(), getStatusFile());
	}
	
	private Element createImportStatusElement(String statStr, IncrementalImport incrementalImport) 
		throws Exception {
		
		Document statusDoc = null;
		Element statusElement = null;
		File statusFile = getStatusFile();
		if(statusFile.exists()) {
			statusDoc = DeployHelpers.createXMLDocument(statusFile);
			statusElement = 
				(Element) statusDoc.getElementsByTagName(statusTag).item(0);
		}
		else {
			statusDoc = DeployHelpers.createNewXMLDocumentWithRootElement(statusTag);
			statusElement = 
				(Element) statusDoc.getElementsByTagName(statusTag).item(0);
			Comment comment = statusDoc.createComment("Do not edit or remove this file.");
			statusDoc.insertBefore(comment, statusElement);
		}
		
		String commandName = getCommandName(incrementalImport);
		CommandStatus cmdStat = new CommandStatus(commandName, Calendar.getInstance().getTime(), statStr);
		Element cmdElement = cmdStat.addCommandStatusElement(statusElement);
		DeployHelpers.writeXMLDocumentToFile(statusDoc, statusFile);
		
		return cmdElement;
	}
	
	
	private String getCommandName(IncrementalImport incrementalImport) {
		if (incrementalImport.isBeingPerformed()) {
			return isReplace ? impReplaceIncCmd : impAddIncCmd;	
		}
		return isReplace ? impReplaceCmd : impAddCmd;		
	}
		
	private File backup() throws TsarImportException {
		
		/* Get the artifacts in TSAR dir and write them to a zip file */
		
		File topBackupDir = getTopBackupDirectory();
		File backupFile = getBackupFile();
		File incrementalFile = getArtifactIncrementalFile();
		
		try {
			saveArtifactsToTSAR(backupFile, topBackupDir, incrementalFile);
		} 
		catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97068).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
		finally {
			FileUtils.deleteFile(topBackupDir);
		}
		
		return backupFile;
	}
	
	private CommandStatus getLastStatus() {

		CommandStatus lastCmdStatus = null;
		File statFile = getStatusFile();
		if(statFile.exists()) 
		{
			try 
			{	/* ok to return null if there's a problem with this read
				 * it just means there has not been a successful status */
				Document statusDoc = DeployHelpers.createXMLDocument(statFile);
				NodeList cmdHistory = 
					statusDoc.getElementsByTagName(commandTag);
				int cmdCount = cmdHistory.getLength();
				Element lastCmdElem = (Element)cmdHistory.item(cmdCount-1);
				lastCmdStatus = new CommandStatus(lastCmdElem);		}
			catch (Exception e) { /* see comment above*/		}
		}
		
		return lastCmdStatus;
	}
	
	
	private boolean isTSNewlyInstalled() {
		return newInstallFile.exists();
	}
	
	private void setTSNewlyInstalledStatusOff() {
		if (newInstallFile.exists())
			/* Delete the file if it exists. It marks a new installation
			 * and is used to determine whether a backup should be performed.
			 */
			newInstallFile.delete();
	}
	
	private File getStatusFile() {
		return new File(RFIDICConfig.getTSARDir(), statusFileName);
	}
	
	
	/* 
	 * Purpose: to determine if the artifacts should be backed up
	 * 
	 * Add commands always back up. Replace commands back up only if
	 * this is not a new installation and the last import succeeded.
	 */
	public boolean shouldBackupBePerformed() {
		
		if (!isReplace)
			return true;
		
		if (isTSNewlyInstalled())
			return false;
		
		if (didLastImportRunOK())
			return true;
		
		return false;
	}
	
	public boolean didLastImportRunOK() {
		CommandStatus lastCmdStatus = getLastStatus();
		if (lastCmdStatus != null && lastCmdStatus.isSuccess())
			return true;
		
		return false; // either last status was a failure or there is no prev status
	}



	private void importLibraries(File topArtifactDir, IncrementalImport incrementalImport) 
		throws TSFileException, TsarImportException {
		if (incrementalImport.isBeingPerformed()) {
			if (incrementalImport.isFolderInIncrementalList(libDir))
				importLibsFromDir(libDir, topArtifactDir);
			if (incrementalImport.isFolderInIncrementalList(thirdPartyDir))
				importLibsFromDir(thirdPartyDir, topArtifactDir);
		}
		else
		{
			importLibsFromDir(libDir, topArtifactDir);
			importLibsFromDir(thirdPartyDir, topArtifactDir);
		}
	}
	
	private void importLibsFromDir(
			String dirName, File artifactDirectory) throws TSFileException {
		
		File target_dir = new File(RFIDICConfig.getTSARDir(), dirName);
		File source_dir = new File(artifactDirectory, dirName);
		
		if (!source_dir.exists())
			return; /* nothing to import from this directory */
		
		/* delete the existing lib contents of the target dir if necessary */
		if (isReplace)
			FileUtils.deleteDirectoryContents(target_dir);
		
		/* Now copy the jars to the target dir */
		if (source_dir.list().length > 0)
			FileUtils.copyDirectory(source_dir, target_dir);
	}


	private void writeTsarContentsToArtifactDir(File tsarFile, File topArtifactDirectory) 
		throws TsarImportException {
		
		FileUtils.deleteDirectoryContents(topArtifactDirectory);
		
		try {
			DeployHelpers.unZipFile(tsarFile, topArtifactDirectory);
		} 
		catch (IOException e) {
			String msg = 
				RFIDICMessages.getMessage(97003).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}
	
	private TSVersion getVersionFromFile(
				File tsarVersionFile) throws TsarImportException {
		
		try {
			return new TSVersion(tsarVersionFile);
		} 
		catch (TSVersionException e) {
			String msg = 
				RFIDICMessages.getMessage(97085).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}
	
	private void checkForValidVersion(File directory) 
		throws TsarImportException {
		
		TSVersion tsarVersion = getVersionFromFile(getTsarVersionFile(directory));
		TSVersion sysVersion = getVersionFromFile(getTSVersionInfoFile());
		
		boolean isValid = tsarVersion.isBeforeOrEqualTo(sysVersion);
		if (!isValid) {
			String msg = 
				RFIDICMessages.getMessage(
					97002, sysVersion, tsarVersion).getIdAndMessage();
			throw new TsarImportException(msg);
		}
	}
	
	private void populateArtifactDirectory(
					File topArtifactDirectory, File incrementalFile)
					throws TsarExportException {
		
		createSubDirectoriesUnder(topArtifactDirectory);
		
		try {
			populateInfoDirectory(topArtifactDirectory, incrementalFile);
			populateSolutionDeveloperLibs(topArtifactDirectory);
			populateThirdPartyLibs(topArtifactDirectory);
			PluginRegistry.getInstance().export(topArtifactDirectory);
		}
		catch (Exception e) {
			String msg = 
				RFIDICMessages.getMessage(97040).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}
	
	private void createSubDirectoriesUnder(File topDirectory) 
		throws TsarExportException {
		
		try {
			PluginRegistry.getInstance().createSubDirectoriesUnder(topDirectory);
		}
		catch (Exception e) {
			String msg = 
				RFIDICMessages.getMessage(97057).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}
	
	private void populateInfoDirectory(File topArtifactDirectory, File incrementalFile) 
		throws TSFileException {
		
		/* First the version file */
		File tsarVersionFile = getTsarVersionFile(topArtifactDirectory);
		File systemVersionFile = getTSVersionInfoFile();
		FileUtils.copyFile(systemVersionFile, tsarVersionFile);
		
		/* Then the incremental import file */
		if (incrementalFile != null && incrementalFile.exists()) {
			File infoDir = getInfoDirectory(topArtifactDirectory);
			FileUtils.copyFileToDir(incrementalFile, infoDir);
		}
	}
	
	private void populateSolutionDeveloperLibs(File topArtifactDirectory)
		throws TSFileException {
		
		File sysSolDevDir = getSolutionDirectory();
		File tsarSolDevDir = new File(topArtifactDirectory, libDir);
		FileUtils.copyDirectory(sysSolDevDir, tsarSolDevDir);
	}
	
	private void populateThirdPartyLibs(File topArtifactDirectory) 
		throws TSFileException {
		
		File tsar3pDir = new File(topArtifactDirectory, thirdPartyDir);
		File sys3pDir = getThirdPartyLibDirectory();
		FileUtils.copyDirectory(sys3pDir, tsar3pDir);
	}
	
	public static void createTsarFile(File tempDir, File tsarFile) throws TsarExportException {
		
		try {
			if (!tsarFile.exists())
				tsarFile.createNewFile();
			DeployHelpers.createZipFile(tempDir, tsarFile);
		} catch (IOException e) {
			if (tsarFile.exists())
				FileUtils.deleteFile(tsarFile);
			
			String msg = RFIDICMessages.getMessage(97013, tsarFile.getPath()).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}
	
	class CommandStatus {
		
		private String commandName;
		private Date runTime;
		private String status;
		
		public CommandStatus(
						String commandName, Date runTime,
						String status) {
			this.commandName = commandName;
			this.runTime = runTime;
			this.status = status;
		}
		
		public CommandStatus(Element cmdElement) throws ParseException {
			commandName = cmdElement.getAttribute(nameAttr);
			runTime = sdf.parse(cmdElement.getAttribute(dateAttr));
			status = cmdElement.getAttribute(statusAttr);
		}
		
		public Element addCommandStatusElement(Element parent) {
			
			Element cmdElement = DeployHelpers.addXMLElementAsChild(parent, commandTag);
			cmdElement.setAttribute(nameAttr, commandName);
			cmdElement.setAttribute(dateAttr, sdf.format(runTime));
			cmdElement.setAttribute(statusAttr, status);
			return cmdElement;
		}
		

		public boolean isSuccess() {
			return status.equals(succeededStatus);
		}
		
		public String getCommandName() { return commandName; }
		public Date getRunTime() { return runTime; }
		public String getStatus() { return status; }

	}

	
	/* *****************************  START PRIVATE UTILITY METHOD SECTION ************************* */
	
	private File getThirdPartyLibDirectory() {
		return new File(RFIDICConfig.getTSARDir(), thirdPartyDir);
	}
	
	private File getSolutionDirectory() {
		return new File(RFIDICConfig.getTSARDir(), libDir);
	}
	
	private File getTSVersionInfoFile() {
		File sysVerInfoDir =
			new File(RFIDICConfig.getRFIDIC_HOME(), "VersionInfo");
		File sysVerInfoFile = 
			new File(sysVerInfoDir, verInfoFileName);
		
		return sysVerInfoFile;
	}
	
	private File getTsarVersionFile(File tempDirectory) {
		
		File tsarInfoDir = getInfoDirectory(tempDirectory);
		File tsarVerInfoFile = new File(tsarInfoDir, verInfoFileName);
		
		return tsarVerInfoFile;
	}
	
	
	private File getArtifactIncrementalFile() {
		
		File artifactDir = getTopArtifactDirectory();
		return getIncrementalFile(artifactDir);
	}
	
	private File getIncrementalFile(File dir) {
		File infoDir = getInfoDirectory(dir);
		return new File(infoDir, incImpFileName);
	}
	
	private File getInfoDirectory(File tempDirectory) {
		return new File(tempDirectory, "info");
	}
	
	
	private static File getTopArtifactDirectory() {
		File tempDir = getTempDirectory();
		return new File(tempDir, "TS_temp_artifacts");
	}
	
	private static File getTopBackupDirectory() {
		File tempDir = getTempDirectory();
		return new File(tempDir, "TS_temp_backup");
	}
	
	private static File getBackupFile() {
		File tempDir = getTempDirectory();
		return new File(tempDir, backupFileName);
	}
	
	private static File getTempDirectory() {
		String dir = System.getProperty("java.io.tmpdir");
		
		return new File(dir);
	}
	
	
	public boolean willMetadataBeDeployed(String tsarFileName) throws Exception {
		File topArtifactDir = getTopArtifactDirectory();
		File tsarFile = new File(tsarFileName);
		try {
			writeTsarContentsToArtifactDir(tsarFile, topArtifactDir);
			IncrementalImport incrementalImport = 
				new IncrementalImport(getArtifactIncrementalFile());
			if (!incrementalImport.isBeingPerformed())
				return true;
			else
				return incrementalImport.containsMetadataFolder();
		}
		finally {
			FileUtils.deleteFile(topArtifactDir);
		}
	}
	
	public static void main(String[] args) {
		
		if (args.length < 2) return;
		File sourceDir = new File(args[0]);
		File tsarFile = new File(args[1]);
		
		try {
			createTsarFile(sourceDir, tsarFile);
		} catch (TsarExportException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}

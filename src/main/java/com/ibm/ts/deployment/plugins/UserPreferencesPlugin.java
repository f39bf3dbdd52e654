package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.pref.Preferences;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.utils.exceptions.TSFileException;
import com.ibm.ts.utils.file.FileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles export and importing the user preference artifact.
 */
public class UserPreferencesPlugin implements IDeploymentPlugin
{
	public UserPreferencesPlugin()
	{
		super();
	}

	/**
	 * @param artifactDirectory
	 *            copy the Preferences.xml file from the datastore into the
	 *            deployment artifact directory;
	 * @throws TsarExportException
	 */
	public void export(File artifactDirectory) throws TsarExportException
	{
		try
		{
			// Creates a default preferences file first if none exists, so export always produces a
			// Preferences.xml.
			File sysArtifacts = getSysUserPrefsFile();
			FileUtils.copyFileToDir(sysArtifacts, artifactDirectory);
		}
		catch (TSFileException e)
		{
			String msg = RFIDICMessages.getMessage(97031, artifactDirectory.getName())
					.getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

	/**
	 * Import the user preferences by adding each user preferences in artifact directory to
	 * the ones in the current datastore
	 * 
	 * @param artifactDirectory
	 * @param oldTsVersion
	 *            The version tsar being imported is created from. Not used.
	 * @throws TsarImportException
	 */
	public void importAdd(File artifactDirectory, TSVersion oldTsVersion) throws TsarImportException
	{
		addUserPreferences(artifactDirectory);
	}

	public void importReplace(File artifactDirectory, TSVersion oldTsVersion)
			throws TsarImportException
	{
		// Takes the first entry in the artifact directory as the preferences file, without
		// checking its name.
		File importUPFile = getImportUserPrefsFile(artifactDirectory);

		try
		{
			if (importUPFile == null)
			{
				// With nothing to import, replace mode resets the system preferences to the
				// defaults.
				createDefaultPreferencesFile();
			}
			else
			{
				//copy the imported preferences file to the system
				File sysUPFile = getSysUserPrefsFile();
				FileUtils.copyFile(importUPFile, sysUPFile);
			}
		}
		catch (TSFileException e)
		{
			// importUPFile is null on the default-file path, so the message names the default file.
			String msg = RFIDICMessages.getMessage(97032, importUPFile != null ? importUPFile.getName() : "Preferences.xml").getIdAndMessage();
			throw new TsarImportException(msg, e);
		}

		//Nothing to add to database
	}

	/**
	 * Validate the Preferences.xml file in the TSARs directory if it exists
	 */
	public void validate(File artifactDirectory, TSVersion oldTsVersion) throws TsarImportException
	{
		File upXmlFile = new File(artifactDirectory, "Preferences.xml");

		if (!upXmlFile.exists())
			return;

		try
		{
			DeployHelpers.createXMLDocument(upXmlFile);
		}
		catch (Exception e)
		{
			String msg = RFIDICMessages.getMessage(97012, upXmlFile).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	/**
	 * Add the imported user preferences to the user preferences file in data
	 * store. Import is assumed to NOT contain duplicated user preferences. User
	 * preference id is used as the key for mapping. DO NOT use while importReplace
	 * the preferences which sets SystemUser Preferences file to be the one in
	 * the TSARs.
	 * 
	 * @param artifactDirectory
	 * @throws TsarImportException
	 *             if the preferences files cannot be read, merged or written
	 */
	private void addUserPreferences(File artifactDirectory) throws TsarImportException
	{
		File importUPFile = getImportUserPrefsFile(artifactDirectory);

		if (importUPFile == null)
			//no files to import
			return;

		try
		{
			File sysUPFile = getSysUserPrefsFile();
			Document importUPDoc = DeployHelpers.createXMLDocument(importUPFile);
			Document sysUserPrefsDoc = DeployHelpers.createXMLDocument(sysUPFile);

			List<Element> prefElements = DeployHelpers.getChildElementList(importUPDoc
					.getDocumentElement(), "Preference");
			// An import with no Preference children leaves the system file unchanged and does not
			// rewrite it.
			if (prefElements.size() == 0)
				//No Preference elements
				return;

			//Could be
			//<Preferences>
			//</Preferences>
			for (Element pref : prefElements)
			{
				// Each element is merged into the same in-memory document, and the file is written
				// once after all are merged.
				addUserPreference(pref, sysUserPrefsDoc);
			}

			DeployHelpers.writeXMLDocumentToFile(sysUserPrefsDoc, sysUPFile);
		}
		catch (Exception e)
		{
			String msg = RFIDICMessages.getMessage(97012, importUPFile.getName()).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	private void addUserPreference(Element pref, Document sysUserPrefsDoc)
	{
		//If the sys preferences has a pref with the same id,
		//replace it with the one in the input
		List<Element> sysUPElements = DeployHelpers.getChildElementList(sysUserPrefsDoc
				.getDocumentElement(), "Preference");

		//search for the id in the added user pref ID, if the ID matches
		//replace the that one
		Element existingPref;
		for (Iterator<Element> iterator = sysUPElements.iterator(); iterator.hasNext();)
		{
			existingPref = iterator.next();
			// Matching is by the id attribute; an element missing it has an empty id and matches
			// other elements without one.
			if (existingPref.getAttribute("id").equals(pref.getAttribute("id")))
			{
				//Found one to replace
				Node newPref = sysUserPrefsDoc.importNode(pref, true);
				// Replaces in place, so the preference keeps its position in the system file.
				sysUserPrefsDoc.getDocumentElement().replaceChild(newPref, existingPref);
				return;
			}
		}

		//Add the new preference as the last child element
		Node newPref = sysUserPrefsDoc.importNode(pref, true);
		sysUserPrefsDoc.getDocumentElement().appendChild(newPref);
	}

	//user preferences file is the first and only file found
	private File getImportUserPrefsFile(File artifactDirectory)
	{
		File[] files = artifactDirectory.listFiles();
		// listFiles order is not defined, so with several entries the chosen file can vary; a
		// directory in first place gives null.
		if (files == null || files.length == 0 || files[0].isDirectory())
			return null;

		return files[0];
	}

	private File getSysUserPrefsDir()
	{
		File sysTscontentDir = new File(RFIDICConfig.getTSARDir(), "tscontent");
		File sysUserPrefsDir = new File(sysTscontentDir, "user_preferences");
		// Creates the directory on demand so that later file writes have a parent directory.
		if (!sysUserPrefsDir.exists())
			sysUserPrefsDir.mkdirs();

		return sysUserPrefsDir;
	}

	private File getSysUserPrefsFile() throws TSFileException
	{
		File sysUserPrefsFile = new File(getSysUserPrefsDir(), "Preferences.xml");
		if (!sysUserPrefsFile.exists())
			sysUserPrefsFile = createDefaultPreferencesFile();

		return sysUserPrefsFile;
	}

	private File createDefaultPreferencesFile() throws TSFileException
	{
		File sysUserPrefsFile = new File(getSysUserPrefsDir(), "Preferences.xml");

		//Create the default preferences
		try
		{
			// Uses the file path to build the preferences and writes the defaults to it; the old
			// file is deleted first, as the preferences would otherwise be read back from it.
			FileUtils.deleteFile(sysUserPrefsFile);
			Preferences defaultPref = Preferences.getOrCreateInstanceFor(null, sysUserPrefsFile
					.getPath());
			defaultPref.savePreferencesToFile();
		}
		catch (Exception e)
		{
			String msg = RFIDICMessages.getMessage(97058).getIdAndMessage();
			throw new TSFileException(msg, e);
		}
		return sysUserPrefsFile;
	}
}

package com.ibm.ts.deployment.application;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.utils.exceptions.TSFileException;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class IncrementalImport {
	
	/**
	 * The import file lists one folder element per artifact folder; only their name attributes are
	 * read.
	 */
	private static final String folderTag = "folder";
	private static final String folderNameAttr = "name";
	
	private File incrementalFile = null;
	private String[] folderNames;
	
	
	/**
	 * A null or absent file leaves folderNames null, so every folder query answers false.
	 */
	public IncrementalImport(File incFile) throws TSFileException {
		
		this.incrementalFile = incFile;
		if (incrementalFile != null && incrementalFile.exists()) {
			try {
				Document incImpDoc = DeployHelpers.createXMLDocument(incrementalFile);
				NodeList incImpFolders = incImpDoc.getElementsByTagName(folderTag);
				int incImpFolderCount = incImpFolders.getLength();
				// A file with no folder elements gives an empty array: the import still counts as
				// incremental, yet no folder matches.
				folderNames = new String[incImpFolderCount];
				
				for (int i = 0; i < incImpFolders.getLength(); i++) {
					Element incImpFolderElem = (Element)incImpFolders.item(i);
					folderNames[i] = incImpFolderElem.getAttribute(folderNameAttr);
				}
			} catch (Exception e) {
				// Any parse failure surfaces as TSFileException, aborting the import before
				// anything is changed.
				String msg = RFIDICMessages.getMessage(97054).getIdAndMessage();
				throw new TSFileException(msg, e);
			}
		}
	}
	
	/**
	 * Identifies whether metadata is contained in the import
	 * @return true if the incremental import includes metadata. false otherwise
	 */
	public boolean containsMetadataFolder() {
		if (this.folderNames != null) {
			for (String folderName : this.folderNames) {
				if (folderName.equals(PluginRegistry.metadataFolder)) {
					return true;
				}
			}
			return false;
		}
		else
			return false; // if there is no incremental file then everything is deployed the normal way
		
	}
	
	/**
	 * Throws if the file passed in was null; only existence matters, not content.
	 */
	public boolean isBeingPerformed() {
		return incrementalFile.exists();
	}
	
	public boolean isFolderInIncrementalList(String folderName) {
		if (folderName != null && this.folderNames != null) {
			for (String name : this.folderNames) {
				if (name.equals(folderName)) {
					return true;
				}
			}
			return false; 
		}
		else
			return false; // if there is no incremental file then everything is deployed the normal way
	}
	
}

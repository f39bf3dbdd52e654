package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.metadata.deploy.Deploy;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.deployment.migration.MetadataMigrator;
import com.ibm.ts.utils.exceptions.TSFileException;
import com.ibm.ts.utils.file.FileUtils;

import java.io.File;
import java.util.Map;

public class MetadataPlugin implements IDeploymentPlugin
{	
	
    /* 
     * Migrator
     */
    private MetadataMigrator metadataMigrator = new MetadataMigrator();
    
	/*
	 * IDeploymentPlugin interface methods
	 */
	
    /**
     * Exports metadata artifacts from the TS server to the specified directory
     * 
     * @param artifactDirectory - The directory where the metadata should be exported
     * 
     * @throws TsarExportException
     */
	@Override
	public void export(File artifactDirectory) throws TsarExportException
	{
			File sysMetadataDir = RFIDICConfig.getTSMetadataDir();
			try {
				FileUtils.copyDirectory(sysMetadataDir, artifactDirectory);
			} catch (TSFileException e) {
				String msg = RFIDICMessages.getMessage(97061).getIdAndMessage();
				throw new TsarExportException(msg, e);
			}	
	}
	
    /**
     * Imports metadata artifacts from the specified directory to the TS Server, appending these artifacts to the existing metadata artifacts on the server
     * 
     * @param artifactDirectory - The directory from which to import the metadata from.
     * 
     * @throws TsarImportException
     */
	@Override
	public void importAdd(File artifactDirectory, TSVersion artifactVersion) throws TsarImportException
	{		
		// Migrated before copying so the deployed metadata is in the current format.
		metadataMigrator.migrate(artifactDirectory, artifactVersion);
		addMetadataFromDir(artifactDirectory);
		deployMetadata(false); // false = do not replace, it is add
	}
	
    /**
     * Imports addition metadata artfiacts from the specified directory and deploys these artifacts to the TS Server, replacing the existing metadata artifacts on the server
     * 
     * @param artifactDirectory - The directory from which to import the metadata from.
     * 
     * @throws TsarImportException
     */
	@Override
	public void importReplace(File artifactDirectory, TSVersion artifactVersion) throws TsarImportException
	{		
		// Deletes server metadata before migrating; a later failure leaves the metadata directory
		// empty or partial.
		deleteArtifacts();
		metadataMigrator.migrate(artifactDirectory, artifactVersion);
		addMetadataFromDir(artifactDirectory);
		deployMetadata(true);
	}
	
	/**
     * Private helper methods
     */
	
	private void addMetadataFromDir(File artifactDirectory) throws TsarImportException {
    	File sysMetadataDir = RFIDICConfig.getTSMetadataDir();
    	
		try {
			// Copies over existing files of the same name; other server files are kept, which is
			// what makes this an add.
			FileUtils.copyDirectory(artifactDirectory, sysMetadataDir);
		} catch (TSFileException e) {
			String msg = RFIDICMessages.getMessage(97062).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
    }
    
    private void deleteArtifacts(){
    	File sysMetadataDir = RFIDICConfig.getTSMetadataDir();   	
    	FileUtils.deleteDirectoryContents(sysMetadataDir);
    }
	
	/**
	 * Checks that the metadata XML artifacts in the directory are well-formed
	 * 
	 * @param artifactDirectory - The directory containing metadata artifacts to validate
	 * 
	 * @throws TsarImportException
	 */
	@Override
	public void validate(File artifactDirectory, TSVersion artifactVersion) throws TsarImportException {
		DeployHelpers.validateXMLWellFormed(artifactDirectory);				
	}
	
	private void deployMetadata(boolean isReplace) throws TsarImportException{
   	 	// The deploy runs over the whole metadata directory, so earlier files are deployed again
   	 	// together with the new ones.
   	 	Map<String, String> contents = Deploy.serverInit();
   	 	
   	 	Deploy deploy = null;
   	 	// The two flag pairs are set the opposite way for add and replace; what each position
   	 	// means is decided inside Deploy.
   	 	if(isReplace){
   	 		deploy = new Deploy(false, true);
   	 	}else{ 
   	 		deploy = new Deploy(true, false);
   	 	}
   	 	try {
   	 		deploy.deployMetaData(contents);
   	 	} catch (Exception e) {
   	 		String msg = RFIDICMessages.getMessage(90022).getIdAndMessage();
   	 		// The cause is not passed on, so only the message id reaches the caller.
   	 		throw new TsarImportException(msg);
   	 	}		
    }
}

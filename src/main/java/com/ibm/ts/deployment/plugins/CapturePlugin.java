/*
 * Moves data capture policy XML files between a deployment artifact directory and the server's
 * capture directory under the TS content directory. Export copies the whole capture directory out.
 * Replace-import empties it, migrates the artifacts and copies them in. Add-import migrates the
 * artifacts, then merges them one file at a time. A merge unmarshals the incoming file through
 * CaptureJAXBUtils, strips every existing handler policy, parsing policy, validation policy, rule,
 * rule group or rules engine with a matching id from the capture files already on the server,
 * rewrites those files, and then copies the incoming file in. The capture directory is the shared
 * state these steps read and rewrite in place.
 */
package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.deployment.migration.CaptureMigrator;
import com.ibm.ts.deployment.migration.Migrator;
import com.ibm.ts.engine.configure.policy.beans.DataCapturePolicies;
import com.ibm.ts.engine.configure.policy.beans.HandlerPoliciesType;
import com.ibm.ts.engine.configure.policy.beans.HandlerPolicyType;
import com.ibm.ts.engine.configure.policy.beans.MigrationPolicyType;
import com.ibm.ts.engine.configure.policy.beans.ParsingPoliciesType;
import com.ibm.ts.engine.configure.policy.beans.ParsingPolicyType;
import com.ibm.ts.engine.configure.policy.beans.RulesEngineType;
import com.ibm.ts.engine.configure.policy.beans.RulesEnginesType;
import com.ibm.ts.engine.configure.policy.beans.ValidationPoliciesType;
import com.ibm.ts.engine.configure.policy.beans.ValidationPolicyType;
import com.ibm.ts.engine.configure.policy.beans.ValidationRuleGroupType;
import com.ibm.ts.engine.configure.policy.beans.ValidationRuleGroupsType;
import com.ibm.ts.engine.configure.policy.beans.ValidationRuleType;
import com.ibm.ts.utils.exceptions.TSFileException;
import com.ibm.ts.utils.file.FileUtils;
import com.ibm.ts.xml.databinding.DatabindingException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class CapturePlugin implements IDeploymentPlugin {
    /*
     * JAXB utilities
     */
    private CaptureJAXBUtils jaxbUtils = new CaptureJAXBUtils();
    
    /* 
     * Migrator
     */
    private final Migrator captureMigrator = new CaptureMigrator();
    
    /*
     * Capture directory
     */
    private final File captureDir = new File(RFIDICConfig.getTSContentDir(), "capture");
    
    /**
     * Creating the directory here means that export and the merge steps below start from a
     * directory that exists.
     */
    public CapturePlugin()
    {
    	// Create the capture directory if it does not exist yet
    	if(!captureDir.exists())
    		captureDir.mkdirs();
    }
    
    /*
     * IDeploymentPlugin interface methods
     */
    
    /**
     * Exports the data capture policies from the TS server to the specified directory 
     * 
     * @param artifactDirectory - The directory where the capture policies should be exported.
     * 
     * @throws TsarExportException
     */
    @Override
    public void export(File artifactDirectory) throws TsarExportException {  	
    	// When the capture directory is missing or empty, export returns without error and leaves
    	// artifactDirectory untouched.
    	if(!captureDir.exists() || FileUtils.isEmptyDirectory(captureDir)){
    		return;
    	}else{    		
            try {
                FileUtils.copyDirectory(captureDir, artifactDirectory);
            } catch (TSFileException e) {
                // Copy failures surface as a TsarExportException carrying message 97031, filled in
                // with the target directory's name.
                String msg = RFIDICMessages.getMessage(97031, artifactDirectory.getName()).getIdAndMessage();
                throw new TsarExportException(msg, e);
            }
    	}
    }
    
    /**
     * Imports the data capture policies from the specified directory to the TS Server, appending these policies to the existing data capture policies on the server
     * 
     * @param artifactDirectory - The directory from which to import capture policies from.
     * @param artifactVersion - The Tsar version specified in the manifest
     * 
     * @throws TsarImportException
     */
    @Override
    public void importAdd(File artifactDirectory, TSVersion artifactVersion) throws TsarImportException {    	
    	// Migration runs first, so addCapturePoliciesFromDirectory reads the artifacts as the
    	// migrator left them.
    	captureMigrator.migrate(artifactDirectory, artifactVersion);
    	
    	addCapturePoliciesFromDirectory(artifactDirectory);
    }
    
    /**
     * Imports additional data capture policies from the specified directory to the TS Server, replacing the existing data capture policies on the server
     * 
     * @param artifactDirectory - The directory from which to import capture policies from.
     * @param artifactVersion - The TSAR version specified in the manifest
     * 
     * @throws TsarImportException
     */
    @Override
    public void importReplace(File artifactDirectory, TSVersion artifactVersion) throws TsarImportException {
    	// Deleting first means that afterwards the server holds only the imported files; if
    	// migration or the copy then fails, the capture directory stays empty.
    	deleteAllPolicies();
    	
    	captureMigrator.migrate(artifactDirectory, artifactVersion);
    	
    	copyCapturePoliciesFromDirectory(artifactDirectory);
    	
    }
    
    /**
     * Checks that the XML artifacts in the specified directory are well-formed.
     * 
     * @param artifactDirectory - The directory containing capture metadata artifacts to validate
     * 
     * @throws TsarImportException
     */
    @Override
    public void validate(File artifactDirectory, TSVersion artifactVersion) throws TsarImportException{    	  
    	// Only well-formedness is checked here; policy files are first unmarshalled when importAdd
    	// merges them.
    	DeployHelpers.validateXMLWellFormed(artifactDirectory);
    }
    
    /**
     * Private helper methods
     */
    
    private void deleteAllPolicies(){	
    	FileUtils.deleteDirectoryContents(captureDir);
    }
    
    private void addCapturePoliciesFromDirectory(File artifactDirectory) throws TsarImportException {    	
        // Files are merged one at a time in list order, and each merge scans the capture directory
        // as it stands. For example, if a later file repeats an id from an earlier file, that id
        // is stripped from the copy the earlier file left on the server.
        List<File> xmlFiles = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);
        try {
            for (File file : xmlFiles) {
                addCapturePoliciesFromFile(file);
            }
        } catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97033).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
    }
    
    private void copyCapturePoliciesFromDirectory(File artifactDirectory) throws TsarImportException {    	
        try {
            // Copies the artifact files into the capture directory, which importReplace has
            // already emptied.
            FileUtils.copyDirectory(artifactDirectory, captureDir);
        } catch (TSFileException e) {
			String msg = RFIDICMessages.getMessage(97033).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
    }
    
    private void addCapturePoliciesFromFile(File file) throws DatabindingException, IOException, TSFileException {

        // Unmarshalling comes first, so a file that fails to parse throws before anything on the
        // server changes for that file.
        Object policiesObject = jaxbUtils.getPoliciesObject(file);

    	// A server file with the same name is deleted before the id scans, so the removal steps
    	// below neither scan nor rewrite it, and the incoming copy takes its place.
    	File sysFile = new File(captureDir, file.getName());
        if (sysFile.exists()) {
        	FileUtils.deleteFile(sysFile);
        }

        // Dispatches on the root type. A single-type file strips matching ids of that type only,
        // and a combined DataCapturePolicies file strips each section it contains. A file with any
        // other root strips nothing but is still copied below.
        if (policiesObject instanceof HandlerPoliciesType) { // Import only handler policy file
        	removeExistingHandlerPolicies((HandlerPoliciesType) policiesObject);
        } else if (policiesObject instanceof ParsingPoliciesType)  { // Import only parsing policy file
        	removeExistingParsingPolicies((ParsingPoliciesType) policiesObject);
        } else if (policiesObject instanceof ValidationPoliciesType) { // Import only validation policy file
        	removeExistingValidationPolicies((ValidationPoliciesType) policiesObject);
        } else if (policiesObject instanceof MigrationPolicyType) { // Import only migration policy file
        	// The migration policy is removed by file rather than by id: the existing migration
        	// policy file is deleted.
        	removeSystemMigrationPolicyFile();
        } else if (policiesObject instanceof DataCapturePolicies){// File includes several policies
        	// handler policies
        	HandlerPoliciesType hp =((DataCapturePolicies)policiesObject).getHandlerPolicies();
            if (hp != null) {            	
            	removeExistingHandlerPolicies(hp);
            }   

            // parsing policies
            ParsingPoliciesType pp = ((DataCapturePolicies)policiesObject).getParsingPolicies();
            if (pp != null) {            	
            	removeExistingParsingPolicies(pp);
            }   

            // validation policies
            ValidationPoliciesType vp = ((DataCapturePolicies)policiesObject).getValidationPolicies();
            if (vp != null) {            	
            	removeExistingValidationPolicies(vp);
            }  
            
            // migration policy
            MigrationPolicyType mp = ((DataCapturePolicies)policiesObject).getMigrationPolicy();
            if (mp != null) {
            	removeSystemMigrationPolicyFile();
            }  
        }
        
    	// Copy new file into directory
    	FileUtils.copyFileToDir(file, captureDir);     
    }
    
    private void removeSystemMigrationPolicyFile() throws IOException, DatabindingException{
    	
    	// Unmarshals each file in the capture directory in turn, whatever its type, to find the
    	// migration policy by its root type.
    	File[] polFiles = captureDir.listFiles();
    	 
    	for (int i=0; i<polFiles.length; i++){
    		Object policiesObject = jaxbUtils.getPoliciesObject(polFiles[i]);
    		
    		if(policiesObject instanceof MigrationPolicyType){
    			FileUtils.deleteFile(polFiles[i]);
    			// At most one file is deleted, and only a file whose root is MigrationPolicyType
    			// matches; a migration policy inside a combined DataCapturePolicies file is left
    			// in place.
    			return; // There is only one migration policy i.e in one file
    		}
    	}
    }
    
    private void removeExistingValidationPolicies(ValidationPoliciesType vpObject) throws IOException, DatabindingException {
        // Every file in the capture directory is read; files whose root type has no validation
        // policies are left untouched.
        File[] captureFiles = captureDir.listFiles();
        for (int i = 0; i < captureFiles.length; i++) {
        	removeExistingValidationPolicies(vpObject, captureFiles[i]);
        }
    }
    
    private void removeExistingValidationPolicies(ValidationPoliciesType vpObject, File file) throws IOException, DatabindingException {	
        // A matching file is rewritten after trimming even when no id matched, so its layout
        // follows the marshaller's formatted output.
        Object policiesObject = jaxbUtils.getPoliciesObject(file); 
   
        if (policiesObject instanceof ValidationPoliciesType) {
        	ValidationPoliciesType existingVpObject = (ValidationPoliciesType) policiesObject;
            removeValidationPolicies(vpObject, existingVpObject);
            jaxbUtils.marshall(existingVpObject,file);
        } else if (policiesObject instanceof DataCapturePolicies){
        	DataCapturePolicies dcpObject = (DataCapturePolicies)policiesObject;
        	// A combined file with no validation section gives null here; removeValidationPolicies
        	// then returns at once, and the file is still rewritten.
        	ValidationPoliciesType existingVpObject = dcpObject.getValidationPolicies();
            removeValidationPolicies(vpObject, existingVpObject);
            dcpObject.setValidationPolicies(existingVpObject);
            jaxbUtils.marshall(dcpObject,file);
        }        
    }
    
    /**
     * Matches by id across four lists: rules, rule groups, rules engines and validation policies.
     * Each incoming id removes at most the first existing entry with that id. For example,
     * incoming rule ids a and b against existing rules a and c leave only c.
     */
    private void removeValidationPolicies(ValidationPoliciesType vpObject, ValidationPoliciesType existingVpObject){
    	if( vpObject == null || existingVpObject == null )
    		return;
    	    
        List<ValidationRuleType> rules = vpObject.getRules().getRule();
        List<ValidationRuleType> existRules = existingVpObject.getRules().getRule();
        
        for(ValidationRuleType r : rules) {
            for(ValidationRuleType existRule : existRules) {
            	if(existRule.getId().equals(r.getId())){
            		// Breaking straight after the remove stops the inner loop from iterating
            		// further over the list it has just changed.
            		existRules.remove(existRule);
            		break;
            	}
            }        	
        }
            
        ValidationRuleGroupsType ruleGroupsObject = vpObject.getRuleGroups();
        ValidationRuleGroupsType existRuleGroupsObject = existingVpObject.getRuleGroups();   
        // Rule groups are compared only when both sides have a non-empty list, so a missing or
        // empty groups element on either side skips this step.
        if(ruleGroupsObject != null && !ruleGroupsObject.getRuleGroup().isEmpty() &&
        	existRuleGroupsObject != null && !existRuleGroupsObject.getRuleGroup().isEmpty()){
        	for(ValidationRuleGroupType rg : ruleGroupsObject.getRuleGroup()){
        		for(ValidationRuleGroupType existRG : existRuleGroupsObject.getRuleGroup()){
        			if(existRG.getId().equals(rg.getId())){
        				existRuleGroupsObject.getRuleGroup().remove(existRG);
        				break;
        			}
        		}
        	}
        }
            
        RulesEnginesType rulesEnginesObject = vpObject.getRulesEngines();
        RulesEnginesType existRulesEnginesObject = existingVpObject.getRulesEngines(); 
        // Rules engines use the same guard, so this step is skipped unless both sides list at
        // least one engine.
        if(rulesEnginesObject != null && !rulesEnginesObject.getRulesEngine().isEmpty() &&
        	existRulesEnginesObject != null &&  !existRulesEnginesObject.getRulesEngine().isEmpty()){	        	
        	for(RulesEngineType re : rulesEnginesObject.getRulesEngine()){
        		for(RulesEngineType existRE : existRulesEnginesObject.getRulesEngine()){
        			if(existRE.getId().equals(re.getId())){
        				existRulesEnginesObject.getRulesEngine().remove(existRE);
        				break;
        			}
        		}
        	}
        } 
            
        // Validation policies are matched with no emptiness guard; an empty incoming list simply
        // removes nothing.
        for(ValidationPolicyType vp : vpObject.getValidationPolicy()){
            for(ValidationPolicyType existVP : existingVpObject.getValidationPolicy())		
            	if(existVP.getId().equals(vp.getId())){
            		existingVpObject.getValidationPolicy().remove(existVP);
            		break;
            }        	
        }	    
    }
    
    /**
     * Follows the same scan-and-rewrite pattern as the validation path, here for parsing policies.
     */
    private void removeExistingParsingPolicies(ParsingPoliciesType ppObject) throws IOException, DatabindingException {
        File[] captureFiles = captureDir.listFiles();
        for (int i = 0; i < captureFiles.length; i++) {
        	removeExistingParsingPolicies(ppObject, captureFiles[i]);
        }
    }
    
    private void removeExistingParsingPolicies(ParsingPoliciesType ppObject, File file) throws IOException, DatabindingException {
        Object policiesObject = jaxbUtils.getPoliciesObject(file);
        
        // Only files whose root is ParsingPoliciesType or DataCapturePolicies are trimmed and
        // written back; all other files are read and left as they are.
        if (policiesObject instanceof ParsingPoliciesType) {
        	ParsingPoliciesType existingPpObject = (ParsingPoliciesType) policiesObject;
            removeParsingPolicies(ppObject, existingPpObject);
            jaxbUtils.marshall(existingPpObject,file);
        } else if (policiesObject instanceof DataCapturePolicies){
        	DataCapturePolicies dcpObject = (DataCapturePolicies)policiesObject;
        	ParsingPoliciesType existingPpObject = dcpObject.getParsingPolicies();
            removeParsingPolicies(ppObject, existingPpObject);
            dcpObject.setParsingPolicies(existingPpObject);
            jaxbUtils.marshall(dcpObject ,file);
        }
    }
    
    /**
     * Removes from existingPpObject each parsing policy whose id matches an incoming one; for
     * example, incoming p1 and p2 against existing p2 and p3 leave p3.
     */
    private void removeParsingPolicies(ParsingPoliciesType ppObject, ParsingPoliciesType existingPpObject){
    	if( ppObject == null || existingPpObject == null )
    		return;
    		
        List<ParsingPolicyType> PPs = ppObject.getParsingPolicy();
        List<ParsingPolicyType> targetPPs = existingPpObject.getParsingPolicy();
        
        for (ParsingPolicyType pp : PPs) {
        	for(ParsingPolicyType target_pp :targetPPs){
        		if(target_pp.getId().equals(pp.getId())){
        			targetPPs.remove(target_pp);
        			break;
        		}
        	}        	
        }   	    
    }

    /**
     * Follows the same pattern for handler policies: every capture file is read, trimmed by id and
     * rewritten if it holds handler policies.
     */
    private void removeExistingHandlerPolicies(HandlerPoliciesType comingHandlerPoliciesObject) throws IOException, DatabindingException {
        File[] captureFiles = captureDir.listFiles();    	
        for (int i = 0; i < captureFiles.length; i++) {
        	removeExistingHandlerPolicies(comingHandlerPoliciesObject, captureFiles[i]);
        }
        
    }
    
    private void removeExistingHandlerPolicies(HandlerPoliciesType comingHandlerPoliciesObject, File file) throws IOException, DatabindingException {
        Object policiesObject = jaxbUtils.getPoliciesObject(file);
        
        if (policiesObject instanceof HandlerPoliciesType) {
        	HandlerPoliciesType hpObject = (HandlerPoliciesType) policiesObject;
            removeHandlerPolicies(comingHandlerPoliciesObject, hpObject);
            jaxbUtils.marshall(hpObject,file);
        } else if (policiesObject instanceof DataCapturePolicies){
        	DataCapturePolicies dcpObject = (DataCapturePolicies)policiesObject;
        	HandlerPoliciesType hpObject = dcpObject.getHandlerPolicies();
            removeHandlerPolicies(comingHandlerPoliciesObject, hpObject);
            dcpObject.setHandlerPolicies(hpObject);
            jaxbUtils.marshall(dcpObject ,file);
        }
    }
    
    /**
     * Removes from existingHpObject each handler policy whose id matches one in hpObject, stopping
     * at the first match per id; if either argument is null, nothing changes.
     */
    private void removeHandlerPolicies(HandlerPoliciesType hpObject, HandlerPoliciesType existingHpObject){
    	if( hpObject == null || existingHpObject == null )
    		return;
    	
        List<HandlerPolicyType> HPs = hpObject.getHandlerPolicy();
        List<HandlerPolicyType> existHPs = existingHpObject.getHandlerPolicy();  
        
        for (HandlerPolicyType hp : HPs) {
        	for(HandlerPolicyType existHP :existHPs){
        		if(existHP.getId().equals(hp.getId())){
        			existHPs.remove(existHP);
        			break;
        		}
        	}
        }         
    }
}

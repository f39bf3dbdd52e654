package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.resource.BaseResourceType;
import com.ibm.ts.snm.common.managers.IPolicyManager;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.mappers.PolicyXMLToBeanMapper;
import com.ibm.ts.snm.common.mappers.ResourceXmlToBeanMapper;
import com.ibm.ts.snm.common.mappers.RuleXMLToBeanMapper;
import com.ibm.ts.snm.common.model.PolicyBean;
import com.ibm.ts.snm.common.model.ResourceManager;
import com.ibm.ts.snm.common.policymanager.PolicyManager;
import com.ibm.ts.snm.common.rulemanager.Rule;
import com.ibm.ts.snm.common.rulemanager.RulesManager;
import com.ibm.ts.snm.common.utils.PolicyManagerUtils;
import com.ibm.ts.snm.common.utils.ResourceManagerUtils;
import com.ibm.ts.snm.common.utils.RuleManagerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * This class consists of methods to handle SNM resources, rules and policies
 * Tsar Export and Import for these resources, rules and polices should be handled by this class
 */
public class SNMPlugin implements IDeploymentPlugin {
	
	/**
	 * Generic message used for every wrapped failure in this plugin. The cause is kept as the
	 * exception's cause.
	 */
	private final String msg_Operation_Failed = "SNMPlugin operation failed.";
	
	/**
	 * Fixed file names inside the artifact directory. Export and import must use the same names,
	 * or an import silently skips that part.
	 */
	private static final String RESOURCES_FILE_NAME = "all_resource.xml";
	private static final String RULES_FILE_NAME = "all_rules.xml";
	private static final String POLICIES_FILE_NAME = "all_policies.xml";
	
	
	/**
	 * Resources go first, then rules, then policies. This is the same order that import uses to
	 * rebuild the data.
	 */
	@Override
	public void export(File artifactDirectory) throws TsarExportException {
		
		//1st export the resources xml.
		exportAllResources(artifactDirectory);
		
		//2nd export the rules xml.
		exportAllRules(artifactDirectory);
		
		//3rd export the policies xml.
		exportAllPolicies(artifactDirectory);	
	}

	/**
	 * Each import step is skipped when its XML file is missing from the artifact.
	 */
	@Override
	public void importAdd(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		
		//1st add to resources
		importAddResourcesXML(artifactDirectory);
		
		//2nd add to rules
		importAddRulesXML(artifactDirectory);
		
		//3rd add to policies
		importAddPoliciesXML(artifactDirectory);
	}

	@Override
	public void importReplace(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		    
		//1st delete all the existing resources, rules and policies.
		deleteAll();
		
		//now replace with whatever we have in in the xml files.
		
		//1st replace existing resources with all the resources in resources xml file.
		importReplaceResourcesXML(artifactDirectory);
		
		//2nd replace existing rules with all the rules in rules xml file.
		importReplaceRulesXML(artifactDirectory);
		
		//3rd replace existing policies with all the policies in policies xml file.
		importReplacePoliciesXML(artifactDirectory);
	    
	}
	
	@Override
	public void validate(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		//no validation is done.
	}
	
	/**
	 * Export all the resources from snm to all_resource.XML file.
	 * @param artifactDirectory
	 * @throws TsarExportException 
	 */
	private void exportAllResources(File artifactDirectory) throws TsarExportException{
		ResourceManager mgr = new ResourceManager();
		try {
			IResource resources[] = mgr.getAllResources();
			// When there are no resources, no file is written, and import will later skip this
			// step.
			if (resources != null && resources.length > 0){
				String xmlResp = ResourceManagerUtils.getXMLResponse(resources);
				File exportFile = new File(artifactDirectory,RESOURCES_FILE_NAME);
				DeployHelpers.createTextFileWithContent(exportFile, xmlResp);
			}
		} catch (Exception e) {
			throw new TsarExportException(msg_Operation_Failed,e);
		}
	}
	
	/**
	 * Method to import if any resource exists delete it and add the resource to snm.
	 * @param artifactDirectory
	 * @throws TsarImportException
	 */
	private void importReplaceResourcesXML(File artifactDirectory) throws TsarImportException{
		    File resourcesXMLFile = new File(artifactDirectory,RESOURCES_FILE_NAME);
		   
			if (resourcesXMLFile.exists()){
				try {
					String xmlString = DeployHelpers.getStringFromXMLDocument(resourcesXMLFile);
					ResourceManagerUtils.importResourcesXML(xmlString, false);
				} catch (Exception e) {
					throw new TsarImportException(msg_Operation_Failed,e); 
				}
			}
	}
	
	/**
	 * Method to import the resources xml into snm.
	 * @param artifactDirectory
	 * @throws TsarImportException
	 */
	private void importAddResourcesXML(File artifactDirectory) throws TsarImportException{
		
		    File resourcesXMLFile = new File(artifactDirectory,RESOURCES_FILE_NAME);
		   
			if (resourcesXMLFile.exists()){
			   try {
				   ResourceManager mgr = new ResourceManager();
				   IResource allResources[] = mgr.getAllResources();
				   
				   // When SNM has no resources, every resource in the file is imported in one go
				   // through replace mode.
				   if (allResources != null && allResources.length > 0){
					   
					   String xmlString = DeployHelpers.getStringFromXMLDocument(resourcesXMLFile);
					   ResourceXmlToBeanMapper mapper = new ResourceXmlToBeanMapper();
					   BaseResourceType resources[] = mapper.getResources(xmlString, false);
					   
					   //check for each resource if its there in SNM
					   boolean isResExist = true;
					   
					   for (BaseResourceType resource : resources) {
						for (IResource res : allResources) {
							
							if(res.getResourceName().equals(resource.getResourceName())){
								isResExist = true;
								break;
							}else{
								isResExist = false;
							}
						}
						
						BaseResourceType resourceArray[] = {resource};
						
						// An existing resource is replaced by deleting it and importing it again,
						// not by an in-place update.
						if (isResExist){
							//resource exists in SNM. Delete it.
							//call import to import the new resource into SNM.
							updateResource(resourceArray, mgr);
						}else{//resource not there in SNM.
							//call import to import the new resource into SNM.
							ResourceManagerUtils.callImportResources(resourceArray);
						}
					  }
				   }else{// we have just an empty snm, call import replace.
					   importReplaceResourcesXML(artifactDirectory);
				   }
			   } catch (Exception e) {
					throw new TsarImportException(msg_Operation_Failed,e); 
			   }
			   
			}
	}
	
	/**
	 * This method handles updating a particular resource in snm.
	 * @param resourceArray
	 * @param mgr
	 * @throws ImplementationException
	 * @throws TsarImportException
	 */
	private void updateResource(BaseResourceType resourceArray[],ResourceManager mgr) throws ImplementationException, TsarImportException{
		String resourceName = null;
		
		try {
			resourceName = resourceArray[0].getResourceName();
			String resourceNameArr[] = {resourceName};
			mgr.deleteResources(resourceNameArr);
			
			//after deletion import the resource
			ResourceManagerUtils.callImportResources(resourceArray);
			
		} catch (DeleteFailureException e) {
			DeployHelpers.addWarning(RFIDICMessages.getMessage(97064, resourceName).getIdAndMessage()	);
		}
	}
	
	/**
	 * Method to export all the rules to RULES_FILE_NAME
	 * @param artifactDirectory
	 * @throws TsarExportException
	 */
	private void exportAllRules(File artifactDirectory) throws TsarExportException{
		RulesManager mgr = new RulesManager();
		
		try {
			List<Rule> rulesList = mgr.getAllRules(null);
			if (rulesList != null && rulesList.size() > 0){
				String xmlResp = RuleManagerUtils.getXMLResponse(rulesList);
				File exportFile = new File(artifactDirectory,RULES_FILE_NAME);
				DeployHelpers.createTextFileWithContent(exportFile, xmlResp);
			}
		} catch (Exception e) {
			throw new TsarExportException(msg_Operation_Failed,e);
		}
	   
	}
	
	/**
	 * Method to import the rules xml into snm.
	 * @param artifactDirectory
	 * @throws TsarImportException
	 */
	private void importAddRulesXML(File artifactDirectory) throws TsarImportException{
		File rulesXMLFile = new File(artifactDirectory,RULES_FILE_NAME);
		   
		if (rulesXMLFile.exists()){
		   try {
			   String xmlString = DeployHelpers.getStringFromXMLDocument(rulesXMLFile);
			   RuleXMLToBeanMapper mapper = new RuleXMLToBeanMapper();
			   List<Rule> rules = mapper.getRules(xmlString, false);
			   
			   //check if exists in snm
			   RulesManager mgr = new RulesManager();
			   List<Rule> rulesList = mgr.getAllRules(null);
			   
			   // When SNM has no rules, the whole rules file is imported in replace mode.
			   // Otherwise the rules are matched by name one at a time.
			   if (rulesList != null && rulesList.size() > 0){
				   
				   // The flag is set inside the inner loop for every imported rule. It is true
				   // only when a name matched.
				   boolean isRuleExist = true;
				   for (Rule rule : rules) {
						for (Rule allRule : rulesList) {
							
							if(rule.getRule_name().equals(allRule.getRule_name())){
								isRuleExist = true;
								break;
							}else{
								isRuleExist = false;
							}
						}
						
						
						List<Rule> ruleList = new ArrayList<Rule>();
						ruleList.add(rule);
						
						if (isRuleExist){
							updateRule(ruleList,mgr);
						}else{
							
							//call the api to add this rule
							RuleManagerUtils.callImportRules(ruleList);
						}
				   }
			   }
			   else{//we have an empty SNM.Add all rules.
				   importReplaceRulesXML(artifactDirectory);
			   }
		   } catch (Exception e) {
				throw new TsarImportException(msg_Operation_Failed,e); 
		   }
		   
		}
	}
	
	/**
	 * This method handles updating a particular rule in snm.
	 * @param ruleList
	 * @param mgr
	 * @throws ImplementationException
	 * @throws TsarImportException
	 */
	private void updateRule(List<Rule> ruleList, RulesManager mgr) throws ImplementationException, TsarImportException {
		String ruleName = null;
		try {
			ruleName = ruleList.get(0).getRule_name();
			String[] ruleNameArr = {ruleName};
			mgr.deleteRules(ruleNameArr);
			
			RuleManagerUtils.callImportRules(ruleList);
		} catch (DeleteFailureException e) {
			DeployHelpers.addWarning(RFIDICMessages.getMessage(97065, ruleName).getIdAndMessage());
		}
		
	}


	/**
	 * This method will import the rules in replace mode
	 * @param artifactDirectory
	 * @throws TsarImportException
	 */
	private void importReplaceRulesXML(File artifactDirectory) throws TsarImportException{
		File rulesXMLFile = new File(artifactDirectory,RULES_FILE_NAME);
		   
		if (rulesXMLFile.exists()){
			try {
				String xmlString = DeployHelpers.getStringFromXMLDocument(rulesXMLFile);
				RuleManagerUtils.importRulesXML(xmlString, false);
			} catch (Exception e) {
				throw new TsarImportException(msg_Operation_Failed,e); 
			}
		}
	}
	
	/**
	 * Method to export all the policies in SNM
	 * @param artifactDirectory
	 * @throws TsarExportException
	 */
	private void exportAllPolicies(File artifactDirectory) throws TsarExportException{
		IPolicyManager mgr = PolicyManager.getPolicyManager();
		
		try {
			PolicyBean[] policies = mgr.getPolicies(null);
			if (policies != null && policies.length > 0){
				String xmlResp = PolicyManagerUtils.getXMLResponse(policies);
				File exportFile = new File(artifactDirectory,POLICIES_FILE_NAME);
				DeployHelpers.createTextFileWithContent(exportFile, xmlResp);
			}
		} catch (Exception e) {
			throw new TsarExportException(msg_Operation_Failed,e);
		}
	   
	}
	
	/**
	 * Method to import the policies xml into snm.
	 * @param artifactDirectory
	 * @throws TsarImportException
	 */
	private void importAddPoliciesXML(File artifactDirectory) throws TsarImportException{
		File policiesXMLFile = new File(artifactDirectory,POLICIES_FILE_NAME);
		   
		if (policiesXMLFile.exists()){
			try {
				String xmlString = DeployHelpers.getStringFromXMLDocument(policiesXMLFile);
				PolicyXMLToBeanMapper mapper = new PolicyXMLToBeanMapper();
				PolicyBean[] importedPolicies = mapper.getPolicies(xmlString, false);
				
				//check if exists in SNM
				IPolicyManager mgr = PolicyManager.getPolicyManager();
				PolicyBean[] allPolicies  = mgr.getPolicies(null);
			   
				// When SNM has no policies, the whole policies file is imported in replace mode.
				// Otherwise the policies are matched by name.
				if (allPolicies != null && allPolicies.length > 0){
				   
					boolean isPolicyExist = true;
					for (PolicyBean importedPolicy : importedPolicies) {
						for (PolicyBean policy : allPolicies) {
						
							if(importedPolicy.getPolicyName().equals(policy.getPolicyName())){
								isPolicyExist = true;
								break;
							}else{
								isPolicyExist = false;
							}
						}
						
						PolicyBean policyArray[] = {importedPolicy};
						if (isPolicyExist){
							//delete the policy and import it again
							updatePolicy(policyArray, mgr);
						}else{
							//call the api to add this policy
							PolicyManagerUtils.callImportPolicies(policyArray);
						}
					}
				}else{
					importReplacePoliciesXML(artifactDirectory);
				}
		   } catch (Exception e) {
				throw new TsarImportException(msg_Operation_Failed,e); 
		   }
		   
		}
	}
	
	/**
	 * This method will update a particular policy in SNM
	 * @param policyArray
	 * @param mgr
	 * @throws ImplementationException
	 * @throws TsarImportException
	 */
	private void updatePolicy(PolicyBean[] policyArray, IPolicyManager mgr) throws ImplementationException, TsarImportException{
		String policyName = null;
		try {
			policyName = policyArray[0].getPolicyName();
			String[] policyNameArr = {policyName};
			mgr.deletePolicies(policyNameArr);
			
			PolicyManagerUtils.callImportPolicies(policyArray);
		} catch (DeleteFailureException e) {
			DeployHelpers.addWarning(RFIDICMessages.getMessage(97066, policyName).getIdAndMessage());
		}
	}

	/**
	 * This method will import all the policies in the xml file in replace mode.
	 * @param artifactDirectory
	 * @throws TsarImportException
	 */
	private void importReplacePoliciesXML(File artifactDirectory) throws TsarImportException{
		File policiesXMLFile = new File(artifactDirectory,POLICIES_FILE_NAME);
		   
		if (policiesXMLFile.exists()){
			try {
				String xmlString = DeployHelpers.getStringFromXMLDocument(policiesXMLFile);
				PolicyManagerUtils.importPoliciesXML(xmlString, false);
			} catch (Exception e) {
				throw new TsarImportException(msg_Operation_Failed,e); 
			}
		}
	}
	
	/**
	 * This method deletes all the resources rules and policies from SNM
	 * @throws TsarImportException
	 */
	private void deleteAll() throws TsarImportException{
		
		try {
			//1) delete policies
			IPolicyManager policyMgr = PolicyManager.getPolicyManager();
			PolicyBean[] policies = policyMgr.getPolicies(null);
			if (policies != null && policies.length > 0)
				for (PolicyBean policy : policies) {
					// Policies are deleted one name at a time, while rules and resources below are
					// deleted through one-element name arrays.
					policyMgr.deletePolicy(policy.getPolicyName());
				}
			
			//2) delete all rules
			RulesManager ruleMgr = new RulesManager();
			List<Rule> rulesList = ruleMgr.getAllRules(null);
			if (rulesList != null && rulesList.size() > 0)
				for (Rule rule : rulesList) {
					String ruleArr[] = {rule.getRule_name()};
					ruleMgr.deleteRules(ruleArr);
				}
			
			//3) delete all resources
			ResourceManager resourceMgr = new ResourceManager();
			IResource resources[] = resourceMgr.getAllResources();
			if (resources != null && resources.length > 0)
				for (IResource resource : resources) {
					String[] resourceArr = {resource.getResourceName()};
					resourceMgr.deleteResources(resourceArr);
				}
		} catch (Exception e) {
			throw new TsarImportException(msg_Operation_Failed,e);
		}
	}

}

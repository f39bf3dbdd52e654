/*
 * Moves query security policies between the policy manager and deployment artifacts. Export writes
 * each policy to its own XML file named after the policy. Both import modes run the version
 * migrator on the artifact first and then pass every XML file in it to the policy manager, so
 * replace adds policies without deleting any. The policy manager is fetched once and cached.
 */
package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.qg.qsm.IPolicy;
import com.ibm.rfidic.qg.qsm.IPolicyManager;
import com.ibm.rfidic.qg.qsm.impl.ResourceManager;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.deployment.migration.QuerySecurityPoliciesMigrator;

import epcglobal.epcisquery.v1.ImplementationException;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class QuerySecurityPoliciesPlugin implements IDeploymentPlugin{

	private QuerySecurityPoliciesMigrator polMigrator = new QuerySecurityPoliciesMigrator();
	private IPolicyManager poMgr;

	@Override
	public void export(File artifactDirectory) throws TsarExportException {
		// Holds the policy being exported so that message 97001 can name it; it is still null if
		// listing the policies fails.
		String poName = null;
		try {
			List<IPolicy> policyList = getPolicyManager().getPolicies();	
			for (IPolicy po : policyList) {
				poName = po.getName();
				File poFile = new File(artifactDirectory, poName + ".xml");
				poFile.createNewFile();
		
				// This one-element list makes each exported file hold exactly one policy.
				List singlePoList = new ArrayList();
				singlePoList.add(po);
				getPolicyManager().exportPolicies(singlePoList, poFile);
			}
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97001, poName).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

	@Override
	public void importAdd(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		// Migration runs before the files are read, so the import sees the migrator's output.
		polMigrator.migrate(artifactDirectory, version);
		addPolicyFromFilesInDirectory(artifactDirectory);
	}

	@Override
	public void importReplace(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		polMigrator.migrate(artifactDirectory, version);
		addPolicyFromFilesInDirectory(artifactDirectory);
	}

	private void addPolicyFromFilesInDirectory(File artifactDirectory)
			throws TsarImportException {
		List<File> poFiles = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);	
		// Tracks the current file path for message 97015, and any failure stops the remaining
		// files.
		String filename = null;
		try {
			for (File po : poFiles) {
				filename = po.getPath();
				try (FileInputStream fis = new FileInputStream(po)) {
					getPolicyManager().importPolicies(fis);
				}
			}		
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97015, filename).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	
	@Override
	public void validate(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		DeployHelpers.validateXMLWellFormed(artifactDirectory);
	}
	
	/**
	 * Created on first use from the ResourceManager singleton and reused by later calls.
	 */
	private IPolicyManager getPolicyManager() throws ImplementationException{
		if (poMgr ==null)
			poMgr = ResourceManager.getInstance().createPolicyManager();
		return poMgr;
	}
}

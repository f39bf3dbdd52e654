/*
 * For versions before 3, strips Enabled attributes from the data disclosures of each query
 * security policy XML file DeployHelpers lists for the directory. Each file is parsed with
 * XMLBeans, edited in place policy by policy and disclosure by disclosure, then saved over the
 * same file, with a warning recorded for each removed attribute. Any error from a file, including
 * the parse and save failures already wrapped below, is wrapped again with a message naming that
 * file and stops the loop.
 */
package com.ibm.ts.deployment.migration;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.qsm.policies.AttributesType;
import com.ibm.rfidic.utils.qsm.policies.DisclosureType;
import com.ibm.rfidic.utils.qsm.policies.PoliciesDocument;
import com.ibm.rfidic.utils.qsm.policies.PolicyType;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Class that does import-time migration of Query Security configurations in a
 * Solution tar.gz. The Query Security configurations are migrated in place.
 * This means that during migration the Migrator may be rewriting the files in
 * the tempSolutionDirectory.
 * 
 */
public class QuerySecurityPoliciesMigrator implements Migrator {

	@Override
	public void migrate(File artifactDirectory, TSVersion version) throws TsarImportException {
		if (version.isBeforeVersion3()) {

			List<File> poFiles = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);
			for (File poFile : poFiles) {
				try {
					migratePolicyFileFromV2(poFile);
				} catch (Exception e) {
					throw new TsarImportException(
							RFIDICMessages.getMessage(97095, poFile).getIdAndMessage(), e);
				}
			}
		}
	}

	private void migratePolicyFileFromV2(File poFile) throws TsarImportException {
		PoliciesDocument doc = parsePolicyFile(poFile);
		migratePoliciesFromV2(doc.getPolicies(), poFile);
		saveDocument(doc, poFile);
	}

	private PoliciesDocument parsePolicyFile(File poFile) throws TsarImportException {
		try {
			// Line numbers are recorded while loading, including at element ends.
			XmlOptions options = new XmlOptions().setLoadLineNumbers(
					XmlOptions.LOAD_LINE_NUMBERS_END_ELEMENT);
			return PoliciesDocument.Factory.parse(poFile, options);
		} catch (XmlException e) {
			throw new TsarImportException(
					RFIDICMessages.getMessage(97096, poFile).getIdAndMessage(), e);
		} catch (IOException e) {
			throw new TsarImportException(
					RFIDICMessages.getMessage(97096, poFile).getIdAndMessage(), e);
		}
	}

	private void saveDocument(PoliciesDocument doc, File poFile) throws TsarImportException {
		try {
			// Saved even when no attribute was removed.
			doc.save(poFile);
		} catch (IOException e) {
			throw new TsarImportException(
					RFIDICMessages.getMessage(97097).getIdAndMessage(), e);
		}
	}

	private void migratePoliciesFromV2(PoliciesDocument.Policies policies, File poFile) {
		if (policies != null) {
			PolicyType[] policyArray = policies.getPolicyArray();

			// Migrate each entry
			for (PolicyType policy : policyArray) {
				migratePolicyFromV2(policy, poFile);
			}
		}
	}

	private void migratePolicyFromV2(PolicyType policy, File poFile) {
		if (policy != null) {
			DisclosureType[] dataDisclosureArray = policy.getDataDisclosureArray();

			// for each disclosure type, inspect the attributes and delete the
			// "Enabled" flag if necessary
			for (DisclosureType discType : dataDisclosureArray) {
				AttributesType attrsType = discType.getAttributes();
				String[] attributes = attrsType.getAttributeArray();
				// count tracks the position in the live attribute list: a removal shifts later
				// attributes left, so the index advances only for kept ones. Example: for epc,
				// isEnabled, bizStep, index 1 is removed and bizStep is then checked at index 1.
				int count = 0;
				for (String attr : attributes) {
					if (isEnabledAttribute(attr)) {
						DeployHelpers.addWarning(getWarningMessage(attr, poFile));
						attrsType.removeAttribute(count);
					} else {
						count++;
					}
				}
			}
		}
	}

	private String getWarningMessage(String attr, File poFile) {
		return RFIDICMessages.getMessage(297098, attr, poFile.getAbsolutePath()).getIdAndMessage();
	}

	private boolean isEnabledAttribute(String attr) {
		if (attr != null)
			return attr.toLowerCase().endsWith("enabled");
		return false;
	}
}

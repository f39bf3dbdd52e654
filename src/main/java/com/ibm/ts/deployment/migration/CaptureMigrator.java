/*
 * Rewrites device capture policy XML files in place when the given version is earlier than
 * 3.0.0.1. migrate checks the version, migrateFromBefore3001 walks each XML file DeployHelpers
 * lists for the directory, and each file is unmarshalled through the shared CaptureJAXBUtils,
 * edited in memory and marshalled back over the same file. Only schema URLs inside parsing
 * policies with the ID domParsingPolicy or streamParsingPolicy change. A failure on any file stops
 * the loop and surfaces as one TsarImportException.
 */
package com.ibm.ts.deployment.migration;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.deployment.plugins.CaptureJAXBUtils;
import com.ibm.ts.engine.configure.policy.beans.DataCapturePolicies;
import com.ibm.ts.engine.configure.policy.beans.ParsingPoliciesType;
import com.ibm.ts.engine.configure.policy.beans.ParsingPolicyType;
import com.ibm.ts.engine.configure.policy.beans.SchemaType;
import com.ibm.ts.engine.configure.policy.beans.SchemasType;
import com.ibm.ts.utils.exceptions.TSFileException;
import com.ibm.ts.xml.databinding.DatabindingException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Class that does import-time migration of the device capture configuration
 * artifacts in a Solution tar.gz. The device capture configurations are
 * migrated in place. This means that during migration the Migrator may be
 * rewriting the files in the tempSolutionDirectory.
 * 
 */
public class CaptureMigrator implements Migrator {

	/**
	 * Created once per migrator and used for every read and write in this class.
	 */
	private CaptureJAXBUtils jaxbUtils;

	public CaptureMigrator() {
		jaxbUtils = new CaptureJAXBUtils();
	}

	@Override
	public void migrate(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		// Versions earlier than this one are migrated; any other version passes through with no
		// file touched.
		TSVersion ts3001 = new TSVersion(3, 0, 0, 1);
		if (version.isBefore(ts3001)) {
			migrateFromBefore3001(artifactDirectory, version);
		}
	}

	public void migrateFromBefore3001(File artifactDirectory, TSVersion version)
			throws TsarImportException {

		List<File> xmlFiles = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);

		try {
			for (File file : xmlFiles) {
				migrateCapturePoliciesFromFileFrom3001(file);
			}

		} catch (Exception e) {
			// Files rewritten before the failure stay rewritten, and the original error is kept as
			// the cause.
			throw new TsarImportException(RFIDICMessages.getMessage(97033).getIdAndMessage(), e);
		}
	}

	private void migrateCapturePoliciesFromFileFrom3001(File file) throws DatabindingException, IOException,
			TSFileException {
		Object policiesObject = jaxbUtils.getPoliciesObject(file);

		// A bare parsing-policies file is always written back, a DataCapturePolicies file only
		// when it holds parsing policies, and any other root object leaves the file untouched.
		if (policiesObject instanceof ParsingPoliciesType) {
			migrateParsingPoliciesFrom3001((ParsingPoliciesType)policiesObject, file);
		}
		else if (policiesObject instanceof DataCapturePolicies) {
			ParsingPoliciesType pp = ((DataCapturePolicies)policiesObject).getParsingPolicies();

			if (pp != null) {
				migrateParsingPoliciesFrom3001(pp);
				jaxbUtils.marshall((DataCapturePolicies)policiesObject, file);
			}
		}
	}

	private void migrateParsingPoliciesFrom3001(ParsingPoliciesType ppt, File file)
			throws IOException, DatabindingException {
		migrateParsingPoliciesFrom3001(ppt);

		jaxbUtils.marshall(ppt, file);
	}

	private void migrateParsingPoliciesFrom3001(ParsingPoliciesType ppt) {
		for (ParsingPolicyType pptt : ppt.getParsingPolicy())	{
			if (pptt.getId().equals("domParsingPolicy") || pptt.getId().equals("streamParsingPolicy")) {
                migrateParsingPoliciesFrom3001(pptt.getSchemas());
            }
		}
	}

	private void migrateParsingPoliciesFrom3001(SchemasType schemasType) {
		if (schemasType == null) {
			return;
		}

		// Example: schemas/EPCglobal-epcis-1_0.xsd becomes EPCglobal-epcis-1_0.xsd, while URLs
		// without this prefix are kept as they are.
		final String JNDI_SCHEMA_DIR = "schemas/";

		List<SchemaType> schemasList = schemasType.getSchema();
		for (SchemaType schema : schemasList) {
			if (schema.getUrl().startsWith(JNDI_SCHEMA_DIR)) {
				schema.setUrl(schema.getUrl().substring(JNDI_SCHEMA_DIR.length()));
			}
		}

		// A lone EPCIS schema also needs the EPCIS query schema, appended after it
		if (schemasList.size() == 1) {
			// This check runs after the prefix is stripped above, so a lone
			// schemas/EPCglobal-epcis-1_0.xsd also qualifies.
			SchemaType st = schemasList.get(0);
			if (st.getUrl().equals("EPCglobal-epcis-1_0.xsd")) {
				SchemaType newSt = new SchemaType();
				newSt.setUrl("EPCglobal-epcis-query-1_0.xsd");
				schemasType.getSchema().add(newSt);
			}
		}
	}
}

/*
 * Keeps point-query service-policy XML files in a point_queries folder under the TS content
 * directory and moves them between that folder and deployment artifact directories. Export copies
 * the folder out, and replace import clears it and copies the artifact in. Add import unmarshals
 * each incoming XML file, strips policies with matching ids from the files already stored,
 * rewrites those files, and then copies the incoming file in. One lazily built JAXB databinding
 * context serves every read and write.
 */
package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.engine.configure.policy.beans.ObjectFactory;
import com.ibm.ts.engine.configure.policy.beans.ServicePoliciesType;
import com.ibm.ts.engine.configure.policy.beans.ServicePolicyType;
import com.ibm.ts.utils.exceptions.TSFileException;
import com.ibm.ts.utils.file.FileUtils;
import com.ibm.ts.xml.databinding.DatabindingException;
import com.ibm.ts.xml.databinding.IDatabindingContext;
import com.ibm.ts.xml.databinding.impl.JAXBDatabindingContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PointQueriesPlugin implements IDeploymentPlugin  {

	/**
	 * Built on first use by getDataBindingContext and then reused for every unmarshal and marshal
	 * in this instance.
	 */
	private IDatabindingContext jaxbContext = null;
	private ObjectFactory objectFactory = new ObjectFactory();
	private final File pointQueriesDir = new File(RFIDICConfig.getTSContentDir(), "point_queries");

	/**
	 * Creating the folder up front means export, listFiles and the copies below work on an
	 * existing directory.
	 */
	public PointQueriesPlugin() {
		if (!pointQueriesDir.exists())
			pointQueriesDir.mkdirs();
	}
	
	@Override
	public void export(File artifactDirectory) throws TsarExportException {
		// An absent or empty folder exports nothing, and the artifact directory is left untouched.
		if (pointQueriesDir.exists() && !FileUtils.isEmptyDirectory(pointQueriesDir))
		try {
			FileUtils.copyDirectory(pointQueriesDir, artifactDirectory);
		} catch (TSFileException e) {
			String msg = RFIDICMessages.getMessage(97031, artifactDirectory.getName()).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

	@Override
	public void importAdd(File artifactDirectory, TSVersion version) throws TsarImportException {
		addServicePoliciesFromDirectory(artifactDirectory);
	}

	@Override
	public void importReplace(File artifactDirectory, TSVersion version) throws TsarImportException {
		// Clearing first means stored files that are not in the artifact do not survive the
		// replace.
		deleteAllPolicies();
		copyServicePoliciesFromDirectory(artifactDirectory);
	}

	@Override
	public void validate(File artifactDirectory, TSVersion version) throws TsarImportException {
		DeployHelpers.validateXMLWellFormed(artifactDirectory);
	}

	private void deleteAllPolicies()
	{
	    FileUtils.deleteDirectoryContents(pointQueriesDir);
	}

	private void addServicePoliciesFromDirectory(File artifactDirectory) throws TsarImportException
	{
	    List<File> xmlFiles = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);
	    // A failure on any file stops the remaining files and is reported as message 97073, while
	    // files handled before it stay applied.
	    try
	    {
	        for (File file : xmlFiles)
	            addServicePoliciesFromFile(file);
	    }
	    catch (Exception e)
	    {
	    	String msg = RFIDICMessages.getMessage(97073).getIdAndMessage();
	    	throw new TsarImportException(msg, e);
	    }
	}

	private void copyServicePoliciesFromDirectory(File artifactDirectory) throws TsarImportException
	{
	    try
	    {
	        FileUtils.copyDirectory(artifactDirectory, pointQueriesDir);
	    }
	    catch (TSFileException e)
	    {
	    	String msg = RFIDICMessages.getMessage(97033).getIdAndMessage();
	    	throw new TsarImportException(msg, e);
	    }
	}

	private void addServicePoliciesFromFile(File file) throws DatabindingException, IOException, TSFileException
	{	
	   
	   Object policiesObject = getPoliciesObject(file);
	   File sysFile = new File(pointQueriesDir, file.getName());

	   // The stored file with the same name is removed before the scan, so its old policies are
	   // replaced wholesale rather than pruned, and the incoming copy takes its place at the end.
	   if (sysFile.exists())
		   FileUtils.deleteFile( sysFile );
		   
	   // Only a ServicePoliciesType root triggers id pruning, but a file with any other root is
	   // still copied in unchanged.
	   if (policiesObject instanceof ServicePoliciesType)
		   removeExistingServicePolicies((ServicePoliciesType)policiesObject);
       FileUtils.copyFileToDir(file, pointQueriesDir);
	}

	private Object getPoliciesObject(File file) throws DatabindingException, IOException
	{
	   	try (FileReader fr = new FileReader(file)) {
	   		return getDataBindingContext().unmarshall(fr);
	   	}
	}

	private IDatabindingContext getDataBindingContext() throws DatabindingException, FileNotFoundException
	{
		if (jaxbContext == null)
		{	
	      	Set<String> beanPaths = new HashSet<String>();
	      	beanPaths.add("com.ibm.ts.engine.configure.policy.beans");
	      	Map<String,Object> properties = new HashMap<String,Object>();
	      	// Marshalled output is indented, and the schema location property is written into each
	      	// rewritten file.
	      	properties.put("jaxb.formatted.output", true);
	      	properties.put("jaxb.schemaLocation", "http://www.vendor.example/ts/engine/policies http://www.vendor.example/ts/engine/policies/engine-policies.xsd"); 
	      	jaxbContext = new JAXBDatabindingContext();
	       	jaxbContext.init(beanPaths, properties);
		}
		return jaxbContext;
	}

	private void removeExistingServicePolicies(ServicePoliciesType comingServicePoliciesObject) throws IOException, DatabindingException
	{
	   File[] files = pointQueriesDir.listFiles();
	   for (int i=0; i<files.length; i++)
		   removeExistingServicePolicies(comingServicePoliciesObject,files[i]);
	}
	   
	/**
	 * Every stored file whose root is a ServicePoliciesType is marshalled back through the object
	 * factory wrapper, even when no id matched.
	 */
	private void removeExistingServicePolicies(ServicePoliciesType comingServicePoliciesObject, File file) throws IOException, DatabindingException
	{
		Object policiesObject = getPoliciesObject(file);
		if (policiesObject instanceof ServicePoliciesType)
		{
			ServicePoliciesType spObject = (ServicePoliciesType)policiesObject;
			removeServicePolicies(comingServicePoliciesObject, spObject);
	    	try (FileOutputStream out = new FileOutputStream(file)) {
	    		getDataBindingContext().marshall(objectFactory.createServicePolicies(spObject), out);
	    	}
		}
	}

	/**
	 * The first argument holds the incoming policies and the second the stored ones; only the
	 * stored list is changed. For example, incoming ids X and Y against a stored file holding X
	 * and Z leave that file with only Z, and the incoming file later brings X and Y back.
	 */
	private void removeServicePolicies(ServicePoliciesType spObject, ServicePoliciesType existingSpObject)
	{
		if (spObject == null || existingSpObject == null) return;
		List<ServicePolicyType> SPs = spObject.getServicePolicy();
		List<ServicePolicyType> existSPs = existingSpObject.getServicePolicy();
		for (ServicePolicyType sp : SPs)
		{
			for (ServicePolicyType existSP : existSPs)
			{
				if (existSP.getId().equals(sp.getId()))
				{
					// The break right after remove stops at the first match, so iteration never
					// continues over the list just changed, and a second stored entry with the
					// same id is kept.
					existSPs.remove(existSP);
					break;
				}
			}
		}
	}
}

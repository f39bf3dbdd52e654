package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TSDeployJAXBException;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.deployment.migration.TSEventQueriesMigrator;
import com.ibm.ts.tsquery.manager.TSQueryDescriptorEngineWrapper;
import com.ibm.ts.tsquery.manager.TSQueryEngineWrapper;
import com.ibm.ts.tsquery.manager.TSQueryManagerPortDelegate;
import com.ibm.ts.xml.epcis.query.ArrayOfString;
import com.ibm.ts.xml.epcis.query.QueryParam;
import com.ibm.ts.xml.epcis.tsquery.TSEventQueries;
import com.ibm.ts.xml.epcis.tsquery.TSEventQuery;

import epcglobal.epcisquery.v1.ImplementationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBElement;

/**
 * Import and export of TSEventQueries.
 */

public class TSEventQueriesPlugin implements IDeploymentPlugin
{
	private static final String EVENT_QUERY_FILE_NAME = "TSEventQueries.xml";

	//Package names of the JAXB packages, the tsquery package ahead of the query package.
	private static final String JAXB_EVENT_QUERY_PACKAGE = "com.ibm.ts.xml.epcis.tsquery:com.ibm.ts.xml.epcis.query";

	private TSEventQueriesMigrator tsEventQueriesMigrator = new TSEventQueriesMigrator();

	/**
	 * Constructor
	 * @throws ImplementationException 
	 */
	public TSEventQueriesPlugin() throws ImplementationException
	{
		super();
	}

	public void export(File artifactDirectory) throws TsarExportException
	{
		assert artifactDirectory.exists();

		File file = new File(artifactDirectory, EVENT_QUERY_FILE_NAME);
		exportQueries(file);
	}

	public void importAdd(File artifactDirectory, TSVersion oldTsVersion)
			throws TsarImportException
	{
		// Migration runs on the artifact directory before parsing, so the unmarshalled queries are
		// already in the current format.
		tsEventQueriesMigrator.migrate(artifactDirectory, oldTsVersion);

		TSEventQueries queries = getInputQueriesFrom(artifactDirectory);
		if (queries == null)
		{
			//there is no query to import
			return;
		}
		// Add mode deletes only stored queries whose names match imported ones, then saves the
		// imported ones; unrelated stored queries stay.
		deleteExistingQueriesFromDatasource(queries);
		importQueriesToDatasource(queries);
	}

	public void importReplace(File artifactDirectory, TSVersion oldTsVersion)
			throws TsarImportException
	{
		tsEventQueriesMigrator.migrate(artifactDirectory, oldTsVersion);

		TSEventQueries queries = getInputQueriesFrom(artifactDirectory);
		if (queries == null)
		{
			//there is no query to import
			return;
		}
		// Replace mode removes every stored query before saving, so a failure while saving leaves
		// the datastore with only part of the import.
		deleteAllQueriesFromDatasource();
		importQueriesToDatasource(queries);
	}

	public void validate(File artifactDirectory, TSVersion oldTsVersion) throws TsarImportException
	{
		// Checks the whole artifact directory, unlike the other plugins, which check a single
		// file.
		DeployHelpers.validateXMLWellFormed(artifactDirectory);
	}

	private TSEventQueries getInputQueriesFrom(File directory) throws TsarImportException
	{
		try
		{
			File inFile = getInputFile(directory);
			// A null file means the directory has no event query file; the callers then skip the
			// import entirely.
			if (inFile == null)
			{
				//there is no query file
				return null;
			}
			JAXBElement<TSEventQueries> jaxbQueries = DeployHelpers.unmarshal(
					JAXB_EVENT_QUERY_PACKAGE, inFile);
			return jaxbQueries.getValue();

		}
		catch (TSDeployJAXBException e)
		{
			String msg = RFIDICMessages.getMessage(97051, directory).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	private void importQueriesToDatasource(TSEventQueries queries) throws TsarImportException
	{
		try
		{
			//store the queries
			List<TSEventQuery> queryList = queries.getTSEventQuery();
			for (TSEventQuery query : queryList)
			{
				TSQueryEngineWrapper epcisQuery = new TSQueryEngineWrapper();
				epcisQuery.setTSEventQuery(query);

				//Convert from array of String format to expected String or String[] format
				for (QueryParam qp : query.getPoll().getParams().getParam())
				{
					// Parameters are exported as ArrayOfString; the query engine expects a single
					// String for one value and a String[] for several.
					if (qp.getValue() instanceof ArrayOfString)
					{
						ArrayOfString aos = (ArrayOfString) qp.getValue();
						String[] strArray = aos.getString().toArray(new String[0]);
						// An ArrayOfString with no strings is left as it is.
						if (strArray.length == 1)
						{
							//Convert from single value in an array format
							// to a single value
							qp.setValue(strArray[0]);
						}
						else if (strArray.length > 1)
						{
							//Convert from multiple value in an array format
							// to a multiple value
							qp.setValue(strArray);
						}
					}
				}

				// Each query is saved one by one; a DatabaseException stops the loop, and queries
				// already saved stay stored.
				TSQueryManagerPortDelegate.save(epcisQuery);
			}
		}
		catch (DatabaseException e)
		{
			String msg = RFIDICMessages.getMessage(97047).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	private void deleteExistingQueriesFromDatasource(TSEventQueries queries)
			throws TsarImportException
	{
		try
		{
			List<TSEventQuery> queryList = queries.getTSEventQuery();

			//Query ids currently in the datastore.
			List<Integer> queriesToDelete = getQueryIdsToDelete(queryList);

			//if the query from import alread exits int the datastore
			//delete it
			TSQueryManagerPortDelegate.delete(queriesToDelete);

		}
		catch (DatabaseException e)
		{
			String msg = RFIDICMessages.getMessage(97084).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	private List<Integer> getQueryIdsToDelete(List<TSEventQuery> queryList)
			throws TsarImportException
	{
		try
		{
			List<Integer> queryIdsToDelete = new ArrayList<Integer>();
			List<TSQueryDescriptorEngineWrapper> queryDescriptors = TSQueryManagerPortDelegate.getAllQueryDescriptors();

			for (TSEventQuery query : queryList)
			{
				for (TSQueryDescriptorEngineWrapper queryDesc : queryDescriptors)
				{
					//if the query's own name is same, its existing and need to delete.
					if (Objects.equals(query.getName(), queryDesc.getName()))
						queryIdsToDelete.add(queryDesc.getId());
				}
			}

			return queryIdsToDelete;
		}
		catch (DatabaseException e)
		{
			String msg = RFIDICMessages.getMessage(97046).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}

	}

	private void deleteAllQueriesFromDatasource() throws TsarImportException
	{
		try
		{
			TSQueryManagerPortDelegate.deleteAllQueries();
		}
		catch (DatabaseException e)
		{
			String msg = RFIDICMessages.getMessage(97084).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	private File getInputFile(File artifactDirectory)
	{
		List<File> files = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);

		//The file has to be the event query file
		for (File file : files)
		{
			if (file.getName().equals(EVENT_QUERY_FILE_NAME))
				return file;
		}
		return null;
	}

	/**
	 * Export the database queries
	 * 
	 * @param outputFile
	 * @throws TsarExportException
	 */
	private void exportQueries(File outputFile) throws TsarExportException
	{
		try
		{
			List<TSQueryEngineWrapper> queries = getEPCISQueries();
			// With no stored queries no file is written, so a later import finds no input and does
			// nothing.
			if (queries.size() == 0)
				//Nothing to export, so just return
				return;

			JAXBElement<TSEventQueries> eventQueriesJaxb = getJAXBTSEventQueries(queries);

			DeployHelpers.marshal(eventQueriesJaxb, JAXB_EVENT_QUERY_PACKAGE, outputFile);
		}
		catch (TSDeployJAXBException e)
		{
			String msg = RFIDICMessages.getMessage(97052, outputFile).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

	private JAXBElement<TSEventQueries> getJAXBTSEventQueries(List<TSQueryEngineWrapper> queries)
			throws TsarExportException
	{
		com.ibm.ts.xml.epcis.tsquery.ObjectFactory factory = new com.ibm.ts.xml.epcis.tsquery.ObjectFactory();
		TSEventQueries evtqType = factory.createTSEventQueries();
		for (TSQueryEngineWrapper query : queries)
		{
			evtqType.getTSEventQuery().add(query.getTSEventQuery());
		}
		JAXBElement<TSEventQueries> element = factory.createTSEventQueries(evtqType);

		return element;

	}

	private List<TSQueryEngineWrapper> getEPCISQueries() throws TsarExportException
	{
		try
		{
			List<TSQueryEngineWrapper> epcisQueries = TSQueryManagerPortDelegate.getAllQueries();

			com.ibm.ts.xml.epcis.query.ObjectFactory factory = new com.ibm.ts.xml.epcis.query.ObjectFactory();
			//Convert from single value OR multiple value format to array of String report according to epcis,
			for (TSQueryEngineWrapper query : epcisQueries)
			{
				List<QueryParam> queryParams = query.getParameters();
				for (QueryParam qp : queryParams)
				{
					//Convert to array of String format
					ArrayOfString as = factory.createArrayOfString();

					if (qp.getValue() instanceof String)
					{
						//Convert from single value format
						as.getString().add((String) qp.getValue());
					}
					else if (qp.getValue() instanceof String[])
					{
						//Convert from multiple value format
						for (String element : (String[]) qp.getValue())
						{
							as.getString().add(element);
						}
					}

					// Values are replaced in place on the wrapper objects; a value that is neither
					// String nor String[] becomes an empty ArrayOfString.
					qp.setValue(as);
				}
			}
			return epcisQueries;
		}
		catch (DatabaseException e)
		{
			String msg = RFIDICMessages.getMessage(97043).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

}

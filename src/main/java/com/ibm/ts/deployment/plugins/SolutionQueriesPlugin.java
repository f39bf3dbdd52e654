package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.server.queries.QueriesDocument;
import com.ibm.rfidic.utils.server.queries.QueryDocument.Query;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.deployment.migration.SolutionQueriesMigrator;
import com.ibm.ts.utils.exceptions.TSFileException;
import com.ibm.ts.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handle the import and export of SolutionQueries.xml
 */
public class SolutionQueriesPlugin implements IDeploymentPlugin
{
	private SolutionQueriesMigrator solutionQueriesMigrator = new SolutionQueriesMigrator();

	/**
	 * File name used both in the system queries directory and in the deployment artifact
	 * directory, so export and import look for the same name.
	 */
	private static final String solQriesFileName = "SolutionQueries.xml";
	/**
	 * Constructor
	 */
	public SolutionQueriesPlugin()
	{
		super();
	}

	public void export(File artifactDirectory) throws TsarExportException
	{
		//Add the SolutionQueries.xml from user directory if it exists
		File solQriesFile = new File(RFIDICConfig.getTSSolutionQueriesDir(), solQriesFileName);
		// A missing system file is not an error; the artifact then simply carries no solution
		// queries.
		if(solQriesFile.exists())
		{
			try
			{
				//copy file in user directory to the deployment artifact directory
				FileUtils.copyFileToDir(solQriesFile, artifactDirectory);
			}
			catch (TSFileException e)
			{
				String msg = RFIDICMessages.getMessage(97031, artifactDirectory.getName()).getIdAndMessage();
				throw new TsarExportException(msg, e);
			}
		}
	}

	public void importAdd(File artifactDirectory, TSVersion oldTsVersion)
			throws TsarImportException
	{
		//Compared newSolQriesfile and currentSolQriesfile then new queries into current solutions queries file
		File newSolQriesFile = new File(artifactDirectory, solQriesFileName);

		// When the artifact holds no solution queries file, importAdd leaves the system file
		// untouched.
		if(!newSolQriesFile.exists())
			return;

		//Migrate the update solutionQueries
		solutionQueriesMigrator.migrate(newSolQriesFile, oldTsVersion);

		//copy file in deployment artifact directory to the Sol Query Artifact directory in user directory
		File sysSolQriesDir = RFIDICConfig.getTSSolutionQueriesDir();
		File sysSolQriesFile = new File(sysSolQriesDir, solQriesFileName);

		QueriesDocument sysSolQriesDoc = null;
		QueriesDocument newSolQriesDoc = null;
		try
		{
			// Only when the system file already exists are the two documents parsed and merged;
			// otherwise the imported file becomes the system file as is.
			if(!sysSolQriesFile.exists())
			{
				//There is no query file in syetem, just copy it
				FileUtils.copyFileToDir(newSolQriesFile, sysSolQriesDir);
			}
			else
			{
			// parse the imported and existing SolutionQueries.xml files into OXM objects
				sysSolQriesDoc = QueriesDocument.Factory.parse(sysSolQriesFile);
				// The system file is parsed first, so a null sysSolQriesDoc in the catch block
				// means the system file failed to parse and names it in the message.
				newSolQriesDoc = QueriesDocument.Factory.parse(newSolQriesFile);

				//Combime the the exsiting and imported file
				addQueries(newSolQriesDoc, sysSolQriesDoc);

				//saving the result
				sysSolQriesDoc.save(sysSolQriesFile);
			}
		}
		catch (Exception e)
		{
			String filename = null;
			if(sysSolQriesDoc == null)
				filename = sysSolQriesFile.getName();
			else
				filename = newSolQriesFile.getName();

			String msg = RFIDICMessages.getMessage(97012, filename).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	public void importReplace(File artifactDirectory, TSVersion oldTsVersion) throws TsarImportException
	{
		File directory = null;
		File newSolQriesFile = new File(artifactDirectory, solQriesFileName);
		// As in importAdd, when the artifact holds no solution queries file the system file is
		// left untouched.
		if(!newSolQriesFile.exists())
			return;

		//Migrate the update solutionQueries
		solutionQueriesMigrator.migrate(newSolQriesFile, oldTsVersion);
		
		try
		{
			// Assigned inside the try so the catch block can name the target directory in its
			// message.
			directory = RFIDICConfig.getTSSolutionQueriesDir();
			FileUtils.copyFileToDir(newSolQriesFile, RFIDICConfig.getTSSolutionQueriesDir());
		}
		catch (TSFileException e)
		{
			String msg = RFIDICMessages.getMessage(97031, directory.getName()).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	public void validate(File artifactDirectory, TSVersion oldTsVersion) throws TsarImportException
	{
		File solQriesXmlFile = new File(artifactDirectory, solQriesFileName);

		if (!solQriesXmlFile.exists())
			return;

		try
		{
			DeployHelpers.createXMLDocument(solQriesXmlFile);
		}
		catch (Exception e)
		{
			String msg = RFIDICMessages.getMessage(97012, solQriesFileName).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	/**
	 * Add queries from source to target solutions query file
	 * If a query exists in both documents, the source document version will be used
	 * @param sourceSolQriesDoc
	 * @param targetSolQriesDoc
	 */
	private void addQueries(QueriesDocument sourceSolQriesDoc, QueriesDocument targetSolQriesDoc)
	{
		// Queries are matched by name only; the whole source query replaces the target one, with
		// no field-level merge.
		Query[] sourceQueries = sourceSolQriesDoc.getQueries().getQueryArray();
		Query[] targetQueries = targetSolQriesDoc.getQueries().getQueryArray();

		//Build a new query array
		//populate with all existing queries, replacing with source if exists, maintaining order
		List<Query> outQueries = replaceExistingQueries(sourceQueries, targetQueries);
		
		//Add all new queries to the end
		List<Query> newQueries = getNewQueries(sourceQueries, targetQueries);
		// Result order: every existing target query in its original position, then source-only
		// queries in source order. Example: target [A,B], source [B',C] gives [A,B',C].
		outQueries.addAll(newQueries);
		
		//rewrite the target solution query list
		Query[] outArray = outQueries.toArray(new Query[outQueries.size()]);
		// The merged array is only written to disk by the caller's save.
		targetSolQriesDoc.getQueries().setQueryArray(outArray);
	}

	/**
	 * Replace existing queries with those found in the source array, if found.
	 * Leaves all other queries in the list unaffected
	 * @param sourceQueries
	 * @param targetQueries
	 * @return
	 */
	private List<Query> replaceExistingQueries(Query[] sourceQueries, Query[] targetQueries)
	{
		List<Query> outQueries = new ArrayList<Query>();
		
		//For each target query 
		for (Query targetQuery : targetQueries)
		{
			//See if their is a matching source query
			Query sourceQuery = findQuery(targetQuery.getName(), sourceQueries);
			
			//anf if so, use it, if not, use target
			if(sourceQuery != null)
			{
				// The source query takes the target's place, so a renamed query in the source
				// appears as a new query rather than replacing the old one.
				outQueries.add(sourceQuery);
			}
			else
			{
				outQueries.add(targetQuery);
			}
		}
		
		return outQueries;
	}

	/**
	 * Find all source queries that do not have a target match
	 * @param sourceQueries
	 * @param targetQueries
	 * @return
	 */
	private List<Query> getNewQueries(Query[] sourceQueries, Query[] targetQueries)
	{
		List<Query> outQueries = new ArrayList<Query>();
		
		//For each source query 
		for (Query sourceQuery : sourceQueries)
		{
			Query targetQuery = findQuery(sourceQuery.getName(), targetQueries);
	
			//insert if there is no matching target
			if(targetQuery == null)
			{
				outQueries.add(sourceQuery);
			}
		}

		return outQueries;		
	}

	/**
	 * Find a matching queries by query name
	 * @param name
	 * @param queries
	 * @return
	 */
	private Query findQuery(String name, Query[] queries)
	{
		for (Query query : queries)
		{
			// Returns the first match; when names repeat, later entries with the same name are
			// never matched. A query without a name would throw here.
			if(query.getName().equals(name))
			{
				return query;
			}
		}

		return null;
	}
}

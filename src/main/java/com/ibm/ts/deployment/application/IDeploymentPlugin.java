/*
 * Contract for a plugin that validates and imports artifacts from an unpacked archive directory,
 * by adding or replacing, and writes its own artifacts into a directory for export.
 */
package com.ibm.ts.deployment.application;

import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;

public interface IDeploymentPlugin {

	public void validate(
					File artifactDir, TSVersion version) throws TsarImportException;
	
	public void importAdd(File artifactDir, TSVersion version)
	   																	throws TsarImportException;

	public void importReplace(
					File artifactDir, TSVersion version) throws TsarImportException;

	public void export(File artifactDir)
	    														throws TsarExportException;
}

/*
 * Contract for one import-time migration step, taking a File and a TSVersion, failing with
 * TsarImportException.
 */
package com.ibm.ts.deployment.migration;

import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;

public interface Migrator {

	void migrate(File artifactDirectory, TSVersion version) throws TsarImportException;
}

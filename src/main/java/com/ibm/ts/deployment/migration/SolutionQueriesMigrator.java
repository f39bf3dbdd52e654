package com.ibm.ts.deployment.migration;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;

/**
 * Class that does import-time migration of the Solution queries configuration
 * artifacts in a Solution tar.gz. Nothing is modified during migration; only
 * a warning is logged.
 * 
 */
public class SolutionQueriesMigrator implements Migrator {

	@Override
	public void migrate(File solutionQueryFile, TSVersion version) throws TsarImportException {
		if (version.isBeforeVersion3()) {

			// For solutions older than version 3 this only adds a warning, and the warning text
			// does not name the file.
			DeployHelpers.addWarning(getWarningMessage(solutionQueryFile));
		}
	}

	private String getWarningMessage(File solutionQueryFile) {
		return RFIDICMessages.getMessage(297091).getIdAndMessage();
	}
}

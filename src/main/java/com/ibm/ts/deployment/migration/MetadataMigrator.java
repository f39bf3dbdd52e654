/*
 * For versions before 3, removes the attribute definitions whose column name is Enabled, ignoring
 * case, from each Master Data metadata XML file DeployHelpers lists for the directory. Each file
 * is parsed with XMLBeans into a MetaDataEntitiesDocument, edited in place across all its master
 * data entities, and saved back over the same file. A warning is recorded through DeployHelpers
 * for each removed attribute. A parse or save failure throws TsarImportException and stops the
 * remaining files.
 */
package com.ibm.ts.deployment.migration;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.xml.metadata.AttributeDefinitionsDocument;
import com.ibm.rfidic.utils.xml.metadata.AttributeMetaDataDocument;
import com.ibm.rfidic.utils.xml.metadata.MasterDataEntity;
import com.ibm.rfidic.utils.xml.metadata.MasterDataMetaData;
import com.ibm.rfidic.utils.xml.metadata.MetaDataEntities;
import com.ibm.rfidic.utils.xml.metadata.MetaDataEntitiesDocument;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.xmlbeans.XmlException;

/**
 * Class that does import-time migration of the Master Data configuration
 * artifacts in a Solution tar.gz. The Master Data configurations are migrated
 * in place. This means that during migration the Migrator may be rewriting the
 * files in the tempSolutionDirectory.
 * 
 */
public class MetadataMigrator implements Migrator {

	@Override
	public void migrate(File artifactDirectory, TSVersion version) throws TsarImportException {
		if (version.isBeforeVersion3()) {

			List<File> files = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);
			for (File file : files) {
				// Files are handled one at a time, so a failure here leaves earlier files already
				// migrated and later ones untouched.
				migrateMetadataFileFromV2(file);
			}
		}
	}

	private void migrateMetadataFileFromV2(File metadataFile) throws TsarImportException {
		MetaDataEntitiesDocument doc = parseMetaDataFile(metadataFile);
		MetaDataEntities entities = doc.getMetaDataEntities();
		migrateMasterDataMetaDataFromV2(entities.getMasterDataMetaData(), metadataFile);
		// Saved even when nothing was removed, so each listed file of an older version is
		// rewritten.
		saveDocument(doc, metadataFile);
	}

	private MetaDataEntitiesDocument parseMetaDataFile(File metadataFile) throws TsarImportException {
		try {
			return MetaDataEntitiesDocument.Factory.parse(metadataFile);
		} catch (XmlException e) {
			throw new TsarImportException(
					RFIDICMessages.getMessage(97087, metadataFile).getIdAndMessage(), e);
		} catch (IOException e) {
			throw new TsarImportException(
					RFIDICMessages.getMessage(97087, metadataFile).getIdAndMessage(), e);
		}
	}

	private void saveDocument(MetaDataEntitiesDocument doc, File metadataFile) throws TsarImportException {
		try {
			doc.save(metadataFile);
		} catch (IOException e) {
			throw new TsarImportException(
					RFIDICMessages.getMessage(97088).getIdAndMessage(), e);
		}
	}

	private void migrateMasterDataMetaDataFromV2(MasterDataMetaData mdmd, File metadataFile) {
		// A document without master data metadata has nothing removed but is still saved by the
		// caller.
		if (mdmd != null) {
			MasterDataEntity[] masterdataMD = mdmd.getEntityArray();

			for (MasterDataEntity entity : masterdataMD) {
				AttributeDefinitionsDocument.AttributeDefinitions attrDefs = entity.getAttributeDefinitions();
				migrateAttributeDefinitionsFromV2(attrDefs, metadataFile);
			}
		}
	}

	private void migrateAttributeDefinitionsFromV2(AttributeDefinitionsDocument.AttributeDefinitions attrDefs,
			File metadataFile) {
		AttributeMetaDataDocument.AttributeMetaData[] attrMDArray = attrDefs.getAttributeMetaDataArray();
		// count is the position in the live attribute list, not in the snapshot array: it advances
		// only past kept entries, because a removal shifts the next entry into the same position.
		// Example: for A, Enabled, B, A is kept at 0, Enabled is removed at 1, and B, now at 1, is
		// kept.
		int count = 0;
		for (AttributeMetaDataDocument.AttributeMetaData attrMD : attrMDArray) {
			// if it is the "Enabled" column, remove it
			if (isEnabledAttribute(attrMD)) {
				DeployHelpers.addWarning(getWarningMessage(attrMD, metadataFile));
				attrDefs.removeAttributeMetaData(count);
			} else {
				count++;
			}
		}
	}

	private String getWarningMessage(AttributeMetaDataDocument.AttributeMetaData attrMD, File metadataFile) {
		return RFIDICMessages.getMessage(297089,
				new Object[]{attrMD.getPath(), attrMD.getColumnName(), attrMD.getTableName(),
				metadataFile.getAbsolutePath()}).getIdAndMessage();
	}

	private boolean isEnabledAttribute(AttributeMetaDataDocument.AttributeMetaData attrMD) {
		String colName = attrMD.getColumnName();
		if (colName != null)
			return colName.toLowerCase().equals("enabled");
		return false;
	}
}

package com.ibm.ts.deployment.migration;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that does import-time migration of TSEventQueries.
 * The TS query configurations are
 * migrated in place. This means that during migration the Migrator may be
 * rewriting the files in the tempSolutionDirectory.
 *
 */
public class TSEventQueriesMigrator implements Migrator {

  @Override
  public void migrate(File artifactDirectory, TSVersion version) throws TsarImportException {
    TSVersion ts3020 = new TSVersion(3,0,2,0);
    if (version.isBefore(ts3020)) {
      List<File> files = DeployHelpers.getXMLFilesInDirectory(artifactDirectory);
      for (File file : files) {
        migrateFileBefore3020(file);
      }
    }
  }

  private void migrateFileBefore3020(File file) throws TsarImportException {
    try {
      Document doc = DeployHelpers.createXMLDocument(file);
      doc = migrateDocBefore3020(doc);
      // Every listed file is written back, even when it held no TSEventQuery to change.
      DeployHelpers.writeXMLDocumentToFile(doc, file);
    } catch (Exception e) {
      throw new TsarImportException(
          RFIDICMessages.getMessage(97093).getIdAndMessage(), e);
    }
  }

  private Document migrateDocBefore3020(Document doc) {
      // For each TSEventQuery, the poll query name is moved into a new <name>
      // element and the poll query name is replaced with the default name.
      NodeList tsQueries = doc.getElementsByTagName("TSEventQuery");
      for (int i = 0; i < tsQueries.getLength(); i++) {
          Node node = tsQueries.item(i);
          if (node != null && node instanceof Element) {
              migrateTSEventQuery((Element)node);
          }
      }

      return doc;
  }


  private void migrateTSEventQuery(Element tsQuery) {
      String queryName = getTSQueryPollName(tsQuery);
      if (queryName != null) {
          // Skipping queries already set to the default means a second pass over migrated output
          // adds no second name element. Example: queryName MyQuery yields name MyQuery and
          // queryName SimpleEventQuery.
          if (!queryName.equals("SimpleEventQuery")) {
              DeployHelpers.addXMLSimpleElement(tsQuery, "name", queryName);
              setPollName(tsQuery, "SimpleEventQuery");
          }
      }
  }


  private String getTSQueryPollName(Element tsQuery) {
    Element pollNameNode = getPollNameNode(tsQuery);
    // An empty queryName element has no child text node, so null is returned and the query is
    // skipped.
    if (pollNameNode != null && pollNameNode.getFirstChild() != null) {
      return pollNameNode.getFirstChild().getNodeValue();
    } else {
      return null;
    }
  }

  private void setPollName(Element tsQuery, String name) {
    Node pollNameNode = getPollNameNode(tsQuery);
    if (pollNameNode != null && pollNameNode.getFirstChild() != null) {
      pollNameNode.getFirstChild().setNodeValue(name);
    }
  }

  private Element getPollNameNode(Element tsQuery) {
    Element poll = DeployHelpers.getFirstElement(tsQuery, "poll");
    if (poll != null) {
      return DeployHelpers.getFirstElement(poll, "queryName");
    } else {
      return null;
    }
  }
}

package com.ibm.rfidic.metadata.deploy;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.utils.xml.metadata.MetaDataEntitiesDocument;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlException;

/**
 * Stand-in for the server's metadata deployer. It checks that every file of the metadata folder
 * is a metadata document; it loads nothing into a server.
 */
public class Deploy {

    public Deploy(boolean add, boolean replace) {
    }

    /** The name and content of each XML file in the installation's metadata folder. */
    public static Map<String, String> serverInit() {
        Map<String, String> contents = new LinkedHashMap<String, String>();
        File[] files = RFIDICConfig.getTSMetadataDir().listFiles();
        if (files != null)
            for (File file : files)
                if (file.getName().toLowerCase().endsWith(".xml"))
                    try {
                        contents.put(file.getName(), Files.readString(file.toPath()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
        return contents;
    }

    public void deployMetaData(Map<String, String> contents) throws XmlException {
        for (Map.Entry<String, String> content : contents.entrySet()) {
            try {
                MetaDataEntitiesDocument.Factory.parse(content.getValue());
            } catch (XmlException e) {
                throw new XmlException("Metadata file " + content.getKey() + " is not metadata", e);
            }
        }
    }
}

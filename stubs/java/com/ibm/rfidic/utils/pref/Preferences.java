package com.ibm.rfidic.utils.pref;

import com.ibm.rfidic.utils.wpc.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the server's user preferences: the Preference elements of a Preferences.xml file
 * (none when the file does not exist yet), written back with savePreferencesToFile.
 */
public class Preferences {

    private final String path;
    private final List<Element> preferences = new ArrayList<Element>();

    private Preferences(String path) throws Exception {
        this.path = path;
        if (new File(path).exists()) {
            NodeList found = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                    .getElementsByTagName("Preference");
            for (int i = 0; i < found.getLength(); i++)
                preferences.add((Element) found.item(i));
        }
    }

    public static Preferences getOrCreateInstanceFor(String user, String path) throws Exception {
        return new Preferences(path);
    }

    public void savePreferencesToFile() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Preferences");
        doc.appendChild(root);
        for (Node preference : preferences)
            root.appendChild(doc.importNode(preference, true));
        try (FileWriter writer = new FileWriter(path)) {
            XMLUtils.write(doc, writer);
        }
    }
}

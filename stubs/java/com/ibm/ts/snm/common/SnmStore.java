package com.ibm.ts.snm.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.utils.XMLUtils;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the SNM store that the SNM managers share: items (resources, rules, policies) kept
 * by name, one file each under RFIDIC_HOME/snm/&lt;kind&gt;, each holding the item's XML whole.
 * An item is an element of a document such as &lt;rules&gt;&lt;rule&gt;&lt;rule_name&gt;r1&lt;/rule_name&gt;...
 */
public class SnmStore {

    /** The name and the XML of each item element of a document. */
    public static List<String[]> items(String xml, String itemTag, String nameTag) throws ImplementationException {
        try {
            // Items are the root's own children and the name is the item's own child: an item
            // may hold elements of the same tags deeper down.
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getChildNodes();
            List<String[]> items = new ArrayList<String[]>();
            for (int i = 0; i < elements.getLength(); i++) {
                if (!itemTag.equals(elements.item(i).getNodeName()))
                    continue;
                Element item = (Element) elements.item(i);
                Node nameNode = item.getFirstChild();
                while (!nameTag.equals(nameNode.getNodeName()))
                    nameNode = nameNode.getNextSibling();
                String name = nameNode.getTextContent().trim();
                items.add(new String[] {name, XMLUtils.getStringRepresentation(item)});
            }
            return items;
        } catch (Exception e) {
            throw new ImplementationException("Not a document of " + itemTag + " items", e);
        }
    }

    /** A document of the given item XMLs under the root tag. */
    public static String document(String rootTag, List<String> itemXmls) {
        return "<" + rootTag + ">" + String.join("", itemXmls) + "</" + rootTag + ">";
    }

    /** The name and the XML of each stored item of a kind. */
    public static List<String[]> load(String kind) throws ImplementationException {
        List<String[]> items = new ArrayList<String[]>();
        File[] files = folder(kind).listFiles();
        Arrays.sort(files);
        try {
            for (File file : files)
                items.add(new String[] {file.getName().substring(0, file.getName().length() - 4),
                        Files.readString(file.toPath())});
        } catch (IOException e) {
            throw new ImplementationException("Cannot read the SNM store", e);
        }
        return items;
    }

    public static void save(String kind, String name, String xml) throws ImplementationException {
        try {
            Files.writeString(new File(folder(kind), name + ".xml").toPath(), xml);
        } catch (IOException e) {
            throw new ImplementationException("Cannot store " + name, e);
        }
    }

    /** False when no item of that name is stored. */
    public static boolean delete(String kind, String name) {
        return new File(folder(kind), name + ".xml").delete();
    }

    private static File folder(String kind) {
        File folder = new File(RFIDICConfig.getRFIDIC_HOME(), "snm/" + kind);
        folder.mkdirs();
        return folder;
    }
}

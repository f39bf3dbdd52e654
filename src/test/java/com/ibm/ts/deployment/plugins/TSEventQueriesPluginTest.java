/*
 * Tests the event-queries deployment plugin two ways: through the command-line run on generated
 * tsar archives, checking the exported event-query file, and through
 * TSEventQueriesPlugin.importAdd on a plain folder, checking what
 * TSQueryManagerPortDelegate.getAllQueries holds afterwards. The queries helper builds each input
 * document from short query specs, and count tallies matches in the resulting XML.
 */
package com.ibm.ts.deployment.plugins;

import static org.junit.Assert.*;

import com.ibm.ts.deployment.DeploymentTestCase;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.tsquery.manager.TSQueryEngineWrapper;
import com.ibm.ts.tsquery.manager.TSQueryManagerPortDelegate;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class TSEventQueriesPluginTest extends DeploymentTestCase {

    private static final String FILE = "tscontent/epcis_queries/event_queries/TSEventQueries.xml";

    /** Each query is "pollName ownName|- param=v1,v2 ...". */
    private static String queries(String... queries) {
        // Specs are split on single spaces, so names and values cannot hold a space. Each spec
        // needs at least two parts and every parameter an equals sign, or the indexing throws. For
        // "Old1 - epc=urn:a,urn:b" this writes queryName Old1 and one param epc with the strings
        // urn:a and urn:b. It writes no name element because the second part is "-".
        StringBuilder xml = new StringBuilder("<t:TSEventQueries xmlns:t=\"http://www.vendor.example/ts/epcis/tsquery\""
                + " xmlns:q=\"urn:epcglobal:epcis-query:xsd:1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        for (String query : queries) {
            String[] parts = query.split(" ");
            xml.append("<TSEventQuery><poll><queryName>").append(parts[0]).append("</queryName><params>");
            for (int i = 2; i < parts.length; i++) {
                String[] param = parts[i].split("=");
                xml.append("<param><name>").append(param[0]).append("</name><value xsi:type=\"q:ArrayOfString\">");
                for (String value : param[1].split(","))
                    xml.append("<string>").append(value).append("</string>");
                xml.append("</value></param>");
            }
            // The own name follows the poll element, which the check on "</poll><name>Old1</name>"
            // in the first test depends on.
            xml.append("</params></poll>").append(parts[1].equals("-") ? "" : "<name>" + parts[1] + "</name>").append("</TSEventQuery>");
        }
        return xml.append("</t:TSEventQueries>").toString();
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so a match at the very end still counts. For
        // example, count("a<x>b<x>", "<x>") splits into "a", "b", "" and gives 2, where the
        // default limit would give 1. Pattern.quote makes the part literal rather than a regex.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void importAddTwiceOfOldTsarKeepsOneMigratedCopyAndReplaceDeletesTheRest() throws Exception {
        File old = tsar("3.0.1.0", FILE, queries("Old1 - epc=urn:a,urn:b", "Old2 - type=ObjectEvent"));
        assertEquals(output, 0, run("-importAdd", "-file", old.getPath()));
        // A second import of the same archive checks that the migrated queries are not added
        // again.
        assertEquals(output, 0, run("-importAdd", "-file", old.getPath()));

        // Whitespace between tags is dropped so the adjacency checks below hold however the export
        // is indented.
        String xml = entry(export(), FILE).replaceAll(">\\s+<", "><");
        // Both queries are expected under SimpleEventQuery, with the old poll names moved into the
        // name element.
        assertEquals(xml, 2, count(xml, "<TSEventQuery>"));
        assertEquals(xml, 2, count(xml, "<queryName>SimpleEventQuery</queryName>"));
        assertTrue(xml, xml.contains("</poll><name>Old1</name>") && xml.contains("<name>Old2</name>"));
        assertTrue(xml, xml.contains("<string>urn:a</string><string>urn:b</string>"));
        // Both params keep the array type in the export, the single-valued type included.
        assertEquals(xml, 2, count(xml, "ArrayOfString\">"));

        assertEquals(output, 0, run("-importReplace", "-file",
                tsar("3.0.2.0", FILE, queries("SimpleEventQuery Q3 type=AggregationEvent")).getPath()));
        xml = entry(export(), FILE);
        assertEquals(xml, 1, count(xml, "<TSEventQuery>"));
        assertTrue(xml, xml.contains("<name>Q3</name>"));
    }

    @Test
    public void addReplacesSameNamedQueryKeepsOthersAndStoresOneValueAsStringSeveralAsArray() throws Exception {
        TSVersion current = new TSVersion(3, 0, 2, 0);
        File dir = temp.newFolder();
        write(new File(dir, "TSEventQueries.xml"), queries("SimpleEventQuery Keep a=1", "SimpleEventQuery Q1 a=old"));
        new TSEventQueriesPlugin().importAdd(dir, current);
        // Rewriting the same file with a new Q1 checks that a second add replaces the query of
        // that name and leaves Keep first.
        write(new File(dir, "TSEventQueries.xml"), queries("SimpleEventQuery Q1 one=x two=b,c"));
        new TSEventQueriesPlugin().importAdd(dir, current);

        List<TSQueryEngineWrapper> stored = TSQueryManagerPortDelegate.getAllQueries();
        assertEquals(2, stored.size());
        assertEquals("Keep", stored.get(0).getTSEventQuery().getName());
        assertEquals("Q1", stored.get(1).getTSEventQuery().getName());
        // A single value is stored as a plain String, two or more as a String[] in their given
        // order.
        assertEquals("x", stored.get(1).getParameters().get(0).getValue());
        assertArrayEquals(new String[] {"b", "c"}, (String[]) stored.get(1).getParameters().get(1).getValue());
    }

    @Test
    public void importReadsTheEventQueryFileAndNoOtherXmlFileBesideIt() throws Exception {
        File dir = temp.newFolder();
        // Files that sort before and after the query file check that only TSEventQueries.xml is
        // read from the folder.
        write(new File(dir, "aa.xml"), "<aa>not queries</aa>");
        write(new File(dir, "TSEventQueries.xml"), queries("SimpleEventQuery Q1 a=1"));
        write(new File(dir, "zz.xml"), "<zz>not queries</zz>");
        new TSEventQueriesPlugin().importAdd(dir, new TSVersion(3, 0, 2, 0));
        assertEquals("Q1", TSQueryManagerPortDelegate.getAllQueries().get(0).getTSEventQuery().getName());
    }
}

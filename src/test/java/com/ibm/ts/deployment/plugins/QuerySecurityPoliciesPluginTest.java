/*
 * Checks that the query security policies plugin migrates 2.x policies, keys them by policy name
 * and exports one file per policy. policies builds one document from arguments made of a policy
 * name followed by its attributes, separated by single spaces.
 */
package com.ibm.ts.deployment.plugins;

import static org.junit.Assert.*;

import com.ibm.ts.deployment.DeploymentTestCase;

import java.io.File;

import org.junit.Test;

public class QuerySecurityPoliciesPluginTest extends DeploymentTestCase {

    private static final String DIR = "tscontent/epcis_queries/security_policies/";

    private static String policies(String... nameAndAttributes) {
        StringBuilder xml = new StringBuilder("<policies xmlns=\"http://www.vendor.example/rfidic/qsm/policies\">");
        for (String policy : nameAndAttributes) {
            // For example, "P3 z" splits into name P3 and one attribute z.
            String[] parts = policy.split(" ");
            xml.append("<policy name=\"").append(parts[0]).append("\"><dataDisclosure><attributes>");
            for (int i = 1; i < parts.length; i++)
                xml.append("<attribute>").append(parts[i]).append("</attribute>");
            xml.append("</attributes></dataDisclosure></policy>");
        }
        return xml.append("</policies>").toString();
    }

    @Test
    public void importsMigrated2xPoliciesExportsOneFileEachAndReplacesSameNamed() throws Exception {
        File old = tsar("2.1.0.0", DIR + "a.xml", policies("P1 epc epcEnabled xENABLED bizStep", "P2 lastenabled y"),
                DIR + "b.xml", policies("P3 z"));
        assertEquals(output, 1, run("-importAdd", "-file", old.getPath()));
        for (String attr : new String[] {"epcEnabled", "xENABLED", "lastenabled"})
            assertTrue(output, output.contains("297098: The attribute " + attr + " "));

        File out = export();
        String p1 = entry(out, DIR + "P1.xml");
        // P1 keeps epc and bizStep in their order. The two input files a.xml and b.xml come out as
        // P1.xml, P2.xml and P3.xml.
        assertTrue(p1, p1.contains("<attribute>epc</attribute><attribute>bizStep</attribute></attributes>"));
        assertFalse(p1, p1.contains("P2") || p1.contains("nabled"));
        assertTrue(entry(out, DIR + "P2.xml").contains("<attributes><attribute>y</attribute></attributes>"));
        assertNotNull(entry(out, DIR + "P3.xml"));

        // A policy with the same name, P1, replaces the stored one and its attributes.
        assertEquals(output, 0, run("-importReplace", "-file", tsar("3.0.2.0", DIR + "c.xml", policies("P1 w")).getPath()));
        assertTrue(entry(export(), DIR + "P1.xml").contains("<attributes><attribute>w</attribute></attributes>"));
    }
}

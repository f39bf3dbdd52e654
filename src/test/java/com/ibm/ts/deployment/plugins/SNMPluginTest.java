/*
 * Checks the SNM plugin's three files (resources, rules and policies) with one full command run
 * and with direct calls on an SNMPlugin. RES nests resources inside resources and puts
 * resourceName after the children in r2, and RULES and POLS mix items with and without attributes.
 * An exact string match after export therefore shows each item is written back unchanged.
 * artifacts writes only the files given, leaving out any passed as null.
 */
package com.ibm.ts.deployment.plugins;

import static org.junit.Assert.*;

import com.ibm.ts.deployment.DeploymentTestCase;

import java.io.File;

import org.junit.Test;

public class SNMPluginTest extends DeploymentTestCase {

    /**
     * r2 holds its children, with c2's resourceName, before its own resourceName, and c1 sits
     * nested inside r1.
     */
    static final String RES = "<resources><resource type=\"reader\"><resourceName>r1</resourceName>"
            + "<children><resource><resourceName>c1</resourceName></resource></children></resource>"
            + "<resource><children><resource><resourceName>c2</resourceName></resource></children>"
            + "<resourceName>r2</resourceName></resource></resources>";
    /**
     * Rules carry attributes on the item and on nested elements, and these must survive the round
     * trip.
     */
    static final String RULES = "<rules><rule id=\"1\"><rule_name>a</rule_name><if op=\"gt\">5</if></rule>"
            + "<rule><rule_name>b</rule_name></rule></rules>";
    static final String POLS = "<policies><policy on=\"1\"><policyName>p</policyName><rule>a</rule></policy>"
            + "<policy><policyName>q</policyName></policy></policies>";

    /** Each item comes back whole, nested items of the same tag staying inside theirs. */
    @Test
    public void importAddThenExportGivesEveryItemBackWhole() throws Exception {
        File in = tsar("3.0.2.0", "tscontent/snm/all_resource.xml", RES,
                "tscontent/snm/all_rules.xml", RULES, "tscontent/snm/all_policies.xml", POLS);
        assertEquals(output, 0, run("-importAdd", "-file", in.getPath()));

        File out = export();
        assertEquals(RES, entry(out, "tscontent/snm/all_resource.xml"));
        assertEquals(RULES, entry(out, "tscontent/snm/all_rules.xml"));
        assertEquals(POLS, entry(out, "tscontent/snm/all_policies.xml"));
    }

    @Test
    public void importAddReplacesStoredItemsAndImportReplaceDeletesAll() throws Exception {
        SNMPlugin plugin = new SNMPlugin();
        // The second import matches items by resourceName, rule_name and policyName: r1, b and q
        // are replaced, and r3 is new.
        plugin.importAdd(artifacts(RES, RULES, POLS), null);
        plugin.importAdd(artifacts("<resources><resource><resourceName>r3</resourceName></resource>"
                + "<resource><resourceName>r1</resourceName><new/></resource></resources>",
                "<rules><rule><rule_name>b</rule_name><new/></rule></rules>",
                "<policies><policy><policyName>q</policyName><new/></policy></policies>"), null);
        File out = temp.newFolder();
        plugin.export(out);
        // r1 is replaced in its place, r2 is kept whole and r3 is appended. RES.length() - 12 cuts
        // off the closing resources tag, which is 12 characters long.
        assertEquals("<resources><resource><resourceName>r1</resourceName><new/></resource>"
                + RES.substring(RES.indexOf("<resource><children>"), RES.length() - 12)
                + "<resource><resourceName>r3</resourceName></resource></resources>",
                read(new File(out, "all_resource.xml")));
        assertEquals(RULES.replace("<rule_name>b</rule_name>", "<rule_name>b</rule_name><new/>"),
                read(new File(out, "all_rules.xml")));
        assertEquals(POLS.replace("<policyName>q</policyName>", "<policyName>q</policyName><new/>"),
                read(new File(out, "all_policies.xml")));

        // Replace empties the store first; a kind with no items exports no file.
        plugin.importReplace(artifacts("<resources><resource><resourceName>z</resourceName></resource></resources>",
                null, null), null);
        out = temp.newFolder();
        plugin.export(out);
        assertEquals("<resources><resource><resourceName>z</resourceName></resource></resources>",
                read(new File(out, "all_resource.xml")));
        // Only the resources file is written, so the earlier rules and policies are gone.
        assertArrayEquals(new String[] {"all_resource.xml"}, out.list());
    }

    private File artifacts(String resources, String rules, String policies) throws Exception {
        File dir = temp.newFolder();
        if (resources != null)
            write(new File(dir, "all_resource.xml"), resources);
        if (rules != null)
            write(new File(dir, "all_rules.xml"), rules);
        if (policies != null)
            write(new File(dir, "all_policies.xml"), policies);
        return dir;
    }
}

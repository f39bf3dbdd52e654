/*
 * Checks the file-based plugins for metadata, capture, solution queries, point queries and user
 * preferences, both through command runs and by calling the migrators directly on a folder. MD, P,
 * entity and md build minimal metadata and policy XML. Each import test seeds files into the
 * installation's tsar folder, imports a TSAR built by tsar, then reads the result back through
 * export or from the installation. The migrator tests pass an older TSVersion to show which
 * rewrites that source version triggers.
 */
package com.ibm.ts.deployment;

import static org.junit.Assert.*;

import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.migration.CaptureMigrator;
import com.ibm.ts.deployment.migration.MetadataMigrator;

import java.io.File;

import org.junit.Test;

/** The metadata, capture, solution queries, point queries and user preferences plugins. */
public class FilePluginsTest extends DeploymentTestCase {

    /**
     * Opening of a metadata document up to MasterDataMetaData. md supplies the matching closing
     * tags.
     */
    static final String MD = "<MetaDataEntities xmlns=\"http://www.vendor.example/rfidic/metadata\"><MasterDataMetaData>";
    /**
     * Namespace attribute with a leading space, appended right after a root tag name so the root
     * carries the policies namespace.
     */
    static final String P = " xmlns=\"http://www.vendor.example/ts/engine/policies\"";

    /**
     * Each column becomes one AttributeMetaData with path /column and the same columnName, all in
     * table T. For example, entity("A", "X") gives one attribute with path /X.
     */
    static String entity(String name, String... columns) {
        StringBuilder s = new StringBuilder("<Entity name=\"" + name + "\"><AttributeDefinitions>");
        for (String c : columns)
            s.append("<AttributeMetaData path=\"/" + c + "\" columnName=\"" + c + "\" tableName=\"T\"/>");
        return s + "</AttributeDefinitions></Entity>";
    }

    static String md(String... entities) {
        return MD + String.join("", entities) + "</MasterDataMetaData></MetaDataEntities>";
    }

    @Test
    public void metadataImportAddKeepsServerFilesAndRejectsNonMetadata() throws Exception {
        // old.xml exists only on the server, and importAdd must keep it alongside the incoming
        // a.xml and b.xml.
        write(tsarDir("tscontent/metadata/old.xml"), md(entity("O", "X")));
        assertEquals(0, run("-importAdd", "-file", tsar("3.0.2.0", "tscontent/metadata/a.xml", md(entity("A", "X")),
                "tscontent/metadata/b.xml", md(entity("B", "Y"))).getPath()));
        File out = export();
        for (String f : new String[] {"old", "a", "b"})
            assertNotNull(f, entry(out, "tscontent/metadata/" + f + ".xml"));

        // A file in the metadata folder without the metadata root fails the import with exit 11
        // and message 90022.
        assertEquals(11, run("-importAdd", "-file", tsar("3.0.2.0", "tscontent/metadata/c.xml", "<other/>").getPath()));
        assertTrue(output, output.contains("90022"));
    }

    @Test
    public void metadataFromV2LosesEnabledColumnOfEveryEntity() throws Exception {
        File dir = temp.newFolder();
        File file = new File(dir, "m.xml");
        // Columns named Enabled and ENABLED must both go, whatever their case, while isEnabled
        // stays because only the whole name counts. none.xml has no entities and must not break
        // the run.
        write(file, md(entity("A", "a", "Enabled", "b"), entity("B", "ENABLED", "isEnabled")));
        write(new File(dir, "none.xml"), md());
        new MetadataMigrator().migrate(dir, new TSVersion(2, 1, 0, 0));
        String migrated = read(file);
        // The check is done on the quoted name, so isEnabled, which also contains enabled, does
        // not trip it.
        assertFalse(migrated, migrated.toLowerCase().contains("\"enabled\""));
        assertTrue(migrated.contains("/a\"") && migrated.contains("/b\"") && migrated.contains("isEnabled"));
    }

    @Test
    public void captureImportAddTakesIncomingIdsOutOfServerFiles() throws Exception {
        // The server file holds h1 and h2, and the import brings h2 again. h2 must leave the
        // server file, while h1 keeps its child content.
        write(tsarDir("tscontent/capture/h.xml"), "<handlerPolicies" + P
                + "><handlerPolicy id=\"h1\"><c>1</c></handlerPolicy><handlerPolicy id=\"h2\"/></handlerPolicies>");
        write(tsarDir("tscontent/capture/m.xml"), "<migrationPolicy" + P + " id=\"old\"/>");
        assertEquals(0, run("-importAdd", "-file", tsar("3.0.2.0",
                "tscontent/capture/new.xml", "<handlerPolicies" + P + "><handlerPolicy id=\"h2\"/></handlerPolicies>",
                "tscontent/capture/mig.xml", "<migrationPolicy" + P + " id=\"new\"/>").getPath()));
        File out = export();
        String h = entry(out, "tscontent/capture/h.xml");
        assertTrue(h, h.contains("h1") && h.contains("<c>1</c>") && !h.contains("h2"));
        assertNotNull(entry(out, "tscontent/capture/new.xml"));
        assertNotNull(entry(out, "tscontent/capture/mig.xml"));
        // m.xml held a migrationPolicy with a different id and is gone after the import brought
        // another one.
        assertNull(entry(out, "tscontent/capture/m.xml"));
    }

    @Test
    public void captureFrom3000KeepsTheRestOfACombinedFile() throws Exception {
        File dir = temp.newFolder();
        File file = new File(dir, "all.xml");
        write(file, "<DataCapturePolicies" + P + "><handlerPolicies><handlerPolicy id=\"h\"/></handlerPolicies>"
                + "<parsingPolicies><parsingPolicy id=\"domParsingPolicy\"><schemas><schema url=\"schemas/EPCglobal-epcis-1_0.xsd\"/>"
                + "</schemas></parsingPolicy></parsingPolicies><validationPolicies><validationPolicy id=\"v\"/></validationPolicies>"
                + "<migrationPolicy id=\"m\"/></DataCapturePolicies>");
        new CaptureMigrator().migrate(dir, new TSVersion(3, 0, 0, 0));
        String migrated = read(file);
        // Migration drops the schemas/ prefix and adds the query schema. The handler, validation
        // and migration policies stay in the same file.
        assertTrue(migrated, migrated.contains("url=\"EPCglobal-epcis-1_0.xsd\"")
                && migrated.contains("url=\"EPCglobal-epcis-query-1_0.xsd\""));
        for (String id : new String[] {"h", "v", "m"})
            assertTrue(migrated, migrated.contains("id=\"" + id + "\""));
    }

    @Test
    public void solutionQueriesImportAddMergesByNameAndImportReplaceWithoutFileKeepsThem() throws Exception {
        String q = "<queries xmlns=\"http://www.vendor.example/rfidic/server/queries\">";
        write(tsarDir("tscontent/solution_queries/SolutionQueries.xml"),
                q + "<query name=\"A\"/><query name=\"B\">old</query><query name=\"C\"/></queries>");
        assertEquals(1, run("-importAdd", "-file", tsar("2.1.0.0", "tscontent/solution_queries/SolutionQueries.xml",
                q + "<query name=\"D\"/><query name=\"B\">new</query></queries>").getPath()));
        assertTrue(output, output.contains("297091"));
        String merged = entry(export(), "tscontent/solution_queries/SolutionQueries.xml");
        assertTrue(merged, merged.matches("(?s).*\"A\".*\"B\">new<.*\"C\".*\"D\".*"));

        // This TSAR has a solution_queries folder but no SolutionQueries.xml, and replace leaves
        // the installed queries as they were.
        assertEquals(output, 0, run("-importReplace", "-file", tsar("3.0.2.0", "tscontent/solution_queries/notes/x", "").getPath()));
        assertEquals(merged, entry(export(), "tscontent/solution_queries/SolutionQueries.xml"));
    }

    @Test
    public void pointQueriesImportAddRewritesServerFilesInTheirNamespace() throws Exception {
        // s2 is both on the server and incoming, so it is removed from old.xml while s1 stays.
        write(tsarDir("tscontent/point_queries/old.xml"), "<servicePolicies" + P
                + "><servicePolicy id=\"s1\"/><servicePolicy id=\"s2\"/></servicePolicies>");
        assertEquals(0, run("-importAdd", "-file", tsar("3.0.2.0", "tscontent/point_queries/new.xml",
                "<servicePolicies" + P + "><servicePolicy id=\"s2\"/><servicePolicy id=\"s3\"/></servicePolicies>").getPath()));
        File out = export();
        String old = entry(out, "tscontent/point_queries/old.xml");
        assertTrue(old, old.contains("s1") && !old.contains("s2"));
        // The rewritten server file gains a schemaLocation that begins with the policies
        // namespace.
        assertTrue(old, old.contains("schemaLocation=\"http://www.vendor.example/ts/engine/policies "));
        assertNotNull(entry(out, "tscontent/point_queries/new.xml"));
    }

    @Test
    public void userPreferencesMergeByIdAndResetOnReplaceWithoutFile() throws Exception {
        write(tsarDir("tscontent/user_preferences/Preferences.xml"),
                "<Preferences><Preference id=\"a\">1</Preference><Preference id=\"b\">2</Preference></Preferences>");
        // The incoming a overrides the server value, 1 becomes 9. b stays, and the new c is
        // appended, giving the order a, b, c.
        assertEquals(0, run("-importAdd", "-file", tsar("3.0.2.0", "tscontent/user_preferences/Preferences.xml",
                "<Preferences><Preference id=\"c\">3</Preference><Preference id=\"a\">9</Preference></Preferences>").getPath()));
        String merged = entry(export(), "tscontent/user_preferences/Preferences.xml");
        assertTrue(merged, merged.matches("(?s).*\"a\">9<.*\"b\">2<.*\"c\">3<.*"));

        // A folder holding no preferences file resets the installation to the default file.
        assertEquals(0, run("-importReplace", "-file", tsar("3.0.2.0", "tscontent/user_preferences/none/x", "").getPath()));
        // The default file holds no Preference element. The trailing space in the search text
        // rules out any entry while letting the Preferences root match.
        assertFalse(read(tsarDir("tscontent/user_preferences/Preferences.xml")).contains("Preference "));
    }

    @Test
    public void malformedSolutionQueriesAndPreferencesAreRefusedAtValidation() throws Exception {
        // Both files get the same malformed content, an unclosed query, under each import mode,
        // for four runs in all.
        for (String file : new String[] {"solution_queries/SolutionQueries.xml", "user_preferences/Preferences.xml"})
            for (String mode : new String[] {"-importAdd", "-importReplace"}) {
                assertEquals(output, 11, run(mode, "-file", tsar("3.0.2.0", "tscontent/" + file, "<queries><query>").getPath()));
                // The message must name the bad file by its base name, the part after the folder.
                assertTrue(output, output.contains("97034") && output.contains("97012") && output.contains(file.split("/")[1]));
                File installed = tsarDir("tscontent/" + file);
                // The installed file may be absent, but if present it must not hold the malformed
                // text.
                assertFalse(file, installed.exists() && read(installed).contains("<query>"));
                // No failed status appears, so validation refuses the archive before anything is
                // recorded.
                assertFalse(read(tsarDir("import_status.xml")).contains("failed"));
            }
    }
}

/*
 * Drives the deployment command end to end through the run, export and tsar helpers of
 * DeploymentTestCase, each run starting a child JVM on a fresh copy of the installation, returning
 * its exit code and leaving its printed text in output. The tests build TSAR archives and run
 * export, importAdd and importReplace, with and without -verify and -isForcePromptRequired. They
 * then check the exit code, the message numbers in output, the files under the installation's tsar
 * folder and the last command recorded in import_status.xml. A refused run must leave
 * import_status.xml unchanged. A failing import leaves a backup archive in the tool's temp folder,
 * and that backup blocks later importAdd and export until an importReplace succeeds.
 */
package com.ibm.ts.deployment;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class DeployCommandTest extends DeploymentTestCase {

    /**
     * A TSAR holding this entry is imported incrementally: only the folders it lists are taken,
     * and the recorded command name gains the Incremental suffix, as
     * incrementalImportTakesOnlyTheListedFolders checks.
     */
    private static final String incrementalFile = "info/incremental_import.xml";

    /**
     * Returns import_status.xml from the last command element to the end, so the newest record
     * comes first. With no command recorded, lastIndexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private String lastCommand() throws Exception {
        String status = read(tsarDir("import_status.xml"));
        return status.substring(status.lastIndexOf("<command "));
    }

    /**
     * The pattern fixes the attribute order date, name, status and a timestamp of the form
     * yyyy-MM-ddTHH:mm:ss. name and status go into the pattern unescaped, so they must hold no
     * regex metacharacters. The (?s).* tail lets later text, such as the closing root tag, follow
     * the element.
     */
    private void assertLastCommand(String name, String status) throws Exception {
        assertTrue(lastCommand(), lastCommand().matches(
                "<command date=\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\" name=\"" + name + "\" status=\"" + status + "\"/>(?s).*"));
    }

    @Test
    public void exportWritesVersionLibrariesAndPluginArtifacts() throws Exception {
        // Files put into both library folders of the installation before export, so the test can
        // check that export copies lib and third_party_lib alike.
        write(tsarDir("lib/solution.jar"), "solution");
        write(tsarDir("third_party_lib/vendor.jar"), "vendor");

        File tsar = export();

        assertEquals("Product Name: TS Server 3.0.2.0\n", entry(tsar, "info/versionInfo.properties"));
        assertEquals("solution", entry(tsar, "lib/solution.jar"));
        assertEquals("vendor", entry(tsar, "third_party_lib/vendor.jar"));
        // The test wrote no preferences, so this entry comes from the file the installation
        // already holds.
        assertNotNull(entry(tsar, "tscontent/user_preferences/Preferences.xml"));
    }

    @Test
    public void importAddAndReplaceRecordTheirStatusAndLibraries() throws Exception {
        write(tsarDir("lib/solution.jar"), "solution");
        File tsar = export();
        // old.jar exists only in the installation and not in the TSAR, so it tells the two modes
        // apart: importAdd keeps it and importReplace removes it.
        write(tsarDir("lib/old.jar"), "old");

        assertEquals(output, 0, run("-importAdd", "-file", tsar.getPath()));
        assertLastCommand("importAdd", "succeeded");
        assertTrue(tsarDir("lib/old.jar").exists());
        assertEquals("solution", read(tsarDir("lib/solution.jar")));
        // A successful import leaves no backup archive behind in the tool's temp folder.
        assertFalse(new File(tmp, "TS_artifacts_backup.tsar").exists());

        assertEquals(output, 0, run("-importReplace", "-file", tsar.getPath()));
        assertLastCommand("importReplace", "succeeded");
        assertFalse(tsarDir("lib/old.jar").exists());
        assertTrue(tsarDir("lib/solution.jar").exists());
        assertFalse(new File(tmp, "TS_artifacts_backup.tsar").exists());
    }

    @Test
    public void newerTsarIsRefused() throws Exception {
        String status = read(tsarDir("import_status.xml"));

        // The TSAR is one fix pack newer than the installed 3.0.2.0. The run exits 11 with message
        // 97002 naming both versions, and the status file stays as it was, so nothing is recorded
        // before the version check.
        assertEquals(11, run("-importAdd", "-file", tsar("3.0.2.1").getPath()));

        assertTrue(output, output.contains("97002") && output.contains("3.0.2.1") && output.contains("3.0.2.0"));
        assertEquals(status, read(tsarDir("import_status.xml")));
    }

    @Test
    public void incrementalImportTakesOnlyTheListedFolders() throws Exception {
        // The TSAR holds files in lib, third_party_lib and user_preferences, but the folders list
        // names only lib.
        File tsar = tsar("3.0.2.0", incrementalFile, "<folders><folder name=\"lib\"/></folders>",
                "lib/new.jar", "new", "third_party_lib/other.jar", "other",
                "tscontent/user_preferences/Preferences.xml", "<Preferences><Preference id=\"p1\"/></Preferences>");

        assertEquals(output, 0, run("-importAdd", "-file", tsar.getPath()));
        assertLastCommand("importAddIncremental", "succeeded");
        assertTrue(tsarDir("lib/new.jar").exists());
        assertFalse(tsarDir("third_party_lib/other.jar").exists());
        // The installed preferences are not merged either, because user_preferences is not listed.
        assertFalse(read(tsarDir("tscontent/user_preferences/Preferences.xml")).contains("p1"));

        assertEquals(output, 0, run("-importReplace", "-file", tsar.getPath()));
        assertLastCommand("importReplaceIncremental", "succeeded");
    }

    @Test
    public void malformedXmlIsRefusedAtValidation() throws Exception {
        String status = read(tsarDir("import_status.xml"));
        // bad.xml has an unclosed root, and lib/x.jar sits in the same archive, so the refusal
        // must come before any folder is deployed.
        File tsar = tsar("3.0.2.0", "tscontent/capture/bad.xml", "<policies>", "lib/x.jar", "x");

        assertEquals(11, run("-importAdd", "-file", tsar.getPath()));

        assertTrue(output, output.contains("97012: The XML file bad.xml"));
        assertEquals(status, read(tsarDir("import_status.xml")));
        assertFalse(tsarDir("lib/x.jar").exists());
    }

    @Test
    public void failedImportKeepsItsBackupAndBlocksAddAndExportUntilReplace() throws Exception {
        File good = tsar("3.0.2.0");
        // x.xml is well-formed but is no capture policy, so it fails only after the backup has
        // been taken. Unlike the malformed case, the status becomes failed.
        File tsar = tsar("3.0.2.0", "tscontent/capture/x.xml", "<notAPolicy/>");

        assertEquals(11, run("-importAdd", "-file", tsar.getPath()));

        File backup = new File(tmp, "TS_artifacts_backup.tsar");
        assertTrue(output, output.contains("97067") && output.contains(backup.getPath()));
        assertTrue(output, output.contains("97053") && output.contains("97036") && output.contains("97033")
                && output.contains("notAPolicy"));
        assertTrue(backup.exists());
        assertLastCommand("importAdd", "failed");
        // While the backup remains, importAdd and export exit 12. importReplace is still accepted,
        // and it lifts the block.
        assertEquals(12, run("-importAdd", "-file", good.getPath()));
        assertEquals(12, run("-export", "-file", new File(temp.getRoot(), "x.tsar").getPath()));
        assertEquals(output, 0, run("-importReplace", "-file", good.getPath()));
        // export throws AssertionError on a non-zero exit, so this line proves export works again.
        export();
    }

    @Test
    public void verifyRunsTheChecksOnly() throws Exception {
        String status = read(tsarDir("import_status.xml"));
        File exported = new File(temp.getRoot(), "verified.tsar");

        // With -verify each command runs its checks but writes nothing: no TSAR file, no deployed
        // jar and no status record.
        assertEquals(0, run("-export", "-file", exported.getPath(), "-verify"));
        assertEquals(0, run("-importAdd", "-file", tsar("3.0.2.0", "lib/v.jar", "v").getPath(), "-verify"));

        assertFalse(exported.exists());
        assertFalse(tsarDir("lib/v.jar").exists());
        assertEquals(status, read(tsarDir("import_status.xml")));
    }

    @Test
    public void forcePromptIsRequiredOnlyWhenReplaceDeploysMetadata() throws Exception {
        String all = tsar("3.0.2.0").getPath();

        // Exit 15 asks for a force prompt. It appears only for an importReplace whose folders
        // include metadata: a full archive, or an incremental one listing metadata. Adding -force,
        // using importAdd, or listing only lib gives 0.
        assertEquals(15, run("-importReplace", "-file", all, "-isForcePromptRequired"));
        assertEquals(0, run("-importReplace", "-file", all, "-isForcePromptRequired", "-force"));
        assertEquals(0, run("-importAdd", "-file", all, "-isForcePromptRequired"));
        assertEquals(0, run("-importReplace", "-isForcePromptRequired", "-file",
                tsar("3.0.2.0", incrementalFile, "<folders><folder name=\"lib\"/></folders>").getPath()));
        assertEquals(15, run("-importReplace", "-isForcePromptRequired", "-file",
                tsar("3.0.2.0", incrementalFile, "<folders><folder name=\"metadata\"/></folders>").getPath()));
    }

    @Test
    public void argumentErrorsExitWithTheirCodeAndMessage() throws Exception {
        // Each bad command line exits 14 with its own message: 97011 for a missing -file, 97049
        // for a missing command, 97009 naming an unknown option, and 97014 for -file without a
        // value. A -file naming an absent archive exits 13 with 97008.
        assertEquals(14, run("-export"));
        assertTrue(output, output.contains("97011"));
        assertEquals(14, run("-file", "x.tsar"));
        assertTrue(output, output.contains("97049"));
        assertEquals(14, run("-export", "-file", "x.tsar", "-bogus"));
        assertTrue(output, output.contains("97009") && output.contains("-bogus"));
        assertEquals(14, run("-export", "-file"));
        assertTrue(output, output.contains("97014"));
        assertEquals(13, run("-importAdd", "-file", new File(temp.getRoot(), "missing.tsar").getPath()));
        assertTrue(output, output.contains("97008"));
    }

    @Test
    public void deploymentZipsAFolderIntoATsarThatImportAddReads() throws Exception {
        // The Deployment main class takes a folder and a target file. It zips the whole tree,
        // top-level files included, into a TSAR that importAdd accepts.
        File folder = temp.newFolder("artifacts");
        write(new File(folder, "info/versionInfo.properties"), "Product Name: TS Server 3.0.2.0\n");
        write(new File(folder, "lib/zipped.jar"), "zipped");
        write(new File(folder, "readme.txt"), "top");
        File tsar = new File(temp.getRoot(), "zipped.tsar");

        assertEquals(output, 0, start(com.ibm.ts.deployment.application.Deployment.class, folder.getPath(), tsar.getPath()));
        assertEquals("top", entry(tsar, "readme.txt"));
        assertEquals(output, 0, run("-importAdd", "-file", tsar.getPath()));

        assertEquals("zipped", read(tsarDir("lib/zipped.jar")));
    }
}

package com.ibm.ts.deployment;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class DeployCommandTest extends DeploymentTestCase {

    @Test
    public void exportWritesVersionLibrariesAndPluginArtifacts() throws Exception {
        write(tsarDir("lib/solution.jar"), "solution");
        write(tsarDir("third_party_lib/vendor.jar"), "vendor");

        File tsar = export();

        assertEquals("Product Name: TS Server 3.0.2.0\n", entry(tsar, "info/versionInfo.properties"));
        assertEquals("solution", entry(tsar, "lib/solution.jar"));
        assertEquals("vendor", entry(tsar, "third_party_lib/vendor.jar"));
        assertNotNull(entry(tsar, "tscontent/user_preferences/Preferences.xml"));
    }
}

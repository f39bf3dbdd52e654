/*
 * Tests how TSVersion reads a versionInfo file and how it orders versions. version writes a build
 * line before the product line, so the parser must find the product line rather than take the
 * first line.
 */
package com.ibm.ts.deployment;

import static org.junit.Assert.*;

import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TSVersionException;

import java.io.File;

import org.junit.Test;

public class TSVersionTest extends DeploymentTestCase {

    private TSVersion version(String productLine) throws Exception {
        File file = temp.newFile();
        write(file, "Build: 42\n" + productLine + "\n");
        return new TSVersion(file);
    }

    @Test
    public void productLineIsParsedIntoFourParts() throws Exception {
        // For 2.1.0-3b the fix pack is the number after the dash, with the trailing letter
        // ignored, while toString gives the text back as written.
        TSVersion version = version("Product Name: TS Server 2.1.0-3b");
        assertEquals(2, version.getVersion());
        assertEquals(1, version.getRelease());
        assertEquals(0, version.getModification());
        assertEquals(3, version.getFixpack());
        assertEquals("2.1.0-3b", version.toString());
        assertTrue(version.isBeforeVersion3());
    }

    @Test
    public void eachPartDecidesTheOrderInTurn() throws Exception {
        TSVersion installed = new TSVersion(3, 0, 2, 0);
        assertTrue(new TSVersion(2, 9, 9, 9).isBefore(installed));
        assertTrue(new TSVersion(3, 0, 1, 9).isBefore(installed));
        assertTrue(new TSVersion(3, 0, 2, 0).isBeforeOrEqualTo(installed));
        assertFalse(new TSVersion(3, 0, 2, 1).isBeforeOrEqualTo(installed));
        assertFalse(new TSVersion(3, 1, 0, 0).isBeforeOrEqualTo(installed));
    }

    @Test(expected = TSVersionException.class)
    public void aProductLineWithoutANumberIsRefused() throws Exception {
        // A product line without a version number makes the constructor throw TSVersionException.
        version("Product Name: TS Server");
    }
}

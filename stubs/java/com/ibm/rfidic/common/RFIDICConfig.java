package com.ibm.rfidic.common;

import java.io.File;

/**
 * Stand-in for the server's configuration: the folders of a TS installation, found from
 * RFIDIC_HOME (the system property of that name, else the environment variable).
 */
public class RFIDICConfig {

    public static File getRFIDIC_HOME() {
        String home = System.getProperty("RFIDIC_HOME", System.getenv("RFIDIC_HOME"));
        return home == null ? null : new File(home);
    }

    public static File getTSARDir() {
        return new File(getRFIDIC_HOME(), "tsar");
    }

    public static File getTSContentDir() {
        return new File(getTSARDir(), "tscontent");
    }

    public static File getTSMetadataDir() {
        return new File(getTSContentDir(), "metadata");
    }

    public static File getTSSolutionQueriesDir() {
        return new File(getTSContentDir(), "solution_queries");
    }
}

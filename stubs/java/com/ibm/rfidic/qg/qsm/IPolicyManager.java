package com.ibm.rfidic.qg.qsm;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the server's query security policy manager.
 */
public interface IPolicyManager {

    List<IPolicy> getPolicies() throws Exception;

    /** Writes a policies document holding the given policies to the file. */
    void exportPolicies(List<IPolicy> policies, File file) throws Exception;

    /** Stores each policy of a policies document, replacing a stored one of the same name. */
    void importPolicies(InputStream in) throws Exception;
}

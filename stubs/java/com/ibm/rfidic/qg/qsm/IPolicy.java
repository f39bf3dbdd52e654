package com.ibm.rfidic.qg.qsm;

/**
 * Stand-in for a query security policy of the server's policy store.
 */
public interface IPolicy {

    String getName();
}

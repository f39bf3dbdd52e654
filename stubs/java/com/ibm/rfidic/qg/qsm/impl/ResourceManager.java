package com.ibm.rfidic.qg.qsm.impl;

import com.ibm.rfidic.common.RFIDICConfig;
import com.ibm.rfidic.qg.qsm.IPolicyManager;

import epcglobal.epcisquery.v1.ImplementationException;

import java.io.File;

/**
 * Stand-in for the server's query security resource manager: it hands out a policy manager on
 * the policy store under RFIDIC_HOME/qsm/policies.
 */
public class ResourceManager {

    private static final ResourceManager instance = new ResourceManager();

    public static ResourceManager getInstance() {
        return instance;
    }

    public IPolicyManager createPolicyManager() throws ImplementationException {
        File store = new File(RFIDICConfig.getRFIDIC_HOME(), "qsm/policies");
        if (!store.isDirectory() && !store.mkdirs())
            throw new ImplementationException("Cannot create the policy store " + store, null);
        return new PolicyManager(store);
    }
}

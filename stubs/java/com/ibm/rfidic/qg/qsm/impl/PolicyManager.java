package com.ibm.rfidic.qg.qsm.impl;

import com.ibm.rfidic.qg.qsm.IPolicy;
import com.ibm.rfidic.qg.qsm.IPolicyManager;
import com.ibm.rfidic.utils.qsm.policies.PoliciesDocument;
import com.ibm.rfidic.utils.qsm.policies.PolicyType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the server's query security policy store: one policies document per policy,
 * named after it, in the store folder.
 */
class PolicyManager implements IPolicyManager {

    private final File store;

    PolicyManager(File store) {
        this.store = store;
    }

    public List<IPolicy> getPolicies() throws Exception {
        List<IPolicy> policies = new ArrayList<IPolicy>();
        File[] files = store.listFiles();
        Arrays.sort(files);
        for (File file : files)
            for (PolicyType policy : PoliciesDocument.Factory.parse(file).getPolicies().getPolicyArray())
                policies.add(new Policy(policy));
        return policies;
    }

    public void exportPolicies(List<IPolicy> policies, File file) throws Exception {
        List<PolicyType> types = new ArrayList<PolicyType>();
        for (IPolicy policy : policies)
            types.add(((Policy) policy).type);
        write(types, file);
    }

    public void importPolicies(InputStream in) throws Exception {
        for (PolicyType policy : PoliciesDocument.Factory.parse(in).getPolicies().getPolicyArray())
            write(List.of(policy), new File(store, policy.getName() + ".xml"));
    }

    private void write(List<PolicyType> policies, File file) throws Exception {
        PoliciesDocument doc = PoliciesDocument.Factory.newInstance();
        doc.addNewPolicies().setPolicyArray(policies.toArray(new PolicyType[0]));
        doc.save(file);
    }

    private static class Policy implements IPolicy {
        private final PolicyType type;

        Policy(PolicyType type) {
            this.type = type;
        }

        public String getName() {
            return type.getName();
        }
    }
}

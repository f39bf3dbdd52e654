package com.ibm.ts.snm.common.policymanager;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.managers.IPolicyManager;
import com.ibm.ts.snm.common.model.PolicyBean;

import java.util.List;

/**
 * Stand-in for the SNM policy manager, on the SNM store.
 */
public class PolicyManager implements IPolicyManager {

    public static IPolicyManager getPolicyManager() {
        return new PolicyManager();
    }

    public PolicyBean[] getPolicies(String filter) throws ImplementationException {
        List<String[]> items = SnmStore.load("policies");
        PolicyBean[] policies = new PolicyBean[items.size()];
        for (int i = 0; i < policies.length; i++)
            policies[i] = new PolicyBean(items.get(i)[0], items.get(i)[1]);
        return policies;
    }

    public void deletePolicies(String[] names) throws DeleteFailureException, ImplementationException {
        for (String name : names)
            deletePolicy(name);
    }

    public void deletePolicy(String name) throws DeleteFailureException, ImplementationException {
        if (!SnmStore.delete("policies", name))
            throw new DeleteFailureException("No policy " + name);
    }
}

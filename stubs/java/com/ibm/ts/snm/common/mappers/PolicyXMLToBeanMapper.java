package com.ibm.ts.snm.common.mappers;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.model.PolicyBean;

import java.util.List;

/**
 * Stand-in for the SNM mapper of a policies document (&lt;policies&gt;&lt;policy&gt;
 * &lt;policyName&gt;...) to policies. The callers pass false for the flag.
 */
public class PolicyXMLToBeanMapper {

    public PolicyBean[] getPolicies(String xml, boolean flag) throws ImplementationException {
        List<String[]> items = SnmStore.items(xml, "policy", "policyName");
        PolicyBean[] policies = new PolicyBean[items.size()];
        for (int i = 0; i < policies.length; i++)
            policies[i] = new PolicyBean(items.get(i)[0], items.get(i)[1]);
        return policies;
    }
}

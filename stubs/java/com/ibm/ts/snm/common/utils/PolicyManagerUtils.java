package com.ibm.ts.snm.common.utils;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.mappers.PolicyXMLToBeanMapper;
import com.ibm.ts.snm.common.model.PolicyBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SNM policy utilities: policies to a document and a document into the store.
 */
public class PolicyManagerUtils {

    public static String getXMLResponse(PolicyBean[] policies) {
        List<String> xmls = new ArrayList<String>();
        for (PolicyBean policy : policies)
            xmls.add(policy.getXml());
        return SnmStore.document("policies", xmls);
    }

    public static void importPoliciesXML(String xml, boolean flag) throws ImplementationException {
        callImportPolicies(new PolicyXMLToBeanMapper().getPolicies(xml, flag));
    }

    public static void callImportPolicies(PolicyBean[] policies) throws ImplementationException {
        for (PolicyBean policy : policies)
            SnmStore.save("policies", policy.getPolicyName(), policy.getXml());
    }
}

package com.ibm.ts.snm.common.model;

/**
 * Stand-in for an SNM policy: its name and its whole XML.
 */
public class PolicyBean {

    private final String policyName;
    private final String xml;

    public PolicyBean(String policyName, String xml) {
        this.policyName = policyName;
        this.xml = xml;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getXml() {
        return xml;
    }
}

package com.ibm.ts.snm.common.rulemanager;

/**
 * Stand-in for an SNM rule: its name and its whole XML.
 */
public class Rule {

    private final String rule_name;
    private final String xml;

    public Rule(String rule_name, String xml) {
        this.rule_name = rule_name;
        this.xml = xml;
    }

    public String getRule_name() {
        return rule_name;
    }

    public String getXml() {
        return xml;
    }
}

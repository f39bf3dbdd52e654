package com.ibm.ts.snm.common.utils;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.mappers.RuleXMLToBeanMapper;
import com.ibm.ts.snm.common.rulemanager.Rule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SNM rule utilities: rules to a document and a document into the store.
 */
public class RuleManagerUtils {

    public static String getXMLResponse(List<Rule> rules) {
        List<String> xmls = new ArrayList<String>();
        for (Rule rule : rules)
            xmls.add(rule.getXml());
        return SnmStore.document("rules", xmls);
    }

    public static void importRulesXML(String xml, boolean flag) throws ImplementationException {
        callImportRules(new RuleXMLToBeanMapper().getRules(xml, flag));
    }

    public static void callImportRules(List<Rule> rules) throws ImplementationException {
        for (Rule rule : rules)
            SnmStore.save("rules", rule.getRule_name(), rule.getXml());
    }
}

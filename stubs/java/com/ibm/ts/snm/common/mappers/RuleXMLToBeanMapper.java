package com.ibm.ts.snm.common.mappers;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.rulemanager.Rule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SNM mapper of a rules document (&lt;rules&gt;&lt;rule&gt;&lt;rule_name&gt;...)
 * to rules. The callers pass false for the flag.
 */
public class RuleXMLToBeanMapper {

    public List<Rule> getRules(String xml, boolean flag) throws ImplementationException {
        List<Rule> rules = new ArrayList<Rule>();
        for (String[] item : SnmStore.items(xml, "rule", "rule_name"))
            rules.add(new Rule(item[0], item[1]));
        return rules;
    }
}

package com.ibm.ts.snm.common.rulemanager;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SNM rules manager, on the SNM store.
 */
public class RulesManager {

    /** Every stored rule; the callers pass a null filter. */
    public List<Rule> getAllRules(String filter) throws ImplementationException {
        List<Rule> rules = new ArrayList<Rule>();
        for (String[] item : SnmStore.load("rules"))
            rules.add(new Rule(item[0], item[1]));
        return rules;
    }

    public void deleteRules(String[] names) throws DeleteFailureException, ImplementationException {
        for (String name : names)
            if (!SnmStore.delete("rules", name))
                throw new DeleteFailureException("No rule " + name);
    }
}

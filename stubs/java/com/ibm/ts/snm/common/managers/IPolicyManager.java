package com.ibm.ts.snm.common.managers;

import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.model.PolicyBean;

/**
 * Stand-in for the SNM policy manager.
 */
public interface IPolicyManager {

    /** Every stored policy; the callers pass a null filter. */
    PolicyBean[] getPolicies(String filter) throws ImplementationException;

    void deletePolicies(String[] names) throws DeleteFailureException, ImplementationException;

    void deletePolicy(String name) throws DeleteFailureException, ImplementationException;
}

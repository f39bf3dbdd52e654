package com.ibm.ts.snm.common.managers;

/**
 * Stand-in for an SNM resource.
 */
public interface IResource {

    String getResourceName();
}

package com.ibm.ts.snm.common.jaxrpc.resource;

import com.ibm.ts.snm.common.managers.IResource;

/**
 * Stand-in for an SNM resource: its name and its whole XML.
 */
public class BaseResourceType implements IResource {

    private final String resourceName;
    private final String xml;

    public BaseResourceType(String resourceName, String xml) {
        this.resourceName = resourceName;
        this.xml = xml;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getXml() {
        return xml;
    }
}

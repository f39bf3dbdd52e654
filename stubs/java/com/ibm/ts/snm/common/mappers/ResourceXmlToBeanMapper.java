package com.ibm.ts.snm.common.mappers;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.resource.BaseResourceType;

import java.util.List;

/**
 * Stand-in for the SNM mapper of a resources document (&lt;resources&gt;&lt;resource&gt;
 * &lt;resourceName&gt;...) to resources. The callers pass false for the flag.
 */
public class ResourceXmlToBeanMapper {

    public BaseResourceType[] getResources(String xml, boolean flag) throws ImplementationException {
        List<String[]> items = SnmStore.items(xml, "resource", "resourceName");
        BaseResourceType[] resources = new BaseResourceType[items.size()];
        for (int i = 0; i < resources.length; i++)
            resources[i] = new BaseResourceType(items.get(i)[0], items.get(i)[1]);
        return resources;
    }
}

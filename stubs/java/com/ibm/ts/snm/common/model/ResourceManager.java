package com.ibm.ts.snm.common.model;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.DeleteFailureException;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.resource.BaseResourceType;
import com.ibm.ts.snm.common.managers.IResource;

import java.util.List;

/**
 * Stand-in for the SNM resource manager, on the SNM store.
 */
public class ResourceManager {

    public IResource[] getAllResources() throws ImplementationException {
        List<String[]> items = SnmStore.load("resources");
        IResource[] resources = new IResource[items.size()];
        for (int i = 0; i < resources.length; i++)
            resources[i] = new BaseResourceType(items.get(i)[0], items.get(i)[1]);
        return resources;
    }

    public void deleteResources(String[] names) throws DeleteFailureException, ImplementationException {
        for (String name : names)
            if (!SnmStore.delete("resources", name))
                throw new DeleteFailureException("No resource " + name);
    }
}

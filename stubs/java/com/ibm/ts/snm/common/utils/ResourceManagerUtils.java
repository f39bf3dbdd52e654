package com.ibm.ts.snm.common.utils;

import com.ibm.ts.snm.common.SnmStore;
import com.ibm.ts.snm.common.jaxrpc.exception.ImplementationException;
import com.ibm.ts.snm.common.jaxrpc.resource.BaseResourceType;
import com.ibm.ts.snm.common.managers.IResource;
import com.ibm.ts.snm.common.mappers.ResourceXmlToBeanMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SNM resource utilities: resources to a document and a document into the store.
 */
public class ResourceManagerUtils {

    public static String getXMLResponse(IResource[] resources) {
        List<String> xmls = new ArrayList<String>();
        for (IResource resource : resources)
            xmls.add(((BaseResourceType) resource).getXml());
        return SnmStore.document("resources", xmls);
    }

    public static void importResourcesXML(String xml, boolean flag) throws ImplementationException {
        callImportResources(new ResourceXmlToBeanMapper().getResources(xml, flag));
    }

    public static void callImportResources(BaseResourceType[] resources) throws ImplementationException {
        for (BaseResourceType resource : resources)
            SnmStore.save("resources", resource.getResourceName(), resource.getXml());
    }
}

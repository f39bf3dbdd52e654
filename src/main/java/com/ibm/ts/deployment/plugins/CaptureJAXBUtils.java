/*
 * Reads and writes data capture policy XML files through one JAXB databinding context that covers
 * the policy bean package. Reading returns the unmarshalled root object without a type. Each write
 * overload takes one policy type and a target file. The parsing, validation and handler types are
 * wrapped in their root elements from the object factory, while a DataCapturePolicies object is
 * written as it is. The context is built on the first read or write and reused by every later call
 * on the same instance.
 */
package com.ibm.ts.deployment.plugins;

import com.ibm.ts.engine.configure.policy.beans.DataCapturePolicies;
import com.ibm.ts.engine.configure.policy.beans.HandlerPoliciesType;
import com.ibm.ts.engine.configure.policy.beans.ObjectFactory;
import com.ibm.ts.engine.configure.policy.beans.ParsingPoliciesType;
import com.ibm.ts.engine.configure.policy.beans.ValidationPoliciesType;
import com.ibm.ts.xml.databinding.DatabindingException;
import com.ibm.ts.xml.databinding.IDatabindingContext;
import com.ibm.ts.xml.databinding.impl.JAXBDatabindingContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CaptureJAXBUtils
{
    /**
     * Stays null until getDataBindingContext first builds it, then is reused for every later
     * unmarshall and marshall on this instance.
     */
    private IDatabindingContext jaxbContext = null;
    private ObjectFactory objectFactory = new ObjectFactory();
 
    /**
     * Returns whatever root type the file holds, so callers dispatch with instanceof.
     */
    public Object getPoliciesObject(File policyFile) throws DatabindingException, IOException{
    	// Try-with-resources closes the reader whether unmarshalling returns or throws.
    	try (FileReader fr = new FileReader(policyFile)) {
    		return getDataBindingContext().unmarshall(fr);
    	}
   }
    
    /**
     * Wraps the type in its root element from the object factory so it can be written as a top
     * level document.
     */
    public void marshall(ParsingPoliciesType ppt, File policyFile) throws DatabindingException, IOException{
        // Opening the stream replaces whatever the file held before, and try-with-resources closes
        // it after marshalling.
        try (FileOutputStream out = new FileOutputStream(policyFile)) {
            getDataBindingContext().marshall(objectFactory.createParsingPolicies(ppt), out);
        }
   }
    
    public void marshall(ValidationPoliciesType vpt, File policyFile) throws DatabindingException, IOException{
        try (FileOutputStream out = new FileOutputStream(policyFile)) {
            getDataBindingContext().marshall(objectFactory.createValidationPolicies(vpt), out);
        }
    }
    
    public void marshall(HandlerPoliciesType hpt, File policyFile) throws DatabindingException, IOException{
        try (FileOutputStream out = new FileOutputStream(policyFile)) {
            getDataBindingContext().marshall(objectFactory.createHandlerPolicies(hpt), out);
        }
    }

    /**
     * The combined DataCapturePolicies object is marshalled directly, with no object-factory
     * wrapper, unlike the three overloads above.
     */
    public void marshall(DataCapturePolicies dcp, File policyFile) throws DatabindingException, IOException{
        try (FileOutputStream out = new FileOutputStream(policyFile)) {
            getDataBindingContext().marshall(dcp, out);
        }
    }
    
    /**
     * Builds the context once, with the bean package as its only path, formatted output switched
     * on and a schema location property that is recorded in written documents.
     */
    private IDatabindingContext getDataBindingContext() throws DatabindingException, FileNotFoundException
    {
        if (jaxbContext == null) {
            Set<String> beanPaths = new HashSet<String>();
            beanPaths.add("com.ibm.ts.engine.configure.policy.beans");
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("jaxb.formatted.output", true);
            properties.put("jaxb.schemaLocation", "http://www.vendor.example/ts/engine/policies http://www.vendor.example/ts/engine/policies/engine-policies.xsd");
            jaxbContext = new JAXBDatabindingContext();
            jaxbContext.init(beanPaths, properties);
        }
        return jaxbContext;
    }
    
}

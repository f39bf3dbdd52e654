package com.ibm.ts.xml.databinding.impl;

import com.ibm.ts.xml.databinding.DatabindingException;
import com.ibm.ts.xml.databinding.IDatabindingContext;

import java.io.OutputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;

/**
 * Stand-in for the server's JAXB databinding context.
 */
public class JAXBDatabindingContext implements IDatabindingContext {

    private JAXBContext context;
    private Map<String, Object> marshallerProperties;

    public void init(Set<String> beanPackages, Map<String, Object> marshallerProperties) throws DatabindingException {
        try {
            context = JAXBContext.newInstance(String.join(":", beanPackages));
            this.marshallerProperties = marshallerProperties;
        } catch (JAXBException e) {
            throw new DatabindingException("Could not bind the packages " + beanPackages, e);
        }
    }

    public Object unmarshall(Reader reader) throws DatabindingException {
        try {
            return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(reader));
        } catch (JAXBException e) {
            throw new DatabindingException("Could not read the document", e);
        }
    }

    public void marshall(Object value, OutputStream out) throws DatabindingException {
        try {
            Marshaller marshaller = context.createMarshaller();
            for (Map.Entry<String, Object> property : marshallerProperties.entrySet())
                marshaller.setProperty(property.getKey(), property.getValue());
            marshaller.marshal(value, out);
        } catch (JAXBException e) {
            throw new DatabindingException("Could not write the document", e);
        }
    }
}

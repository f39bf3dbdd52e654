package com.ibm.ts.xml.databinding;

import java.io.OutputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's databinding context: binds the XML of the given bean packages.
 */
public interface IDatabindingContext {

    void init(Set<String> beanPackages, Map<String, Object> marshallerProperties) throws DatabindingException;

    /** The bound value of the document, unwrapped from its element. */
    Object unmarshall(Reader reader) throws DatabindingException;

    void marshall(Object value, OutputStream out) throws DatabindingException;
}

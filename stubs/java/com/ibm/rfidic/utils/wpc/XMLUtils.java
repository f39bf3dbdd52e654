package com.ibm.rfidic.utils.wpc;

import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Stand-in for the server's XML writer: serializes a document and flushes the writer.
 */
public class XMLUtils {

    public static void write(Document doc, Writer writer) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        try {
            writer.flush();
        } catch (java.io.IOException e) {
            throw new TransformerException(e);
        }
    }
}

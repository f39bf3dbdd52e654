package com.ibm.ts.deployment.application;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.wpc.XMLUtils;
import com.ibm.ts.deployment.exception.TSDeployJAXBException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.utils.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides various convenience functions useful both
 * when exporting and importing files for the TSAR file
 */
public class DeployHelpers
{  
   //Utility variables
   public static String fs = System.getProperty("file.separator"); //$NON-NLS-1$
   /**
    * Platform line separator, read once when the class loads.
    */
   public static String nl = System.getProperty("line.separator"); //$NON-NLS-1$
   /**
    * Single mutable list shared by the whole process. It is not synchronized, and callers get the
    * list itself rather than a copy.
    */
   public static List<String> warnings = new ArrayList<String>();
   
   /**
    * Create a text file in the directory specified with the content provided.
    * 
    * @param outputFile    full path to the text file
    * @param content       content of the text file
    * @throws IOException if it fails
    */
   public static void createTextFileWithContent(File outputFile, String content) throws IOException
   {
      // A missing file is created first, so a directory-only check afterwards cannot be fooled
      // into writing a missing path.
      if (!outputFile.exists())
      {
         outputFile.createNewFile();
      }
      
      // A path that is a directory is skipped silently with no error.
      if (outputFile.isDirectory())
      {
         return;
      }
      
      FileOutputStream fos = new FileOutputStream(outputFile);
      // The content is always written as UTF-8 bytes, whatever the platform default charset is.
      InputStream bais = new ByteArrayInputStream(content.getBytes("UTF-8")); //$NON-NLS-1$
      FileUtils.copyStream(bais, fos);

      bais.close();
      fos.close();
   }
   
   /**
    * Write the XML document to the file.
    * 
    * @param doc      xml doc to write to file
    * @param file     file to write the doc to
    */
   public static void writeXMLDocumentToFile(Document doc, File file) throws Exception
   {
      if (doc == null)
      {
         return;
      }
      
      if (!file.exists())
      {
         file.createNewFile();
      }
      
      // Written as UTF-8, the encoding that XMLUtils.write declares, whatever the platform's is.
      try (Writer fWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) //$NON-NLS-1$
      {
         XMLUtils.write(doc, fWriter);
      }
   }
   
   /**
    * Create a zip file from the contents of a directory.
    * 
    * @param directory    directory to create zip file from
    * @throws  IOException if failed to operate on a file or directory
    */
   public static void createZipFile(File directory, File zipFile) throws IOException
   {
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)))
      {
         // Only the children are added, so entry paths start below the directory itself. An
         // unreadable directory gives a null array here.
         File[] allFiles = directory.listFiles();
         for (int i=0; i<allFiles.length; i++)
         {
            File file = allFiles[i];
            addToZip(out, file, ""); //$NON-NLS-1$
         }
      }
   }
   
   /**
    * Advance down a directory structure until we are at file
    * and then add it to the zip file
    * 
    * @param out  zip file being created
    * @param file  the file or directory we are on
    * @param startPath  where this file or directory is relative to the
    *                   first level below the directory the zip file is
    *                   being created for
    * @throws IOException  if failed to operate on a file or directory
    */
   private static void addToZip(ZipOutputStream out, File file, String startPath) throws IOException
   {
      // Entry names always use "/", and top-level entries have no leading separator.
      String path = startPath.equals("") ? file.getName() : startPath + "/" + file.getName(); //$NON-NLS-1$ //$NON-NLS-2$
      if(file.isDirectory())
      {
         for(File childFile : file.listFiles())
         {
            addToZip(out, childFile, path);
         }
      }
      else
      {
         try (FileInputStream is = new FileInputStream(file))
         {
            out.putNextEntry(new ZipEntry(path));
            FileUtils.copyStream(is, out);
         }
      }
   }
   
   /**
    * Extract the zip file to the directory provided.
    * 
    * @param file                file to extract
    * @param targetDirectory    directory to extract it to
    * @throws IOException  if failed to operate on a file or directory
    */
   public static void unZipFile(File file, File targetDirectory) throws IOException
   {
      try (ZipFile zipFile = new ZipFile(file))
      {
         // Canonical paths resolve ".." and links, so the prefix check below catches entries that
         // would escape the target directory.
         String targetPath = targetDirectory.getCanonicalPath();
         Enumeration entries = zipFile.entries();
         while (entries.hasMoreElements())
         {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            File f = new File(targetDirectory.getPath() + fs + entry.getName());
            String entryPath = f.getCanonicalPath();
            // A separator is appended to the prefix so that a sibling such as "/tmp/outX" does not
            // pass as being inside "/tmp/out".
            if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator))
            {
               // On a bad entry the error is thrown before anything is written for that entry.
               throw new IOException("Zip entry is outside of the target directory: " + entry.getName()); //$NON-NLS-1$
            }
            if (entry.isDirectory())
            {
               f.mkdirs();
            }
            else
            {
               // Parent directories are created first because entries can arrive without their
               // directory entries.
               f.getParentFile().mkdirs();
               f.createNewFile();
               try (FileOutputStream fos = new FileOutputStream(f); InputStream is = zipFile.getInputStream(entry))
               {
                  FileUtils.copyStream(is, fos);
               }
            }
         }
      }
   }
   
   /**
    * Get the child file for the name in the parent directory.
    * File must already exist for it to be returned.
    * 
    * @param parentDir       parent directory
    * @param childName       name of child file
    * @return   the child file or null if it doesn't exist.
    */
   public static File getChildFile(File parentDir, String childName)
   {
      if (!parentDir.isDirectory())
      {
         return null;
      }
      
      File[] children = parentDir.listFiles();
      // Exact, case-sensitive name match; the first match is returned.
      for(int i=0; i<children.length; i++)
      {
         if(children[i].getName().equals(childName))
         {
            //Found it -- return it
            return children[i];
         }
      }
      
      return null;  //child not found
   }
   
   /**
    * Validate an XML document against the specified schema
    * 
    * @param xmlFile
    * @param schemaFile
    */
   public static void validateXml(File xmlFile, File schemaFile) throws SAXException, IOException, ParserConfigurationException
   {
      // create new document xml
      Document xmlDoc = createXMLDocument(xmlFile);
      
      // create schema
      Schema schema = loadSchema(schemaFile);
      
      // create new validator
      Validator validator = schema.newValidator();
      
      // validate xml document
      validator.validate(new DOMSource(xmlDoc));
      
   }
   
   /**
    * Load the schema for validation
    * @param schemaFile
    * @return
    */
   private static Schema loadSchema(File schemaFile) throws SAXException
   {
      String language = XMLConstants.W3C_XML_SCHEMA_NS_URI;
      SchemaFactory factory = SchemaFactory.newInstance(language);
      Schema schema = factory.newSchema(schemaFile);
      return schema;
      
   }
   
   /**
    * Create an XML Document and return it
    * 
    * @param xmlFile  file for this xml doc
    * @return  Document the xml doc
    */
   public static Document createXMLDocument(File xmlFile) throws ParserConfigurationException, SAXException , IOException
   {
   
      // Create a new Document Factory
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      // External entities are turned off so that parsing the archive's XML does not read other
      // files or URLs.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      DocumentBuilder builder = factory.newDocumentBuilder();
      
      Document document = builder.parse(xmlFile);
      
      return document;
   }
   
   /**
    * Create an XML Element from the text provided
    * 
    * @param xmlText  xml content
    * @return  Element the xml element
    */
   public static Element createXMLElementFromText(String xmlText) throws ParserConfigurationException, SAXException , IOException
   {
      // Create a new Document Factory
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
      DocumentBuilder builder = factory.newDocumentBuilder();
         
      // The text is read as characters, so no charset comes between it and the parser.
      Document doc = builder.parse(new InputSource(new StringReader(xmlText)));
      return doc.getDocumentElement();
   }
   
   /**
    * Get list of child elements of type childTag
    * 
    * @param parent    parent element
    * @param childTag  tag of the child elements
    */
   public static List<Element> getChildElementList(Element parent, String childTag)
   {
      List<Element> childList = new ArrayList<Element>();
      if(parent == null ||  childTag == null)
         return childList;
      
      // getElementsByTagName matches descendants at any depth, not only direct children.
      NodeList children = parent.getElementsByTagName(childTag);
      for(int i = 0; i < children.getLength(); i++)
      {
         childList.add((Element)children.item(i));
      }

      return childList;
   }
   
   /**
    * Validate XML files in a directory are well formed
    * 
    * @param dir  directory to check
    * @throws TsarImportException  if xml not well formed
    */
   public static void validateXMLWellFormed(File dir) throws TsarImportException
   {
      if (FileUtils.isEmptyDirectory(dir))
      {
         return;
      }
      
      //Get all files in the directory and ensure they are well formed
      File[] children = dir.listFiles();
      
      File currentFile = null;
      try
      {
         // Only files ending in .xml, in any letter case, are parsed; others are skipped. The
         // currentFile value names the file in the error message.
         for (int i=0; i<children.length; i++)
         {
            currentFile = children[i];
            if (children[i].getName().toLowerCase().endsWith(".xml")) //$NON-NLS-1$
            {
               createXMLDocument(children[i]);
            }
         }
      }
      catch(Exception e)
      {
          String msg = RFIDICMessages.getMessage(97012, currentFile.getName()).getIdAndMessage();
          throw new TsarImportException(msg, e);
      }
   }  
   
   /**
    * Add an XML simple tag (tag w/ text) to the element provided.
    *    e.g. <tag>text</tag>
    * 
    * @param parent   parent for the new element
    * @param tag      tag to create the element for
    * @param text     text for the element
    */
   public static void addXMLSimpleElement(Element parent, String tag, String text)
   {
      Element elem = parent.getOwnerDocument().createElement(tag);
      parent.appendChild(elem);
      
      elem.appendChild(parent.getOwnerDocument().createTextNode(text));
   }
   
   /**
    * Add an XML Element as a child to the element provided.
    * 
    * @param parent    parent to add it to
    * @param tag       tag for the new element
    * @return The new child
    */
   public static Element addXMLElementAsChild(Element parent, String tag)
   {
      Element elem = parent.getOwnerDocument().createElement(tag);
      parent.appendChild(elem);
      
      return elem;
   }
   
   /**
    * Add content of an XML document to parent
    * 
    * @param parent  parent to add the new element too
    * @param xmlText   xml content to import
    * @return The new child
    */
   public static Element addXMLElementWithContent(Element parent, String xmlText) throws ParserConfigurationException, SAXException, IOException
   {
     Element elem = DeployHelpers.createXMLElementFromText(xmlText);
     // importNode with deep=true copies the whole subtree into this document, because a node from
     // another document cannot be appended directly.
     Node child = parent.getOwnerDocument().importNode(elem, true);
     
     parent.appendChild(child);
     
     return (Element)child;
   }   
   
   /**
    * Get the first element with a specific tag from the parent
    * 
    * @param parent     parent to search for tag in
    * @param tag        the tag
    * @return the element or null if it is not found
    */   
   public static Element getFirstElement(Element parent, String tag)
   {
	  NodeList elements = parent.getElementsByTagName(tag);
	  if(elements == null || 
		 elements.getLength() <= 0 ||
		 !(elements.item(0) instanceof Element))
	  {
		  return null;
	  }
	  
	  return (Element)elements.item(0);
   }
   
   /**
    * Get the value of the first child with that tag.
    * 
    * @param parent    parent to search for tag in
    * @param tag    tag looking for as a child
    * @return  String   the text of child element or an empty string if none found.
    */
   public static String getValueOfChild(Element parent, String tag)
   {
	  // Matches the first descendant at any depth. item(0) returns null when nothing matches,
	  // which gives the empty string.
	  Element elem = (Element)parent.getElementsByTagName(tag).item(0);
	  if (elem == null)
	  {
		  return ""; //$NON-NLS-1$
	  }
	  
	  Node firstChildNode = elem.getFirstChild();
	  if(firstChildNode == null)
	  {
		  return ""; //$NON-NLS-1$
	  }
	  
	  // Only the first child node is read, so text split across several nodes comes back
	  // truncated.
	  return firstChildNode.getNodeValue();
   }
   
   /**
    * Create and return a new XMLDocument
    * @return The document
    */
   public static Document createNewXMLDocument() throws ParserConfigurationException
   {
      // Create a new Document Factory
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.newDocument();      
   }
   
   /**
    * Create a new Document and populate with a root element
    * 
    * @return The document
    */
   public static Document createNewXMLDocumentWithRootElement(String rootTag) throws ParserConfigurationException
   {
      Document xmlDoc = createNewXMLDocument();
      Element rootElement = xmlDoc.createElement(rootTag);
      xmlDoc.appendChild(rootElement);
      return xmlDoc;
   }
   
   /**
    * Get all the XML files in the specified directory.
    * 
    * @return List of files that are XML
    */
   public static List<File> getXMLFilesInDirectory(File dir)
   {
      List<File> xmlFileList = new ArrayList<File>();
      if (!dir.exists() || !dir.isDirectory())
      {
         return xmlFileList;
      }
      
      File[] files = dir.listFiles();
      for (int i=0; i<files.length; i++)
      {
         // Only regular files are kept, not subdirectories; the match is case-insensitive.
         if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(".xml")) //$NON-NLS-1$
         {
            xmlFileList.add(files[i]);
         }
      }
      
      return xmlFileList;
   }
   
   /**
    * Return the XML document as a string.
    * 
    * @param xmlFile          xml document
    * @return              string of the xml document
    */
   public static String getStringFromXMLDocument(File xmlFile) throws ParserConfigurationException, SAXException , IOException, TransformerException
   {
     Document xmlDoc = createXMLDocument(xmlFile);
     
      //Use a transformer to retrieve the string representation of
      //     the document
      
      //Create a DOMSource for the document 
      DOMSource domSource = new DOMSource(xmlDoc);
      
      //Use a StreamResult and a StringWriter to get the string
      //     representation of the document
      StringWriter       writer  = new StringWriter ();
      StreamResult       result  = new StreamResult (writer);
      TransformerFactory transformerFac = TransformerFactory.newInstance ();
      Transformer        transformer = transformerFac.newTransformer ();
      
      transformer.transform (domSource, result);
      
      return writer.toString();
   }
      
   public static void clearWarnings()
   {
      warnings.clear();
   }
   
   public static void addWarning(String warningMsg)
   {
      warnings.add(warningMsg);
   }
   
   public static List<String> getWarnings()
   {
      return warnings;
   }   
   
   /**
    * Marshal the instance document(s) contained by jaxbElement into a .xml document
    *
    * @param jaxbElement  instance object
    * @param jaxbPackage  jaxb package
    * @param file         file to write to
    * @throws TSDeployJAXBException
    */
   public static void marshal(JAXBElement jaxbElement,
         String jaxbPackage,
         File file)
      throws TSDeployJAXBException
   {
    
      try
     {
         // Get the JAXB context and prepare the marshaller
      JAXBContext jaxbContext = JAXBContext.newInstance(jaxbPackage);
      Marshaller marshaller = jaxbContext.createMarshaller();
      
         // Use formatting for readability
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
      
      // Marshal the xml instance document to file
      marshaller.marshal(jaxbElement, file);
      }
      catch(JAXBException e)
      {
         String msg = RFIDICMessages.getMessage(97044, jaxbPackage, file).getIdAndMessage();
         throw new TSDeployJAXBException(msg, e);
      }
   }
   
   /*
    * Unmarshal a .xml instance document into a jaxb java object.
    * 
    * @param jaxbPackage         package of JAXB classes
    * @param xmlInstanceDoc      file of .xml to unmarshal
    */
   public static JAXBElement unmarshal(String jaxbPackage, File xmlInstanceDoc)
      throws TSDeployJAXBException
   {
      try
      {
         // Get the JAXB context and prepare the unmarshaller
         JAXBContext jaxbContext = JAXBContext.newInstance(jaxbPackage);
         Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
         
         Object out = unmarshaller.unmarshal(xmlInstanceDoc);
         
         // A result that is not a JAXBElement, such as a root-element class, gives null rather
         // than an error.
         if(!(out instanceof JAXBElement))
            return null;
       
         return((JAXBElement)out);
      }
      catch(JAXBException e)
      {
         String msg = RFIDICMessages.getMessage(97045, jaxbPackage, xmlInstanceDoc).getIdAndMessage();
         throw new TSDeployJAXBException(msg, e);
      }
   }

}

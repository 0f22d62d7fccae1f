package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class for all xml file writers.
 */
abstract class AbstractXmlFile
{

    private OdsDocument document;

    private final String fileName;

    private final String rootElement;

    private final Map<String, String> nameSpaces;

    /**
     * @param document
     * @param fileName
     * @param rootElement
     */
    AbstractXmlFile( OdsDocument document, String fileName, String rootElement )
    {
        this.nameSpaces = new HashMap<String, String>();
        this.document = document;
        this.fileName = fileName;
        this.rootElement = rootElement;
    }

    /**
     * @param prefix
     * @param url
     */
    void addNameSpace( String prefix, String url )
    {
        // Adding the same prefix twice keeps only the last URL.
        nameSpaces.put( prefix, url );
    }

    /**
     * @return all added name spaces
     */
    Map<String, String> getNameSpaces()
    {
        // The live map is returned, so changes made through it affect what gets written.
        return nameSpaces;
    }

    /**
     * Write the file
     * 
     * @throws ReportException
     */
    void write() throws ReportException
    {
        // The order matters: the zip entry is opened before any XML is written to it and closed
        // only after the document ends. Subclasses add their attributes in writeXml, which runs
        // while the root start tag is still open.
        getDocument().addZipEntry( fileName );
        document.writeStartDocument( "UTF-8", "1.0" );
        document.writeStartElement( rootElement );
        writeXml();
        document.writeEndElement();
        document.writeEndDocument();
        document.closeZipEntry();
    }

    /**
     * Write the xml content
     * 
     * @throws ReportException
     */
    abstract void writeXml() throws ReportException;

    /**
     * @return the document
     */
    OdsDocument getDocument()
    {
        return document;
    }

    /**
     * @param document
     *            the document to set
     */
    void setDocument( OdsDocument document )
    {
        this.document = document;
    }

}

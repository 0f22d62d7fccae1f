package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.HashMap;
import java.util.Map;

/**
 * Common functionality for OpenDocument XML parts
 */
abstract class XmlPart {

    private XmlWriter writer;

    private final String mimeType;

    private final String rootElement;

    /**
     * Keyed by name; putting a name that already exists replaces its earlier definition.
     */
    private final Map<String, String> properties = new HashMap<>();

    /**
     * Constructor
     *
     * @param writer      the xml writer
     * @param mimeType    the name of the entry to write
     * @param rootElement the name of the root element
     */
    XmlPart(XmlWriter writer, String mimeType, String rootElement) {
        super();
        this.writer = writer;
        this.mimeType = mimeType;
        this.rootElement = rootElement;
    }

    /**
     * Adds a new property
     *
     * @param name       the property name
     * @param definition the property definition
     */
    void putProperty(String name, String definition) {
        properties.put(name, definition);
    }

    /**
     * Retrieves all properties
     *
     * @return all properties
     */
    Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Writes the XML part
     *
     * @throws ReportException if writing fails
     */
    void write() throws ReportException {
        // The entry is opened before any XML is written and closed only after the document ends,
        // so each part goes into its own deflated zip entry named by mimeType.
        writer.putDeflatedEntry(mimeType);
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement(rootElement);
        // Subclasses write only the children; the root element is opened and closed here, around
        // them.
        writeContent();
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.closeZipEntry();
    }

    /**
     * Writes the root element content
     *
     * @throws ReportException if writing fails
     */
    abstract void writeContent() throws ReportException;

    /**
     * @return xml writer
     */
    XmlWriter getWriter() {
        return writer;
    }
}

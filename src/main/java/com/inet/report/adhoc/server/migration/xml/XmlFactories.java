package com.inet.report.adhoc.server.migration.xml;

import com.inet.classloader.LoaderUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Holds the XML factories for creating the transformer and document builder instances.
 *
 */
public class XmlFactories {

    private static TransformerFactory transformerFactory = LoaderUtils.newTransformerFactory();
    private static DocumentBuilderFactory documentBuilderFactory;

    static {
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", ""); //$NON-NLS-1$ //$NON-NLS-2$
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", ""); //$NON-NLS-1$ //$NON-NLS-2$

        documentBuilderFactory = LoaderUtils.newDocumentBuilderFactory();
    }

    /**
     * Gets the document builder factory
     *
     * @return the document builder factory
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        return documentBuilderFactory;
    }

}

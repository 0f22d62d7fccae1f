package com.inet.report.util;

import com.inet.report.BaseUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * Gives the designer access to the XML parser factories of {@link BaseUtils}.
 */
public class DesignerCCBridge {

    /**
     * Create a new DocumentBuilderFactory.
     * 
     * @return the factory from {@link BaseUtils#newDocumentBuilderFactory()}
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        // Passes the call through unchanged so the designer uses the same factory configuration as
        // BaseUtils.
        return BaseUtils.newDocumentBuilderFactory();
    }

    /**
     * Create a new SAXParserFactory.
     * 
     * @return the factory from {@link BaseUtils#newSaxParserFactory()}
     */
    public static SAXParserFactory newSaxParserFactory()
    {
        // Passes the call through unchanged so the designer uses the same factory configuration as
        // BaseUtils.
        return BaseUtils.newSaxParserFactory();
    }

}

package com.inet.report.util;

import com.inet.report.BaseUtils;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * Provides factories for xml parsing.
 *
 */
public class DesignerCCBridge {
    /**
     * Create a new {@link DocumentBuilderFactory} for xml parsing
     *
     * @return the new DocumentBuilderFactory
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        // Both factories come from BaseUtils, so parser settings are made there rather than by
        // callers of this bridge.
        return BaseUtils.createDocumentBuilderFactory();
    }

    /**
     * Create a new {@link SAXParserFactory} for xml parsing
     *
     * @return the new SAXParserFactory
     */
    public static SAXParserFactory newSaxParserFactory() {
        return BaseUtils.createSAXParserFactory();
    }
}

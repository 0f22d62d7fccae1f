package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.LicenseManager;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * Class to ease the migration of the designer reliance of cc functionality.
 */
public class DesignerCCBridge {

    /**
     * @return a new {@link DocumentBuilderFactory} configured for the runtime environment.
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        // Delegates so callers need only this class for XML parser setup.
        return BaseUtils.newDocumentBuilderFactory();
    }

    /**
     * @return a new {@link SAXParserFactory} configured for the runtime environment.
     */
    public static SAXParserFactory newSaxParserFactory()
    {
        return BaseUtils.newSaxParserFactory();
    }

    /**
     * @return whether the plus version is available
     */
    public static boolean isPlusVersion() {
        // Answers from the shared LicenseManager instance, so the result follows the license that
        // is currently loaded.
        return LicenseManager.getInstance().isPlusVersion();
    }
}

/*
 * Static entry points that pass XML factory creation to BaseUtils and the plus-version check to
 * the LicenseKeyChecker singleton. The class keeps no state of its own.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.LicenseKeyChecker;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

public class DesignerCCBridge {

    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        // use the BaseUtils method
        return BaseUtils.newDocumentBuilderFactory();
    }

    public static SAXParserFactory newSaxParserFactory() {
        // use the BaseUtils method
        return BaseUtils.newSaxParserFactory();
    }

    public static boolean isPlusVersion() {
        return LicenseKeyChecker.getInstance().isPlusVersion();
    }
}

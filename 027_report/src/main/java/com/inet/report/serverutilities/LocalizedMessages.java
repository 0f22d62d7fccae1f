/*
 * Loads a resource bundle for the default locale through the report viewer's class loader and
 * returns its strings, with MessageFormat filling in up to three string arguments. A missing
 * bundle is logged and the bundle stays null, so each later lookup fails inside getString.
 */
package com.inet.report.serverutilities;

import com.inet.report.ReportViewerSupport;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class LocalizedMessages {
    
    /**
     * Null when the bundle could not be found at construction; getString relies on catching the
     * resulting failure.
     */
    private final ResourceBundle bundle;
    
    public LocalizedMessages(String bundleName) {
        ResourceBundle tmpBundle;
        try {
            tmpBundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), ReportViewerSupport.getClassLoader());
        } catch (MissingResourceException mre) {
            tmpBundle = null;
            ReportViewerSupport.logExceptionMessage(mre);
        }
        bundle = tmpBundle;
    }
    
    public final String getString(String resId) {
        String loc;
        try {
            loc = bundle.getString(resId);
        } catch (Throwable t) {
            // A missing key or a null bundle yields the key wrapped in dollar signs, e.g.
            // "$title$" for key "title".
            loc = new StringBuffer().append('$').append(resId).append('$').toString();
        }
        return loc;
    }
    
    private String formatMessage(String resId, Object [] params) {
        String loc = getString(resId);
        try {
            // A pattern that MessageFormat rejects is returned unformatted, placeholders included.
            loc = MessageFormat.format(loc, params);
        } catch (Exception ex) {
        }
        return loc;
    }
    
    public final String getMessage(String resId, String p1) {
        return formatMessage(resId, new Object[] {p1});
    }
    
    public final String getMessage(String resId, String p1, String p2) {
        return formatMessage(resId, new Object[] {p1, p2});
    }

    public final String getMessage(String resId, String p1, String p2, String p3) {
        return formatMessage(resId, new Object[] {p1, p2, p3});
    }
}

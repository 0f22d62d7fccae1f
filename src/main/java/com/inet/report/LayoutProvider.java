package com.inet.report;

import com.inet.font.layout.LayoutFont;

/**
 * Creates a LayoutFont from a name and a font spec
 */
public interface LayoutProvider {
    
    /**
     * Builds the layout font for the given name, style, size and text.
     */
    public LayoutFont createLayout(String name, int style, int size, String text) throws ReportException;

}

package com.inet.report.util;

import java.awt.Color;

public interface ReportDefaults {

    /**
     * Logical family names; they match the values FontFamilyMapper returns.
     */
    public final static String fontFamilyNames[] = new String[] {"SERIF", "SANSSERIF", "MONOSPACED"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    
    /**
     * The color that can be used as a default.
     */
    public final static Color defaultColor = Color.BLACK;
}

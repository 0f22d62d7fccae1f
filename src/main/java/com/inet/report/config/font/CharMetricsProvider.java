package com.inet.report.config.font;

/**
 * This interface is used to query character width for an given font info.
 * 
 *
 */
public interface CharMetricsProvider {
    
    /**
     * Get character width.
     * 
     * @param c the character
     * @return character width.
     */
    public int getWidth(char c);

}

package com.inet.report.layout;

/**
 *  Abstract class to perform tests on a line that might overflow a page.
 * 
 * @see HeightFitter
 */
public abstract class LineFitter {
    /**
     * Overflow flag
     */
    boolean overflowed = false;

    /**
     * Informs the LineFitter of the current layoutBlock, and asks it to try to
     * make the layoutBlock fit.
     * 
     * @param currentBlock the current line
     * @return true if the line was accepted
     * @throws LayoutException if the line must go to a new page
     */
    public abstract boolean tryFit( LayoutBlock currentBlock ) throws LayoutException;

};

package com.inet.report.layout;

/**
 * LineFitter checks if a given line fits on the available area.
 */
public abstract class LineFitter {
    /** Set when a line exceeded the maximum height */
    boolean overflowed = false;
    
    /**
     * Returns whether the line fits; implementations may throw OverflowException instead.
     */
    public abstract boolean fit(LayoutLine line) throws OverflowException;
    
}

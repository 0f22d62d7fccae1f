package com.inet.report.layout;

/**
 * Basic class for interfaces that fits TextLine objects into a size parameter like view size,
 * page size or column size.
 */
public abstract class LineFitter
{

    /**
     * Set to true when a fitter stops because text overflowed. Nothing in these classes resets it.
     */
    boolean overflowed = false;

    /**
     * Fits a line into the specified size.
     *
     * @param line the TextLine object to be fitted
     * @return true if the text overflowed and layouting can be stopped
     * @throws LayoutException throws a Layout Exception if the LineFitting can not be
     *             done
     */
    public abstract boolean fit( TextLine line ) throws LayoutException;
}

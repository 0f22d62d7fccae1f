package com.inet.report.formula;

/**
 * A simple interface to work with location in the formula. This allow to give
 * good error description.
 */
public interface LocatedFormula extends FormulaNode {
    
    /**
     * A shared constant instance created with new String(), so it is distinct from string
     * literals. Code can detect it with ==.
     */
    static Object EMPTY = new String();
    
    /**
     * Get the location of this element in the field/condition (in this surrounding)
     * @return the location
     */
    public TextRange getLocation();
    /**
     * Set the location of this element (as it was in the surrounding)
     * @param location the location to set
     */
    public void setLocation( TextRange location );

}

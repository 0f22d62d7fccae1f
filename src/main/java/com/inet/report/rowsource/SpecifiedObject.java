package com.inet.report.rowsource;

import com.inet.report.SpecifiedOrder;

/**
 * A object which represent a section of the specified order.
 *
 */
public class SpecifiedObject extends RowSourceObject {

    private String name;

    private int namesIndex;

    private boolean isOther;

    /**
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @param namesIndex the namesIndex to set
     */
    public void setNamesIndex( int namesIndex ) {
        this.namesIndex = namesIndex;
    }

    /**
     * @return the namesIndex
     */
    public int getNamesIndex() {
        return namesIndex;
    }

    /**
     * @param isOther the isOther to set
     */
    public void setIsOther( boolean isOther ) {
        this.isOther = isOther;
    }

    /**
     * @return the isOther
     */
    public boolean getIsOther() {
        return isOther;
    }

    /**
     * @param sb the sb
     * @param spec the spec
     */
    public void addFormulaToBuffer( StringBuilder sb, SpecifiedOrder spec ) {
        sb.append( spec.getFormula( namesIndex ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Entries marked as other always sort after named entries; named entries follow their index in
     * the specified order.
     */
    private int compareSpecified( SpecifiedObject obj ) {
        if( isOther ) {
            if( obj.getIsOther() ) {
                return 0;
            }
            return 1;
        }
        if( obj.getIsOther() ) {
            return -1;
        }
        int i0 = obj.getNamesIndex();
        if( namesIndex > i0 ) {
            return 1;
        }
        if( namesIndex < i0 ) {
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Equality means equal position in the specified order, not an equal name.
        return compareRowSourceObject( obj, 0 ) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if( name == null ) {
            return 0;
        }
        return name.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getGroupValue() {
        return toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareRowSourceObject( Object obj, int config ) {
        if( obj instanceof SpecifiedObject ) {
            return compareSpecified( (SpecifiedObject)obj );
        }
        // Any value that is not a SpecifiedObject sorts after this one.
        return -1;
    }
}

package com.inet.report.rowsource;

import com.inet.report.ReportException;
import com.inet.report.SpecifiedOrder;

/**
 * A SpecifiedOrderKey contains the relevant information which is required to determine the sort order of a Specified
 * Sorting Order Group. There is a special Specified Order item, which is used if there is no match
 * with the defined orders.
 *
 */
public class SpecifiedOrderKey extends SortKey {

    private int     formulaIndex;

    private boolean otherFlag;

    private String  name;

    public void setName( String name ) {
        this.name = name;
    }

    public void setFormulaIndex( int value ) {
        formulaIndex = value;
    }

    public int getFormulaIndex() {
        return formulaIndex;
    }

    public void setOtherFlag( boolean otherFlag ) {
        this.otherFlag = otherFlag;
    }

    public boolean isOtherFlag() {
        return otherFlag;
    }

    /**
     * Append formula for this condition to given StringBuffer.
     *
     * @param s buffer to append
     * @param summary the specified order
     * @throws ReportException if the formula could not output
     */
    public void appendFormula( StringBuffer s, SpecifiedOrder summary ) throws ReportException {
        s.append( summary.getFormula( formulaIndex ) );
    }

    /**
     * Returns the name of this key.
     *
     * @return the name
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * The "other" key sorts after every defined order, and two "other" keys are equal. Defined
     * orders sort by their formula index.
     */
    private int compareOrder( SpecifiedOrderKey o ) {
        if( otherFlag ) {
            if( o.isOtherFlag() ) {
                return 0;
            }
            // other is defined by another
            return 1;
        }
        if( o.isOtherFlag() ) {
            return -1;
        }
        int anotherKey = o.getFormulaIndex();
        if( formulaIndex > anotherKey ) {
            return 1;
        } else if( formulaIndex < anotherKey ) {
            return -1;
        }
        return 0;
    }

    /**
     * Two specified order keys are equal iff they compare as equal.
     *
     * @param aSpecifiedOrderKey the object to compare.
     */
    @Override
    public boolean equals( Object aSpecifiedOrderKey ) {
        return compareToValue( aSpecifiedOrderKey ) == 0;
    }

    /**
     * The hash code is computed from the name.
     *
     * @return the hash value
     */
    @Override
    public int hashCode() {
        // Based on the name only, while equals compares the formula index and the other flag.
        return new String( "SpecifiedSortOrder" + name ).hashCode();
    }

    /**
     * Returns the name as value.
     */
    @Override
    public Object getValue() {
        return toString();
    }

    @Override
    public int compareToValue( Object val ) {
        if( val instanceof SpecifiedOrderKey ) {
            return compareOrder( (SpecifiedOrderKey)val );
        }
        // Any value that is not a SpecifiedOrderKey sorts after this key, so it is never equal to
        // it.
        return -1;
    }
}

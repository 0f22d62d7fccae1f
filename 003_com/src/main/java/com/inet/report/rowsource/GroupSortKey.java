package com.inet.report.rowsource;

/**
 * This class contains the sort key for a summary index. This class implements the Comparable interface, which is
 * required for sorting and the hashcode() and equals() method, which is required for using this class in different hash
 * containers.
 *
 */
public class GroupSortKey extends SortKey {

    /**
     * Computed once from a key whose value is null, so every null-valued key shares one hash code.
     */
    private static int hashNull = new GroupSortKey().hashCode();

    private Object     value;

    private boolean    otherFlag;

    private int        number;

    private String     summaryName;

    public void setValue( Object aValue ) {
        value = aValue;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setOtherFlag( boolean other ) {
        otherFlag = other;
    }

    public boolean isOtherFlag() {
        return otherFlag;
    }

    public void setSummaryName( String name ) {
        summaryName = name;
    }

    public String getSummaryName() {
        return summaryName;
    }

    public void setNumber( int aNumber ) {
        number = aNumber;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The "other" group sorts last. Defined groups are ordered first by number and then by value
     * under the collation.
     */
    private int compareKey( GroupSortKey key ) {
        if( otherFlag ) {
            if( key.isOtherFlag() ) {
                return 0;
            }
            // other defined by another
            return 1;
        }
        if( key.isOtherFlag() ) {
            return -1;
        }
        if( number < key.getNumber() ) {
            return -1;
        } else if( number > key.getNumber() ) {
            return 1;
        }

        return CollationComparator.compareValues( getValue(), key.getValue() );
    }

    @Override
    public boolean equals( Object key ) {
        // Equality ignores number, while compareKey compares it, so equals and compareTo can
        // disagree.
        if( key instanceof GroupSortKey ) {
            GroupSortKey s = (GroupSortKey)key;
            if( otherFlag && s.isOtherFlag() ) {
                // a key which are an "other group" is always equal other
                return true;
            }
            if( !otherFlag && !s.isOtherFlag() ) {
                // it is a normal value:
                return CollationComparator.equal( getValue(), ( (GroupSortKey)key ).getValue() );
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if( otherFlag ) {
            // an "other" value has a hash code depending on the summary name only
            return new String( "GroupSortBySummaryOther" + summaryName ).hashCode();
        }
        if( value == null ) {
            // a fixed hash code for null values
            return hashNull;
        }
        // Uses the raw value's hash, while equals uses the collation. Values that are equal under
        // the collation can still get different hashes.
        return value.hashCode();
    }

    @Override
    public String toString() {
        if( otherFlag ) {
            return "Other"; //$NON-NLS-1$
        }
        return "BySummary: " + ( value );
    }

    @Override
    public int compareToValue( Object key ) {
        if( key instanceof GroupSortKey ) {
            return compareKey( (GroupSortKey)key );
        }
        return -1;
    }

}

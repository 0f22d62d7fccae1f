package com.inet.report.rowsource;

/**
 * Container that holds the ORIGINAL value of a group together with the range of rows it covers.
 */
public class OriginalObject extends RowSourceObject {

    /**
     * Hash shared by every object whose group value is null. It equals hashCode() of a fresh
     * instance, whose groupValue is still null.
     */
    private static int nullValueHash = new OriginalObject( OriginalObject.ORIGINAL_KEEP_VALUE_TOGETHER ).hashCode();

    /**
     * A contiguous range of row numbers.
     */
    private static class Range {

        private int lower;
        private int upper;

        private Range( int rowPosition ) {
            this.lower = rowPosition;
            this.upper = rowPosition;
        }

        /**
         * Extends the range by exactly one row. A position inside the range changes nothing, and a
         * gap of more than one throws.
         */
        private void addOneStep( int rowPosition ) {
            if( this.lower > rowPosition ) {
                if( Math.abs( this.lower - rowPosition ) > 1 )
                    throw new IllegalArgumentException( "The step is more than one" );
                this.lower = rowPosition;
            }
            if( this.upper < rowPosition ) {
                if( Math.abs( rowPosition - this.upper ) > 1 )
                    throw new IllegalArgumentException( "The step is more than one" );
                this.upper = rowPosition;
            }
        }

        /**
         * True when the row lies inside the range or directly next to it. For example, a range of
         * 4..6 accepts rows 3 through 7.
         */
        private boolean isNearRange( int row ) {
            if( this.lower > row ) {
                return Math.abs( this.lower - row ) <= 1;
            }
            if( this.upper < row ) {
                return Math.abs( row - this.upper ) <= 1;
            }
            return true;
        }
    }

    public static final int ORIGINAL_KEEP_VALUE_TOGETHER = 0;

    public static final int ORIGINAL_ON_CHANGE_OF_VALUE = 1;

    private final int type;

    private Object groupValue;

    private Range range;

    /**
     * Create new container
     *
     * @param type the type that defines how the original values with same group level will be grouped 
     */
    public OriginalObject( int type ) {
        super();
        if( type == ORIGINAL_KEEP_VALUE_TOGETHER || type == ORIGINAL_ON_CHANGE_OF_VALUE ) {
            this.type = type;
        } else {
            throw new IllegalArgumentException( "Unknown original type." );
        }
    }

    /**
     * Define the value of element which group level stayed unchanged.
     *
     * @param obj the value
     */
    public void setGroupValue( Object obj ) {
        groupValue = obj;
    }

    /**
     * Gets the value of group level.
     *
     * @return the value of the group level
     */
    @Override
    public Object getGroupValue() {
        return groupValue;
    }

    /**
     * Define the row number where the element stayed unchanged.
     * 
     * @param row in the ArrayRowSource
     */
    public void setRowNumber( int row ) {
        range = new Range( row );
    }

    /**
     * Compare ORIGINALs.
     *
     * @param obj the another ORIGINAL
     * @return the comparison result
     */
    private int compareOriginals( OriginalObject obj ) {
        if( this.range.lower > obj.range.upper ) {
            return 1;
        }
        if( this.range.upper < obj.range.lower ) {
            return -1;
        }
        return 0;
    }

    /**
     * Compares the element with some object. Only elements of class OriginalObject will be compared.
     * 
     * @param obj the object to compare
     * @return true if the objects are the same, otherwise false.
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof OriginalObject ) {
            OriginalObject original = (OriginalObject)obj;
            // For keep-value-together, equal values are equal regardless of position, so all rows
            // with a value form one group.
            if( type != ORIGINAL_ON_CHANGE_OF_VALUE ) {
                return RowSourceComparator.equal( this.getGroupValue(), original.getGroupValue() );
            } else {

                boolean result = false;
                if( RowSourceComparator.equal( this.getGroupValue(), ( (OriginalObject)obj ).getGroupValue() ) ) {

                    // equal values in adjacent rows are merged into one shared range
                    if( this.range.isNearRange( original.range.lower ) ) {
                        this.range.addOneStep( original.range.lower );
                        original.range = this.range;
                        result = true;
                    }
                    if( this.range.isNearRange( original.range.upper ) ) {
                        this.range.addOneStep( original.range.upper );
                        original.range = this.range;
                        result = true;
                    }
                }
                return result;
            }
        }

        return false;
    }

    /**
     * Gets the hashCode for this object.
     * 
     * @return the hashCode
     */
    @Override
    public int hashCode() {
        if( groupValue == null ) {
            return nullValueHash;
        }
        return groupValue.hashCode();
    }

    @Override
    public String toString() {
        return "OriginalSort: " + groupValue;
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSourceObject#compareRowSourceObject(java.lang.Object, int)
     */
    @Override
    public int compareRowSourceObject( Object obj, int changeMark ) {
        if( obj instanceof OriginalObject ) {
            return compareOriginals( (OriginalObject)obj );
        }
        return -1;
    }

    /**
     * Creates the OriginalObject.
     *
     * @param originalType original type
     * @param value the elements/group value changed.
     * @param pos row number in the ArrayRowSource
     * @return the created element
     */
    public static OriginalObject getOriginalObject( int originalType, Object value, int pos ) {
        int type = ORIGINAL_KEEP_VALUE_TOGETHER;
        // Only an originalType of 5 selects change-of-value grouping; every other value keeps
        // values together.
        if( originalType == 5 ) {
            type = ORIGINAL_ON_CHANGE_OF_VALUE;
        }
        OriginalObject o = new OriginalObject( type );
        o.setGroupValue( value );
        // pos is 1-based here, and the stored range is 0-based.
        o.setRowNumber( pos - 1 );
        return o;
    }

}

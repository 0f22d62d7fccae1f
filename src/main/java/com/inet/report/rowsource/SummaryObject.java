package com.inet.report.rowsource;

/**
 * A object which represent a section of the summary order.
 *
 */
public class SummaryObject extends RowSourceObject {

    /**
     * Hash of an empty instance, used for non-other summaries without a group value.
     */
    private static int nullValueHash = new SummaryObject().hashCode();

    private Object groupValue;

    private boolean isOther;

    private String otherFormula;

    private int number;

    private String otherName;

    /**
     * @param groupValue the new value to set
     */
    public void setGroupValue( Object groupValue ) {
        this.groupValue = groupValue;
    }

    /**
     * @return the group value
     */
    @Override
    public Object getGroupValue() {
        return groupValue;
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
     * @param otherFormula the other formula
     */
    public void setOtherFormula( String otherFormula ) {
        this.otherFormula = otherFormula;
    }

    /**
     * @return the formula from the other SectionDefinition
     */
    public String getOtherFormula() {
        return otherFormula;
    }

    /**
     * @param number the number position
     */
    public void setNumber( int number ) {
        this.number = number;
    }

    /**
     * @return the number position
     */
    public int getNumber() {
        return number;
    }

    /**
     * Other entries sort last; before that the summary position decides, and only equal positions
     * compare their group values with the given order.
     */
    private int compareSummaries( SummaryObject obj, int config ) {
        if( isOther ) {
            if( obj.getIsOther() ) {
                return 0;
            }
            return 1;
        }
        if( obj.getIsOther() ) {
            return -1;
        }

        if( number < obj.getNumber() ) {
            return -1;
        }
        if( number > obj.getNumber() ) {
            return 1;
        }

        return RowSourceComparator.compareObjects( getGroupValue(), obj.getGroupValue(), config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof SummaryObject ) {
            SummaryObject other = (SummaryObject)obj;
            // Two other entries are always equal, regardless of their formulas or positions.
            if( isOther && other.getIsOther() ) {
                return true;
            }
            // The summary position is ignored here, so equal may be true while compareSummaries
            // returns non zero.
            if( !isOther && !other.getIsOther() ) {
                return RowSourceComparator.equal( getGroupValue(), ( (SummaryObject)obj ).getGroupValue() );
            }
            return false;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if( isOther ) {
            return 0;
        }
        if( groupValue == null ) {
            return nullValueHash;
        }
        return groupValue.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if( isOther ) {
            return "Other";
        }
        return "BySummary: " + this.groupValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareRowSourceObject( Object obj, int config ) {
        if( obj instanceof SummaryObject ) {
            return compareSummaries( (SummaryObject)obj, config );
        }
        return -1;
    }

    /**
     * Gets the other label or null.
     * @return the other label
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * Sets the other label. The value will be set even if {@link #getIsOther()} of this object is false.
     *
     * @param otherName the other label
     */
    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }
}

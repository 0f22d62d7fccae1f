/*
 * Key under which a tree node is stored: a group value and a total flag, tied to the header of its
 * level. Equality and ordering use the flag and the value, while cellIndex and depth are set later
 * by assignCellIndexes.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.Element;
import com.inet.report.rowsource.RowComparer;

import javax.annotation.Nonnull;

public class GroupKey implements Comparable {

    private final CrossTabHeader header;

    private final Comparable     value;

    private final boolean        total;

    private int                  cellIndex;

    private int                  depth;

    private int                  level;

    public GroupKey( Comparable value, boolean total, @Nonnull CrossTabHeader header, int level ) {
        if( header == null ) {
            throw new IllegalArgumentException( "Parameter 'header' is null" );
        }
        this.header = header;
        this.value = value;
        this.total = total;
        this.level = level;
    }

    public int compareValues( GroupKey other ) {
        // Totals order after data keys; two keys of the same kind compare by value with sort 0.
        if( total && !other.total ) {
            return 1;
        }
        if( !total && other.total ) {
            return -1;
        }
        return RowComparer.compareValues( value, other.value, 0 );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( !(obj instanceof GroupKey) ) {
            return false;
        }
        GroupKey other = (GroupKey)obj;
        if( total != other.total ) {
            return false;
        }
        return RowComparer.equal( value, other.value );
    }

    @Override
    public int hashCode() {
        // The total flag is not hashed, so a total and a data key with equal values share a bucket
        // and only equals tells them apart; all null values share one fixed hash.
        return value == null ? 233 : value.hashCode();
    }

    public Comparable getValue() {
        return value;
    }

    public Element getElement() {
        // Totals show the header's text element, data keys its field element.
        return (total ? header.getText() : header.getFieldElement());
    }

    public CrossTabHeader getHeader() {
        return header;
    }

    public boolean isTotal() {
        return total;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public void setCellIndex( int cellIndex ) {
        this.cellIndex = cellIndex;
    }

    public void setDepth( int depth ) {
        this.depth = depth;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public int compareTo( Object arg0 ) {
        return compareValues( (GroupKey)arg0 );
    }

}

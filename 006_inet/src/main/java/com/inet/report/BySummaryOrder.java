package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.rowsource.RowValueSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * Definition of group sorting by summary values.
 */
@PublicApi
public class BySummaryOrder implements NodeParser, Serializable {

    /** Name of group when 'others' mode is enabled */
    public static final String DEFAULT_OTHER_NAME = "Other";

    /**
     * A sort type which includes all elements of a group.
     * This is the default order.
     */
    public static final int GROUP_SORT_ALL = 51;

    /** Display only the 'n' highest summary values */
    public static final int GROUP_SORT_TOP_N = 52;

    /** Display only the 'n' smallest summary values */
    public static final int GROUP_SORT_BOTTOM_N = 53;

    /** Display only the first 'n' percentage highest summary values */
    public static final int GROUP_SORT_TOP_N_PERCENTAGE = 54;

    /**
     * Display only the first 'n' percentage smallest summary values
     */
    public static final int GROUP_SORT_BOTTOM_N_PERCENTAGE = 55;

    /** The sorting type. */
    private int sortType = GROUP_SORT_ALL;

    /** Ascending summary value order */
    public static final int SORT_ASCENDING_ORDER = 1;

    /** Descending summary value order */
    public static final int SORT_DESCENDING_ORDER = 2;

    /** The sorting direction. */
    private int sortDirection = SORT_ASCENDING_ORDER;

    /** Put all other groups to group others */
    public static final int OTHER_RECORDS_GROUP_TO_OTHERS = 0;

    /** Discard all other groups */
    public static final int OTHER_RECORDS_DISCARD = 1;

    /** Mode of what should be done with the other records */
    private int otherMode = OTHER_RECORDS_DISCARD;

    /** Name of the grouping others */
    private String otherName = DEFAULT_OTHER_NAME;

    /**
     * Depending on the sort type this can be first 'n' ascending, first 'n' descending, first 'n' of all records.
     */
    private int n = 5;

    /** Summary fields, by which the sorting was done. */
    private List<Field> summaryFields;

    /** Set according to the sort type true|false */
    private boolean isPercentage = false;

    /** Data source for access to report field data. */
    private ReportDataAccess dataSource;

    /**
     * Temporary to assign the referenced group to its sorter.
     */
    private Group group;

    /** Assignment of all row indexes to their group */
    private Object[] rowGroups;

    /**
     * @return the rowGroups
     */
    Object[] getRowGroups() {
        return rowGroups;
    }

    /**
     * @param rowGroups the rowGroups to set
     */
    void setRowGroups( Object[] rowGroups ) {
        this.rowGroups = rowGroups;
    }

    /**
     * Sets the data source.
     *
     * @param dataSource data source for access to report field data
     */
    void setDataSource( ReportDataAccess dataSource ) {
        this.dataSource = dataSource;
    }

    /**
     * XML ids
     * @param map for the IDs
     */
    static void registerAttributeIds( StringIntMap map ) {
        map.put( "FirstNElements", 374 ); //$NON-NLS-1$
        map.put( "SortDirection", 375 ); //$NON-NLS-1$
        map.put( "SumSortType", 376 ); //$NON-NLS-1$
        map.put( "bysummary others group name", 372 ); //$NON-NLS-1$
        map.put( "bysummary others", 373 ); //$NON-NLS-1$

    }

    /**
     * Defines the sort type for this summary sorter.<br>
     * <ul>
     * <li>GROUP_SORT_ALL</li>
     * <li>GROUP_SORT_TOP_N</li>
     * <li>GROUP_SORT_BOTTOM_N</li>
     * <li>GROUP_SORT_TOP_N_PERCENTAGE</li>
     * <li>GROUP_SORT_BOTTOM_N_PERCENTAGE</li>
     * </ul>
     *
     * @param type sort type
     */
    public void setSortType( int type ) {
        this.sortType = type;
        // TOP types force descending and BOTTOM types ascending, so the first n after sorting are
        // the largest or smallest. GROUP_SORT_ALL and unknown values leave direction and
        // isPercentage as they were.
        if( type == GROUP_SORT_TOP_N ) {
            sortDirection = SORT_DESCENDING_ORDER;
            isPercentage = false;
        }
        if( type == GROUP_SORT_TOP_N_PERCENTAGE ) {
            sortDirection = SORT_DESCENDING_ORDER;
            isPercentage = true;
        }
        if( type == GROUP_SORT_BOTTOM_N ) {
            sortDirection = SORT_ASCENDING_ORDER;
            isPercentage = false;
        }
        if( type == GROUP_SORT_BOTTOM_N_PERCENTAGE ) {
            sortDirection = SORT_ASCENDING_ORDER;
            isPercentage = true;
        }
    }

    /**
     * Returns the sort type for this BySummaryOrder.
     *
     * @return the sort type
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * Gets the name of the grouping others.
     *
     * @return name for others group
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * Sets the number of elements to show.
     *
     * @param n number of elements to show
     */
    public void setN( int n ) {
        // Zero is allowed and shows no group. Every row then gets the others condition.
        if( ( n < 0 ) ) {
            throw ParamErrors.invalidIntParam( n, "N", null ); //$NON-NLS-1$
        }
        this.n = n;
    }

    /**
     * Returns the number of elements to show.
     *
     * @return the n-th element
     */
    public int getN() {
        return n;
    }

    /**
     * Sets the name for all other elements.
     *
     * @param otherName name for other elements
     */
    public void setOtherName( String otherName ) {
        // An empty name is rejected here. The parsers catch this and store "" directly, which is
        // the only way the name becomes empty.
        if( otherName == null || otherName.length() == 0 ) {
            throw ParamErrors.invalidParam( otherName, "otherName", null ); //$NON-NLS-1$
        }
        this.otherName = otherName;
    }

    /**
     * Gets mode how other elements should be handled.
     *
     * @return mode for others
     */
    public int getOther() {
        return otherMode;
    }

    /**
     * Sets mode how other elements should be handled.
     * <ul>
     * <li>OTHER_RECORDS_GROUP_TO_OTHERS</li>
     * <li>OTHER_RECORDS_DISCARD</li>
     * </ul>
     *
     * @param other the mode for the other groups
     */
    public void setOther( int other ) {
        this.otherMode = other;
    }

    /**
     * Sets the group to ByGroupOrder of group.
     *
     * @param group Group
     */
    void setGroup( Group group ) {
        this.group = group;
    }

    /**
     * Returns the field in summary "summaryField" at index i.
     *
     * @param i Index
     * @return return the Field
     * @exception IndexOutOfBoundsException When the index is wrong.
     */
    public SummaryField getSummaryField( int i ) {
        if( summaryFields == null ) {
            return null;
        }
        if( i < 0 || i >= summaryFields.size() ) {
            throw new IndexOutOfBoundsException( "getSummaryField(" + i + ")" );
        }
        return (SummaryField)summaryFields.get( i );
    }

    /**
     * Returns the number of summary fields in the list "summaryFields".
     *
     * @return number of summary fields in the list "summaryFields".
     */
    public int getSummaryFieldCount() {
        if( summaryFields != null ) {
            return summaryFields.size();
        }
        return 0;
    }

    /**
     * Add a field to the summary "summaryField".
     *
     * @param sField summary field to add
     */
    public void addSummaryField( SummaryField sField ) {
        if( summaryFields == null ) {
            // The list is created before the null check, so a rejected null still leaves an empty
            // list. From then on getSummaryField(i) throws instead of returning null.
            summaryFields = new ArrayList<>();
        }
        if( sField != null ) {
            summaryFields.add( sField );
        } else {
            throw ParamErrors.invalidParam( null, "summaryField", null ); //$NON-NLS-1$
        }
        if( group != null ) {
            // The group's references are rebuilt because the set of summary fields it depends on
            // has changed.
            group.resetReferences();
            group.setReferences();
        }
    }

    /**
     * Removes a Field from list "summaryField" at index.
     *
     * @param index Index of the entry in list "summaryField".
     */
    public void removeSummaryField( int index ) {
        if( summaryFields == null || index >= summaryFields.size() || index < 0 ) {
            throw new IndexOutOfBoundsException( "Index out of bounds or summary fields list is null" );
        }
        summaryFields.remove( index );
        if( group != null ) {
            group.resetReferences();
            group.setReferences();
        }
    }

    /**
     * Returns the summary sort direction.<br>
     * <ul>
     * <li>SORT_ASCENDING_ORDER</li>
     * <li>SORT_DESCENDING_ORDER</li>
     * </ul>
     *
     * @return the direction in which the elements in this group should be sorted.
     */
    public int getSortDirection() {
        return sortDirection;
    }

    /**
     * Sets the direction of sort in this group. It is only applied if the sort type is GROUP_SORT_ALL.
     * <ul>
     * <li>SORT_ASCENDING_ORDER</li>
     * <li>SORT_DESCENDING_ORDER</li>
     * </ul>
     *
     * @param dir direction
     */
    public void setSortDirection( int dir ) {
        // For the TOP and BOTTOM types the direction comes from setSortType and this call has no
        // effect. Parsers therefore set GROUP_SORT_ALL first.
        if( sortType == GROUP_SORT_ALL ) {
            sortDirection = dir;
        }
    }

    /**
     * Assigns all rows to groups and sets the rows to show to rowGroups. (Internal)
     *
     * @param lastGroupLevel last group level
     * @throws ReportException if no summary fields are set or the summary values can't be retrieved
     */
    void assignGroups( int lastGroupLevel ) throws ReportException {
        // Only a missing list is rejected; an empty list passes and makes all rows compare equal.
        if( summaryFields == null ) {
            throw ParamErrors.notInitialized( "BySummaryOrder: list of SummaryFields", null ); //$NON-NLS-1$
        }
        int groupLvl = lastGroupLevel + 1;
        // The array has one slot per row. Each slot gets an Integer group index or a condition
        // String.
        rowGroups = new Object[dataSource.getRowCount()];

        // Count the visible rows.
        int rowIndex = 0;
        int rowCount = dataSource.getRowSource().getRowCount();
        int visibleRowsCount = 0;
        while( rowIndex < rowCount ) {
            byte curGroupLvl = dataSource.getRowSource().getGroupLevel( rowIndex++ );

            // Rows of level 0 and rows deeper than groupLvl are not counted. This count is the
            // base for percentage limits.
            if( curGroupLvl == 0 ) {
                // continue
            } else if( curGroupLvl > groupLvl ) {
                // continue
            } else {
                visibleRowsCount++;
            }
        }
        // Assign rows to groups.
        int i = 0;
        while( i < rowCount ) {
            rowIndex = i++;
            if( i < rowCount ) {
                byte curGroupLvl = dataSource.getRowSource().getGroupLevel( i );
                // A range starts at rowIndex whatever its level and runs on over rows of level 0
                // or of level groupLvl and deeper. It ends at the first row of an outer level, 1
                // to groupLvl-1. Example with groupLvl 2 and levels [1,2,0,2,0,1,2]: the ranges
                // are [0,5) and [5,7), and each is sorted and cut on its own.
                while( curGroupLvl == 0 || curGroupLvl >= groupLvl ) {
                    if( ++i < rowCount ) {
                        curGroupLvl = dataSource.getRowSource().getGroupLevel( i );
                    } else {
                        break;
                    }
                }
            }
            assignGroupRange( rowIndex, i, groupLvl, visibleRowsCount );
        }
    }

    /**
     * Assigns a range of rows to groups.
     *
     * @param firstRow index of the first row in the range
     * @param lastRow index of the last row in the range plus 1
     * @param groupLvl group level
     * @param visibleRowsCount number of visible rows
     * @throws ReportException failing to retrieve values of summary fields
     */
    private void assignGroupRange( int firstRow, int lastRow, int groupLvl, int visibleRowsCount ) throws ReportException {
        int anzRows = lastRow - firstRow;
        IntList rows = new IntList( anzRows );
        for( int i = firstRow; i < lastRow; i++ ) {
            rows.addElement( i );
        }
        if( anzRows > 1 ) {
            // The merge sort reads from one list and writes into the other, so it needs a second
            // list with the same content; the clone provides it. Ranges of 0 or 1 rows are already
            // sorted.
            mergeSortRows( (IntList)rows.clone(), rows, 0, rows.size(), 0 );
        }
        // parse the sorted array.
        int visibleGroups = 0;
        // For GROUP_SORT_ALL the limit is the total row count, so every group in the range gets an
        // index and no row gets the condition String.
        if( sortType == GROUP_SORT_ALL || n < 0 ) {
            visibleGroups = dataSource.getRowCount();
        } else {
            if( isPercentage ) {
                // Integer division truncates, and the base is the visible row count of the whole
                // row source, not of this range. Example: 37 visible rows with n = 10 gives 370 /
                // 100 = 3 groups.
                visibleGroups = visibleRowsCount * n / 100;
            } else {
                if( n > anzRows ) {
                    visibleGroups = anzRows;
                } else {
                    visibleGroups = n;
                }
            }
        }
        String groupsNeg = "";
        StringBuilder collectGroupNeg = new StringBuilder();
        int currentRow = dataSource.getCurrentRow();
        int i = 0;
        while( visibleGroups > 0 && i < rows.size() ) {
            // Rows of a shown group get an Integer, its position in the sorted order. Rows past
            // the last shown group get the condition String further down, so rowGroups mixes both
            // types.
            rowGroups[rows.elementAt( i )] = new Integer( i );
            int j = i + 1;
            // Rows of level 0 or deeper than groupLvl that follow in sorted order are attached to
            // the same group index i. They do not use up one of visibleGroups.
            while( j < rows.size() && ( dataSource.getRowSource().getGroupLevel( rows.elementAt( j ) ) == 0 || dataSource.getRowSource().getGroupLevel( rows.elementAt( j ) ) > groupLvl ) ) {
                rowGroups[rows.elementAt( j )] = new Integer( i );
                j++;
            }
            visibleGroups--;
            if( sortType != GROUP_SORT_ALL ) {
                // collect the conditions of the visible groups
                if( collectGroupNeg.length() > 0 ) {
                    collectGroupNeg.append( " AND " );
                }

                Field field = group.getField();
                // Group indexes are row indexes plus one. The field value read next depends on
                // this cursor, so it is put back to currentRow after the loop.
                dataSource.setGroupIndex( rows.elementAt( i ) + 1 );
                Object v = dataSource.getFieldValue( false, field );
                if( v == null ) {
                    // A null group value cannot go through getValueCondition, so an explicit
                    // IsNull condition on the group field is written instead.
                    collectGroupNeg.append( "Not IsNull({" );
                    collectGroupNeg.append( group.getField().getRefName() );
                    collectGroupNeg.append( "})" );
                } else {
                    collectGroupNeg.append( group.getValueCondition( false, v ) );
                }
            }
            i = j;
        }

        if( sortType != GROUP_SORT_ALL ) {
            dataSource.setGroupIndex( currentRow );
            groupsNeg = collectGroupNeg.toString();
            // anzRows equals rows.size(), so every remaining sorted row gets the same condition
            // String. Conditions of shown groups are joined with " AND ". With n = 0 no group is
            // shown and the String is empty.
            while( i < anzRows ) {
                rowGroups[rows.elementAt( i )] = groupsNeg;
                i++;
            }
        }

    }

    /**
     * Set the content of the this row source to the RowGroups.
     *
     * @param rowSource the row source that is grouped.
     * @param startRow the first row in this row source.
     * @param endRow the row after the last row in this row source.
     */
    void fillRowGroups( RowValueSource rowSource, int startRow, int endRow ) {
        Object group;
        // Every row in [startRow, endRow) gets the same object: the row source value if it has
        // one, otherwise its index boxed as an Integer.
        if( rowSource.hasValue() ) {
            group = rowSource.getValue();
        } else {
            group = new Integer( rowSource.getIndex() );
        }

        for( int i = startRow; i < endRow; i++ ) {
            rowGroups[i] = group;
        }
    }

    /**
     * Sorts an array of rows by a merge sort using two <code>IntList</code>s. It is assumed that summaryFields is not null.
     *
     * @param oldA source list
     * @param A list that is filled with the sorted rows
     * @param fromIndex Beginning index
     * @param toIndex End index
     * @param off offset between the indexes of the two lists
     * @exception ReportException when retrieving the summary values of the BySummaryOrder
     */
    private void mergeSortRows( IntList oldA, IntList A, int fromIndex, int toIndex, int off ) throws ReportException {
        int length = toIndex - fromIndex;

        // Insertion sort on smallest arrays
        if( length < 7 ) {
            for( int i = fromIndex; i < toIndex; i++ ) {
                for( int j = i; j > fromIndex && ( compareRows( A.elementAt( j - 1 ), A.elementAt( j ) ) > 0 ); j-- ) {
                    int tmp = A.elementAt( j );
                    A.setElementAt( A.elementAt( j - 1 ), j );
                    A.setElementAt( tmp, j - 1 );
                }
            }
            return;
        }

        int destLow = fromIndex;
        int destHigh = toIndex;
        fromIndex += off;
        toIndex += off;
        // Each half is sorted into oldA by swapping the roles of the lists. With the top-level
        // offset of 0, negating off keeps it 0 and both lists use the same indexes.
        int mid = ( fromIndex + toIndex ) >> 1;
        mergeSortRows( A, oldA, fromIndex, mid, -off );
        mergeSortRows( A, oldA, mid, toIndex, -off );

        // If list is already sorted, just copy from oldA to A.
        if( compareRows( oldA.elementAt( mid - 1 ), oldA.elementAt( mid ) ) <= 0 ) {
            for( int i = destLow, p = fromIndex; i < destHigh; i++ ) {
                A.setElementAt( oldA.elementAt( p++ ), i );
            }
            return;
        }

        // Merge sorted halves of oldA into A
        for( int i = destLow, p = fromIndex, q = mid; i < destHigh; i++ ) {
            // Using <= takes from the low half on ties, which keeps rows with equal summary values
            // in their original row order.
            if( q >= toIndex || ( p < mid && ( compareRows( oldA.elementAt( p ), oldA.elementAt( q ) ) <= 0 ) ) ) {
                A.setElementAt( oldA.elementAt( p++ ), i );
            } else {
                A.setElementAt( oldA.elementAt( q++ ), i );
            }
        }
    }

    /**
     * Compares the summaryFields at the top group level of 2 rows in a row source by their value.
     *
     * @param row1 index of the first row
     * @param row2 index of the second row
     * @return 0 if the two rows contain equal values in all fields in {@link #summaryFields}; otherwise the comparison
     *         result of the first differing field, negated for descending order
     * @throws ReportException failing to retrieve values of summary fields
     */
    private int compareRows( int row1, int row2 ) throws ReportException {
        Object modus_o1, modus_o2;
        int currentRow = dataSource.getCurrentRow();
        // sort order multiplier
        int mult = 1;

        // Check sort
        if( sortDirection == SORT_DESCENDING_ORDER ) {
            // Reverse sort order
            mult = -1;
        }

        // Default equality
        int returnValue = 0;
        // More fields?
        for( int i = 0; i < summaryFields.size(); i++ ) {
            dataSource.setGroupIndex( row1 + 1 );
            modus_o1 = dataSource.getFieldValue( false, summaryFields.get( i ) );
            dataSource.setGroupIndex( row2 + 1 );
            modus_o2 = dataSource.getFieldValue( false, summaryFields.get( i ) );

            // mult reverses the result for descending order so that the largest summaries sort
            // first.
            returnValue = mult * FormulaValueHelper.compareValues( modus_o1, modus_o2 );
            if( returnValue != 0 ) {
                // The data source cursor is restored on both exits because callers read values
                // right after comparing.
                dataSource.setGroupIndex( currentRow );
                return returnValue;
            }
        }
        dataSource.setGroupIndex( currentRow );
        return returnValue;
    }

    /**
     * @param element element
     * @return the name
     */
    String parseChildElements( org.w3c.dom.Element element ) {
        NodeList nlist = element.getChildNodes();
        String name = "";
        for( int i = 0; i < nlist.getLength(); i++ ) {
            if( nlist.item( i ) instanceof org.w3c.dom.Element ) {
                org.w3c.dom.Element e = (org.w3c.dom.Element)nlist.item( i );
                if( e.getNodeName().equals( "Reference" ) ) {
                    String refName = e.getAttribute( "refname" );
                    // refname takes precedence over value. When several Reference children exist,
                    // the last non-empty name is returned.
                    if( refName.length() == 0 ) {
                        refName = e.getAttribute( "value" );
                    }
                    if( refName.length() > 0 ) {
                        name = refName;
                    }
                } else if( e.getNodeName().equals( "Attribute" ) ) {
                    String attName = e.getAttribute( "name" );
                    String value;
                    if( attName.length() > 0 ) {
                        if( attName.equals( "FirstNElements" ) ) {
                            value = e.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                // A non-numeric value throws NumberFormatException out of this
                                // method; nothing here catches it.
                                int v = Integer.parseInt( value );
                                if( v >= 0 ) {
                                    try {
                                        setN( v );
                                    } catch( Exception ex ) {
                                        // setN cannot throw for v >= 0, so this fallback to 0 is
                                        // not reached for the values that pass the check above.
                                        this.n = 0;
                                    }
                                }
                            }
                        } else if( attName.equals( "SortDirection" ) ) {
                            value = e.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                // first set type ALL, otherwise the direction would be ignored.
                                int v_first = Integer.parseInt( value );
                                // SumSortType may come later and replace the type, which also
                                // resets the direction for the TOP and BOTTOM types.
                                setSortType( BySummaryOrder.GROUP_SORT_ALL );
                                setSortDirection( v_first );
                            }
                        } else if( attName.equals( "SumSortType" ) ) {
                            value = e.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                int v_first = Integer.parseInt( value );
                                setSortType( v_first );
                            }
                        } else if( attName.equals( "bysummary others" ) ) {
                            value = e.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                int number = Integer.parseInt( value );
                                setOther( number );
                            }
                        } else if( attName.equals( "bysummary others group name" ) ) {
                            value = e.getAttribute( "value" );
                            if( value != null && value.length() != 0 ) {
                                try {
                                    setOtherName( value );
                                } catch( Exception exc ) {
                                    this.otherName = "";
                                }
                            }

                        }
                    }
                } else {
                    // Elements other than Reference and Attribute are treated as attributes named
                    // after the element. Their names must match AttributeName constants, or they
                    // are ignored.
                    String atts = e.getAttribute( "value" );
                    applyAttribute( e.getNodeName(), atts );
                }
            }
        }

        return name;
    }

    /**
     * Returns a text representation of the state of this summary sorter.
     *
     * @return text
     */
    public String paramString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "SummaryField: " ); //$NON-NLS-1$
        for( int i = 0; summaryFields != null && i < summaryFields.size(); i++ ) {
            sb.append( summaryFields.get( i ) );
            sb.append( " | " ); //$NON-NLS-1$
        }
        switch( sortType ) {
        case GROUP_SORT_ALL:
            sb.append( "All" ); //$NON-NLS-1$
            break;
        case GROUP_SORT_TOP_N:
            sb.append( "Top_N: " + n ); //$NON-NLS-1$
            break;
        case GROUP_SORT_BOTTOM_N:
            sb.append( "Bottom_N: " + n ); //$NON-NLS-1$
            break;
        case GROUP_SORT_TOP_N_PERCENTAGE:
            sb.append( "Top_N_Percentage: " + n ); //$NON-NLS-1$
            break;
        case GROUP_SORT_BOTTOM_N_PERCENTAGE:
            sb.append( "Bottom_N_Percentage: " + n ); //$NON-NLS-1$
            break;
        default:
            sb.append( sortType );
            break;
        }
        sb.append( " | " ); //$NON-NLS-1$
        switch( sortDirection ) {
        case SORT_ASCENDING_ORDER:
            sb.append( "asc" ); //$NON-NLS-1$
            break;
        case SORT_DESCENDING_ORDER:
            sb.append( "desc" ); //$NON-NLS-1$
            break;
        default:
            sb.append( sortDirection );
        }
        sb.append( " | " ); //$NON-NLS-1$
        // Outside GROUP_TO_OTHERS mode "null" is printed in place of the name.
        sb.append( otherMode == BySummaryOrder.OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null );
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof BySummaryOrder ) ) {
            return false;
        }
        BySummaryOrder aO = (BySummaryOrder)obj;
        if( getSortType() != aO.getSortType() ) {
            return false;
        }
        if( getSortDirection() != aO.getSortDirection() ) {
            return false;
        }
        // Only the first summary field takes part in the comparison. A missing or empty list
        // counts as null.
        if( !ObjectUtils.isEqual( getSummaryFieldCount() > 0 ? getSummaryField( 0 ) : null, aO.getSummaryFieldCount() > 0 ? aO.getSummaryField( 0 ) : null ) ) {
            return false;
        }
        if( getN() != aO.getN() ) {
            return false;
        }
        if( getOther() != aO.getOther() ) {
            return false;
        }
        // The other name only counts when other groups are collected under it. In discard mode it
        // is ignored.
        if( getOther() == OTHER_RECORDS_GROUP_TO_OTHERS ) {
            if( !getOtherName().equals( aO.getOtherName() ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attribute names in the report.xml
     */
    private enum AttributeName {
        DefaultAttribute,
        Reference,
        /** The first Nth elements. */
        FirstNElements,
        /**
         * Sort direction for all elements within this group. The value is the static field SORT_[A|DE]SCENDING_ORDER
         */
        SortDirection,
        /** The sort type. */
        SumSortType,

        /** Put all other groups to group others Mode of what should be done with the other records */
        BySummaryOthers,
        /** Name of the grouping others */
        BySummaryOthersGroupName,
    }

    /**
     * Parses the whole element and returns all definitions in it.
     *
     * @param tag containing tag
     * @param atName Name of the current attribute
     * @param attr Attributes which will be parsed
     * @return always null
     * @throws FatalParserException Thrown when a Reference element has no value
     *
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String atName, Attributes attr, Map<String, Object> parserMap ) throws FatalParserException {
        // get attribute name
        AttributeName attrTag;
        try {
            // Unknown tag names map to DefaultAttribute instead of failing.
            attrTag = AttributeName.valueOf( atName );
        } catch( IllegalArgumentException e ) {
            attrTag = AttributeName.DefaultAttribute;
        }
        String value;
        switch( attrTag ) {
        case Reference:
            value = attr.getValue( "value" );
            // A missing value attribute is fatal, while an empty one only skips the field.
            if( value == null ) {
                throw new FatalParserException( atName, attr, "Reference: value is empty ", 0 );
            }
            if( value.length() > 0 ) {
                try {
                    // Failures while creating the field, including a field that is not a
                    // SummaryField, are printed and dropped. The parse then goes on without that
                    // field.
                    Field f = Fields.createField( attr, dataSource.getReportContext() );
                    if( f != null ) {
                        addSummaryField( (SummaryField)f );
                    }
                } catch( Exception e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
            break;
        default:
            // the attribute tag is written as an attribute to the element.
            try {
                value = attr.getValue( "value" );
                // Parse errors such as a non-numeric value are swallowed, and the affected setting
                // keeps its previous value.
                applyAttribute( atName, value );
            } catch( Exception e ) {
                //dont care
            }
        }
        // No child parser is returned, so nested elements are handled through this same object.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String currentTag, Map<String, Object> parserMap ) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag finishedSelf, String finishedChildTag, Map<String, Object> parserMap ) throws FatalParserException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> parserMap ) throws FatalParserException {
    }

    /**
     * Writes the XML attributes for this class.
     *
     * @param sb buffer for XML
     * @param indentLevel identation level
     */
    void writeXml( StringBuilder sb, int indentLevel ) {
        String ind0 = BaseUtils.getIndent( indentLevel );

        sb.append( ind0 + "<" + XMLTag.GroupBySummary.name() + ">\n" + '\n' );
        indentLevel++;

        for( int i = 0; summaryFields != null && i < summaryFields.size(); i++ ) {
            XmlWriter.writeReference( sb, indentLevel, summaryFields.get( i ), "id" );
        }

        XmlWriter.writeAttribute( sb, indentLevel, AttributeName.FirstNElements.name(), XmlWriter.toAttributeValue( n ) );
        // SortDirection is written before SumSortType. On reading, the direction is applied under
        // GROUP_SORT_ALL, and the later sort type then takes over or derives the direction.
        XmlWriter.writeAttribute( sb, indentLevel, AttributeName.SortDirection.name(), XmlWriter.toAttributeValue( sortDirection ) );
        XmlWriter.writeAttribute( sb, indentLevel, AttributeName.SumSortType.name(), XmlWriter.toAttributeValue( sortType ) );

        XmlWriter.writeAttribute( sb, indentLevel, AttributeName.BySummaryOthers.name(), XmlWriter.toAttributeValue( otherMode ) );
        XmlWriter.writeAttribute( sb, indentLevel, AttributeName.BySummaryOthersGroupName.name(), otherName );

        indentLevel--;
        sb.append( ind0 + "<" + "/" + XMLTag.GroupBySummary.name() + ">\n" + '\n' );
    }

    /**
     * @param attrName name of attribute (has to match the enum of AttributeName in this class
     * @param value value of attribute
     */
    private void applyAttribute( String attrName, String value ) {
        // A missing value leaves every setting untouched.
        if( value == null ) {
            return;
        }
        int v;
        // get attribute name
        AttributeName attrTag;
        try {
            attrTag = AttributeName.valueOf( attrName );
        } catch( IllegalArgumentException e ) {
            attrTag = AttributeName.DefaultAttribute;
        }
        switch( attrTag ) {
        case FirstNElements:
            v = Integer.parseInt( value );
            if( v >= 0 ) {
                try {
                    setN( v );
                } catch( Exception ex ) {
                    this.n = 0;
                }
            }
            break;
        case SortDirection:
            // first set type ALL, otherwise the direction would be ignored.
            int v_first = Integer.parseInt( value );
            setSortType( BySummaryOrder.GROUP_SORT_ALL );
            setSortDirection( v_first );
            break;
        case SumSortType:
            v = Integer.parseInt( value );
            setSortType( v );
            break;
        case BySummaryOthers:
            int number = Integer.parseInt( value );
            setOther( number );
            break;
        case BySummaryOthersGroupName:
            try {
                setOtherName( value );
            } catch( Exception ex ) {
                // setOtherName rejects empty values, so an empty name is stored directly.
                this.otherName = "";
            }
            break;
        default:
            break;
        }
    }

    /**
     * Clone this object.
     *
     * @return a new BySummaryOrder
     */
    public BySummaryOrder copy() {
        BySummaryOrder newo = new BySummaryOrder();
        // group and dataSource are shared with the copy. The field list is a new list holding the
        // same field objects. rowGroups is not copied.
        newo.group = this.group;
        newo.isPercentage = this.isPercentage;
        newo.n = this.n;
        newo.otherMode = this.otherMode;
        newo.otherName = this.otherName;
        newo.dataSource = this.dataSource;
        newo.sortDirection = this.sortDirection;
        newo.sortType = this.sortType;
        // The list is copied so that adding or removing fields on the copy does not change this
        // instance.
        newo.summaryFields = this.summaryFields == null ? null : new ArrayList<>( this.summaryFields );
        return newo;
    }
}

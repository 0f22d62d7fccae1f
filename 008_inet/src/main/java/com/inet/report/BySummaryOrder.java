package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.list.FieldList;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.rowsource.GroupSortBySummary;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * Sort order of the groups of a level by the values of summary fields.
 */
public class BySummaryOrder implements Serializable, NodeParser {

    /**
     * Default name for rows group that consists of non top/bottom n elements.
     */
    public static final String DEFAULT_OTHER_NAME = "Other";

    /**
     * All rows in the level will be sorted and displayed.
     */
    public static final int GROUP_SORT_ALL = 51;
    /**
     * Only N records with the highest summary values are included, one group per record.
     */
    public static final int GROUP_SORT_TOP_N = 52;
    /**
     * Only N records with the lowest summary values are included, one group per record.
     */
    public static final int GROUP_SORT_BOTTOM_N = 53;
    /**
     * Only N percent of the records with the highest summary values are included, one group per record.
     */
    public static final int GROUP_SORT_TOP_N_PERCENTAGE = 54;
    /**
     * Only N percent of the records with the lowest summary values are included, one group per record.
     */
    public static final int GROUP_SORT_BOTTOM_N_PERCENTAGE = 55;

    /**
     * Contains the sorting type.
     */
    private int sortType = GROUP_SORT_ALL;

    /**
     * Ascending sort direction.
     */
    public static final int SORT_ASCENDING_ORDER = 1;
    /**
     * Descending sort direction.
     */
    public static final int SORT_DESCENDING_ORDER = 2;
    /**
     * Contains the sorting direction.
     */
    private int sortDirection = SORT_ASCENDING_ORDER;

    /**
     * Records that do not make it into the top or bottom n groups are combined into a
     * separate group, called other.
     */
    public static final int OTHER_RECORDS_GROUP_TO_OTHERS = 0;
    /**
     * Records that do not make it into the top or bottom n groups are discarded.
     */
    public static final int OTHER_RECORDS_DISCARD = 1;
    /**
     * Contains the mode for the records outside the top/bottom groups.
     */
    private int otherRecordsMode = OTHER_RECORDS_DISCARD;
    /**
     * Contains the name of the others group.
     */
    private String otherName = DEFAULT_OTHER_NAME;
    /**
     * Number (or percentage) of groups included for all sort types except ALL sorting.
     */
    private int n = 5;

    private FieldList summaryFields;

    /**
     * If percentage sorting must be used.
     */
    private boolean percentage = false;

    private ChartSource context;

    private Group group;

    void setContext( ChartSource context ) {
        this.context = context;
    }

    private Object[] values;

    Object[] getValues() {
        return values;
    }
    void setValues(Object[] values) {
        this.values = values;
    }

    /**
     * These names must match the attribute names writeXml writes and parseChildElements reads.
     */
    static void registerAttributeIds(  StringIntMap map ) {
        map.put( "FirstNElements", 374 );
        map.put( "SortDirection", 375 );
        map.put( "SumSortType", 376 );
        map.put( "bysummary others group name", 372 );
        map.put( "bysummary others", 373 );
    }

    /**
     * Sets the type of sorting to be performed.
     *
     * @param type One of the:
     *            <ul>
     *            <li>{@link #GROUP_SORT_ALL}</li>
     *            <li>{@link #GROUP_SORT_TOP_N}</li>
     *            <li>{@link #GROUP_SORT_BOTTOM_N}</li>
     *            <li>{@link #GROUP_SORT_TOP_N_PERCENTAGE}</li>
     *            <li>{@link #GROUP_SORT_BOTTOM_N_PERCENTAGE}</li>
     *            </ul>
     */
    public void setSortType( int type ) {
        // Top types force descending and bottom types ascending, so the largest or smallest
        // summary values come first. ALL keeps the current direction. The percentage types set
        // percentage, which makes sortRange read n as a percent.
        sortType = type;
        percentage = false;
        if( sortType == GROUP_SORT_TOP_N ) {
            sortDirection = SORT_DESCENDING_ORDER;
        }
        if( sortType == GROUP_SORT_TOP_N_PERCENTAGE ) {
            sortDirection = SORT_DESCENDING_ORDER;
            percentage = true;
        }
        if( sortType == GROUP_SORT_BOTTOM_N ) {
            sortDirection = SORT_ASCENDING_ORDER;
        }
        if( sortType == GROUP_SORT_BOTTOM_N_PERCENTAGE ) {
            sortDirection = SORT_ASCENDING_ORDER;
            percentage = true;
        }
    }

    /**
     * Returns the type of sorting to be performed.
     *
     * @return One of the:
     *            <ul>
     *            <li>{@link #GROUP_SORT_ALL}</li>
     *            <li>{@link #GROUP_SORT_TOP_N}</li>
     *            <li>{@link #GROUP_SORT_BOTTOM_N}</li>
     *            <li>{@link #GROUP_SORT_TOP_N_PERCENTAGE}</li>
     *            <li>{@link #GROUP_SORT_BOTTOM_N_PERCENTAGE}</li>
     *            </ul>
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * Returns the name of the others rows group.
     *
     * @return The name of the others group
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * Sets the number of items in top N filter.
     *
     * @param n the top/bottom rows count
     */
    public void setN( int n ) {
        // Negative counts are rejected. Building that exception reads context, so setContext must
        // have run before.
        if( n < 0 ) {
            throw ReportNameExceptionFactory.invalidArgumentException( context.getEngine(), n, "N" );
        }
        this.n = n;
    }

    /**
     * Returns the number of items in a top N filter.
     *
     * @return the number of items in a top N filter
     */
    public int getN() {
        return n;
    }

    /**
     * Sets the name of the others group.
     *
     * @param otherName name of the others group
     */
    public void setOtherName( String otherName ) {
        // Null and empty names are rejected, and the exception needs context to be set.
        if( otherName == null || otherName.length() == 0 ) {
            throw ReportNameExceptionFactory.invalidArgumentException( context.getEngine(), otherName, "otherName" );
        }
        this.otherName = otherName;
    }

    /**
     * Returns modus for rows that does not within the top/bottom group.
     *
     * <p>
     * Values can be
     * <ul>
     * <li>{@link #OTHER_RECORDS_GROUP_TO_OTHERS} or</li>
     * <li>{@link #OTHER_RECORDS_DISCARD}</li>
     * </ul>
     * </p>
     *
     * @return display mode of the others group
     */
    public int getOther() {
        return otherRecordsMode;
    }

    /**
     * Sets modus for rows that does not within the top/bottom group.
     *
     * <p>
     * Values can be
     * <ul>
     * <li>{@link #OTHER_RECORDS_GROUP_TO_OTHERS} or</li>
     * <li>{@link #OTHER_RECORDS_DISCARD}</li>
     * </ul>
     * </p>
     *
     * @param otherMode modus for rows that does not within the top/bottom group
     */
    public void setOther( int otherMode ) {
        otherRecordsMode = otherMode;
    }

    void setGroup( Group group ) {
        this.group = group;
    }

    /**
     * Returns the summary field at specified index.
     *
     * @param index of the field
     * @return the field
     */
    public SummaryField getSummaryField( int index ) {
        // Without a list this returns null. With a list, any index outside it, including 0 on an
        // empty list, throws.
        if( summaryFields == null ) {
            return null;
        }
        if( index >= 0 && index < summaryFields.size() ) {
            return (SummaryField)summaryFields.get( index );
        }
        throw new IndexOutOfBoundsException( "getSummaryField(" + index + ")" );
    }

    FieldList getSummaryFields() {
        return summaryFields;
    }

    /**
     * Returns the count of summary fields.
     *
     * @return count of summary fields
     */
    public int getSummaryFieldCount() {
        return summaryFields != null ? summaryFields.size() : 0;
    }

    /**
     * Adds summary field.
     *
     * @param summaryField summary field to be added
     */
    public void addSummaryField( SummaryField summaryField ) {
        if( summaryFields == null ) {
            summaryFields = new FieldList();
        }
        if( summaryField == null ) {
            throw ReportNameExceptionFactory.invalidArgumentException( context.getEngine(), (Object)null, "summaryField" );
        }
        summaryFields.add( summaryField );
    }

    /**
     * Removes summary field at specified index.
     *
     * @param index of the field
     */
    public void removeSummaryField( int index ) {
        if( summaryFields == null || index >= summaryFields.size() || index < 0 ) {
            throw new IndexOutOfBoundsException( "Index out of bounds or summary fields list is null" );
        }
        summaryFields.remove( index );
    }

    /**
     * Returns the direction of sorting to be performed.
     *
     * @return sorting direction
     * @see #SORT_ASCENDING_ORDER
     * @see #SORT_DESCENDING_ORDER
     */
    public int getSortDirection() {
        return sortDirection;
    }

    /**
     * Sets the direction of sorting to be performed.
     * <p>
     * Do not work without GROUP_SORT_ALL.
     * </p>
     *
     * @param sortDirection be performed.
     */
    public void setSortDirection( int sortDirection ) {
        // The direction only changes while the type is ALL; for top/bottom types setSortType fixes
        // it. Parsing therefore switches to ALL before applying SortDirection, and a SumSortType
        // read afterwards sets the direction again.
        if( sortType == GROUP_SORT_ALL ) {
            this.sortDirection = sortDirection;
        }
    }

    /**
     * Distributes level entries between summary of group for sorting elements.
     *
     * @param level level for sorting grouping
     * @throws ReportException if something gone wrong
     */
    void assignGroups( int level ) throws ReportException {
        // There is nothing to sort by without summary fields. context must be set before this is
        // called.
        if( summaryFields == null ) {
            throw ReportNameExceptionFactory.argumentEmptyException( context.getEngine(), "BySummaryOrder: list of SummaryFields" );
        }
        // From here on level is the argument plus one, which is the value compared with
        // getGroupLevel. A group level of 0 marks a row that starts no group.
        level++;
        // values is rebuilt on every call, and sortRange writes one entry per row index.
        values = new Object[context.getColumnCount()];

        int i = 0;
        int rowCount = context.getRowSource().getRecordCount();

        // count the rows that start a group on this or a higher level
        int orderCount = 0;
        for( int j = 0; j < rowCount; j++ ) {
            int rlevel = context.getRowSource().getGroupLevel( j );
            if( (rlevel != 0) && (rlevel <= level) ) {
                orderCount++;
            }
        }
        int start = 0;
        // Splits the rows into ranges. A range ends before the next row whose level is non-zero
        // and below level, and each range is sorted and ranked on its own. Example with level 2:
        // row levels 1,2,0,2,0,1,2 give ranges [0,5) and [5,7).
        while( start < rowCount ) {
            i = start + 1;
            if( i < rowCount ) {
                int rlevel = context.getRowSource().getGroupLevel( i );
                while( rlevel == 0 || rlevel >= level ) {
                    i++;
                    if( i >= rowCount ) {
                        break;
                    }
                    rlevel = context.getRowSource().getGroupLevel( i );
                }
            }
            // from "start" to "i" we have one group
            sortRange( start, i, level, orderCount );
            start = i;
        }
    }

    private void sortRange( int start, int i, int level, int orderCount ) throws ReportException {
        // Fill group data into IntList
        int logicalSize = i - start;
        IntList sortedList = new IntList( logicalSize );
        for( int j = start; j < i; j++ ) {
            sortedList.addElement( j );
        }

        if( logicalSize > 1 ) {
            // mergeSort uses its first argument as scratch space, and it must start as an exact
            // copy of the second. The clone supplies that copy, and the sorted row indices end up
            // in sortedList. A range of one row or none needs no sorting.
            mergeSort( (IntList)sortedList.clone(), sortedList, 0, sortedList.size(), 0 );
        }
        i = 0;
        int lowRatio;
        // lowRatio is how many groups in this range get a rank. For ALL it is the same count that
        // sized values, so it never cuts a range short. Percentage uses orderCount, which counts
        // groups over all ranges rather than this range's size, with integer division: 12 groups
        // at n = 25 give 3, and 3 groups at n = 10 give 0. Plain top/bottom is capped at the range
        // size.
        if( sortType == GROUP_SORT_ALL || n < 0 ) {
            lowRatio = context.getColumnCount();
        } else if( percentage ) {
            lowRatio = (orderCount * n) / 100;
        } else {
            lowRatio = n > logicalSize ? logicalSize : n;
        }
        int idx = 0;
        StringBuffer sql = new StringBuffer();
        int row = context.getRowCount();
        // Each pass ranks one group. The row at idx gets rank idx, and every following row up to
        // the next group start at this level or above gets the same rank, so detail rows stay with
        // their group. Ranks are list positions, not consecutive numbers: group starts at sorted
        // positions 0 and 3 get ranks 0 and 3.
        while( lowRatio > 0 && idx < sortedList.size() ) {
            values[sortedList.elementAt( idx )] = new Integer( idx );
            // sort all rows when levels are same
            i = idx + 1;
            while( i < sortedList.size() ) {
                int order = context.getRowSource().getGroupLevel( sortedList.elementAt( i ) );
                if( order != 0 && order <= level ) {
                    break;
                }
                values[sortedList.elementAt( i )] = new Integer( idx );
                i++;
            }
            lowRatio--;
            // For top/bottom sorts the loop also builds a filter that excludes each ranked group's
            // value, shaped like ({field}<>v1) AND ({field}<>v2). Formula groups put the formula
            // text in parentheses in place of the field reference.
            if( sortType != GROUP_SORT_ALL ) {
                if( sql.length() > 0 ) {
                    sql.append( " AND " );
                }
                Field summaryField = group.field;
                sql.append( '(' );
                if( group.formula != null ) {
                    sql.append( '(' );
                    sql.append( ((FormulaField)summaryField).getFormula() );
                    sql.append( ')' );
                } else {
                    sql.append( '{' );
                    sql.append( summaryField.getRefName() );
                    sql.append( '}' );
                }
                sql.append( "<>" );
                // Positions are one-based: row index r sits at position r + 1. compareRows uses
                // the same mapping.
                context.setPosition( sortedList.elementAt( idx ) + 1 );
                Report.appendSqlValue( context.getFieldValue( false, summaryField ), sql );
                sql.append( ')' );
            }
            idx = i;
        }
        // Rows left unranked get the filter text, a String, while ranked rows hold an Integer, so
        // readers of values can tell the two apart. The position saved before the loop is restored
        // first.
        if( sortType != GROUP_SORT_ALL ) {
            context.setPosition( row );
            String filter = sql.toString();
            for( int j = idx; j < logicalSize; j++ ) {
                values[sortedList.elementAt( j )] = filter;
            }
        }
    }

    /**
     * Rows from "from" inclusive to "to" exclusive get one value: the others group gets its
     * summary name as a String, other groups their order as an Integer. This is the same
     * Integer/String split that sortRange writes.
     */
    void fillValues( GroupSortBySummary group, int from, int to ) {
        Object v;
        if( group.isOther() ) {
            v = group.getSummaryName();
        } else {
            v = new Integer( group.getOrder() );
        }
        for( int i = from; i < to; i++ ) {
            values[i] = v;
        }
    }

    /**
     * Sorts the specified range of row indices by the values of the summary fields.
     * <p>
     * This sort is guaranteed to be <i>stable</i>: equal elements will not be reordered
     * as a result of the sort.
     * <p>
     * The sorting algorithm is a modified mergesort (in which the merge is omitted if the
     * highest element in the low sublist is less than the lowest element in the high
     * sublist). This algorithm offers guaranteed n*log(n) performance.
     *
     * @param source Source array containing original elements
     * @param dest Destination array for sorted elements
     * @param low Start index
     * @param high End index
     * @param off Offset
     * @throws ReportException if something gone wrong
     */
    private void mergeSort( IntList source, IntList dest, int low, int high, int off ) throws ReportException {
        int length = high - low;

        // Insertion sort on smallest arrays
        if( length < 7 ) {
            for( int i = low; i < high; i++ ) {
                for( int j = i; j > low && compareRows( dest.elementAt( j - 1 ), dest.elementAt( j ) ) > 0; j-- ) {
                    int temp = dest.elementAt( j );
                    dest.setElementAt( dest.elementAt( j - 1 ), j );
                    dest.setElementAt( temp, j - 1 );
                }
            }
            return;
        }

        // Recursively sort halves of dest into the source
        int destLow = low;
        int destHigh = high;
        // off shifts the range in the other list. The recursive calls swap the roles of source and
        // dest, so each level merges from the list the level below wrote into. sortRange passes 0,
        // so both lists share index positions.
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSort( dest, source, low, mid, -off );
        mergeSort( dest, source, mid, high, -off );

        // If list is already sorted, just copy from source to dest. This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if( compareRows( source.elementAt( mid - 1 ), source.elementAt( mid ) ) <= 0 ) {
            int p = low;
            for( int q = destLow; q < destHigh; q++ ) {
                dest.setElementAt( source.elementAt( p++ ), q );
            }
            return;
        }

        // Merge sorted halves (now in source) into dest
        int q = mid;
        for( int p = low, i = destLow; i < destHigh; i++ ) {
            // Ties take from the low half, which keeps equal rows in their original order.
            if( q >= high || p < mid && compareRows( source.elementAt( p ), source.elementAt( q ) ) <= 0 ) {
                dest.setElementAt( source.elementAt( p++ ), i );
            } else {
                dest.setElementAt( source.elementAt( q++ ), i );
            }
        }
    }

    /**
     * The first summary field that differs decides, and all fields equal yields 0. Descending
     * negates the result. getFieldValue reads at the current position, so that position is saved
     * and restored on every exit.
     */
    private int compareRows( int o1, int o2 ) throws ReportException {
        int ret = 0;
        int row = context.getRowCount();
        int r = 1;
        if( sortDirection == SORT_DESCENDING_ORDER ) {
            r = -1;
        }
        for( int i = 0; i < summaryFields.size(); i++ ) {
            context.setPosition( o1 + 1 );
            Object v1 = context.getFieldValue( false, summaryFields.get( i ) );
            context.setPosition( o2 + 1 );
            Object v2 = context.getFieldValue( false, summaryFields.get( i ) );
            ret = r * FormulaFunctions.compareValues( v1, v2 );
            if( ret != 0 ) {
                context.setPosition( row );
                return ret;
            }
        }
        context.setPosition( row );
        return ret;
    }

    /**
     * Generate XML from object.
     *
     * @param buff buffer to write XML to.
     * @param tab indention of sub-elements.
     */
    void writeXml( StringBuffer buff, int tab ) {
        // Writes the names parseChildElements and registerAttributeIds use. SortDirection comes
        // before SumSortType, so on reload the direction is set while the type is still ALL.
        String tabs = BaseUtils.getSpaces( tab );
        buff.append( tabs + "<GroupBySummary>\n\n" );
        tab++;

        // write summary fields
        for( int i = 0; summaryFields != null && i < summaryFields.size(); i++ ) {
            XmlWriterUtil.writeFieldReference( buff, tab, summaryFields.get( i ), "id" );
        }
        // write other members
        XmlWriterUtil.writeAttributeElement( buff, tab, "FirstNElements", XmlWriterUtil.intToString( n ) );
        XmlWriterUtil.writeAttributeElement( buff, tab, "SortDirection", XmlWriterUtil.intToString( sortDirection ) );
        XmlWriterUtil.writeAttributeElement( buff, tab, "SumSortType", XmlWriterUtil.intToString( sortType ) );
        XmlWriterUtil.writeAttributeElement( buff, tab, "bysummary others", XmlWriterUtil.intToString( otherRecordsMode ) );
        XmlWriterUtil.writeAttributeElement( buff, tab, "bysummary others group name", otherName );

        tab--;
        buff.append( tabs + "</GroupBySummary>\n\n" );
    }

    /**
     * This parser does not use DOM parsing.
     *
     * @return always {@code false}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * Not used, this parser does not use DOM parsing.
     */
    @Override
    public void parseDOM( Node groupbySummary, Map embeddedResolver ) throws ElementParseException {
    }

    /**
     * Reads the members of this object from the child elements of the given element.
     *
     * @param node {@code Element} to parse the data from.
     * @return reference
     */
    String parseChildElements( org.w3c.dom.Element node ) {
        NodeList children = node.getChildNodes();
        String reference = "";
        for( int i = 0; i < children.getLength(); i++ ) {
            if( children.item( i ) instanceof org.w3c.dom.Element ) {
                org.w3c.dom.Element child = (org.w3c.dom.Element)children.item( i );

                if( child.getNodeName().equals( "Reference" ) ) {
                    //read reference
                    String ref = child.getAttribute( "refname" );
                    // refname is preferred and value is the fallback. The last non-empty Reference
                    // wins, and an empty string is returned if there is none.
                    if( ref.isEmpty() ) {
                        ref = child.getAttribute( "value" );
                    }
                    if( ref.length() > 0 ) {
                        reference = ref;
                    }

                } else if( child.getNodeName().equals( "Attribute" ) ) {

                    String name = child.getAttribute( "name" );
                    if( name.length() > 0 ) {
                        if( name.equals( "FirstNElements" ) ) {
                            String value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                // Integer.parseInt throws NumberFormatException on non-numeric
                                // text, and this method does not catch it. A negative count is
                                // ignored and the previous n is kept.
                                int n = Integer.parseInt( value );
                                if( n >= 0 ) {
                                    try {
                                        setN( n );
                                    } catch( Exception e ) {
                                        this.n = 0;
                                    }
                                }
                            }
                        } else if( name.equals( "SortDirection" ) ) {
                            String value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                int dir = Integer.parseInt( value );
                                // The type is switched to ALL so the direction is accepted; a
                                // later SumSortType restores the real type.
                                setSortType( GROUP_SORT_ALL );
                                setSortDirection( dir );
                            }
                        } else if( name.equals( "SumSortType" ) ) {
                            String value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                int type = Integer.parseInt( value );
                                setSortType( type );
                            }

                        } else if( name.equals( "bysummary others" ) ) {
                            String value = child.getAttribute( "value" );
                            if( value.length() > 0 ) {
                                int om = Integer.parseInt( value );
                                setOther( om );
                            }

                        } else if( name.equals( "bysummary others group name" ) ) {
                            String value = child.getAttribute( "value" );
                            if( value != null && value.length() != 0 ) {
                                try {
                                    setOtherName( value );
                                } catch( Exception e ) {
                                    otherName = "";
                                }
                            }
                        }
                    }
                } else {
                    // Any other element is read as an enum tag in the writeXmlWithEnums format and
                    // goes through applyAttribute.
                    String value = child.getAttribute( "value" );
                    applyAttribute( child.getNodeName(), value );
                }
            }
        }
        return reference;
    }

    /**
     * Enumeration that contains all allowed tags
     */
    enum AttributeTag {
        /**
         * The constant names double as XML tag names in writeXmlWithEnums and are matched back
         * with valueOf, so renaming one stops saved files from loading that value.
         * DefaultAttribute stands for any unknown tag.
         */
        DefaultAttribute, Reference, FirstNElements, SortDirection, SumSortType, BySummaryOthers, BySummaryOthersGroupName
    }

    /**
     * Generate XML from object.
     *
     * @param buff buffer to write XML to.
     * @param tab indention of sub-elements.
     */
    void writeXmlWithEnums( StringBuffer buff, int tab ) {
        final String tabs = BaseUtils.getSpaces( tab );
        buff.append( tabs + '<' + ReportElement.GroupBySummary.name() + ">\n\n" );
        tab++;

        // write summary fields
        for( int i = 0; summaryFields != null && i < summaryFields.size(); i++ ) {
            XmlWriterUtil.writeValueElement( buff, tab, summaryFields.get( i ), "id" );
        }
        // write other members
        XmlWriterUtil.writeValueElement( buff, tab, AttributeTag.FirstNElements.name(), XmlWriterUtil.intToString( n ) );
        XmlWriterUtil.writeValueElement( buff, tab, AttributeTag.SortDirection.name(), XmlWriterUtil.intToString( sortDirection ) );
        XmlWriterUtil.writeValueElement( buff, tab, AttributeTag.SumSortType.name(), XmlWriterUtil.intToString( sortType ) );
        XmlWriterUtil.writeValueElement( buff, tab, AttributeTag.BySummaryOthers.name(), XmlWriterUtil.intToString( otherRecordsMode ) );
        XmlWriterUtil.writeValueElement( buff, tab, AttributeTag.BySummaryOthersGroupName.name(), otherName );

        tab--;
        buff.append( tabs + "</" + ReportElement.GroupBySummary.name() + ">\n\n" );
    }

    @Override
    public void parseText( String buff, Map embeddedResolver ) {

    }

    /**
     * Applies the value of an attribute tag to this object.
     *
     * @param attrTag name of the attribute tag
     * @param value value of the attribute, ignored if null
     */
    private void applyAttribute( String attrTag, String value ) {
        if( value == null ) {
            return;
        }

        AttributeTag ot;
        try {
            // valueOf is case-sensitive and throws for unknown names; those become
            // DefaultAttribute and are ignored.
            ot = AttributeTag.valueOf( attrTag );
        } catch( IllegalArgumentException e1 ) {
            ot = AttributeTag.DefaultAttribute;
        }
        switch( ot ) {
            case FirstNElements:
                int nVal = Integer.parseInt( value );
                if( nVal >= 0 ) {
                    try {
                        setN( nVal );
                    } catch( Exception e1 ) {
                        n = 0;
                    }
                }
                break;
            case SortDirection:
                int dir = Integer.parseInt( value );
                // The type is switched to ALL so the direction is accepted; a later SumSortType
                // restores the real type.
                setSortType( GROUP_SORT_ALL );
                setSortDirection( dir );
                break;
            case SumSortType:
                int type = Integer.parseInt( value );
                setSortType( type );
                break;
            case BySummaryOthers:
                int om = Integer.parseInt( value );
                setOther( om );
                break;
            case BySummaryOthersGroupName: {
                try {
                    setOtherName( value );
                } catch( Exception e1 ) {
                    otherName = "";
                }
                break;
            }
            default:
                // ignore
                break;
        }
    }

    @Override
    public void parseEndElement( ReportElement reportElement, String xmlTag, Map embeddedResolver ) throws ElementParseException {
    }

    @Override
    public NodeParser parseElement( ReportElement reportElement, String attrTag, Attributes attr, Map embeddedResolver ) throws ElementParseException {
        AttributeTag ot;
        try {
            ot = AttributeTag.valueOf( attrTag );
        } catch( IllegalArgumentException e1 ) {
            ot = AttributeTag.DefaultAttribute;
        }
        switch( ot ) {
            case Reference: {
                // A Reference without a value attribute fails the parse, and an empty value is
                // skipped. Errors creating the field are logged and the field is left out. The
                // created field is cast to SummaryField.
                final String id = attr.getValue( "value" );
                if( id == null ) {
                    throw new ElementParseException( attrTag, attr, "Reference: value is empty ", 0 );
                }
                if( id.length() > 0 ) {
                    try {
                        Field f = Fields.createFieldFromReference( attr, context.getStyle() );
                        if( f != null ) {
                            addSummaryField( (SummaryField)f );
                        }
                    } catch( Exception e1 ) {
                        BaseUtils.printStackTrace( e1 );
                    }
                }
                break;
            }
            default:
                try {
                    // A bad number or other failure in one attribute is swallowed, so the rest of
                    // the element still parses.
                    applyAttribute( attrTag, attr.getValue( "value" ) );
                } catch( Exception e1 ) {
                    // ignore
                }
                break;
        }
        // Returns null because no child parser is handed back.
        return null;
    }

    /**
     * Returns a description of the settings of this object.
     *
     * @return the description
     */
    public String paramString() {
        StringBuffer retu = new StringBuffer();
        retu.append( "SummaryField: " );
        for( int i = 0; summaryFields != null && i < summaryFields.size(); i++ ) {
            retu.append( summaryFields.get( i ) );
            retu.append( " | " );
        }
        switch( sortType ) {
            case GROUP_SORT_ALL:
                retu.append( "All" );
                break;
            case GROUP_SORT_TOP_N:
                retu.append( "Top_N: " + n );
                break;
            case GROUP_SORT_BOTTOM_N:
                retu.append( "Bottom_N: " + n );
                break;
            case GROUP_SORT_TOP_N_PERCENTAGE:
                retu.append( "Top_N_Percentage: " + n );
                break;
            case GROUP_SORT_BOTTOM_N_PERCENTAGE:
                retu.append( "Bottom_N_Percentage: " + n );
                break;
            default:
                retu.append( sortType );
        }
        retu.append( " | " );
        switch( sortDirection ) {
            case SORT_ASCENDING_ORDER:
                retu.append( "asc" );
                break;
            case SORT_DESCENDING_ORDER:
                retu.append( "desc" );
                break;
            default:
                retu.append( sortDirection );
        }
        retu.append( " | " );
        // Unless other records are grouped, this appends the text "null", since StringBuffer
        // writes a null String that way.
        retu.append( otherRecordsMode == OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null );
        return retu.toString();
    }

    /**
     * Returns true if and only if the specified object is also a BySummaryOrder and
     * holds the identical content to this one.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        // Compares type, direction, n, the other-records mode and the first summary field. The
        // others name counts only when other records are grouped.
        if( !(obj instanceof BySummaryOrder) ) {
            return false;
        }
        BySummaryOrder ba = (BySummaryOrder)obj;

        if( getSortType() != ba.getSortType() ) {
            return false;
        }

        if( getSortDirection() != ba.getSortDirection() ) {
            return false;
        }

        SummaryField existing = getSummaryFieldCount() > 0 ? getSummaryField( 0 ) : null;
        SummaryField given = ba.getSummaryFieldCount() > 0 ? ba.getSummaryField( 0 ) : null;
        if( !ChartHelper.isSameSummaryFieldBase( existing, given ) ) {
            return false;
        }

        if( getN() != ba.getN() ) {
            return false;
        }

        if( getOther() != ba.getOther() ) {
            return false;
        }

        if( getOther() == OTHER_RECORDS_GROUP_TO_OTHERS ) {
            if( !getOtherName().equals( ba.getOtherName() ) ) {
                return false;
            }
        }
        return true;
    }
}

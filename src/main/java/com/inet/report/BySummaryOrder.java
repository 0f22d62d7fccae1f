package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.list.FieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.rowsource.SummaryObject;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 *  <br>This class represents SummaryFields, GroupLevel, SortDirection, etc. The object can by attached to the group as
 * ByGroup object and order the groups by this attributes.
 *
 *
 *<br>You can create a ranking analysis of your report data or to compare your business with. A ranking analysis can compare two
 * or more groups of records and display the first or last N total or first N percent of the summary values.
 */
public class BySummaryOrder implements Serializable, NodeParser
{
    private static final long serialVersionUID = -8309322004246225265L;

    /**
     * The default name for the others group.
     */
    public static final String DEFAULT_OTHER_NAME="Other";

    /**
     * <br>Sort all values, that means there is no cut-off of the mininal or maximal present values. They are all present on the output.
     * You can make a sorting by the calculated sumaries in the groups without any cut-offs.
     *
     * @see #setSortType(int)
     */
    public static final int GROUP_SORT_ALL=51;

    /**
     * <br>For this setting present only the biggest N-values.
     * You can restrict the maximal values by a settable cut-off value.
     *
     * @see #setSortType(int)
     */
    public static final int GROUP_SORT_TOP_N=52;

    /**
     * <br>For this setting present only the smallest N-values.
     * You can restrict the minimal values by a settable cut-off value.
     *
     * @see #setSortType(int)
     */
    public static final int GROUP_SORT_BOTTOM_N=53;

    /**
     * <br>This sort order is similar to SORT_TOP_N. Instead a fixed number of records
     * a fixed percentage is used. For example if the value 5 reflect for GroupSortWithPercentage
     * this means group the first 5% and all remained values belong to the group Other.
     *
     * @see #setSortType(int)
     */
    public static final int GROUP_SORT_TOP_N_PERCENTAGE=54;

    /**
     * <br>This sort order is similar to SORT_BOTTOM_N. Instead a fixed number of records
     * a fixed percentage is used. For example if the value 5 reflect for GroupSortWithPercentage
     * this means group the last 5% and all remained values belong to the group Other.
     *
     * @see #setSortType(int)
     */
    public static final int GROUP_SORT_BOTTOM_N_PERCENTAGE=55;

    private int sortType=GROUP_SORT_ALL;

    /**
     * <br>You can make a sorting for the calculated summaries into groups with a sorting in ascending order.
     *
     * @see #setSortDirection(int)
     */
    public static final int SORT_ASCENDING_ORDER=1;

    /**
     * <br>You can make a sorting for the calculated summaries into groups with a sorting in descending order.
     *
     * @see #setSortDirection(int)
     */
    public static final int SORT_DESCENDING_ORDER=2;

    private int sortDirection=SORT_ASCENDING_ORDER;

    /**
     * <br>Remaining records that are not specified will be grouped into a group specified
     * by OtherName
     */
    public static final int OTHER_RECORDS_GROUP_TO_OTHERS=0;

    /**
     * <br>Other records that are not specified will be discarded
     */
    public static final int OTHER_RECORDS_DISCARD=1;

    private int others=OTHER_RECORDS_DISCARD;
    private String othersGroupName=DEFAULT_OTHER_NAME;
    private int n=5;
    private FieldList sumFields;
    private boolean isProcentage=false;
    private RowSourceBase renderer;
    private Group group;

    static final int OTHERS_GROUP_NAME=372;

    static final int OTHERS=373;
    static final String OTHERS_GROUP_NAME_SYMBOL="bysummary others group name";
    static final String OTHERS_SYMBOL="bysummary others";

    static final int FIRST_N_ELEMENTS=374;

    static final int SORT_DIRECTION=375;

    static final int SORT_TYPE=376;
    static final String FIRST_N_ELEMENTS_SYMBOL="FirstNElements";
    static final String SORT_DIRECTION_SYMBOL="SortDirection";
    static final String SORT_TYPE_SYMBOL="SumSortType";

    /**
     * One entry per row, holding either a rank Integer or an others formula String, filled by
     * sortSummaries and correctSummaries.
     */
    private Object[] summaryNumber;

    Object[] getCalculatedSummaryValues()
    {
        return summaryNumber;
    }

    void resetSummaryValues(Object[] summaryValues)
    {
        this.summaryNumber=summaryValues;
    }

    void setRowSourceBase(RowSourceBase renderer)
    {
        this.renderer=renderer;
    }

    static void symbols(StringIntMap symbols)
    {
        symbols.put(FIRST_N_ELEMENTS_SYMBOL,FIRST_N_ELEMENTS);
        symbols.put(SORT_DIRECTION_SYMBOL,SORT_DIRECTION);
        symbols.put(SORT_TYPE_SYMBOL,SORT_TYPE);
        symbols.put(OTHERS_GROUP_NAME_SYMBOL,OTHERS_GROUP_NAME);
        symbols.put(OTHERS_SYMBOL,OTHERS);
    }

    /**
     * <br>Set sort type for the summaries.
     *
     * @param sortType
     * @see #GROUP_SORT_ALL
     * @see #GROUP_SORT_TOP_N
     * @see #GROUP_SORT_BOTTOM_N
     * @see #GROUP_SORT_TOP_N_PERCENTAGE
     * @see #GROUP_SORT_BOTTOM_N_PERCENTAGE
     */
    public void setSortType(int sortType)
    {
        this.sortType=sortType;
        if (sortType==GROUP_SORT_TOP_N)
        {
            sortDirection=SORT_DESCENDING_ORDER;
            isProcentage=false;
        }
        if (sortType==GROUP_SORT_TOP_N_PERCENTAGE)
        {
            sortDirection=SORT_DESCENDING_ORDER;
            isProcentage=true;
        }
        if (sortType==GROUP_SORT_BOTTOM_N)
        {
            sortDirection=SORT_ASCENDING_ORDER;
            isProcentage=false;
        }
        if (sortType==GROUP_SORT_BOTTOM_N_PERCENTAGE)
        {
            sortDirection=SORT_ASCENDING_ORDER;
            isProcentage=true;
        }
    }

    /**
     * <br>Get sort type for this object (GROUP_SORT_ALL, GROUP_SORT_TOP_N, GROUP_SORT_BOTTOM_N,
     * GROUP_SORT_TOP_N_PERCENTAGE, GROUP_SORT_BOTTOM_N_PERCENTAGE).
     *
     * @return The sortType constant value (GROUP_SORT_ALL, GROUP_SORT_TOP_N, GROUP_SORT_BOTTOM_N,
     * GROUP_SORT_TOP_N_PERCENTAGE, GROUP_SORT_BOTTOM_N_PERCENTAGE)
     */
    public int getSortType()
    {
        return sortType;
    }

    /**
     * <br>Get the other name.
     *
     * @return The other name.
     */
    public String getOtherName()
    {
        return othersGroupName;
    }

    /**
     * <br>Set a N value for the ranking object. This value is used in the functions
     * GROUP_SORT_TOP_N, GROUP_SORT_BOTTOM_N, GROUP_SORT_TOP_N_PERCENTAGE and
     * GROUP_SORT_BOTTOM_N_PERCENTAGE.
     *
     * @param n is a positiv integer N value.
     */
    public void setN(int n)
    {
        if (n<0)
            throw ExceptionFactory.createInvalidArgumentException(n,"N",null);
        this.n=n;
    }

    /**
     * <br>Get the N value that is used in the sortings of this object.
     *
     * @return The N value.
     */
    public int getN()
    {
        return n;
    }

    /**
     * <br>
     * Set the other name for this object.
     *
     * @param other Name
     */
    public void setOtherName(String other)
    {
        if(other==null || other.length()==0)
            throw ExceptionFactory.createInvalidArgumentException(other,"otherName",null);
        this.othersGroupName=other;
    }

    /**
     * Get the other option.
     *
     * @return OTHER_RECORDS_GROUP_TO_OTHERS or OTHER_RECORDS_DISCARD.
     */
    public int getOther()
    {
        return others;
    }

    /**
     * Set the other option for this object. You can select the values:
     * <ul>
     * <li>OTHER_RECORDS_GROUP_TO_OTHERS
     * <li>OTHER_RECORDS_DISCARD
     * </ul>
     * @param other the option for the remaining records
     */
    public void setOther(int other)
    {
        this.others=other;
    }

    void setGroup(Group group)
    {
        this.group=group;
    }

    /**
     * Get the SummaryField for this Group.
     *
     * @param index
     *
     * @return SummaryField
     */
    public SummaryField getSummaryField(int index)
    {
        // Returns null when no field was ever added, but an out-of-range index on an existing list
        // throws.
        if(sumFields==null)
            return null;
        if(index<0 || index>=sumFields.size())
            throw new IndexOutOfBoundsException("getSummaryField("+index+")");
        return (SummaryField)sumFields.elementAt(index);
    }

    /**
     * Get count of summary fields in this group.
     *
     * @return count.
     */
    public int getSummaryFieldCount()
    {
        if(sumFields!=null)
            return sumFields.size();
        return 0;
    }

    /**
     * Add summary field to group.
     *
     * @param summaryField the new summary field.
     */
    public void addSummaryField(SummaryField summaryField)
    {
        if(sumFields==null)
            sumFields=new FieldList();
        if(summaryField==null)
            throw ExceptionFactory.createInvalidArgumentException(null,"summaryField",null);
        sumFields.addElement(summaryField);
        if (group != null)
        {
            // in case of sorting by this object update the Group FieldList
            group.resetReferences();
            group.setReferences();
        }
    }

    /**
     * Remove summary field from group.
     *
     * @param index the summary field index.
     */
    public void removeSummaryField(int index)
    {
        // Throws IndexOutOfBoundsException both when the list was never created and when the index
        // is outside its bounds.
        if(sumFields==null || index>=sumFields.size() || index<0)
            throw new IndexOutOfBoundsException("Index out of bounds or summary fields list is null");
        sumFields.removeElementAt(index);
        if (group != null)
        {
            // in case of sorting by this object update the Group FieldList
            group.resetReferences();
            group.setReferences();
        }
    }

    /**
     * Get sort direction of this object.
     *
     * @return sortDirection of this object.
     */
    public int getSortDirection()
    {
        return sortDirection;
    }

    /**
     * Set sort direction for this object.
     *
     * @param sortDirection (SORT_ASCENDING_ORDER or SORT_DESCENDING_ORDER)
     */
    public void setSortDirection(int sortDirection)
    {
        if (sortType==GROUP_SORT_ALL) {
            this.sortDirection=sortDirection;
        }
    }

    /**
     * Assigns each row a rank (Integer) or an others formula (String) in summaryNumber, sorting
     * separately inside each segment bounded by group change marks at or above the parent level.
     * It throws when no summary fields were added, and needs setRowSourceBase to have been called.
     */
    void sortSummaries(int level) throws ReportException
    {
        if(sumFields==null)
        {
            // can not sort: list of SummaryFields is empty
            throw ExceptionFactory.createArgumentIsEmptyException("BySummaryOrder: list of SummaryFields",null);
        }
        // The level is increased so that marks with values up to the new level count as segment
        // boundaries, while marks above it belong to groups nested inside a segment.
        level++;
        summaryNumber=new Object[renderer.getRowCount()];
        int counter=0;
        int len=renderer.getRowSource().getGroupChangeMarksLength();
        // Counts every group start at this level or above across all rows; the percentage modes
        // use this total. For example, 40 starts and n=10 keep 10*40/100 = 4 groups.
        for(int i=0;i<len;i++)
        {
            // compute the count of segments for the current level
            byte lvl=renderer.getRowSource().getGroupChangeMarksElement(i);
            if(lvl!=0 && lvl<=level)
                counter++;
        }
        int i=0;
        while(i<len)
        {
            int i0=i;
            // The segment runs from i0 up to, but not including, the next row whose mark is
            // nonzero and below level; i ends at len when no such row exists.
            if(++i<len)
            {
                byte lvl=renderer.getRowSource().getGroupChangeMarksElement(i);
                while(lvl==0 || lvl>=level)
                {
                    if(++i>=len)
                        break;
                    lvl=renderer.getRowSource().getGroupChangeMarksElement(i);
                }
            }
            // compute sort array or segment i0,i-1 and write the data into
            // summaryNumber array
            computeSummaries(i0,i,level,counter);
        }
    }

    /**
     * Sorts the rows start..end-1 by their summaries and numbers the groups in sorted order. Rows
     * of a group that follow its first row share that group's rank, and rows past the cut-off
     * receive the others formula.
     */
    private void computeSummaries(int start,int end,int level,int counter) throws ReportException
    {
        // segment start,end-1
        int count=end-start;
        IntList array=new IntList(count);
        int i;
        for(i=start;i<end;i++)
            array.addElement(i);

        if(count>1)
            mergePointers((IntList)array.clone(),array,0,array.size(),0);
        int max=0;
        int j;
        int rows;
        // In GROUP_SORT_ALL every group is ranked; the row count is only a bound large enough to
        // cover all of them. A negative n is treated the same way, though setN rejects it.
        if(sortType==GROUP_SORT_ALL || n<0) // all
            rows=renderer.getRowCount();
        else
        if(isProcentage)
            // procentage
            rows=n*counter/100;
        else
        if(n>count)
            // use all
            rows=count;
        else
            rows=n;
        int curIdx=0;
        StringBuilder sb=new StringBuilder();
        int position=renderer.getRowPosition();
        while(rows>0 && curIdx<array.size())
        {
            // first element
            summaryNumber[array.elementAt(curIdx)]=new Integer(curIdx);
            // following
            j=curIdx+1;
            // Rows with mark 0, or a mark deeper than level, continue the current group and take
            // the same rank.
            while(j<array.size() && (renderer.getRowSource().getGroupChangeMarksElement(array.elementAt(j))==0 || renderer.getRowSource().getGroupChangeMarksElement(array.elementAt(j))>level))
            {
                summaryNumber[array.elementAt(j++)]=new Integer(curIdx);
            }
            max=curIdx;
            rows--;
            curIdx=j;
            if(sortType!=GROUP_SORT_ALL)
            {
                // group others
                if(sb.length()>0)
                    sb.append(" AND ");
                Field fld=group.getField();
                // Reads the group field value at the group's last row (max+1 in 1-based positions)
                // to build a drill-down condition. The conditions of the ranked groups are joined
                // with AND, and the result is assigned to the rows left over.
                renderer.setRowPosition(array.elementAt(max)+1);
                Object obj=renderer.getFieldValueByField(false,fld);
                if(obj==null)
                {
                    // A null group value yields a Not IsNull term, because a drill-down formula
                    // cannot be built from a null value.
                    sb.append("Not IsNull({");
                    sb.append(group.getField().getRefName());
                    sb.append("})");
                }
                else
                    sb.append(group.getDrillDownFormula(false,obj));
            }
        }

        // assign the 'others' group for the remained fields
        if(sortType!=GROUP_SORT_ALL)
        {
            // Restores the row position that the cut-off loop changed while reading group values.
            renderer.setRowPosition(position);
            String other=sb.toString();
            for(j=curIdx;j<count;j++)
                summaryNumber[array.elementAt(j)]=other;
        }
    }

    /**
     * Overwrites rows startindex..endindex-1 with a single value: the others formula when the
     * summary is the others group, otherwise its number as an Integer.
     */
    void correctSummaries(SummaryObject summary,int startindex,int endindex)
    {
        Object value;
        if(summary.getIsOther())
            // use as formula
            value=summary.getOtherFormula();
        else
            // use as an index
            value=new Integer(summary.getNumber());
        for(int j=startindex;j<endindex;j++)
            summaryNumber[j]=value;
    }

    /**
     * Stable merge sort of row indices into b, with a as scratch; both must start with equal
     * contents, which is why the caller passes a clone. Ranges shorter than 7 are insertion sorted
     * in place, and off shifts the source window when the two lists swap roles between levels.
     */
    private void mergePointers(IntList a, IntList b,int lo,int hi,int off) throws ReportException
    {
        final int size = hi - lo;
        if (size < 7)
        {
            for (int i=lo; i<hi; i++)
                for (int j=i; j>lo && comparePointers(b.elementAt(j-1),b.elementAt(j))>0; j--)
                {
                    int h=b.elementAt(j);
                    b.setElementAt(b.elementAt(j-1),j);
                    b.setElementAt(h,j-1);
                }
            return;
        }
        int destLo  = lo;
        int destHi  = hi;
        int fromLo = lo + off;
        int fromHi = hi + off;
        int mid = (fromLo + fromHi) >> 1;
        mergePointers(b,a,fromLo,mid,-off);
        mergePointers(b,a,mid,fromHi,-off);

        // If the last element of the left half is not greater than the first of the right half,
        // the halves are already in order and are copied straight across without merging.
        if (comparePointers(a.elementAt(mid-1),a.elementAt(mid))<=0)
        {
            int j=fromLo;
            for (int i=destLo; i<destHi; i++)
                b.setElementAt(a.elementAt(j++),i);
            return;
        }
        int p1 = fromLo;
        int p2 = mid;
        for (int i=destLo; i<destHi; i++)
            if ( p2>=fromHi || (p1<mid && comparePointers(a.elementAt(p1),a.elementAt(p2))<=0))
                b.setElementAt(a.elementAt(p1++),i);
            else
                b.setElementAt(a.elementAt(p2++),i);
    }

    /**
     * Compares two rows by each summary field in turn; the first field that differs decides. The
     * row position is moved to index+1 to read values, so the current position is saved first and
     * restored on every return path.
     */
    private int comparePointers(int index1,int index2) throws ReportException
    {
        int dir;
        int position=renderer.getRowPosition();
        // Descending order just negates the comparison result, so the sort itself always runs
        // ascending.
        if(sortDirection==SORT_DESCENDING_ORDER)
            dir=-1;
        else
            dir=1;
        int result=0;
        for(int l=0;l<sumFields.size();l++)
        {
            renderer.setRowPosition(index1+1);
            Object obj1=renderer.getFieldValueByField(false,sumFields.elementAt(l));
            renderer.setRowPosition(index2+1);
            Object obj2=renderer.getFieldValueByField(false,sumFields.elementAt(l));
            result=dir*FormulaUtils.compareStatic(obj1,obj2);
            if(result!=0)
            {
                renderer.setRowPosition(position);
                return result;
            }
        }
        renderer.setRowPosition(position);
        return result;
    }

    String readProperties(org.w3c.dom.Element node) {
        NodeList children=node.getChildNodes();
        String refname="";
        for(int i=0;i<children.getLength();i++)
        {
            Node child=children.item(i);
            if((child instanceof org.w3c.dom.Element)==false)
                continue;
            org.w3c.dom.Element el=(org.w3c.dom.Element)child;
            if(el.getNodeName().equals("Reference"))
            {
                String ref=el.getAttribute("refname");
                if(ref.length()==0)
                    ref=el.getAttribute("value");
                if(ref.length()>0)
                    refname=ref;
            }
            else
            if(el.getNodeName().equals("Attribute"))
            {
                String name=el.getAttribute("name");
                if(name.length()>0)
                {
                    if(name.equals(FIRST_N_ELEMENTS_SYMBOL))
                    {
                        String data=el.getAttribute("value");
                        if(data.length()>0)
                        {
                            // Non-numeric text throws NumberFormatException out of this method,
                            // and negative values are skipped, so n keeps its earlier value.
                            int n=Integer.parseInt(data);
                            if (n>=0)
                            {
                                try
                                {
                                    setN(n);
                                }
                                catch(Exception e)
                                {
                                    this.n=0;
                                }
                            }
                        }
                    }
                    else if(name.equals(SORT_DIRECTION_SYMBOL))
                    {
                        String data=el.getAttribute("value");
                        if(data.length()>0)
                        {
                            int n=Integer.parseInt(data);
                            // The sort type is reset to GROUP_SORT_ALL first so the stored
                            // direction is not ignored. A later SumSortType entry then overrides
                            // both the type and the direction.
                            setSortType(BySummaryOrder.GROUP_SORT_ALL);
                            setSortDirection(n);
                        }
                    }
                    else if(name.equals(SORT_TYPE_SYMBOL))
                    {
                        String data=el.getAttribute("value");
                        if(data.length()>0)
                        {
                            int n=Integer.parseInt(data);
                            setSortType(n);
                        }
                    }
                    else if(name.equals(OTHERS_SYMBOL))
                    {
                        String data=el.getAttribute("value");
                        if(data.length()>0)
                        {
                            int n=Integer.parseInt(data);
                            setOther(n);
                        }
                    }
                    else if(name.equals(OTHERS_GROUP_NAME_SYMBOL))
                    {
                        String data=el.getAttribute("value");
                        if(data!=null && data.length()!=0)
                        {
                            try
                            {
                                setOtherName(data);
                            }
                            catch(Exception e)
                            {
                                // An empty name is stored here only as a fallback; setOtherName
                                // itself never allows it.
                                othersGroupName="";
                            }
                        }
                    }
                }
            }
            else // other node names
            {
                String value=el.getAttribute("value");
                readProperties(el.getNodeName(),value);
            }
        }
        return refname;
    }

    public String paramString()
    {
        StringBuilder sb=new StringBuilder();
        sb.append("SummaryField: ");
        for(int i=0;sumFields!=null && i<sumFields.size();i++)
        {
            sb.append(sumFields.elementAt(i));
            sb.append(" | ");
        }
        switch(sortType)
        {
            case GROUP_SORT_ALL:
                sb.append("All");
                break;
            case GROUP_SORT_TOP_N:
                sb.append("Top_N: ");
                sb.append(n);
                break;
            case GROUP_SORT_BOTTOM_N:
                sb.append("Bottom_N: ");
                sb.append(n);
                break;
            case GROUP_SORT_TOP_N_PERCENTAGE:
                sb.append("Top_N_Percentage: ");
                sb.append(n);
                break;
            case GROUP_SORT_BOTTOM_N_PERCENTAGE:
                sb.append("Bottom_N_Percentage: ");
                sb.append(n);
                break;
            default:
                sb.append(sortType);
                break;
        }
        sb.append(" | ");
        switch(sortDirection)
        {
            case SORT_ASCENDING_ORDER:
                sb.append("asc");
                break;
            case SORT_DESCENDING_ORDER:
                sb.append("desc");
                break;
            default:
                sb.append(sortDirection);
                break;
        }
        sb.append(" | ");
        sb.append((others==OTHER_RECORDS_GROUP_TO_OTHERS)?othersGroupName:null);
        return sb.toString();
    }

    @Override
    public boolean equals( Object object )
    {
        if(!( object instanceof BySummaryOrder ))
            return false;
        BySummaryOrder byso=(BySummaryOrder)object;
        if(getSortType()!=byso.getSortType())
            return false;
        if(getSortDirection()!=byso.getSortDirection())
            return false;
        // Only the first summary field is compared. The others name matters only when other
        // records are grouped, since in discard mode it has no effect.
        if(!ChartUtils.equalSumWithoutGroup(getSummaryFieldCount()>0?getSummaryField(0):null,byso.getSummaryFieldCount()>0?byso.getSummaryField(0):null))
            return false;
        if(getN()!=byso.getN())
            return false;
        if(getOther()!=byso.getOther())
            return false;
        if(getOther()==OTHER_RECORDS_GROUP_TO_OTHERS)
        {
            if(!getOtherName().equals(byso.getOtherName()))
                return false;
        }
        return true;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseElement(
     *     com.inet.report.parser.XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map )
     */
    @Override
    public NodeParser parseElement( XMLTag element,String nodeName,Attributes attr,Map<String,Object> globals )
                    throws FatalParserException
    {
        NodeParser sub = null;
        AttributeTag atag = AttributeTag.DefaultAttribute;
        try
        {
            atag = AttributeTag.valueOf(nodeName);
        }
        catch( IllegalArgumentException e )
        {
            // nothing
        }
        // Node names that are not constants of AttributeTag fall back to DefaultAttribute and are
        // handed to readProperties, which ignores them.
        switch( atag )
        {
            case Reference:
                String refName=attr.getValue("value");
                if(refName ==null)
                    throw new FatalParserException(nodeName, attr, "Reference: value is empty ", 0);
                if(refName.length()>0)
                {
                    try
                    {
                        // Any failure while resolving the reference is printed and parsing goes
                        // on; a non-SummaryField result surfaces here as a ClassCastException.
                        Field field=Fields.getField(attr,renderer.getReport());
                        if(field!=null)
                        {
                            addSummaryField((SummaryField)field);
                        }
                    }
                    catch(Exception e)
                    {
                        BaseUtils.printStackTrace(e);
                    }
                }
                break;

            default:
                // Parse errors in a property value are swallowed, and the property keeps its
                // previous value.
                try
                {
                readProperties(nodeName,attr.getValue("value"));
                }
                catch(Exception e)
                {
                }
                break;
        }
        return sub;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseText(java.lang.String,java.util.Map)
     */
    @Override
    public void parseText( String text,Map<String,Object>globals )
    {
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseEndElement(com.inet.report.parser.XMLTag,java.lang.String,java.util.Map)
     */
    @Override
    public void parseEndElement( XMLTag element,String nodeName,Map<String,Object>globals ) throws FatalParserException
    {
    }

    /**
     * @see com.inet.report.parser.NodeParser#isDOMParser()
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node,java.util.Map)
     */
    @Override
    public void parseDOM(org.w3c.dom.Node element,Map<String,Object>globals) throws FatalParserException
    {
    }

    private enum AttributeTag {
        DefaultAttribute,
        Reference,
        FirstNElements,
        SortDirection,
        SumSortType,
        BySummaryOthers,
        BySummaryOthersGroupName
    }

    //------------------------------- xml utilities --------------------------

    /**
     * Save as XML node.
     *
     * @param xml buffer for saved XML data
     */
    void saveXML2( StringBuilder xml,int ind )
    {
        String in=BaseUtils.getIndent(ind);
        xml.append(in+"<"+XMLTag.GroupBySummary.name()+">\n");
        xml.append("\n");
        ind++;
        for(int i=0;sumFields!=null && i<sumFields.size();i++)
            CoderXML.writeFieldReferenceXML2(xml,ind,sumFields.elementAt(i),"id");
        // These tag names have to match the AttributeTag constants, which readProperties uses to
        // read them back.
        CoderXML.printAttributeXML2(xml,ind,AttributeTag.FirstNElements.name(),CoderXML.printInteger(n));
        CoderXML.printAttributeXML2(xml,ind,AttributeTag.SortDirection.name(),CoderXML.printInteger(sortDirection));
        CoderXML.printAttributeXML2(xml,ind,AttributeTag.SumSortType.name(),CoderXML.printInteger(sortType));
        CoderXML.printAttributeXML2(xml,ind,AttributeTag.BySummaryOthers.name(),CoderXML.printInteger(others));
        CoderXML.printAttributeXML2(xml,ind,AttributeTag.BySummaryOthersGroupName.name(),othersGroupName);

        ind--;
        xml.append(in+"<"+"/"+XMLTag.GroupBySummary.name()+">\n");
        xml.append("\n");
    }

    /**
     * Read a single property value.
     */
    private void readProperties(String name,String value)
    {
        if(value==null)
            return;

        AttributeTag atag = AttributeTag.DefaultAttribute;
        try
        {
            atag = AttributeTag.valueOf(name);
        }
        catch( IllegalArgumentException e )
        {
            // nothing
        }

        switch( atag )
        {
            case FirstNElements:
                int n=Integer.parseInt(value);
                if (n>=0)
                {
                    try
                    {
                        setN(n);
                    }
                    catch(Exception e)
                    {
                        this.n=0;
                    }
                }
                break;
            case SortDirection:
                n=Integer.parseInt(value);
                setSortType(BySummaryOrder.GROUP_SORT_ALL);
                setSortDirection(n);
                break;
            case SumSortType:
                n=Integer.parseInt(value);
                setSortType(n);
                break;
            case BySummaryOthers:
                n=Integer.parseInt(value);
                setOther(n);
                break;
            case BySummaryOthersGroupName:
                try
                {
                    setOtherName(value);
                }
                catch(Exception e)
                {
                    othersGroupName="";
                }
                break;
            default:
                // nothing to read
                break;
        }

    }

    /**
     * A shallow copy: the group and renderer are shared, and the field list is newly constructed
     * from the original's. Computed summary values are not carried over.
     */
    public BySummaryOrder copy(){
        BySummaryOrder copy=new BySummaryOrder();
        copy.group=this.group;
        copy.isProcentage=this.isProcentage;
        copy.n=this.n;
        copy.others=this.others;
        copy.othersGroupName=this.othersGroupName;
        copy.renderer=this.renderer;
        copy.sortDirection=this.sortDirection;
        copy.sortType=this.sortType;
        copy.sumFields=new FieldList(this.sumFields);
        return copy;
    }

}

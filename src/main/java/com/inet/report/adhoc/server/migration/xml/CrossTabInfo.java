/*
 * Reads a cross tab element into ordered lists of column groupings, row groupings and summaries,
 * plus up to three suppress options keyed by the SuppressFlags constants. Columns, Rows and Sums
 * are container elements, and each of their element children is parsed by a fresh GroupingInfo or
 * SummaryDefinition and appended. The three flag elements go through readSuppressFlag and
 * setOption into the options map. The lists are never cleared, so parsing twice accumulates
 * entries.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cross tab definition read from XML.
 */
public class CrossTabInfo extends XmlElementReader
{

    private List<GroupingInfo> columns = new ArrayList<GroupingInfo>();

    private List<GroupingInfo> rows = new ArrayList<GroupingInfo>();

    private List<SummaryDefinition> sums = new ArrayList<SummaryDefinition>();

    /**
     * Only the keys SUPPRESS_IF_EMPTY, SUPPRESS_TOTALS and TOTALS_IN_HEADER can be stored, because
     * setOption rejects any other key. A key missing from the map means its element was never read
     * or set.
     */
    private HashMap<Integer, SuppressFlags> options = new HashMap<Integer, SuppressFlags>();

    /**
     * @return Returns the columns.
     */
    public List<GroupingInfo> getColumns()
    {
        return columns;
    }

    /**
     * @return Returns the rows.
     */
    public List<GroupingInfo> getRows()
    {
        return rows;
    }

    /**
     * @return Returns the sums.
     */
    public List<SummaryDefinition> getSums()
    {
        return sums;
    }

    /**
     * @return Returns the options by key.
     */
    public HashMap<Integer, SuppressFlags> getOptions()
    {
        return options;
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        NodeList nodes = importNode.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            // Non-element nodes such as whitespace text are skipped before the cast to Element.
            if( !(nodes.item( i ) instanceof Element) )
            {
                continue;
            }
            Element n = (Element)nodes.item( i );
            String name = n.getNodeName();
            // Each container adds all its element children in document order, and a second Columns
            // element adds to the same list rather than replacing it.
            if( name.equals( ElementName.Columns.name() ) )
            {
                NodeList columnsList = n.getChildNodes();
                for( int idx = 0; idx < columnsList.getLength(); idx++ )
                {
                    Node column = columnsList.item( idx );
                    if( !(column instanceof Element) )
                    {
                        continue;
                    }
                    GroupingInfo groupingItem = new GroupingInfo();
                    // Non-element children of Columns, Rows or Sums are skipped before the cast
                    // to Element.
                    groupingItem.parse( (Element)column );
                    columns.add( groupingItem );
                }
            }
            else if( name.equals( ElementName.Rows.name() ) )
            {
                NodeList rowsList = n.getChildNodes();
                for( int idx = 0; idx < rowsList.getLength(); idx++ )
                {
                    Node row = rowsList.item( idx );
                    if( !(row instanceof Element) )
                    {
                        continue;
                    }
                    GroupingInfo groupingItem = new GroupingInfo();
                    groupingItem.parse( (Element)row );
                    rows.add( groupingItem );
                }
            }
            else if( name.equals( ElementName.Sums.name() ) )
            {
                NodeList sumsList = n.getChildNodes();
                for( int idx = 0; idx < sumsList.getLength(); idx++ )
                {
                    Node item = sumsList.item( idx );
                    if( !(item instanceof Element) )
                    {
                        continue;
                    }
                    SummaryDefinition summary = new SummaryDefinition();
                    summary.parse( (Element)item );
                    sums.add( summary );
                }
            }
            else if( name.equals( ElementName.SuppressIfEmpty.name() ) )
            {
                // A repeated flag element overwrites the map entry for its key, so the last one
                // wins.
                readSuppressFlag( SuppressFlags.SUPPRESS_IF_EMPTY, n );
            }
            else if( name.equals( ElementName.SuppressTotals.name() ) )
            {
                readSuppressFlag( SuppressFlags.SUPPRESS_TOTALS, n );
            }
            else if( name.equals( ElementName.TotalsInHeader.name() ) )
            {
                readSuppressFlag( SuppressFlags.TOTALS_IN_HEADER, n );
            }
        }
    }

    /**
     * @param key
     * @param element
     */
    private void readSuppressFlag( Integer key, Element element )
    {
        // Missing column or row attributes read as empty text and parse to false. For example,
        // column="true" with no row attribute gives flags with column true and row false.
        String column = element.getAttribute( AttributeName.column.name() );
        String row = element.getAttribute( AttributeName.row.name() );
        setOption( key, new SuppressFlags( Boolean.parseBoolean( column ), Boolean.parseBoolean( row ) ) );
    }

    /**
     * @param key
     * @param flags
     */
    public void setOption( Integer key, SuppressFlags flags )
    {
        // equals compares Integer values, so any Integer 0, 1 or 2 is accepted, not only the
        // constant objects. Key 5 throws IllegalArgumentException, and a null key fails all three
        // checks and throws as well.
        if( SuppressFlags.SUPPRESS_IF_EMPTY.equals( key ) || SuppressFlags.SUPPRESS_TOTALS.equals( key )
            || SuppressFlags.TOTALS_IN_HEADER.equals( key ) )
        {
            // Null flags are stored as a new SuppressFlags with both values false, so the map
            // never holds null.
            options.put( key, flags == null ? new SuppressFlags() : flags );
        }
        else
        {
            throw new IllegalArgumentException( "Illegal argument 'key' " + key );
        }
    }
}

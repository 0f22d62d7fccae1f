/*
 * Reads a column list element. One attribute sets whether the column list is enabled, and child
 * elements become sort definitions, formatted columns and a page layout, each parsed by its own
 * reader. Sorts and columns are appended in document order and never cleared, so parsing twice
 * into one instance accumulates entries.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Column list definition read from XML.
 */
public class ColumnListInfo extends XmlElementReader
{
    private List<SortDefinition> sorts = new ArrayList<SortDefinition>();

    private List<FormatInfo> columns = new ArrayList<FormatInfo>();

    private PageLayout layout;

    private boolean columnListEnabled;

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        // parseBoolean gives false for a missing attribute or for any text other than "true" in
        // any letter case.
        setColumnListEnabled( Boolean.parseBoolean( importNode.getAttribute( "columnListEnabled" ) ) );

        NodeList nodes = importNode.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node n = nodes.item( i );
            String name = n.getNodeName();
            if( name.equals( ElementName.Sort.name() ) )
            {
                SortDefinition sort = new SortDefinition();
                sort.parse( (Element)n );
                sorts.add( sort );
            }
            else if( name.equals( ElementName.FormattedField.name() ) )
            {
                // FormatInfo.parse checks the format attribute against the field's value type and
                // throws IllegalArgumentException when that format is not allowed, which ends this
                // parse.
                FormatInfo element = new FormatInfo();
                element.parse( (Element)n );
                columns.add( element );
            }
            else if( name.equals( ElementName.Layout.name() ) )
            {
                // A later Layout element replaces an earlier one.
                layout = new PageLayout();
                layout.parse( (Element)n );
            }
        }
    }

    /**
     * @return Returns the columns.
     */
    public List<FormatInfo> getColumns()
    {
        return columns;
    }

    /**
     * @return Returns the sorts.
     */
    public List<SortDefinition> getSorts()
    {
        return sorts;
    }

    /**
     * @param columnListEnabled The columnListEnabled to set.
     */
    public void setColumnListEnabled( boolean columnListEnabled )
    {
        this.columnListEnabled = columnListEnabled;
    }
}

package com.inet.report.adhoc.server.migration.xml;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores report properties.
 */
public class ReportProperties2 extends XmlElementReader
{
    /**
     * The raw HashMap subclass drops null values on put, so setting a title, author or comment to
     * null keeps the previous value instead of removing it.
     */
    private HashMap<String, Object> properties = new HashMap( 7 )
    {
        /**
         * Puts the value to the properties table if the value is not null. If the value is
         * <code>null</code> then the table will not be updated.
         *
         * @param key key which associate the specified value
         * @param value
         * @return previous value associated with specified key, or <tt>null</tt>
         */
        public Object putNonNull( String key, Object value )
        {
            return value != null ? super.put( key, value ) : null;
        }

        /**
         * Puts the value to the properties table if the value is not null. If the value is
         * <code>null</code> then the table will not be updated.
         *
         * @param key key which associate the specified value
         * @param value
         * @return previous value associated with specified key, or <tt>null</tt>
         */
        @Override
        public Object put( Object key, Object value )
        {
            // Routing put through putNonNull is what makes every caller of put, including the
            // setters below, ignore null values.
            return putNonNull( (String)key, value );
        }
    };

    /**
     * Sets a report title.
     *
     * @param aValue a title
     */
    public void setReportTitle( String aValue )
    {
        properties.put( "KEY_REPORT_TITLE", aValue );
    }

    /**
     * Returns the report title; the locale is not used.
     *
     * @param aLocale a Locale
     * @return the title
     */
    public String getReportTitle( Locale aLocale )
    {
        // The locale is ignored; a single title is stored.
        return (String)properties.get( "KEY_REPORT_TITLE" );
    }

    /**
     * Sets an author.
     *
     * @param aValue a author name
     */
    public void setAuthor( String aValue )
    {
        // The key is spelt "KEY_AUTOR"; readers must use this exact string.
        properties.put( "KEY_AUTOR", aValue );
    }

    /**
     * Sets a comment.
     *
     * @param aValue a comment
     */
    public void setComment( String aValue )
    {
        properties.put( "KEY_COMMENT", aValue );
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        NodeList nodes = importNode.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node n = nodes.item( i );
            String name = n.getNodeName();
            if( AttributeName.reportTitle.name().equals( name ) )
            {
                // Only child nodes are read; attributes on the element are ignored.
                setReportTitle( n.getTextContent() );
            }
            else if( AttributeName.comment.name().equals( name ) )
            {
                setComment( n.getTextContent() );
            }
            else if( AttributeName.author.name().equals( name ) )
            {
                setAuthor( n.getTextContent() );
            }
            else if( AttributeName.showRecordNumber.name().equals( name ) )
            {
                String xml = n.getTextContent();
                // Any text other than "true", ignoring case, stores Boolean.FALSE.
                putFlag( xml, "KEY_RECORD_NUMBER" );
            }
            else if( AttributeName.showPageNumber.name().equals( name ) )
            {
                String xml = n.getTextContent();
                putFlag( xml, "KEY_PAGE_NUMBER" );
            }
            else if( AttributeName.showExecutionDate.name().equals( name ) )
            {
                String xml = n.getTextContent();
                putFlag( xml, "KEY_DATE" );
            }
            else if( AttributeName.showExecutionTime.name().equals( name ) )
            {
                String xml = n.getTextContent();
                putFlag( xml, "KEY_TIME" );
            }
        }
    }

    /**
     * @param aText
     * @param key
     */
    private void putFlag( String aText, String key )
    {
        // getTextContent on an element never returns null, so each flag element present always
        // stores a value.
        if( aText != null )
        {
            properties.put( key, Boolean.valueOf( aText ) );
        }
    }
}

package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;

import java.io.Serializable;

/**
 * This class represents the style settings for the grid lines.
 */
public class CrossTabGridLineFormat implements Serializable
{
    /**
     * The default lines created by initGridLines use width 20, not this field's value.
     */
    public int width = 1;

    public int style = 1;

    public int color = 0;

    static void initGridLines( CrossTab crossTab )
    {
        // gridLineFormats holds three entries per grid line: a drawn flag, a width, and an index
        // into gridLineIds. gridLineIds holds (style, color) pairs, so index id refers to entries
        // id*2 and id*2+1. Defaults are filled only into an empty list.
        if( crossTab.gridLineFormats.size() == 0 )
        {
            crossTab.gridLineIds.addElement( 1 ); // Style
            crossTab.gridLineIds.addElement( 0 ); // Color

            // Sixteen lines are created, all drawn with width 20 and pair 0 (style 1, color 0),
            // which gives 48 entries.
            for( int i = 0; i < 16; i++ )
            {
                crossTab.gridLineFormats.addElement( Boolean.TRUE ); // Is the line drawn?
                crossTab.gridLineFormats.addElement( new Integer( 20 ) ); // Line width
                crossTab.gridLineFormats.addElement( new Integer( 0 ) );// Index of the style and color
            }
        }
    }

    /**
     * These values match the defaults from initGridLines, and writeStyleLines leaves such lines
     * out.
     */
    static boolean isDefaultLine( int style, int width, int color )
    {
        if( style != 1 )
        {
            return false;
        }
        if( width != 20 )
        {
            return false;
        }
        if( color != 0 )
        {
            return false;
        }
        return true;
    }

    /**
     * Check equality of two format objects
     *
     * @param obj GridLineFormat
     * @return boolean
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == null )
        {
            return false;
        }
        if( !( obj instanceof CrossTabGridLineFormat ) )
        {
            return false;
        }
        CrossTabGridLineFormat other = (CrossTabGridLineFormat)obj;
        if( other.width != width )
        {
            return false;
        }
        if( other.style != style )
        {
            return false;
        }
        if( other.color != color )
        {
            return false;
        }
        return true;
    }

    /**
     * Gets a string representation for this object.
     *
     * @return String
     */
    @Override
    public String toString()
    {
        return "GridLineFormat: width " + width + ", style " + style + ", color " + color;
    }

    /**
     * Apply this format to a grid line
     *
     * @param gridLine int ID of the grid line
     * @param table CrossTab
     */
    void applyAt( int gridLine, CrossTab table )
    {
        if( table == null )
        {
            return;
        }
        // The list is created lazily and filled with defaults, so the range check below sees the
        // 16 default lines.
        if( table.gridLineFormats == null )
        {
            table.gridLineFormats = new ObjectList();
            initGridLines( table );
        }
        // Apply the format
        if( gridLine < 0 || gridLine > ( table.gridLineFormats.size() / 3 ) - 1 )
        {
            return;
        }
        // For example, grid line 5 uses entries 15, 16 and 17.
        int pos = gridLine * 3;
        // Style 0 means the line is not drawn. readFrom maps a hidden line back to style 0.
        table.gridLineFormats.setElementAt( Boolean.valueOf( style != 0 ), pos );
        table.gridLineFormats.setElementAt( new Integer( width ), pos + 1 );

        int ia = ReportConfig.getCrossTabIndex( table, style, color );
        // The stored value is the pair index that readFrom and writeStyleLines use to look up
        // style and color.
        table.gridLineFormats.setElementAt( ia, pos + 2 );
    }

    /**
     * Append this format, add it to the list so that it can be applied later
     *
     * @param table CrossTab
     */
    void appendTo( CrossTab table )
    {
        if( table == null )
        {
            return;
        }
        // Unlike applyAt, the list is not filled with defaults, so a line's number follows the
        // order in which it was appended.
        if( table.gridLineFormats == null )
        {
            table.gridLineFormats = new ObjectList();
        }
        table.gridLineFormats.addElement( Boolean.valueOf( style != 0 ) );
        table.gridLineFormats.addElement( new Integer( width ) );
        int ia = ReportConfig.getCrossTabIndex( table, style, color );
        table.gridLineFormats.addElement( ia );
    }

    /**
     * Read format settings from a CrosstabFormat.gridLineFormat list,
     * read IDs from these settings and initialize the style and color
     *
     * @param list ObjectList reference to a CrosstabFormat.gridLineFormats list
     * @param lineStyles IntList reference to a table line styles list
     * @param pos int index (in list) of this format
     * @return int position of the next format
     */
    int readFrom( ObjectList list, IntList lineStyles, int pos )
    {
        // Three entries are read starting at pos, and pos + 3 is returned. For example, with
        // entries [TRUE, 20, 1] and lineStyles [1, 0, 2, 5], the result is width 20, style 2 and
        // color 5.
        boolean globVis = ( (Boolean)list.elementAt( pos++ ) ).booleanValue();
        width = ( (Integer)list.elementAt( pos++ ) ).intValue();
        int id = ( (Integer)list.elementAt( pos++ ) ).intValue();
        // A hidden line gets style 0, but its color is still read from the pair.
        style = globVis ? lineStyles.elementAt( id * 2 ) : 0;
        color = lineStyles.elementAt( id * 2 + 1 );
        return pos;
    }

    /**
     * parse a list value
     *
     * @param key the tag id
     * @param value the value text
     * @param list the list to add the value to
     */
    static void parseListValue( int key, String value, ObjectList list )
    {
        // The keys are the tag ids from registerTags. Other keys are ignored. A value that is not
        // a number makes new Integer throw NumberFormatException.
        switch( key )
        {
            case 462:
                list.addElement( Boolean.valueOf( value ) );
                break;
            case 463:
                list.addElement( new Integer( value ) );
                break;
        }
    }

    /**
     * parse a list value
     *
     * @param key the tag id
     * @param value the value text
     * @param list the list to add the value to
     */
    static void parseIntValue( int key, String value, IntList list )
    {
        switch( key )
        {
            // Other keys are ignored, and a value that is not a number throws
            // NumberFormatException.
            case 464:
                list.addElement( Integer.parseInt( value ) );
                break;
        }
    }

    /**
     * Write Crosstab GridLine styles list.
     *
     * @param buffer the string buffer
     * @param indent the indentation level.
     */
    static void writeStyleList( StringBuffer buffer, int indent, ObjectList list )
    {
        String indentStr = BaseUtils.getSpaces( indent );

        // The count is the number of list entries, which is three per grid line, not the number of
        // lines.
        buffer.append( indentStr + '<' + "GridLineStyle"
            + XmlWriter.attributeString( "count", XmlWriter.intToString( list.size() ) )
            + XmlWriter.attributeString( "name", "gridLineStyle" ) + ">\n" + "\n" );
        buffer.append( indentStr + "  <!--Do not change the order of subelement in this tag.-->" + "\n" );
        // Both integers use the same tag, and parsing appends values in the order they are read.
        // Only the order bool, width, index tells width and index apart.
        for( int i = 0; i < list.size(); i += 3 )
        {
            XmlWriter.writeAttributeElement( buffer, indent, "gridLineStyleBool",
                XmlWriter.booleanToString( ( (Boolean)list.elementAt( i ) ).booleanValue() ) );
            XmlWriter.writeAttributeElement( buffer, indent, "gridLineStyleInt",
                XmlWriter.intToString( ( (Integer)list.elementAt( i + 1 ) ).intValue() ) );
            XmlWriter.writeAttributeElement( buffer, indent, "gridLineStyleInt",
                XmlWriter.intToString( ( (Integer)list.elementAt( i + 2 ) ).intValue() ) );
       }
        buffer.append( indentStr + '<' + "/" + "GridLineStyle" + ">\n"
            + "\n" );
    }

    /**
     * Write Crosstab GridLine formats list.
     *
     * @param buffer the string buffer
     * @param indent the indentation level.
     */
    static void writeFormatList( StringBuffer buffer, int indent, IntList list )
    {
        String indentStr = BaseUtils.getSpaces( indent );
        // The count is the number of integers, which is two per style/color pair.
        buffer.append( indentStr
            + '<' + "GridLineFormat"
            + XmlWriter.attributeString( "count", XmlWriter.intToString( list.size() ) )
            + XmlWriter.attributeString( "name", "gridLineFormat" ) + ">\n" + "\n" );
        buffer.append( indentStr + "  <!--Do not change the order of subelement in this tag.-->" + "\n" );
        for( int i = 0; i < list.size(); i++ )
        {
            XmlWriter.writeAttributeElement( buffer, indent, "gridLineFormat",
                XmlWriter.intToString( list.elementAt( i ) ) );
        }
        buffer.append( indentStr + '<' + "/" + "GridLineFormat"
            + ">\n" + "\n" );
    }

    /**
     * Register all tags for the ObjectFactory
     */
    static void registerTags( StringIntMap map )
    {
        // These ids must match the cases in parseListValue and parseIntValue.
        map.put( "gridLineStyleBool", 462 );
        map.put( "gridLineStyleInt", 463 );
        map.put( "gridLineFormat", 464 );
    }

    static void writeStyleLines( StringBuffer buffer, int indent, ObjectList styles, IntList gridLineTypes )
    {
        String indentStr = BaseUtils.getSpaces( indent );
        for( int i = 0; i < styles.size(); i += 3 )
        {
            // The stored index refers to a (style, color) pair, so it is doubled to get the
            // position in gridLineTypes.
            int pos = ( (Integer)styles.elementAt( i + 2 ) ).intValue() * 2;
            int gridLineStyle = gridLineTypes.elementAt( pos );
            int gridLineColor = gridLineTypes.elementAt( pos + 1 );
            int gridLineWidth = ( (Integer)styles.elementAt( i + 1 ) ).intValue();
            if( isDefaultLine( gridLineStyle, gridLineWidth, gridLineColor ) )
            {
                continue;
            }
            buffer.append( indentStr + '<' + "GridLineStyle" + ' ' );
            buffer.append( AbstractLineElement.LineProperties.Id.name().toLowerCase() + '=' + '\"'
                + XmlWriter.intToString( i / 3 ) + '\"'
                + ' ' );
            buffer.append( AbstractLineElement.LineProperties.Style.name().toLowerCase() + '=' + '\"'
                + XmlWriter.intToString( gridLineStyle ) + '\"'
                + ' ' );
            buffer.append( AbstractLineElement.LineProperties.LineWidth.name().toLowerCase() + '=' + '\"'
                + XmlWriter.intToString( gridLineWidth ) + '\"'
                + ' ' );
            buffer.append( AbstractLineElement.LineProperties.Color.name().toLowerCase() + '=' + '\"'
                + XmlWriter.intToString( gridLineColor ) + '\"' );
            buffer.append( "/>\n" );
        }
    }

}

package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class describe the format of grid lines between row labels, column labels, cells and the border of the complete crosstab.
 */
@PublicApi
public class CrossTabGridLineFormat implements Serializable, Cloneable
{

    /**
     * line width
     */
    public int width = 1;

    /**
     * style of the line
     */
    public int style = 1;

    /**
     * color of the line
     */
    public int color = 0;

    /**
     * index of the vertical line between row label cells
     */
    public static final int ROW_LABELS_VERTICAL_LINE = 0;

    /**
     * index of the horizontal line between row label cells
     */
    public static final int ROW_LABELS_HORIZONTAL_LINE = 1;

    /**
     * index of the top border line of the row labels
     */
    public static final int ROW_LABELS_TOP_BORDER = 2;

    /**
     * index of the bottom border line of the row labels
     */
    public static final int ROW_LABELS_BOTTOM_BORDER = 3;

    /**
     * index of the left border line of the row labels
     */
    public static final int ROW_LABELS_LEFT_BORDER = 4;

    /**
     * index of the right border line of the row labels
     */
    public static final int ROW_LABELS_RIGHT_BORDER = 5;

    /**
     * index of the vertical line between column label cells
     */
    public static final int COL_LABELS_VERTICAL_LINE = 6;

    /**
     * index of the horizontal line between column label cells
     */
    public static final int COL_LABELS_HORIZONTAL_LINE = 7;

    /**
     * index of the top border line of the column labels
     */
    public static final int COL_LABELS_TOP_BORDER = 8;

    /**
     * index of the bottom border line of the column labels
     */
    public static final int COL_LABELS_BOTTOM_BORDER = 9;

    /**
     * index of the left border line of the column labels
     */
    public static final int COL_LABELS_LEFT_BORDER = 10;

    /**
     * index of the right border line of the column labels
     */
    public static final int COL_LABELS_RIGHT_BORDER = 11;

    /**
     * index of the vertical line between summary cells
     */
    public static final int CELLS_VERTICAL_LINE = 12;

    /**
     * index of the horizontal line between summary cells
     */
    public static final int CELLS_HORIZONTAL_LINE = 13;

    /**
     * index of the bottom border line of the summary cells
     */
    public static final int CELLS_BOTTOM_BORDER = 14;

    /**
     * index of the right border line of the summary cells
     */
    public static final int CELLS_RIGHT_BORDER = 15;

    /**
     * Fills exactly 16 formats, one per line index constant from 0 to 15, each with style 1, color
     * 0 and width 20. The list is only filled when it is empty, so existing formats are never
     * overwritten or added to.
     */
    static void initDefaults( ArrayList<CrossTabGridLineFormat> lineFormats )
    {
        if( lineFormats.size() == 0 )
        {
            for( int i = 0; i < 16; i++ )
            {
                CrossTabGridLineFormat lineFormat = new CrossTabGridLineFormat();
                lineFormat.style = 1;
                lineFormat.color = 0;
                // This default width of 20 differs from the field initializer of 1. isDefaultLine
                // and writeLines treat 20 as the default.
                lineFormat.width = 20;
                lineFormats.add( lineFormat );
            }
        }
    }

    /**
     * A shallow clone is enough because all fields are primitive ints.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Returns whether the values are those of a default grid line.
     */
    static boolean isDefaultLine( int lineStyle, int lineWidth, int lineColor )
    {
        if( lineStyle != 1 )
        {
            return false;
        }
        if( lineWidth != 20 )
        {
            return false;
        }
        if( lineColor != 0 )
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + color;
        result = prime * result + style;
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        CrossTabGridLineFormat other = (CrossTabGridLineFormat)obj;
        if( color != other.color )
            return false;
        if( style != other.style )
            return false;
        if( width != other.width )
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "GridLineFormat: width " + width + ", style " + style + ", color " + color;
    }

    static void parseObjectValue( int tag, String value, ObjectList objectList )
    {
        switch( tag )
        {
            case 462 :
                objectList.addElement( Boolean.valueOf( value ) );
                break;
            case 463 :
                // Throws NumberFormatException if value is not an integer. parseIntValue below
                // behaves the same.
                objectList.addElement( new Integer( value ) );
                break;
            default :
                break;
        }

    }

    static void parseIntValue( int tag, String value, IntList intList )
    {
        switch( tag )
        {
            case 464 :
                intList.addElement( Integer.parseInt( value ) );
                break;
            default :
                break;
        }
    }

    /**
     * Tag numbers 462 to 464 must match the cases in parseObjectValue and parseIntValue.
     */
    static void registerKeys( StringIntMap keys )
    {
        keys.put( "gridLineStyleBool", 462 );
        keys.put( "gridLineStyleInt", 463 );
        keys.put( "gridLineFormat", 464 );
    }

    static void writeLines( StringBuilder b, int depth, ArrayList<CrossTabGridLineFormat> formats )
    {
        String tabs = BaseUtils.indent( depth );
        for( int i = 0; i < formats.size(); i++ )
        {
            CrossTabGridLineFormat f = formats.get( i );

            // Default lines are not written, so a reader must start from initDefaults to restore
            // them. The id attribute keeps the list position, so skipped entries leave gaps.
            // Example: if only index 5 differs, a single element with id="5" is written.
            if( isDefaultLine( f.style, f.width, f.color ) )
            {
                continue;
            }

            b.append( tabs + "<" + "GridLineStyle" + " " );
            // id
            b.append( ( AbstractLineElement.LineAttribute.Id.name().toLowerCase() ) + "=" + "\""
                + XmlUtils.toIntString( i ) + "\"" + " " );
            // style
            b.append( ( AbstractLineElement.LineAttribute.Style.name().toLowerCase() ) + "=" + "\""
                + XmlUtils.toIntString( f.style ) + "\"" + " " );
            // linewidth
            b.append( ( AbstractLineElement.LineAttribute.LineWidth.name().toLowerCase() ) + "=" + "\""
                + XmlUtils.toIntString( f.width ) + "\"" + " " );
            // color
            b.append( ( AbstractLineElement.LineAttribute.Color.name().toLowerCase() ) + "=" + "\""
                + XmlUtils.toIntString( f.color ) + "\"" );

            b.append( "/>\n" );
        }
    }
}

package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;

import java.io.Serializable;

/**
 * The GridLineFormats contains the size, style and color for a single GridLine<br>
 *
 */
public class CrossTabGridLineFormat implements Serializable {

    /**
     * Serialization UID
     */
    private static final long serialVersionUID = -4858857143100859556L;
    
    //properties
    /**
     * GridLine Width
     */
    public int width = 1;

    /**
     * GridLine Style
     */
    public int style = 1;

    /**
     * GridLine Color
     */
    public int color = 0;

    //other constants

    final static String GRIDLINESTYLEBOOL_SYMBOL = "gridLineStyleBool"; //$NON-NLS-1$
    /**
     * Constant for the "gridLineStyleInt" Tag
     */
    final static String GRIDLINESTYLEINT_SYMBOL = "gridLineStyleInt"; //$NON-NLS-1$
    /**
     * Constant for the "gridLineFormat" Tag
     */
    final static String GRIDLINEFORMAT_SYMBOL = "gridLineFormat"; //$NON-NLS-1$

    /**
     * Constant for the "gridLineStyleBool" Tag
     */
    final static int GRIDLINESTYLEBOOL = 462;
    /**
     * Constant for the "gridLineStyleInt" Tag
     */
    final static int GRIDLINESTYLEINT = 463;
    /**
     * Constant for the "gridLineFormat" Tag
     */
    final static int GRIDLINEFORMAT = 464;


    /**
     * The field defaults above (width 1) differ from these table defaults (width 20).
     * isDefaultLine and the XML writer compare against these.
     */
    static final int DEFAULT_STYLE = 1, DEFAULT_WIDTH = 20, DEFAULT_COLOR = 0;

    /**
     * Initializes 16 default grid line formats (width 20, style 1, color 0) if the cross tab has none yet.
     * @param crossTab the cross tab to initialize
     */
    static void initDefaultGrid( CrossTab crossTab ) {
        int i;

        // The table is only seeded when empty, so calling this again never duplicates entries. It
        // holds 3 entries per line, in the order style flag, width and style/color index, giving
        // 48 entries. The index list starts with one style/color pair at pair index 0.
        if( crossTab.gridLineFormats.size() == 0 ) {
            crossTab.gridLineIndexes.addElement( 1 );//default style
            crossTab.gridLineIndexes.addElement( 0 );//default color
            for( i = 0; i < 16; i++ ) {
                crossTab.gridLineFormats.addElement( Boolean.TRUE ); //gridline style is a Boolean -> default is true (-> line shown) 
                crossTab.gridLineFormats.addElement( new Integer( DEFAULT_WIDTH ) ); //gridline width is a Integer -> default is 20
                crossTab.gridLineFormats.addElement( new Integer( 0 ) ); //index of the style and color pair -> default is 0
            }
        }
    }

    /**
     * gives if the combination is equal to the default line
     *
     * @param style GridLine Style
     * @param width GridLine Width
     * @param color GridLine Color
     * @return boolean if the combination is equal to the default line
     */
    static boolean isDefaultLine( int style, int width, int color ) {
        if( style != DEFAULT_STYLE ) {
            return false;
        }
        if( width != DEFAULT_WIDTH ) {
            return false;
        }
        if( color != DEFAULT_COLOR ) {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        if( !( obj instanceof CrossTabGridLineFormat ) ) {
            return false;
        }
        CrossTabGridLineFormat format = (CrossTabGridLineFormat)obj;
        if( format.width != width ) {
            return false;
        }
        if( format.style != style ) {
            return false;
        }
        if( format.color != color ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // JTEST-OFF
        return "GridLineFormat: width " + width + ", style " + style + ", color " + color; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // JTEST-ON
    }


    /**
     * Applies the current GridLineFormat to the format Table
     *
     * @param idx Index for the GridLine in the GridLine Format Table
     * @param crossTab the cross tab holding the format table
     */
    void applyTo( int idx, CrossTab crossTab ) {
        boolean style;

        if( crossTab == null ) {
            return;
        }

        if( crossTab.gridLineFormats == null ) {
            crossTab.gridLineFormats = new ObjectList();
            initDefaultGrid( crossTab );
        }

        // index in range ?
        if( ( idx < 0 ) || ( idx > ( crossTab.gridLineFormats.size() / 3 - 1 ) ) ) {
            return;
        }

        // The table stores only whether a style is set; the actual style value lives in the
        // style/color pair looked up below.
        style = this.style != 0;

        // Line index 2, for example, writes table slots 6, 7 and 8.
        idx = 3 * idx;
        crossTab.gridLineFormats.setElementAt( style, idx++ ); //gridline style
        crossTab.gridLineFormats.setElementAt( new Integer( width ), idx++ ); //gridline width
        crossTab.gridLineFormats.setElementAt( CrossTabColorUtil.getStyleColorIndex( crossTab, this.style, color ), idx ); // index of style and color

    }

    /**
     * Appends the GridLines in the GridLine Format Table
     */
    void appendTo( CrossTab crossTab ) {
        if( crossTab == null ) {
            return;
        }

        if( crossTab.gridLineFormats == null ) {
            crossTab.gridLineFormats = new ObjectList();
        }

        // Unlike applyTo, this does not seed defaults into a new table, so the appended line
        // becomes line 0 of an otherwise empty table.
        crossTab.gridLineFormats.addElement( Boolean.valueOf( style != 0 ) );
        crossTab.gridLineFormats.addElement( new Integer( width ) );
        crossTab.gridLineFormats.addElement( CrossTabColorUtil.getStyleColorIndex( crossTab, style, color ) );
    }

    /**
     * Reads the GridLine Format from the GridLineTable
     *
     * @param lines the grid line format table
     * @param linestyle { style, color, style, color, ... }
     * @param idx start index in the format table
     * @return the index after the read format
     */
    int readFrom( ObjectList lines, IntList linestyle, int idx ) {
        // The style/color index points at a pair in linestyle, so pair 3 reads entries 6 and 7.
        // The color is taken from the pair even when the line has no style.
        boolean gridLineHasStyle;
        int styleColorIdx;

        gridLineHasStyle = ( ( ( Boolean )lines.elementAt( idx++ ) ).booleanValue() );
        width = ( ( Integer )lines.elementAt( idx++ ) ).intValue();
        styleColorIdx = ( ( Integer )lines.elementAt( idx++ ) ).intValue();

        if( gridLineHasStyle ) {
            style = linestyle.elementAt( styleColorIdx * 2 );
        } else {
            style = 0;
        }

        color = linestyle.elementAt( styleColorIdx * 2 + 1 );

        // The return value lets callers read consecutive lines by passing it back in, advancing 3
        // entries per line.
        return idx;
    }

    /**
     * Helper to parse a object from xml.
     * @param type the xml type.
     * @param value the text of the node.
     * @param parsedObjects the target list to store the parsed data inside.
     */
    static void addParsedObject( int type, String value, ObjectList parsedObjects) {
        switch( type ) {
            case GRIDLINESTYLEBOOL:
                parsedObjects.addElement( Boolean.valueOf( value ) );
                break;

            case GRIDLINESTYLEINT:
                // A non-numeric value throws NumberFormatException here; other type codes are
                // ignored.
                parsedObjects.addElement( new Integer( value ) );
                break;

            default:
        }
    }

    /**
     * Helper to parse a int from xml.
     * @param type the xml type.
     * @param value the text of the node.
     * @param parsedInts the target list to store the parsed data inside.
     */
    static void addParsedInt( int type, String value, IntList parsedInts) {
        switch( type ) {
            case GRIDLINEFORMAT:
                parsedInts.addElement( Integer.parseInt( value ) );
                break;
            default:
        }
    }

    /**
     * Registers symbols needed by the grid line format for writing and reading the report.
     */
    static void registerSymbols( StringIntMap symbols) {
        symbols.put( GRIDLINESTYLEBOOL_SYMBOL, GRIDLINESTYLEBOOL );
        symbols.put( GRIDLINESTYLEINT_SYMBOL, GRIDLINESTYLEINT );
        symbols.put( GRIDLINEFORMAT_SYMBOL, GRIDLINEFORMAT );
    }

    /**
     * Writes the grid line style information to the xml writer.
     * @param parsedObjects the gridLineFormats list
     * @param parsedInts the gridLineIndexes list
     */
    static void writeGridLines( StringBuffer out, int indent, ObjectList parsedObjects, IntList parsedInts ) {

        String tab = BaseUtils.getSpaces( indent );
        // The loop walks 3 entries per line, so the written id is j / 3. For example, j = 6 writes
        // id 2. The style and color come from the index list via the pair index in the third slot.
        for( int j = 0; j < parsedObjects.size(); j += 3 ) { // for all GridLineFormats in Table
            int idx = ( ( Integer )parsedObjects.elementAt( j + 2 ) ).intValue(); // get the GridLinedFormat index
            idx *= 2;
            int linestyle = parsedInts.elementAt( idx ); // get the style
            int color = parsedInts.elementAt( idx + 1 ); // get the Color
            int width = ( ( Integer )parsedObjects.elementAt( j + 1 ) ).intValue(); // get the GridlineWidth
            //if not default->write
            if( !isDefaultLine( linestyle, width, color ) ) {
                out.append( tab + "<" + "GridLineStyle" + " " );
                out.append( AbstractLineElement.LineAttribute.Id.name().toLowerCase() + "=" + "\"" + ReportXmlWriter.intToString( j / 3 ) + "\"" + " " );
                out.append( AbstractLineElement.LineAttribute.Style.name().toLowerCase() + "=" + "\"" + ReportXmlWriter.intToString( linestyle ) + "\"" + " " );
                out.append( AbstractLineElement.LineAttribute.LineWidth.name().toLowerCase() + "=" + "\"" + ReportXmlWriter.intToString( width ) + "\"" + " " );
                out.append( AbstractLineElement.LineAttribute.Color.name().toLowerCase() + "=" + "\"" + ReportXmlWriter.intToString( color ) + "\"" );
                out.append( "/>\n" );
            }
        }
    }

}

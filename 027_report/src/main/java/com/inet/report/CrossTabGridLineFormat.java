/*
 * Holds one grid line's width, style and color, and moves such formats between a cross tab's flat
 * lists and XML. A format is stored as a triple in the cross tab's horizontalGridLines list: a
 * visibility Boolean, the width, and an index from ReportLogger.getCrossTabIndex. loadFromList
 * reads a triple back and looks up style and color as the pair at positions index*2 and index*2+1
 * of an IntList. registerTags, parseListValue and parseIntValue rebuild these lists from XML tags
 * that writeStyles and writeFormats emit.
 */
package com.inet.report;

import com.inet.report.list.IntList;
import com.inet.report.list.IntMap;
import com.inet.report.list.ObjectList;

import java.io.Serializable;

/**
 * Formats the grid lines.
 */
public class CrossTabGridLineFormat implements Serializable {

    /**
     * Width of the line.
     */
    public int width = 1;

    /**
     * Line style.
     */
    public int style = 1;

    /**
     * Color as integer.
     */
    public int color = 0;

    /**
     * Returns true if all three properties are equal.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object o ) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof CrossTabGridLineFormat)) {
            return false;
        }
        CrossTabGridLineFormat format = (CrossTabGridLineFormat)o;
        // Fields are compared one at a time, and the first mismatch returns false.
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
    
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append( "GridLineFormat: width " );
        str.append( width );
        str.append( ", style " );
        str.append( style );
        str.append( ", color " );
        str.append( color );
        return str.toString();
    }
    
    /**
     * Each call appends a new triple and never replaces one, so saving twice adds six entries. A
     * null cross tab is ignored, and a missing list is created first.
     */
    final void saveToTab( CrossTab pCrossTab ) {
        if( pCrossTab == null ) {
            return;
        }
        if( pCrossTab.horizontalGridLines == null ) {
            pCrossTab.horizontalGridLines = new ObjectList();
        }
        // Style 0 is stored as invisible, which loadFromList turns back into style 0.
        pCrossTab.horizontalGridLines.add( ReportLogger.toBoolean( style != 0 ) );
        pCrossTab.horizontalGridLines.add( new Integer( width ) );
        pCrossTab.horizontalGridLines.add( ReportLogger.getCrossTabIndex( pCrossTab, style, color ) );
    }
    
    /**
     * Returns the position just after the triple, so calls can be chained: pIndex 3 reads entries
     * 3, 4 and 5 and returns 6.
     */
    final int loadFromList( ObjectList pList, IntList pStyles, int pIndex ) {
        boolean visible = ((Boolean)pList.get( pIndex++ )).booleanValue();
        width = ((Integer)pList.get( pIndex++ )).intValue();
        int index = ((Integer)pList.get( pIndex++ )).intValue();
        // Example: index 2 reads the style at position 4 and the color at position 5. A hidden
        // line gets style 0 whatever the pair holds, but its color is still read.
        style = visible ? pStyles.get( index * 2 ) : 0;
        color= pStyles.get( index * 2 + 1 );
        return pIndex;
    }
    
    static void initDefaults( CrossTab pCrossTab ) {
        // fill in default grid line styles if none are set
        if( pCrossTab.horizontalGridLines.size() == 0 ) {
            pCrossTab.verticalGridLines.add( 1 );
            pCrossTab.verticalGridLines.add( 0 );
            
            // horizontal lines: visible, width 20, index 0
            for( int i = 0; i < 16; i++ ) {
                pCrossTab.horizontalGridLines.add( Boolean.TRUE );
                pCrossTab.horizontalGridLines.add( new Integer( 20 ) );
                pCrossTab.horizontalGridLines.add( new Integer( 0 ) );
            }
        }
    }
   
    static void parseListValue( int currentKey, String value, ObjectList list ) {
        switch( currentKey ) {
            // The tag ids come from registerTags. Keys not handled here are ignored, and new
            // Integer throws NumberFormatException on text that is not a number.
            case 462: // BOOL
                list.add( Boolean.valueOf( value ) );
                break;
            case 463: // Integer
                list.add( new Integer( value ) );
                break;
        }
    }
    
    static void parseIntValue( int currentKey, String value, IntList list ) {
        switch( currentKey ) {
            // Only the gridLineFormat tag is parsed; other keys add nothing.
            case 464: 
                list.add( Integer.parseInt( value ) );
                break;
        }
    }

    static void writeStyles( StringBuffer buffer, int indent, ObjectList list ) {
        String prefix = XmlUtil.indent( indent );
        buffer.append( prefix ).append( "<" ).append( "GridLineStyle" );
        // count is the number of list entries, not the number of triples.
        buffer.append( XmlUtil.attributeXml( "count", XmlUtil.intToString( list.size() ) ) );
        buffer.append(XmlUtil.attributeXml("name", "gridLineStyle")).append( ">" ).append('\n');
        buffer.append( prefix ).append( "  <!--Do not change the order of subelement in this tag.-->" ).append('\n');
        
        // Steps by three and writes each triple as one Bool and then two Int elements;
        // parseListValue appends them back in that same order, which is why the order must not
        // change.
        for( int j = 0; j < list.size(); j+=3 ) {
            XmlUtil.appendAttributeElement( buffer, indent, "gridLineStyleBool" ,XmlUtil.booleanToString(((Boolean)list.get(j)).booleanValue()));
            XmlUtil.appendAttributeElement( buffer, indent, "gridLineStyleInt" ,XmlUtil.intToString(((Integer)list.get(j+1)).intValue()));
            XmlUtil.appendAttributeElement( buffer, indent, "gridLineStyleInt" ,XmlUtil.intToString(((Integer)list.get(j+2)).intValue()));
        }
        buffer.append( prefix ).append( "<" ).append( "/" ).append( "GridLineStyle" );
        buffer.append( ">" ).append('\n');
    }
    
    static void writeFormats( StringBuffer buffer, int indent, IntList list ) {
        String prefix = XmlUtil.indent( indent );
        buffer.append( prefix ).append( "<" ).append( "GridLineFormat" );
        buffer.append( XmlUtil.attributeXml( "count", XmlUtil.intToString( list.size() ) ) );
        buffer.append(XmlUtil.attributeXml("name", "gridLineFormat")).append( ">" ).append('\n');
        buffer.append( prefix ).append( "  <!--Do not change the order of subelement in this tag.-->" ).append('\n');

        // Writes one element per int, in list order.
        for( int j = 0; j < list.size(); j++ ) {
            XmlUtil.appendAttributeElement( buffer, indent, "gridLineFormat", XmlUtil.intToString(list.get(j)));
        }
        buffer.append( prefix ).append( "<" ).append( "/" ).append( "GridLineFormat" );
        buffer.append( ">" ).append('\n');
    }
    
    static void registerTags( IntMap tags ) {
        tags.put( "gridLineStyleBool", 462 );
        tags.put( "gridLineStyleInt", 463 );
        tags.put( "gridLineFormat", 464 );
    }
}

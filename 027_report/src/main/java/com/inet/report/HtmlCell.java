package com.inet.report;

import com.inet.report.util.ByteWriter;
import com.inet.report.list.ObjectList;
import java.io.Serializable;

/**
 * HTML cell
 */
final class HtmlCell implements Serializable {

    /** The "<td valign=top" substring */
    private static final byte[] TD_START = ReportViewerSupport.stringToBytes( "<td valign=top" );
    /** The "bgcolor=" substring */
    private static final byte[] BGCOLOR_ATTR = ReportViewerSupport.stringToBytes( " bgcolor=\"" );
    /** The "colspan=" substring */
    private static final byte[] COLSPAN_ATTR = ReportViewerSupport.stringToBytes( " colspan=\"" );
    /** The "rowspan=" substring */
    private static final byte[] ROWSPAN_ATTR = ReportViewerSupport.stringToBytes( " rowspan=\"" );
    /** The "</td>" substring */
    private static final byte[] TD_END = ReportViewerSupport.stringToBytes( "</td>\n" );

    private final static byte[] TD_TAG = ReportViewerSupport.stringToBytes( "<td" );

    private final static byte[][] ALIGN_ATTRS = new byte[][] { ReportViewerSupport.stringToBytes( " align=left" ), ReportViewerSupport.stringToBytes( " align=left" ), ReportViewerSupport.stringToBytes( " align=center" ), ReportViewerSupport.stringToBytes( " align=right" ) };
    private final static byte[][] VALIGN_ATTRS = new byte[][] { ReportViewerSupport.stringToBytes( " valign=top" ), ReportViewerSupport.stringToBytes( " valign=top" ), ReportViewerSupport.stringToBytes( " valign=center" ), ReportViewerSupport.stringToBytes( " valign=bottom" ) };

    static int BORDER_TOP = 0x8000, BORDER_LEFT = 0x4000, BORDER_BOTTOM = 0x2000, BORDER_RIGHT = 0x0800, BORDER_DIAGONAL = 0x200, BORDER_SHADOW =  0x100, BORDER_FILL =  0x80;

    // for border and fill
    static int[] BORDER_FLAGS = new int[]{ BORDER_TOP, BORDER_LEFT, BORDER_BOTTOM, BORDER_RIGHT, BORDER_DIAGONAL,BORDER_SHADOW, BORDER_FILL};

    /**
     * True only when v is exactly one of the single flags; a combination of flags returns false.
     */
    static boolean isKnownFlag( int v ) {
        for( int i = 0; i < BORDER_FLAGS.length; i++ ) {
            if( v == BORDER_FLAGS[i] ) {
                return true;
            }
        }
        return false;
    }

    CancelException content;

    /**
     * A value of -1 means no row has been assigned yet.
     */
    int rowIndex = -1; 

    int column;
    int row;

    int endColumn;
    int endRow;

    int width;
    int height;

    int borderTop;
    int borderLeft;

    int bgColor = -1;
    int fillColor = -1;
    int lineColor = -1;

    /**
     * The effective color of the HTML cell, resolved according to priority:
     * bgColor > contentColor > fillColor > lineColor.
     *
     * @return the color value, or -1 if no color is set
     */
    final int getEffectiveColor() {
        if( bgColor != -1 ) return bgColor;
        if( contentColor != -1 ) return contentColor;
        if( fillColor != -1 ) return fillColor;
        return lineColor;
    }

    HtmlCell leftCell = null;
    HtmlCell upCell = null;
    HtmlCell mergedInto = null;

    int colSpan = 0;
    int rowSpan = 0;

    // written as cell content if the cell has no content
    ByteWriter richText = null;

    int flags = 0;
    int fontIndex=-1;
    int xfIndex;
    int wrapWidth;
    String text = null;
    int indent=0;
    int level;
    ObjectList data;
    boolean hidden=false;
    int contentColor=-1;
    int alignment;
    Section section;
    boolean wrapped=false;

    int alignH=0, alignV =0;

    HtmlCell() {
    }

    private void writeOpenTag( ByteWriter out, int defaultColor ) {
        // A null target gets a throwaway writer, so the tag is built but goes nowhere.
        if( out == null ) {
            out = new ByteWriter();
        }

        if( alignH == 0 && alignV == 0 ) {
            out.write( TD_START );
        } else {
            // Alignment index 0 and 1 both map to left/top; values outside the tables fall back to
            // the plain opening tag.
            if( alignH >= ALIGN_ATTRS.length || alignV >= VALIGN_ATTRS.length ) {
                ReportViewerSupport.logError( "HTML export: alignment value not supported "+alignH+','+alignV);
                out.write( TD_START );
            } else {
                out.write( TD_TAG );
                out.write( ALIGN_ATTRS[alignH] );
                out.write( VALIGN_ATTRS[alignV] );
            }
        }

        // write background color
        if( bgColor == -1 ) {
            // Modifies the cell itself, so the default color stays set for any later write.
            bgColor = defaultColor;
        }
        if( bgColor != -1 ) {
            out.write( BGCOLOR_ATTR );
            ColorWriter.writeColor( bgColor, out, false );
        }
        if( colSpan > 0 ) {
            out.write( COLSPAN_ATTR );
            // colSpan counts the extra columns, so colspan=colSpan+1; a value of 1 spans two
            // columns.
            out.writeNumber( colSpan + 1 );
            out.write( '\"' );
        }
        if( rowSpan > 0 ) {
            out.write( ROWSPAN_ATTR );
            out.writeNumber( rowSpan + 1 );
            out.write( '\"' );
        }

        out.write( '>' );
    }

    /**
     * Write the HTML text of this cell.
     *
     * @param out
     *            the target to write the HTML text
     * @param defaultColor
     *            the default background color
     * @return the position in the target before the closing tag
     */
    final int write( ByteWriter out, int defaultColor ) {
        // A cell merged into another one produces no output and returns 0.
        if( mergedInto != null ) {
            return 0; // no content is used on another cell
        }
        if( out == null ) {
            out = new ByteWriter();
        }
        writeOpenTag( out, defaultColor );

        // write cell contents
        if( content == null ) {
            if( richText != null ) {
                richText.writeTo( out );
            }
        }
        // The returned position lies just before </td>, so callers can insert content there.
        final int startCell = out.size();
        out.write( TD_END );
        return startCell;
    }

}

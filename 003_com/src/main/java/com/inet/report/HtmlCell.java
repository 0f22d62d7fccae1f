/*
 * Holds the layout data of one HTML table cell and writes it as a td element. Layout code fills
 * the fields through the setters; writeCell then emits the opening tag with alignment, background
 * color and spans, copies the buffered content when no owner is set, and closes the tag. A cell
 * merged into another cell writes nothing. -1 marks an undefined color, and getBackgroundColor
 * falls back through four color fields.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.BinaryWriter;

import java.io.Serializable;

/**
 * A cell of an exported HTML table.
 */
class HtmlCell implements Serializable {

    private static final long serialVersionUID = -4262697539209835711L;

    /**
     * The tag fragments are turned into byte arrays once, so writing a cell only copies bytes.
     */
    private static final byte[] TD_VALIGN_TOP = BaseUtils.getBytes( "<td valign=top" );

    private static final byte[] BGCOLOR_ATTR = BaseUtils.getBytes( " bgcolor=\"" );

    private static final byte[] COLSPAN_ATTR = BaseUtils.getBytes( " colspan=\"" );

    private static final byte[] ROWSPAN_ATTR = BaseUtils.getBytes( " rowspan=\"" );

    private static final byte[] TD_END = BaseUtils.getBytes( "</td>\n" );

    private static final byte[] TD_START = BaseUtils.getBytes( "<td" );

    /**
     * Indexed by horizontalAlign: 0 and 1 both give left, 2 center, 3 right; it is only indexed
     * after checking the value is below the array length.
     */
    private static final byte[][] ALIGN_ATTRS = { BaseUtils.getBytes( " align=left" ),
        BaseUtils.getBytes( " align=left" ), BaseUtils.getBytes( " align=center" ), BaseUtils.getBytes( " align=right" )

    };

    /**
     * Indexed by verticalAlign the same way: 0 and 1 top, 2 center, 3 bottom.
     */
    private static final byte[][] VALIGN_ATTRS = { BaseUtils.getBytes( " valign=top" ),
        BaseUtils.getBytes( " valign=top" ), BaseUtils.getBytes( " valign=center" ),
        BaseUtils.getBytes( " valign=bottom" )

    };

    // the known range flags, see isRange
    static final int  SEC_BG_RANG        = 0x8000;

    static final int  SUB_BG_RANG        = 0x4000;

    static final int  SEC_IN_SUB_BG_RANG = 0x2000;

    static final int  BOX_RANG           = 0x0800;

    static final int  BOX_IN_CT_RANG     = 0x0200;

    static final int  LINE_IN_CT_RANG    = 0x0100;

    static final int  TEXT_RANG          = 0x0080;

    /**
     * Each flag is a distinct single bit, and isRange accepts only exact matches, so a combination
     * such as SEC_BG_RANG | TEXT_RANG is not a known range.
     */
    static final int[] RANGES = { SEC_BG_RANG, SUB_BG_RANG, SEC_IN_SUB_BG_RANG, BOX_RANG, BOX_IN_CT_RANG,
        LINE_IN_CT_RANG, TEXT_RANG };

    private FieldEvaluationException owner;

    /**
     * index and pageIndex stay -1 until set.
     */
    private int                      index              = -1;

    private int                      x;

    private int                      y;

    private int                      x2;

    private int                      y2;

    private int                      borderTop;

    private int                      borderLeft;

    private int                      borderRight;

    private int                      borderBottom;

    /**
     * -1 means undefined for this and the cell, section and range color fields.
     */
    private int                      backgroundColor    = -1;

    private int                      sectionBgColor     = -1;

    private int                      rangeBgColor       = -1;

    private HtmlCell                 leftCell;

    private HtmlCell                 topCell;

    /**
     * When set, writeCell writes nothing for this cell, and its area belongs to the target cell.
     */
    private HtmlCell                 mergedInto;

    /**
     * colspan and rowspan count the extra columns and rows covered: the attribute carries the
     * value plus 1 and is left out at 0, so colspan 2 writes colspan="3".
     */
    private int                      colspan;

    private int                      rowspan;

    /**
     * Content bytes copied between the opening and closing tag by writeCell while no owner is set.
     */
    private BinaryWriter             buffer;

    private int                      rowIndex;

    private int                      pageIndex          = -1;

    private int                      paddingLeft;

    private int                      paddingTop;

    private String                   value;

    private int                      minWidth;

    private int                      minHeight;

    private ObjectList               children;

    private boolean                  hidden;

    private int                      cellColor          = -1;

    private int                      zOrder;

    private Section                  section;

    private boolean                  suppressed;

    private int                      horizontalAlign    = 0;

    private int                      verticalAlign      = 0;

    /**
     * Tests if the passed rang is a known range flag.
     * 
     * @param rang the range to test
     * @return true if rang is a known range, otherwise false
     */
    static boolean isRange( int rang ) {
        for( int i = 0; i < RANGES.length; i++ ) {
            if( rang == RANGES[i] ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The background color for this cell: the first defined one of the own, the cell, the section and the range
     * color.
     * 
     * @return the background color, -1 if none is defined.
     */
    int getBackgroundColor() {
        // E.g. own -1, cell -1 and section 0xFF0000 return the section color whatever the range
        // color is.
        if( backgroundColor != -1 ) {
            return backgroundColor;
        }
        if( cellColor != -1 ) {
            return cellColor;
        }
        if( sectionBgColor != -1 ) {
            return sectionBgColor;
        }
        return rangeBgColor;
    }

    /**
     * Internal method for the writeCell() wrapper.
     * 
     * @param writer to write to.
     * @param bgColor the default color
     */
    private void writeCellStart( BinaryWriter writer, int bgColor ) {
        if( writer == null ) {
            writer = new BinaryWriter();
        }
        // Alignment 0/0 writes the top-aligned start tag. Values inside both tables get explicit
        // align and valign attributes. Anything else logs a warning and falls back to the 0/0 tag.
        if( getHorizontalAlign() == 0 && getVerticalAlign() == 0 ) {
            writer.write( TD_VALIGN_TOP );
        } else if( getHorizontalAlign() < ALIGN_ATTRS.length && getVerticalAlign() < VALIGN_ATTRS.length ) {
            writer.write( TD_START );
            writer.write( ALIGN_ATTRS[getHorizontalAlign()] );
            writer.write( VALIGN_ATTRS[getVerticalAlign()] );
        } else {
            BaseUtils.warning( "HTML export: alignment value not supported " + getHorizontalAlign() + ','
                + getVerticalAlign() );
            writer.write( TD_VALIGN_TOP );
        }
        // Only the own color field is checked and written here, not the fallbacks of
        // getBackgroundColor; a missing own color takes the passed default and keeps it on the
        // cell, and a default of -1 writes no bgcolor.
        if( getBackgroundColorValue() == -1 ) {
            setBackgroundColor( bgColor );
        }
        if( getBackgroundColorValue() != -1 ) {
            writer.write( BGCOLOR_ATTR );
            HtmlExporter.writeColor( getBackgroundColorValue(), writer, false );
        }
        if( getColspan() > 0 ) {
            writer.write( COLSPAN_ATTR );
            writer.writeDecimal( getColspan() + 1 );
            writer.write( '\"' );
        }
        if( getRowspan() > 0 ) {
            writer.write( ROWSPAN_ATTR );
            writer.writeDecimal( getRowspan() + 1 );
            writer.write( '\"' );
        }
        writer.write( '>' );
    }

    /**
     * Create the <td...>text</td> sequence for this cell
     * 
     * @param writer to write to.
     * @param globalBgColor if this cell has an undefined background color, it is set to this value.
     * @return the size of the writer before the closing tag, or 0 if this cell is merged into another.
     */
    int writeCell( BinaryWriter writer, int globalBgColor ) {
        if( getMergedInto() != null ) {
            return 0;
        }
        if( writer == null ) {
            writer = new BinaryWriter();
        }
        writeCellStart( writer, globalBgColor );
        if( getOwner() == null && buffer != null ) {
            buffer.writeTo( writer );
        }
        // The size is taken before the closing tag, so it marks the end of the cell content.
        int result = writer.size();
        writer.write( TD_END );
        return result;
    }

    void setOwner( FieldEvaluationException owner ) {
        this.owner = owner;
    }

    FieldEvaluationException getOwner() {
        return owner;
    }

    void setIndex( int index ) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    void setX( int x ) {
        this.x = x;
    }

    int getX() {
        return x;
    }

    void setY( int y ) {
        this.y = y;
    }

    int getY() {
        return y;
    }

    void setX2( int x2 ) {
        this.x2 = x2;
    }

    int getX2() {
        return x2;
    }

    void setY2( int y2 ) {
        this.y2 = y2;
    }

    int getY2() {
        return y2;
    }

    void setBorderTop( int borderTop ) {
        this.borderTop = borderTop;
    }

    int getBorderTop() {
        return borderTop;
    }

    void setBorderLeft( int borderLeft ) {
        this.borderLeft = borderLeft;
    }

    int getBorderLeft() {
        return borderLeft;
    }

    void setBorderRight( int borderRight ) {
        this.borderRight = borderRight;
    }

    int getBorderRight() {
        return borderRight;
    }

    void setBorderBottom( int borderBottom ) {
        this.borderBottom = borderBottom;
    }

    int getBorderBottom() {
        return borderBottom;
    }

    void setBackgroundColor( int backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    int getBackgroundColorValue() {
        return backgroundColor;
    }

    void setSectionBgColor( int sectionBgColor ) {
        this.sectionBgColor = sectionBgColor;
    }

    int getSectionBgColor() {
        return sectionBgColor;
    }

    void setRangeBgColor( int rangeBgColor ) {
        this.rangeBgColor = rangeBgColor;
    }

    int getRangeBgColor() {
        return rangeBgColor;
    }

    void setLeftCell( HtmlCell leftCell ) {
        this.leftCell = leftCell;
    }

    HtmlCell getLeftCell() {
        return leftCell;
    }

    void setTopCell( HtmlCell topCell ) {
        this.topCell = topCell;
    }

    HtmlCell getTopCell() {
        return topCell;
    }

    void setMergedInto( HtmlCell mergedInto ) {
        this.mergedInto = mergedInto;
    }

    HtmlCell getMergedInto() {
        return mergedInto;
    }

    void setColspan( int colspan ) {
        this.colspan = colspan;
    }

    int getColspan() {
        return colspan;
    }

    void setRowspan( int rowspan ) {
        this.rowspan = rowspan;
    }

    int getRowspan() {
        return rowspan;
    }

    void setBuffer( BinaryWriter buffer ) {
        this.buffer = buffer;
    }

    BinaryWriter getBuffer() {
        return buffer;
    }

    void setRowIndex( int rowIndex ) {
        this.rowIndex = rowIndex;
    }

    int getRowIndex() {
        return rowIndex;
    }

    void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    int getPageIndex() {
        return pageIndex;
    }

    void setPaddingLeft( int paddingLeft ) {
        this.paddingLeft = paddingLeft;
    }

    int getPaddingLeft() {
        return paddingLeft;
    }

    void setPaddingTop( int paddingTop ) {
        this.paddingTop = paddingTop;
    }

    int getPaddingTop() {
        return paddingTop;
    }

    void setValue( String value ) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    void setMinWidth( int minWidth ) {
        this.minWidth = minWidth;
    }

    int getMinWidth() {
        return minWidth;
    }

    void setMinHeight( int minHeight ) {
        this.minHeight = minHeight;
    }

    int getMinHeight() {
        return minHeight;
    }

    void setChildren( ObjectList children ) {
        this.children = children;
    }

    ObjectList getChildren() {
        return children;
    }

    void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }

    boolean isHidden() {
        return hidden;
    }

    void setCellColor( int cellColor ) {
        this.cellColor = cellColor;
    }

    int getCellColor() {
        return cellColor;
    }

    void setZOrder( int zOrder ) {
        this.zOrder = zOrder;
    }

    int getZOrder() {
        return zOrder;
    }

    void setSection( Section section ) {
        this.section = section;
    }

    Section getSection() {
        return section;
    }

    void setSuppressed( boolean suppressed ) {
        this.suppressed = suppressed;
    }

    boolean isSuppressed() {
        return suppressed;
    }

    void setHorizontalAlign( int horizontalAlign ) {
        this.horizontalAlign = horizontalAlign;
    }

    int getHorizontalAlign() {
        return horizontalAlign;
    }

    void setVerticalAlign( int verticalAlign ) {
        this.verticalAlign = verticalAlign;
    }

    int getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Pads the value with spaces or truncates it to the given length.
     * 
     * @param length the wanted length
     */
    void padToLength( int length ) {
        // E.g. value "ab" with length 4 becomes "ab  " and with length 1 becomes "a"; a null value
        // is padded from empty, and a null value with length 0 stays null.
        int putLength = value != null ? value.length() : 0;
        if( length > putLength ) {
            StringBuilder b;
            if( value != null ) {
                b = new StringBuilder( value );
            } else {
                b = new StringBuilder();
            }
            for( int i = 0; i < length - putLength; i++ ) {
                b.append( ' ' );
            }
            value = b.toString();
        } else if( length < putLength ) {
            value = value.substring( 0, length );
        }
    }
}

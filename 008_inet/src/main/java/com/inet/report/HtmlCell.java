/*
 * Holds the layout, styling and link data of one cell of an HTML table grid, and writes that cell
 * as a td element into a PdfBuffer. writeCell is the entry point. It skips cells that have a right
 * neighbour; otherwise writeOpenTag emits the opening tag with alignment, background and span
 * attributes, then the extra content follows when no style is set, then the closing tag. Most
 * other members are plain accessors. parentCell, leftCell and rightCell link cells to one another.
 * writeOpenTag writes the default background back into backgroundColor, which getEffectiveIndex
 * also reads.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;

/**
 * A Cell in a html grid.
 */
class HtmlCell implements Serializable
{
    /**
     * Opening used when both alignment values are 0 or unsupported; writeOpenTag appends the
     * closing '>' only after any optional attributes.
     */
    private static final byte[] tdStartTag = BaseUtils.toBytes( "<td valign=top" );

    /**
     * Opens the quoted bgcolor value; HtmlFormatHandler.writeColor writes the colour right after
     * it.
     */
    private static final byte[] bgColorAttr = BaseUtils.toBytes( " bgcolor=\"" );

    /**
     * The value written after this and rowspanAttr is the stored span plus one, closed by a '"' in
     * writeOpenTag.
     */
    private static final byte[] colspanAttr = BaseUtils.toBytes( " colspan=\"" );

    private static final byte[] rowspanAttr = BaseUtils.toBytes( " rowspan=\"" );

    private static final byte[] tdEndTag = BaseUtils.toBytes( "</td>\n" );

    private static final byte[] tdTag = BaseUtils.toBytes( "<td" );

    /**
     * Indexed by horizontalAlign. Entries 0 and 1 both give left, so writeOpenTag accepts only
     * values 0 to 3.
     */
    private final static byte[][] alignAttrs = {
        BaseUtils.toBytes( " align=left" ),
        BaseUtils.toBytes( " align=left" ),
        BaseUtils.toBytes( " align=center" ),
        BaseUtils.toBytes( " align=right" )
    };

    /**
     * Indexed by verticalAlign the same way; 0 and 1 both map to top.
     */
    private final static byte[][] valignAttrs = {
        BaseUtils.toBytes( " valign=top" ),
        BaseUtils.toBytes( " valign=top" ),
        BaseUtils.toBytes( " valign=center" ),
        BaseUtils.toBytes( " valign=bottom" )
    };

    /**
     * Single-bit values accepted by isValidBorder; only exact matches count, not combinations of
     * them.
     */
    static final int[] bitMasks = new int[] { 0x8000, 0x4000, 0x2000, 0x800, 0x200, 0x100, 0x80 };

    private CellStyle style;

    private int index = -1;

    private int cellWidth;

    private int borderColor;

    private int borderWidth;

    private int borderStyle;

    private int paddingTop;

    private int paddingLeft;

    private int rowIndex;

    private int columnIndex;

    /**
     * -1 means unset. writeOpenTag replaces it with the default background on the first write, and
     * getEffectiveIndex checks it first.
     */
    private int backgroundColor = -1;

    private int fontColor = -1;

    private int cellHeight = -1;

    private int fontIndex = -1;

    private int minHeight = -1;

    private int maxHeight = -1;

    private HtmlCell parentCell;

    private HtmlCell leftCell;

    /**
     * When non-null, writeCell writes nothing for this cell.
     */
    private HtmlCell rightCell;

    /**
     * Number of extra columns covered beyond the cell itself. writeOpenTag emits colspan only when
     * this is positive, and then as this value plus one.
     */
    private int colSpan;

    /**
     * Extra rows covered beyond the cell itself, handled like colSpan.
     */
    private int rowSpan;

    /**
     * Pre-rendered bytes that writeCell copies into the cell body, only when no style is set.
     */
    private PdfBuffer extraContent;

    private int extraOffset;

    private int subreportIndex = -1;

    private int alignX;

    private int alignY;

    private String text;

    private int level;

    private int depth;

    private ObjectList elements;

    private boolean wrapText;

    private boolean visible;

    /**
     * -1 means unset; this is the second value getEffectiveIndex checks.
     */
    private int preferredIndex = -1;

    private int pageIndex;

    private Section section;

    private boolean spanning;

    /**
     * Index into alignAttrs. A value of 0 together with verticalAlign 0 selects the plain default
     * opening tag.
     */
    private int horizontalAlign = 0;

    private int verticalAlign = 0;

    /**
     * Returns true if the given value is one of the bit masks.
     * 
     * @param visual the value to check
     * @return whether the value is contained in bitMasks
     */
    static boolean isValidBorder( int visual )
    {
        // Linear scan comparing for equality, so 0x4000 returns true but 0xC000, the OR of two
        // masks, returns false.
        for( int i = 0; i < bitMasks.length; i++ )
        {
            if( visual == bitMasks[i] )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first set value of background color, preferred index, min height and max height.
     * 
     * @return the value, -1 if none is set
     */
    int getEffectiveIndex()
    {
        // Checks in the order background colour, preferred index, minimum height, maximum height.
        // For example, backgroundColor -1 and preferredIndex 5 give 5. If all four are -1, the
        // final return yields -1.
        if( backgroundColor != -1 )
        {
            return backgroundColor;
        }
        if( preferredIndex != -1 )
        {
            return preferredIndex;
        }
        if( minHeight != -1 )
        {
            return minHeight;
        }
        return maxHeight;
    }

    /**
     * Writes '<td' with alignment, an optional bgcolor, colspan and rowspan, and the closing '>'.
     */
    private void writeOpenTag( PdfBuffer buffer, int defaultBackground )
    {
        if( buffer == null )
        {
            buffer = new PdfBuffer();
        }
        // When both values are 0, the fixed valign=top opening is used. Otherwise both must be
        // below 4 to index the tables; for example, 2 and 3 give '<td align=center valign=bottom'.
        if( getHorizontalAlign() == 0 && getVerticalAlign() == 0 )
        {
            buffer.write( tdStartTag );
        }
        else if( getHorizontalAlign() < alignAttrs.length && getVerticalAlign() < valignAttrs.length )
        {
            buffer.write( tdTag );
            buffer.write( alignAttrs[getHorizontalAlign()] );
            buffer.write( valignAttrs[getVerticalAlign()] );
        }
        else
        {
            // Unsupported values are logged and fall back to the default opening tag.
            BaseUtils.logWarning( "HTML export: alignment value not supported " + getHorizontalAlign() + ',' + getVerticalAlign() );
            buffer.write( tdStartTag );
        }
        // Writes the default into the field itself, so later calls and getEffectiveIndex see it as
        // set. If the default is also -1, no bgcolor is written.
        if( getBackgroundColor() == -1 )
        {
            setBackgroundColor( defaultBackground );
        }
        if( getBackgroundColor() != -1 )
        {
            buffer.write( bgColorAttr );
            HtmlFormatHandler.writeColor( getBackgroundColor(), buffer, false );
        }
        if( getColSpan() > 0 )
        {
            buffer.write( colspanAttr );
            // The stored span counts extra cells while HTML counts all of them, so colSpan 2
            // becomes colspan="3".
            buffer.writeDecimal( getColSpan() + 1 );
            buffer.write( '\"' );
        }
        if( getRowSpan() > 0 )
        {
            buffer.write( rowspanAttr );
            buffer.writeDecimal( getRowSpan() + 1 );
            buffer.write( '\"' );
        }
        buffer.write( '>' );
    }

    /**
     * Returns 0 without writing when a right neighbour is linked. Otherwise it writes the whole td
     * element and returns the buffer offset at which '</td>' starts, just after the cell content.
     */
    int writeCell( PdfBuffer buffer, int defaultBackground )
    {
        if( getRightCell() != null )
        {
            return 0;
        }
        if( buffer == null )
        {
            buffer = new PdfBuffer();
        }
        writeOpenTag( buffer, defaultBackground );
        // Extra content is copied only for cells without a style; styled cells get an empty body
        // here.
        if( getStyle() == null )
        {
            if( extraContent != null )
            {
                extraContent.writeTo( buffer );
            }
        }
        // Captured before the end tag is written, so the offset points at '</td>' rather than past
        // it.
        int pos = buffer.size();
        buffer.write( tdEndTag );
        return pos;
    }

    void setStyle( CellStyle style )
    {
        this.style = style;
    }

    CellStyle getStyle()
    {
        return this.style;
    }

    void setIndex( int index )
    {
        this.index = index;
    }

    int getIndex()
    {
        return this.index;
    }

    void setCellWidth( int cellWidth )
    {
        this.cellWidth = cellWidth;
    }

    int getCellWidth()
    {
        return this.cellWidth;
    }

    void setBorderColor( int borderColor )
    {
        this.borderColor = borderColor;
    }

    int getBorderColor()
    {
        return this.borderColor;
    }

    void setBorderWidth( int borderWidth )
    {
        this.borderWidth = borderWidth;
    }

    int getBorderWidth()
    {
        return this.borderWidth;
    }

    void setBorderStyle( int borderStyle )
    {
        this.borderStyle = borderStyle;
    }

    int getBorderStyle()
    {
        return this.borderStyle;
    }

    void setPaddingTop( int paddingTop )
    {
        this.paddingTop = paddingTop;
    }

    int getPaddingTop()
    {
        return this.paddingTop;
    }

    void setPaddingLeft( int paddingLeft )
    {
        this.paddingLeft = paddingLeft;
    }

    int getPaddingLeft()
    {
        return this.paddingLeft;
    }

    void setRowIndex( int rowIndex )
    {
        this.rowIndex = rowIndex;
    }

    int getRowIndex()
    {
        return this.rowIndex;
    }

    void setColumnIndex( int columnIndex )
    {
        this.columnIndex = columnIndex;
    }

    int getColumnIndex()
    {
        return this.columnIndex;
    }

    void setBackgroundColor( int backgroundColor )
    {
        this.backgroundColor = backgroundColor;
    }

    int getBackgroundColor()
    {
        return this.backgroundColor;
    }

    void setFontColor( int fontColor )
    {
        this.fontColor = fontColor;
    }

    int getMinHeight()
    {
        return minHeight;
    }

    void setCellHeight( int cellHeight )
    {
        this.cellHeight = cellHeight;
    }

    void setFontIndex( int fontIndex )
    {
        this.fontIndex = fontIndex;
    }

    int getMaxHeight()
    {
        return maxHeight;
    }

    void setMinHeight( int minHeight )
    {
        this.minHeight = minHeight;
    }

    HtmlCell getParentCell()
    {
        return parentCell;
    }

    void setMaxHeight( int maxHeight )
    {
        this.maxHeight = maxHeight;
    }

    void setParentCell( HtmlCell parentCell )
    {
        this.parentCell = parentCell;
    }

    void setLeftCell( HtmlCell leftCell )
    {
        this.leftCell = leftCell;
    }

    HtmlCell getLeftCell()
    {
        return leftCell;
    }

    void setRightCell( HtmlCell rightCell )
    {
        this.rightCell = rightCell;
    }

    HtmlCell getRightCell()
    {
        return rightCell;
    }

    void setColSpan( int colSpan )
    {
        this.colSpan = colSpan;
    }

    int getColSpan()
    {
        return colSpan;
    }

    void setRowSpan( int rowSpan )
    {
        this.rowSpan = rowSpan;
    }

    int getRowSpan()
    {
        return rowSpan;
    }

    void setExtraContent( PdfBuffer extraContent )
    {
        this.extraContent = extraContent;
    }

    PdfBuffer getExtraContent()
    {
        return extraContent;
    }

    void setExtraOffset( int extraOffset )
    {
        this.extraOffset = extraOffset;
    }

    int getExtraOffset()
    {
        return extraOffset;
    }

    void setSubreportIndex( int subreportIndex )
    {
        this.subreportIndex = subreportIndex;
    }

    int getSubreportIndex()
    {
        return subreportIndex;
    }

    void setAlignX( int alignX )
    {
        this.alignX = alignX;
    }

    int getAlignX()
    {
        return alignX;
    }

    void setAlignY( int alignY )
    {
        this.alignY = alignY;
    }

    int getAlignY()
    {
        return alignY;
    }

    void setText( String text )
    {
        this.text = text;
    }

    String getText()
    {
        return text;
    }

    void setLevel( int level )
    {
        this.level = level;
    }

    int getLevel()
    {
        return level;
    }

    void setDepth( int depth )
    {
        this.depth = depth;
    }

    int getDepth()
    {
        return depth;
    }

    void setElements( ObjectList elements )
    {
        this.elements = elements;
    }

    ObjectList getElements()
    {
        return elements;
    }

    void setWrapText( boolean wrapText )
    {
        this.wrapText = wrapText;
    }

    void setVisible( boolean visible )
    {
        this.visible = visible;
    }

    boolean isVisible()
    {
        return visible;
    }

    void setPreferredIndex( int preferredIndex )
    {
        this.preferredIndex = preferredIndex;
    }

    int getPreferredIndex()
    {
        return preferredIndex;
    }

    void setPageIndex( int pageIndex )
    {
        this.pageIndex = pageIndex;
    }

    int getPageIndex()
    {
        return pageIndex;
    }

    void setSection( Section section )
    {
        this.section = section;
    }

    Section getSection()
    {
        return section;
    }

    void setSpanning( boolean spanning )
    {
        this.spanning = spanning;
    }

    boolean isSpanning()
    {
        return spanning;
    }

    void setHorizontalAlign( int horizontalAlign )
    {
        this.horizontalAlign = horizontalAlign;
    }

    int getHorizontalAlign()
    {
        return horizontalAlign;
    }

    void setVerticalAlign( int verticalAlign )
    {
        this.verticalAlign = verticalAlign;
    }

    int getVerticalAlign()
    {
        return verticalAlign;
    }
}

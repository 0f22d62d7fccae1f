/*
 * Holds one grid cell of a sheet row: its column span, grid size, style, value, display text,
 * formula, merge span, comment and attached drawing chunks. Start row, end row and row number are
 * read from the owning SheetRow on each call, so they follow the row. getBounds and resolveOverlap
 * both work in grid coordinates built from column index and row number. resolveOverlap shrinks one
 * of two overlapping cells in place.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.layout.Chunk;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * A cell inside a sheet row.
 */
class Cell
{

    private final int column;

    private final int endColumn;

    private int width;

    private int height;

    private final int columnIndex;

    private final SheetRow row;

    private CellStyle cellFormat;

    private double numericValue;

    private int intValue;

    private String display = "";

    private ArrayList<Chunk> drawings;

    private String formula;

    private int mergeSpan = -1;

    private String comment;

    Cell( SheetRow row, int column, int endColumn, int columnIndex )
    {
        this.row = row;
        this.column = column;
        this.endColumn = endColumn;
        this.columnIndex = columnIndex;
        drawings = new ArrayList<>();
    }

    void setNumericValue( double value, String display )
    {
        numericValue = value;
        this.display = display;
    }

    void setValue( int value, String display )
    {
        intValue = value;
        this.display = display;
    }

    public double getValue()
    {
        // Value types 9 and 8 read the integer stored by setValue. Every other type, and a cell
        // without a style, reads the double stored by setNumericValue. Both setters also replace
        // the display text.
        if( cellFormat != null && (cellFormat.getValueType() == 9 || cellFormat.getValueType() == 8) )
        {
            return intValue;
        }
        return numericValue;
    }

    public String getDisplay()
    {
        return display;
    }

    /**
     * @return Returns the drawings.
     */
    public ArrayList<Chunk> getDrawings()
    {
        return drawings;
    }

    public void setCellFormat( CellStyle cellFormat )
    {
        this.cellFormat = cellFormat;
    }

    public CellStyle getCellFormat()
    {
        return cellFormat;
    }

    public int getValueType()
    {
        if( cellFormat == null )
        {
            return -1;
        }
        return cellFormat.getValueType();
    }

    /**
     * Returns the number kept in the style's indent slot, which SheetRow fills with the id
     * returned by StyleTable.addCellFormat. A cell without a style returns 0.
     */
    public int getStyleId()
    {
        if( cellFormat == null )
        {
            return 0;
        }
        return cellFormat.getIndent();
    }

    /**
     * @return Returns the column.
     */
    int getColumn()
    {
        return column;
    }

    int getEndColumn()
    {
        return endColumn;
    }

    int getRowStart()
    {
        return row.getStartRow();
    }

    int getRowEnd()
    {
        return row.getEndRow();
    }

    /**
     * @return Returns the width.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @param width
     *            The width to set.
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * @return Returns the height.
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @param height
     *            The height to set.
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * @return Returns the columnIndex.
     */
    int getColumnIndex()
    {
        return columnIndex;
    }

    int getRowNumber()
    {
        return row.getRowNumber();
    }

    public Rectangle getBounds()
    {
        return new Rectangle( columnIndex, getRowNumber(), width, height );
    }

    public void setFormula( String formula )
    {
        // Null or blank formulas are ignored, so an earlier formula stays in place.
        if( formula == null || formula.trim().length() == 0 )
        {
            return;
        }
        this.formula = formula;
    }

    public String getFormula()
    {
        return formula;
    }

    public void setMergeSpan( int mergeSpan )
    {
        // Spans of 5 or less are ignored, leaving the previous value, which starts at -1.
        if( mergeSpan <= 5 )
        {
            return;
        }
        this.mergeSpan = mergeSpan;
    }

    public int getMergeSpan()
    {
        return mergeSpan;
    }

    /**
     * Shrinks this or the other cell if both overlap.
     *
     * @return true if the overlap could not be resolved by shrinking
     */
    boolean resolveOverlap( Cell other )
    {
        // ox and oy are the overlap lengths on each axis, measured from the cell that starts
        // first. Equal starts on an axis give Integer.MAX_VALUE, meaning the earlier cell cannot
        // be cut on that axis. A zero overlap on either axis means there is no conflict, and
        // touching edges count as zero.
        int x1 = columnIndex;
        int y1 = getRowNumber();
        int x2 = other.columnIndex;
        int y2 = other.getRowNumber();
        int cx1 = x1 + width;
        int cy1 = y1 + height;
        int cx2 = x2 + other.width;
        int cy2 = y2 + other.height;
        int ox = 0;
        ox = Math.min( cx1, cx2 ) < Math.max( x1, x2 ) ? 0 : x2 > x1 ? cx1 - x2 : x1 > x2 ? cx2 - x1 : Integer.MAX_VALUE;
        if( ox <= 0 )
        {
            return false;
        }
        int oy = 0;
        oy = Math.min( cy1, cy2 ) <= Math.max( y1, y2 ) ? 0 : y1 < y2 ? cy1 - y2 : y1 > y2 ? cy2 - y1 : Integer.MAX_VALUE;
        if( oy <= 0 )
        {
            return false;
        }
        // s1 and s2 express the overlap as a fraction of the earlier cell's width and height.
        // Horizontal shrinking wins unless s1 exceeds twice s2. Example: this cell at column 0,
        // width 3, row 1, height 2, and the other at column 2, width 2, row 2, height 1, give ox
        // 1, oy 1, s1 0.33 and s2 0.5. This cell's width becomes 2 and the method returns false.
        float s1 = ox / (float) (x1 < x2 ? width : other.width);
        float s2 = oy / (float) (y1 < y2 ? height : other.height);
        if( s1 <= 2 * s2 )
        {
            if( ox == Integer.MAX_VALUE )
            {
                return true;
            }
            if( x1 < x2 )
            {
                width -= ox;
                return false;
            }
            if( x1 > x2 )
            {
                other.width -= ox;
                return false;
            }
        }
        // Here the cell that starts higher loses the overlap from its height. Equal rows return
        // true, because neither cell can be cut.
        if( oy == Integer.MAX_VALUE )
        {
            return true;
        }
        if( y1 < y2 )
        {
            height -= oy;
            return false;
        }
        if( y1 > y2 )
        {
            other.height -= oy;
            return false;
        }
        if( ox == Integer.MAX_VALUE )
        {
            return true;
        }
        if( x1 < x2 )
        {
            width -= ox;
            return false;
        }
        if( x1 > x2 )
        {
            other.width -= ox;
            return false;
        }
        return true;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public String getComment()
    {
        return comment;
    }
}

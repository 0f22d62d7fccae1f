/*
 * Base for the cells of a cross-tab layout grid that are stored in the owner's cells array. Each
 * cell knows its grid position through row and column and how many slots it covers through rowSpan
 * and columnSpan. When a cell spans more than one slot, spanCells fills the covered slots with
 * LinkedElement instances that point back to a master cell. A cell's reported width and height
 * include the widths of its topBorder and bottomBorder lines, while the four inherited
 * border-width getters report 0.
 */
package com.inet.report;

public abstract class TableCellBase extends Element implements Cloneable
{
    /**
     * Context whose cells grid receives this cell and any linked elements created by spanCells.
     */
    DocumentContext owner;
    int rowStart;
    int columnStart;
    int rowEnd;
    int column;
    int row;
    Line topBorder;
    Line bottomBorder;
    /**
     * Spans start at 1, so a cell covers only its own slot; spanCells does work only when one of
     * them is above 1.
     */
    int rowSpan = 1;
    int columnSpan = 1;

    TableCellBase( int type, DocumentContext owner )
    {
        super( type, owner );
        this.owner = owner;
    }

    /**
     * Maps the cross-tab layout type codes to short debug labels; any other type code uses the
     * label from Element.
     */
    public String getTypeAsString()
    {
        String s;
        switch( this.type )
        {
            case 201:
                s = "crosstab layout cell";
                break;
            case 203:
                s = "crosstab layout back";
                break;
            case 202:
                s = "crosstab layout text";
                break;
            case 205:
                s = "crosstab layout link";
                break;
            case 206:
                s = "crosstab layout bdr.";
                break;
            case 204:
                s = "crosstab layout fld.";
                break;
            default:
                return super.getTypeAsString();
        }
        return s;
    }

    /**
     * If this cell spans more than one row or column, the covered cells are filled with linked elements that refer
     * to the given master.
     *
     * @param master the master element
     */
    final void spanCells( TableCellBase master )
    {
        // Example: row 0, column 0, columnSpan 2, rowSpan 1 skips slot (0,0) and writes one
        // LinkedElement into cells[0][1]; the grid must reach row+rowSpan-1 and
        // column+columnSpan-1 or the array write throws.
        if( this.columnSpan > 1 || this.rowSpan > 1 )
        {
            LinkedElement da1;
            for( int colOffset = 0; colOffset < columnSpan; colOffset++ )
            {
                for( int rowOffset = 0; rowOffset < rowSpan; rowOffset++ )
                {
                    // Offset (0,0) is this cell's own slot and stays untouched.
                    if( colOffset != 0 || rowOffset != 0 )
                    {
                        da1 = new LinkedElement( owner );
                        da1.row = this.row + rowOffset;
                        da1.column = this.column + colOffset;
                        // Links refer to the master passed in, which need not be this cell.
                        da1.peer = master;
                        owner.cells[this.row + rowOffset][this.column + colOffset] = da1;
                    }
                }
            }
        }
    }

    @Override
    TableCellBase getMaster()
    {
        return this;
    }

    @Override
    TableCellBase getSpanOwner()
    {
        return null;
    }

    /**
     * Returns null instead of throwing when cloning fails.
     */
    @Override
    protected Object clone()
    {
        try
        {
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            return null;
        }
    }

    @Override
    int getBaseWidth()
    {
        return this.width;
    }

    @Override
    int getBaseHeight()
    {
        return this.height;
    }

    /**
     * Width of the topBorder line, or 0 without one; getWidth adds it to the base width.
     */
    final int getLeftBorderWidth2()
    {
        if( this.topBorder != null )
        {
            return this.topBorder.getLineWidth();
        }
        return 0;
    }

    /**
     * @return Returns the rightBorderWidth.
     */
    final int getRightBorderWidth2()
    {
        if( this.bottomBorder != null )
        {
            return this.bottomBorder.getLineWidth();
        }
        return 0;
    }

    /**
     * Example: width 1000 with a 15-wide top border line reports 1015, while getBaseWidth still
     * returns 1000.
     */
    @Override
    public int getWidth()
    {
        return this.width + this.getLeftBorderWidth2();
    }

    @Override
    public int getHeight()
    {
        return this.height + this.getRightBorderWidth2();
    }

    /**
     * Each inherited border width is 0 here because the border lines are counted in getWidth and
     * getHeight instead.
     */
    @Override
    public int getTopBorderWidth()
    {
        return 0;
    }

    @Override
    public int getBottomBorderWidth()
    {
        return 0;
    }

    @Override
    public int getLeftBorderWidth()
    {
        return 0;
    }

    @Override
    public int getRightBorderWidth()
    {
        return 0;
    }

    @Override
    public String paramString()
    {
        return ( this.suppress ? "SUPPPRESSED " : "" ) + "CrossTabLayoutElement r/c:[" + this.row + "/" + this.column
            + "] " + this.getTypeAsString() + " " + " @" + "(" + this.xPosition + ',' + this.yPosition + ")" + ":"
            + this.width + 'x' + this.height + " rowspan:" + this.rowSpan + " " + " colspan:" + this.columnSpan;
    }
}

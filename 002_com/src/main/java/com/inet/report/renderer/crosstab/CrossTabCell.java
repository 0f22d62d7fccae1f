package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

import java.awt.Insets;

/**
 * 
 * The class CrossTabCell is used to represent a cell of a crosstab grid. This cell includes references to the grid
 * lines around the cell, the flags whether to draw these lines, as well as the cell's background color. <br>
 * <br>
 * There can be 4 borderlines around each cell. ( top, left, bottom, right)
 *
 */
abstract class CrossTabCell implements Cloneable
{

    /**
     * a reference to the crosstabs grid model instance
     */
    private CrossTabGrid parent;

    /**
     * reference to left grid line in the table
     */
    private CrossTabGridLineFormat leftLine;

    /**
     * reference to right grid line in the table
     */
    private CrossTabGridLineFormat rightLine;

    /**
     * reference to top grid line in the table
     */
    private CrossTabGridLineFormat topLine;

    /**
     * reference to bottom grid line in the table
     */
    private CrossTabGridLineFormat bottomLine;

    /**
     * background color for the cell. Default is -1.
     */
    private int backColor;

    /**
     * determines if to draw a top line or not, default is true<br>
     */
    private boolean drawTop;

    /**
     * determines if to draw a left line or not, default is true<br>
     */
    private boolean drawLeft;

    /**
     * determines if to draw a bottom line or not, default is true<br>
     */
    private boolean drawBottom;

    /**
     * determines if to draw a right line or not, default is true<br>
     */
    private boolean drawRight;

    /**
     * Identifies which column # this cell is in on the crosstab grid
     */
    private int column;

    /**
     * Identifies which row # this cell is in on the crosstab grid.
     */
    private int row;

    /**
     * Cached insets, null until the first getInsets call.
     */
    private Insets insets;

    /**
     * Constructs a new CrossTabCell instance.
     */
    CrossTabCell()
    {
        // Defaults: no background color (-1) and all four borders drawn.
        this.backColor = -1;
        this.drawTop = true;
        this.drawLeft = true;
        this.drawBottom = true;
        this.drawRight = true;
    }

    Insets computeInsets()
    {
        // Requires the grid to have been set through setGrid; the line width getters depend on it
        // too.
        return this.parent.getCellInsets( this.column, this.row );
    }

    Insets getInsets()
    {
        // Computed once per cell. After that, only applyTopLine, applyLeftLine or setInsets change
        // it.
        if( insets == null )
        {
            insets = computeInsets();
            setInsets( insets );
        }
        return insets;
    }

    void setInsets( Insets insets )
    {
        this.insets = insets;
    }


    /**
     * This method returns a copy of this cell and all the data contained in this cell.
     *
     * @return the copy<br>
     */
    public CrossTabCell copy()
    {
        try
        {
            // Shallow copy: the grid and the line formats are shared with the original; the cached
            // Insets object is duplicated so inset adjustments stay per cell. The class
            // implements Cloneable, so the catch is not reached.
            CrossTabCell cell = (CrossTabCell)super.clone();
            if( cell.insets != null )
            {
                cell.insets = (Insets)insets.clone();
            }
            return cell;
        }
        catch( CloneNotSupportedException ce )
        {
            throw new RuntimeException( ce );
        }
    }

    CrossTabGridLineFormat getLeftLine()
    {
        return leftLine;
    }

    void setLeftLine( CrossTabGridLineFormat leftLine )
    {
        this.leftLine = leftLine;
    }

    int getLeftLineWidth()
    {
        return parent.getLineWidth( leftLine );
    }

    CrossTabGridLineFormat getRightLine()
    {
        return rightLine;
    }

    void setRightLine( CrossTabGridLineFormat rightLine )
    {
        this.rightLine = rightLine;
    }

    int getRightLineWidth()
    {
        return parent.getLineWidth( rightLine );
    }

    CrossTabGridLineFormat getTopLine()
    {
        return topLine;
    }

    void setTopLine( CrossTabGridLineFormat topLine )
    {
        this.topLine = topLine;
    }

    int getTopLineWidth()
    {
        return parent.getLineWidth( topLine );
    }

    CrossTabGridLineFormat getBottomLine()
    {
        return bottomLine;
    }

    void setBottomLine( CrossTabGridLineFormat bottomLine )
    {
        this.bottomLine = bottomLine;
    }

    int getBottomLineWidth()
    {
        return parent.getLineWidth( bottomLine );
    }

    /**
     * Gets the background color for this cell. The default background color is -1
     *
     * @return int<br>
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Sets the background color to use for this cell.
     *
     * @param newLid int<br>
     */
    public void setBackColor( int newLid )
    {
        backColor = newLid;
    }

    boolean getDrawTop()
    {
        return drawTop;
    }

    void setDrawTop( boolean what )
    {
        drawTop = what;
    }

    boolean getDrawLeft()
    {
        return drawLeft;
    }

    void setDrawLeft( boolean what )
    {
        drawLeft = what;
    }

    boolean getDrawBottom()
    {
        return drawBottom;
    }

    void setDrawBottom( boolean what )
    {
        drawBottom = what;
    }

    boolean getDrawRight()
    {
        return drawRight;
    }

    void setDrawRight( boolean what )
    {
        drawRight = what;
    }

    @Override
    public int hashCode()
    {
        // Covers the background color and the four lines with their draw flags. Grid, column, row
        // and insets are left out, matching equals. 1231 and 1237 are the values Boolean.hashCode
        // uses.
        final int prime = 31;
        int result = 1;
        result = prime * result + backColor;
        result = prime * result + ( ( bottomLine == null ) ? 0 : bottomLine.hashCode() );
        result = prime * result + ( drawBottom ? 1231 : 1237 );
        result = prime * result + ( ( leftLine == null ) ? 0 : leftLine.hashCode() );
        result = prime * result + ( drawLeft ? 1231 : 1237 );
        result = prime * result + ( ( rightLine == null ) ? 0 : rightLine.hashCode() );
        result = prime * result + ( drawRight ? 1231 : 1237 );
        result = prime * result + ( ( topLine == null ) ? 0 : topLine.hashCode() );
        result = prime * result + ( drawTop ? 1231 : 1237 );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Requires an exact class match, so cells of different subclasses are never equal. Cells
        // at different positions with the same borders and color are equal.
        if( getClass() != obj.getClass() )
            return false;
        CrossTabCell other = (CrossTabCell)obj;
        if( backColor != other.backColor )
            return false;
        if( bottomLine == null )
        {
            if( other.bottomLine != null )
                return false;
        }
        else if( !bottomLine.equals( other.bottomLine ) )
            return false;
        if( drawBottom != other.drawBottom )
            return false;
        if( leftLine == null )
        {
            if( other.leftLine != null )
                return false;
        }
        else if( !leftLine.equals( other.leftLine ) )
            return false;
        if( drawLeft != other.drawLeft )
            return false;
        if( rightLine == null )
        {
            if( other.rightLine != null )
                return false;
        }
        else if( !rightLine.equals( other.rightLine ) )
            return false;
        if( drawRight != other.drawRight )
            return false;
        if( topLine == null )
        {
            if( other.topLine != null )
                return false;
        }
        else if( !topLine.equals( other.topLine ) )
            return false;
        if( drawTop != other.drawTop )
            return false;
        return true;
    }

    /**
     * Gets the parent grid instance
     *
     * @return the grid<br>
     */
    protected CrossTabGrid getGrid()
    {
        return parent;
    }

    /**
     * Sets the parent grid for this cell.
     *
     * @param newGrid the grid<br>
     */
    protected void setGrid( CrossTabGrid newGrid )
    {
        this.parent = newGrid;
    }

    /**
     * Gets the column # of the cell in the parent grid
     *
     * @return int<br>
     */
    int getColumn()
    {
        return column;
    }

    /**
     * Sets the column # of this cell in the parent grid
     *
     * @param newColumn int<br>
     */
    void setColumn( int newColumn )
    {
        column = newColumn;
    }

    /**
     * Gets the row # of the cell in the parent grid
     *
     * @return int<br>
     */
    int getRow()
    {
        return row;
    }

    /**
     * Sets the row # of this cell in the parent grid
     *
     * @param newRow int<br>
     */
    void setRow( int newRow )
    {
        row = newRow;
    }

    static int widthDifference( CrossTabGridLineFormat a, CrossTabGridLineFormat b )
    {
        // A missing line counts as width 0.
        int aw = 0;
        int bw = 0;
        if( a != null )
        {
            aw = a.width;
        }
        if( b != null )
        {
            bw = b.width;
        }
        // Positive when a is wider; for example, a width 3 and b width 1 give 2.
        return aw - bw;
    }

    void applyTopLine( CrossTabGridLineFormat line )
    {
        // Old width minus new width. Replacing a 1-wide line with a 3-wide one gives diff -2, so
        // the top inset grows by 2. The Insets object is changed in place.
        int diff = widthDifference( topLine, line );
        if( diff != 0 )
        {
            Insets insets = getInsets();
            insets.top -= diff;
            setInsets( insets );
        }
        setTopLine( line );
    }

    void applyLeftLine( CrossTabGridLineFormat line )
    {
        // Same adjustment as applyTopLine, applied to the left inset.
        int diff = widthDifference( leftLine, line );
        if( diff != 0 )
        {
            Insets insets = getInsets();
            insets.left -= diff;
            setInsets( insets );
        }
        setLeftLine( line );
    }

    void applyBottomLine( CrossTabGridLineFormat line )
    {
        // Bottom and right lines replace the format without touching the insets; only top and left
        // lines adjust them.
        setBottomLine( line );
    }

    void applyRightLine( CrossTabGridLineFormat line )
    {
        setRightLine( line );
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy, so it never throws CloneNotSupportedException.
        return copy();
    }
}

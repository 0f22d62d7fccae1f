/*
 * Holds the border formats, background color, margin flags and grid position of one crosstab cell,
 * and derives the cell's padding Insets from the area that owns it. On the first getInsets call
 * the Insets are built from that area's per-column and per-row maximum insets and then cached.
 * updateTopBorder and updateLeftBorder shift that cached value by the change in border width
 * before they swap the border. Every border size and the initial insets are resolved through the
 * cell area, so setCellArea must be called before any such query. equals and hashCode compare only
 * borders, margins and background color, never position, area or insets.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

import java.awt.Color;
import java.awt.Insets;

/**
 * A simple base value object class for storing the properties of one cell of  a crosstab /table.
 *
 */
abstract class AbstractCrosstabModelCell implements Cloneable {
    /**
     * Owning area, which supplies gridline sizes and the column/row inset maxima; it is null until
     * setCellArea, and any size or insets call before that throws NullPointerException.
     */
    private AbstractCrosstabModelCellArea cellArea;
    private CrossTabGridLineFormat leftBorder;
    private CrossTabGridLineFormat rightBorder;
    private CrossTabGridLineFormat topBorder;
    private CrossTabGridLineFormat bottomBorder;
    /**
     * Packed ARGB int as produced by Color.getRGB, white by default.
     */
    private int backColor = Color.WHITE.getRGB();
    private boolean topMargin = true;
    private boolean leftMargin = true;
    private boolean bottomMargin = true;
    private boolean rightMargin = true;
    /**
     * Position inside the owning area; createInsets uses column to pick left/right maxima and row
     * to pick top/bottom maxima.
     */
    private int column;
    private int row;
    /**
     * Cached padding, null until the first getInsets or setInsets; the border update methods
     * change this object in place.
     */
    private Insets insets;

    AbstractCrosstabModelCell() {
        // nothing to do
    }

    /**
     * Always builds a new Insets from the area's maxima, e.g. column max left 4 and right 2 with
     * row max top 3 and bottom 3 gives Insets(3, 4, 3, 2).
     */
    Insets createInsets() {
        return cellArea.getInsets(column, row);
    }

    Insets getInsets() {
        // Computed only once, so later growth of the area's maxima is not seen unless setInsets
        // replaces the cached value.
        if (insets == null) {
            insets = createInsets();
            setInsets(insets);
        }
        return insets;
    }

    void setInsets(Insets insets) {
        this.insets = insets;
    }

    /**
     * Shallow copy, except the cached Insets object, which is duplicated so the border update
     * methods change only the insets of one cell.
     */
    @Override
    public AbstractCrosstabModelCell clone() {
        try {
            AbstractCrosstabModelCell cell = (AbstractCrosstabModelCell)super.clone();
            // Duplicating the cached Insets stops the clone and the original from sharing one
            // object, which would make an update on one shift the other.
            if (cell.insets != null) {
                cell.insets = (Insets)insets.clone();
            }
            return cell;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; the checked
            // exception is only wrapped to satisfy the compiler.
            throw new RuntimeException(e);
        }
    }

    CrossTabGridLineFormat getLeftBorder() {
        return leftBorder;
    }

    void setLeftBorder(CrossTabGridLineFormat leftBorder) {
        this.leftBorder = leftBorder;
    }

    /**
     * Returns 0 when the border is null, has style 0, or the area's properties ignore gridline
     * sizes, as decided by CellAreaProperties.getGridlineSize.
     */
    int getLeftBorderSize() {
        return cellArea.getGridlineSize(leftBorder);
    }

    CrossTabGridLineFormat getRightBorder() {
        return rightBorder;
    }

    void setRightBorder(CrossTabGridLineFormat rightBorder) {
        this.rightBorder = rightBorder;
    }

    int getRightBorderSize() {
        return cellArea.getGridlineSize(rightBorder);
    }

    CrossTabGridLineFormat getTopBorder() {
        return topBorder;
    }

    void setTopBorder(CrossTabGridLineFormat topBorder) {
        this.topBorder = topBorder;
    }

    int getTopBorderSize() {
        return cellArea.getGridlineSize(topBorder);
    }

    CrossTabGridLineFormat getBottomBorder() {
        return bottomBorder;
    }

    void setBottomBorder(CrossTabGridLineFormat bottomBorder) {
        this.bottomBorder = bottomBorder;
    }

    int getBottomBorderSize() {
        return cellArea.getGridlineSize(bottomBorder);
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    boolean hasTopMargin() {
        return topMargin;
    }

    void setTopMargin(boolean topMargin) {
        this.topMargin = topMargin;
    }

    boolean hasLeftMargin() {
        return leftMargin;
    }

    void setLeftMargin(boolean leftMargin) {
        this.leftMargin = leftMargin;
    }

    boolean hasBottomMargin() {
        return bottomMargin;
    }

    void setBottomMargin(boolean bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    boolean hasRightMargin() {
        return rightMargin;
    }

    void setRightMargin(boolean rightMargin) {
        this.rightMargin = rightMargin;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals; 1231 and 1237 are the values Boolean.hashCode uses for
        // true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + backColor;
        result = prime * result + ((bottomBorder == null) ? 0 : bottomBorder.hashCode());
        result = prime * result + (bottomMargin ? 1231 : 1237);
        result = prime * result + ((leftBorder == null) ? 0 : leftBorder.hashCode());
        result = prime * result + (leftMargin ? 1231 : 1237);
        result = prime * result + ((rightBorder == null) ? 0 : rightBorder.hashCode());
        result = prime * result + (rightMargin ? 1231 : 1237);
        result = prime * result + ((topBorder == null) ? 0 : topBorder.hashCode());
        result = prime * result + (topMargin ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so cells of different subclasses are never equal
        // even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        AbstractCrosstabModelCell other = (AbstractCrosstabModelCell)obj;
        if (backColor != other.backColor)
            return false;
        if (bottomBorder == null) {
            if (other.bottomBorder != null)
                return false;
        } else if (!bottomBorder.equals(other.bottomBorder))
            return false;
        if (bottomMargin != other.bottomMargin)
            return false;
        if (leftBorder == null) {
            if (other.leftBorder != null)
                return false;
        } else if (!leftBorder.equals(other.leftBorder))
            return false;
        if (leftMargin != other.leftMargin)
            return false;
        if (rightBorder == null) {
            if (other.rightBorder != null)
                return false;
        } else if (!rightBorder.equals(other.rightBorder))
            return false;
        if (rightMargin != other.rightMargin)
            return false;
        if (topBorder == null) {
            if (other.topBorder != null)
                return false;
        } else if (!topBorder.equals(other.topBorder))
            return false;
        if (topMargin != other.topMargin)
            return false;
        return true;
    }

    protected AbstractCrosstabModelCellArea getCellArea() {
        return cellArea;
    }

    protected void setCellArea(AbstractCrosstabModelCellArea cellArea) {
        this.cellArea = cellArea;
    }

    int getColumn() {
        return column;
    }

    void setColumn(int column) {
        this.column = column;
    }

    int getRow() {
        return row;
    }

    void setRow(int row) {
        this.row = row;
    }

    /**
     * Signed width change, old minus new, with a null format counting as width 0: old 3 and new
     * null give 3, old null and new 2 give -2. It reads the raw width and ignores both style and
     * the ignoreGridlineSize setting.
     */
    static int getBorderDifference(CrossTabGridLineFormat border, CrossTabGridLineFormat cellBorder) {
        int borderWidth = 0;
        int cellBorderWidth = 0;
        if (border != null) {
            borderWidth = border.width;
        }
        if (cellBorder != null) {
            cellBorderWidth = cellBorder.width;
        }
        return borderWidth - cellBorderWidth;
    }

    void updateTopBorder(CrossTabGridLineFormat topBorder) {
        // The difference must be taken before setTopBorder, because it reads the old
        // this.topBorder. Example: old width 1 and new width 3 give -2, so insets.top grows by 2.
        int borderDifference = getBorderDifference(this.topBorder, topBorder);
        if (borderDifference != 0) {
            // Calling getInsets here builds the cache from the area first, so the adjustment
            // applies on top of the area's maxima rather than on null.
            Insets insets = getInsets();
            insets.top -= borderDifference;
            setInsets(insets);
        }
        setTopBorder(topBorder);
    }

    void updateLeftBorder(CrossTabGridLineFormat leftBorder) {
        int borderDifference = getBorderDifference(this.leftBorder, leftBorder);
        if (borderDifference != 0) {
            Insets insets = getInsets();
            insets.left -= borderDifference;
            setInsets(insets);
        }
        setLeftBorder(leftBorder);
    }

    /**
     * Bottom and right updates only replace the border; the cached insets stay as they are.
     */
    void updateBottomBorder(CrossTabGridLineFormat bottomBorder) {
        setBottomBorder(bottomBorder);
    }

    void updateRightBorder(CrossTabGridLineFormat rightBorder) {
        setRightBorder(rightBorder);
    }
}

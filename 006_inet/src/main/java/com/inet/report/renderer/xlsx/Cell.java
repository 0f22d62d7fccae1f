package com.inet.report.renderer.xlsx;

import com.inet.report.layout.LayoutChunk;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cell in a <code>.xlsx</code> document.
 */
class Cell {

    private final int spanStart, spanEnd, index;
    private int width, height;
    private final Row row;
    private CellStyle format;
    private double numericValue;
    private int intValue;
    private String text = "";
    private ArrayList<LayoutChunk> subCells;
    private String comment;
    private int outlineLevel = -1;
    private String hyperlink;

    Cell(Row row, int spanStart, int spanEnd, int index) {
        this.row = row;
        this.spanStart = spanStart;
        this.spanEnd = spanEnd;
        this.index = index;
    }

    /**
     * Set the value of this cell as a number value with the given string representation of the number
     * 
     * @param value the number value
     * @param valueString the number value as a text string
     */
    void setNumericValue(double value, String valueString) {
        this.numericValue = value;
        this.text = valueString;
    }

    void setIntValue(int i, String string) {
        intValue = i;
        text = string;
    }

    public double getValue() {
        // Value types 8 and 9 read the int from setIntValue. All other types, and a cell without a
        // format, read the double.
        if (format != null && (format.getValueType() == 9 || format.getValueType() == 8)) {
            return intValue;
        } else {
            return numericValue;
        }
    }

    public String getText() {
        return text;
    }

    /**
     * @return the subCells
     */
    public @Nullable ArrayList<LayoutChunk> getSubCells() {
        return subCells;
    }

    /**
     * Adds the {@link LayoutChunk}s of the given list to this cell.
     * 
     * @param list the {@link LayoutChunk}s
     */
    public void addAllSubCells(@Nonnull ArrayList<LayoutChunk> list) {
        if (subCells == null) {
            subCells = new ArrayList<>(list);
        } else {
            subCells.addAll(list);
        }
    }

    public void addSubCell(LayoutChunk subCell) {
        if (subCells == null) {
            subCells = new ArrayList<>(1);
        }
        subCells.add(subCell);
    }

    public void setFormat(CellStyle styleFormat) {
        format = styleFormat;
    }

    public CellStyle getFormat() {
        return format;
    }

    public int getValueType() {
        if (format == null) {
            return -1;
        }
        return format.getValueType();
    }

    /**
     * Returns 0 when no format is assigned.
     */
    public int getFormatId() {
        if (format == null) {
            return 0;
        }
        return format.getStyleId();
    }

    int getSpanStart() {
        return spanStart;
    }

    int getSpanEnd() {
        return spanEnd;
    }

    int getRowStart() {
        return row.getStart();
    }

    int getRowEnd() {
        return row.getEnd();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    int getIndex() {
        return index;
    }

    int getRowTop() {
        return row.getTop();
    }

    public Rectangle getBounds() {
        // The column index serves as the x origin.
        return new Rectangle(index, getRowTop(), width, height);
    }

    /**
     * Set the comment text of this cell if it not empty.
     * 
     * @param comment the comment text
     */
    public void setComment(String comment) {
        if (comment == null || comment.trim().length() == 0) {
            return;
        }
        this.comment = comment;
    }

    /**
     * Return the comment of this cell
     * 
     * @return the comment text
     */
    public String getComment() {
        return comment;
    }

    /**
     * Set the outline level for the row, the valid outline level is greater than 5
     * 
     * @param outlineLevel the outline level
     */
    public void setOutlineLevel(int outlineLevel) {
        // Levels of 5 and below are ignored, so -1 remains the value for unset.
        if (outlineLevel <= 5) {
            return;
        }
        this.outlineLevel = outlineLevel;
    }

    /**
     * Return the outline level. The valid outline level is greater than 5
     * 
     * @return the outline level
     */
    public int getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * Try to resolve the overlap between the given cell with this cell.
     * 
     * @param other the other cell that overlap with this cell
     * @return <code>true</code> if the overlap can not be resolved because both cells start at the same position,
     *         <code>false</code> if the cells do not overlap or one of them was made smaller
     */
    boolean resolveOverlap(Cell other) {
        // For both cells, the column index is the x origin and the row top is the y origin.
        int x = index;
        int y = getRowTop();
        int ox = other.index;
        int oy = other.getRowTop();

        int x2 = x + width;
        int y2 = y + height;
        int ox2 = ox + other.width;
        int oy2 = oy + other.height;

        // MAX_VALUE remains only when both cells start at the same coordinate on that axis, since
        // none of the branches below match then.
        int iw = Integer.MAX_VALUE;
        int ih = Integer.MAX_VALUE;

        // overlap width
        if (Math.min(x2, ox2) < Math.max(x, ox)) {
            iw = 0;
        } else if (ox > x) {
            iw = x2 - ox;
        } else if (x > ox) {
            iw = ox2 - x;
        }

        if (iw <= 0) {
            // not overlapping in x
            return false;
        }

        // overlap height
        if (Math.min(y2, oy2) <= Math.max(y, oy)) {
            ih = 0;
        } else if (y < oy) {
            ih = y2 - oy;
        } else if (y > oy) {
            ih = oy2 - y;
        }
        if (ih <= 0) {
            // not overlapping in y
            return false;
        }

        // Each overlap is taken relative to the size of the cell that starts first. For example,
        // widths 100 and 50 at x 0 and 80 give 20 / 100 = 0.2.
        float overlapRatioX = ((float)iw) / (x < ox ? width : other.width);
        float overlapRatioY = ((float)ih) / (y < oy ? height : other.height);
        // The x axis is cut unless the x ratio exceeds twice the y ratio, so horizontal cuts are
        // favored.
        if (overlapRatioX <= 2 * overlapRatioY) {
            // resolve the overlap in x coordinate
            if (iw == Integer.MAX_VALUE) {
                // both cells start at the same x position
                return true;
            }
            // remove overlap in x coordinate by narrowing the left cell
            if (x < ox) {
                // Only the cell that starts first shrinks, so the other keeps its origin.
                width -= iw;
            } else if (x > ox) {
                other.width -= iw;
            } else {
                return false;
            }
            return false;
        } else {
            // try to remove overlap by modifying in y coordinate
            if (ih == Integer.MAX_VALUE) return true; // both cells start at the same y position
            // remove overlap in y coordinate by shortening the upper cell
            if (y < oy) {
                height -= ih;
            } else if (y > oy) {
                other.height -= ih;
            } else if (iw == Integer.MAX_VALUE) {
                // both cells start at the same position
                return true;
            } else {
                // remove overlap in x coordinate by narrowing the left cell
                if (x < ox) {
                    width -= iw;
                } else if (x > ox) {
                    other.width -= iw;
                } else {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * @return the hyperlink
     */
    public String getHyperlink() {
        return hyperlink;
    }

    /**
     * @param hyperlink the hyperlink to set
     */
    public void setHyperlink(String hyperlink) {
        this.hyperlink = hyperlink;
    }
}

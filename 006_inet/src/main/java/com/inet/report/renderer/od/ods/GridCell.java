package com.inet.report.renderer.od.ods;

import com.inet.report.renderer.od.ods.CellBorders.BorderStyle;
import com.inet.report.renderer.od.ods.CellFormat.HorizontalAlign;
import com.inet.report.renderer.od.ods.CellFormat.TextRotation;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell with contents and span information
 */
class GridCell {

    /**
     * This is the horizontal extent in 1/20 pt. The vertical extent comes from the owning row, so
     * all cells in a row share the same start and end y.
     */
    private final int startX;
    private final int endX;

    /**
     * spanInfo is set only on the master of a merged range, and mergedInto only on the other cells
     * of that range. A cell with both null is a free cell.
     */
    private OdsRow spanInfo;

    private GridCell mergedInto;

    private List<CellContent> contents = new ArrayList<>();

    private final int columnIndex;

    private final GridRow row;

    /**
     * A new cell has default borders, a white background (0xffffff) that setCellColor blends onto,
     * and default alignment values.
     */
    private CellBorders borders = CellBorders.DEFAULT;

    private int color = 0xffffff;

    private TextRotation hAlign = TextRotation.DEFAULT;

    private HorizontalAlign vAlign = HorizontalAlign.DEFAULT;

    private String text;

    /**
     * Constructor
     *
     * @param row         the row containing this cell
     * @param startX      the starting x coordinate in 1/20 pt
     * @param endX        the ending x coordinate in 1/20 pt
     * @param columnIndex the index of the column
     */
    GridCell(GridRow row, int startX, int endX, int columnIndex) {
        super();
        this.row = row;
        this.startX = startX;
        this.endX = endX;
        this.columnIndex = columnIndex;
    }

    /**
     * @return the source x
     */
    int getStartX() {
        return startX;
    }

    /**
     * @return the end x
     */
    int getEndX() {
        return endX;
    }

    /**
     * @return the start y
     */
    int getStartY() {
        return row.getStartRow();
    }

    /**
     * @return the end y
     */
    int getEndY() {
        return row.getEndRow();
    }

    /**
     * Nice toString output
     *
     * @return some cell data
     */
    @Override
    public String toString() {
        // "O" marks a cell covered by another cell, and "F" a free cell. AO is the number of
        // contents.
        String insideSpan = mergedInto != null ? "O" : "F";
            String spanInfoString;
            if (spanInfo == null) {
                spanInfoString = "0";
            } else {
                spanInfoString = spanInfo.toString();
            }
            return "[OV:" + spanInfoString + "|AO:" + contents.size() + "|" + insideSpan + "]";
        }

    /**
     * @return the mergedInto
     */
    GridCell getMergedInto() {
        return mergedInto;
    }

    /**
     * @param mergedInto the cell to merge into, set to null to unmerge
     */
    void setMergedInto(GridCell mergedInto) {
        this.mergedInto = mergedInto;
    }

    /**
     * @return span information, null if not a master cell
     */
    OdsRow getSpanInfo() {
        return spanInfo;
    }

    /**
     * Only if a master cell
     *
     * @param spanInfo sets the span information
     */
    void setSpanInfo(OdsRow spanInfo) {
        this.spanInfo = spanInfo;
    }

    /**
     * Adds a content to the cell
     *
     * @param content the content
     */
    void addContent(CellContent content) {
        contents.add(content);
    }

    /**
     * retrieved from {@link #addContent(CellContent)}
     *
     * @return the contents contained
     */
    List<CellContent> getContents() {
        // This is the cell's own list, not a copy, so changes made through it change the cell.
        return contents;
    }

    /**
     * @return the index of the column
     */
    int getColumnIndex() {
        return columnIndex;
    }

    /**
     * @return the index of the row
     */
    int getRowIndex() {
        return row.getRowIndex();
    }

    /**
     * @return the cell color
     */
    int getColor() {
        return color;
    }

    /**
     * @param backgroundColor the cell color to set
     */
    void setColor(int backgroundColor) {
        this.color = backgroundColor;
    }

    /**
     * Sets the bottom border
     *
     * @param style the border style
     * @param color the border color
     * @param width the border width
     */
    void setBottomBorder(BorderStyle style, int color, int width) {
        // Each border setter replaces the whole borders value with one derived from the current
        // value, so settings for different sides build up across calls.
        borders = CellBorders.withBottom(borders, style, color, width);
    }

    /**
     * Sets the top border
     *
     * @param style the border style
     * @param color the border color
     * @param width the border width
     */
    void setTopBorder(BorderStyle style, int color, int width) {
        borders = CellBorders.withTop(borders, style, color, width);
    }

    /**
     * Sets the left border
     *
     * @param style the border style
     * @param color the border color
     * @param width the border width
     */
    void setLeftBorder(BorderStyle style, int color, int width) {
        borders = CellBorders.withLeft(borders, style, color, width);
    }

    /**
     * Sets the right border
     *
     * @param style the border style
     * @param color the border color
     * @param width the border width
     */
    void setRightBorder(BorderStyle style, int color, int width) {
        borders = CellBorders.withRight(borders, style, color, width);
    }

    /**
     * @return the borders
     */
    CellBorders getBorders() {
        return borders;
    }

    /**
     * @param borders the borders to set
     */
    void setBorders(CellBorders borders) {
        this.borders = borders;
    }

    /**
     * @return the text rotation value
     */
    TextRotation getHAlign() {
        return hAlign;
    }

    /**
     * @param textRotation the text rotation value to set
     */
    void setHAlign(TextRotation textRotation) {
        this.hAlign = textRotation;
    }

    /**
     * @return the text vertical alignment
     */
    HorizontalAlign getVAlign() {
        return vAlign;
    }

    /**
     * @param vAlign the vertical alignment
     */
    void setVAlign(HorizontalAlign vAlign) {
        this.vAlign = vAlign;
    }

    /**
     * sets the cell text
     *
     * @param text the text
     */
    void setText(String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }

}

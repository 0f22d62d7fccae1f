package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.TableLayout;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Starts a new table cell in a table layout
 */
public class StartCell extends TableLayoutOperation {

    /**
     * The content operations and a closing EndCell must follow this operation.
     */
    private final int colSpan;

    private final int rowSpan;

    private final CellAdornment cellAdornment;

    /**
     * This is not final, so it can be replaced through setAdornment before drawing. Description
     * cells pass null.
     */
    private Adornment textfieldAdornment;

    private final int rotation;

    private final int glyphOrientation;

    private final String url;

    private final String toolTip;

    private final int row;

    private final int col;

    /**
     * This is null for description cells.
     */
    private final Insets insets;

    /**
     * Creates a new starting cell operation. This operation needs to be
     * completed with the content of the cell and finalized with a
     * {@link EndCell}.
     *
     * @param col           the column where the cell will be placed
     * @param row           the row where the cell will be placed
     * @param colSpan       the number of columns that the cell will span
     * @param rowSpan       the number of rows that the cell will span
     * @param cellAdornment the adornment of the cell
     * @param elementAdornment the adornment of the element in the cell
     * @param padding       the padding of the cell
     * @param rotation      text rotation value
     * @param glyphOrientation text glyph orientation
     * @param url           the hyperlink URL
     * @param toolTip       the tool tip
     */
    public StartCell( int col, int row, int colSpan, int rowSpan, CellAdornment cellAdornment, Adornment elementAdornment, Insets padding, int rotation, int glyphOrientation, String url,
            String toolTip ) {
        this.col = col;
        this.row = row;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.cellAdornment = cellAdornment;
        this.textfieldAdornment = elementAdornment;
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        insets = padding;
        this.url = url;
        this.toolTip = toolTip;
    }
    
    void setAdornment( Adornment adornment ) {
        this.textfieldAdornment = adornment;
    }
    
    Adornment getAdornment() {
        return textfieldAdornment;
    }

    @Override
    void draw( @Nonnull TableLayout layout ) throws ReportException {
        // The constructor takes col before row, and the values are passed to the layout in that
        // same order.
        layout.startCell( col, row, colSpan, rowSpan, cellAdornment, textfieldAdornment, insets, rotation, glyphOrientation, url, toolTip );
    }
}

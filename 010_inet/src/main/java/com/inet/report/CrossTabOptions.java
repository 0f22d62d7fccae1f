package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * Contains the optional attributes of a {@link CrossTab}.
 */
@PublicApi
public class CrossTabOptions implements Serializable {

    /**
     * The crosstab these options belong to.
     */
    private final CrossTab crossTab;

    /**
     * Gets a value indicating whether this crosstab should draw a grid on the bodycells. The default is <code>true</code>.
     *
     * @see #setShowGrid(boolean)
     */
    private boolean showGrid = true;

    /**
     * Gets a value indicating whether the crosstab header labels should be displayed on every page. The default is <code>false</code>.
     *
     * @see #setRepeatRowLabels(boolean)
     */
    private boolean repeatRowLabels;

    /**
     * Gets a value indicating whether the crosstab header labels should be displayed on every page. The default is <code>true</code>.
     *
     * @see #setRepeatColumnLabels(boolean)
     */
    private boolean repeatColumnLabels = true;

    /**
     * @see #getCellMarginsX()
     */
    private int cellMarginsX = 100;

    /**
     * @see #getCellMarginsY()
     */
    private int cellMarginsY = 100;

    /**
     * If total line or column value is too width, the value should be wrapped to same line. The wrap option let you define the wrap as behaviour. The default is <code>true</code>.
     */
    private boolean wrapEnabled = true;

    /**
     * if this is true, the summaries are horizontal otherwise vertical
     */
    private boolean summaryHorizontal;

    /**
     * Creates a new instance by an existing crosstab.
     *
     * @param master the crosstab for this options instance.
     */
    CrossTabOptions(CrossTab master) {
        crossTab = master;
    }

    /**
     * Displays a grid behind the bodycells. This is enabled by default.
     *
     * @param showGrid a boolean value indicating whether grid is enabled or disabled.
     */
    public void setShowGrid(boolean showGrid) {
        if (this.showGrid != showGrid) {
            this.showGrid = showGrid;
            crossTab.getChangeListener().layoutHorizontal();
            crossTab.getChangeListener().layoutVertical();
        }
    }

    /**
     * If this returns true the crosstab should displays a grid behind the bodycells.
     *
     * @return whether the cell grid of the crosstab is shown.
     */
    public boolean getShowGrid() {
        return this.showGrid;
    }

    /**
     * Sets the repeat option for row labels on printed pages after the first page. The default value is false.
     *
     * @param repeatRowLabels if repeatedly show this row labels in the page breaks
     */
    public void setRepeatRowLabels(boolean repeatRowLabels) {
        this.repeatRowLabels = repeatRowLabels;
    }

    /**
     * Gets the repeat option value for row labels.
     *
     * @return the state if repeatedly show this row labels in the page breaks
     */
    public boolean getRepeatRowLabels() {
        return this.repeatRowLabels;
    }

    /**
     * Sets the repeat option for column labels on printed pages after the first page. The default value is true.
     *
     * @param repeatColumnLabels if repeatedly show this column labels in the page breaks
     */
    public void setRepeatColumnLabels(boolean repeatColumnLabels) {
        this.repeatColumnLabels = repeatColumnLabels;
    }

    /**
     * Gets the repeat option value for column labels.
     *
     * @return the state if repeatedly show this column labels in the page breaks
     */
    public boolean getRepeatColumnLabels() {
        return this.repeatColumnLabels;
    }

    /**
     * gets the width between the left cell value and the left cell border.
     *
     * @return gets the margins in twips in steps of <code>1/100</code>
     */
    public int getCellMarginsX() {
        return cellMarginsX;
    }

    /**
     * gets the width between the top cell value and the top cell border.
     *
     * @return gets the margins in twips in steps of <code>1/100</code>
     */
    public int getCellMarginsY() {
        return cellMarginsY;
    }

    /**
     * Sets the width between the left cell value and the left cell border.
     *
     * @param cellMargins the margins in twips in steps of <code>1/100</code>
     */
    public void setCellMarginsX(int cellMargins) {
        // Margins are in 1/100 twips; for example the default 100 equals one twip. Only the
        // horizontal layout runs for X.
        if (cellMarginsX != cellMargins) {
            cellMarginsX = cellMargins;
            crossTab.getChangeListener().layoutHorizontal();
        }
    }

    /**
     * Sets the width between the top cell value and the top cell border.
     *
     * @param cellMargins the margins in twips in steps of <code>1/100</code>
     */
    public void setCellMarginsY(int cellMargins) {
        if (cellMarginsY != cellMargins) {
            cellMarginsY = cellMargins;
            crossTab.getChangeListener().layoutVertical();
        }
    }

    /**
     * Sets whether too wide values are wrapped.
     *
     * @param value true, if wrapping is enabled
     */
    public void setWrapEnabled(boolean value) {
        this.wrapEnabled = value;
    }

    /**
     * @return wrap active
     */
    public boolean getWrapEnabled() {
        return this.wrapEnabled;
    }

    /**
     * Set if the summaries should horizontal on the right, otherwise vertical below.
     * The summaries contains only the {@link CrossTabSummary summary} objects and no {@link CrossTabBodyTotal total} values.
     * There is no effect if there only one {@link CrossTabSummary summary} added.
     *
     * @param summaryHorizontal true for horizontal summaries, false for vertical summaries
     */
    public void setSummaryHorizontal(boolean summaryHorizontal) {
        if (this.summaryHorizontal != summaryHorizontal) {
            this.summaryHorizontal = summaryHorizontal;
            CrossTabBody body = crossTab.getBody();
            // Nothing more is done when the listener is off or the body is empty; the flag alone
            // changes.
            if (crossTab.getChangeListener().isEnabled() && body.getCellCount() > 0) {
                // First, the largest summary width for each column and the largest height for each
                // row are measured, before the layout can change them.
                int[] columnWidths = new int[crossTab.getColumns().size()];
                int[] rowHeights = new int[crossTab.getRows().size()];
                for (int row = 0; row < rowHeights.length; ++row) {
                    for (int col = 0; col < columnWidths.length; ++col) {
                        CrossTabBodyCell cell = body.getCell(row, col);
                        for (int summary = 0; summary < cell.getFieldElementCount(); summary++) {
                            FieldElement fieldElement = cell.getFieldElement(summary);
                            columnWidths[col] = Math.max(columnWidths[col], fieldElement.getWidth());
                            rowHeights[row] = Math.max(rowHeights[row], fieldElement.getHeight());
                        }
                    }
                }
                // The relayout stacks the summaries the other way; after it, the measured sizes
                // are put back so the cells keep the sizes the user set.
                crossTab.getChangeListener().layoutVertical();
                crossTab.getChangeListener().layoutHorizontal();
                for (int row = 0; row < rowHeights.length; ++row) {
                    for (int col = 0; col < columnWidths.length; ++col) {
                        CrossTabBodyCell cell = body.getCell(row, col);
                        for (int summary = 0; summary < cell.getFieldElementCount(); summary++) {
                            FieldElement fieldElement = cell.getFieldElement(summary);
                            fieldElement.setWidth(columnWidths[col]);
                            fieldElement.setHeight(rowHeights[row]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if the summaries are drawed horizontal on the right, otherwise vertical below.
     *
     * @return the state.
     */
    public boolean getSummaryHorizontal() {
        return summaryHorizontal;
    }
}

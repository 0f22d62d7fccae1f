package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A list of row or column headers for a crosstab.
 */
@PublicApi
public class CrossTabHeaderList implements Serializable {

    /**
     * The owner for this header list.
     */
    private final CrossTab crossTab;

    /**
     * The list of headers.
     */
    @Nonnull
    private final List<CrossTabHeader> headers;

    /**
     * Set by
     * {@link #setTotalOnStart(boolean)}.
     */
    private boolean totalOnStart;

    /**
     * Set by
     * {@link #setTotalOnStartFormula(FormulaField)}.
     */
    private FormulaField totalOnStartFormula;

    /**
     * Set by
     * {@link #setSuppressEmptyLinesFormula(FormulaField)}.
     */
    private FormulaField suppressEmptyLinesFormula;

    /**
     * Set by
     * {@link #setSuppressEmptyLines(boolean)}.
     */
    private boolean suppressEmptyLines;

    /**
     * Indicating if the text labels have a left indention.
     */
    private boolean indentLabel;

    /**
     * Number of indentation characters; setIndentLabelSize keeps it at zero or above.
     */
    private int indentLabelSize;

    /**
     * Creates a new list. This can be a row list or a column list.
     *
     * @param owner the owner for this list. This can be an created instance for this list
     */
    CrossTabHeaderList(CrossTab owner) {
        crossTab = owner;
        headers = new ArrayList<CrossTabHeader>();
    }

    /**
     * This removes a column or row. The entered number in the parameter correspond inclusive the grantotal-column or grand-total-row.
     * If this will remove this range, a {@link ReportException} will thrown.
     *
     * @param index the column or row number to remove.
     * @throws ReportException if index=0
     */
    public void remove(int index) throws ReportException {
        // Index 0 is always the grand total header and cannot be removed; other bad indexes throw
        // IndexOutOfBoundsException from the list.
        if (index == 0) {
            throw ReportExceptionFactory.createReportException(ErrorCode.CantDropGrandTotal);
        }
        CrossTabHeader header = headers.get(index);
        // The body cells are removed while the header is still in the list, and only then is the
        // header taken out and its references reset.
        crossTab.getBody().deleteRowOrCol(header);
        headers.remove(index);
        header.resetReferences();
        crossTab.getBoundsChecker().horizontalBoundsChanged();
        crossTab.getBoundsChecker().verticalBoundsChanged();
    }

    /**
     * Add a column/row header which maps to the {@code field}.
     *
     * @param field typically a GroupField or element with group.
     * @return the column/row added.
     */
    @Nonnull
    public CrossTabHeader add(@Nonnull Field field) {
        CrossTabHeader header = new CrossTabHeader(crossTab, this, field);
        headers.add(header);
        CrossTabBody body = crossTab.getBody();
        boolean summaryHorizontal = crossTab.getOptions().getSummaryHorizontal();
        // At least 1, so a body without summary fields still gets one summary slot in the size;
        // for example 3 summaries stacked vertically give a row height of 230*3=690.
        int len = Math.max(1, body.getSummaryFieldsCount());
        int defWidth;
        int defHeight;
        if (isRow()) {
            body.addRow(header);
            defWidth = 2036;
            defHeight = 230;
            // When the first real header is added next to the grand total, it takes at least the
            // size of the grand total label, so the two line up.
            if (size() == 2) {
                CrossTabHeader grandTotal = headers.get(0);
                int width = grandTotal.getText().getWidth();
                defWidth = Math.max(defWidth, width);
            }
            if (!summaryHorizontal) {
                defHeight *= len;
            }
        } else {
            body.addCol(header);
            defWidth = 810;
            defHeight = 230;
            if (size() == 2) {
                CrossTabHeader grandTotal = headers.get(0);
                int height = grandTotal.getText().getHeight();
                defHeight = Math.max(defHeight, height);
            }
            if (summaryHorizontal) {
                defWidth *= len;
            }
        }
        // The default size goes to the field element when there is one, otherwise to the total
        // text.
        Element element = header.getFieldElement();
        if (element == null) {
            element = header.getText();
        }
        element.setWidth(defWidth);
        element.setHeight(defHeight);
        return header;
    }

    /**
     * Move the column/row from {@code from} to {@code to}.
     *
     * @param from the source index.
     * @param to the target index.
     * @throws ReportException if from=0 or to=0.
     */
    public void move(int from, int to) throws ReportException {
        if (from == 0 || to == 0) {
            throw ReportExceptionFactory.createReportException(ErrorCode.CantDropGrandTotal);
        }
        // validates the target index
        headers.get(to);
        boolean isRow = isRow();
        int[] dimensions = new int[headers.size()];
        // Sizes are stored by position, skipping the grand total, and put back after the move, so
        // each slot keeps its size while the headers move between slots.
        for (int i = 1; i < dimensions.length; i++) {
            Element e = headers.get(i).getDisplayElement();
            dimensions[i] = isRow ? e.height : e.width;
        }
        // remove happens first, so "to" means the index in the shortened list, which gives the
        // final position of the moved header.
        headers.add(to, headers.remove(from));
        for (int i = 1; i < dimensions.length; i++) {
            Element e = headers.get(i).getDisplayElement();
            if (isRow) {
                e.height = dimensions[i];
            } else {
                e.width = dimensions[i];
            }
        }
        crossTab.getBoundsChecker().horizontalBoundsChanged();
        crossTab.getBoundsChecker().verticalBoundsChanged();
    }

    /**
     * Add a column/row header without an underlying field.
     *
     * @return the column/row added.
     * @see #add(Field)
     * @deprecated
     */
    @Deprecated
    @Nonnull
    CrossTabHeader addEmptyHeader() {
        // No cells are added and no default size is set, unlike add(Field).
        CrossTabHeader header = new CrossTabHeader(crossTab, this, null);
        headers.add(header);
        return header;
    }

    /**
     * Gets a column or row header for {@code index}. The entered number in the parameter correspond inclusive the grantotal-column or grand-total-row.
     *
     * @param index the column or row number.
     * @return the column or row.
     */
    @Nonnull
    public CrossTabHeader get(int index) {
        return headers.get(index);
    }

    /**
     * Checks if this set of headers is the row set.
     *
     * @return whether this is a row header, or return false for a column header.
     */
    public boolean isRow() {
        // Row or column is decided by identity against the crosstab's row list, not by a flag
        // stored here.
        return this == crossTab.getRows();
    }

    /**
     * Gets the count of headers a list has.
     *
     * @return the count of row/column or row from this list from the crosstab.
     */
    public int size() {
        return headers.size();
    }

    /**
     * Returns the Crosstab-GrandTotal header.
     *
     * @return the grand total.
     */
    @Nonnull
    public CrossTabHeader getGrandTotal() {
        return headers.get(0);
    }

    /**
     * Returns the information, if the total will show at the start of the sublist for this column/row.
     *
     * @return true, if the total is shown at the start, otherwise false
     */
    public boolean getTotalOnStart() {
        return totalOnStart;
    }

    /**
     * Sets the information, if the total will show at the start of the sublist for this column/row.
     *
     * @param value true, if the total should be shown at the start, otherwise false
     */
    public void setTotalOnStart(boolean value) {
        this.totalOnStart = value;
    }

    /**
     * Sets the formula which determines if the total will show at the start of the sublist for this column/row.
     *
     * @param newFormula the formula to determine whether the total is shown at the start
     */
    public void setTotalOnStartFormula(FormulaField newFormula) {
        FormulaField.resetOldFormulaReferences(totalOnStartFormula);
        int code;
        String key;
        if (isRow()) {
            code = 465;
            key = "rowTotalOnLeft";
        } else {
            code = 466;
            key = "columnTotalOnTop";
        }
        totalOnStartFormula = crossTab.setPropertyFormulaType(newFormula, code, key);
    }

    /**
     * @return gets the formula where returns the information if total should show a left side (row) or the top side (column)
     */
    public FormulaField getTotalOnStartFormula() {
        return totalOnStartFormula;
    }

    /**
     * Gets the boolean value if empty lines should be suppressed.
     *
     * @return true, if empty lines should suppressed otherwise false
     */
    public boolean getSuppressEmptyLines() {
        return suppressEmptyLines;
    }

    /**
     * Sets the boolean value if empty lines should be suppressed.
     *
     * @param suppressEmptyLines true, if empty lines should suppressed otherwise false
     */
    public void setSuppressEmptyLines(boolean suppressEmptyLines) {
        this.suppressEmptyLines = suppressEmptyLines;
    }

    /**
     * Sets a formula which determines the empty lines of the list for this column/row should be suppressed or not.<br>
     * The formula result must be a boolean. If it should be suppressed, the formula results true, otherwaise false.
     *
     * @param newFormula the formula to determine the empty list should ne suppressed
     */
    public void setSuppressEmptyLinesFormula(FormulaField newFormula) {
        FormulaField.resetOldFormulaReferences(suppressEmptyLinesFormula);
        int code;
        String key;
        if (isRow()) {
            code = 455;
            key = "suppressEmptyRows";
        } else {
            code = 454;
            key = "suppressEmptyColumns";
        }
        suppressEmptyLinesFormula = crossTab.setPropertyFormulaType(newFormula, code, key);
    }

    /**
     * @return gets the formula which determines the empty lines of the list of this column/row should be suppressed or not.
     */
    public FormulaField getSuppressEmptyLinesFormula() {
        return suppressEmptyLinesFormula;
    }

    /**
     * Gets the indentation state of this header list. If the indentation state is turned on, the report engine
     * automatically shift the label with the indentation chars.
     *
     * @return return true, if label of this list will be indent, otherwise false.
     */
    public boolean getIndentLabel() {
        return indentLabel;
    }

    /**
     * Sets the indentation state of this header list. If the indentation state is turned on, the report engine
     * automatically shift the label with the indentation chars.
     *
     * @param indentLabel true, if label of this list should indent, otherwise false.
     */
    public void setIndentLabel(boolean indentLabel) {
        // Layout only runs when the value really changes.
        if (this.indentLabel != indentLabel) {
            this.indentLabel = indentLabel;
            crossTab.getBoundsChecker().horizontalBoundsChanged();
            crossTab.getBoundsChecker().verticalBoundsChanged();
        }
    }

    /**
     * Gets the count of chars for the indentation value.
     *
     * @return The count of the space chars.
     * @see #setIndentLabelSize(int)
     */
    public int getIndentLabelSize() {
        return indentLabelSize;
    }

    /**
     * Sets the count of chars for the indentation value. It needs a positive value.
     *
     * @param indentLabelSize the count of the space chars.
     */
    public void setIndentLabelSize(int indentLabelSize) {
        // Zero is allowed; only negative values are rejected.
        if (indentLabelSize < 0) {
            throw ExceptionFactory.createNegativeParameterException("indentLabelSize", indentLabelSize, null);
        }
        if (this.indentLabelSize != indentLabelSize) {
            this.indentLabelSize = indentLabelSize;
            // The size only changes the layout in one direction, depending on whether this is the
            // row or the column list.
            if (isRow()) {
                crossTab.getBoundsChecker().horizontalBoundsChanged();
            } else {
                crossTab.getBoundsChecker().verticalBoundsChanged();
            }
        }
    }

    void setReferences() {
        CrossTabHeader header;
        for (int i = 0; i < headers.size(); i++) {
            header = headers.get(i);
            header.setReferences();
        }
    }

    void resetReferences() {
        CrossTabHeader header;
        for (int i = 0; i < headers.size(); i++) {
            header = headers.get(i);
            header.resetReferences();
        }
    }

    void collectFormulas(@Nonnull List<FormulaField> result) {
        for (int i = 0; i < headers.size(); i++) {
            CrossTabHeader header = headers.get(i);
            header.collectFormulas(result);
        }
        // Header formulas come first and list formulas follow; the entries may be null.
        result.add(PropertyConstants.setPropertyDefault(suppressEmptyLinesFormula, getSuppressEmptyLines()));
        result.add(PropertyConstants.setPropertyDefault(totalOnStartFormula, getTotalOnStart()));
    }

    /**
     * Gets the index of a crosstab header in this list.
     *
     * @param hdr the entered header.
     * @return the index of the header or -1.
     */
    int indexOfHeader(CrossTabHeader hdr) {
        return headers.indexOf(hdr);
    }

    /**
     * Same as {@link #indexOfHeader(CrossTabHeader)}, the name the body's cell comparator uses.
     *
     * @param hdr the entered header.
     * @return the index of the header or -1.
     */
    int getIndexOf(CrossTabHeader hdr) {
        return indexOfHeader(hdr);
    }

    /**
     * Gets the index of the header which contains the element as text or field element.
     *
     * @param element the entered element.
     * @return the index of the header or -1.
     */
    int indexOfElement(Element element) {
        CrossTabHeader header;
        for (int i = 0; i < headers.size(); i++) {
            header = headers.get(i);
            // getFieldElement() refreshes the field element while this search runs.
            if (header.getText() == element || header.getFieldElement() == element) {
                return i;
            }
        }
        return -1;
    }

    void attachListeners() {
        CrossTabBoundsChecker listener = crossTab.getBoundsChecker();
        for (int i = 0; i < headers.size(); i++) {
            CrossTabHeader header = headers.get(i);
            // The text is read without a null check, because every header gets a text when it is
            // built.
            header.getText().addPropertyChangeListener(listener);
            FieldElement fieldElement = header.getFieldElement();
            if (fieldElement != null) {
                fieldElement.addPropertyChangeListener(listener);
            }
        }
    }
}

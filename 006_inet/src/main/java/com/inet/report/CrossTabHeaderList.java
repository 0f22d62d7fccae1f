package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A list of header element of a {@link CrossTab}. This may either represent a row or a column.
 *
 * @see CrossTab
 * @see CrossTabHeader
 */
@PublicApi
public class CrossTabHeaderList implements Serializable {

    /**
     * The {@link CrossTab} instance owning this row/column.
     */
    private final CrossTab crossTab;

    /**
     * The list of header entries.
     */
    @Nonnull
    private final List<CrossTabHeader> headers;

    /**
     * Start rows/columns with total.
     */
    private boolean totalOnStart;

    /**
     * Formula for {@link #totalOnStart}.
     */
    private FormulaField totalOnStartFormula;

    /**
     * Formula for {@link #suppressEmptyLines}.
     */
    private FormulaField suppressEmptyLinesFormula;

    /**
     * Suppress rows/columns with only empty values.
     */
    private boolean suppressEmptyLines;

    /**
     * Indent labels to group them.
     */
    private boolean indentLabel;

    /**
     * The indentation size used, if indent labels is used.
     */
    private int indentLabelSize;

    /**
     * New header list for a {@link CrossTab}.
     *
     * @param crossTab The {@link CrossTab}.
     */
    CrossTabHeaderList( CrossTab crossTab ) {
        this.crossTab = crossTab;
        headers = new ArrayList<>();
    }

    /**
     * Remove the header from the given index. Any header with an index greater to the given index is shifted down 1
     * position.
     *
     * @param index The index of the header to remove.
     * @throws ReportException If the grand total is to be removed.
     */
    public void remove( int index ) throws ReportException {
        // Index 0 always holds the grand total and cannot be removed.
        if( index == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CantDropGrandTotal );
        }
        CrossTabHeader crossTabHeader = headers.get( index );
        // The body cells for the header are removed before the list shrinks, while the header is
        // still at its index.
        crossTab.getBody().removeHeader( crossTabHeader );
        headers.remove( index );
        // The removed header is detached from the object cache so it no longer shares cached
        // instances.
        crossTabHeader.resetReferences();
        crossTab.getChangeListener().onRowsChanged();
        crossTab.getChangeListener().onColumnsChanged();
    }

    /**
     * Add a new {@link CrossTabHeader} for the given field. The {@link CrossTabHeader} is added at the end of the list.
     *
     * @param field The {@link Field} of the header.
     * @return The new {@link CrossTabHeader} that was added.
     */
    @Nonnull
    public CrossTabHeader add( @Nonnull Field field ) {
        CrossTabHeader crossTabHeader = new CrossTabHeader( crossTab, this, field );
        headers.add( crossTabHeader );
        CrossTabBody body = crossTab.getBody();
        boolean summaryHorizontal = crossTab.getOptions().getSummaryHorizontal();
        // At least one summary slot is assumed, so a body without summaries still sizes headers as
        // for one.
        int fieldCount = Math.max( 1, body.getSummaryFieldsCount() );
        int w = 2036;
        int h = 230;
        if( isRow() ) {
            body.addRowHeader( crossTabHeader );
            // When this is the first header after the grand total, row width grows to at least the
            // grand total text width, e.g. 3000 when that text is 3000 wide.
            if( size() == 2 ) { // first header besides the grand total
                w = Math.max( w, headers.get( 0 ).getText().getWidth() );
            }

            if( !summaryHorizontal ) {
                // Stacked summaries need one row height per summary field: three fields give 3 *
                // 230 = 690.
                h *= fieldCount;
            }

        } else {
            body.addColumnHeader( crossTabHeader );
            h = 230;
            w = 810;
            if( size() == 2 ) { // first header besides the grand total
                // The first column header is made at least as tall as the grand total text.
                h = Math.max( h, headers.get( 0 ).getText().getHeight() );
            }

            if( summaryHorizontal ) {
                // Side-by-side summaries need one column width per field: two fields give 2 * 810
                // = 1620.
                w *= fieldCount;
            }
        }
        // The size goes to the field element, or to the text when the header has none.
        Element e = crossTabHeader.getFieldElement();
        if( e == null ) {
            e = crossTabHeader.getText();
        }
        e.setWidth( w );
        e.setHeight( h );
        return crossTabHeader;
    }

    /**
     * Move the header from one location to another. The sizes of the visible elements stay at their positions.
     *
     * @param fromPos The previous position.
     * @param toPos The new position now containing the header.
     * @throws ReportException If a parameter is the reserved (Grandtotal) position. Only thrown before the list was
     *         altered.
     */
    public void move( int fromPos, int toPos ) throws ReportException {
        // The grand total at index 0 must stay in place, as source or target.
        if( fromPos == 0 || toPos == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.CantDropGrandTotal );
        }
        // An invalid target index throws here, before anything is changed.
        headers.get( toPos ); // checks the target index
        boolean row = isRow();
        int[] oldbounds = new int[headers.size()];
        for( int i = 1; i < oldbounds.length; i++ ) {
            Element element = headers.get( i ).getVisibleElement();
            // Sizes are saved by position, height for rows and width for columns, so each slot
            // keeps its size after the move.
            oldbounds[i] = row ? element.height : element.width;
        }
        // Removing and inserting shifts the headers in between by one, e.g. moving 1 to 3 shifts 2
        // and 3 down.
        headers.add( toPos, headers.remove( fromPos ) );
        for( int i = 1; i < oldbounds.length; i++ ) {
            Element element = headers.get( i ).getVisibleElement();
            if( row ) {
                element.height = oldbounds[i];
            } else {
                element.width = oldbounds[i];
            }
        }
        crossTab.getChangeListener().onRowsChanged();
        crossTab.getChangeListener().onColumnsChanged();
    }

    /**
     * A simple {@link CrossTabHeader} without field and without bounds set.
     * <p>
     * Internal use and should not be used.
     * </p>
     *
     * @return The new {@link CrossTabHeader} that was added.
     * @deprecated Should not be used.
     */
    @Nonnull
    @Deprecated
    CrossTabHeader addHeaderRaw() {
        CrossTabHeader crossTabHeader = new CrossTabHeader( crossTab, this, null );
        headers.add( crossTabHeader );
        return crossTabHeader;
    }

    /**
     * Get the header entry for the specified row or column.
     *
     * @param index The index of the row or column.
     * @return the {@link CrossTabHeader} at the index.
     */
    @Nonnull
    public CrossTabHeader get( int index ) {
        return headers.get( index );
    }

    /**
     * Check if this is a row header element for the {@link CrossTab}.
     *
     * @return True if this is a row header. False, if it is a column header.
     */
    public boolean isRow() {
        // Row or column is decided by identity with the cross tab's row list, not by a stored
        // flag.
        return this == crossTab.getRows();
    }

    /**
     * The count of headers in this list including the Grand Total entry.
     *
     * @return The count of entries (rows or columns) in this list.
     */
    public int size() {
        return headers.size();
    }

    /**
     * Get the {@link CrossTabHeader} for the grand total of all rows or columns.
     *
     * @return The {@link CrossTabHeader} used as grand total element.
     */
    @Nonnull
    public CrossTabHeader getGrandTotal() {
        return headers.get( 0 );
    }

    /**
     * Start rows/columns with total.
     *
     * @return true if total is the first element in the list, false if total sorts in as defined by sort order. The
     *         default is false;
     */
    public boolean getTotalOnStart() {
        return totalOnStart;
    }

    /**
     * Defines, if total should be the first element in the list, otherwise total will be sorted in like the specified
     * (or default) order.
     *
     * @param totalOnStart {@code true} if total should be placed as first element for the list. Otherwise, {@code false}
     *            to sort it with the remaining elements.
     */
    public void setTotalOnStart( boolean totalOnStart ) {
        this.totalOnStart = totalOnStart;
    }

    /**
     * Set a formula expression for {@link #setTotalOnStart(boolean)}.
     *
     * @param fieldFormula The formula expression for the property or null if no formula should be assigned.
     */
    public void setTotalOnStartFormula( FormulaField fieldFormula ) {
        FormulaField.release( totalOnStartFormula );
        int formulaType;
        String formulaName;
        if( isRow() ) {
            // Rows and columns use different tokens and names for the same property, so the
            // formula matches its orientation.
            formulaType = 465;
            formulaName = "rowTotalOnLeft";
        } else {
            formulaType = 466;
            formulaName = "columnTotalOnTop";
        }
        // The existing formula is released above before the new one replaces it.
        totalOnStartFormula = crossTab.createFormula( fieldFormula, formulaType, formulaName );
    }

    /**
     * Get a formula expression for {@link #getTotalOnStart()}.
     *
     * @return The formula expression for the property or null if no formula was assigned.
     */
    public FormulaField getTotalOnStartFormula() {
        return totalOnStartFormula;
    }

    /**
     * Gets the flag to suppress empty rows/columns.
     *
     * Default is suppress empty rows/columns is false.
     *
     * @return Returns if empty rows/columns should be suppressed
     */
    public boolean getSuppressEmptyLines() {
        return suppressEmptyLines;
    }

    /**
     * Sets the flag to suppress empty rows/columns.
     *
     * @param withSubTotals true if empty rows/columns should be suppressed
     */
    public void setSuppressEmptyLines( boolean withSubTotals ) {
        this.suppressEmptyLines = withSubTotals;
    }

    /**
     * Set a formula expression for {@link #setSuppressEmptyLines(boolean)}.
     *
     * @param newFormula The formula expression for the property or null.
     */
    public void setSuppressEmptyLinesFormula( FormulaField newFormula ) {
        FormulaField.release( suppressEmptyLinesFormula );
        int formulaType;
        String formulaName;
        if( isRow() ) {
            // Rows use token 455 and columns 454; these must not be swapped.
            formulaType = 455;
            formulaName = "suppressEmptyRows";
        } else {
            formulaType = 454;
            formulaName = "suppressEmptyColumns";
        }
        suppressEmptyLinesFormula = crossTab.createFormula( newFormula, formulaType, formulaName );
    }

    /**
     * Get a formula expression for {@link #getSuppressEmptyLines()}.
     *
     * @return The formula expression for the property or null.
     */
    public FormulaField getSuppressEmptyLinesFormula() {
        return suppressEmptyLinesFormula;
    }

    /**
     * Get the flag to show rows/columns with an indent if groups are displayed.
     *
     * @return {@code true} to group row values by indenting them. Otherwise, {@code false} display the values as
     *         standard text.
     */
    public boolean getIndentLabel() {
        return indentLabel;
    }

    /**
     * Set the flag to show rows/columns with an indent if groups are displayed.
     *
     * Defaults to false.
     *
     * @param indent {@code true} to group row values by indenting them. Otherwise, {@code false} display the values as
     *            standard text.
     */
    public void setIndentLabel( boolean indent ) {
        if( this.indentLabel != indent ) {
            this.indentLabel = indent;
            // Both orientations are notified only when the value really changes.
            crossTab.getChangeListener().onRowsChanged();
            crossTab.getChangeListener().onColumnsChanged();
        }
    }

    /**
     * Get the indention size used, if indent labels is used.
     *
     * @return The indention size.
     */
    public int getIndentLabelSize() {
        return indentLabelSize;
    }

    /**
     * The indention size used, if indent labels is used.
     *
     * @param indentSize The indention size, must not be negative.
     */
    public void setIndentLabelSize( int indentSize ) {
        if( indentSize < 0 ) {
            // A negative size is rejected and the old value is kept.
            throw ArgumentErrors.illegalArgument( "indentLabelSize", indentSize, null );
        }
        if( this.indentLabelSize != indentSize ) {
            this.indentLabelSize = indentSize;
            if( isRow() ) {
                // Only the owning orientation is notified of an indent size change.
                crossTab.getChangeListener().onRowsChanged();
            } else {
                crossTab.getChangeListener().onColumnsChanged();
            }
        }
    }

    /**
     * Insure that each instance used in this instance is replaced with an identical instance stored in the object
     * cache.
     */
    void setReferences() {
        for( int i = 0; i < headers.size(); i++ ) {
            headers.get( i ).setReferences();
        }
    }

    /**
     * Insure that each instance used in this instance is a new instance not cached in the object cache.
     */
    void resetReferences() {
        for( int i = 0; i < headers.size(); i++ ) {
            headers.get( i ).resetReferences();
        }
    }

    /**
     * Collect all global formulas in this instance.
     *
     * @param formulaList The list of formulas to add to.
     */
    void collectFormulas( @Nonnull List<FormulaField> formulaList ) {
        for( int i = 0; i < headers.size(); i++ ) {
            headers.get( i ).collectFormulas( formulaList );
        }
        // These list-level formulas are added after all header formulas, each with the plain flag
        // as default.
        formulaList.add( PropertyConstants.setPropertyDefault(suppressEmptyLinesFormula, getSuppressEmptyLines()) );
        formulaList.add( PropertyConstants.setPropertyDefault(totalOnStartFormula, getTotalOnStart()) );
    }

    /**
     * Get the index of the header in the list of headers.
     *
     * @param header The header that holds the element.
     * @return The index or -1, if the header is not found in the list.
     */
    int indexOfHeader( CrossTabHeader header ) {
        return headers.indexOf( header );
    }

    /**
     * Get the index of the header in the list of headers for the element.
     *
     * @param element The element that is bound to a header.
     * @return The index or -1, if the header is not found in the list.
     */
    int indexOfElement( Element element ) {
        for( int i = 0; i < headers.size(); i++ ) {
            CrossTabHeader crossTabHeader = headers.get( i );
            // Matching is by identity against the text or the field element.
            if( crossTabHeader.getText() == element || crossTabHeader.getFieldElement() == element ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Add all neccesary listeners to the element of this list.
     */
    void addListeners() {
        ChangeListener2 listener = crossTab.getChangeListener();
        for( int i = 0; i < headers.size(); i++ ) {
            CrossTabHeader header = headers.get( i );
            // Assumes every header has a text, which the constructor ensures.
            header.getText().addPropertyChangeListener( listener );
            FieldElement fieldElement = header.getFieldElement();
            if( fieldElement != null ) {
                fieldElement.addPropertyChangeListener( listener );
            }
        }
    }
}

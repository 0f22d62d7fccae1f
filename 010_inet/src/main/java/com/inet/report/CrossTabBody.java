package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains the body of a {@link CrossTab} object.
 */
@PublicApi
public class CrossTabBody implements Serializable
{
    private final CrossTab crossTab;

    private final List<CrossTabBodyCell> cells;

    private final List<SummaryField> summaryFields;

    CrossTabBody( @Nonnull CrossTab crossTab )
    {
        this.crossTab = crossTab;
        cells = new ArrayList<>();
        summaryFields = new ArrayList<>();
    }

    /**
     * Returns the amount of cells in the body.
     *
     * @return an amount of cells.
     */
    public int getCellCount()
    {
        return cells.size();
    }

    /**
     * Removes a summary field by index.
     *
     * @param index an index of summary field for deletion.
     * @throws ReportException if the index is not lower than the amount of summary fields.
     */
    public void removeSummaryField( int index ) throws ReportException
    {
        // The upper bound is checked before the sign, so a negative index gets the argument error
        // and an index that is too large gets elementNotFound.
        if( index >= summaryFields.size() )
        {
            throw ReportExceptionFactory.createReportException(ErrorCode.elementNotFound);
        }
        if( index < 0 )
        {
            throw ArgumentErrors.negativeParamError("index", index, null);
        }

        // Each cell's field elements run parallel to summaryFields, so the same index is removed
        // from every cell to keep them aligned.
        SummaryField field = summaryFields.remove( index );
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            cell.remove( index );
        }
        // The reference holder was set to the cross tab in addSummaryField and setReferences, so
        // it is released here, after the field has left the list.
        if( field.getField() != null )
        {
            field.getField().removeReferenceHolder( crossTab );
        }
        // Both layout directions are recomputed because a summary element changes both cell width
        // and cell height.
        crossTab.getChangeListener().layoutHorizontal();
        crossTab.getChangeListener().layoutVertical();
    }

    /**
     * Moves summary field from one position to another.
     *
     * @param from position to move
     * @param to position to move
     */
    public void moveSummaryField( int from, int to )
    {
        // Both bounds are checked before anything moves, so a failed call leaves the fields and
        // cells unchanged.
        if( from >= summaryFields.size() )
        {
            throw ArgumentErrors.invalidIntArgument(from, "from", null);
        }
        if( to >= summaryFields.size() )
        {
            throw ArgumentErrors.invalidIntArgument(to, "to", null);
        }
        if( from < 0 )
        {
            throw ArgumentErrors.negativeParamError("from", from, null);
        }
        if( to < 0 )
        {
            throw ArgumentErrors.negativeParamError("to", to, null);
        }

        // The element is removed first and then inserted at "to" in the shortened list. For
        // example, [A, B, C] with from 0 and to 2 becomes [B, C, A].
        summaryFields.add( to, summaryFields.remove( from ) );
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            // Every cell repeats the same move so its elements stay at the same positions as the
            // summary fields.
            cell.move( from, to );
        }
        crossTab.getChangeListener().layoutHorizontal();
        crossTab.getChangeListener().layoutVertical();
    }

    /**
     * Returns the summary field identified by index.
     *
     * @param index  an index of summary field.
     * @return a summary field.
     */
    @Nonnull
    public SummaryField getSummaryField( int index )
    {
        return summaryFields.get( index );
    }

    /**
     * Return an amount of a summary fields.
     *
     * @return a number of a summary fields.
     */
    public int getSummaryFieldsCount()
    {
        return summaryFields.size();
    }

    /**
     * Adds new summary field to the body of a cross tab by type and operation.
     *
     * @param fi    a reference field.
     * @param operator an operator type of a summary field.
     * @return a summary field.
     */
    public SummaryField addSummaryField( @Nonnull Field fi, int operator )
    {
        SummaryField summaryField = new SummaryField( crossTab.engine );
        summaryField.setName( fi.getName() );
        summaryField.setField( fi );
        summaryField.setSummaryOperation( operator );
        // This sets the summary field type constant used for fields created through the public
        // API.
        summaryField.setSummaryFieldType( 1 );
        addSummaryField( summaryField );
        return summaryField;
    }

    void addSummaryField( @Nonnull SummaryField summaryField )
    {
        // The field is appended before the cells are updated, so each cell's new element lands at
        // the same index as the field.
        summaryFields.add( summaryField );
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            cell.addSummaryElement( summaryField );
        }
        crossTab.getChangeListener().layoutHorizontal();
        crossTab.getChangeListener().layoutVertical();

        Field referenceField = summaryField.getField();
        if( referenceField != null )
        {
            // The cross tab takes over as reference holder from the summary field, matching
            // removeSummaryField, which releases the cross tab.
            referenceField.removeReferenceHolder( summaryField );
            referenceField.addReferenceHolder( crossTab );
        }
    }

    void syncSummaryFields()
    {
        // With no cells there is nothing to read, and the list stays as it is.
        if( cells.size() > 0 )
        {
            CrossTabBodyCell cell = cells.get( 0 );
            // Summary fields are rebuilt from the first cell's elements beyond the current count.
            // The cast fails if such an element holds anything other than a SummaryField.
            for( int i = summaryFields.size(); i < cell.getFieldElementCount(); i++ )
            {
                summaryFields.add( (SummaryField)cell.getFieldElement( i ).getField() );
            }
        }
    }

    void setReferences()
    {
        // This runs first so that fields known only from parsed cell elements also get their
        // reference holders.
        syncSummaryFields();
        for( int i = 0; i < summaryFields.size(); i++ )
        {
            SummaryField summaryField = summaryFields.get( i );
            if( summaryField.getField() != null )
            {
                summaryField.getField().addReferenceHolder( crossTab );
            }
            if( summaryField.getField2nd() != null )
            {
                summaryField.getField2nd().addReferenceHolder( crossTab );
            }
        }
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            for( int i1 = 0; i1 < cell.getFieldElementCount(); i1++ )
            {
                cell.getFieldElement( i1 ).setReferences();
            }
        }
    }

    void resetReferences()
    {
        for( int i = 0; i < summaryFields.size(); i++ )
        {
            SummaryField summaryField = summaryFields.get( i );
            if( summaryField.getField() != null )
            {
                summaryField.getField().removeReferenceHolder( crossTab );
            }
            // The field's own references are reset after the cross tab releases its hold on the
            // base field.
            summaryField.resetReferences();
        }
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            for( int i1 = 0; i1 < cell.getFieldElementCount(); i1++ )
            {
                cell.getFieldElement( i1 ).resetReferences();
            }
        }
    }

    /**
     * @return the cell from the internal array list at specified index without any checking.
     * @param idx index of cell
     */
    public CrossTabBodyCell getCell( int idx )
    {
        return cells.get( idx );
    }

    @Nonnull
    public CrossTabBodyCell getCell( int rowIdx, int columnIdx )
    {
        CrossTabHeader rowHeader = crossTab.getRows().get( rowIdx );
        CrossTabHeader columnHeader = crossTab.getColumns().get( columnIdx );
        // The cells may not be sorted, so the expected cell is not always at the computed position.
        int index = cells.size() - rowIdx - columnIdx * crossTab.getRows().size() - 1;
        CrossTabBodyCell cell = cells.get( index );
        if( cell.getRow() != rowHeader || cell.getColumn() != columnHeader )
        {
            // cell not found, the list need to be sorted
            Collections.sort( cells, new CellComparator( crossTab ) );

            cell = cells.get( index );
            if( cell.getRow() != rowHeader || cell.getColumn() != columnHeader )
            {
                // Still no match after sorting means the cells and the headers disagree, for
                // example a header without cells.
                throw new IllegalStateException( "Cell not found: " + rowIdx + ", " + columnIdx );
            }
        }
        return cell;
    }

    /**
     * This comparator orders cells descending, by column index first and then by row index, which
     * is the order getCell's index formula expects.
     */
    private static class CellComparator implements Comparator
    {

        private final CrossTabHeaderList rows;

        private final CrossTabHeaderList columns;

        private CellComparator( @Nonnull CrossTab crosstab )
        {
            rows = crosstab.getRows();
            columns = crosstab.getColumns();
        }

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         * @param cell1 first cell
         * @param cell2 second cell
         * @return the position of the cell order
         */
        public int compareCells( CrossTabBodyCell cell1, CrossTabBodyCell cell2 )
        {
            int columnIndex1 = columns.indexOfHeader( cell1.getColumn() );
            int columnIndex2 = columns.indexOfHeader( cell2.getColumn() );
            if( columnIndex1 == columnIndex2 )
            {
                // compare cells from same column
                int rowIndex1 = rows.indexOfHeader( cell1.getRow() );
                int rowIndex2 = rows.indexOfHeader( cell2.getRow() );
                // A smaller row index sorts later, so within a column the last row comes first.
                return rowIndex1 < rowIndex2 ? 1 : (rowIndex1 == rowIndex2 ? 0 : -1);
            }
            // compare cells from different columns
            return columnIndex1 < columnIndex2 ? 1 : -1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object arg0, Object arg1 )
        {
            return compareCells( (CrossTabBodyCell)arg0, (CrossTabBodyCell)arg1 );
        }

    }

    /**
     * Insert a CrossTabCell to the internal List.
     *
     * @return the created cell.
     */
    @Nonnull
    CrossTabBodyCell addCell()
    {
        // This appends a cell with neither a row nor a column, so it gets no summary elements.
        return insertCell( cells.size(), null, null );
    }

    /**
     * Removes all cells for the given header.
     * 
     * @param header the header, or <code>null</code> for all cells which have at least one <code>null</code> value
     *            (corners).
     */
    void removeCellsFor( @Nullable CrossTabHeader header )
    {
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            // With a null header, this matches every cell that lacks a row or a column, that is,
            // the corner cells.
            if( cell.getRow() == header || cell.getColumn() == header )
            {
                cells.remove( i );
                // The index steps back after a removal so the element shifted into this slot is
                // not skipped.
                i--;
            }
        }
    }

    /**
     * Adds a cell with the given row header to every column.
     * Each cell is inserted after the last cell of its column.
     * 
     * @param header the row {@link CrossTabHeader}
     */
    void addColumnCells( @Nonnull CrossTabHeader header )
    {
        CrossTabHeaderList columns = crossTab.getColumns();
        int colSize = columns.size();
        int rowSize = crossTab.getRows().size();
        for( int i = 0; i < colSize; i++ )
        {
            // The position (i + 1) * rowSize - 1 puts each new cell at the end of column i's
            // block. The offset assumes the block size from the current row count.
            insertCell( (i + 1) * rowSize - 1, header, columns.get( i ) );
        }
    }

    /**
     * Adds a cell with the given column header for every row at the end of the list.
     * 
     * @param header the column {@link CrossTabHeader}
     */
    void addRowCells( @Nonnull CrossTabHeader header )
    {
        CrossTabHeaderList rows = crossTab.getRows();
        int rowSize = rows.size();
        for( int i = 0; i < rowSize; i++ )
        {
            CrossTabHeader header2 = rows.get( i );
            // Each new cell is appended, so a new column's cells form one block at the end of the
            // list.
            insertCell( cells.size(), header2, header );
        }
    }

    /**
     * Insert the new cell into the list at the position.
     *
     * @param pos position in list
     * @param row row
     * @param column column
     * @return the created cell.
     */
    @Nonnull
    private CrossTabBodyCell insertCell( int pos, @Nullable CrossTabHeader row, @Nullable CrossTabHeader column )
    {
        CrossTabBodyCell cell = new CrossTabBodyCell( crossTab, row, column );
        // The cell is placed in the list before its summary elements are created.
        cells.add( pos, cell );
        // only cells with a row and a column get summary elements.
        if( row != null && column != null )
        {
            // A cell without a row or a column keeps an empty element list.
            int n = summaryFields.size();
            for( int i = 0; i < n; i++ )
            {
                cell.addSummaryElement( summaryFields.get( i ) );
            }
        }
        return cell;
    }

    /**
     * Returns the index of the cell containing specified element.
     * 
     * @param theElement an element
     * @return an index of CrossTabBodyCell containing the specified element or -1
     *         if element was not found in any CrossTab cell
     */
    int indexOfElement( @Nullable Element theElement )
    {
        // Elements are matched by identity, not equals, and the scan runs from the end, so a null
        // element or one outside every cell returns -1.
        for( int i = cells.size() - 1; i >= 0; i-- )
        {
            CrossTabBodyCell cell = cells.get( i );
            for( int n = cell.getFieldElementCount() - 1; n >= 0; n-- )
            {
                if( theElement == cell.getFieldElement( n ) )
                {
                    return i;
                }
            }
        }

        return -1;
    }

    void addPropertyListeners()
    {
        CrossTabListener changeListener = crossTab.getChangeListener();
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            int size = cell.getFieldElementCount();
            for( int j = 0; j < size; j++ )
            {
                // Each element's listener is attached here so property changes reach the cross
                // tab's layout.
                cell.getFieldElement( j ).addPropertyChangeListener( changeListener );
            }
        }
    }

}

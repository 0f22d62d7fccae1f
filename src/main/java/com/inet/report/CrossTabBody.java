package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cross tab body.
 */
public class CrossTabBody implements Serializable
{
    /**
     * The crosstab.
     */
    private final CrossTab crossTab;

    /**
     * The cells.
     */
    private final List<CrossTabBodyCell> cells;

    /**
     * The summary fields.
     */
    private final List<SummaryField> summaryFields;

    /**
     * Creates a new instance of <code>CrossTabBody</code>
     *
     * @param crossTab The cross tab.
     */
    CrossTabBody( @Nonnull CrossTab crossTab )
    {
        this.crossTab = crossTab;
        cells = new ArrayList<CrossTabBodyCell>();
        summaryFields = new ArrayList<SummaryField>();
    }

    /**
     * @return The number of cells.
     */
    public int getCellCount()
    {
        return cells.size();
    }

    /**
     * Removes the summary field at <code>index</code>.
     *
     * @param index the index.
     * @throws ReportException if the index is invalid
     */
    public void removeSummaryField( int index ) throws ReportException
    {
        if( index >= summaryFields.size() )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.elementNotFound );
        }
        if( index < 0 )
        {
            throw ExceptionFactory.createNegativeParameterException( "index", index, null );
        }
        SummaryField summaryField = summaryFields.remove( index );
        for( int i = 0; i < cells.size(); i++ )
        {
            cells.get( i ).remove( index );
        }
        if( summaryField.getField() != null )
        {
            summaryField.getField().removeReferenceHolder( crossTab );
        }
        crossTab.getBoundsChecker().horizontalBoundsChanged();
        crossTab.getBoundsChecker().verticalBoundsChanged();
    }

    /**
     * Moves the summary field at <code>from</code> to <code>to</code>.
     *
     * @param from the from index.
     * @param to the to index.
     * @throws IllegalArgumentException if the index is invalid
     */
    public void moveSummaryField( int from, int to )
    {
        if( from >= summaryFields.size() )
        {
            throw ExceptionFactory.createInvalidArgumentException( from, "from", null );
        }
        if( to >= summaryFields.size() )
        {
            throw ExceptionFactory.createInvalidArgumentException( to, "to", null );
        }
        if( from < 0 )
        {
            throw ExceptionFactory.createNegativeParameterException( "from", from, null );
        }
        if( to < 0 )
        {
            throw ExceptionFactory.createNegativeParameterException( "to", to, null );
        }
        SummaryField summaryField = summaryFields.remove( from );
        summaryFields.add( to, summaryField );
        for( int i = 0; i < cells.size(); i++ )
        {
            cells.get( i ).move( from, to );
        }
        crossTab.getBoundsChecker().horizontalBoundsChanged();
        crossTab.getBoundsChecker().verticalBoundsChanged();
    }

    /**
     * Returns the summary field at <code>index</code>.
     *
     * @param index the index.
     * @return the summary field at <code>index</code>.
     */
    @Nonnull
    public SummaryField getSummaryField( int index )
    {
        return summaryFields.get( index );
    }

    /**
     * Returns the count of summary fields.
     *
     * @return the count of summary fields.
     */
    public int getSummaryFieldsCount()
    {
        return summaryFields.size();
    }

    /**
     * Adds a summary field.
     *
     * @param field the summary field.
     * @param summaryOperation The value
     * @return The summary field
     * @see SummaryField
     */
    public SummaryField addSummaryField( @Nonnull Field field, int summaryOperation )
    {
        SummaryField summaryField = new SummaryField( crossTab.renderer );
        summaryField.setName( field.getName() );
        summaryField.setField( field );
        summaryField.setSummaryOperation( summaryOperation );
        summaryField.setSummaryFieldType( 1 );
        addSummaryField( summaryField );
        return summaryField;
    }

    /**
     * Adds a summary field.
     *
     * @param summaryField the summary field.
     */
    void addSummaryField( @Nonnull SummaryField summaryField )
    {
        summaryFields.add( summaryField );
        for( int i = 0; i < cells.size(); i++ )
        {
            cells.get( i ).add( summaryField );
        }
        crossTab.getBoundsChecker().horizontalBoundsChanged();
        crossTab.getBoundsChecker().verticalBoundsChanged();
        Field f = summaryField.getField();
        if( f != null )
        {
            f.removeReferenceHolder( summaryField );
            f.addReferenceHolder( crossTab );
        }
    }

    /**
     * Makes the crosstab body canonical
     */
    @SuppressWarnings({ "deprecation", "removal" })
    void canonical()
    {
        if( cells.size() > 0 )
        {
            // check for the oldest canoncial/serilizing method
            CrossTabBodyCell crossTabBodyCell = cells.get( 0 );
            for( int fieldId = summaryFields.size(); fieldId < crossTabBodyCell.getFieldElementCount(); fieldId++ )
            {
                summaryFields.add( (SummaryField)crossTabBodyCell.getFieldElement( fieldId ).getField() );
            }
        }
    }

    /**
     * Set all references of all cells.
     */
    void setReferences()
    {
        // works only with valid border references, when they already set
        canonical();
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
            int n = 0;
            CrossTabBodyCell cell = cells.get( i );
            while( n < cell.getFieldElementCount() )
            {
                cell.getFieldElement( n ).setReferences();
                n++;
            }
        }
    }

    /**
     * Reset all references of all cells.
     */
    void resetReferences()
    {
        for( int i = 0; i < summaryFields.size(); i++ )
        {
            SummaryField summaryField = summaryFields.get( i );
            if( summaryField.getField() != null )
            {
                summaryField.getField().removeReferenceHolder( crossTab );
            }
            summaryField.resetReferences();
        }
        for( int i = 0; i < cells.size(); i++ )
        {
            int n = 0;
            CrossTabBodyCell cell = cells.get( i );
            while( n < cell.getFieldElementCount() )
            {
                cell.getFieldElement( n ).resetReferences();
                n++;
            }
        }
    }

    /**
     * Gets the cell at position.
     *
     * @param index The cell index
     * @return the cell
     */
    public CrossTabBodyCell getCell( int index )
    {
        return cells.get( index );
    }

    /**
     * Gets the cell at <code>row</code> and <code>col</code>.
     *
     * @param row the row index.
     * @param col the column index.
     * @return the cell at <code>row</code> and <code>col</code>.
     */
    @Nonnull
    public CrossTabBodyCell getCell( int row, int col )
    {
        CrossTabHeader rowHead = crossTab.getRows().get( row );
        CrossTabHeader colHead = crossTab.getColumns().get( col );
        // lookup in the storage order
        int cellIndex = cells.size() - row - col * crossTab.getRows().size() - 1;

        CrossTabBodyCell cell = cells.get( cellIndex );
        if( cell.getRow() == rowHead && cell.getColumn() == colHead )
        {
            return cell;
        }
        //second try with sorting
        Collections.sort( cells, new CellComperator( crossTab ) );

        cell = cells.get( cellIndex );
        if( cell.getRow() == rowHead && cell.getColumn() == colHead )
        {
            return cell;
        }

        throw new IllegalStateException( "Cell not found: " + row + ", " + col );
    }

    /**
     * Adds a cell to the body.
     *
     * @return The created cell
     */
    @Nonnull
    CrossTabBodyCell addCell()
    {
        return insertCell( cells.size(), null, null );
    }

    /**
     * deletes a row or a column from body.
     *
     * @param value the row/col.
     */
    void deleteRowOrCol( @Nullable CrossTabHeader value )
    {
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            if( cell.getRow() == value || cell.getColumn() == value )
            {
                cells.remove( i );
                i--;
            }
        }
    }

    /**
     * Add a a cell to the body for a whole row.
     *
     * @param row the row.
     */
    void addRow( @Nonnull CrossTabHeader row )
    {
        CrossTabHeaderList columns = crossTab.getColumns();
        int columnCount = columns.size();
        int rowCount = crossTab.getRows().size();
        for( int colIndex = 0; colIndex < columnCount; colIndex++ )
        {
            CrossTabHeader column = columns.get( colIndex );
            insertCell( (colIndex + 1) * rowCount - 1, row, column );
        }
    }

    /**
     * Add a a cell to the body for a whole column.
     *
     * @param column the column.
     */
    void addCol( @Nonnull CrossTabHeader column )
    {
        //add row size cells after each column
        CrossTabHeaderList rows = crossTab.getRows();
        int rowCount = rows.size();
        for( int rowIndex = 0; rowIndex < rowCount; rowIndex++ )
        {
            CrossTabHeader row = rows.get( rowIndex );
            insertCell( cells.size(), row, column );
        }
    }

    /**
     * Adds a cell to the body if <code>Insert</code> some cells.
     *
     * @param index the update index.
     * @param row the row header.
     * @param column the column header.
     * @return new the added CrossTabBodyCell
     */
    @Nonnull
    private CrossTabBodyCell insertCell( int index, @Nullable CrossTabHeader row, @Nullable CrossTabHeader column )
    {
        CrossTabBodyCell cell = new CrossTabBodyCell( crossTab, row, column );
        cells.add( index, cell );
        if( row != null && column != null )
        {
            for( int fieldId = 0, n = summaryFields.size(); fieldId < n; fieldId++ )
            {
                cell.add( summaryFields.get( fieldId ) );
            }
        }
        return cell;
    }

    /**
     * Returns the first cell for element.
     *
     * @param element the element.
     * @return the index from the first cell for element.
     */
    int getIndexOf( @Nullable Element element )
    {
        // search from the back
        for( int i = cells.size() - 1; i >= 0; i-- )
        {
            CrossTabBodyCell cell = cells.get( i );
            // search from the back
            for( int fieldId = cell.getFieldElementCount() - 1; fieldId >= 0; fieldId-- )
            {
                if( element == cell.getFieldElement( fieldId ) )
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Adds the crosstab bounds checker
     */
    void registerBoundsChecker()
    {
        CrossTabBoundsChecker boundsChecker = crossTab.getBoundsChecker();
        for( int i = 0; i < cells.size(); i++ )
        {
            CrossTabBodyCell cell = cells.get( i );
            for( int fieldId = 0, n = cell.getFieldElementCount(); fieldId < n; fieldId++ )
            {
                cell.getFieldElement( fieldId ).addPropertyChangeListener( boundsChecker );
            }
        }
    }

    /**
     * The cell comperator.
     */
    private static class CellComperator implements Comparator<CrossTabBodyCell>
    {
        private final CrossTabHeaderList rows;

        private final CrossTabHeaderList cols;

        /**
         * Creates a new instance of <code>CellComperator</code>.
         *
         * @param crossTab the cros tab.
         */
        private CellComperator( @Nonnull CrossTab crossTab )
        {
            super();
            this.rows = crossTab.getRows();
            this.cols = crossTab.getColumns();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( CrossTabBodyCell cell1, CrossTabBodyCell cell2 )
        {
            int col1 = cols.getIndexOf( cell1.getColumn() );
            int col2 = cols.getIndexOf( cell2.getColumn() );
            if( col1 == col2 )
            {
                int row1 = rows.getIndexOf( cell1.getRow() );
                int row2 = rows.getIndexOf( cell2.getRow() );
                return row1 < row2 ? 1 : row1 == row2 ? 0 : -1;
            }
            else
            {
                return col1 < col2 ? 1 : -1;
            }
        }
    }
}

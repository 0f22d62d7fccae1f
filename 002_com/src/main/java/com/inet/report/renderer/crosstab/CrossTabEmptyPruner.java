/*
 * Removes crosstab rows and columns whose element cells hold only empty values (null, numeric zero
 * or a blank string), and keeps the header node trees in step with the cell matrix. Each pass
 * walks its node list backwards and recurses into children first, so every leaf maps to one index
 * counted down from the last row or column. Empty non-summary leaves are deleted along with their
 * cells. A parent with no children left is dropped, as is a summary left alone after changes. The
 * node lists change in place, while cells is replaced on each deletion.
 */
package com.inet.report.renderer.crosstab;

import java.util.List;

/**
 * Helper class that removes all empty rows and columns.
 */
class CrossTabEmptyPruner
{

    private List<CrossTabSpanCell> rowNodes;
    private List<CrossTabSpanCell> columnNodes;
    /**
     * deleteRow replaces this outer array rather than editing it, and deleteColumn replaces each
     * row array. Rows are expected to share the width of row 0, which removeEmptyColumns uses as
     * the starting index.
     */
    private CrossTabCell2[][] cells;

    CrossTabEmptyPruner( List<CrossTabSpanCell> rowNodes, List<CrossTabSpanCell> columnNodes, CrossTabCell2[][] cells )
    {
        this.rowNodes = rowNodes;
        this.columnNodes = columnNodes;
        this.cells = cells;
    }

    /**
     * remove all empty rows, in the end rowNodes and cells would have same size
     */
    void removeEmptyRows()
    {
        removeEmptyRowsIn( rowNodes, cells.length - 1 );
    }

    /**
     * Returns the index just below this list's block, so the caller continues with the previous
     * sibling. Walking from the end means a deletion only shifts rows that were already visited,
     * so lower indexes stay valid.
     */
    private int removeEmptyRowsIn( List<CrossTabSpanCell> rowNodes, int lastRowIndex )
    {
        boolean changed = false;
        for( int i = rowNodes.size() - 1; i >= 0; i-- )
        {
            CrossTabSpanCell node = rowNodes.get( i );
            List<CrossTabSpanCell> children = node.getChildren();
            if( children != null && children.size() > 0 )
            {
                lastRowIndex = removeEmptyRowsIn( children, lastRowIndex );
                if( node.getChildren().size() == 0 )
                {
                    rowNodes.remove( i );
                    changed = true;
                }
            }
            else
            {
                if( !node.isSummary() )
                {
                    boolean removeRow = true;
                    CrossTabCell2[] row = cells[lastRowIndex];
                    for( int columnIndex = 0; columnIndex < row.length; columnIndex++ )
                    {
                        if( !isEmptyCells( row[columnIndex].getElementCells() ) )
                        {
                            removeRow = false;
                            break;
                        }
                    }
                    if( removeRow )
                    {
                        deleteRow( lastRowIndex );
                        rowNodes.remove( i );
                        changed = true;
                    }
                }
                // Each leaf uses up one index, whether it is kept, deleted or a summary; deleting
                // at lastRowIndex moves no row below it, so the decrement stays correct.
                lastRowIndex--;
            }
        }
        // Example: nodes A, B and Sum sit on rows 7, 8 and 9, with lastRowIndex 9. Sum keeps row
        // 9, then B and A are empty and delete rows 8 and 7, which leaves lastRowIndex at 6 and
        // Sum at row 7, that is lastRowIndex + 1.
        if( changed && rowNodes.size() == 1 && rowNodes.get( 0 ).isSummary() )
        {
            // if no more real rows are available, delete the summary
            deleteRow( lastRowIndex + 1 );
            rowNodes.remove( 0 );
        }
        return lastRowIndex;
    }

    private void deleteRow( int index )
    {
        // Copies references into an outer array one shorter, skipping index; the row arrays
        // themselves are shared, not copied.
        CrossTabCell2[][] result = new CrossTabCell2[cells.length - 1][];
        System.arraycopy( cells, 0, result, 0, index );
        System.arraycopy( cells, index + 1, result, index, result.length - index );
        cells = result;
    }

    private boolean isEmptyCells( CrossTabElementCell[] cells )
    {
        // A cell with no element cells counts as empty.
        for( int i = 0; i < cells.length; i++ )
        {
            if( !isEmptyValue( cells[i].getValue() ) )
            {
                return false;
            }
        }
        return true;
    }

    private boolean isEmptyValue( Object val )
    {
        if( val == null )
        {
            return true;
        }
        // doubleValue() == 0 holds for 0 and -0.0 but not for NaN, so a NaN value keeps its line.
        if( val instanceof Number && ( (Number)val ).doubleValue() == 0 )
        {
            return true;
        }
        if( val instanceof String && ( (String)val ).trim().isEmpty() )
        {
            return true;
        }
        return false;
    }

    /**
     * remove all empty columns, in the end columnNodes and the rows of cells would have same size
     */
    void removeEmptyColumns()
    {
        // The guard is needed because the starting index comes from cells[0]; with no rows,
        // nothing is pruned.
        if( cells.length > 0 )
        {
            removeEmptyColumnsIn( columnNodes, cells[0].length - 1 );
        }
    }

    private int removeEmptyColumnsIn( List<CrossTabSpanCell> columnNodes, int lastColumnIndex )
    {
        boolean changed = false;
        for( int i = columnNodes.size() - 1; i >= 0; i-- )
        {
            CrossTabSpanCell node = columnNodes.get( i );
            List<CrossTabSpanCell> children = node.getChildren();
            if( children != null && children.size() > 0 )
            {
                lastColumnIndex = removeEmptyColumnsIn( children, lastColumnIndex );
                if( node.getChildren().size() == 0 )
                {
                    columnNodes.remove( i );
                    changed = true;
                }
            }
            else
            {
                if( !node.isSummary() )
                {
                    boolean removeColumn = true;
                    // Emptiness is judged over the rows currently in cells, so rows that were
                    // already removed no longer count.
                    for( int rowIndex = 0; rowIndex < cells.length; rowIndex++ )
                    {
                        if( !isEmptyCells( cells[rowIndex][lastColumnIndex].getElementCells() ) )
                        {
                            removeColumn = false;
                            break;
                        }
                    }
                    if( removeColumn )
                    {
                        deleteColumn( lastColumnIndex );
                        columnNodes.remove( i );
                        changed = true;
                    }
                }
                lastColumnIndex--;
            }
        }
        // The summary rule is the same as for rows; lastColumnIndex + 1 is the summary's column
        // after the deletions.
        if( changed && columnNodes.size() == 1 && columnNodes.get( 0 ).isSummary() )
        {
            // if no more real columns are available, delete the summary
            deleteColumn( lastColumnIndex + 1 );
            columnNodes.remove( 0 );
        }
        return lastColumnIndex;
    }

    private void deleteColumn( int index )
    {
        for( int i = 0; i < cells.length; i++ )
        {
            CrossTabCell2[] row = cells[i];
            CrossTabCell2[] result = new CrossTabCell2[row.length - 1];
            System.arraycopy( row, 0, result, 0, index );
            System.arraycopy( row, index + 1, result, index, result.length - index );
            cells[i] = result;
        }
    }

    List<CrossTabSpanCell> getRowNodes()
    {
        return rowNodes;
    }

    List<CrossTabSpanCell> getColumnNodes()
    {
        return columnNodes;
    }

    CrossTabCell2[][] getCells()
    {
        return cells;
    }
}

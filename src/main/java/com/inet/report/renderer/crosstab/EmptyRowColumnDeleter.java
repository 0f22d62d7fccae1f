/*
 * Prunes a crosstab result matrix and its row and column label trees together. A leaf label is
 * removed along with its row or column when every result value there is null, zero or blank. Leaf
 * labels map in tree order to matrix rows (left labels) or columns (top labels). Each recursive
 * pass walks the tree backwards while counting down from the last matrix index, so a removal never
 * shifts an index that is still to be visited. Label lists are changed in place, while the pruned
 * matrix must be read back through getMatrix.
 */
package com.inet.report.renderer.crosstab;

import java.util.List;

/**
 * Removes the rows and columns of the crosstab matrix that have empty values
 */
class EmptyRowColumnDeleter {

    /**
     * Row label tree whose leaves, in order, match the matrix rows; entries are removed from the
     * caller's lists directly.
     */
    private List<CrosstabModelLabel> leftLabels;

    private List<CrosstabModelLabel> topLabels;

    /**
     * Indexed [row][column]; a row deletion replaces it with a shorter array, so callers must read
     * it back through getMatrix.
     */
    private CrosstabModelResult[][] matrix;

    EmptyRowColumnDeleter( final List<CrosstabModelLabel> leftLabels, final List<CrosstabModelLabel> topLabels,
                           final CrosstabModelResult[][] matrix ) {
        this.leftLabels = leftLabels;
        this.topLabels = topLabels;
        this.matrix = matrix;
    }

    void deleteEmptyRows() {
        // Starts at the last row index because the recursion visits leaves from last to first.
        deleteEmptyRows( leftLabels, matrix.length - 1 );
    }

    /**
     * Returns the index of the row just before the first row that labelList covers, so the
     * caller's next leaf continues from there. Example: leaves A, B and a total over rows 0 to 2,
     * with A and B empty. The total keeps row 2 and count falls to 1, B's row 1 is deleted, then
     * A's row 0, leaving count at -1. Only the total remains, so row 0 (its row, shifted down) is
     * deleted as well.
     */
    private int deleteEmptyRows( final List<CrosstabModelLabel> labelList, int count ) {
        boolean deleteFlag = false;
        for( int i = labelList.size() - 1; i >= 0; i-- ) {
            CrosstabModelLabel label = labelList.get( i );
            List<CrosstabModelLabel> subLabels = label.getChildren();
            if( subLabels != null && subLabels.size() > 0 ) {
                count = deleteEmptyRows( subLabels, count );
                // Children are removed from the child list during the recursion, so its size is
                // read again; a parent left with no children is dropped too.
                int size = label.getChildren().size();
                if( size == 0 ) {
                    labelList.remove( i );
                    deleteFlag = true;
                }
            } else {
                // A total row is never removed on its own, but it still uses up a row index.
                if( !label.isTotal() ) {
                    CrosstabModelResult[] row = matrix[count];
                    boolean empty = true;
                    for( int j = 0; j < row.length; j++ ) {
                        // A row counts as empty only if every cell is empty; the first non-empty
                        // cell ends the scan.
                        if( !isEmptyValue( row[j].getResultValues() ) ) {
                            empty = false;
                            break;
                        }
                    }
                    if( empty ) {
                        deleteRow( count );
                        labelList.remove( i );
                        deleteFlag = true;
                    }
                }
                // Decremented even after a deletion, because only later rows shift and the
                // previous row keeps its index.
                count--;
            }
        }
        // A lone total left after deletions has nothing left to sum, so its row, count+1, is
        // removed as well.
        if( deleteFlag && labelList.size() == 1 && labelList.get( 0 ).isTotal() ) {
            deleteRow( count + 1 );
            labelList.remove( 0 );
        }
        return count;
    }

    private void deleteRow( final int iRow ) {
        // Copies the row references on both sides of iRow into an array one shorter; the row
        // arrays themselves are reused.
        CrosstabModelResult[][] newMatrix = new CrosstabModelResult[matrix.length - 1][];
        System.arraycopy( matrix, 0, newMatrix, 0, iRow );
        System.arraycopy( matrix, iRow + 1, newMatrix, iRow, newMatrix.length - iRow );
        matrix = newMatrix;
    }

    /**
     * Also returns true for an empty values array.
     */
    private boolean isEmptyValue( final CrosstabModelResultValue[] values ) {
        for( int iValue = 0; iValue < values.length; iValue++ ) {
            CrosstabModelResultValue val = values[iValue];
            if( !isEmptyValue( val.getValue() ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean isEmptyValue( final Object value ) {
        if( value == null ) {
            return true;
        }
        // Any number that equals zero as a double, such as 0, 0L or -0.0, counts as empty.
        if( value instanceof Number && ( (Number)value ).doubleValue() == 0 ) {
            return true;
        }
        if( value instanceof String && ( (String)value ).trim().isEmpty() ) {
            return true;
        }
        return false;
    }

    void deleteEmptyColumns() {
        // The column count is read from row 0, so with no rows there is nothing to delete; all
        // rows are taken to have the same length.
        if( matrix.length > 0 ) {
            deleteEmptyColumns( topLabels, matrix[0].length - 1 );
        }
    }

    /**
     * Mirrors the row pass for the top labels, with count as a column index; the return value and
     * the lone-total rule work the same way.
     */
    private int deleteEmptyColumns( final List<CrosstabModelLabel> labelList, int count ) {
        boolean deleteFlag = false;
        for( int i = labelList.size() - 1; i >= 0; i-- ) {
            CrosstabModelLabel label = labelList.get( i );
            List<CrosstabModelLabel> subLabels = label.getChildren();
            if( subLabels != null && subLabels.size() > 0 ) {
                count = deleteEmptyColumns( subLabels, count );
                int size = label.getChildren().size();
                if( size == 0 ) {
                    labelList.remove( i );
                    deleteFlag = true;
                }
            } else {
                if( !label.isTotal() ) {
                    boolean empty = true;
                    for( int k = 0; k < matrix.length; k++ ) {
                        // A column counts as empty only if its cell is empty in every row.
                        if( !isEmptyValue( matrix[k][count].getResultValues() ) ) {
                            empty = false;
                            break;
                        }
                    }
                    if( empty ) {
                        deleteCol( count );
                        labelList.remove( i );
                        deleteFlag = true;
                    }
                }
                count--;
            }
        }
        if( deleteFlag && labelList.size() == 1 && labelList.get( 0 ).isTotal() ) {
            deleteCol( count + 1 );
            labelList.remove( 0 );
        }
        return count;
    }

    private void deleteCol( final int iCol ) {
        // Replaces each row inside matrix with a copy that lacks iCol, so the matrix array itself
        // is kept.
        for( int i = 0; i < matrix.length; i++ ) {
            CrosstabModelResult[] row = matrix[i];
            CrosstabModelResult[] newrow = new CrosstabModelResult[row.length - 1];
            System.arraycopy( row, 0, newrow, 0, iCol );
            System.arraycopy( row, iCol + 1, newrow, iCol, newrow.length - iCol );
            matrix[i] = newrow;
        }
    }

    List<CrosstabModelLabel> getLeftLabels() {
        return leftLabels;
    }

    List<CrosstabModelLabel> getTopLabels() {
        return topLabels;
    }

    CrosstabModelResult[][] getMatrix() {
        return matrix;
    }
}

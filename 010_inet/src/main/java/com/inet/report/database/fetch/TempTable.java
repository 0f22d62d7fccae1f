/*
 * Wraps a RowSource for one table, or for a group of tables already joined, together with the
 * columns it delivers and flags for pending local filtering, distinct rows and sorting. create
 * builds the first instance from fetched table data. It configures a GroupedRowSource and then
 * either binds the data into a row source or reads it lazily through a StatementRowSource.
 * joinWith then merges another TempTable into this one. It replaces this row source with a
 * JoinRowSource over both sides and adds the child's columns to this one's. The flags record what
 * is still to be done, and some are cleared once a GroupedRowSource has been configured to do that
 * work.
 */
package com.inet.report.database.fetch;

import com.inet.report.BaseUtils;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.GroupedRowSource;
import com.inet.report.Join;
import com.inet.report.ReferenceCollector;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.StatementBinder;
import com.inet.report.database.TableData;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.JoinRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.StatementRowSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * help class to buffer a row and join source in the LayoutRunner. A TempTable represents a temporary table.
 */
class TempTable
{
    /**
     * The current rows; after each joinWith this is the JoinRowSource over the previous left and
     * right sources.
     */
    private RowSource rowSource;

    /**
     * Columns in the order the row source delivers them; each joinWith appends the child's
     * columns.
     */
    private List<Field> selectedColumns;

    private DatabaseFieldList requiredColumns;

    /**
     * True while the formula filter still has to be applied; cleared once a GroupedRowSource was
     * configured to filter with all referenced fields present.
     */
    private boolean filterLocally;

    private boolean distinctRows;

    private boolean requiresSorting;

    public static TempTable create( GroupedRowSource rowSource, List<Field> selectedColumns, boolean filterLocally,
            boolean distinctRows, boolean requiresSorting, DatabaseFieldList requiredColumns, TableData dataproxy,
            boolean keepDataproxy ) throws ReportException
    {
        RowSource source;
        // Only the lazy StatementRowSource path clears this, so the finally block leaves the data
        // open for later reads; on any exception before that, the data is still closed.
        boolean closeSourceDataAfterBuild = true;
        try
        {
            // With no selected columns the data is not read but is still closed in finally, and
            // filterLocally is passed on unchanged.
            if( selectedColumns.size() == 0 )
            {
                // table without columns: use an empty row source
                source = new ArrayRowSource();
            }
            else
            {
                // The requested flag is kept separate so that, if referenced fields are missing,
                // the new TempTable still reports the filter as pending for a later join.
                boolean lfilterLocally = filterLocally;
                if( lfilterLocally )
                {
                    // check if all field exists to verify this
                    lfilterLocally = canFilterLocally( rowSource, selectedColumns );
                }

                rowSource.setDistinctEnabled( requiresSorting );
                rowSource.setFormulaFilterEnabled( lfilterLocally );
                rowSource.setSortingEnabled( distinctRows );
                rowSource.setFields( selectedColumns );

                // The row source now applies the filter, so the new TempTable no longer carries it
                // as pending.
                if( lfilterLocally )
                {
                    filterLocally = false;
                }
                if( keepDataproxy )
                {
                    // the data stays open, it is read later by the row source
                    source = new StatementRowSource( dataproxy.getData(), dataproxy.getData().getStatement(), rowSource );
                    closeSourceDataAfterBuild = false;
                }
                else
                {
                    // bind the data into a row source
                    source = StatementBinder.bind( dataproxy.getData(), rowSource.getSourceData(), requiredColumns );
                }
            }
        }
        catch( SQLException ex )
        {
            // SQL failures are wrapped as a ReportException with the SQL error code; the finally
            // block still runs first.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.SqlError );
        }
        finally
        {
            if( closeSourceDataAfterBuild )
            {
                dataproxy.close();
            }
        }
        return new TempTable( source, selectedColumns, filterLocally, distinctRows, requiresSorting, requiredColumns );
    }

    private TempTable( RowSource rowSource, List<Field> selectedColumns, boolean filterLocally, boolean distinctRows,
            boolean requiresSorting, DatabaseFieldList requiredColumns )
    {
        this.rowSource = rowSource;
        this.selectedColumns = selectedColumns;
        this.filterLocally = filterLocally;
        this.distinctRows = distinctRows;
        this.requiresSorting = requiresSorting;
        this.requiredColumns = requiredColumns;
    }

    public RowSource getRowSource()
    {
        return rowSource;
    }

    /**
     * Merges child into this table: the columns are concatenated, for example [A,B] joined with
     * [C] gives [A,B,C], and this row source is replaced, while child itself is left unchanged.
     */
    public void joinWith( TempTable child, Join join, GroupedRowSource builder, boolean defaultSortCurrent ) throws ReportException
    {
        RowSource leftSource = this.getRowSource();
        RowSource rightSource = child.getRowSource();
        boolean filterlocally = this.filterLocally || child.filterLocally;
        List<Field> columns = new ArrayList<>( this.selectedColumns );
        columns.addAll( child.selectedColumns );

        if( filterlocally )
        {
            // Checked against the combined columns, so a filter that needs fields from both sides
            // can first be applied here.
            filterlocally = canFilterLocally( builder, columns );
        }

        builder.setDistinctEnabled( this.requiresSorting || child.requiresSorting );
        builder.setFormulaFilterEnabled( filterlocally );
        builder.setSortingEnabled( defaultSortCurrent && ( distinctRows || child.distinctRows ) );
        builder.setFields( columns );

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Join TempTable filterlocally:" + ( this.filterLocally || child.filterLocally ) + " => "
                             + filterlocally );
        }

        // remove restrictions if all processed restricted
        if( filterlocally )
        {
            // Cleared only when the builder was enabled to filter; otherwise this table's flag
            // stays as it was.
            this.filterLocally = false;
        }
        // A distinct requirement from either side carries over to the joined table, while the
        // sorting requirement is treated as handled by this builder.
        this.distinctRows |= child.distinctRows;
        this.requiresSorting = false;

        // Both sides are rewound so the JoinRowSource reads them from the first row even if they
        // were read before.
        leftSource.moveTo( 0 );
        rightSource.moveTo( 0 );

        // Built with the pre-join column lists; selectedColumns must be replaced only after this
        // call.
        JoinRowSource joinSetGenerator =
            new JoinRowSource( leftSource, rightSource, this.selectedColumns, child.selectedColumns, join, builder );

        this.selectedColumns = columns;
        rowSource = joinSetGenerator;

        builder.setRowSource( null );
    }

    /**
     * Check if the filter of the given GroupedRowSource can be used in the RowSource. That can filter if all referenced
     * database fields are in the given columns. The referenced fields are marked as used.
     * 
     * @param builder the GroupedRowSource
     * @param columns the read columns of the RowSource
     * @return true if can used.
     */
    public static boolean canFilterLocally( GroupedRowSource builder, List<Field> columns )
    {
        // Fields are marked used while scanning, and the scan stops at the first missing one. For
        // example, with referenced fields {A, B} and columns [A], A is marked, B is missing, and
        // the result is false.
        ArrayList<DatabaseField> requestedFields =
            ReferenceCollector.findReferencedObjects( builder.getSourceData().getReferenceHolder(), DatabaseField.class, false );
        for( Field f : requestedFields )
        {
            if( !columns.contains( f ) )
            {
                return false;
            }
            ColumnQueryFactory.markFieldUsed( f );
        }
        return true;
    }

    public List<Field> getSelectedColumns()
    {
        return selectedColumns;
    }

    @Override
    public String toString()
    {
        return "TempTable rowSource:" + rowSource + " selectedCol:" + selectedColumns + " reqCol:" + requiredColumns
               + "";
    }

}

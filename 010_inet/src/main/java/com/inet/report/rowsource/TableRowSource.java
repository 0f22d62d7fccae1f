/*
 * Reads a JDBC result set fully into memory when constructed, and can run the report's record
 * filter on each row as it arrives. Every navigation and value call is then served by an
 * ArrayRowSource over the kept rows. The row limit, the counts of fetched and discarded records
 * and the closing of the statement all happen during that single fetch.
 */
package com.inet.report.rowsource;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportSettings;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.statistic.Accumulator;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TableRowSource implements RowSource, Serializable {

    private ReportSettings report;
    private ArrayRowSource rowSource;
    private final DatabaseFieldList fieldList;
    private boolean useFilter;

    public TableRowSource(ResultSet rs, Statement statement, ReportSettings report, DatabaseFieldList fieldList) throws SQLException {
        // The field list, report and filter flag must be set before fetchRows, which reads all
        // three.
        this.fieldList = fieldList;
        this.report = report;
        useFilter = report.isFilterDuringFetch();
        Object[][] data = fetchRows(rs, statement);
        // Replaces the per-row source left behind by filtered fetching with one over all kept
        // rows.
        rowSource = new ArrayRowSource(data, report);
        BaseUtils.trace("TableRowSource afterFetchingData");
    }

    @Override
    public boolean isFirst() {
        return rowSource.isFirst();
    }

    @Override
    public boolean isLast() {
        return rowSource.isLast();
    }

    @Override
    public boolean next() {
        return rowSource.next();
    }

    @Override
    public boolean previous() {
        return rowSource.previous();
    }

    @Override
    public void reset() {
        rowSource.reset();
    }

    @Override
    public void seek(int position) {
        rowSource.seek(position);
    }

    @Override
    public int getPosition() {
        return rowSource.getPosition();
    }

    @Override
    public int getFieldCount() {
        return rowSource.getFieldCount();
    }

    @Override
    public int getRowCount() {
        return rowSource.getRowCount();
    }

    @Override
    public Object getObject(int i) {
        return rowSource.getObject(i);
    }

    @Override
    public boolean fetchNext() throws ReportException {
        if (report == null) {
            BaseUtils.warning("Renderer may not have been initialized");
            return false;
        }

        return rowSource.fetchNext();
    }

    /**
     * Nothing to release here: fetchRows already closed the statement and, when it finished
     * normally, the result set.
     */
    @Override
    public void close() {

    }

    @Override
    public void setColumns(int[] columns) {
        rowSource.setColumns(columns);
    }

    private Object[][] fetchRows(ResultSet rs, Statement statement) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        int discarded = 0;
        int fetched = 0;

        try {
            RowReader rowReader = new RowReader(rs, report, fieldList);
            // A one-element holder reused for every row, so filtering can wrap the current row as
            // a single-row source.
            Object[][] arr = new Object[1][];
            int limit = report.getMaxRecords();
            // A maximum of zero or less means no limit.
            if (limit <= 0) {
                limit = Integer.MAX_VALUE;
            }

            while (rs.next()) {
                arr[0] = rowReader.readRow(rs);
                fetched++;
                // Each row becomes the report's only row and the report moves to it, so the filter
                // is evaluated on that row. Discarded rows are counted but never stored and never
                // count toward the limit.
                if (useFilter) {
                    rowSource = new ArrayRowSource(arr, report);
                    report.setRowSource(rowSource);
                    report.moveToRow(1);
                    if (report.isRecordDiscarded()) {
                        discarded++;
                        continue;
                    }
                }
                rows.add(arr[0]);

                // Checked after adding, so exactly limit rows are allowed: with a limit of 100,
                // the 101st kept row throws.
                if (rows.size() > limit) {
                    throw new StopException("The row limit reached: " + limit
                        + ". You can configure the row limit in the property \"Max. Number of Records per Reports\""
                        + " in the configuration manager dialog \"Performance\".");
                }
            }

            try {
                rs.close();
            } catch (SQLException sqle) {
                BaseUtils.printStackTrace(sqle);
            }

            BaseUtils.info("Data fetched. Records:" + fetched + " Discarded:" + discarded);
            Accumulator.countRecords(fetched, discarded);
            return rows.toArray(new Object[0][0]);

        } catch (OutOfMemoryError e) {
            // Logs the fetched and discarded counts reached so far, then rethrows the error.
            BaseUtils.error(ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError(
                "ReadResultSetData. Fetched records: " + fetched + " discarded:" + discarded, e));
            throw e;
        } finally {
            // The statement is closed whether fetching succeeds or fails.
            try {
                if (statement!=null){
                    statement.close();
                }
            } catch (SQLException sqle) {
                BaseUtils.printStackTrace(sqle);
            }
        }
    }

    @Override
    public byte getRowFlags(int position) {
        return rowSource.getRowFlags(position);
    }

    @Override
    public int getPositionCount() {
        return rowSource.getPositionCount();
    }

    @Override
    public void load() throws ReportException {
        rowSource.load();
    }

    @Override
    public DatabaseFieldList getRowHeader() {
        return fieldList;
    }
}

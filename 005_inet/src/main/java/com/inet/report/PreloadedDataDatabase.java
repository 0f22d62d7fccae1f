package com.inet.report;

import com.inet.report.database.ResultSetWrapper;
import com.inet.report.database.TableData;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A tabel source for preloaded data as database.
 */
public class PreloadedDataDatabase extends Database {

    /**
     * Keys are the aliases given to setData and are looked up by database identifier; a later
     * setData replaces the earlier data.
     */
    private final HashMap<String, ResultSet> resultSets = new HashMap<>();

    @Override
    public boolean useJdbcDriver() {
        return false;
    }

    /**
     * No parameters needed.
     */
    @Override
    protected boolean loadParameters(TableSource aTSrc, ParameterList aParamList, boolean aUseCache) throws SQLException,
            ReportException {
        // The parameter list is left untouched.
        return true;
    }

    /**
     * Return the TableData for this TableSource.
     */
    @Override
    public TableData getTableSourceData(TableSource ts) throws ReportException {
        String table = ts.getDatabaseIdentifier();
        ResultSet rs = resultSets.get(table);
        if (rs != null) {
            return new TableData(rs);
        }
        // A table without data set raises DataNotSetForTable.
        throw ReportExceptionFactory.createReportException(ReportErrorCode.DataNotSetForTable, table);
    }

    /**
     * Sets the data for a table source alias.
     *
     * @param aTableSourceAlias one of the table sources using this table data.
     * @param aData the data
     */
    public void setData(String aTableSourceAlias, ResultSet aData) {
        resultSets.put(aTableSourceAlias, aData);
    }

    /**
     * Add a table source data from an array representation.
     *
     * @param aTableSourceAlias one of the table sources using this table data.
     * @param aFields the fields of records
     * @param aData the data, in the same order as the fields.
     */
    public void setData(String aTableSourceAlias, String[] aFields, Object[][] aData) {
        ResultSetWrapper wrapper = new ResultSetWrapper(aFields);
        // The row arrays themselves are added, so later changes to them show in the result set.
        wrapper.getRows().addAll(Arrays.asList(aData));
        setData(aTableSourceAlias, wrapper);
    }
}

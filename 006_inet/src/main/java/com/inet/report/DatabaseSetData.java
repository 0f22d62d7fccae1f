package com.inet.report;

import com.inet.report.database.ColumnResultSet;
import com.inet.report.database.TableData;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This datasource is used for data which are set in the memory via {@link #setData}.
 */
public class DatabaseSetData extends Database
{

    /**
     * Keyed by the table's database identifier; a later setData with the same identifier replaces
     * the earlier result set.
     */
    private final HashMap<String, ResultSet> resultSets = new HashMap<>();

    @Override
    public boolean useJdbcDriver()
    {
        return false;
    }

    @Override
    protected boolean scanSourceType( TableSource table, ParameterList params, boolean forPrompting )
                                                                                                     throws SQLException,
                                                                                                     ReportException
    {
        // scan never the source type, because all columns are set at setData.
        return true;
    }

    @Override
    public TableData getTableSourceData( TableSource table ) throws ReportException
    {
        String identifiert = table.getDatabaseIdentifier();
        ResultSet resultSet = resultSets.get( identifiert );
        if( resultSet != null )
        {
            return new TableData( resultSet );
        }
        else
        {
            // A table without data set beforehand is an error and not an empty table.
            throw ReportExceptionFactory.createReportException( ReportErrorCode.DataNotSetForTable, identifiert );
        }
    }

    /**
     * Sets the {@link ResultSet} for a table.
     *
     * @param identifiert the table that contains the results contained in the {@link ResultSet}.
     * @param resultSet the result set.
     */
    public void setData( String identifiert, ResultSet resultSet )
    {
        resultSets.put( identifiert, resultSet );
    }

    /**
     * Sets the {@link ResultSet} for a table.
     *
     * @param identifiert the table that contains the results contained in the {@link ResultSet}.
     * @param columns the column names.
     * @param rows the rows.
     */
    public void setData( String identifiert, String[] columns, Object[][] rows )
    {
        ColumnResultSet columnResultSet = new ColumnResultSet( columns );
        // The given row arrays are added as they are; each row must match the column order and
        // count.
        columnResultSet.getRows().addAll( Arrays.asList( rows ) );
        setData( identifiert, columnResultSet );
    }
}

/*
 * Uses the column label as the column name when the table source's name mode is 3 and the label
 * has non-whitespace content; otherwise the base Database naming applies.
 */
package com.inet.report;

public class FallbackNameDatabase extends Database
{

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Database#getColumnName(String, java.lang.String, int, TableSource, int)
     */
    @Override
    protected String getColumnName( String tableName, String columnLabel, int columnIndex, TableSource tab, int flag )
    {
        if( tab.getColumnNameMode() == 3 && columnLabel != null && columnLabel.trim( ).length( ) > 0 )
        {
            return columnLabel;
        }
        else
        {
            return super.getColumnName( tableName, columnLabel, columnIndex, tab, flag );
        }
    }
}

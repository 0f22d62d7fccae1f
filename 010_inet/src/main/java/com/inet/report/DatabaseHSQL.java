/*
 * Picks HSQL column names: for table sources whose type value is 3, a non-blank label is used as
 * the column name; otherwise the generic rules apply.
 */
package com.inet.report;

/**
 * HSQL specific behavior.
 *
 */
public class DatabaseHSQL extends Database {

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getColumnName(String columnName, String label, int columnCountOfRS, TableSource ts,
            int jdbcColumnIndex) {
        if (ts.getTypeValue() == 3 && label != null && label.trim().length() > 0) {
            // HSQL returns the sql field name
            return label;
        }
        
        return super.getColumnName(columnName, label, columnCountOfRS, ts, jdbcColumnIndex);
    }
}

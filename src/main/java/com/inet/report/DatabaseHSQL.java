package com.inet.report;

/**
 * The Database class contains all database dependent functions and identifiers for different Database versions.
 *
 */
public class DatabaseHSQL extends Database {

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getColumnName( String columnName, String lab1, int indexAt, TableSource ts, int colid ) {
        // for table sources of internal type 3 the label is used as column name
        if( ts.getTypeIntern() == 3 && lab1 != null && lab1.trim().length() > 0 ) {
            return lab1;
        }
        // A null or blank label, or another source type, falls back to the default column name.
        return super.getColumnName( columnName, lab1, indexAt, ts, colid );
    }

}

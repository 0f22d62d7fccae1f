package com.inet.report;

/**
 * Database access via ODBC.
 */
public class DatabaseOdbc extends Database {

    /**
     * Returns an array with at length 3. The first object in this array will
     * always be the name for the Database catalog, the second one is the schema
     * and the third is the table name.
     *
     * @param tables    the database-table list
     * @param name the table name for which we get the components
     * @return String[]
     */
    final String[] resolveNameParts(DatabaseTables tables, String name) {
        // This only delegates, but being final it keeps subclasses from changing how ODBC names
        // split into catalog, schema and table.
        return super.resolveNameParts(tables, name);
    }
}

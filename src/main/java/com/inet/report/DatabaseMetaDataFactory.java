package com.inet.report;

import com.inet.report.database.SimpleResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * Builds in-memory result sets in the layouts of {@link DatabaseMetaData}, for the dialects that read their tables,
 * columns and procedures without a JDBC connection (or that must answer when no connection is open).
 */
public class DatabaseMetaDataFactory {

    /**
     * Column headers of the layout of {@link DatabaseMetaData#getTables(String, String, String, String[])}.
     */
    private static final String[] TABLE_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
        "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };

    /**
     * Column headers of the layout of {@link DatabaseMetaData#getColumns(String, String, String, String)}.
     */
    private static final String[] COLUMN_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
        "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
        "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
        "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };

    /**
     * Column headers of the layout of {@link DatabaseMetaData#getProcedures(String, String, String)}.
     */
    private static final String[] PROCEDURE_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
        "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };

    /**
     * Column headers of the layout of {@link DatabaseMetaData#getProcedureColumns(String, String, String, String)}.
     */
    private static final String[] PROCEDURE_COLUMN_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
        "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE",
        "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
        "IS_NULLABLE", "SPECIFIC_NAME" };

    /**
     * Only static methods.
     */
    private DatabaseMetaDataFactory() {
    }

    /**
     * Creates a table list with one row of type "TABLE" per name.
     * @param tables the table names
     * @param catalog the catalog of all tables, can be null
     * @return the result set in the layout of DatabaseMetaData.getTables
     */
    public static ResultSet getTables( String[] tables, String catalog ) {
        SimpleResultSet rs = new SimpleResultSet( TABLE_COLUMNS );
        for( String table : tables ) {
            Object[] row = new Object[TABLE_COLUMNS.length];
            row[0] = catalog;
            row[2] = table;
            row[3] = "TABLE";
            rs.addRow( row );
        }
        return rs;
    }

    /**
     * Creates a column list with one row per column name.
     * @param columns the column names
     * @param types the java.sql.Types of the columns, at least as many as columns
     * @return the result set in the layout of DatabaseMetaData.getColumns
     */
    public static ResultSet getColumns( String[] columns, int[] types ) {
        SimpleResultSet rs = new SimpleResultSet( COLUMN_COLUMNS );
        for( int i = 0; i < columns.length; i++ ) {
            Object[] row = new Object[COLUMN_COLUMNS.length];
            row[3] = columns[i];
            row[4] = Integer.valueOf( types[i] );
            row[10] = Integer.valueOf( DatabaseMetaData.columnNullableUnknown );
            row[16] = Integer.valueOf( i + 1 );
            row[17] = "";
            rs.addRow( row );
        }
        return rs;
    }

    /**
     * Creates a procedure list with one row per name; every procedure is marked as returning a result.
     * @param procedures the procedure names
     * @param catalog the catalog of all procedures, can be null
     * @return the result set in the layout of DatabaseMetaData.getProcedures
     */
    public static ResultSet getProcedures( String[] procedures, String catalog ) {
        SimpleResultSet rs = new SimpleResultSet( PROCEDURE_COLUMNS );
        for( String procedure : procedures ) {
            Object[] row = new Object[PROCEDURE_COLUMNS.length];
            row[0] = catalog;
            row[2] = procedure;
            row[7] = Integer.valueOf( DatabaseMetaData.procedureReturnsResult );
            row[8] = procedure;
            rs.addRow( row );
        }
        return rs;
    }

    /**
     * Creates a procedure column list with one row per column name.
     * @param procedure the name of the procedure, can be null
     * @param columns the column names
     * @param columnTypes the kinds of the columns (DatabaseMetaData.procedureColumnIn, ...), at least as many as columns
     * @param dataTypes the java.sql.Types of the columns, at least as many as columns
     * @return the result set in the layout of DatabaseMetaData.getProcedureColumns
     */
    public static ResultSet getProcedureColumns( String procedure, String[] columns, int[] columnTypes, int[] dataTypes ) {
        SimpleResultSet rs = new SimpleResultSet( PROCEDURE_COLUMN_COLUMNS );
        for( int i = 0; i < columns.length; i++ ) {
            Object[] row = new Object[PROCEDURE_COLUMN_COLUMNS.length];
            row[2] = procedure;
            row[3] = columns[i];
            row[4] = Integer.valueOf( columnTypes[i] );
            row[5] = Integer.valueOf( dataTypes[i] );
            row[11] = Integer.valueOf( DatabaseMetaData.procedureNullableUnknown );
            row[17] = Integer.valueOf( i + 1 );
            row[18] = "";
            row[19] = procedure;
            rs.addRow( row );
        }
        return rs;
    }
}

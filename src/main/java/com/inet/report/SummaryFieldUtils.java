package com.inet.report;

/**
 * Gives the classes of other packages (for example {@link com.inet.report.database.DatabaseUtils}) access to the
 * package internal table source helpers of the engine.
 */
public class SummaryFieldUtils {

    /**
     * Builds a human readable, unique alias for the table with the given complete name, as the report's table list
     * builds it for the data factory of the datasource.
     *
     * @param datasource the datasource of the table
     * @param tableName the complete name of the table, for example "schema.table"
     * @return the alias
     * @throws ReportException if the data factory of the datasource can't be created
     */
    public static String getTableAlias( Datasource datasource, String tableName ) throws ReportException {
        return datasource.getEngine().renderer.getDbTables().buildAlias( tableName, datasource.getDataFactory() );
    }

    /**
     * Returns the internal type of the table source (table, view, stored procedure, command, ...).
     *
     * @param ts the table source
     * @return the internal type
     */
    public static int getTypeIntern( TableSource ts ) {
        return ts.getTypeIntern();
    }
}

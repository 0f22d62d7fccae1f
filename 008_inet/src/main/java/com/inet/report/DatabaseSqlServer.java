package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * This class is needed to provide the functionality to build a correct query for <code>SQL-Server (tm)</code>.
 * Otherwise the default class <code>DataBase</code> is used.
 * 
 */
public class DatabaseSqlServer extends Database {
    /**
     * Identifiers that start with a bracket are already quoted and need no further quoting.
     */
    @Override
    protected boolean needQuote( String s ) {
        // A name starting with a bracket is taken as already quoted, so it is never quoted again.
        if( s.startsWith( "[" ) ) {
            return false;
        }
        return super.needQuote( s );
    }

    /**
     * Gets the maximum aliasname length.
     * 
     * @see Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        return 128;
    }

    /**
     * Create an sql expression converting the sql identifer to string.
     * 
     * @param sqlidentifer the sql identifier
     * @return the sql code
     * @throws ReportException if there is no sql expression to perform the action
     */
    @Override
    public String convertToString( String sqlidentifer ) throws ReportException {
        // varchar without a length is passed to the database as is.
        return "convert(varchar," + sqlidentifer + ")";
    }

    /**
     * Create an sql expression converting the sql identifer to integer. If this is not possible an exception will
     * thrown.
     * 
     * @param sqlidentifer the sql identifier
     * @return the sql code
     * @throws ReportException if there is no sql expression to perform the action
     */
    @Override
    public String convertToInt( String sqlidentifer ) throws ReportException {
        return "convert(int," + sqlidentifer + ")";
    }

    /**
     * Create an sql expression to create a time (to:time) with ODBC escape functions.
     * 
     * @param sqlidentifer the sql identifier of the time value
     * @return the sql expression
     */
    @Override
    public String convertToTime( String sqlidentifer ) throws ReportException {
        // {fn HOUR(sqlidentifer)}
        String sqlidentifer1 = "{fn HOUR(" + sqlidentifer + ")}";
        // {fn MINUTE(sqlidentifer)}
        String sqlidentifer2 = "{fn MINUTE(" + sqlidentifer + ")}";
        // {fn SECOND(sqlidentifer)}
        String sqlidentifer3 = "{fn SECOND(" + sqlidentifer + ")}";

        // Delegates to the three-part convertToTime, with the ODBC escape calls as the parts.
        return convertToTime( sqlidentifer1, sqlidentifer2, sqlidentifer3 );
    }

    /**
     * Create an sql expression to create a date (to:date) with ODBC escape functions.
     * 
     * @param sqlidentifer the sql identifier of the date value
     * @return the sql expression
     */
    @Override
    public String convertToDate( String sqlidentifer ) throws ReportException {
        // {fn YEAR(sqlidentifer)}
        String sqlidentifer1 = "{fn YEAR(" + sqlidentifer + ")}";
        // {fn MONTH(sqlidentifer)}
        String sqlidentifer2 = "{fn MONTH(" + sqlidentifer + ")}";
        // {fn DAYOFMONTH(sqlidentifer)}
        String sqlidentifer3 = "{fn DAYOFMONTH(" + sqlidentifer + ")}";

        return convertToDate( sqlidentifer1, sqlidentifer2, sqlidentifer3 );
    }

    /**
     * read the comments from an sqlserver database.
     */
    @Override
    protected void findColumnLabels( final TableSource table ) {
        try {
            Connection connection = table.getDatasource().getConnection();
            String tablename = table.getDatabaseIdentifier();
            // Only the last dotted part is used, because the lookup query matches the bare table
            // name, e.g. db.dbo.orders gives orders.
            if( tablename.indexOf( '.' ) != -1 ) {
                tablename = tablename.substring( tablename.lastIndexOf( '.' ) + 1, tablename.length() );
            }

            // SQL to receive the column descriptions
            PreparedStatement st = connection
                    .prepareStatement( "select syscolumns.name ,sysobjects.name , sysproperties.value " +
                            "from syscolumns, sysobjects,sysproperties " +
                            "where syscolumns.id = sysobjects.id and sysobjects.id=sysproperties.id and syscolumns.colorder=sysproperties.smallid " +
                            "and sysproperties.name = 'MS_Description' and sysobjects.name = ?" );
            st.setString( 1, tablename );
            ResultSet res = st.executeQuery();

            DatabaseMetaDataFactory.SimpleResultSet result = new DatabaseMetaDataFactory.SimpleResultSet( res );

            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }
            final int colnameindex = 1;
            final int tablenameindex = 2;
            final int commentindex = 3;
            // Rows for columns not present in the table are ignored.
            while( result.next() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( result.getString( colnameindex ) + "\t\t" + result.getString( tablenameindex ) + "\t\t" + result.getString( commentindex ) );

                }
                DatabaseField field = table.getDatabaseField( result.getString( colnameindex ) );
                if( field != null ) {
                    field.setColumnLabel( result.getString( commentindex ) );
                }
            }

        } catch( Exception de ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "unable to fetch column labels: " + de );
            }
        }
    }

    /**
     * SQL Server uses "N" as a prefix to indicate that we send a Unicode string.
     */
    @Override
    public String convertStringToSQLSyntax( final String strng, final boolean forceSQLSyntax ) {
        if( !forceSQLSyntax ) {
            // Only normal literals get the N prefix; with forceSQLSyntax the superclass output is
            // returned unchanged.
            return "N" + super.convertStringToSQLSyntax( strng, forceSQLSyntax );
        } else {
            return super.convertStringToSQLSyntax( strng, forceSQLSyntax );
        }
    }
}

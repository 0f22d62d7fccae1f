/*
 * Adapts the generic Database SQL generation to DB2. String concatenation uses the concat keyword,
 * and type conversions wrap the expression in DB2 functions such as char, int, double and date.
 * Alias names may be up to 128 characters. Building a date or time from its parts, and converting
 * a value to a time, throw ReportException with code 150 instead of producing SQL, so callers must
 * handle that. loadColumnLabels reads column remarks from the SYSCAT.COLUMNS catalog and stores
 * them as labels on the table's fields, and toSQL92 renames one function before delegating.
 */
package com.inet.report;

import com.inet.report.database.DataFactoryUtils;
import com.inet.report.database.ResultSetWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Database for DB2
 */
public class DB2Database extends Database
{

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Database#getAddOp()
     */
    @Override
    public String getAddOp()
    {
        return " concat ";
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Database#sqlConcat(java.lang.Object, java.lang.Object)
     */
    @Override
    public String sqlConcat( Object a, Object b )
    {
        // The base class handles the case only when neither operand is a String. If either one is
        // a String, both are joined with concat, so "A" and 3 give "A concat 3".
        if( !( a instanceof String ) && !( b instanceof String ) )
        {
            return super.sqlConcat( a, b );
        }
        return a + " concat " + b;
    }

    /**
     * @see com.inet.report.Database#convertToString(java.lang.String)
     */
    @Override
    public String convertToString( String parameter )
    {
        return "char(" + parameter + ")";
    }

    /**
     * @see com.inet.report.Database#convertToInt(java.lang.String)
     */
    @Override
    public String convertToInt( final String parameter )
    {
        return "int( " + parameter + ")";
    }

    /**
     * @see com.inet.report.Database#convertToDouble(java.lang.String)
     */
    @Override
    public String convertToDouble( final String parameter )
    {
        return "double( " + parameter + ")";
    }

    /**
     * @see com.inet.report.Database#convertToDate(java.lang.String)
     */
    @Override
    public String convertToDate( final String parameter ) throws ReportException
    {
        return "date( " + parameter + " )";
    }

    /**
     * @see com.inet.report.Database#convertToDate(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String convertToDate( final String year, final String month, final String day ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * @see com.inet.report.Database#convertToTime(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String convertToTime( final String hour, final String min, final String sec ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * @see com.inet.report.Database#convertToTime(java.lang.String)
     */
    @Override
    public String convertToTime( final String param ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * @see com.inet.report.Database#convertToTimeStamp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    @Override
    public String convertToTimeStamp( final String year, final String month, final String day, final String hour, final String min,
                                              final String sec )
    {
        // Each part is turned into text with char(), joined with '-' and '.' separators, and the
        // whole string is handed to timestamp(). For parts y, m, d the result begins
        // "timestamp(char(y) concat '-' concat char(m)".
        return "timestamp(char(" + year + ")" + " concat '-' concat char(" + month + ") concat '-' concat char(" + day
            + ")" + " concat '-' concat char(" + hour + ") concat '.' concat char(" + min + ") concat '.' concat char("
            + sec + "))";
    }

    /**
     * Getter for the maximal length of the alias name (calculated fields, summaries etc.)
     *
     * @return maximal length of the name
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 128;
    }

    /**
     * Fügt table Elemente die Spaltenbeschreibungen hinzu. Das geschieht über eine Abfrage der Kommentare aus der Datenbank.
     *
     * @param table - die Tabelle, welche bearbeitet werden soll
     */
    @SuppressWarnings("squid:S3776") // Cognitive Complexity of methods
    @Override
    protected void loadColumnLabels( TableSource table )
    {
        try( Connection con = table.getDatasource().getConnection() )
        {
            // Only table sources of type 1 are looked up. Any other type returns without changing
            // a label.
            if( table.getType() == 1 )
            {
                String tableName = table.getDatabaseIdentifier();
                String schema = "";
                // The text before the first dot becomes the schema and the text after the last dot
                // becomes the table name, so "S.X.T" gives schema "S" and table "T".
                if( tableName.indexOf( '.' ) != -1 )
                {
                    schema = tableName.substring( 0, tableName.indexOf( '.' ) );
                    tableName = tableName.substring( tableName.lastIndexOf( '.' ) + 1, tableName.length() );
                }

                // If the datasource has no user name, the schema stays null or empty and the query
                // below gets no schema filter.
                if( schema.length() == 0 )
                {
                    // Without a schema the user name is used.
                    schema = table.getDatasource().getUsername();
                }

                // The table name is written into the SQL with single quotes doubled. The schema is
                // bound as a parameter and compared without regard to case.
                String sql = "SELECT TABNAME,COLNAME,REMARKS" + " FROM SYSCAT.COLUMNS" + " WHERE TABNAME =  '"
                                + tableName.replace( "'", "''" ) + "'";
                boolean hasSchema = schema != null && schema.length() > 0;
                if( hasSchema )
                {
                    sql += " AND UPPER(TABSCHEMA) = UPPER(?)";
                }
                try( PreparedStatement stmt = con.prepareStatement( sql ) )
                {
                if( hasSchema )
                {
                    stmt.setString( 1, schema );
                }
                ResultSet rs = DataFactoryUtils.executeQuery( stmt, sql, stmt );
                ResultSetWrapper rsw = new ResultSetWrapper( rs );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS" );
                }

                while( rsw.next() )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( rsw.getString( 1 ) + "\t\t" + rsw.getString( 2 ) + "\t\t" + rsw.getString( 3 ) );
                    }

                    // Without a schema, columns of other tables that share this name are still
                    // matched by column name.
                    DatabaseField dbField = table.getDatabaseField( rsw.getString( 2 ) );
                    // Catalog rows whose column name the table does not know are skipped.
                    if( dbField != null )
                    {
                        dbField.setColumnLabel( rsw.getString( 3 ) );
                    }
                }
                }
            }
        }
        catch( Exception e )
        {
            // Any failure, including a failed connection or query, is swallowed and only logged in
            // debug mode, so existing labels stay as they were.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
    }

    @Override
    public String toSQL92( String methodName, Field parentName ) throws ReportException
    {
        // The match is exact and case-sensitive, so "dayofmonth" is passed on unchanged.
        if( "DAYOFMONTH".equals( methodName ) )
        {
            methodName = "DAY";
        }
        return super.toSQL92( methodName, parentName );
    }
}

/*
 * Builds SQL text in DB2 syntax: concatenation with the concat operator and type conversion with
 * char, int, double, date and timestamp. Conversions from a string with a format, and every time
 * conversion, throw ReportException 150 so they are not sent to the database. It also reads column
 * remarks from SYSCAT.COLUMNS into the labels of a table's fields.
 */
package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Database class with the SQL syntax of DB2.
 */
public class DatabaseDB2 extends Database
{

    public DatabaseDB2()
    {
    }

    public String getAddOp()
    {
        return " concat ";
    }


    public String sqlConcat( Object olda, Object oldb)
    {
        // concat is used when either operand is a String; all other pairs are left to the base
        // class.
        if( olda instanceof String || oldb instanceof String )
        {
            return olda + " concat " + oldb;
        }
        else
        {
            return super.sqlConcat(olda, oldb);
        }
    }

    public String convertToString( String str )
    {
        return "char(" + str + ")";
    }

    public String convertToInt( String str )
    {
        return "int( " + str + ")";
    }

    public String convertToDouble( String str )
    {
        return "double( " + str + ")";
    }

    public String convertToDate( String str ) throws ReportException
    {
        return "date( " + str + " )";
    }

    public String convertToDate( String str, String format, String pos ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database." , 150);
    }

    public String convertToTime( String str, String format, String pos ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    public String convertToTime( String str ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String second )
    {
        // Builds year-month-day-hour.minute.second from the six parts, each converted with char(),
        // and passes the result to timestamp().
        return "timestamp(char(" + year + ") concat '-' concat char(" + month + ") concat '-' concat char(" + day + ") concat '-' concat char("
                + hour + ") concat '.' concat char(" + minute + ") concat '.' concat char(" + second + "))";
    }

    public int getMaxAliasNameLength()
    {
        // Alias names longer than 128 characters are not allowed for this database.
        return 128;
    }

    /**
     * 
     * set the descriptions for the columns from a database table
     * 
     * @param table
     *            the table
     */
    protected void findColumnLabels( TableSource table )
    {

        try
        {
            Connection conn = table.getDatasource().getConnection();
            String tableName = table.getDatabaseIdentifier();

            String owner = "";

            // "OWNER.TABLE" is split with the owner before the first dot and the table after the
            // last dot, so "A.B.C" gives owner A and table C.
            if( tableName.indexOf( '.' ) != -1 )
            {
                owner = tableName.substring( 0, tableName.indexOf( '.' ) );
                tableName = tableName.substring( tableName.lastIndexOf( '.' ) + 1, tableName.length() );
            }

            if( owner.length() == 0 )
            {
                // With no owner in the name, the login user name is used as the schema.
                owner = table.getDatasource().getUsername();
            }

            // TABNAME is matched exactly, while the schema is compared upper-cased, so its case
            // does not matter.
            String sql = "SELECT TABNAME,COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE TABNAME =  ?";
            boolean hasOwner = owner != null && owner.length() > 0;
            if( hasOwner )
            {
                sql += " AND UPPER(TABSCHEMA) = UPPER(?)";
            }
            PreparedStatement stmnt = conn.prepareStatement( sql );
            try
            {
            stmnt.setString( 1, tableName );
            if( hasOwner )
            {
                stmnt.setString( 2, owner );
            }

            ResultSet rs = stmnt.executeQuery();

            DatabaseMetaDataFactory.SimpleResultSet ss = new DatabaseMetaDataFactory.SimpleResultSet( rs );

            if( BaseUtils.isDebugEnabled() )
            {
                BaseUtils.logDebug( "search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS" );
            }

            while( ss.next() )
            {
                if( BaseUtils.isDebugEnabled() )
                    BaseUtils.logDebug( ss.getString( 1 ) + "\t\t" + ss.getString( 2 ) + "\t\t" + ss.getString( 3 ) );
                // Rows whose COLNAME is not a field of this table are skipped; matches get REMARKS
                // as their column label.
                DatabaseField field = table.getDatabaseField( ( ss.getString( 2 ) ) );
                if( field != null )
                {
                    field.setColumnLabel( ss.getString( 3 ) );
                }
            }
            }
            finally
            {
                stmnt.close();
            }

        }
        catch( Exception e )
        {
            // Any failure is swallowed, so labels stay as they were; it is logged only when debug
            // is on.
            if( BaseUtils.isDebugEnabled() )
                BaseUtils.logDebug( e );
        }

    }


}

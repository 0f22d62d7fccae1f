/*
 * SQL Server dialect of Database. It treats names ending in ";1" as already scanned and keeps that
 * suffix outside the inherited identifier quoting, and leaves bracketed words unquoted. Date, time
 * and timestamp expressions are built by converting each part to varchar, zero-padding it,
 * concatenating the text and converting that to datetime. Column labels are read from the
 * MS_Description extended properties, and unquoted string literals get an "N" prefix.
 */
package com.inet.report;

import com.inet.report.database.ColumnResultSet;
import com.inet.report.database.DatabaseUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL Server data source.
 *
 */
public class DatabaseSqlServer extends Database
{

    public DatabaseSqlServer()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean scanSourceType( TableSource table, ParameterList params, boolean forPrompting )
            throws SQLException, ReportException
    {
        // Besides the inherited check, a source whose name ends in ";1" counts as scanned.
        return super.scanSourceType( table, params, forPrompting ) || table.getSourceName().endsWith( ";1" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSqlIdentifier( Datasource source, String table, boolean forCreate )
    {
        if( table.endsWith( ";1" ) )
        {
            // The ";1" suffix is removed before the inherited identifier handling and appended
            // afterwards, so "dbo.proc;1" becomes the processed form of "dbo.proc" followed by
            // ";1".
            return super.getSqlIdentifier( source, table.substring( 0, table.length() - 2 ), forCreate ) + ";1";
        }
        else
        {
            return super.getSqlIdentifier( source, table, forCreate );
        }
    }
    
    @Override
    protected boolean needQuote( String word )
    {
    	// A word that already starts with a square bracket is treated as quoted.
    	if(word.startsWith( "[" )) {
    		return false;
    	}
    	return super.needQuote( word );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String expr ) throws ReportException
    {
        return "convert(varchar," + expr + ")";
    }

	/**
	 * {@inheritDoc}
	 */
	 @Override
	 public String convertToInt( String expr ) throws ReportException
	 {
		 return "convert(int,"+expr+")";
	 }

	 /**
	 * {@inheritDoc}
	 */
	 @Override
	 public String convertToTime( String expr ) throws ReportException
	 {
		 // Splits the expression with JDBC escape functions and rebuilds it through
		 // convertToTime(hour, minute, sec).
		 return convertToTime(
				 "{fn HOUR("+expr+")}",
				 "{fn MINUTE("+expr+")}",
				 "{fn SECOND("+expr+")}"
				);
	 }

	/**
	 * {@inheritDoc}
	 */
	 @Override
	 public String convertToDate( String expr ) throws ReportException
	 {
		 return convertToDate(
				 "{fn YEAR("+expr+")}",
				 "{fn MONTH("+expr+")}",
				 "{fn DAYOFMONTH("+expr+")}"
				);
	 }

	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public String convertToDate( String year, String month, String day ) throws ReportException
	 {
		 // Each part is turned into varchar and left-padded with zeros via right(), so year 5
		 // gives "0005" and month 3 gives "03"; the result is four year digits, then two month and
		 // two day digits, converted to datetime.
		 StringBuilder result = new StringBuilder( 400 );
		 result.append( "convert(datetime," );
		 result.append( " right( '0000' + convert(varchar," ).append( year ).append( "),4)" );
		 result.append( " + right( '00' + convert(varchar," ).append( month ).append( "), 2)" );
		 result.append( " + right( '00' + convert(varchar," ).append( day ).append( "), 2)" );
		 result.append( ")" );
		 return result.toString();
	 }

	 /**
	 * {@inheritDoc}
	 */
	 @Override
	 public String convertToTime( String hour, String minute, String sec ) throws ReportException
	 {
		// Builds "HH:MM:SS" with each part padded to two digits, for example hour 9, minute 5 and
		// second 0 give "09:05:00", then converts it with style 8.
		return "convert("
				+ "datetime,"
				+ " right( '00' + convert(varchar,"+hour+"),2)+ ':'"
				+ "+ right( '00' + convert(varchar,"+minute+"), 2) "
				+ "+':'"
				+ "+ right( '00' + convert(varchar,"+sec+"),2)"
				+",8)";
	}

    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String sec )
                                                                                                                      throws ReportException
    {
        // Builds "YYYY-MM-DD HH:MM:SS" with the same zero padding, four digits for the year and
        // two for every other part, then converts it with style 20.
        return "convert("
                + "datetime,"
                + " right( '0000' + convert(varchar," + year + "),4)" + " + '-'"
                + " + right( '00' + convert(varchar," + month + "), 2)"
                + " + '-'"
                + " +right( '00' + convert(varchar," + day + "),2)" + "+' '"
                + "+right( '00' + convert(varchar," + hour + "),2)+ ':'"
                + "+ right( '00' + convert(varchar," + minute + "), 2) "
                + "+':'"
                + "+ right( '00' + convert(varchar," + sec + "),2)"
                + ",20)";
    }

    /**
     *
     * This function loads the column labels from the description listed in the sql Server.
     *
     * @param table to load labels from
     */
    @Override
    protected void findColumnLabels( TableSource table )
    {
        try
        {
            try(
                final Connection conn = table.getDatasource().getConnection()
            )
            {

                // Labels are read only for sources of type 1; for others the connection is opened
                // and closed without a query.
                if( table.getType() == 1 )
                {
                    final String name;
                    final String tableName = table.getDatabaseIdentifier();
                    if( tableName.indexOf( '.' ) != -1 )
                    {
                        // Only the part after the last dot is kept, so "db.dbo.Orders" looks up
                        // "Orders"; single quotes in the name are doubled below so it stays inside
                        // the SQL literal.
                        name = tableName.substring( tableName.lastIndexOf( '.' ) + 1, tableName.length() );
                    }
                    else
                    {
                        name = tableName;
                    }
                    // Joins columns to their owning object and to the MS_Description properties
                    // whose smallid equals the column's colorder, giving column name, table name
                    // and description per row.
                    final ResultSet rs =
                            DatabaseUtils.executeQuery( conn.createStatement(),
                                                        "select syscolumns.name ,sysobjects.name , sysproperties.value"
                                                                + " from syscolumns, sysobjects,sysproperties "
                                                                + "where syscolumns.id = sysobjects.id "
                                                                + "and sysobjects.id=sysproperties.id "
                                                                + "and syscolumns.colorder=sysproperties.smallid "
                                                                + "and sysproperties.name = 'MS_Description' "
                                                                + "and sysobjects.name = '" + name.replace( "'", "''" )
                                                                + "'", null );

                    final ColumnResultSet cl = new ColumnResultSet( rs );
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
                    }
                    while( cl.next() )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( cl.getString( 1 ) + "\t\t" + cl.getString( 2 ) + "\t\t" + cl.getString( 3 ) );
                        }
                        // Rows naming a column the table source does not know are skipped.
                        final DatabaseField col = table.getDatabaseField( cl.getString( 1 ) );
                        if( col != null )
                        {
                            col.setColumnLabel( cl.getString( 3 ) );
                        }
                    }
                }
            }
        }
        catch( Exception e ) // NOSONAR
        {
            // Any exception leaves the labels unchanged and is only logged in debug mode.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "unable to fetch column labels: " + e );
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * sql server need a prefix "N" in statements when quoting unicode strings
     */
    @Override
    public String convertStringToSQLSyntax( String string, boolean quoteString )
    {
        // With quoteString true the inherited result is returned unchanged; otherwise it gets the
        // "N" prefix.
        if( quoteString == true )
        {
            return super.convertStringToSQLSyntax( string, quoteString );
        }
        else
        {
            return "N" + super.convertStringToSQLSyntax( string, false );

        }
    }

}

package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * This class is used for Databases that are Sql based. It makes the entire setup to access a sql based database and
 * adaptes often used methods to the database.<br>
 */
public class DatabaseSqlServer extends Database {
    /**
     * Tells if the DatabaseField is allowed as alias.
     * 
     * @param name the alias
     * @return true if the identifier is allowed as alias, otherwise false
     */
    final boolean isAliasAllowed( final String name ) {
        // is enclosed?
        if( name.startsWith( "[" ) ) { // NON-NLS
            // A name that starts with '[' is already bracket-enclosed. It is rejected as an alias
            // before the inherited checks run.
            return false;
        }
        return super.isAliasAllowed( name );
    }

    /**
     * This method returns the max len of the alias.
     * 
     * @return the max length of the alias
     */
    public int getMaxAliasNameLength() {
        return 128;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws ReportException
     */
    @Override
    public String convertToString( String s ) throws ReportException {
        // The value is wrapped in a varchar conversion for the server to evaluate.
        return new StringBuffer().append( "convert(varchar," ).append( s ).append( ")" ).toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @throws ReportException
     */
    @Override
    public String convertToInt( String s ) throws ReportException {
        return new StringBuffer().append( "convert(int," ).append( s ).append( ")" ).toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @throws ReportException
     */
    @Override
    public String convertToTime( String getTime ) throws ReportException {
        // The time value is split into ODBC escape calls and passed to the three-part
        // convertToTime. For example, t becomes {fn HOUR(t)}, {fn MINUTE(t)} and {fn SECOND(t)}.
        return convertToTime( new StringBuffer().append( "{fn HOUR(" ).append( getTime ).append( ")}" ).toString(),                //
                                              new StringBuffer().append( "{fn MINUTE(" ).append( getTime ).append( ")}" ).toString(),               //
                                              new StringBuffer().append( "{fn SECOND(" ).append( getTime ).append( ")}" ).toString() );
    }

    /**
     * {@inheritDoc}
     * 
     * @throws ReportException
     */
    @Override
    public String convertToDate( String getDate ) throws ReportException {
        // The date value is split the same way into YEAR, MONTH and DAYOFMONTH escape calls.
        return convertToDate( new StringBuffer().append( "{fn YEAR(" ).append( getDate ).append( ")}" ).toString(),                //
                                              new StringBuffer().append( "{fn MONTH(" ).append( getDate ).append( ")}" ).toString(),               //
                                              new StringBuffer().append( "{fn DAYOFMONTH(" ).append( getDate ).append( ")}" ).toString() );
    }

    /**
     * load comments to columns
     * 
     * @param table The TableSource with columns
     */
    final void loadColumnComments( TableSource table ) {
        String sql;
        try {
            final Connection con = table.getDatasource().getConnection();

            // load comment from database
            String source = table.getDatabaseIdentifier();
            // Only the last dot-separated part is compared with sysobjects.name. For example,
            // db.dbo.Orders becomes Orders.
            if( source.indexOf( (int)'.' ) != -1 ) {
                source = source.substring( source.lastIndexOf( (int)'.' ) + 1, source.length() );
            }

            // The query reads MS_Description properties and pairs them with columns by position,
            // using colorder = smallid.
            sql = new StringBuffer()
                    .append( "select " ) //
                    .append( "syscolumns.name " )
                    .append( ",sysobjects.name " )
                    .append( ", sysproperties.value " )
                    .append( "from " )
                    .append( "syscolumns, sysobjects,sysproperties " )
                    .append( "where syscolumns.id = sysobjects.id " ) //
                    .append( "and sysobjects.id=sysproperties.id " )
                    .append( "and syscolumns.colorder=sysproperties.smallid " )
                    .append( "and sysproperties.name = 'MS_Description' " )
                    .append( "and sysobjects.name = ?" )
                    .toString();
            final PreparedStatement stmtColum = con.prepareStatement( sql );
            // The table name is bound as a statement parameter rather than inserted into the SQL
            // text.
            stmtColum.setString( 1, source );
            final ResultSet rs = stmtColum.executeQuery();
            ResultSet cached = new DatabaseMetaDataFactory.SimpleResultSet( rs );
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( (Object)"search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }
            while( cached.next() ) {
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( (Object)new StringBuffer().append( cached.getString( 1 ) ).append( "\t\t" ).append( cached.getString( 2 ) ).append( "\t\t" ).append( cached.getString( 3 ) ).toString() );
                }
                // Rows are matched to fields by column name. Names with no matching field are
                // ignored.
                DatabaseField column = table.getDatabaseField( cached.getString( 1 ) );
                if( column != null ) {
                    column.setColumnLabel( cached.getString( 3 ) );
                }
            }
        } catch( Exception e ) {
            // Every failure, including connection and query errors, is swallowed here. Labels stay
            // as they were, and the error is logged only at detail level.
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( (Object)e );
            }
        }
    }

    /**
     * This method returns an SQL-conform string representation of the input string. <br>
     * For example<br>
     * <code>He says: "Don't I'm saying: Don't..." --> "He says: ""Don't", + chr(39) + "I'm say...." '</code>.<br>
     * If the data base does not support this method this method will be overwritten.
     * 
     * @param value the input string
     * @param plain if <code>true</code> no special characters are allowed, if <code>false</code> some special
     *                  characters like \f (0xC) and \n will be masked
     * @return the SQL-conform string representation
     */
    public String convertStringToSQLSyntax( final String value, final boolean plain ) {
        if( !plain ) {
            // Non-plain strings get an N prefix, which makes the literal a national (Unicode)
            // string. If super returns 'abc', this method returns N'abc'.
            return new StringBuffer().append( "N" ).append( super.convertStringToSQLSyntax( value, plain ) ).toString();
        }
        return super.convertStringToSQLSyntax( value, plain );
    }
}

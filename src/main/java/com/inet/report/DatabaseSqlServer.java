/*
 * Adapts the generic Database behaviour to SQL Server. Identifiers ending in ";1" have that suffix
 * split off before the base class builds them and put back afterwards. Identifiers that already
 * start with "[" are not quoted again. Type conversions are emitted as convert(...) calls or JDBC
 * escape functions. Column labels are read from the system tables by bare table name and applied
 * to the table source's fields. String literals get an N prefix except when escaping for the free
 * syntax.
 */
package com.inet.report;

import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wrapper for the MS SQL server database.
 *
 */
public class DatabaseSqlServer extends Database {

    private static final long serialVersionUID = 3970039286603832285L;

    @Override
    protected boolean scanSourceType( TableSource tableSource, Database.ParameterList parameter, boolean allInformation ) throws SQLException, ReportException {
        // Besides the base check, this also returns true for a source whose metadata search
        // identifier ends in ";1".
        return super.scanSourceType( tableSource, parameter, allInformation ) || 
               tableSource.getDatabaseIdentifierForMetaDataSearch().endsWith( ";1" );
    }

    @Override
    protected String getSqlIdentifier( DatabaseTables tables, String identifier, boolean wholeStatement ) {
        // The trailing ";1" is cut off before the base class builds the identifier and appended
        // afterwards, so it stays outside any quoting; "myproc;1" passes "myproc" to the base
        // class.
        if( identifier.endsWith( ";1" ) ) {
            return super.getSqlIdentifier( tables, identifier.substring( 0, identifier.length() - 2 ), wholeStatement ) +";1"; 
        } else {
            return super.getSqlIdentifier( tables, identifier, wholeStatement );
        }
        
    }
    
    @Override
    protected boolean needQuote( String dbIdentifier ) {
        
        // the identifier was already set-up as quoted identifier.
        if( dbIdentifier.startsWith( "[" ) ) {
            return false;
        }
        
        return super.needQuote( dbIdentifier );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String field ) throws ReportException {
        return "convert(varchar,"+field+")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToInt( String field ) throws ReportException {
        return "convert(int,"+field+")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String field ) throws ReportException {
        return convertToTime( "{fn HOUR("+field+")}", "{fn MINUTE("+field+")}", "{fn SECOND("+field+")}" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String field ) throws ReportException {
        return convertToDate( "{fn YEAR("+field+")}", "{fn MONTH("+field+")}", "{fn DAYOFMONTH("+field+")}" );
    }    

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void findColumnLabels( TableSource table ) {
        // Any failure while reading the labels is only logged in debug mode, and the fields keep
        // the labels they already had.
        try {
            // only plain tables (type 1) have column labels
            if( table.getType() != 1 ) {
                return;
            }
            Connection connection = table.getDatasource().getConnection();
            // get the search string
            String sTableName = table.getDatabaseIdentifier();
            // The query matches only the bare object name, so everything up to the last dot is
            // dropped: "dbo.Orders" becomes "Orders".
            if( sTableName.indexOf( '.' ) != -1 ) {
                sTableName = sTableName.substring( sTableName.lastIndexOf( '.' ) + 1, sTableName.length() );
            }
            // escape single quotes for the SQL string literal
            sTableName = sTableName.replace( "'", "''" );

            // build the statement string
            String query = "select syscolumns.name ,sysobjects.name , sysproperties.value "
                +"from syscolumns, sysobjects,sysproperties "
                +"where syscolumns.id = sysobjects.id "
                +"and sysobjects.id=sysproperties.id "
                +"and syscolumns.colorder=sysproperties.smallid "
                +"and sysproperties.name = 'MS_Description' "
                +"and sysobjects.name = '"+sTableName+"'";

            ResultSet rs = DatabaseUtils.executeQuery( connection.createStatement(), query, null );
            rs = new SimpleResultSet( rs );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }
            // Each row holds column name, table name and the MS_Description text; columns are
            // paired with descriptions by matching column order to the property's smallid.
            while( rs.next() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( rs.getString( 1 ) + "\t\t" + rs.getString( 2 ) + "\t\t" + rs.getString( 3 ) );
                }
                
                // set the table columns
                DatabaseField column = table.getDatabaseField( rs.getString( 1 ) );
                // Names that the table source does not know yield null and are skipped.
                if( column != null ) {
                    column.setColumnLabel( rs.getString( 3 ) );
                }
            }
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "unable to fetch column labels: " + e );
            }
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertStringToSQLSyntax( String value, boolean escapeForFreeCrystalSyntax ) {
        // Outside the free syntax, the literal built by the base class gets a leading N, which SQL
        // Server reads as a national character string.
        if( !escapeForFreeCrystalSyntax ) {
            return "N"+super.convertStringToSQLSyntax( value, escapeForFreeCrystalSyntax );
        }
        return super.convertStringToSQLSyntax( value, escapeForFreeCrystalSyntax );
    }

}

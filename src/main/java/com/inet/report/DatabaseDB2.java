package com.inet.report;

import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The Database class contains all database dependent functions and identifiers for different Database versions.
 *
 */
public class DatabaseDB2 extends Database {

    private static final long serialVersionUID = 4963635231294598340L;

    /**
     * The DB's add operator called 'concat'.
     */
    @Override
    public String getAddOp() {
        // The spaces on both sides keep the operands from merging with the keyword.
        return " concat ";
    }

    /**
     * Generate a formula for concatenating the two given Strings.<br>
     * 
     * @param object1 the first formula part to concat
     * @param object2 the second formula part to concat
     * @return a formula for concatenating the two given Strings
     */
    @Override
    public String sqlConcat( Object object1, Object object2 ) {
        // The DB2 concat form is used only when at least one operand is a String. Other operand
        // types keep the inherited behaviour.
        if( object1 instanceof String || object2 instanceof String ) {
            return object1 + " concat " + object2;
        } else {
            return super.sqlConcat( object1, object2 );
        }
    }

    /**
     * Creates a String conversion of the given field.
     *
     * @param string the field to convert
     * @return the conversion of the given field
     */
    @Override
    public String convertToString( String string ) {
        return "char(" + string + ")";
    }

    /**
     * Creates an integer conversion of the given field.
     *
     * @param string the field to convert
     * @return the conversion of the given field
     */
    @Override
    public String convertToInt( String string ) {
        return "int( " + string + ")";
    }

    /**
     * Creates a double conversion of the given field.
     *
     * @param string the field to convert
     * @return the conversion of the given field
     */
    @Override
    public String convertToDouble( String string ) {
        return "double( " + string + ")";
    }

    /**
     * Generate a formula for converting the given String to <code>DateValue</code> (DB2 version).
     *
     * @param dateString the formula part that should be converted
     * @return the formula for converting the given String to the <code>DateValue</code> type.
     * @throws ReportException can not create statement for conversion
     */
    @Override
    public String convertToDate( String dateString ) throws ReportException {
        return "date( " + dateString + " )";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String string, String optionString1, String optionString2 ) throws ReportException {
        // This variant with format options is not supported and always throws error code 150.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String string, String optionString1, String optionString2 ) throws ReportException {
        // This variant with format options is not supported and always throws error code 150.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String string ) throws ReportException {
        // Time conversion is not supported here and always throws error code 150.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * Create a conversion to timestamp.
     *
     * @param year year expression
     * @param month month expression
     * @param day day expression
     * @param hours hours expression
     * @param minutes minutes expression
     * @param seconds seconds expression
     * @return the timestamp expression in data format
     */
    @Override
    public String convertToTimeStamp( final String year, String month, String day, String hours, String minutes, String seconds ) {
        // YYYY-MM-DD-HH.MM.SS.mmmmmm
        return new StringBuilder( "timestamp(" ).append( "char(" ).append( year ).append( ") concat '-' concat " ).append( "char(" ).append( month )
            .append( ") concat '-' concat " ).append( "char(" ).append( day ).append( ") concat '-' concat " ).append( "char(" ).append( hours )
            .append( ") concat '.' concat " ).append( "char(" ).append( minutes ).append( ") concat '.' concat " )
            .append( "char(" ).append( seconds ).append( ")" ).append( ")" ).toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        // Aliases may have up to 128 characters.
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void findColumnLabels( TableSource source ) {
        // Every exception is swallowed and only logged in debug mode. Labels that were not set
        // keep their previous value.
        try {

            // only table sources of type 1 are scanned
            if( source.getType() != 1 ) {
                return;
            }

            Connection con = source.getDatasource().getConnection();

            String tabname = source.getDatabaseIdentifier();
            String schema = "";
            // The text before the first dot is taken as schema and the text after the last dot as
            // table. For example, "A.B.C" gives schema "A" and table "C".
            if( tabname.indexOf( '.' ) != -1 ) {
                schema = tabname.substring( 0, tabname.indexOf( '.' ) );
                tabname = tabname.substring( tabname.lastIndexOf( '.' ) + 1, tabname.length() );
            }
            // An identifier without a schema falls back to the user name of the data source.
            if( schema.length() == 0 ) {
                schema = source.getDatasource().getUsername();
            }

            // Single quotes are doubled for the SQL literal, so O'Neil becomes O''Neil. The query
            // filters on TABNAME and, when a schema is known, on TABSCHEMA.
            String sql = "SELECT TABNAME,COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE TABNAME =  '" + tabname.replace( "'", "''" )
                + "'";
            boolean hasSchema = schema != null && schema.length() > 0;
            if( hasSchema ) {
                sql += " AND UPPER(TABSCHEMA) = UPPER(?)";
            }
            PreparedStatement st = con.prepareStatement( sql );
            try {
            if( hasSchema ) {
                st.setString( 1, schema );
            }
            // A non-null last argument runs the prepared statement with its bound schema.
            ResultSet rs = DatabaseUtils.executeQuery( st, sql, st );
            
            ResultSet r = new SimpleResultSet( rs );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS" );
            }
            while( r.next() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( r.getString( 1 ) + "\t\t" + r.getString( 2 ) + "\t\t" + r.getString( 3 ) );
                }
                // Column 2 is COLNAME. Columns that are not known to the table source are ignored.
                // A null REMARKS value becomes "" in setColumnLabel.
                DatabaseField field = source.getDatabaseField( r.getString( 2 ) );
                
                if( field != null ) {
                    field.setColumnLabel( r.getString( 3 ) );
                }
            }
            } finally {
                st.close();
            }
        } catch( Exception e ) {
    
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String toSQL92( String functionName, Field actual ) throws ReportException {
        // DAYOFMONTH is renamed to DAY before the generic SQL-92 translation.
        if( "DAYOFMONTH".equals( functionName ) ) {
            functionName = "DAY";
        }
        return super.toSQL92( functionName, actual );
    }
}

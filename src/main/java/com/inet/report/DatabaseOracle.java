package com.inet.report;

import java.sql.Types;
import java.util.Locale;

/**
 * The database dependent behaviour for Oracle: unquoted names are stored in upper case, strings are concatenated with
 * <code>||</code>, dates and times are built with <code>to_date</code>, aliases have at most 30 characters and
 * stored procedures return their rows in a cursor parameter (type -10).
 */
public class DatabaseOracle extends Database {

    private static final long serialVersionUID = 1L;

    /**
     * The type of a column of type TIMESTAMP WITH TIME ZONE, which java.sql.Types doesn't define.
     */
    public static final int TYPE_TIMESTAMP_WITH_TIME_ZONE = -101;

    /**
     * The type of a column of type TIMESTAMP WITH LOCAL TIME ZONE, which java.sql.Types doesn't define.
     */
    public static final int TYPE_TIMESTAMP_WITH_LOCAL_TIME_ZONE = -102;

    /**
     * The SQL type of an Oracle cursor.
     */
    private static final int TYPE_CURSOR = -10;

    /**
     * Unless lower case names are quoted, names are changed to upper case before they are quoted, as Oracle stores
     * unquoted names.
     */
    @Override
    protected String getSqlIdentifier( DatabaseTables tables, String dbIdentifier, boolean wholeStatement ) {
        if( getConfiguration().isUseQuoteLowerCase() ) {
            return super.getSqlIdentifier( tables, dbIdentifier, wholeStatement );
        }
        return super.getSqlIdentifier( tables, toUpperIdentifier( dbIdentifier ), wholeStatement );
    }

    /**
     * Splits a table name into catalog, schema and table; the parts are in upper case unless lower case names are
     * quoted, so that the names match those of the database meta data.
     */
    @Override
    protected String[] parseSourceName( String name ) {
        String[] parts = super.parseSourceName( name );
        if( !getConfiguration().isUseQuoteLowerCase() ) {
            for( int i = 0; i < parts.length; i++ ) {
                parts[i] = toUpperIdentifier( parts[i] );
            }
        }
        return parts;
    }

    /**
     * Oracle concatenates strings with the operator <code>||</code>.
     */
    @Override
    public String getAddOp() {
        return "||";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sqlConcat( Object value1, Object value2 ) {
        if( !( value1 instanceof String ) && !( value2 instanceof String ) ) {
            return super.sqlConcat( value1, value2 );
        }
        return "" + value1 + "||" + value2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        return 30;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String value ) throws ReportException {
        return "to_char(" + value + ")";
    }

    /**
     * A date from a single value can't be converted on the database.
     */
    @Override
    public String convertToDate( String value ) throws ReportException {
        throw new ReportException( "Not Executable on Database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String year, String month, String day ) throws ReportException {
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + ",'YYYY/mm/dd')";
    }

    /**
     * The time is set on the day 1970-01-01.
     */
    @Override
    public String convertToTime( String value ) throws ReportException {
        return "to_date('1970-01-01 '||" + value + ",'yyyy-mm-dd HH24/MI/SS')";
    }

    /**
     * The time is set on the day 1970-01-01.
     */
    @Override
    public String convertToTime( String hour, String minute, String second ) throws ReportException {
        return "to_date('1970-01-01 '||" + hour + "||'/'||" + minute + "||'/'||" + second + ",'yyyy-mm-dd HH24/MI/SS')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String second ) throws ReportException {
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hour + "||'/'||" + minute + "||'/'||" + second
            + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertModOperation( String value1, String value2 ) throws ReportException {
        return "mod(" + value1 + "," + value2 + ")";
    }

    /**
     * Oracle returns the rows of a stored procedure in a cursor (-10); some drivers report it as OTHER.
     */
    @Override
    protected boolean isCursor( int dataType ) {
        return dataType == TYPE_CURSOR || dataType == Types.OTHER;
    }

    /**
     * Oracle has no column comments that the driver returns as labels.
     */
    @Override
    protected void findColumnLabels( TableSource ts ) {
        // no column labels
    }

    /**
     * Changes a name to upper case like Oracle does with unquoted names. A sharp s stays as it is and doesn't become
     * "SS".
     *
     * @param name the name, can be null
     * @return the name in upper case
     */
    private static String toUpperIdentifier( String name ) {
        if( name == null ) {
            return null;
        }
        if( name.indexOf( '=' ) < 0 ) {
            // protect the sharp s by a placeholder while converting
            return name.replace( '\u00df', '=' ).toUpperCase( Locale.US ).replace( '=', '\u00df' );
        }
        return name.toUpperCase( Locale.US );
    }
}

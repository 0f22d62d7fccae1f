/*
 * Adapts SQL generation to PostgreSQL. The constructor sets the AS alias token. In dotted
 * identifiers, every part after the first is wrapped in the configured quote. String concatenation
 * and date, time and timestamp construction use the || operator with to_date, cast and
 * to_timestamp. Conversions to int and double are refused with a ReportException.
 */
package com.inet.report;

/**
 * Postgres specific database interface
 * 
 */

public class DatabasePostgreSql extends Database
{

    private static final long serialVersionUID = -7321909556334306435L;

    /**
     * PostgreSql specific initialisise
     * 
     */
    public DatabasePostgreSql()
    {
        getConfiguration().setAliasToken( "AS", false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlIdentifier_Alias( DatabaseTables tables, String name )
    {
        // A missing, empty or single-space quote string leaves the name unchanged.
        String quote = getConfiguration().getIdentifierQuoteString();
        if( quote == null || quote.length() == 0 || quote.equals( " " ) )
        {
            return name;
        }
        int nameLength = name.length();
        StringBuilder buffer = new StringBuilder( nameLength * 2 );
        int p = 0;
        int c = 0;
        boolean isFirst = true;
        // Each dot ends a part; the first part stays unquoted and every later part is wrapped in
        // the quote string. With a double quote, a.b.c becomes a."b"."c" and a plain x stays x. A
        // double dot is copied unchanged, so a..b becomes a.."b".
        do
        {
            c = name.indexOf( '.', p );
            if( !isFirst )
            {
                buffer.append( quote );
            }
            if( c != -1 )
            {
                buffer.append( name.substring( p, c ) );
                if( isFirst )
                {
                    isFirst = false;
                }
                else
                {
                    buffer.append( quote );
                }
                if( nameLength > c + 1 && name.charAt( c + 1 ) == '.' )
                { // keep a double dot as it is
                    buffer.append( ".." );
                    // Stepping past the second dot keeps the next search from treating it as the
                    // end of an empty part.
                    c++;
                }
                else
                {
                    buffer.append( '.' );
                }
            }
            else
            {
                buffer.append( name.substring( p ) );
                if( !isFirst )
                {
                    buffer.append( quote );
                }
            }
            p = c + 1;
        }
        while( c != -1 );
        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 200;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAddOp()
    {
        return "||";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String sqlConcat( Object left, Object right )
    {
        // The base class decides only when neither operand is a String; otherwise both are joined
        // with ||, so "a" and 5 give a||5.
        if( !( left instanceof String ) && !( right instanceof String ) )
        {
            return super.sqlConcat( left, right );
        }
        return left + "||" + right;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDate( String year, String month, String day )
    {
        // Joins the three parts with slashes and parses the result with the YYYY/mm/dd pattern: y,
        // m and d give to_date(y||'/'||m||'/'||d,'YYYY/mm/dd').
        return "to_date(" + year + "||'/'||" + month + "||'/'||" + day + ",'YYYY/mm/dd')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTime( String hour, String minute, String second )
    {
        return "cast(" + hour + "||':'||" + minute + "||':'||" + second + " as time)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String second )
    {
        // The time parts are also joined with slashes to match the HH24/MI/SS part of the pattern,
        // and a space separates the date from the time.
        return "to_timestamp(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hour + "||'/'||"
            + minute + "||'/'||" + second + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToString( String value ) throws ReportException
    {
        return "convert(" + value + " using iso_8859_1_to_utf_8)"; //  encoding conversions
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToInt( String value ) throws ReportException
    {
        // Integer conversion is never generated for this database; every call ends in a
        // ReportException, as does the double conversion below.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToDouble( String value ) throws ReportException
    {
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToBoolean( boolean b )
    {
        return b ? "true" : "false";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToBoolean( String column, boolean value )
    {
        return ( value ? "NOT (" + column + ")" : column );
    }
}

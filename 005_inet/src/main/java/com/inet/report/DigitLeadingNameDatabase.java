package com.inet.report;

/**
 * Database that treats names with a leading digit as invalid.
 */
public class DigitLeadingNameDatabase extends Database
{

    /**
     * Creates a new instance of the database class.
     */
    public DigitLeadingNameDatabase()
    {
        super();
        // Aliases are written with the keyword "AS" rather than the default token, a single space.
        getConfiguration().setAliasToken( "AS", false );
    }

    /**
     * Names with a leading digit count as invalid for this database.
     *
     * @param identifier name to test
     * @return <code>true</code> if name contains invalid chars
     */
    @Override
    protected boolean containsInvalidChars( String identifier )
    {
        // Throws for an empty identifier, because charAt(0) has no character to read.
        switch( identifier.charAt( 0 ) )
        {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
            default:
                // Names that do not start with a digit go through the usual base check.
                return super.containsInvalidChars( identifier );
        }
    }

    /**
     * Splits a dotted value into table and column
     *
     * @param name name to split into parts
     * @return array of strings like {null/table,column/column}
     */
    @Override
    protected String[] splitName( String name )
    {
        String[] retVal = super.splitName( name );
        // The second part is always cleared, whatever the superclass returned there.
        retVal[1] = null;
        return retVal;
    }

    /**
     * @see com.inet.report.Database#formatIdentifier(com.inet.report.Datasource, java.lang.String, boolean)
     */
    @Override
    protected String formatIdentifier( Datasource datasource, String name, boolean onlyTablenames )
    {
        // Only the last segment after the final dot is formatted; for example, for "a.b.c" the
        // prefix "a.b." is kept as it is and only "c" is passed on.
        int pos = name.lastIndexOf( '.' );
        if( pos < 0 )
        {
            return super.formatIdentifier( datasource, name, onlyTablenames );
        }
        return name.substring( 0, pos + 1 ) + super.formatIdentifier( datasource, name.substring( pos + 1 ), onlyTablenames );
    }

    /**
     * @see com.inet.report.Database#convertToString(java.lang.String)
     */
    @Override
    public String convertToString( String param )
    {
        return "Cstr(" + param + ")";
    }

    /**
     * @see com.inet.report.Database#convertToInt(java.lang.String)
     */
    @Override
    public String convertToInt( String param )
    {
        return "int( " + param + ")";
    }

    /**
     * @see com.inet.report.Database#convertToDouble(java.lang.String)
     */
    @Override
    public String convertToDouble( String param )
    {
        return "Cdbl( " + param + ")";
    }

    /**
     * @see com.inet.report.Database#convertToDate(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public String convertToDate( String year, String month, String day )
    {
        return "Cvdate(Cstr(" + year + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + day + "))";
    }

    /**
     * @see com.inet.report.Database#convertToTime(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public String convertToTime( String hour, String min, String sec )
    {
        return "Cvdate(Cstr(" + hour + ")+':'+Cstr(" + min + ")+':'+Cstr(" + sec + "))";
    }

    /**
     * @see com.inet.report.Database#convertToTime(java.lang.String)
     */
    @Override
    public String convertToTime( String param ) throws ReportException
    {
        // This single-argument time conversion is not supported and always throws error 150.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * @see com.inet.report.Database#convertToTimeStamp(java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String second )
    {
        // This builds a "year/month/day hour:min:sec" string and converts it with Cvdate.
        return "Cvdate(Cstr(" + year + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + day + ")+ ' ' + "
            + "Cstr(" + hour + ")+':'+Cstr(" + minute + ")+':'+Cstr(" + second + "))";
    }

    /**
     * Getter for the maximal length of the alias name (calculated fields,
     * summaries etc.)
     *
     * @return maximal length of the name
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 256;
    }
}

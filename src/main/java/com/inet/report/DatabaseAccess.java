package com.inet.report;

/**
 * A database implementations for the data base MS Access.
 */
public class DatabaseAccess extends Database {

    private static final long serialVersionUID = -6517417630171039429L;

    /**
     * Default constructor
     */
    public DatabaseAccess() {
        // Registers "AS" as the alias token with the flag false.
        getConfiguration().setAliasToken( "AS", false );
    }

    @Override
    protected boolean needQuote( String name ) {
        // Names beginning with a digit are always quoted. An empty name throws
        // StringIndexOutOfBoundsException here.
        switch( name.charAt( 0 ) ) {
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
                // nothing to do
        }
        return super.needQuote( name );
    }

    @Override
    protected String[] parseSourceName( String name ) {
        String s[] = super.parseSourceName( name );
        // The second part of the parsed source name is always dropped, so the result never carries
        // it.
        s[1] = null;
        return s;
    }

    /**
     * read a value of type string
     *
     * @return the method return "<b>Cstr</b>(<i>value</i>)"
     * @see Database#convertToString(java.lang.String)
     */
    @Override
    public String convertToString( String value ) {
        return "Cstr(" + value + ")";
    }

    /**
     * read a value of type int
     *
     * @see com.inet.report.Database#convertToInt(java.lang.String)
     */
    @Override
    public String convertToInt( String value ) {
        return "int( " + value + ")";
    }

    /**
     * read a value of type double
     *
     * @see Database#convertToDouble(java.lang.String)
     */
    @Override
    public String convertToDouble( String value ) {
        return "Cdbl( " + value + ")";
    }

    /**
     * convert the 3 parameters into one date format
     *
     * @see Database#convertToDate(java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    @Override
    public String convertToDate( String year, String month, String day ) {
        // Builds a year/month/day string and converts it with Cvdate. For example 2000, 1, 2 gives
        // the text "2000/1/2".
        return "Cvdate(Cstr(" + year + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + day + "))";
    }

    /**
     * convert the 3 parameters into one time format
     *
     * @see Database#convertToTime(java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    @Override
    public String convertToTime( String hour, String minute, String second ) {
        // Builds an hour:minute:second string and converts it with Cvdate.
        return "Cvdate(Cstr(" + hour + ")+':'+Cstr(" + minute + ")+':'+Cstr(" + second + "))";
    }

    @Override
    public String convertToTime( String value ) throws ReportException {
        // Converting a single value to time is not supported and always throws with code 150.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * convert the 6 parameters into one date format
     *
     * @see Database#convertToTimeStamp(java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String second ) {
        // Date and time are joined by one space before the Cvdate conversion.
        return "Cvdate(Cstr(" + year + ")+'/'+Cstr(" + month + ")+'/'+Cstr(" + day + ")+ ' ' + Cstr(" + hour
            + ")+':'+Cstr(" + minute + ")+':'+Cstr(" + second + "))";
    }

    @Override
    public int getMaxAliasNameLength() {
        // Alias names may be up to 256 characters.
        return 256;
    }
}

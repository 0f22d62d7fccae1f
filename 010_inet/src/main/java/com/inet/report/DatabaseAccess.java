package com.inet.report;

/**
 * MS-Access SQL special implementation.
 */
public class DatabaseAccess extends Database
{
    /**
     * Creates the database and sets the alias token.
     */
    public DatabaseAccess()
    {
        super();
        // Sets "AS" as the alias token right after the base setup.
        getConfiguration().setAliasToken( "AS", false );
    }

    /**
     * Identifiers starting with a digit always need quoting.
     * @param name the name
     * @return true if quoting needed
     */
    @Override
    protected boolean needQuote(String name)
    {
        // The name must be non-empty, because charAt(0) throws on an empty string. A leading digit
        // forces quoting; every other case uses the base rule.
        switch (name.charAt(0))
        {
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                return true;
            default:
                return super.needQuote(name);
        }
    }

    /**
     * Parses the source name and drops its second part.
     */
    @Override
    protected String[] parseSourceName(String sources)
    {
        String[] result = super.parseSourceName(sources);
        // The second entry is always cleared, so callers never see a value there for this
        // database. This assumes the base result has at least two entries.
        result[1] = null;
        return result;
    }

    /**
     * prepare qualified identifiers, only the part after the last dot is processed.
     * @param name the name
     * @return the identifiers
     */
    @Override
    protected String getSqlIdentifier( Datasource ds, String name, boolean forceQuote )
    {
        // Only the part after the last dot goes through quoting. For example, "a.b.c" keeps "a.b."
        // unchanged and passes only "c" to the base method.
        int i = name.lastIndexOf( '.' );
        if(i < 0)
        {
            return super.getSqlIdentifier( ds, name, forceQuote );
        }
        i++;
        return name.substring(0, i) + super.getSqlIdentifier( ds, name.substring(i), forceQuote );
    }

    /**
     * converts the value to string
     * @return The query string.
     */
    @Override
    public String convertToString(String value)
    {
        return "Cstr("+value+")";
    }

    /**
     *  Convert the value to a int.
     * @param value The value
     * @return The SQL-SNIPPED.
     */
    @Override
    public String convertToInt(String value)
    {
        return "int( "+value+")";
    }

    /**
     *  Convert the value to a double.
     * @param value The value
     * @return The SQL-SNIPPED.
     */
    @Override
    public String convertToDouble(String value)
    {
        return "Cdbl( "+value+")";
    }

    /**
     *  Convert to date.
     * @param year The year.
     * @param month The month.
     * @param day The day.
     * @return The sql-snipped
     */
    @Override
    public String convertToDate(String year, String month, String day)
    {
        // Each argument is inserted as an SQL expression, not quoted. For example, y, m and d give
        // Cvdate(Cstr(y)+'/'+Cstr(m)+'/'+Cstr(d)).
        return "Cvdate(Cstr("+year+")+'/'+Cstr("+month+")+'/'+Cstr("+day+"))";
    }

    /**
     *  Convert to time.
     * @param hour The hour.
     * @param minute The minute.
     * @param second The second.
     * @return The sql-snipped
     */
    @Override
    public String convertToTime(String hour, String minute, String second)
    {
        return "Cvdate(Cstr("+hour+")+':'+Cstr("+minute+")+':'+Cstr("+second+"))";
    }

    /**
     * Converting time to time is not supported on this database.
     */
    @Override
    public String convertToTime(String time) throws ReportException
    {
        // Always throws error code 150; only the three-part overload builds a time.
        throw new ReportException("Not Executable on Database.",150);
    }

    /**
     *  Convert to Timestamp.
     * @param year The year.
     * @param month The month.
     * @param day The day.
     * @param hour The hour.
     * @param minute The minute.
     * @param second The second.
     * @return The sql-snipped
     */
    @Override
    public String convertToTimeStamp(String year, String month, String day, String hour, String minute, String second)
    {
        return "Cvdate(Cstr("+year+")+'/'+Cstr("+month+")+'/'+Cstr("+day+")+ ' ' + Cstr("+hour+")+':'+Cstr("+minute+")+':'+Cstr("+second+"))";
    }

    /**
     * Returns maximum allowed length of alias.
     *
     * @return alias length
     */
    @Override
    public int getMaxAliasNameLength()
    {
        // Aliases may be up to 256 characters.
        return 256;
    }
}

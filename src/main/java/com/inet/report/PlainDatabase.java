package com.inet.report;

/**
 * Database without SQL92 syntax that escapes all names.
 */
public class PlainDatabase extends Database
{
    /**
     * Creates a new instance of the database class.
     */
    public PlainDatabase()
    {
        // Passes false as the override flag, so a later call with override set can still change
        // these values.
        getConfiguration().setUseSQL92syntax( false, false, false );
        getConfiguration().setUseEscapeEverything( true, false );
    }
}

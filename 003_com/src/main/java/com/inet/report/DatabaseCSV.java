package com.inet.report;

/**
 * This class is part of the implementation of the Report Engine and does not need direct use.
 *
 */
public class DatabaseCSV extends Database
{

    private static final long serialVersionUID = -2734271298826164520L;

    /**
     * Creates a Datasource for CSV Files.
     */
    public DatabaseCSV()
    {
        // Neither value is set by the user, so a user setting made later still overrides them.
        configuration.setUseSQL92syntax( false, false, false );
        configuration.setUseEscapeEverything( true, false );
    }
}

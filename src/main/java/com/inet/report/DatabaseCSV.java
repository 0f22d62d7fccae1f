package com.inet.report;

/**
 * <p>
 * DatabaseCSV is the database driver for simple CSV files.
 * </p>
 */
public class DatabaseCSV extends Database {

    private static final long serialVersionUID = -2734271298826164520L;

    /**
     * Create a Database instance for the CSV database driver.
     * <p>
     */
    public DatabaseCSV() {
        // These values are not marked as set by the user, so a later user setting still replaces
        // them.
        getConfiguration().setUseSQL92syntax( false, false, false );
        getConfiguration().setUseEscapeEverything( true, false );
    }

    /**
     * The CSV driver takes no quoted column after an alias (<code>S."day"</code>), so keywords stay unquoted; only
     * escape everything quotes, the alias too.
     */
    @Override
    protected boolean needQuote( String name ) {
        return getConfiguration().isUseEscapeEverything() && super.needQuote( name );
    }

}

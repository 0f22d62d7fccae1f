package com.inet.report;

/**
 * Database with a maximum alias name length of 32.
 */
public class ShortAliasDatabase2 extends Database {

    /**
     * Creates a Database clause generator without connection.
     */
    public ShortAliasDatabase2() {
        super();
        // Both quote options are turned off for this generator.
        getConfiguration().setQuoteOptions(false, false);
    }

    @Override
    public int getMaxAliasNameLength() {
        return 32;
    }
}

package com.inet.report;

/**
 * Database with a maximum alias name length of 256.
 */
public class LongAliasDatabase extends Database {

    @Override
    public int getMaxAliasNameLength() {
        // Alias names may be up to 256 characters long.
        return 256;
    }
}

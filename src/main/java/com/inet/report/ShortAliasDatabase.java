package com.inet.report;

/**
 * Context to support some databases which allow not so long identifiers.
 * 
 */
public class ShortAliasDatabase extends Database {

    @Override
    public int getMaxAliasNameLength() {
        // Aliases are limited to 32 characters.
        return 32;
    }

}

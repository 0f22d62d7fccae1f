package com.inet.lib.util;

import com.inet.annotations.InternalApi;

/**
 * Reusable functions for SQL statements
 */
@InternalApi
public class SqlFunctions {

    /**
     * Check if the sql contains potentially destructive/harmful commands that should
     * not be used/executed by unintended/unknown/strangers.
     *
     * @param sql the sql string
     * @return true if the sql can potentially be destructive/harmful
     */
    public static boolean isRedFlagSQL( String sql )
    {
        // A null sql throws. Empty or blank sql fails every keyword check and counts as a red
        // flag.
        String upperCaseSql = sql.toUpperCase().trim();
        // only statements that start with one of these keywords are accepted
        String[] allowedStatements = { "SELECT", "CALL", "{CALL", "{?=CALL", "WITH", "EXEC" };
        boolean allowedStatement = false;
        for( String allowed : allowedStatements ) {
            // the keyword must be followed by a whitespace character
            int allowedLength = allowed.length();
            // "SELECT*" and "SELECTED x" are rejected; "{CALL p}" is accepted.
            if( upperCaseSql.startsWith( allowed ) && upperCaseSql.length() > allowedLength
                && Character.isWhitespace( upperCaseSql.charAt( allowedLength ) ) ) {
                allowedStatement = true;
                break;
            }
        }
        // the sql statement does not start with an allowed keyword
        if( !allowedStatement ) {
            return true;
        }

        // split at semicolons, whitespace and quotes and join the parts with single spaces
        String simplifiedSql = String.join( " ", upperCaseSql.split( "[;\\s'\"]+" ) );

        // a DROP TABLE or DELETE FROM is always a red flag
        if( simplifiedSql.contains( " DROP TABLE " ) ||
                simplifiedSql.contains( " DELETE FROM " ) ) {
            // After collapsing, "SELECT 1;DROP\tTABLE x" reads "SELECT 1 DROP TABLE X" and
            // matches.
            return true;
        }

        // check for a keyword pattern that could indicate a risky sql statement
        if( // Potential patterns for
                // "SELECT * FROM table UNION DROP [OBJECT] table; SELECT * FROM value"
                // "SELECT * FROM table UNION DELETE FROM table; SELECT * FROM value"
                // "SELECT * FROM table UNION UPDATE table; SELECT * FROM value"
                // all start with a SELECT, has the drop, delete, or update after it before another SELECT occurs
                simplifiedSql.matches( ".*SELECT.* DROP .* TABLE .*SELECT.*" ) ||
                simplifiedSql.matches( ".*SELECT.* DELETE .* FROM .*SELECT.*" ) ||
                simplifiedSql.matches( ".*SELECT.* UPDATE .*SELECT.*" ) ) {
            // only a red flag if the original sql contains a semicolon
            if( upperCaseSql.contains( ";" ) ) {
                // The semicolon is checked on upperCaseSql because the simplified text has none
                // left. "SELECT a; UPDATE b SET c=1; SELECT 1" is flagged here.
                return true;
            }
        }

        // no harmful pattern, or a pattern without a semicolon
        return false;
    }
}

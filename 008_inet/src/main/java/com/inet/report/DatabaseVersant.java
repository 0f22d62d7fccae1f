package com.inet.report;

/**
 * This class is needed to provide the functionality to build a correct query for <code>Versant</code>. Otherwise the
 * default class <code>Database</code> is used.
 * 
 */
public class DatabaseVersant extends Database {
    /**
     * @see com.inet.report.Database#getSqlIdentifier(com.inet.report.DatabaseTables, java.lang.String, boolean)
     */
    @Override
    protected String getSqlIdentifier( DatabaseTables tTables, String columnName, boolean simple ) {
        String q = configuration.getIdentifierQuoteString();
        if( q == null || q.length() == 0 || q.equals( " " ) ) {
            return columnName;
        }

        if( simple ) {
            return q + columnName + q;
        }

        // Each dotted part is quoted, e.g. a.b becomes "a"."b"; a double dot is kept unquoted.
        int dpos, pos = 0;
        int l = columnName.length(); // get appearance to optimize string buffer allocation
        StringBuffer result = new StringBuffer( 2 * l ); // start with twice the size of columnName
        do {
            dpos = columnName.indexOf( '.', pos );
            result.append( q );
            if( dpos != -1 ) {
                result.append( columnName.substring( pos, dpos ) );
                result.append( q );
                if( l > dpos + 1 && columnName.charAt( dpos + 1 ) == '.' ) { // '..' means empty catalog name
                    result.append( ".." );
                    pos = dpos + 2;
                    // The continue skips the pos update so the two characters of the double dot
                    // stay skipped.
                    continue; // don't remove, below is the end-of-loop statement
                }
                result.append( '.' );
            } else {
                result.append( columnName.substring( pos ) );
                result.append( q );
            }
            pos = dpos + 1;
        } while( dpos != -1 );

        return result.toString();
    }

    /**
     * Get the SQL identifier for an alias.
     * 
     * @param tTables the DatabaseTables
     * @param aliasname itentifier
     * @return the sql string
     * @see Database#getSqlIdentifier_Alias(DatabaseTables, String)
     */
    @Override
    public String getSqlIdentifier_Alias( DatabaseTables tTables, String aliasname ) {
        // Aliases use the same per-part quoting as column names, unlike the PostgreSQL variant
        // that leaves the first part unquoted.
        return getSqlIdentifier( tTables, aliasname, false );
    }
}

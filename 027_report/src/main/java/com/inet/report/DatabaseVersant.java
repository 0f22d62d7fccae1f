package com.inet.report;

/**
 * This class is used for Databases that are Sql based. It makes the entire setup to access a sql based database and
 * adaptes often used methods to the database.<br>
 * @see Datasource
 */
public class DatabaseVersant extends Database {
    /**
     * This method returns and encloses any identifier to create valid field identifiers for the report.
     * 
     * @param databaseTables The DatabaseTables object with all needed settings
     * @param identifier     The name to enclode
     * @param single         If the Database wants to enclode the table name and column name in a single identifier
     * @return The enclosed identifier
     */
    public String getSqlIdentifier( DatabaseTables databaseTables, final String identifier, final boolean single ) {
        final String idquotes;
        // A null, empty or single-space quote string leaves the identifier unquoted.
        if( ( idquotes = configuration.getIdentifierQuoteString() ) == null || idquotes.length() == 0 || idquotes.equals( " " ) ) {
            return identifier;
        }
        if( single ) {
            return idquotes + identifier + idquotes;
        }
        final int len = identifier.length();
        final StringBuffer sb = new StringBuffer( len * 2 );
        int start = 0;
        int pos = 0;
        // Each dot-separated part is quoted, and a double dot is kept. With '"', a.b gives
        // "a"."b".
        do {
            pos = identifier.indexOf( '.', start );
            sb.append( idquotes );
            if( pos != -1 ) {
                sb.append( identifier.substring( start, pos ) );
                sb.append( idquotes );
                if( len > pos + 1 && identifier.charAt( pos + 1 ) == '.' ) {
                    sb.append( ".." );
                    start = pos + 2;
                } else {
                    sb.append( '.' );
                    start = pos + 1;
                }
            } else {
                sb.append( identifier.substring( start ) );
                sb.append( idquotes );
                start = pos + 1;
            }
        } while( pos != -1 );
        return sb.toString();
    }

    /**
     * Returns the encloded Identifier including the alias if neccessary.
     * 
     * @param databaseTables The DatabaseTables object with all needed settings
     * @param name           The identifier to enclode.
     * @return Returns the encloded tablename with alias.
     */
    public String getSqlIdentifier_Alias( DatabaseTables databaseTables, final String name ) {
        // Every part is quoted, including the first. With '"', t.col gives "t"."col".
        return getSqlIdentifier( databaseTables, name, false );
    }

}

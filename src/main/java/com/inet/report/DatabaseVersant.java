package com.inet.report;

/**
 * versant vql uses this identifier rules .table{}.field<br>
 * but the field can be the same String as a table - so the only real way to separate them in
 * a field list is to use a double period
 *
 */
public class DatabaseVersant extends Database {

    private static final long serialVersionUID = -8848457970887703322L;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSqlIdentifier( DatabaseTables tables, String dbIdentifier, boolean wholeStatement ) {
        String identifierQuoteString = getConfiguration().getIdentifierQuoteString();
        if( identifierQuoteString == null // null is some unknown driver specified character
            || identifierQuoteString.length() == 0 // "": no identifier is supported
            || identifierQuoteString.equals( " " ) ) { //special case for JdbcOdbcDriver a space is not an identifer
            return dbIdentifier;
        } else {
            // In whole-statement mode the identifier is quoted as one piece, periods included.
            if( wholeStatement ) {
                return (identifierQuoteString + dbIdentifier + identifierQuoteString);
            } else {
                // quote every single identifier and keep the original
                // separator, which is either a single or a double period
                StringBuilder sb = new StringBuilder( dbIdentifier.length() * 2 );
                int oldStart, oldSep = 0;
                oldStart = 0;
                do {
                    oldSep = dbIdentifier.indexOf( '.', oldStart );
                    sb.append( identifierQuoteString );
                    if( oldSep != -1 ) {
                        //make identifier+.
                        sb.append( dbIdentifier.substring( oldStart, oldSep ) );
                        sb.append( identifierQuoteString );

                        // A period directly after the first one makes the ".." separator, and both
                        // periods are skipped.
                        if( dbIdentifier.length() > oldSep + 1 && dbIdentifier.charAt( oldSep + 1 ) == '.' ) {
                            sb.append( ".." );
                            oldStart = oldSep + 2;
                        } else {
                            sb.append( '.' );
                            oldStart = oldSep + 1;
                        }
                    } else {
                        //make the last identifier name
                        sb.append( dbIdentifier.substring( oldStart ) );
                        sb.append( identifierQuoteString );
                        oldStart = oldSep + 1;
                    }

                } while( oldSep != -1 );

                return sb.toString();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlIdentifier_Alias( DatabaseTables tables, String alias ) {
        // Aliases are always quoted part by part, as in a field list, never as a whole.
        return getSqlIdentifier( tables, alias, false );
    }
}

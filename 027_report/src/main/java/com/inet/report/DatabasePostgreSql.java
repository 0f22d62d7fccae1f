package com.inet.report;

/**
 * This class is used for postgres databases. It makes the entire setup to access a postgres database
 * and adaptes often used methods to the database.<br>
 * 
 * @see Datasource
 */

public class DatabasePostgreSql extends Database {
    /**
     * Creates a new instance of this class.
     */
    public DatabasePostgreSql() {
        // Aliases in generated SQL are introduced with the AS keyword.
        configuration.setAliasToken("AS", false);
    }

    /**
     * This method returns and encloses any identifier to create valid field identifiers for the report.
     * 
     * @param databaseTables The DatabaseTables object with all needed settings
     * @param identifier     The name to enclode
     * @param single         If the Database wants to enclode the table name and column name in a single identifier
     * @return The enclosed identifier
     */
    public String getSqlIdentifier( DatabaseTables databaseTables, final String identifier, final boolean single ) {
        // check if quotes are needed
        final String idquotes = configuration.getIdentifierQuoteString();
        // A null, empty or single-space quote string means identifiers are returned unquoted.
        if( idquotes == null || idquotes.length() == 0 || idquotes.equals( " " ) ) {
            return identifier;
        }

        // In single mode the whole string, dots included, becomes one quoted identifier. With '"',
        // a.b gives "a.b".
        if( single ) {
            return new StringBuffer().append( idquotes ).append( identifier ).append( idquotes ).toString();
        }

        // build the correct identifier
        final int len = identifier.length();
        // The buffer starts at twice the input length, which leaves room for the added quotes.
        final StringBuffer sb = new StringBuffer( len * 2 );
        int start = 0;
        int pos = 0;
        // Each dot-separated part is quoted on its own. With '"', schema.table gives
        // "schema"."table" and cat..tab gives "cat".."tab". A trailing dot, as in a., ends with an
        // empty quoted part: "a"."".
        do {
            pos = identifier.indexOf( '.', start );
            sb.append( idquotes );
            if( pos != -1 ) {
                sb.append( identifier.substring( start, pos ) );
                sb.append( idquotes );
                // A double dot is copied as it is, so both dots are skipped before the next part
                // is read.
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
        // check if quotes are needed
        final String idquotes = configuration.getIdentifierQuoteString();
        // Same no-quoting rule as getSqlIdentifier.
        if( idquotes == null || idquotes.length() == 0 || idquotes.equals( " " ) ) {
            return name;
        }

        // build the correct identifier
        final int len = name.length();
        final StringBuffer sb = new StringBuffer( len * 2 );
        int start = 0;
        int pos = 0;
        // The part before the first dot stays unquoted and only later parts are quoted. With '"',
        // t.col gives t."col" and a.b.c gives a."b"."c". A name without a dot is returned
        // unquoted.
        boolean first = true;
        do {
            pos = name.indexOf( '.', start );
            if( !first ) {
                sb.append( idquotes );
            }
            if( pos != -1 ) {
                sb.append( name.substring( start, pos ) );
                if( !first ) {
                    sb.append( idquotes );
                } else {
                    first = false;
                }
                // A double dot is copied unchanged and both dots are skipped.
                if( len > pos + 1 && name.charAt( pos + 1 ) == '.' ) {
                    sb.append( ".." );
                    start = pos + 2;
                } else {
                    sb.append( '.' );
                    start = pos + 1;
                }
            } else {
                sb.append( name.substring( start ) );
                if( !first ) {
                    sb.append( idquotes );
                }
                start = pos + 1;
            }
        } while( pos != -1 );
        return sb.toString();
    }

    /**
     * This method returns the max len of the alias.
     * 
     * @return the max length of the alias
     */
    public int getMaxAliasNameLength() {
        return 200;
    }

    /**
     * Returns the || operator to do a concatenation
     * 
     * @return || operator
     */
    public String getAddOp() {
        return "||";
    }

    /**
     * A customized "a + b" operator evaluation.
     * 
     * @param a the first operand
     * @param b the second operand
     * @return "a || b" if "a" or "b" is an object of type String.<br>
     *         For other objects the result of the super implementation will be returned.
     */
    public String sqlConcat( final Object a, final Object b ) {
        // If either operand is a String, the two are joined with ||. For example, 'x' and col give
        // 'x'||col. Other operand types use the inherited form.
        if( a instanceof String || b instanceof String ) {
            return new StringBuffer().append( a ).append( "||" ).append( b ).toString();
        }
        return super.sqlConcat( a, b );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#convertToDate(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String convertToDate( final String year, final String month, final String day ) {
        final StringBuffer sb = new StringBuffer();
        // Year, month and day are inserted into the text exactly as given, with no quoting added.
        sb.append( "to_date(" ).append( year ).append( "||'/'||" ).append( month ).append( "||'/'||" ).append( day ).append( ",'YYYY/mm/dd')" );
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#convertToTime(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String convertToTime( final String hours, final String minutes, final String seconds ) {
        final StringBuffer sb = new StringBuffer();
        sb.append( "cast(" ).append( hours ).append( "||':'||" ).append( minutes ).append( "||':'||" ).append( seconds ).append( " as time)" );
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hours, String minutes, String seconds ) {
        final StringBuffer sb = new StringBuffer();
        // The mask matches the separators built here. The date parts are joined by '/', then a
        // space, then the time parts are also joined by '/'. This is why the mask is YYYY/mm/dd
        // HH24/MI/SS.
        sb.append( "to_timestamp(" ).append( year ).append( "||'/'||" ).append( month ).append( "||'/'||" ).append( day ).append( "|| ' ' || " ).append( hours ).append( "||'/'||" ).append( minutes )
                .append( "||'/'||" ).append( seconds ).append( ",'YYYY/mm/dd HH24/MI/SS')" );
        return sb.toString();
    }

    @Override
    public String convertToString( String s ) throws ReportException {
        // The expression is only wrapped in the conversion text here; nothing is evaluated.
        return new StringBuffer().append( "convert(" ).append( s ).append( " using iso_8859_1_to_utf_8)" ).toString();
    }

    @Override
    public String convertToInt( String s ) throws ReportException {
        // No integer conversion is produced for this database. Callers always get a
        // ReportException with code 150, the same as from convertToDouble.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    @Override
    public String convertToDouble( String s ) throws ReportException {
        throw new ReportException( "Not Executable on Database.", 150 );
    }
}

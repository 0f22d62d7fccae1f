package com.inet.report;

/**
 * <code>PostgreSQL</code> specific class.<br>
 * Need just to know how aliases are build and limits the alias names to 200 chars.
 * 
 */
public class DatabasePostgreSql extends Database {

    /**
     * create an object to maintain how to create queries for postgres databases.
     */
    public DatabasePostgreSql() {
        // The second argument false is passed along with the "AS" alias token.
        configuration.setAliasToken( "AS", false );
    }

    /**
     * Get the SQL identifier
     * 
     * @param tTables the DatabaseTable container, or null if there isn't one. Can be used to retrieve default catalog,
     *            etc.
     * @param columnName identifier
     * @param simple if true, the whole name is quoted as one identifier
     * @return the updated SQL String
     */
    @Override
    protected String getSqlIdentifier( DatabaseTables tTables, String columnName, boolean simple ) {
        String q = configuration.getIdentifierQuoteString();
        // A null, empty or single blank quote string means the driver does no identifier quoting,
        // so the name is returned as is.
        if( q == null || q.length() == 0 || q.equals( " " ) ) {
            return columnName;
        }

        if( simple ) {
            return q + columnName + q;
        }

        // Each dot-separated part is quoted on its own, e.g. with quote " the name cat.sch.col
        // becomes "cat"."sch"."col".
        int dpos, pos = 0;
        int l = columnName.length(); // get appearance to optimize string buffer allocation
        StringBuffer result = new StringBuffer( 2 * l ); // start with twice the size of columnName
        do {
            dpos = columnName.indexOf( '.', pos );
            result.append( q );
            if( dpos != -1 ) {
                result.append( columnName.substring( pos, dpos ) );
                result.append( q );
                // A double dot is copied through unquoted and skipped, so cat..tab becomes
                // "cat".."tab" with no empty quoted part in between.
                if( l > dpos + 1 && columnName.charAt( dpos + 1 ) == '.' ) { // '..' means empty catalog name
                    result.append( ".." );
                    pos = dpos + 2;
                    // The continue jumps to the while condition, which holds because dpos is not
                    // -1, and skips the pos update below that would undo the skip of two
                    // characters.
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
     * Get the SQL identifier for an alias. The first part of a dotted name is not quoted.
     * 
     * @param tTables the DatabaseTables
     * @param aliasname itentifier
     * @return the sql string
     * @see Database#getSqlIdentifier_Alias(DatabaseTables, String)
     */
    @Override
    public String getSqlIdentifier_Alias( DatabaseTables tTables, String aliasname ) {
        String q = configuration.getIdentifierQuoteString();
        if( q == null || q.length() == 0 || q.equals( " " ) ) {
            return aliasname;
        }

        // The first part stays unquoted, e.g. t.col becomes t."col".
        int dpos, pos = 0;
        int l = aliasname.length(); // get appearance to optimize string buffer allocation
        StringBuffer result = new StringBuffer( 2 * l ); // start with twice the size of columnName
        boolean first = true;
        do {
            dpos = aliasname.indexOf( '.', pos );
            if( !first ) {
                result.append( q );
            }
            if( dpos != -1 ) {
                result.append( aliasname.substring( pos, dpos ) );
                if( !first ) {
                    result.append( q );
                } else {
                    // The first part is only appended without quotes; after this, every later part
                    // is quoted.
                    first = false;
                }

                if( l > dpos + 1 && aliasname.charAt( dpos + 1 ) == '.' ) { // '..' means empty catalog name
                    result.append( ".." );
                    pos = dpos + 2;
                    continue; // don't remove, below is the end-of-loop statement
                }
                result.append( '.' );
            } else {
                result.append( aliasname.substring( pos ) );
                // A name without any dot is returned completely unquoted, because first is still
                // true.
                if( !first ) {
                    result.append( q );
                }
            }
            pos = dpos + 1;
        } while( dpos != -1 );

        return result.toString();
    }

    /**
     * Gets the maximum aliasname length.
     * 
     * @see Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }

    /**
     * Get the database specific operator for adding two strings.
     * 
     * @return the operator
     */
    @Override
    public String getAddOp() {
        return "||";

    }

    /**
     * Get sql code to add two values (one can also be a String). The values are already formated for the sql.
     * 
     * @param p1 the first value
     * @param p2 the second value
     * @return sql string
     */
    @Override
    public String sqlConcat( Object p1, Object p2 ) {
        if( p1 instanceof String || p2 instanceof String ) {
            // If either operand is a String, the two are joined with the || operator instead of
            // the superclass concatenation.
            return p1 + "||" + p2;
        }
        return super.sqlConcat( p1, p2 );
    }

    /**
     * Create an sql expression to create a date (to:date).
     * 
     * @param year number containing the year
     * @param month number containing the month
     * @param day number containing the day
     * @return the sql expression
     */
    @Override
    public String convertToDate( String year, String month, String day ) {
        // year+'/'+month+'/'+day
        String add = "||";
        // Produces to_date(Y||'/'||M||'/'||D,'YYYY/mm/dd'); the pieces are already SQL and are
        // inserted unescaped.
        return "to_date(" + year + add + "'/'" + add + month + add + "'/'" + add + day + ",'YYYY/mm/dd')";
    }

    /**
     * Create an sql expression to create a time (to:time).
     * 
     * @param hour number containing the hour
     * @param minute number containing the minute
     * @param seconds number containing the seconds
     * @return the sql expression
     */
    @Override
    public String convertToTime( String hour, String minute, String seconds ) {
        // hour+':'+minute+':'+seconds
        String add = "||";
        return "cast(" + hour + add + "':'" + add + minute + add + "':'" + add + seconds + " as time)";
    }

    /**
     * Create an sql expression to create a timestamp (to:time and to:date).
     * 
     * @param year number containing the year
     * @param month number containing the month
     * @param day number containing the day
     * @param hour number containing the hour
     * @param minute number containing the minute
     * @param seconds number containing the seconds
     * @return the sql expression
     */
    @Override
    public String convertToTimeStamp( String year, String month, String day, String hour, String minute, String seconds ) {
        // to_timestamp(year + '/' + month + '/' + day + ' ' + hour + '/' + minute + '/' + seconds ,'YYYY/mm/dd HH24/MI/SS'
        String add = "||";
        // The format string uses slashes as time separators too, which must match the '/' pieces
        // built in front of it.
        return "to_timestamp(" + year + add + "'/'" + add + month + add + "'/'" + add + day + "|| ' ' || "
                + hour + add + "'/'" + add + minute + add + "'/'" + add + seconds + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    /**
     * Create an sql expression converting the sql identifer to string.
     * 
     * @param sqlidentifer the sql identifier
     * @return the sql code
     * @throws ReportException if there is no sql expression to perform the action
     */
    @Override
    public String convertToString( String sqlidentifer ) throws ReportException {
        // The conversion name in this expression is fixed.
        return "convert(" + sqlidentifer + " using iso_8859_1_to_utf_8)";
    }

    /**
     * Create an sql expression converting the sql identifer to integer. This is not supported, an exception is
     * always thrown.
     * 
     * @param sqlidentifer the sql identifier
     * @return the sql code
     * @throws ReportException always
     */
    @Override
    public String convertToInt( String sqlidentifer ) throws ReportException {
        // Error code 150 marks the operation as not executable on this database.
        throw new ReportException( "Not Executable on Database.", 150 );
    }

    /**
     * Create an sql expression converting the sql identifer to double. This is not supported, an exception is
     * always thrown.
     * 
     * @param sqlidentifer the sql identifier
     * @return the sql code
     * @throws ReportException always
     */
    @Override
    public String convertToDouble( String sqlidentifer ) throws ReportException {
        throw new ReportException( "Not Executable on Database.", 150 );
    }
}

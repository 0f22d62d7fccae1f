package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.JoinList;
import com.inet.report.util.CoreFileDumper;

import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds a report's datasources with their table sources, the joins between those table sources,
 * and query state such as changes, maps and prompt fields. The Report is fixed at construction;
 * queryReader is transient and so is not serialized with the rest.
 */
public class DatabaseTables implements Serializable {

    /**
     * Join type codes accepted by addJoin. XML stores them by name ("inn", "roj", "loj", "foj"),
     * not by number.
     */
    public final static int JOINTYPE_INNER = 21;
    public final static int JOINTYPE_RIGHT_OUTER = 22;
    public final static int JOINTYPE_LEFT_OUTER = 23;
    public final static int JOINTYPE_FULL_OUTER = 24;

    /**
     * Link operator codes. XML stores them as "eq", "gt", "ge", "lt", "le" and "ne".
     */
    public final static int JOINLINK_EQUALS = 1;
    public final static int JOINLINK_GREATER_THAN = 2;
    public final static int JOINLINK_GREATER_EQUALS_THAN = 3;
    public final static int JOINLINK_LESS_THAN = 4;
    public final static int JOINLINK_LESS_EQUALS_THAN = 5;
    public final static int JOINLINK_NOT_EQUALS = 6;

    /**
     * Constant specifies that date/time values will be stored as strings
     */
    public final static int CONVERT_DATETIME_TO_STRING = 0;

    /**
     * Constant specifies that date/time values will be stored in date fields
     */
    public final static int CONVERT_DATETIME_TO_DATE = 1;

    /**
     * Constant specifies that date/time values will be stored in date/time fields
     */
    public final static int CONVERT_DATETIME_TO_DATETIME = 2;

    private boolean joinAllowed = true;
    private boolean tablesJoined = false;
    private boolean joinsChecked = false;
    private boolean cycleDetected = false;

    private DatabaseFieldList fieldCollection = null;
    private final Report context;
    /**
     * Datasource objects. Index 0 is the one used for Database lookups, password checks and join
     * analysis.
     */
    private ArrayList datasources = new ArrayList();
    private String queryName;
    private String queryDescription;
    private final JoinList joinList;
    private boolean savePassword;
    private int convertDateTime;
    private boolean initialized = false;
    private Vector formulaJoins = null;
    private transient QueryFileParser queryReader;
    private HashMap aliasMap = new HashMap();
    private HashMap columnMap;
    private HashMap typeMap;
    private PromptField[] promptFields;
    private StringList aliasList = null;
    /**
     * Six entries, one per bit of the QueryChanges mask written to XML.
     */
    private boolean[] queryChangeMask = new boolean[6];
    private String[] queryChanges;

    /**
     *
     * @param context engine
     */
    DatabaseTables( Report context ) {
        this.context = context;
        joinList = new JoinList();
    }

    /**
     * Sets the conversion rule for date/time fields in SQL source tables. These columns may not
     * have a 1 to 1 mapping to report data types. Depending on the property value a different data type
     * will be assigned for these fields. Valid property values are:
     * <ul>
     * <li><code>DatabaseTables.CONVERT_DATETIME_TO_STRING</code>
     * <li><code>DatabaseTables.CONVERT_DATETIME_TO_DATE</code>
     * <li><code>DatabaseTables.CONVERT_DATETIME_TO_DATETIME</code>
     * </ul>
     *
     * @param vlue value
     */
    public void setConvertDateTime( int vlue ) {
        // Relies on the three CONVERT_ constants being the contiguous range 0 to 2.
        if( vlue >= CONVERT_DATETIME_TO_STRING && vlue <= CONVERT_DATETIME_TO_DATETIME ) {
            convertDateTime = vlue;
        } else {
            throw ReportNameExceptionFactory.invalidPropertyException( getContext().getEngine(), "vlue", vlue );
        }
    }

    /**
     * Returns the convert date/time value.
     *
     * @return Value.
     * @see #setConvertDateTime
     */
    public int getConvertDateTime() {
        return convertDateTime;
    }

    /**
     * Specifies whether the database password shall be stored in memory or not.
     *
     * @param vlue true to store password in memory, false to ask always for password.
     * @throws ReportException if the engine check fails
     */
    public void setSavePassword( boolean vlue ) throws ReportException {
        // Unlike setSavePasswordFlag, this checks that the engine is ready and logs the change.
        getContext().getEngine().checkReady();
        if( BaseUtils.isInfoEnabled() ) {
            BaseUtils.logInfo( "Set Save Password: " + vlue );
        }
        savePassword = vlue;
    }

    /**
     * Sets a flag that shows if the password is stored in memory or not. This method only
     * changes the flag without real changing of logon information of the Database object.
     *
     * @param vlue true to save password, false to not save password.
     *
     */
    void setSavePasswordFlag( boolean vlue ) {
        savePassword = vlue;
    }

    /**
     * Checks whether password is stored in memory or not
     *
     * @return whether password is stored in memory or not
     *
     */
    public boolean isSavePassword() {
        return savePassword;
    }

    /**
     * Checks the password
     *
     * @return is password valid
     *
     */
    public boolean isPasswordValid() {
        // The count is checked first so that no empty datasource is created; only the first
        // datasource's password is consulted.
        if(getDatasourceCount() == 0){
            return false;
        }
        return getDatasource(0).getPassword() != null;
    }

    /**
     * Converts a sql statement so that it will not return any rows.
     *
     * @param sql The sql statement that will be converted without any
     * modification other than a 'WHERE 1=0 '
     *
     * @return A sql statement that will return no records from the database
     *
     */
    static String toZeroRowQuery( String sql ) {
        // The lower-cased copy only serves the procedure-call prefix test. The rewrite below works
        // on the trimmed original, so identifiers keep their case.
        String sql2 = sql.trim().toLowerCase();
        if( sql2.startsWith( "call" ) || sql2.startsWith( "exec" ) //
                || sql2.startsWith( "{call" ) || sql2.startsWith( "{?=call" ) ) {
            // stored procedure calls cannot simple changed to do not return
            // any rows so leave them untouched
            return sql;
        }
        // remove trailing ';'
        sql2 = sql.trim();
        // Procedure calls have already returned unchanged at this point, terminators included;
        // every other statement loses all trailing semicolons before a clause is added.
        while( sql2.endsWith( ";" ) ) {
            sql2 = sql2.substring( 0, sql2.length() - 1 );
        }
        // test SQL string as simple as possible
        String testoken = " (){}[]\"'.\n\r\t";
        int quote1 = 0;
        int quote2 = 0;
        int curly = 0;
        int round = 0;
        int square = 0;
        int odbc = 0;
        int ipos = 0;
        String token = "";
        // returnDelims is true, so every separator comes back as its own one-character token; the
        // branches above count each of them as 1 in ipos.
        StringTokenizer st = new StringTokenizer( sql2, testoken, true );
        while( st.hasMoreTokens() ) {
            token = st.nextToken();

            final int len = token.length();

            if( token.equalsIgnoreCase( " " ) ) {
                ipos += 1;
                continue;
            }
            if( token.equalsIgnoreCase( "{" ) ) {
                curly++;
                ipos += 1;
                continue;
            }
            if( token.equalsIgnoreCase( "}" ) ) {
                curly--;
                ipos += 1;
                continue;
            }
            if( token.equalsIgnoreCase( "(" ) ) {
                round++;
                ipos += 1;
                continue;
            }
            if( token.equalsIgnoreCase( ")" ) ) {
                round--;
                ipos += 1;
                continue;
            }
            if( token.equalsIgnoreCase( "[" ) ) {
                quote2++;
                ipos += 1;
                continue;
            }
            if( token.equalsIgnoreCase( "]" ) ) {
                quote2--;
                ipos += 1;
                continue;
            }
            // square toggles on every double quote and odbc on every single quote. A doubled quote
            // inside a literal toggles twice in a row, so the text around it is still treated as
            // quoted.
            if( token.equalsIgnoreCase( "\"" ) ) {
                square = square == 0 ? 1 : 0;
                ipos += 1;
                continue;
            }
            if( token.equalsIgnoreCase( "'" ) ) {
                odbc = odbc == 0 ? 1 : 0;
                ipos += 1;
                continue;
            }
            // Keywords only count at top level: outside double and single quotes, braces,
            // parentheses and square brackets. A WHERE inside a subquery or a literal is left
            // alone. Every counter must be back at zero for a later keyword to match, so
            // unbalanced brackets in the input disable the splice and the statement falls through
            // to the append at the end.
            if( square == 0 && odbc == 0 //
                    && curly == 0 && round == 0 && quote2 == 0 ) {
                if( token.equalsIgnoreCase( "WHERE" ) ) {
                    // Splices in front of the existing condition: "SELECT a FROM t WHERE x=1"
                    // becomes "SELECT a FROM t WHERE 1=0 AND x=1". ipos is the offset of the WHERE
                    // token in sql2, and ipos + len skips over it.
                    return sql2.substring( 0, ipos ) //
                            + "WHERE 1=0 AND" //
                            + sql2.substring( ipos + len, sql2.length() );
                }
                if( token.equalsIgnoreCase( "ORDER" ) || token.equalsIgnoreCase( "HAVING" ) || token.equalsIgnoreCase( "GROUP" ) ) {
                    // The new clause goes in front of ORDER, GROUP or HAVING, and the keyword
                    // itself stays: "SELECT a FROM t ORDER BY a" becomes "SELECT a FROM t WHERE
                    // 1=0 ORDER BY a".
                    return sql2.substring( 0, ipos ) //
                            + "WHERE 1=0 " //
                            + sql2.substring( ipos, sql2.length() );
                }
            }
            // Word tokens, and separators without their own branch (period, tab, CR, LF), advance
            // ipos by their full length. This keeps ipos equal to the offset of the next token
            // within sql2.
            ipos += len;
        }
        // No top-level WHERE, ORDER, GROUP or HAVING was found, so the clause is appended: "SELECT
        // * FROM t;;" becomes "SELECT * FROM t WHERE 1=0".
        return sql2 + " WHERE 1=0";
    }

    /**
     * Creates a special SQL TableSource object called "QueryTest" that can be used to
     * test the query properties and detect any errors. In case no error exists, the
     * table provides the numbers of columns as well as the columns names so that
     * these fields can be added to the report.
     *
     * @param table catalog.scheme.table description
     * @param ds datasource
     * @param sql the SQL query statement
     * @param addColumns true it the columns can be added to the report as DatabaseColumns
     *
     * @throws ReportException
     */
    private void createSqlTableSource( String table, Datasource ds, String sql, //
            boolean addColumns ) throws ReportException {
        Engine engine = getContext().getEngine();

        // convert any possibly connected SQL to one that to not return any row:
        String sql2 = toZeroRowQuery( sql );

        // The "QueryTest" table source only runs the zero-row statement so its metadata can be
        // read. When no table source with that alias exists, a new one is made and, per
        // getOrCreateTableSource, not added to any datasource. An existing one is reused and its
        // SQL overwritten.
        TableSource tab = getOrCreateTableSource( "QueryTest", "QueryTest" );
        tab.setSql( sql2 );
        tab.setDatasource( ds );
        try {
            int len;
            String[] aName;
            int[] aType;
            if( addColumns ) {
                // read columns metadata
                ResultSetMetaData rmd = tab.getResultSet().getMetaData();

                len = rmd.getColumnCount();
                aName = new String[len];
                aType = new int[len];

                // create column information
                for( int i = 1; i <= len; i++ ) {
                    // JDBC column indexes start at 1 while aName and aType start at 0.
                    aName[i - 1] = rmd.getColumnName( i );
                    // One empty column name rejects the whole statement; the message carries the
                    // 1-based column index.
                    if( aName[i - 1].length() == 0 ) {
                        throw EngineReportExceptionFactory.createReportException //
                            ( "ColumnsNoName", new Object[] { new Integer( i ) }, engine.getMsg() );
                    }
                    // An unknown SQL type comes back as -1 and is stored as the column type
                    // unchanged.
                    aType[i - 1] = DatabaseTables.mapSqlTypeToCCType( rmd.getColumnType( i ) );
                }
            } else {
                // use summery of all existing columns as object list
                StringList nl = new StringList();
                IntList tl = new IntList();
                String colName;
                for( int i = 0; i < getDatasourceCount(); i++ ) {
                    final Datasource db = getDatasource( i );
                    for( int j = 0; j < db.getTableSourceCount(); j++ ) {
                        final TableSource table2 = db.getTableSource( j );
                        for( int k = 0; k < table2.getColumnCount(); k++ ) {
                            colName = table2.getColumnName( k );
                            int columnType = table2.getColumnType( k );
                            // Without metadata, the new table gets the union of the columns of all
                            // existing table sources. A name seen again is skipped, so the type
                            // from the first table source that has it wins.
                            if( !nl.contains( colName ) ) {
                                nl.addElement( colName );
                                tl.addElement( columnType );
                            }
                        }
                    }
                }
                len = nl.size();
                aName = nl.toArray();
                aType = tl.toArray();
            }
            // create table with new name
            TableSource newTab = ds.createTableSource( table, table );
            // The new table keeps the caller's SQL; only the probe table ran the zero-row variant.
            newTab.setSql( sql );

            // create columns
            for( int i = 0; i < len; i++ ) {
                newTab.addColumn( aName[i], aType[i] );
            }
            // update the aliases of the fields to the new table
            try {
                // This runs before the other table sources are removed. If it fails, the new table
                // source is taken out again and the original exception is rethrown; a failure of
                // that removal is only logged.
                getContext().getEngine().getFields().changeAllAliases( table, ds );
            } catch( ReportException ex ) {
                try {
                    ds.removeTableSource( newTab );
                } catch( ReportException ignore ) {
                    // ignore this, report the initial exception
                    if( BaseUtils.isErrorEnabled() ) {
                        BaseUtils.logError( ignore );
                    }
                }
                throw ex;
            }
            // remove all other table sources
            String[] arr = getSqlAliasNames();
            // Every other alias goes, compared case-insensitively, so on success the new SQL table
            // is the only table source left across all datasources.
            for( int i = 0; i < arr.length; i++ ) {
                if( !arr[i].equalsIgnoreCase( newTab.getAlias() ) ) {
                    removeSqlSource( arr[i] );
                }
            }
        } catch( SQLException e ) {
            throw EngineReportExceptionFactory.createReportExceptionCause //
                ( getContext().getEngine(), "SqlError", e.getMessage(), e.getClass().getName(), e );
        }
    }

    /**
     * Creates automatically an non-existing alias name for a specific table.
     *
     * @param table name of table for which to create an alias
     * @param database The database connection for the table
     *
     * @return alias name for selected table resp. for passed SQL statement
     */
    final String generateAliasName( String table, Database database ) {
        String orgTable = table;
        // Two characters are held back from the database limit. The unique-number step below lets
        // names grow to max + 2, which is the full getMaxAliasNameLength.
        int max = database.getMaxAliasNameLength() - 2;
        // extract table name if table contains a catalog or schema scope
        if( table.length() > max ) {
            // With max 8, "sales.dbo.orders" (16 chars) keeps its last 8 characters, "o.orders",
            // and then the part after the last dot, "orders". The cut happens first, so a tail
            // without a dot stays cut.
            table = table.substring( table.length() - max );
            // do not cut off in the middle of the table's name
            int p = table.lastIndexOf( '.' );
            if( p != -1 ) {
                table = table.substring( p + 1 );
            }
        } else {
            // Shorter names only lose a catalog or schema prefix: "dbo.orders" becomes "orders".
            int p = table.lastIndexOf( '.' );
            if( p != -1 ) {
                table = table.substring( p + 1 );
            }
        }

        if( table.length() > 0 ) {
            // A leading underscore or digit gets a 'z' in front: "1st" becomes "z1st".
            if( table.charAt( 0 ) == '_' || (table.charAt( 0 ) >= '0' && table.charAt( 0 ) <= '9') ) {
                table = 'z' + table;
            }
            char[] sb = table.toCharArray();
            boolean changed = false;
            for( int i = 0; i < sb.length; i++ ) {
                char c = sb[i];
                // Anything other than an ASCII letter, digit or underscore becomes '_':
                // "order-items" becomes "order_items".
                if( (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_' ) {
                    sb[i] = '_';
                    changed = true;
                }
            }
            String newTable = table;
            if( changed ) {
                newTable = new String( sb );
            }

            // The 'z' prefix was applied before the replacement, so a leading '_' here can only
            // come from a replaced first character ("#tmp" gives "_tmp"). Such names fall back to
            // "tableAlias".
            if( sb.length > 0 && sb[0] == '_' ) {
                // not a valid table name
                newTable = "tableAlias";
            }

            // make a unique table name
            int number = 2;
            String sNumber;
            String table2 = newTable;
            // names that need quoting, e.g. keywords, get a trailing underscore
            if( database.needQuote( table2 ) ) {
                table2 += "_";
            }
            // hasAlias ignores case. The numbered names are built from newTable, not table2, so
            // the quoting underscore is dropped once a number is needed: with "order_" taken, the
            // next try is "order_2".
            while( hasAlias( table2 ) ) {
                sNumber = String.valueOf( number++ );
                // Throws once the counter has more digits than max. Otherwise, if base + "_" +
                // number exceeds max + 2, the base is cut to (max + 1) - digits characters. With
                // max 8, "customers" and number 2 give 9 + 1 + 1 = 11 > 10, so the alias becomes
                // "customer_2" (10 chars). The base stays shortened for all later numbers.
                if( sNumber.length() > max ) {
                    throw new IllegalStateException( "can not find the alias name for table: modifier=" + sNumber );
                } else if( (newTable.length() + 1 + sNumber.length()) > (max + 2) ) {
                    // shorten the name so that the number still fits
                    newTable = newTable.substring( 0, (max + 1) - sNumber.length() );
                }
                table2 = newTable + "_" + sNumber;
            }
            return table2;
        }

        // take the numbers from the string
        char[] sb = String.valueOf( orgTable.hashCode() ).toCharArray();
        // map the digits to letters and the minus sign to z
        for( int i = 0; i < sb.length; i++ ) {
            // An empty remaining name, such as a table string ending in '.', is rebuilt from the
            // decimal hashCode of the original string. Each digit is shifted to a letter ('0'
            // gives 'a', '9' gives 'j') and the minus sign becomes 'z': hash -123 gives "zbcd".
            if( sb[i] == '-' ) {
                sb[i] = 'z';
            } else {
                sb[i] += '1';
            }
        }

        // The recursion ends because the letter string is never empty and holds no dot.
        return generateAliasName( new String( sb ), database );
    }

    /**
     * Removes the table source with the given alias.
     *
     * @param sAlias An sAlias name in one of the data sources
     *
     * @throws ReportException if no table source with this alias exists
     */
    public void removeSqlSource( String sAlias ) throws ReportException {
        if( hasAlias( sAlias ) ) {
            removeTableSourceByAlias( sAlias );
            return;
        }
        throw EngineReportExceptionFactory.createReportException( "InvalidAliasOrTableName",
                new Object[] { sAlias }, getContext().getEngine().getMsg() );
    }

    /**
     * Returns the database identifiers of all existing table sources.
     *
     * @return A list of all database identifiers or empty list if no table sources exists.
     */
    public String[] getSqlSourcesView() {
        StringList list = new StringList();
        for( int i = 0; i < datasources.size(); i++ ) {
            Datasource ds = (Datasource)datasources.get( i );
            for( int j = 0; j < ds.getTableSourceCount(); j++ ) {
                TableSource table = ds.getTableSource( j );
                list.addElement( table.getDatabaseIdentifier() );
            }
        }
        return list.toArray();
    }

    /**
     * The method checks if all tables are joined together.
     *
     * @return true if all tables are joined together with at least one join link
     */
    public boolean areAllTablesJoined() {

        try {
            // The count is checked before getDatasource(0), which would otherwise create an empty
            // datasource.
            if( getDatasourceCount() == 0 ) {
                return true;
            }
            int tableSourceCount = countTableSources();
            if( tableSourceCount == 1 ) {
                return true;
            }
            Database database = getDatasource( 0 ).getDatabase();
            // The answer is read from database.joinedTables once addJoinsToFrom has run. The
            // Database of the first datasource evaluates the whole join list.
            database.addJoinsToFrom( getJoinList(), this, false, false );
            // All tables count as joined when joinedTables holds as many entries as there are
            // table sources.
            return (database.joinedTables.size() == tableSourceCount);
        } catch( ReportException ex ) {
            // ignore this
            if( BaseUtils.isErrorEnabled() ) {
                BaseUtils.logError( ex );
            }
        }
        // A failed join analysis is logged and reported as joined.
        return true;
    }

    /**
     * The method checks if the joins forms a cycle.
     *
     * @return true if joins form a cycle
     */
    public boolean joinsContainCycle() {
        try {
            // Fewer than three table sources or fewer than three joins are answered with false,
            // without running the analysis.
            if( countTableSources() < 3 || getJoinList().size() < 3 ) {
                return false;
            }
            Database database = getDatasource( 0 ).getDatabase();
            database.addJoinsToFrom( getJoinList(), this, false, false );
            return database.joinCycle;
        } catch( ReportException ex ) {
            // ignore this
            if( BaseUtils.isErrorEnabled() ) {
                BaseUtils.logError( ex );
            }
        }
        // A failed analysis is logged and reported as a cycle.
        return true;
    }

    int countTableSources() {
        int count = 0;
        for( int i = 0; i < datasources.size(); i++ ) {
            Datasource ds = (Datasource)datasources.get( i );
            count += ds.getTableSourceCount();
        }
        return count;
    }

    /**
     * @return the table sources of all datasources
     */
    TablesourceList getTableSourceList() {
        TablesourceList tables = new TablesourceList();
        for( int i = 0; i < datasources.size(); i++ ) {
            Datasource ds = (Datasource)datasources.get( i );
            tables.addAll( ds.getTableSourceList() );
        }
        return tables;
    }

    /**
     * Returns a list of all existing table aliases.
     *
     * @return List of all table aliases
     *
     */
    public String[] getSqlAliasNames() {
        // Order is datasource order, then table source order within each datasource.
        StringList list = new StringList();
        for( int i = 0; i < datasources.size(); i++ ) {
            Datasource ds = (Datasource)datasources.get( i );
            for( int j = 0; j < ds.getTableSourceCount(); j++ ) {
                TableSource table = ds.getTableSource( j );
                list.addElement( table.getAlias() );
            }
        }
        return list.toArray();
    }

    /**
     * @return the number of table sources in all datasources
     */
    public int getSqlAliasCount() {
        return countTableSources();
    }

    /**
     * Returns a list of all existing column names in a specific table.
     *
     * @param sAlias Alias or name of table to get the column names for
     *
     * @return List of column names.
     *
     */
    public String[] getColumnNames( String sAlias ) {
        try {
            TableSource table = getTablesource( sAlias );
            String[] sa = new String[table.getColumnCount()];
            for( int i = 0; i < sa.length; i++ ) {
                sa[i] = table.getColumnName( i );
            }
            return sa;
        } catch( ReportException e ) {
            // An unknown alias gives null, not an empty array.
            return null;
        }
    }

    /**
     * Returns an array of all existing column types in a specific table.
     *
     * @param sAlias Alias or name of table to get the column types for
     * @return Types of columns, one index per column.
     *
     */
    public int[] getColumnTypes( String sAlias ) {
        try {
            TableSource table = getTablesource( sAlias );
            int[] ia = new int[table.getColumnCount()];
            for( int i = 0; i < ia.length; i++ ) {
                ia[i] = table.getColumnType( i );
            }
            return ia;
        } catch( ReportException e ) {
            return null;
        }
    }

    /**
     * Defines the fields or table to table join that will be used for linking tables in complex SQL queries.
     *
     * @param sFromAlias  Alias or name of source table that is part of the join
     * @param sFromField Column from  source table that is part of the join
     * @param sToAlias Alias or name of destination table that is part of the join
     * @param sToField Column from destination table that is part of the join
     * @param nJoinType  <code>DatabaseTables.JOINTYPE_INNER</code>,  <code>DatabaseTables.JOINTYPE_LEFT_OUTER</code>,
     *  <code>DatabaseTables.JOINTYPE_RIGHT_OUTER</code>  or <code>DatabaseTables.JOINTYPE_FULL_OUTER</code>
     * @param nLinkType <code>DatabaseTables.JOINLINK_EQUALS</code>,  <code>DatabaseTables.JOINLINK_GREATER_THAN</code>,
     * <code>DatabaseTables.JOINLINK_GREATER_EQUALS_THAN</code> , <code>DatabaseTables.JOINLINK_LESS_THAN</code>,
     * <code>DatabaseTables.JOINLINK_LESS_EQUALS_THAN</code> or <code>DatabaseTables.JOINLINK_NOT_EQUALS</code>
     * @return join
     * @throws ReportException
     *
     */
    public Join addJoin( String sFromAlias, String sFromField, String sToAlias, //
            String sToField, int nJoinType, int nLinkType ) throws ReportException {
        // Null or empty names and a join of an alias to itself are rejected before any lookup; the
        // message shows the link as "A.x->B.y". This string check is case-sensitive, but the
        // identity check in the overload also catches two aliases that differ only in case and
        // resolve to the same table source.
        if( sFromAlias == null ||  sFromAlias.length() <= 0 //
            || sToAlias == null || sToAlias.length() <= 0 //
            || sFromField == null || sFromField.length() <= 0 //
            || sToField == null || sToField.length() <= 0 //
            || sFromAlias.equals( sToAlias ) ) {
            String msg = sFromAlias + "." + sFromField + "->" + sToAlias + "." + sToField;
            throw EngineReportExceptionFactory.createReportException( getContext().getEngine(), "invalidJoin", msg );
        }
        TableSource from = getTablesource( sFromAlias );
        DatabaseField fromField = from.getDatabaseField( sFromField );
        TableSource to = getTablesource( sToAlias );
        DatabaseField toField = to.getDatabaseField( sToField );
        return addJoin( from, fromField, to, toField, nJoinType, nLinkType );
    }

    /**
     * Defines the fields or table to table join that will be used for linking tables in complex SQL queries.
     *
     * @param from  Source table that is part of the join
     * @param fromColumn Source column that is part of the join
     * @param to Destination table that is part of the join
     * @param toColumn Destination column that is part of the join
     * @param nJoinType  <code>DatabaseTables.JOINTYPE_INNER</code>,  <code>DatabaseTables.JOINTYPE_LEFT_OUTER</code>,
     *  <code>DatabaseTables.JOINTYPE_RIGHT_OUTER</code>  or <code>DatabaseTables.JOINTYPE_FULL_OUTER</code>
     * @param nLinkType <code>DatabaseTables.JOINLINK_EQUALS</code>,  <code>DatabaseTables.JOINLINK_GREATER_THAN</code>,
     * <code>DatabaseTables.JOINLINK_GREATER_EQUALS_THAN</code> , <code>DatabaseTables.JOINLINK_LESS_THAN</code>,
     * <code>DatabaseTables.JOINLINK_LESS_EQUALS_THAN</code> or <code>DatabaseTables.JOINLINK_NOT_EQUALS</code>
     * @return join
     * @throws ReportException
     *
     */
    public Join addJoin( TableSource from, DatabaseField fromColumn, TableSource to, //
            DatabaseField toColumn, int nJoinType, int nLinkType ) //
        throws ReportException {
        // Join and link types must be one of the JOINTYPE_ and JOINLINK_ constants. Anything else
        // throws before the tables are looked at.
        switch( nJoinType ) {
        case JOINTYPE_INNER:
        case JOINTYPE_RIGHT_OUTER:
        case JOINTYPE_LEFT_OUTER:
        case JOINTYPE_FULL_OUTER:
            break;
        default:
            throw ReportNameExceptionFactory.invalidPropertyException( getContext().getEngine(), "joinType", nJoinType );
        }

        switch( nLinkType ) {
        case JOINLINK_EQUALS:
        case JOINLINK_GREATER_THAN:
        case JOINLINK_GREATER_EQUALS_THAN:
        case JOINLINK_LESS_THAN:
        case JOINLINK_LESS_EQUALS_THAN:
        case JOINLINK_NOT_EQUALS:
            break;
        default:
            throw ReportNameExceptionFactory.invalidPropertyException( getContext().getEngine(), "linkType", nLinkType );
        }
        // Each column must belong, by identity, to the table source on its own side, and a table
        // source cannot join itself.
        if( from == null || to == null || from == to || fromColumn == null //
            || toColumn == null || fromColumn.tableSource != from //
            || toColumn.tableSource != to ) {
            String msg = "" + fromColumn + "->" + toColumn;
            throw EngineReportExceptionFactory.createReportException( getContext().getEngine(), "invalidJoin", msg );
        }

        Join join;
        // first check if we have an connection between the tables
        for( int i = 0; i < getJoinList().size(); i++ ) {
            join = getJoinList().get( i );
            if( join.getSourceTableSource() == from && join.getTargetTableSource() == to ) {
                DatabaseField[] condSource = join.getConditionSourceFields();
                DatabaseField[] condTarget = join.getConditionTargetFields();
                for( int j = 0; j < condSource.length; j++ ) {
                    // Source and target condition arrays run in parallel. The same column pair is
                    // rejected a second time, even with a different link type.
                    if( condSource[j] == fromColumn && condTarget[j] == toColumn ) {
                        throw ReportNameExceptionFactory.joinAlreadyExistsException //
                            ( getContext().getEngine(), fromColumn.getName(), toColumn.getName() );
                    }
                }
                join.addCondition( fromColumn, toColumn, nLinkType );
                // The join type belongs to the whole Join, so adding a condition also changes the
                // type used by its earlier conditions.
                join.setJoinType( nJoinType );
                return join;
            }
        }
        // no connection between the tables, create a new one
        join = new Join( getContext(), nJoinType, from, to );
        join.addCondition( fromColumn, toColumn, nLinkType );
        getJoinList().add( join );
        return join;
    }

    /**
     * Removes a join between two tables.
     *
     * @param sFromAlias   Alias or name of source table that was defined as a join
     * @param sFromField Source column that was defined as a join
     * @param sToAlias Alias or name of source table that was defined as a join
     * @param sToField Destination column that was defined as a join
     *
     * @throws ReportException
     *
     */
    public void removeJoin( String sFromAlias, String sFromField, String sToAlias, String sToField ) throws ReportException {

        if( sFromAlias == null || sFromAlias.length() <= 0 //
            || sToAlias == null || sToAlias.length() <= 0 //
            || sFromField == null || sFromField.length() <= 0 //
            || sToField == null || sToField.length() <= 0 //
            || sFromAlias.equals( sToAlias ) ) {
            String msg = sFromAlias + "." + sFromField + "->" + sToAlias + "." + sToField;
            throw EngineReportExceptionFactory.createReportException( getContext().getEngine(), "invalidJoin", msg );
        }
        TableSource from = getTablesource( sFromAlias );
        DatabaseField fromField = from.getDatabaseField( sFromField );
        TableSource to = getTablesource( sToAlias );
        DatabaseField toField = to.getDatabaseField( sToField );
        removeJoin( from, fromField, to, toField );
    }

    /**
     * Removes a join between two tables.
     *
     * @param from   Source table that was defined as a join
     * @param fromColumn Source column that was defined as a join
     * @param to Destination table that was defined as a join
     * @param toColumn Destination column that was defined as a join
     *
     */
    public void removeJoin( TableSource from, DatabaseField fromColumn, //
            TableSource to, DatabaseField toColumn ) {
        if( getJoinList() == null ) {
            return;
        }
        if( from == null ) {
            throw ReportNameExceptionFactory.invalidArgumentException //
                ( getContext().getEngine(), null, "fromTableSource" );
        }
        if( to == null ) {
            throw ReportNameExceptionFactory.invalidArgumentException //
                ( getContext().getEngine(), null, "toTableSource" );
        }
        if( from == to ) {
            throw ReportNameExceptionFactory.invalidArgumentException //
                ( getContext().getEngine(), "is same as fromTableSource", "toTableSource" );
        }
        if( fromColumn == null ) {
            throw ReportNameExceptionFactory.invalidArgumentException //
                ( getContext().getEngine(), null, "fromColumn" );
        }
        if( toColumn == null ) {
            throw ReportNameExceptionFactory.invalidArgumentException //
                ( getContext().getEngine(), null, "toColumn" );
        }
        if( fromColumn.tableSource != from ) {
            throw ReportNameExceptionFactory.invalidArgumentException //
                ( getContext().getEngine(), "is not fromTableSource", "fromColumn" );
        }
        if( toColumn.tableSource != to ) {
            throw ReportNameExceptionFactory.invalidArgumentException //
                ( getContext().getEngine(), "is not toTableSource", "toColumn" );
        }

        Join join;
        // If no join holds this exact column pair in this direction, the method returns without
        // any change.
        for( int i = 0; i < getJoinList().size(); i++ ) {
            join = getJoinList().get( i );
            if( join.getSourceTableSource() == from && join.getTargetTableSource() == to ) {
                DatabaseField[] condSource = join.getConditionSourceFields();
                DatabaseField[] condTarget = join.getConditionTargetFields();
                for( int j = 0; j < condSource.length; j++ ) {
                    if( condSource[j] == fromColumn && condTarget[j] == toColumn ) {
                        // Removing the last condition drops the whole Join from the list;
                        // otherwise only that one condition goes.
                        if( condSource.length == 1 ) {
                            getJoinList().removeAt( i );
                        } else {
                            join.removeCondition( j );
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns a textual description of every join condition.
     *
     * @return list of joins.
     */
    public Vector getJoinsView() {
        StringList vMyJoins = new StringList();
        if( getJoinList() != null ) {
            for( int i = 0; i < getJoinList().size(); i++ ) {
                Join join = getJoinList().get( i );
                for( int j = 0; j < join.getConditionCount(); j++ ) {
                    // One entry per condition, e.g. "Orders.CustID =(+) Customers.ID" for a left
                    // outer equality link.
                    vMyJoins.addElement( join.getSourceAlias() + "." + join.getConditionSourceColumn( j ) //
                            + " " + getLinkOperator( join, j ) //
                            + " " + join.getTargetAlias() + "." + join.getConditionTargetColumn( j ) );
                }
            }
        }
        return vMyJoins.toVector();
    }

    /**
     * Returns a vector of all the joins that defined in the report.
     *
     * @return The vector with all joins or an empty vector.
     *
     */
    public Vector getJoinsEntries() {
        return (getJoinList() == null) ? new Vector() : ((JoinList)getJoinList().clone()).toVector();
    }

    private static String getLinkOperator( Join join, int cond ) {
        switch( join.getConditionLinkType( cond ) ) {
        case JOINLINK_EQUALS:
            // The "(+)" outer-join notation only appears on equality links: left outer gives
            // "=(+)", right outer "(+)=". Other operators do not show the join type.
            if( join.getJoinType() == JOINTYPE_LEFT_OUTER ) {
                return "=(+)";
            }
            if( join.getJoinType() == JOINTYPE_RIGHT_OUTER ) {
                return "(+)=";
            }
            return "=";
        case JOINLINK_GREATER_THAN:
            return ">";
        case JOINLINK_GREATER_EQUALS_THAN:
            return ">=";
        case JOINLINK_LESS_THAN:
            return "<";
        case JOINLINK_LESS_EQUALS_THAN:
            return "<=";
        case JOINLINK_NOT_EQUALS:
            return "!=";
        default:
            // Unknown link types are shown as "??".
            return "??";
        }
    }

    /**
     * Reads the database fields and names information from embedded SQL
     * statement
     * @param location file URL
     * @throws ReportException
     *
     */
    public void readDbFromQuery( URL location ) throws ReportException {
        // The reader must be set first, since every later step reaches it through getQueryReader.
        setQueryReader( new QueryFileParser( this, location ) );
        // tell DB reader about the report's summery fields aliases
        getContext().summaryFields = getQueryReader().appendSummaryFields( getContext().summaryFields );
        // tell DB reader about the report's SQL fields
        getContext().sqlFields = getQueryReader().appendSqlFields( getContext().sqlFields );
        setFieldCollection( getQueryReader().getFieldRefMap() );
        // add a formula as record selection formula
        String filterFormula = getQueryReader().buildSelectionFilter();
        // A selection formula is only created for a non-empty filter; otherwise the report's
        // current record selection formula stays as it is.
        if( filterFormula != null && filterFormula.length() > 0 ) {
            getContext().recordSelectionFormula = new FormulaField( getContext() );
            getContext().recordSelectionFormula.setFormula( filterFormula );
            getContext().recordSelectionFormula.fieldType = 1001;
            getContext().recordSelectionFormula.formulaType = 1;
            getContext().recordSelectionFormula.specialType = 8;
            getContext().recordSelectionFormula.fieldName = "Record_Selection";
        }
        getContext().setDatabaseFields( getQueryReader().applyExtraFields( getContext().getDatabaseFields() ) );
    }

    /**
     * Maps a column type from <code>java.sql.Types</code> to the value type of the report.
     *
     * @param sqlType sql type
     * @return ccValue type or -1 if the sql type is unknown
     */
    public static int mapSqlTypeToCCType( int sqlType ) {
        int ccType;
        // The cases are java.sql.Types codes. NUMERIC, DECIMAL, INTEGER, SMALLINT, DOUBLE, FLOAT
        // and REAL, and further down TINYINT and BIGINT, all map to 6.
        switch( sqlType ) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 8:
        case 6:
        case 7:
            ccType = 6;
            break;
        // BOOLEAN here and BIT further down both map to 8.
        case 16:
            ccType = 8;
            break;
        case 1:
        case -15:
        case 12:
        case -9:
        case -8:
        case -10:
        case -16:
        case -11:
        case -1:
        case 2005:
        case 2011:
            ccType = 11;
            break;
        case -6:
        case -5:
            ccType = 6;
            break;

        // DATE, TIME and TIMESTAMP map to three distinct types; convertDateTime is not consulted
        // here.
        case 91:
            ccType = 9;
            break;
        case 92:
            ccType = 10;
            break;
        case 93:
            ccType = 15;
            break;
        case 70:
            ccType = 14;
            break;
        case 1111:
            ccType = 14;
            break;
        case -7:
            ccType = 8;
            break;
        // BINARY, VARBINARY, LONGVARBINARY, NULL, JAVA_OBJECT, DISTINCT, STRUCT, ARRAY, BLOB and
        // REF share 14 with DATALINK and OTHER.
        case -150:
        case -2:
        case -3:
        case -4:
        case 0:
        case 2000:
        case 2001:
        case 2002:
        case 2003:
        case 2004:
        case 2006:
            ccType = 14;
            break;
        default:
            if( BaseUtils.isInfoEnabled() ) {
                BaseUtils.logInfo( "Mapping from sql column type " //
                    + sqlType + " to cc value type failed." );
            }
            // Unknown codes return -1, logged at info level.
            ccType = -1;
        }
        if( ccType != -1 && BaseUtils.isInfoEnabled() ) {
            BaseUtils.logInfo( "mapSqlTypeToCCType(" + sqlType + ")=" + ccType );
        }
        return ccType;
    }

    /**
     * Returns the top level Database object or <code>null</code> if there is no Database
     * object available. The Database object controls the properties and tables of the
     * database connection.
     *
     * @return The top level Database object.
     */
    public Database getDatabase() {
        if( getDatasourceCount() == 0 ) {
            return null;
        }
        return getDatasource( 0 ).getDatabase();
    }

    /**
     * Writes the database tree including all joins to an XML file.
     *
     * @param ps PrintWriter instance
     * @param depth Amount of spaces in the file that will be added before the entry
     */
    final void writeDatabaseXml( PrintWriter ps, int depth ) {
        String indentString = BaseUtils.getSpaces( depth );
        depth++;
        StringBuffer xml = new StringBuffer();
        // Datasources go into the buffer ahead of the opening Database tag, not inside it.
        for( int i = 0; i < datasources.size(); i++ ) {
            final Datasource ds = (Datasource)datasources.get( i );
            ds.writeXml( xml, depth );
        }
        xml.append( indentString + "<" + "Database" + ">\n" );

        // write all joins
        indentString = appendJoinsXml( depth, indentString, xml );

        // write the changes to the query
        if( getQueryChanges() != null ) {
            // Mask entry i adds 2^i: [true,false,true,false,false,false] gives 5. At least six
            // entries are needed. The default array has exactly six, but setQueryChangeMask can
            // replace it.
            int cc = 0;
            if( getQueryChangeMask()[0] ) {
                cc++;
            }
            if( getQueryChangeMask()[1] ) {
                cc += 2;
            }
            if( getQueryChangeMask()[2] ) {
                cc += 4;
            }
            if( getQueryChangeMask()[3] ) {
                cc += 8;
            }
            if( getQueryChangeMask()[4] ) {
                cc += 16;
            }
            if( getQueryChangeMask()[5] ) {
                cc += 32;
            }
            xml.append( indentString + "<" + "QueryChanges" //
                + XmlUtils.attribute( "mask", XmlUtils.valueOf( cc ) ) //
                + XmlUtils.attribute( "count", XmlUtils.valueOf( getQueryChanges().length ) ) //
                + ">\n" );

            depth++;
            for( int i = 0; i < getQueryChanges().length; i++ ) {
                if( getQueryChanges()[i] != null ) {
                    XmlUtils.writeElement( xml, depth, "queryChange", getQueryChanges()[i] );
                } else {
                    // A null change is written as the text "null".
                    XmlUtils.writeElement( xml, depth, "queryChange", "null" );
                }
            }
            depth--;
            indentString = BaseUtils.getSpaces( depth );

            xml.append( indentString + "</" + "QueryChanges" + ">\n" );
        }

        depth--;
        indentString = BaseUtils.getSpaces( depth );

        xml.append( indentString + "</" + "Database" + ">\n" );
        // The whole document is built in memory and printed once.
        ps.print( xml );
    }

    /**
     * Writes database with changes to xml.
     * @param ps print writer
     * @param depth first tag depth
     */
    final void writeDatabaseXmlWithChanges( PrintWriter ps, int depth ) {
        String ts = BaseUtils.getSpaces( depth );
        depth++;
        StringBuffer xml = new StringBuffer();
        for( int i = 0; i < datasources.size(); i++ ) {
            final Datasource ds = (Datasource)datasources.get( i );
            ds.writeXmlWithChanges( xml, depth );
        }

        xml.append( ts + "<" + "Database" + ">\n" );

        // write all joins
        ts = appendJoinsXml( depth, ts, xml );

        // write the changes to the query
        if( getQueryChanges() != null ) {
            // only append changes if record exists
            boolean records = false;
            String[] queryChanges2 = getQueryChanges();
            // Unlike writeDatabaseXml, QueryChanges is only written when at least one entry is
            // non-null, and it has no count attribute.
            for( String queryChange : queryChanges2 ) {
                if( queryChange != null ) {
                    records = true;
                    break;
                }
            }
            if( records ) {
                int cc = 0;
                if( getQueryChangeMask()[0] ) {
                    cc++;
                }
                if( getQueryChangeMask()[1] ) {
                    cc += 2;
                }
                if( getQueryChangeMask()[2] ) {
                    cc += 4;
                }
                if( getQueryChangeMask()[3] ) {
                    cc += 8;
                }
                if( getQueryChangeMask()[4] ) {
                    cc += 16;
                }
                if( getQueryChangeMask()[5] ) {
                    cc += 32;
                }
                xml.append( ts + "<" + "QueryChanges" //
                    + XmlUtils.attribute( "mask", XmlUtils.valueOf( cc ) ) //
                    + ">\n" );

                depth++;
                ts = BaseUtils.getSpaces( depth );
                for( int i = 0; i < getQueryChanges().length; i++ ) {
                    String query = getQueryChanges()[i];
                    if( query != null ) {
                        // <QueryChange value="query"/>
                        query = query.replace( "&", "&amp;" ).replace( "\"", "&quot;" );
                        query = query.replace( "<", "&lt;" ).replace( ">", "&gt;" );
                        xml.append( ts + "<" + "QueryChange value=\"" //
                            + query + "\"/" + ">\n" );
                    } else {
                        // Null entries become value="null".
                        xml.append( ts + "<" + "QueryChange value=\"null\"/" + ">\n" );
                    }
                }
                depth--;
                ts = BaseUtils.getSpaces( depth );
                xml.append( ts + "</" + "QueryChanges" + ">\n" );
            }
        }
        depth--;
        ts = BaseUtils.getSpaces( depth );

        xml.append( ts + "</" + "Database" + ">\n" );
        ps.print( xml );
    }

    /**
     * Appends all joins to the buffer.
     * @param depth buffer depth
     * @param ts string indent
     * @param xml buffer where to write to
     * @return indent
     */
    private String appendJoinsXml( int depth, String ts, StringBuffer xml ) {
        if( getJoinList() != null ) {
            for( int i = 0; i < getJoinList().size(); i++ ) {
                Join join = getJoinList().get( i );
                // Each join ends with a newline, so this extra one leaves a blank line between
                // joins.
                if( i != 0 ) {
                    xml.append( '\n' );
                }
                xml.append( ts );
                xml.append( "<Join from=\"" //
                    + join.getSourceAlias() + "\" to=\"" //
                    + join.getTargetAlias() + "\" type=\"" //
                    + getJoinTypeName( join.getJoinType() ) + "\">" );

                ts = BaseUtils.getSpaces( depth + 1 );
                for( int j = 0; j < join.getConditionCount(); j++ ) {
                    xml.append( '\n' );
                    xml.append( ts );
                    xml.append( "<Link from=\"" + join.getConditionSourceColumn( j ) + "\" to=\"" //
                        + join.getConditionTargetColumn( j ) + "\" type=\"" //
                        + getLinkTypeName( join.getConditionLinkType( j ) ) + "\"/>" );
                }
                ts = BaseUtils.getSpaces( depth );
                xml.append( '\n' );
                xml.append( ts );
                xml.append( "</Join>" );
                xml.append( '\n' );
            }
        }
        // Returns the indent for depth when at least one join was written, otherwise the passed
        // indent unchanged. Callers go on to use it for the QueryChanges tag.
        return ts;
    }

    /**
     * Reads the connection properties of old report XML versions.
     *
     * @param prop Table properties from report XML source.
     * @param parser the current parser that is used to load the engine
     * @param majorVersion major version
     * @param minorVersion minor version
     *
     */
    final void readProperties( Properties prop, ParseContext parser, int majorVersion, //
            int minorVersion ) {
        // Only reports up to version 5.3 carry connection settings in these properties.
        if( majorVersion > 5 || (majorVersion == 5 && minorVersion > 3) ) {
            // nothing to read for newer versions
        } else {
            String emptyValue = "";
            String host = prop.getProperty( "host", emptyValue );
            String catalog = prop.getProperty( "catalog", emptyValue );
            String username = prop.getProperty( "user", emptyValue );
            String password = prop.getProperty( "password", emptyValue );
            // A stored password marks the report as saving passwords. A decryption failure is
            // recorded on the parser and loading goes on.
            if( password != null && password.length() != 0 ) {
                savePassword = true;
                try {
                    password = BaseUtils.decrypt( password );
                } catch( Exception e ) {
                    parser.recordError( e );
                }
            }
            // Unlike the other settings, a missing schema is null rather than emptyValue.
            String domain = prop.getProperty( "schema", null );

            String dll = prop.getProperty( "dll", emptyValue );
            parser.getIntProperty( prop, "type", 0 );
            // create connection from old stored properties
            try {
                // prevent the creation of an empty connection in the new XML format with a single entry
                if( !(majorVersion == 5 && minorVersion == 3 && dll == emptyValue && host == emptyValue) ) {
                    // The condition above compares references, so it only matches when getProperty
                    // handed back the emptyValue default itself for both dll and host. Creation
                    // failures are ignored so that loading continues.
                    createDatasource( dll, host, domain, catalog, username, password );
                }
            } catch( ReportException ignore ) {
                // ignore the exception by now
            }
        }
    }

    /**
     * Returns names of all available columns in the open tables.
     *
     * @return available columns
     */
    public String[] getAllAvailableColumns() {
        StringList columns = new StringList();
        String[] tableAliase = getSqlAliasNames();
        for( int i = 0; i < tableAliase.length; i++ ) {
            String[] cols = getColumnNames( tableAliase[i] );
            // Names are collected in alias order, and duplicates across tables are kept.
            for( int j = 0; j < cols.length; j++ ) {
                columns.addElement( cols[j] );
            }
        }
        return columns.toArray();
    }

    /**
     * @param joinType join type
     * @return join type name
     */
    private static String getJoinTypeName( int joinType ) {
        // Names must stay in step with parseJoinType; an unknown type is written as "inn".
        switch( joinType ) {
        case JOINTYPE_LEFT_OUTER:
            return "loj";
        case JOINTYPE_RIGHT_OUTER:
            return "roj";
        case JOINTYPE_FULL_OUTER:
            return "foj";
        case JOINTYPE_INNER:
            // fall through
        default:
            return "inn";
        }
    }

    /**
     * @param type type
     * @return join type
     */
    static int parseJoinType( final String type ) {
        // Case-insensitive. Anything unrecognized reads back as an inner join.
        if( type.equalsIgnoreCase( "inn" ) ) {
            return JOINTYPE_INNER;
        }
        if( type.equalsIgnoreCase( "foj" ) ) {
            return JOINTYPE_FULL_OUTER;
        }
        if( type.equalsIgnoreCase( "loj" ) ) {
            return JOINTYPE_LEFT_OUTER;
        }
        if( type.equalsIgnoreCase( "roj" ) ) {
            return JOINTYPE_RIGHT_OUTER;
        }
        return JOINTYPE_INNER;
    }

    /**
     * @param linkType link type
     * @return link type
     */
    private static String getLinkTypeName( int linkType ) {
        switch( linkType ) {
        case JOINLINK_GREATER_EQUALS_THAN:
            return "ge";
        case JOINLINK_GREATER_THAN:
            return "gt";
        case JOINLINK_LESS_EQUALS_THAN:
            return "le";
        case JOINLINK_LESS_THAN:
            return "lt";
        case JOINLINK_NOT_EQUALS:
            return "ne";
        case JOINLINK_EQUALS:
            // fall through
        default:
            return "eq";
        }
    }

    /**
     * @param type type
     * @return link type
     */
    static int parseLinkType( final String type ) {
        // Case-sensitive, unlike parseJoinType. Unknown strings read back as an equality link.
        if( type.equals( "eq" ) ) {
            return JOINLINK_EQUALS;
        }
        if( type.equals( "gt" ) ) {
            return JOINLINK_GREATER_THAN;
        }
        if( type.equals( "ge" ) ) {
            return JOINLINK_GREATER_EQUALS_THAN;
        }
        if( type.equals( "lt" ) ) {
            return JOINLINK_LESS_THAN;
        }
        if( type.equals( "le" ) ) {
            return JOINLINK_LESS_EQUALS_THAN;
        }
        if( type.equals( "ne" ) ) {
            return JOINLINK_NOT_EQUALS;
        }
        return JOINLINK_EQUALS;
    }
    
    /**
     * Returns a handle for the SQL source table that can be used later to get all the individual column names
     * and types or to modify table specific options.
     *
     * @param sAlias Alias name for table or name of table
     * @throws ReportException
     * @return a handle for the SQL source table that can be used later to get all the individual column names and types or to modify table specific options
     *
     */
    public TableSource getTablesource( String sAlias ) throws ReportException {
        if( sAlias != null && sAlias.length() != 0 ) {
            // loop over all datasources
            for( int i = 0; i < datasources.size(); i++ ) {
                Datasource db = (Datasource)datasources.get( i );
                for( int j = 0; j < db.getTableSourceCount(); j++ ) {
                    // compare aliases
                    final TableSource tab = db.getTableSource( j );
                    // An exact, case-sensitive alias match across all datasources is tried first.
                    if( tab.getAlias().equals( sAlias ) ) {
                        return tab;
                    }
                }
            }
            // compare without case sensitivity
            for( int i = 0; i < datasources.size(); i++ ) {
                Datasource db = (Datasource)datasources.get( i );
                // The case-insensitive pass only looks at datasources whose database reports
                // isUseQuoteLowerCase; for the others the inner loop does not run.
                boolean upper = db.getDatabase().isUseQuoteLowerCase();
                for( int j = 0; upper && (j < db.getTableSourceCount()); j++ ) {
                    // compare aliases
                    final TableSource tab = db.getTableSource( j );
                    if( tab.getAlias().equalsIgnoreCase( sAlias ) ) {
                        return tab;
                    }
                }
            }
            // Both failure paths, a null or empty alias included, use the same message and error
            // code -1058.
            throw new ReportException( "There is no table source defined with alias \"" + sAlias + "\"", -1058 );
        }
        // we can trow an exception directly
        throw new ReportException( "There is no table source defined with alias \"" + sAlias + "\"", -1058 );
    }

    /**
     * Checks whether the engine contains a datasource with given alias or not.
     *
     * @param alias alias or table name.
     * @return whether the alias exists or not.
     */
    boolean hasAlias( String alias ) {
        // loop over all datasources
        for( int i = 0; i < datasources.size(); i++ ) {
            Datasource db = (Datasource)datasources.get( i );
            for( int k = 0; k < db.getTableSourceCount(); k++ ) {
                // compare aliases
                final TableSource tab = db.getTableSource( k );
                // Always case-insensitive, unlike getTablesource. A differently cased alias can
                // therefore count as present here and still make getTablesource throw.
                if( tab.getAlias().equalsIgnoreCase( alias ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the table source with the given alias.
     *
     * @param aliasName the alias
     * @throws ReportException if the table source can not be removed
     */
    private void removeTableSourceByAlias( String aliasName ) throws ReportException {
        // loop over all datasources
        for( int i = 0; i < datasources.size(); i++ ) {
            Datasource db = (Datasource)datasources.get( i );
            for( int k = 0; k < db.getTableSourceCount(); k++ ) {
                // compare aliases
                final TableSource tab = db.getTableSource( k );
                // Only the first case-insensitive match is removed.
                if( tab.getAlias().equalsIgnoreCase( aliasName ) ) {
                    db.removeTableSource( tab );
                    return;
                }
            }
        }
    }

    /**
     * Adds the datasource to the list.
     *
     * @param ds the datasource
     * @throws ReportException if datasource can nor be added
     */
    void addDatasource( Datasource ds ) throws ReportException {
        // refused while SQL fields exist, unless there is a single datasource with a configuration name
        if( getContext().sqlFields != null && getContext().sqlFields.length > 0 && datasources.size() > 0 && //
                (datasources.size() != 1 || ((Datasource)datasources.get( 0 )).getDataSourceConfigurationName().length() == 0) ) {
            throw EngineReportExceptionFactory.createReportException( getContext().getEngine(), "deleteSQLs" );
        }
        datasources.add( ds );
    }

    /**
     * Removes the datasource from the list.
     *
     * @param ds the datasource
     * @throws ReportException if datasource can nor be removed
     */
    public void removeDatasource( Datasource ds ) throws ReportException {
        // A datasource that still holds table sources is refused.
        if( ds.getTableSourceCount() == 0 ) {
            datasources.remove( ds );
        } else {
            throw EngineReportExceptionFactory.createReportException( getContext().getEngine(), "connectionUsed" );
        }
    }

    /**
     * Gets the datasource.
     *
     * @param i index
     * @return the datasource
     */
    public Datasource getDatasource( int i ) {
        // if there is no datasource we automatically create an empty one.
        // this ensure the DatasourceCount is always >0
        if( i == 0 && datasources.size() == 0 ) {
            try {
                createDatasource( null, null, null, null, null, null );
            } catch( ReportException ignore ) {
                // the parameters are only null values
            }
        }
        // Only index 0 creates a datasource on demand; any other index into an empty list ends in
        // the list's IndexOutOfBoundsException.
        return (Datasource)datasources.get( i );
    }

    /**
     * Gets the number of datasources.
     *
     * @return the number of datasources
     */
    public int getDatasourceCount() {
        return datasources.size();
    }

    /**
     * Defines a SQL table source.
     *
     * @param sql The SQL statement that provides the data rows for the table source.
     * @param alias the alias or ""
     * @param ds the source
     * @param addColumns whether to add columns or not
     * @throws ReportException  if SQL table can not be created
     *
     */
    void setSqlStatement( String sql, String alias, Datasource ds, //
            boolean addColumns ) throws ReportException {
        // If the first table source of ds already has SQL, only that statement is replaced and
        // refreshed. alias and addColumns are then ignored, and the other table sources stay.
        if( ds.getTableSourceCount() >= 1 ) {
            TableSource first = ds.getTableSource( 0 );
            if( first.getSql() != null && first.getSql().length() != 0 ) {
                // change available table source, do not create a new one
                first.setSql( sql );
                try {
                    first.refresh();
                } catch( SQLException e ) {
                    if( BaseUtils.isErrorEnabled() ) {
                        BaseUtils.logError( "Set SQL not successful" );
                        BaseUtils.logError( e );
                    }
                    throw EngineReportExceptionFactory.createWrapException( ds.getEngine(), e );
                }
                return;
            }
        }

        // create a new SQL table source
        getContext().getEngine().checkReady();
        // Only the creation path checks that the engine is ready.
        try {
            if( BaseUtils.isInfoEnabled() ) {
                BaseUtils.logInfo( "Set SQL statement: " + sql );
            }
            createSqlTableSource( alias, ds, sql, addColumns );
            // No dump is written while the report is loading.
            if( ReportConfig.isLogData() && !getContext().isLoading() ) {
                CoreFileDumper.writeEngine( getContext().getEngine(), "_afterSetSQL_" );
            }
        } catch( Throwable e ) {
            // Any failure, runtime errors included, is logged and rethrown wrapped.
            if( BaseUtils.isErrorEnabled() ) {
                BaseUtils.logError( "Set SQL not successful" );
                BaseUtils.logError( e );
            }
            throw EngineReportExceptionFactory.createWrapException( getContext().getEngine(), e );
        }
    }

    /**
     * Returns the table source with the given alias if it exists, otherwise a new table source.
     * This method will not add the tablesource to the datasource.
     *
     * @param tableSelect identifier, never <code>null</code>
     * @param alias alias name
     * @return the tablesource, never <code>null</code>
     */
    TableSource getOrCreateTableSource( String tableSelect, String alias ) {
        // table already defined in alias
        try {
            // If the lookup throws despite hasAlias, a new table source is built instead.
            if( hasAlias( alias ) ) {
                return getTablesource( alias );
            }
        } catch( ReportException e ) {
            // ignore this, we create a new source
        }
        TableSource tab = new TableSource( getContext().getEngine() );
        tab.normalizeIdentifier( tableSelect );
        tab.restoreAlias( alias );
        return tab;
    }

    /**
     * Creates a datasource.
     *
     * @param dll dll
     * @param host the host name
     * @param schema schema
     * @param catalog catalog
     * @param username username
     * @param password password
     * @return datasource
     *
     * @throws ReportException  if datasource can not be created
     */
    public Datasource createDatasource( String dll, String host, String schema, String catalog, //
            String username, String password ) throws ReportException {
        // reuse the first connection if there are several and it has no configuration name
        if( (datasources.size() > 1) && getDatasource( 0 ).getDataSourceConfigurationName().length() == 0 ) {
            // Reuse only happens with two or more datasources and a first one without a
            // configuration name; with exactly one datasource a second is added. The reused one
            // takes the new settings, and its schema and catalog lose their modified flags.
            Datasource ds = getDatasource( 0 );
            ds.setDll( dll );
            ds.setHost( host );
            ds.setSchema( schema );
            ds.setSchemaModified( false );
            ds.setCatalog( catalog );
            ds.setCatalogModified( false );
            ds.setUsername( username );
            ds.setPassword( password );
            // return the modified one
            return ds;
        }
        // create the connection and add it to the list
        Datasource ds = new Datasource( dll, host, schema, catalog, username, password, getContext().getEngine() );
        // addDatasource refuses the new datasource while the report has SQL fields, unless the
        // only existing datasource has a configuration name.
        addDatasource( ds );
        return ds;
    }

    /**
     * Creates a datasource.
     *
     * @param dll dll
     * @param URL url
     * @param username username
     * @param password password
     * @return datasource
     *
     * @throws ReportException  if error occurs the exception will be thrown
     */
    public Datasource createDatasource( String dll, String URL, String username, String password ) throws ReportException {
        // reuse the first connection if there are several and it has no configuration name
        if( (datasources.size() > 1) && getDatasource( 0 ).getDataSourceConfigurationName().length() == 0 ) {
            Datasource ds = getDatasource( 0 );
            ds.setDll( dll );
            // The schema and catalog of a reused datasource are left as they were.
            ds.setUrl( URL );
            ds.setUsername( username );
            ds.setPassword( password );
            // return the modified one
            return ds;
        }
        // create the connection and add it to the list
        Datasource ds = new Datasource( dll, URL, username, password, getContext().getEngine() );
        addDatasource( ds );
        return ds;
    }

    /**
     * Creates a datasource with given name.
     *
     * @param configurationName name of the datasource configuration
     * @throws ReportException if the configuration does not exist
     * @return datasource
     */
    public Datasource createDatasource( String configurationName ) throws ReportException {
        if( !DataSourceConfigurationManager.exists( configurationName ) ) {
            // An unknown configuration name fails before any datasource is touched.
            throw new ReportException( configurationName + " does not exists", 12345 );
        }
        // reuse the first connection if there are several and it has no configuration name
        if( (datasources.size() > 1) && getDatasource( 0 ).getDataSourceConfigurationName().length() == 0 ) {
            Datasource ds = getDatasource( 0 );
            ds.setDataSourceConfigurationName( configurationName );
            // return the modified one
            return ds;
        }
        // create the connection and add it to the list
        Datasource ds = new Datasource( configurationName, getContext().getEngine() );
        addDatasource( ds );
        return ds;
    }

    /**
     * @param join join
     * @param sb buffer
     */
    private static void appendJoinCondition( Join join, StringBuffer sb ) {
        sb = sb == null ? new StringBuffer() : sb;
        // Each condition becomes "({A.x} = {B.y})". Because sb is shared across calls, conditions
        // from all joins are chained with " AND ": "({Orders.CustID} = {Customers.ID}) AND
        // ({Orders.Date} >= {Customers.Since})".
        for( int i = 0; i < join.getConditionCount(); i++ ) {
            StringBuffer join2 = new StringBuffer();
            join2.append( '(' );
            join2.append( '{' );
            join2.append( join.getSourceAlias() );
            join2.append( '.' );
            join2.append( join.getConditionSourceColumn( i ) );
            join2.append( '}' );
            switch( join.getConditionLinkType( i ) ) {
            case DatabaseTables.JOINLINK_EQUALS:
                join2.append( " = " );
                break;
            case DatabaseTables.JOINLINK_GREATER_THAN:
                join2.append( " > " );
                break;
            case DatabaseTables.JOINLINK_GREATER_EQUALS_THAN:
                join2.append( " >= " );
                break;
            case DatabaseTables.JOINLINK_LESS_THAN:
                join2.append( " < " );
                break;
            case DatabaseTables.JOINLINK_LESS_EQUALS_THAN:
                join2.append( " <= " );
                break;
            case DatabaseTables.JOINLINK_NOT_EQUALS:
                // Not-equals is written "<>" here but "!=" in getJoinsView. An unknown link type
                // leaves no operator between the two fields.
                join2.append( " <> " );
                break;
            default:
                // do nothing
            }
            join2.append( '{' );
            join2.append( join.getTargetAlias() );
            join2.append( '.' );
            join2.append( join.getConditionTargetColumn( i ) );
            join2.append( '}' );
            join2.append( ')' );
            if( sb.length() != 0 ) {
                sb.append( " AND " );
            }
            sb.append( join2 );
        }
    }

    /**
     * Builds one formula containing the conditions of all formula joins and sets it to the given field.
     *
     * @param formula formula
     */
    void buildJoinFormula( FormulaField formula ) {
        StringBuffer sb = new StringBuffer();
        // add every join to the formula
        for( int i = 0; i < getFormulaJoins().size(); i++ ) {
            final Join join = (Join)getFormulaJoins().elementAt( i );
            appendJoinCondition( join, sb );
        }
        // set the formula
        formula.setFormula( sb.toString() );
    }

    /**
     * Defines whether it is allowed to join tables or not.
     *
     * @param flag false if it is not allowed to make joins, otherwise true.
     * @see #setTablesJoined
     */
    void setJoinAllowed( boolean flag ) {
        joinAllowed = flag;
    }

    /**
     * Checks if it is allowed to join tables.
     *
     * @return the flag set by <code>setJoinAllowed</code>
     * @see #setJoinAllowed
     */
    boolean isJoinAllowed() {
        return joinAllowed;
    }

    /**
     * Defines whether the tables are actually joined or not.
     *
     * @param flag the tables joined flag
     * @see #setJoinAllowed
     */
    void setTablesJoined( boolean flag ) {
        tablesJoined = flag;
    }

    /**
     * Checks whether the tables are joined or not.
     *
     * @return the flag set by <code>setTablesJoined</code>
     * @see #setTablesJoined
     */
    boolean isTablesJoined() {
        return tablesJoined;
    }

    /**
     * Sets a flag that tells if we already checked joins.
     *
     * @param flag true when the joins were checked
     */
    void setJoinsChecked( boolean flag ) {
        joinsChecked = flag;
    }

    /**
     * Gets the flag value that has been set by <code>setJoinsChecked</code>.
     *
     * @return the joins were checked flag
     * @see #setJoinsChecked
     */
    boolean isJoinsChecked() {
        return joinsChecked;
    }

    /**
     * Sets a flag that tells us we detected a join cycle on tables already.
     *
     * @param flag true when a join cycle was detected
     */
    void setCycleDetected( boolean flag ) {
        cycleDetected = flag;
    }

    /**
     * Gets the flag value that has been set by <code>setCycleDetected</code>
     *
     * @return the cycle detected flag
     * @see #setCycleDetected
     */
    boolean isCycleDetected() {
        return cycleDetected;
    }

    /**
     * Sets a collection containing all fields as they are selected or were modified
     * by a query modification.
     *
     * @param fields the loaded field collection
     *
     */
    void setFieldCollection( DatabaseFieldList fields ) {
        fieldCollection = fields;
    }

    /**
     * Returns the field collection set by <code>setFieldCollection</code>.
     *
     * @return the field collection
     *
     */
    DatabaseFieldList getFieldCollection() {
        return fieldCollection;
    }

    /**
     * Returns the report that is linked to this database tables collection.
     *
     * @return report
     */
    Report getContext() {
        return context;
    }

    /**
     * Sets the query name.
     *
     * @param queryName query name
     */
    void setQueryName( String queryName ) {
        this.queryName = queryName;
    }

    /**
     * Returns the query name passed by <code>setQueryName</code>.
     *
     * @return query name
     */
    String getQueryName() {
        return queryName;
    }

    /**
     * Sets the query description.
     *
     * @param queryDescription description
     */
    void setQueryDescription( String queryDescription ) {
        this.queryDescription = queryDescription;
    }

    /**
     * Returns the query description passed by <code>setQueryDescription</code>
     *
     * @return query description
     */
    String getQueryDescription() {
        return queryDescription;
    }

    /**
     * Returns the join list
     *
     * @return join list
     */
    JoinList getJoinList() {
        return joinList;
    }

    /**
     * Defines whether the database tables are initialized.
     *
     * @param flag initialized
     */
    void setInitialized( boolean flag ) {
        initialized = flag;
    }

    /**
     * Returns true if the database tables are initialized
     *
     * @return initialized
     */
    boolean isInitialized() {
        return initialized;
    }

    /**
     * Sets the formula joins.
     *
     * @param formulaJoins joins
     */
    void setFormulaJoins( Vector formulaJoins ) {
        this.formulaJoins = formulaJoins;
    }

    /**
     * @return joins
     */
    Vector getFormulaJoins() {
        return formulaJoins;
    }

    /**
     * @param queryReader Sets the query reader.
     */
    void setQueryReader( QueryFileParser queryReader ) {
        this.queryReader = queryReader;
    }

    /**
     * @return query reader
     */
    QueryFileParser getQueryReader() {
        return queryReader;
    }

    /**
     * Set the alias map
     * @param aliasMap map
     */
    void setAliasMap( HashMap aliasMap ) {
        this.aliasMap = aliasMap;
    }

    /**
     * Returns the alias map
     * @return aliasMap
     */
    HashMap getAliasMap() {
        return aliasMap;
    }

    /**
     * Sets the column map
     * @param columnMap column map
     */
    void setColumnMap( HashMap columnMap ) {
        this.columnMap = columnMap;
    }

    /**
     * Gets the column map
     * @return column map
     */
    HashMap getColumnMap() {
        return columnMap;
    }

    /**
     * Sets the type map
     * @param typeMap map
     */
    void setTypeMap( HashMap typeMap ) {
        this.typeMap = typeMap;
    }

    /**
     * Gets the type map
     * @return type map
     */
    HashMap getTypeMap() {
        return typeMap;
    }

    /**
     * Sets the prompt fields
     * @param promptFields prompt fields
     */
    void setPromptFields( PromptField[] promptFields ) {
        this.promptFields = promptFields;
    }

    /**
     * Gets the prompt fields
     * @return prompt fields
     */
    PromptField[] getPromptFields() {
        return promptFields;
    }

    /**
     * Sets the alias list
     * @param aliasList alias list
     */
    void setAliasList( StringList aliasList ) {
        this.aliasList = aliasList;
    }

    /**
     * Gets the alias list
     * @return alias list
     */
    StringList getAliasList() {
        return aliasList;
    }

    /**
     * Sets the query change mask
     * @param changeMask mask
     */
    void setQueryChangeMask( boolean[] changeMask ) {
        this.queryChangeMask = changeMask;
    }

    /**
     * Gets the query change mask
     * @return mask
     */
    boolean[] getQueryChangeMask() {
        return queryChangeMask;
    }

    /**
     * Sets the query changes
     * @param changes changes
     */
    void setQueryChanges( String[] changes ) {
        this.queryChanges = changes;
    }

    /**
     * Gets the query changes
     * @return changes
     */
    String[] getQueryChanges() {
        return queryChanges;
    }

}

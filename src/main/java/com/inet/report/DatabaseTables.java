package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.list.JoinList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * The class DatabaseTables represents all database tables inside a report: the datasources with
 * their table sources and the joins between the table sources.
 */
public class DatabaseTables implements Serializable
{

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -5666089353307737697L;

    /**
     * Character used to prefix database object names if they start with '_' or a number
     */
    private static final char ALIAS_REPLACING_CHAR = 'Z';

    /** Join constant for Inner join. */
    public final static int JOINTYPE_INNER = 21;

    /** Join constant for Right outer join. */
    public final static int JOINTYPE_RIGHT_OUTER = 22;

    /** Join constant for Left outer join. */
    public final static int JOINTYPE_LEFT_OUTER = 23;

    /** Join constant for Full outer join. */
    public final static int JOINTYPE_FULL_OUTER = 24;

    /** Join link constant for Equals join. */
    public final static int JOINLINK_EQUALS = 1;

    /** Join link constant for Greater than join. */
    public final static int JOINLINK_GREATER_THAN = 2;

    /** Join link constant for Greater equals than join. */
    public final static int JOINLINK_GREATER_EQUALS_THAN = 3;

    /** Join link constant for Less than join. */
    public final static int JOINLINK_LESS_THAN = 4;

    /** Join link constant for Less equals than join. */
    public final static int JOINLINK_LESS_EQUALS_THAN = 5;

    /** Join link constant for Not equals join. */
    public final static int JOINLINK_NOT_EQUALS = 6;

    static final int CONVERT_DATETIME_TO_DATE = 1;

    private static final String EQUAL_JOIN_SIGN = "=";

    private static final String LEFT_OUTER_JOIN_SIGN = "=(+)";

    private static final String RIGHT_OUTER_JOIN_SIGN = "(+)=";

    private static final String GREATER_JOIN_SIGN = ">";

    private static final String LESSER_JOIN_SIGN = "<";

    private static final String GREATER_OR_EQUAL_JOIN_SIGN = ">=";

    private static final String LESSER_OR_EQUAL_JOIN_SIGN = "<=";

    private static final String NOT_EQUAL_JOIN_SIGN = "!=";

    private static final String UNKNOWN_JOIN_SIGN = "??";

    // whether the joins are executed on the database
    private boolean joinsExecutedOnDB = true;

    // whether the sorting is executed on the database
    private boolean sortExecutedOnDB = false;

    // whether the record selection is executed on the database
    private boolean whereExecutedOnDB = false;

    // the state of the record selection on the database
    private WhereOnDB whereType = WhereOnDB.full;

    // whether the distinct clause is executed on the database
    private boolean distinctExecutedOnDB = false;

    /**
     * Database fields which are ignored by the distinct clause of the select statement.
     */
    private DatabaseFieldList tempDBFieldsIgnoredByDistinct = null;

    /**
     * How much of the record selection runs on the database. With whereExecutedOnDB set, partial
     * makes both canWhereExecuteOnDB and isFilterLocally true, while empty makes both false.
     */
    enum WhereOnDB {
        full, partial, cannot, empty
    }

    /**
     * holds the parent renderer
     */
    private final RendererBase<?> renderer;

    /**
     * holds default sql statements.
     */
    private StringList defaultSql;

    /**
     * indicates that the low level data retrieval should not be done, but only the default sql
     * statement should be prepared
     */
    private boolean executeOnlyForGetDefaultSql = false;

    private FieldList columns;

    /**
     * holds all separate datasources.
     */
    private ArrayList<Datasource> datasources = new ArrayList<Datasource>();

    private final JoinList joins;

    /**
     * Database password save flag.
     */
    private boolean savePassword;

    private int convertDateTime;

    @Deprecated
    private boolean queryFileNotFound = false;

    private Vector<Join> joinsInACycle = null;

    /**
     * Transient: the query is not part of the serialized state.
     */
    private transient Query query;

    @Deprecated
    private HashMap<String, String> queryMapping;

    @Deprecated
    private HashMap<String, SQLField> queryExpressions;

    @Deprecated
    private HashMap<String, SummaryField> querySummaries;

    private PromptField[] queryPrompts;

    private StringList spParameterForBuggyJDBCDriver = null;

    // greater than 0 if only the connection is needed and no data should be fetched
    private int rdcGetConnection = 0;

    /**
     * Qry file changes flags.
     */
    @Deprecated
    private boolean[] qryChanges = new boolean[6];

    /**
     * strings for the changes in qry file.
     */
    @Deprecated
    private String[] qryChangeStrings;

    /**
     * Constructor for class DatabaseTables. Creates a database tables object for the supplied
     * report engine.
     * 
     * @param renderer The engine for which the database table object is being created.
     */
    DatabaseTables( RendererBase<?> renderer )
    {
        this.renderer = renderer;
        joins = new JoinList();
    }

    /**
     * Sets whether the date/time fields should be converted to date only
     * 
     * @param convertDateTimeToDate flag telling if the date time fields should be converted to date
     *            only
     */
    void setConvertDateTime( int convertDateTimeToDate )
    {
        convertDateTime = convertDateTimeToDate;
    }

    /**
     * Queries whether the date time fields are to be converted to date only.
     * 
     * @return flag tell if the date time fields should be converted to date only
     */
    int getConvertDateTime()
    {
        return convertDateTime;
    }

    /**
     * Sets whether the database password is to be stored inside the report.
     * 
     * @param savePassword Flag telling if the password is to be saved.
     * @throws ReportException Thrown when the function fails.
     */
    public void setSavePassword( boolean savePassword ) throws ReportException
    {
        // The report check runs first, so a failing check leaves the flag unchanged.
        getRenderer().getEngine().checkReport();

        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "Set Save Password: " + savePassword );
        }

        this.savePassword = savePassword;
    }

    /**
     * Sets whether the password is stored.
     * 
     * @param savePassword Whether the password is to be stored within the report.
     */
    void setSavePasswordIntern( boolean savePassword )
    {
        // No report check is made here; load uses this while reading old report files.
        this.savePassword = savePassword;
    }

    /**
     * Queries whether the password for the report is stored.
     * 
     * @return True if the password is saved.
     */
    public boolean isSavePassword()
    {
        return savePassword;
    }

    /**
     * Change a sql select statement to return no rows. Representation of
     * "select a from b where c" will be changed to "select a from b where 1=0 and c".
     * "select a from b order by c will be "select a from b where 1=0 order by c". "select a from b
     * will be "select a from b where 1=0".
     * 
     * @param sql the sql to change
     * @return The string
     */
    public static String changeWhereToNoRows( String sql )
    {
        // Stored procedure calls are returned untouched, including their surrounding whitespace.
        // The keyword test runs on a lowercased copy, but every other result is built from the
        // trimmed original text.
        String help = sql.trim().toLowerCase();
        if( help.startsWith( "call" ) || help.startsWith( "exec" ) || help.startsWith( "{call" ) || help.startsWith( "{?=call" ) )
        {
            // for stored procedure, return not modified sql statement
            return sql;
        }

        // trim string
        help = sql.trim();

        // remove end of string characters
        while( help.endsWith( ";" ) )
        {
            help = help.substring( 0, help.length() - 1 );
        }

        // parse string
        String delim = " (){}[]\"'.\n\r\t";
        // position is the character offset of the current token within help. Every branch must
        // advance it by the token length, otherwise the substring splices below cut the text in
        // the wrong place.
        boolean textEntered = false;
        boolean doubleTextEntered = false;
        int accoladeDepth = 0;
        int braceDepth = 0;
        int bracketDepth = 0;
        int position = 0;
        // Delimiters are returned as tokens, so the scanner sees quotes and brackets and position
        // stays in step with the text. Because line breaks and dots are delimiters, "b\nwhere"
        // still yields a separate keyword token, while a word such as "somewhere" never matches.
        StringTokenizer st = new StringTokenizer( help, delim, true );
        String token;
        while( st.hasMoreTokens() )
        {
            // read token
            token = st.nextToken();
            int tokenLen = token.length();
            if( token.equalsIgnoreCase( " " ) )
            {
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( "{" ) )
            {
                accoladeDepth++;
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( "}" ) )
            {
                accoladeDepth--;
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( "(" ) )
            {
                braceDepth++;
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( ")" ) )
            {
                braceDepth--;
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( "[" ) )
            {
                bracketDepth++;
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( "]" ) )
            {
                bracketDepth--;
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( "\"" ) )
            {
                doubleTextEntered = !doubleTextEntered;
                position++;
                continue;
            }
            if( token.equalsIgnoreCase( "'" ) )
            {
                textEntered = !textEntered;
                position++;
                continue;
            }
            // Keywords count only at top level. Inside quotes, braces, parentheses or brackets
            // they belong to literals, escapes or subqueries. "select * from (select x from t
            // where y) q" therefore gets " WHERE 1=0" appended and its subquery is left alone.
            if( doubleTextEntered || textEntered || accoladeDepth != 0 || braceDepth != 0 || bracketDepth != 0 )
            {
                position += tokenLen;
                continue;
            }
            if( token.equalsIgnoreCase( "WHERE" ) )
            {
                // The existing condition is kept after "AND": "select a from b where c" gives
                // "select a from b WHERE 1=0 AND c". The keyword itself is rewritten in upper
                // case.
                return help.substring( 0, position ) + "WHERE 1=0 AND" + help.substring( position + tokenLen, help.length() );
            }
            if( token.equalsIgnoreCase( "ORDER" ) || token.equalsIgnoreCase( "HAVING" ) || token.equalsIgnoreCase( "GROUP" ) )
            {
                // The condition is inserted in front of the clause: "select a from b group by a"
                // gives "select a from b WHERE 1=0 group by a".
                return help.substring( 0, position ) + "WHERE 1=0 " + help.substring( position, help.length() );
            }
            position += tokenLen;
        }
        // No top-level clause was found, so the condition is appended at the end.
        return help + " WHERE 1=0";
    }

    /**
     * Change aliases of available database fields: creates a new table source for the sql
     * statement and removes all other table sources. If (comparedWithDatabase=true) the columns
     * are taken from jdbc; if (comparedWithDatabase=false) they are taken from the old tables.
     * 
     * @param newAlias new alias for table
     * @param datasource the datasource for the table
     * @param sql The new sql statement.
     * @param comparedWithDatabase true if the table should be compared with database columns
     * @throws ReportException Thrown when the function fails.
     */
    private void changeAllAliases( String newAlias, Datasource datasource, String sql, boolean comparedWithDatabase ) throws ReportException
    {
        // The statement is run with a condition that returns no rows, so only its column metadata
        // is read.
        String testSql = changeWhereToNoRows( sql );

        // createTableSource returns the existing table source if one is already aliased
        // "QueryTest".
        TableSource tempTableSource = createTableSource( "QueryTest", "QueryTest" );
        tempTableSource.setSql( testSql );
        tempTableSource.setDatasource( datasource );
        ResultSet rs = null;

        try
        {
            String[] names = null;
            int[] ccTypes = null;
            int count;
            if( comparedWithDatabase )
            {
                rs = tempTableSource.getResultSet();
                ResultSetMetaData mitaDat = rs.getMetaData();
                count = mitaDat.getColumnCount();
                names = new String[count];
                ccTypes = new int[count];
                for( int i = 1; i <= count; i++ )
                {
                    // ResultSetMetaData indexes start at 1 and the arrays at 0. A column without a
                    // usable name is rejected, and the error reports its 1-based position.
                    names[i - 1] = tempTableSource.getColumnName( mitaDat.getColumnName( i ), mitaDat.getColumnLabel( i ), i - 1 );
                    if( names[i - 1].length() == 0 )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.ColumnsNoName, new Integer( i ) );
                    }
                    ccTypes[i - 1] = DatabaseTables.mapSqlTypeToCCType( mitaDat.getColumnType( i ) );
                }
            }
            else
            {
                // fill columnNames for sql statement and sqlTypes array
                // by the values of all tables
                StringList columnNameList = new StringList();
                IntList sqlTypeList = new IntList();
                for( int ds = 0; ds < getDatasourceCount(); ds++ )
                {
                    Datasource dataSource = getDatasource( ds );
                    for( int tableSource = 0; tableSource < dataSource.getTableSourceCount(); tableSource++ )
                    {
                        TableSource field = dataSource.getTableSource( tableSource );
                        for( int column = 0; column < field.getColumnCount(); column++ )
                        {
                            String columnName = field.getColumnName( column );
                            int sqlType = field.getColumnType( column );
                            if( !columnNameList.contains( columnName ) )
                            {
                                columnNameList.addElement( columnName );
                                sqlTypeList.addElement( sqlType );
                            }
                        }
                    }
                }
                count = columnNameList.size();
                names = columnNameList.toArray();
                ccTypes = sqlTypeList.toArray();
            }

            // The new table source is created before the fields are moved to newAlias. If moving
            // the fields fails, the table source is removed again so that no half-built one stays
            // behind, and the original error is rethrown.
            TableSource newTs = datasource.createTableSource( newAlias, newAlias );
            newTs.setSql( sql );
            for( int column = 0; column < count; column++ )
            {
                newTs.addColumn( names[column], ccTypes[column] );
            }
            try
            {
                // change all database fields on the new tables and fields
                getRenderer().getFields().changeAllAliases( newAlias, datasource );
            }
            catch( ReportException re )
            {
                // remove junk tablesource
                try
                {
                    datasource.removeTableSource( newTs );
                }
                catch( ReportException e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e );
                    }
                }
                throw re;
            }

            // Only after the fields were moved are all other table sources removed, across all
            // datasources. The new one is recognised by a case-insensitive alias comparison.
            String[] aliasNames = getSqlAliasNames();
            for( int a = 0; a < aliasNames.length; a++ )
            {
                if( aliasNames[a].equalsIgnoreCase( newTs.getAlias() ) )
                {
                    // keep the new table source
                    continue;
                }
                removeSqlSource( aliasNames[a] );
            }
        }
        catch( SQLException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            // close the resultset, statement
            try
            {
                if( rs != null && !rs.isClosed() )
                {
                    rs.close();
                }
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
            }
            // The statement held by the renderer is also closed and cleared so that a later query
            // does not reuse it. It stays set if closing it fails.
            if( renderer.st != null )
            {
                try
                {
                    if( !renderer.st.isClosed() )
                    {
                        renderer.st.close();
                    }
                    renderer.st = null;
                }
                catch( SQLException e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e );
                    }
                }
            }
        }
    }

    /**
     * Builds an alias for sql table with or without extension.
     * 
     * @param alias the alias to extend if needed
     * @param dataFactory the data factory of the table
     * @return Alias with required extension.
     */
    final String buildAlias( String alias, DataFactory dataFactory )
    {
        // Builds an alias that contains only ASCII letters, digits and underscores, does not start
        // with an underscore or a digit, fits the alias length limit of the database and is unique
        // among all table sources of the report. Uniqueness is checked case-insensitively through
        // existsTableSource. Data factories other than Database have no length limit.
        String modifiedAlias = alias;
        int maxAliasNameLength = Integer.MAX_VALUE;
        if( dataFactory instanceof Database )
        {
            Database db = (Database)dataFactory;
            db.loadKeywords( this );
            maxAliasNameLength = db.getMaxAliasNameLength();
            if( modifiedAlias.length() > maxAliasNameLength )
            {
                // A name that is too long keeps its tail, not its head. With a limit of 8,
                // "SCHEMA.CUSTOMERS" becomes "USTOMERS". The owner is stripped after this cut, so
                // only a dot that survives the cut is seen.
                modifiedAlias = modifiedAlias.substring( modifiedAlias.length() - maxAliasNameLength );
            }
        }
        // check alias name for syntax faults
        // remove owner
        int idx;
        // With escape-everything the dot is not treated as an owner separator. It stays in the
        // name and becomes '_' in the character pass below.
        if( dataFactory.getConfiguration().isUseEscapeEverything() )
        {
            // alias name must not be with owner
            idx = -1;
        }
        else
        {
            idx = modifiedAlias.lastIndexOf( '.' );
        }

        if( idx != -1 )
        {
            modifiedAlias = modifiedAlias.substring( idx + 1 );
        }

        if( modifiedAlias.length() > 0 )
        {
            // name must not begin with _ or number
            if( modifiedAlias.charAt( 0 ) == '_' || ( modifiedAlias.charAt( 0 ) >= '0' && modifiedAlias.charAt( 0 ) <= '9' ) )
            {
                modifiedAlias = modifiedAlias.substring( 1 );
                // check again the first letter (len>=2)
                if( modifiedAlias.charAt( 0 ) == '_' || ( modifiedAlias.charAt( 0 ) >= '0' && modifiedAlias.charAt( 0 ) <= '9' ) )
                {
                    modifiedAlias = ALIAS_REPLACING_CHAR + modifiedAlias;
                }
            }
            char[] chars = modifiedAlias.toCharArray();
            boolean change = false;
            for( int i = 0; i < chars.length; i++ )
            {
                char chr = chars[i];
                // Every character outside A-Z, a-z, 0-9 and '_' becomes '_', and that includes
                // non-ASCII letters.
                if( !( chr >= 'A' && chr <= 'Z' || chr >= 'a' && chr <= 'z' || chr >= '0' && chr <= '9' || chr == '_' ) )
                {
                    chars[i] = '_';
                    change = true;
                }
            }
            if( change )
            {
                modifiedAlias = new String( chars );
            }

            // alias must not begin with _
            if( chars.length > 0 && chars[0] == '_' )
            {
                modifiedAlias = "tableAlias";
            }

            // Numbered variants are built from the name as it was before the quoting underscore
            // was appended. A clash therefore gives "ORDER_2", not "ORDER__2".
            String prefix = modifiedAlias;
            if( dataFactory instanceof Database && ( (Database)dataFactory ).needQuote( modifiedAlias ) )
            {
                // The appended underscore must still fit the limit, so a name that is already at
                // the maximum length loses its last character first.
                if( modifiedAlias.length() == maxAliasNameLength )
                {
                    modifiedAlias = modifiedAlias.substring( 0, modifiedAlias.length() - 1 );
                }
                modifiedAlias += "_";
            }
            // Suffixes start at 2. If "ORDERS" is taken, the candidates are "ORDERS_2", "ORDERS_3"
            // and so on. The check ignores case, so an existing "orders" also counts as taken.
            int suffix = 2;
            // append a number until the alias is unique
            while( existsTableSource( modifiedAlias ) )
            {
                String addition = String.valueOf( suffix++ );
                // This is reached only when the number alone is longer than the limit; at that
                // point no candidate can fit.
                if( addition.length() > maxAliasNameLength )
                {
                    // the limit was reached
                    throw new IllegalStateException( "can not find the alias name for table: modifier=" + addition );
                }
                // The prefix is shortened so that prefix, underscore and number fit together. With
                // a limit of 8, "CUSTOMER" and suffix "2" give "CUSTOM_2". The shortened prefix is
                // kept for all later suffixes.
                if( prefix.length() + 1 + addition.length() > maxAliasNameLength )
                {
                    // cut the prefix
                    prefix = prefix.substring( 0, maxAliasNameLength - 1 - addition.length() );
                }
                modifiedAlias = prefix + "_" + addition;
            }
        }
        else
        {// the alias is empty: derive one from the hash code
            // The decimal digits of the hash code are shifted into letters ('0' + 49 is 'a', so
            // '0'..'9' become 'a'..'j'), and a minus sign becomes 'z'. A hash code of -123 gives
            // "zbcd". The result consists only of letters, so the recursive call takes the
            // non-empty branch and ends.
            char[] chars = String.valueOf( alias.hashCode() ).toCharArray();
            for( int i = 0; i < chars.length; i++ )
            {
                if( chars[i] == '-' )
                {
                    chars[i] = 'z';
                }
                else
                {
                    chars[i] += 49;
                }
            }
            modifiedAlias = buildAlias( new String( chars ), dataFactory );
        }
        return modifiedAlias;
    }

    /**
     * Removes the table source with the given alias.
     * 
     * @param sqlAlias <code>{@link String}</code> The SQL alias for which you want to remove the
     *            tables.
     * @throws ReportException Thrown when registry does not contain SQL alias.
     */
    public void removeSqlSource( String sqlAlias ) throws ReportException
    {
        // An unknown alias is an error here, unlike removeTableSource, which silently does
        // nothing.
        if( existsTableSource( sqlAlias ) )
        {
            removeTableSource( sqlAlias );
        }
        else
        {
            Object[] p = { sqlAlias };
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidAliasOrTableName, p );
        }
    }

    /**
     * Returns the identifier names of the sql sources. This method will return a string array
     * containing the database identifiers of the currently available sql sources.
     * 
     * @return String[]
     */
    public String[] getSqlSourcesView()
    {
        StringList tablesList = new StringList();
        for( int i = 0; i < datasources.size(); i++ )
        {
            Datasource datasource = datasources.get( i );
            for( int j = 0; j < datasource.getTableSourceCount(); j++ )
            {
                tablesList.addElement( datasource.getTableSource( j ).getDatabaseIdentifier() );
            }
        }
        return tablesList.toArray();
    }

    /**
     * Returns the current status of joins created between sql sources.
     * 
     * @return boolean
     */
    public boolean areAllTablesJoined()
    {
        try
        {
            if( getDatasourceCount() == 0 )
            {
                return true;
            }
            int tablesCount = getTableSourcesCount();
            if( tablesCount == 1 )
            {
                return true;
            }
            // A separate Database instance walks the joins and records each table it reaches. All
            // tables count as joined when that number equals the number of table sources. An error
            // is reported as joined.
            Database db = new Database();
            db.addJoinsToFrom( getJoins(), this, false, false, null );
            return db.usedTables.size() == tablesCount;
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            return true;
        }
    }

    public boolean joinsContainCycle()
    {
        try
        {
            // A cycle needs at least three table sources and three joins, because all conditions
            // between the same pair of table sources share one join. An error is reported as a
            // cycle.
            if( getTableSourcesCount() < 3 || getJoins().size() < 3 )
            {
                return false;
            }
            Database db = getDatasource( 0 ).getDatabase();
            db.addJoinsToFrom( getJoins(), this, false, false, null );
            return db.cycleDetected;
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            return true;
        }
    }

    /**
     * Queries for all table sources regardless of their datasource and returns their number.
     * 
     * @return The number of all table sources for this report.
     */
    int getTableSourcesCount()
    {
        int count = 0;
        for( int a = 0; a < datasources.size(); a++ )
        {
            count += datasources.get( a ).getTableSourceCount();
        }
        return count;
    }

    /**
     * Queries for all table sources regardless of their datasource and returns them as list.
     * 
     * @return A list with all table sources for this report.
     */
    TablesourceList getAllTablesources()
    {
        TablesourceList list = new TablesourceList();
        for( int a = 0; a < datasources.size(); a++ )
        {
            list.addAll( datasources.get( a ).getTableSources() );
        }
        return list;
    }

    /**
     * Returns the alias names of the sql sources. This method will return a string array containing
     * all currently available sql alias names.
     * 
     * @return The current available sql alias names used by this report.
     */
    public String[] getSqlAliasNames()
    {
        StringList tablesList = new StringList();
        for( int i = 0; i < datasources.size(); i++ )
        {
            Datasource datasource = datasources.get( i );
            for( int j = 0; j < datasource.getTableSourceCount(); j++ )
            {
                tablesList.addElement( datasource.getTableSource( j ).getAlias() );
            }
        }
        return tablesList.toArray();
    }

    /**
     * Returns the number of defined sql sources. This method will return the number of currently
     * available sql alias names.
     * 
     * @return The number of currently available sql alias names.
     */
    public int getSqlAliasCount()
    {
        return getTableSourcesCount();
    }

    /**
     * Returns the column names for a specific alias used in this report.
     * 
     * @param alias The alias name.
     * @return The column names for a specific alias used in this report.
     */
    public String[] getColumnNames( String alias )
    {
        try
        {
            // An unknown alias yields null instead of an exception.
            TableSource ta = getTablesource( alias );
            String[] cn = new String[ta.getColumnCount()];
            for( int i = 0; i < cn.length; i++ )
            {
                cn[i] = ta.getColumnName( i );
            }
            return cn;
        }
        catch( ReportException e )
        {
            return null;
        }
    }

    /**
     * Returns the column types for a specific alias used in this report.
     * 
     * @param alias The alias name.
     * @return The column types for a specific alias used in this report.
     */
    public int[] getColumnTypes( String alias )
    {
        try
        {
            TableSource ta = getTablesource( alias );
            int[] cn = new int[ta.getColumnCount()];
            for( int i = 0; i < cn.length; i++ )
            {
                cn[i] = ta.getColumnType( i );
            }
            return cn;
        }
        catch( ReportException e )
        {
            return null;
        }
    }

    /**
     * Adds a new join to the report database. If a join between the two table sources already
     * exists, the new condition is added to it. If the same condition already exists, an exception
     * is thrown.
     * 
     * @param sourceAlias The identifier of the "from" table of the join.
     * @param sourceColumn The identifier of the "from" column of the join.
     * @param targetAlias The identifier of the "to" table of the join.
     * @param targetColumn The identifier of the "to" column of the join.
     * @param joinType This is the join type. It may take one of the following values:<br>
     *            {@link #JOINTYPE_INNER} = Inner join <br>
     *            {@link #JOINTYPE_RIGHT_OUTER} = Right outer join<br>
     *            {@link #JOINTYPE_LEFT_OUTER} = Left outer join<br>
     *            {@link #JOINTYPE_FULL_OUTER} = Full outer join
     * @param linkType This is the link type. It may take one of the following values:<br>
     *            {@link #JOINLINK_EQUALS} = Equals join <br>
     *            {@link #JOINLINK_GREATER_THAN} = Greater than join<br>
     *            {@link #JOINLINK_GREATER_EQUALS_THAN} = Greater or equals join<br>
     *            {@link #JOINLINK_LESS_THAN} = Less thans join<br>
     *            {@link #JOINLINK_LESS_EQUALS_THAN} = Less or equals join<br>
     *            {@link #JOINLINK_NOT_EQUALS} = Not equals join
     * @return The new Join
     * @throws ReportException Thrown when the function fails.
     */
    public Join addJoin( String sourceAlias, String sourceColumn, String targetAlias, String targetColumn, int joinType, int linkType ) throws ReportException
    {
        // All four names must be non-empty and the two aliases must differ, compared with case
        // counting. Unknown aliases or columns fail in the lookups below.
        if( sourceAlias != null && sourceAlias.length() > 0 && targetAlias != null && targetAlias.length() > 0 && sourceColumn != null && sourceColumn.length() > 0 && targetColumn != null && targetColumn.length() > 0 && !sourceAlias.equals( targetAlias ) )
        {
            TableSource from = getTablesource( sourceAlias );
            DatabaseField fc = from.getDatabaseField( sourceColumn );

            TableSource to = getTablesource( targetAlias );
            DatabaseField tc = to.getDatabaseField( targetColumn );

            return addJoin( from, fc, to, tc, joinType, linkType );
        }
        else
        {
            Object[] p = { sourceAlias + "." + sourceColumn + "->" + targetAlias + "." + targetColumn };
            throw ReportExceptionFactory.createReportException( ErrorCode.databaseTables_invalidJoin, p );
        }
    }

    /**
     * Adds a new join to the report database between two different TableSource objects. If a join
     * between the two table sources already exists, the new condition is added to it and its join
     * type is set. If the same condition already exists, an exception is thrown.
     * 
     * @param fromTableSource The TableSource object of the "from" table of the join.
     * @param fromColumn The DatabaseField object of the "from" column of the join.
     * @param toTableSource The TableSource object of the "to" table of the join.
     * @param toColumn The DatabaseField object of the "to" column of the join.
     * @param joinType This is the join type. It may take one of the following values:<br>
     *            {@link #JOINTYPE_INNER} = Inner join <br>
     *            {@link #JOINTYPE_RIGHT_OUTER} = Right outer join<br>
     *            {@link #JOINTYPE_LEFT_OUTER} = Left outer join<br>
     *            {@link #JOINTYPE_FULL_OUTER} = Full outer join
     * @param linkType This is the link type. It may take one of the following values:<br>
     *            {@link #JOINLINK_EQUALS} = Equals join <br>
     *            {@link #JOINLINK_GREATER_THAN} = Greater than join<br>
     *            {@link #JOINLINK_GREATER_EQUALS_THAN} = Greater or equals join<br>
     *            {@link #JOINLINK_LESS_THAN} = Less thans join<br>
     *            {@link #JOINLINK_LESS_EQUALS_THAN} = Less or equals join<br>
     *            {@link #JOINLINK_NOT_EQUALS} = Not equals join
     * @return The new Join
     * @throws ReportException Thrown when the function fails.
     */
    public Join addJoin( TableSource fromTableSource, DatabaseField fromColumn, TableSource toTableSource, DatabaseField toColumn, int joinType, int linkType ) throws ReportException
    {
        switch( joinType )
        {
        case JOINTYPE_INNER:
        case JOINTYPE_RIGHT_OUTER:
        case JOINTYPE_LEFT_OUTER:
        case JOINTYPE_FULL_OUTER:
            break;
        default:
            throw ExceptionFactory.createInvalidPropertyArgumentException( "joinType", joinType, null );
        }
        switch( linkType )
        {
        case JOINLINK_EQUALS:
        case JOINLINK_GREATER_THAN:
        case JOINLINK_GREATER_EQUALS_THAN:
        case JOINLINK_LESS_THAN:
        case JOINLINK_LESS_EQUALS_THAN:
        case JOINLINK_NOT_EQUALS:
            break;
        default:
            throw ExceptionFactory.createInvalidPropertyArgumentException( "linkType", linkType, null );
        }

        // Each column must belong to its table source by identity, and a table source cannot be
        // joined with itself.
        if( fromTableSource == null || toTableSource == null || fromTableSource == toTableSource || fromColumn == null || toColumn == null || fromColumn.tableSource != fromTableSource || toColumn.tableSource != toTableSource )
        {
            Object[] p = { fromColumn + "->" + toColumn };
            throw ReportExceptionFactory.createReportException( ErrorCode.databaseTables_invalidJoin, p );
        }

        // Joins are matched by direction. An existing join from A to B does not take a condition
        // from B to A; that condition creates a second join.
        for( int i = 0; i < getJoins().size(); i++ )
        {
            Join join = getJoins().elementAt( i );
            if( join.getSourceTableSource() == fromTableSource && join.getTargetTableSource() == toTableSource )
            {
                DatabaseField[] fromTableColumns = join.getConditionSourceFields();
                DatabaseField[] toTableColumns = join.getConditionTargetFields();
                for( int k = 0; k < fromTableColumns.length; k++ )
                {
                    if( fromTableColumns[k] == fromColumn && toTableColumns[k] == toColumn )
                    {
                        // Conditions are compared by the identity of their field objects.
                        throw ExceptionFactory.createJoinAlreadyExistsException( fromColumn.getName(), toColumn.getName(), null );
                    }
                }
                join.addCondition( fromColumn, toColumn, linkType );
                // Adding a condition also sets the type of the whole join, so all its conditions
                // share the type given last.
                join.setJoinType( joinType );
                return join;
            }
        }

        // create a new condition with only one join operation
        Join join = new Join( getRenderer(), joinType, fromTableSource, toTableSource );
        join.addCondition( fromColumn, toColumn, linkType );
        getJoins().addElement( join );
        return join;
    }

    /**
     * Removes a join condition from the report database.
     * 
     * @param sourceIdentifier The identifier of the "from" table of the join.
     * @param sourceColumn The identifier of the "from" column of the join.
     * @param targetIdentifier The identifier of the "to" table of the join.
     * @param targetColumn The identifier of the "to" column of the join.
     * @throws ReportException Thrown when the function fails.
     */
    public void removeJoin( String sourceIdentifier, String sourceColumn, String targetIdentifier, String targetColumn ) throws ReportException
    {
        if( sourceIdentifier != null && sourceIdentifier.length() > 0 && targetIdentifier != null && targetIdentifier.length() > 0 && sourceColumn != null && sourceColumn.length() > 0 && targetColumn != null && targetColumn.length() > 0 && !sourceIdentifier.equals( targetIdentifier ) )
        {
            TableSource from = getTablesource( sourceIdentifier );
            DatabaseField fc = from.getDatabaseField( sourceColumn );

            TableSource to = getTablesource( targetIdentifier );
            DatabaseField tc = to.getDatabaseField( targetColumn );

            removeJoin( from, fc, to, tc );
        }
        else
        {
            Object[] p = { sourceIdentifier + "." + sourceColumn + "->" + targetIdentifier + "." + targetColumn };
            throw ReportExceptionFactory.createReportException( ErrorCode.databaseTables_invalidJoin, p );
        }
    }

    /**
     * Removes a join condition from the report database. If it is the only condition of the join,
     * the whole join is removed.
     * 
     * @param fromTableSource The TableSource object of the "from" table of the join.
     * @param fromColumn The DatabaseField object of the "from" column of the join.
     * @param toTableSource The TableSource object of the "to" table of the join.
     * @param toColumn The DatabaseField object of the "to" column of the join.
     * @see Join#getSourceTableSource()
     * @see Join#getTargetTableSource()
     */
    public void removeJoin( TableSource fromTableSource, DatabaseField fromColumn, TableSource toTableSource, DatabaseField toColumn )
    {
        if( getJoins() == null )
        {
            return;
        }
        if( fromTableSource == null )
        {
            throw ExceptionFactory.createInvalidArgumentException( null, "fromTableSource", null );
        }
        if( toTableSource == null )
        {
            throw ExceptionFactory.createInvalidArgumentException( null, "toTableSource", null );
        }
        if( fromTableSource == toTableSource )
        {
            throw ExceptionFactory.createInvalidArgumentException( "is same as fromTableSource", "toTableSource", null );
        }
        if( fromColumn == null )
        {
            throw ExceptionFactory.createInvalidArgumentException( null, "fromColumn", null );
        }
        if( toColumn == null )
        {
            throw ExceptionFactory.createInvalidArgumentException( null, "toColumn", null );
        }
        if( fromColumn.tableSource != fromTableSource )
        {
            throw ExceptionFactory.createInvalidArgumentException( "is not fromTableSource", "fromColumn", null );
        }
        if( toColumn.tableSource != toTableSource )
        {
            throw ExceptionFactory.createInvalidArgumentException( "is not toTableSource", "toColumn", null );
        }
        for( int i = 0; i < getJoins().size(); i++ )
        {
            Join join = getJoins().elementAt( i );
            // The match is by direction, as in addJoin.
            if( join.getSourceTableSource() == fromTableSource && join.getTargetTableSource() == toTableSource )
            {
                DatabaseField[] fromTableColumns = join.getConditionSourceFields();
                DatabaseField[] toTableColumns = join.getConditionTargetFields();
                for( int k = 0; k < fromTableColumns.length; k++ )
                {
                    if( fromTableColumns[k] == fromColumn && toTableColumns[k] == toColumn )
                    {
                        // Removing the last condition of a join removes the whole join. A
                        // condition that is not found is ignored without error.
                        if( fromTableColumns.length == 1 )
                        {
                            getJoins().removeElementAt( i );
                        }
                        else
                        {
                            join.removeCondition( k );
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns all join conditions created between sql sources or tables.
     * 
     * @return Vector with single join conditions done in the report.
     */
    public Vector getJoinsView()
    {
        StringList v = new StringList();
        if( getJoins() != null )
        {
            for( int i = 0; i < getJoins().size(); i++ )
            {
                Join join = getJoins().elementAt( i );
                for( int k = 0; k < join.getConditionCount(); k++ )
                {
                    // Each condition yields one line, such as "A.id =(+) B.id".
                    v.addElement( join.getSourceAlias() + "." + join.getConditionSourceColumn( k ) + " " + getType( join, k ) + " " + join.getTargetAlias() + "." + join.getConditionTargetColumn( k ) );
                }
            }
        }
        return v.toVector();
    }

    /**
     * Returns a copy of the joins.
     * 
     * @return Vector
     */
    public Vector getJoinsEntries()
    {
        if( getJoins() == null )
        {
            return new Vector();
        }
        return ( (JoinList)getJoins().clone() ).toVector();
    }

    /**
     * Computes the sign for the link of a join condition.
     * 
     * @param join The Join object.
     * @param conditionPos The condition position.
     * @return The join type.
     */
    private static String getType( final Join join, int conditionPos )
    {
        switch( join.getConditionLinkType( conditionPos ) )
        {
        case JOINLINK_EQUALS:
            // Outer join markers appear only on equality links; other links and full outer joins
            // show the plain operator. The "(+)" marker sits on the side of the table that may
            // have no matching row.
            if( join.getJoinType() == JOINTYPE_LEFT_OUTER )
            {
                return LEFT_OUTER_JOIN_SIGN;
            }
            if( join.getJoinType() == JOINTYPE_RIGHT_OUTER )
            {
                return RIGHT_OUTER_JOIN_SIGN;
            }
            return EQUAL_JOIN_SIGN;
        case JOINLINK_GREATER_THAN:
            return GREATER_JOIN_SIGN;
        case JOINLINK_GREATER_EQUALS_THAN:
            return GREATER_OR_EQUAL_JOIN_SIGN;
        case JOINLINK_LESS_THAN:
            return LESSER_JOIN_SIGN;
        case JOINLINK_LESS_EQUALS_THAN:
            return LESSER_OR_EQUAL_JOIN_SIGN;
        case JOINLINK_NOT_EQUALS:
            return NOT_EQUAL_JOIN_SIGN;
        }
        return UNKNOWN_JOIN_SIGN;
    }

    /**
     * Reads the database of the report from a query file.
     * 
     * @param qryUrl The query file URL.
     * @throws ReportException Thrown when the query can't be read.
     */
    public void readDbFromQuery( URL qryUrl ) throws ReportException
    {
        // The query must be set first, because every later step reads from getQuery().
        setQuery( new Query( this, qryUrl ) );

        // Add Summaries, etc.
        renderer.summaryFields = getQuery().getSummaries( renderer.summaryFields );
        renderer.sqlFields = getQuery().getSqlExpressions( renderer.sqlFields );

        setQueryMapping( getQuery().getMappings() );

        String rs = getQuery().getRS();
        // Without a record selection in the query file, the existing formula is left unchanged.
        if( rs != null && rs.length() > 0 )
        {
            renderer.setRecordSelectionFormula( new FormulaField( renderer ) );
            FormulaField f = renderer.getRecordSelectionFormula();
            f.setFormula( rs );
            f.setSyntax( 1001 );
            f.formulaType = 1;
            f.valueType = 8;
            f.name = "Record_Selection";
        }

        renderer.setDbFields( getQuery().getDbFields( renderer.getDbFields() ) );
    }

    /**
     * Converts a Sql Type to a CR Formular Field Type.
     * 
     * @param type The Sql Type.
     * @return The CR formular Field Type.
     */
    public static int mapSqlTypeToCCType( int type )
    {
        // java.sql.Types values plus some vendor specific types
        switch( (short)type )
        {
        // The cast to short compares only the low 16 bits, so 65540 maps like 4 (INTEGER). NULL,
        // OTHER, JAVA_OBJECT, DISTINCT, STRUCT, ARRAY, REF, DATALINK and one vendor code share a
        // result with the binary types further down.
        case -150:
        case 0:
        case 70:
        case 1111:
        case 2000:
        case 2001:
        case 2002:
        case 2003:
        case 2006:
            return 14;
        // TIMESTAMP and two vendor-specific codes.
        case -102:
        case -101:
        case 93:
            return 15;
        // Character and character-like types: CHAR, VARCHAR, LONGVARCHAR, the national variants,
        // ROWID, CLOB, NCLOB and two vendor codes.
        case -16:
        case -15:
        case -11:
        case -10:
        case -9:
        case -8:
        case -1:
        case 1:
        case 12:
        case 2005:
        case 2011:
            return 11;
        // BIT and BOOLEAN map to the same result.
        case -7:
        case 16:
            return 8;
        // All integer, decimal and floating point types map to one result.
        case -6:
        case -5:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            return 6;
        // BINARY, VARBINARY, LONGVARBINARY and BLOB give the same result as the object types
        // above.
        case -4:
        case -3:
        case -2:
        case 2004:
            return 14;
        case 91:
            return 9;
        case 92:
            return 10;
        // Any code not listed yields -1, which callers must handle.
        default:
            return -1;
        }
    }

    /**
     * Writes the datasources, joins and query changes into the XML.
     * 
     * @param out The OUT stream to write the values.
     * @param indent The indent of the XML.
     */
    final void saveXML2( PrintWriter out, int indent )
    {
        String indentSt = BaseUtils.getIndent( indent );
        indent++;

        StringBuilder sb = new StringBuilder();
        // Datasources are written before the Database element and outside it.
        for( int i = 0; i < datasources.size(); i++ )
        {
            datasources.get( i ).saveXML2( sb, indent );
        }

        sb.append( indentSt + "<" + "Database" + ">\n" );

        // The returned indent is used for the elements that follow. Once at least one join has
        // been written, it is one level deeper than the indent passed in.
        indentSt = writeJoinsXML( indent, indentSt, sb );

        // now save qry file changes if they are present
        if( getQryChangeStrings() != null )
        {
            boolean foundChange = false;
            for( String qryChangeString : getQryChangeStrings() )
            {
                if( qryChangeString != null )
                {
                    foundChange = true;
                    break;
                }
            }

            if( foundChange )
            {
                // Each of the six change flags contributes one bit; flags 0 and 2 set give 1 + 4 =
                // 5. The flags array must hold at least six entries.
                int mask = 0;
                if( getQryChanges()[0] )
                {
                    mask += 1;
                }
                if( getQryChanges()[1] )
                {
                    mask += 2;
                }
                if( getQryChanges()[2] )
                {
                    mask += 4;
                }
                if( getQryChanges()[3] )
                {
                    mask += 8;
                }
                if( getQryChanges()[4] )
                {
                    mask += 16;
                }
                if( getQryChanges()[5] )
                {
                    mask += 32;
                }
                sb.append( indentSt + "<" + "QueryChanges" + CoderXML.printParameter( "mask", CoderXML.printInteger( mask ) ) + ">\n" );

                indent++;
                indentSt = BaseUtils.getIndent( indent );
                // Unset entries are still written, with the text null, so that every change keeps
                // its position in the list.
                for( int i = 0; i < getQryChangeStrings().length; i++ )
                {
                    String text = getQryChangeStrings()[i];
                    if( text != null )
                    {
                        // replace XML elements in case they are part of the change string
                        text = text.replace( "&", "&amp;" );
                        text = text.replace( "\"", "&quot;" );
                        text = text.replace( "<", "&lt;" );
                        text = text.replace( ">", "&gt;" );

                        sb.append( indentSt + "<" + "QueryChange value=\"" + text + "\"/" + ">\n" );
                    }
                    else
                    {
                        // add an empty placeholder in the case this change has not been made
                        sb.append( indentSt + "<" + "QueryChange value=\"null\"/" + ">\n" );
                    }
                }

                indent--;
                indentSt = BaseUtils.getIndent( indent );
                sb.append( indentSt + "<" + "/" + "QueryChanges" + ">\n" );
            }
        }

        indent--;
        indentSt = BaseUtils.getIndent( indent );
        sb.append( indentSt + "<" + "/" + "Database" + ">\n" );

        out.print( sb );
    }

    private String writeJoinsXML( int indent, String indentSt, StringBuilder out )
    {
        if( getJoins() != null )
        {
            for( int i = 0; i < getJoins().size(); i++ )
            {
                Join join = getJoins().elementAt( i );
                // The newline that ends the previous join plus this one leave a blank line between
                // joins.
                if( i != 0 )
                {
                    out.append( '\n' );
                }
                out.append( indentSt );
                // Join and link types are written as short codes such as "inn" and "eq", which
                // getJoinType and getJoinLinkType read back.
                out.append( "<Join from=\"" + join.getSourceAlias() + "\" to=\"" + join.getTargetAlias() + "\" type=\"" + getJoinTypeText( join.getJoinType() ) + "\">" );
                String indentSt2 = BaseUtils.getIndent( indent + 1 );
                for( int j = 0; j < join.getConditionCount(); j++ )
                {
                    out.append( '\n' );
                    out.append( indentSt2 );
                    out.append( "<Link from=\"" + join.getConditionSourceColumn( j ) + "\" to=\"" + join.getConditionTargetColumn( j ) + "\" type=\"" + getJoinLinkText( join.getConditionLinkType( j ) ) + "\"/>" );
                }
                indentSt = BaseUtils.getIndent( indent );
                out.append( '\n' );
                out.append( indentSt );
                out.append( "</Join>" );
                out.append( '\n' );
            }
        }
        return indentSt;
    }

    /**
     * Converts the properties of old report files into a datasource.
     * 
     * @param savedProperties The Properties file where the XML is saved for backward compatibility.
     * @param p The Parser classes for the XML file.
     * @param majorVersion The major version of the XML file.
     * @param minorVersion The minor version of the XML file.
     */
    final void load( Properties savedProperties, ParserXML p, int majorVersion, int minorVersion )
    {

        // Files with a version above 5.3 are not read from these properties.
        if( majorVersion > 5 || majorVersion == 5 && minorVersion > 3 )
        {
            return;
        }

        String defString = "";

        String host = savedProperties.getProperty( "host", defString );
        String db = savedProperties.getProperty( "catalog", defString );
        String user = savedProperties.getProperty( "user", defString );
        String pass = savedProperties.getProperty( "password", defString );
        // A stored password means the report saved it, so the flag is set without the report check
        // of setSavePassword. If decryption fails, the parser records the exception and the stored
        // text is passed on unchanged.
        if( pass != null && pass.length() != 0 )
        {
            setSavePasswordIntern( true );
            try
            {
                pass = BaseUtils.decrypt( pass );
            }
            catch( Exception e )
            {
                p.storeException( e );
            }
        }
        String template = savedProperties.getProperty( "schema", null );
        String dll = savedProperties.getProperty( "dll", defString );

        p.getIntegerProperty( savedProperties, "type", 0 );

        try
        {
            // getProperty returns the given default object when a key is missing, so the identity
            // comparison with defString tells whether "dll" or "host" was present. For version 5.3
            // a datasource is created only in that case; for older versions it is always created.
            if( majorVersion != 5 || minorVersion != 3 || dll != defString || host != defString )
            {
                // create the first data source or set the values for the first already existing datasource
                createDatasource( dll, host, template, db, user, pass );
            }
        }
        catch( ReportException e )
        {
        }
    }

    /**
     * Returns all fields.
     * 
     * @return The available fields.
     */
    public String[] getAllAvailableColumns()
    {
        StringList fieldsList = new StringList();
        String[] aliasNames = getSqlAliasNames();
        for( int i = 0; i < aliasNames.length; i++ )
        {
            // Column names from different table sources are collected as they are, so duplicates
            // are kept.
            String[] names = getColumnNames( aliasNames[i] );
            for( int j = 0; j < names.length; j++ )
            {
                fieldsList.addElement( names[j] );
            }
        }
        return fieldsList.toArray();
    }

    /**
     * Returns the XML text for a join type.
     * 
     * @param joinType the join type
     * @return The string.
     */
    private static String getJoinTypeText( int joinType )
    {
        switch( joinType )
        {
        case JOINTYPE_INNER:
            return "inn";
        case JOINTYPE_RIGHT_OUTER:
            return "roj";
        case JOINTYPE_LEFT_OUTER:
            return "loj";
        case JOINTYPE_FULL_OUTER:
            return "foj";
        default:
            return "inn";
        }
    }

    /**
     * Parses the join type string.
     * 
     * @param s the type as string
     * @return The join.
     */
    static int getJoinType( String s )
    {
        // The codes are compared ignoring case. An unknown code falls back to inner join, which
        // matches the default of getJoinTypeText.
        if( s.equalsIgnoreCase( "inn" ) )
        {
            return JOINTYPE_INNER;
        }
        if( s.equalsIgnoreCase( "foj" ) )
        {
            return JOINTYPE_FULL_OUTER;
        }
        if( s.equalsIgnoreCase( "loj" ) )
        {
            return JOINTYPE_LEFT_OUTER;
        }
        if( s.equalsIgnoreCase( "roj" ) )
        {
            return JOINTYPE_RIGHT_OUTER;
        }
        return JOINTYPE_INNER;
    }

    /**
     * Returns the join Strings.
     * 
     * @param joinType Which JoinLinks are set.
     * @return The join Strings.
     */
    private static String getJoinLinkText( int joinType )
    {
        switch( joinType )
        {
        case JOINLINK_EQUALS:
            return "eq";
        case JOINLINK_GREATER_THAN:
            return "gt";
        case JOINLINK_GREATER_EQUALS_THAN:
            return "ge";
        case JOINLINK_LESS_THAN:
            return "lt";
        case JOINLINK_LESS_EQUALS_THAN:
            return "le";
        case JOINLINK_NOT_EQUALS:
            return "ne";
        default:
            return "eq";
        }
    }

    /**
     * Returns the linktype.
     * 
     * @param s Equals, Less etc. as string
     * @return The linktype.
     */
    static int getJoinLinkType( String s )
    {
        // Unlike join types, link codes are compared with case counting. An unknown code falls
        // back to equals.
        if( s.equals( "eq" ) )
        {
            return JOINLINK_EQUALS;
        }
        if( s.equals( "gt" ) )
        {
            return JOINLINK_GREATER_THAN;
        }
        if( s.equals( "ge" ) )
        {
            return JOINLINK_GREATER_EQUALS_THAN;
        }
        if( s.equals( "lt" ) )
        {
            return JOINLINK_LESS_THAN;
        }
        if( s.equals( "le" ) )
        {
            return JOINLINK_LESS_EQUALS_THAN;
        }
        if( s.equals( "ne" ) )
        {
            return JOINLINK_NOT_EQUALS;
        }
        return JOINLINK_EQUALS;
    }

    /**
     * Returns a table source specified by its alias name.
     * 
     * @param alias <code>{@link String}</code> The name of the table alias for the TableSource
     *            object that you want to obtain.
     * @return <code>{@link TableSource}</code> An object of TableSource.
     * @throws ReportException If this report does not contain the table alias supplied by the user.
     */
    public TableSource getTablesource( String alias ) throws ReportException
    {
        // An exact alias match in any datasource wins. Only after that is a case-insensitive match
        // tried, and it is skipped for datasources whose configuration uses lowercase quoting,
        // because there the case is significant.
        if( alias == null || alias.length() == 0 )
        {
            throw new ReportException( "There is no table source defined with alias \"" + alias + "\"", -1058 );
        }
        for( int a = 0; a < datasources.size(); a++ )
        {
            Datasource ds = datasources.get( a );
            for( int b = 0; b < ds.getTableSourceCount(); b++ )
            {
                TableSource ts = ds.getTableSource( b );
                if( ts.getAlias().equals( alias ) )
                {
                    return ts;
                }
            }
        }
        for( int a = 0; a < datasources.size(); a++ )
        {
            Datasource ds = datasources.get( a );
            boolean useQuoteLowerCase = ds.getDataFactory().getConfiguration().isUseQuoteLowerCase();
            // The loop condition skips the whole datasource when useQuoteLowerCase is set.
            for( int b = 0; !useQuoteLowerCase && b < ds.getTableSourceCount(); b++ )
            {
                TableSource ts = ds.getTableSource( b );
                if( ts.getAlias().equalsIgnoreCase( alias ) )
                {
                    return ts;
                }
            }
        }
        throw new ReportException( "There is no table source defined with alias \"" + alias + "\"", -1058 );
    }

    /**
     * Returns if a table source specified by its alias name was found or not. The alias is
     * compared case insensitive.
     * 
     * @param alias <code>{@link String}</code> The name of the table alias for the TableSource
     *            object that you want to check for existence.
     * @return <code>boolean</code> If this report contains the table alias supplied by the user.
     */
    boolean existsTableSource( String alias )
    {
        // Always compares case-insensitively, regardless of the lowercase-quoting setting that
        // getTablesource respects.
        for( int a = 0; a < datasources.size(); a++ )
        {
            Datasource ds = datasources.get( a );
            for( int b = 0; b < ds.getTableSourceCount(); b++ )
            {
                TableSource ts = ds.getTableSource( b );
                if( ts.getAlias().equalsIgnoreCase( alias ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes a specific table source from this report. Nothing happens if the alias is not used.
     * 
     * @param alias <code>{@link String}</code> The name of the alias for the object to be removed.
     * @throws ReportException If the table source can't be removed.
     */
    private void removeTableSource( String alias ) throws ReportException
    {
        // Only the first table source whose alias matches case-insensitively is removed.
        for( int a = 0; a < datasources.size(); a++ )
        {
            Datasource ds = datasources.get( a );
            for( int b = 0; b < ds.getTableSourceCount(); b++ )
            {
                TableSource ts = ds.getTableSource( b );
                if( ts.getAlias().equalsIgnoreCase( alias ) )
                {
                    ds.removeTableSource( ts );
                    return;
                }
            }
        }
    }

    /**
     * Once SQL expression fields exist, adding a datasource is refused unless no datasource exists
     * yet or the single existing one has an empty configuration name.
     */
    void addDatasource( Datasource ds ) throws ReportException
    {
        // check sql fields
        if( getRenderer().sqlFields != null && getRenderer().sqlFields.length > 0 )
        {
            // sql fields already present
            if( datasources.size() > 0 )
            {
                // previous datasources exist
                boolean notDefaultDatasource = true;
                if( datasources.size() == 1 )
                {
                    // perhaps the one already existing datasource is the default one
                    notDefaultDatasource = datasources.get( 0 ).getDataSourceConfigurationName().length() > 0;
                }
                if( notDefaultDatasource )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.deleteSQLs, new Object[0] );
                }
            }
        }

        datasources.add( ds );
    }

    /**
     * Removes a complete Datasource from the report.
     * 
     * @param ds Datasource to remove.
     * @throws ReportException Thrown when table source or sql field is used.
     */
    public void removeDatasource( Datasource ds ) throws ReportException
    {
        // a used sql field of the datasource prevents the removal
        Fields fields = renderer.getEngine().getFields();
        // Removal requires that no used SQL expression field refers to the datasource and that the
        // datasource has no table sources. The field check runs first.
        for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ )
        {
            SQLField f = fields.getSQLExpressionField( i );
            if( f.getDatasource() == ds && f.isUsed() )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.connectionUsedSQLField );
            }
        }

        if( ds.getTableSourceCount() == 0 )
        {
            datasources.remove( ds );
        }
        else
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.connectionUsed );
        }
    }

    /**
     * Queries the datasource object for this nth report. If no datasource exists, the first one is
     * created.
     * 
     * @param n The index of the datasource that is requested.
     * @return <code>{@link Datasource}</code> The nth datasource object.
     */
    public Datasource getDatasource( int n )
    {
        // Only index 0 is created on demand. If that creation fails, the exception is dropped and
        // the list stays empty, so get(0) throws IndexOutOfBoundsException.
        if( n == 0 && datasources.size() == 0 )
        {
            try
            {
                createDatasource( null );
            }
            catch( ReportException e )
            {
                // ignored
            }
        }
        return datasources.get( n );
    }

    /**
     * Queries the datasource object for this report by its name.
     * 
     * @param name The name of the datasource that is requested.
     * @return <code>{@link Datasource}</code> The named datasource object or null if not found.
     */
    public Datasource getDatasource( String name )
    {
        for( int i = 0; i < getDatasourceCount(); i++ )
        {
            Datasource ds = getDatasource( i );
            // The first datasource whose configuration name is equal, with case counting, is
            // returned.
            if( ds.getDataSourceConfigurationName().equals( name ) )
            {
                return ds;
            }
        }
        return null;
    }

    /**
     * Queries for the number of datasources known in this report.
     * 
     * @return The number of datasources known in this report.
     */
    public int getDatasourceCount()
    {
        return datasources.size();
    }

    /**
     * Sets the SQL statement for the given datasource. If the first table source of the datasource
     * already has an SQL statement, it gets the new statement and is refreshed. Otherwise a new
     * table source for the statement is created which replaces all other table sources.
     * 
     * @param sql The SQL statement.
     * @param alias This is the alias for the table source that will be created.
     * @param datasource The datasource.
     * @param dynamicFields true if the columns should be taken from the database
     * @throws ReportException Thrown when the function fails.
     */
    void setSQL( String sql, String alias, Datasource datasource, boolean dynamicFields ) throws ReportException
    {
        // The full replacement through changeAllAliases happens only when the first table source
        // has no SQL. Otherwise only that table source's statement is swapped and refreshed, and
        // neither alias nor dynamicFields is used.
        if( datasource.getTableSourceCount() < 1 || datasource.getTableSource( 0 ).getSql() == null || datasource.getTableSource( 0 ).getSql().length() == 0 )
        {
            getRenderer().getEngine().checkReport();

            try
            {
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "Set SQL statement: " + sql );
                }

                // Any failure, runtime errors included, is rethrown as a ReportException.
                changeAllAliases( alias, datasource, sql, dynamicFields );
            }
            catch( Throwable t )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Set SQL not successful" );
                    BaseUtils.debug( t );
                }

                throw ReportExceptionFactory.createReportExceptionWithCause( t );
            }
        }
        else
        {
            TableSource ts = datasource.getTableSource( 0 );
            ts.setSql( sql );
            try
            {
                ts.refresh();
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Set SQL not successful" );
                    BaseUtils.debug( e );
                }
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
    }

    /**
     * Creates a TableSource object. If a table source with the alias already exists, it is
     * returned.
     * 
     * @param newIdentifier The identifier of the table source.
     * @param alias This is the alias of the table source.
     * @return The table source.
     */
    @Deprecated
    TableSource createTableSource( String newIdentifier, String alias )
    {
        try
        {
            if( existsTableSource( alias ) )
            {
                return getTablesource( alias );
            }
        }
        catch( ReportException e )
        {
            // this exception is never thrown due to previous check
        }

        // The new table source is not attached to any datasource here.
        TableSource ts = new TableSource( getRenderer().getEngine(), null );
        ts.setIdentifierNameWithoutChecking( newIdentifier );
        ts.setAliasNameWithoutChecking( alias );

        return ts;
    }

    /**
     * Creates a datasource with the given connection values or sets them on the first unnamed
     * datasource.
     */
    @Deprecated
    Datasource createDatasource( final String dll, final String host, final String schema, String defaultCatalog, String connName, String password ) throws ReportException
    {
        Datasource ds;
        // The first datasource is reused only when there is more than one datasource and the first
        // has no configuration name. In every other case a new one is added, and addDatasource may
        // refuse it.
        boolean first = datasources.size() > 1 && getDatasource( 0 ).getDataSourceConfigurationName().length() == 0;
        if( !first )
        {
            ds = new Datasource( dll, host, schema, defaultCatalog, connName, password, getRenderer().getEngine() );
            addDatasource( ds );
        }
        else
        {
            ds = getDatasource( 0 );
            ds.setDll( dll );
            ds.setHost( host );
            ds.setSchema( schema );
            // Schema and catalog are set as the connection's own values, so their change flags are
            // cleared.
            ds.setIsSchemaChange( false );
            ds.setCatalog( defaultCatalog );
            ds.setIsCatalogChange( false );
            ds.setUsername( connName );
            ds.setPassword( password );
        }
        return ds;
    }

    /**
     * Creates a new {@link Datasource} for this report.
     * 
     * @param dsName The name of the data source, may be null for a dummy data source.
     * @return The datasource.
     * @throws ReportException if the data source configuration is not defined.
     */
    @Nonnull
    public Datasource createDatasource( String dsName ) throws ReportException
    {
        // A null or empty name creates a datasource without configuration. Any other name must be
        // known to the configuration manager.
        if( dsName != null && !dsName.isEmpty() && !DataSourceConfigurationManager.exists( dsName ) )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.dscNotDefined, dsName );
        }

        Datasource ds;
        boolean first = datasources.size() > 1 && getDatasource( 0 ).getDataSourceConfigurationName().length() == 0;
        if( !first )
        {
            ds = new Datasource( dsName, getRenderer().getEngine() );
            addDatasource( ds );
        }
        else
        {
            ds = getDatasource( 0 );
            ds.setDataSourceConfigurationName( dsName );
        }
        return ds;
    }

    /**
     * Puts the join definitions made for the given field into the given formula
     * 
     * @param join The join that should be added to the given formula.
     * @param formula The formula which should get the join definitions.
     */
    private static void putJoinToFormula( final Join join, StringBuilder formula )
    {
        if( formula == null )
        {
            formula = new StringBuilder();
        }
        // Each condition becomes "({A.x} = {B.y})" and is joined with " AND " to whatever the
        // builder already holds. Several joins passed with the same builder therefore form one
        // condition. Unequal links are written as "<>" here, while getJoinsView shows "!=".
        for( int k = 0; k < join.getConditionCount(); k++ )
        {
            StringBuilder join_formula = new StringBuilder();
            join_formula.append( '(' );
            join_formula.append( '{' );
            join_formula.append( join.getSourceAlias() );
            join_formula.append( '.' );
            join_formula.append( join.getConditionSourceColumn( k ) );
            join_formula.append( '}' );

            switch( join.getConditionLinkType( k ) )
            {
            case JOINLINK_EQUALS:
                join_formula.append( " = " );
                break;
            case JOINLINK_GREATER_THAN:
                join_formula.append( " > " );
                break;
            case JOINLINK_GREATER_EQUALS_THAN:
                join_formula.append( " >= " );
                break;
            case JOINLINK_LESS_THAN:
                join_formula.append( " < " );
                break;
            case JOINLINK_LESS_EQUALS_THAN:
                join_formula.append( " <= " );
                break;
            case JOINLINK_NOT_EQUALS:
                join_formula.append( " <> " );
                break;
            }

            join_formula.append( '{' );
            join_formula.append( join.getTargetAlias() );
            join_formula.append( '.' );
            join_formula.append( join.getConditionTargetColumn( k ) );
            join_formula.append( '}' );
            join_formula.append( ')' );

            if( formula.length() != 0 )
            {
                formula.append( " AND " );
            }
            formula.append( join_formula );
        }
    }

    /**
     * Creates the Join formula for the joins in a cycle.
     * 
     * @param field The field that describes the joins in a cycle.
     */
    void createJoinsInACycleFormula( FormulaField field )
    {
        // Requires that setJoinsInACycle was called with a non-null list.
        StringBuilder formula = new StringBuilder();
        for( int i = 0; i < getJoinsInACycle().size(); i++ )
        {
            Join join = getJoinsInACycle().elementAt( i );
            putJoinToFormula( join, formula );
        }
        field.setFormula( formula.toString() );
    }

    /**
     * Sets the flag, whether the joins on the database can be executed.
     * 
     * @param executeOnDB true for executing the joins on the database, false for execution locally.
     * @see #isJoinsExecutedOnDB()
     */
    void setJoinsExecutedOnDB( boolean executeOnDB )
    {
        joinsExecutedOnDB = executeOnDB;
    }

    /**
     * True if the joins are transfered to the database, false otherwise.
     * 
     * @return True if the joins are transfered to the database, false otherwise.
     * @see #setJoinsExecutedOnDB(boolean)
     */
    boolean isJoinsExecutedOnDB()
    {
        return joinsExecutedOnDB;
    }

    /**
     * Sets the flag, whether the sorting should be executed on the data source.
     * 
     * @param executeOnDB true for executing the sorting on the data source, false for execution
     *            locally.
     * @see #isSortExecutedOnDB()
     */
    void setSortExecutedOnDB( boolean executeOnDB )
    {
        sortExecutedOnDB = executeOnDB;
    }

    /**
     * Returns whether the sorting should be executed on the data source or locally.
     * 
     * @return true if the sorting should be executed on the data source, false if it should not get
     *         executed on the data source.
     * @see #setSortExecutedOnDB(boolean)
     */
    boolean isSortExecutedOnDB()
    {
        return sortExecutedOnDB;
    }

    /**
     * Sets the flag, whether the 'where' part of the report is executed on the database
     * 
     * @param executeOnDB true for executing the where part on the database, false for execution
     *            locally.
     * @see #isWhereExecutedOnDB()
     */
    void setWhereExecutedOnDB( boolean executeOnDB )
    {
        whereExecutedOnDB = executeOnDB;
    }

    WhereOnDB getWhereExecutionType()
    {
        return whereType;
    }

    void setWhereExecutionType( final WhereOnDB type )
    {
        whereType = type;
    }

    /**
     * Returns whether the Where part of the Record Selection should be executed on the database.
     * 
     * @return true if the Where part of the Record Selection should get executed on the database,
     *         false otherwise.
     * @see #setWhereExecutedOnDB(boolean)
     */
    boolean isWhereExecutedOnDB()
    {
        return whereExecutedOnDB;
    }

    /**
     * Returns whether the Distinct clause is runnable on DB because the record selection is
     * executed fully or is empty.
     * 
     * @return true if the record selection is executed full on the data source, false otherwise.
     */
    boolean isDistinctRunnableOnDBbyRecordSelection()
    {
        // Distinct may run on the database only when the record selection runs there in full or is
        // empty.
        return whereExecutedOnDB && ( whereType == WhereOnDB.empty || whereType == WhereOnDB.full );
    }

    /**
     * Returns whether the records must be filtered locally.
     * 
     * @return true if the where part is not executed on the database or only partially.
     */
    boolean isFilterLocally()
    {
        // Local filtering is needed when nothing is pushed to the database, or when only part of
        // the selection could run there, or none of it.
        return !whereExecutedOnDB || whereType == WhereOnDB.partial || whereType == WhereOnDB.cannot;
    }

    /**
     * Returns whether the where with full or partial execution on db.
     * 
     * @return true if the where is whole or partial executed on data base, false otherwise.
     */
    boolean canWhereExecuteOnDB()
    {
        // A partial selection counts as executable on the database, even though isFilterLocally is
        // also true for it.
        return whereExecutedOnDB && ( whereType == WhereOnDB.partial || whereType == WhereOnDB.full );
    }

    /**
     * Sets the flag, whether the distinct part of the report is executed on the database.
     * 
     * @param executeOnDB true for executing the distinct part on the database, false otherwise.
     * @see #isDistinctExecutedOnDB()
     */
    void setDistinctExecutedOnDB( boolean executeOnDB )
    {
        distinctExecutedOnDB = executeOnDB;
    }

    /**
     * Returns whether the distinct part of the has been executed on the database.
     * 
     * @return true if the distinct clause has been executed on the data source, false otherwise.
     * @see #setDistinctExecutedOnDB(boolean)
     */
    boolean isDistinctExecutedOnDB()
    {
        return distinctExecutedOnDB;
    }

    /**
     * Sets the database fields which are ignored by the distinct clause.
     * 
     * @param fields The data base fields.
     */
    void setTempDBFieldsIgnoredByDistinct( DatabaseFieldList fields )
    {
        tempDBFieldsIgnoredByDistinct = fields;
    }

    /**
     * The fieldList, which they are excluded from select-statement-part 'Distinct'.
     * 
     * @return The data base fields.
     */
    DatabaseFieldList getTempDBFieldsIgnoredByDistinct()
    {
        return tempDBFieldsIgnoredByDistinct;
    }

    /**
     * Get the engine in which the database can be queried.
     * 
     * @return The engine in which the database can be queried.
     */
    RendererBase<?> getRenderer()
    {
        return renderer;
    }

    /**
     * Returns the join list.
     * 
     * @return The join list.
     */
    JoinList getJoins()
    {
        return joins;
    }

    /**
     * Sets whether the query file could not be found.
     * 
     * @param queryFileNotFound true if the query file can not be found.
     */
    @Deprecated
    void setQueryFileNotFound( boolean queryFileNotFound )
    {
        this.queryFileNotFound = queryFileNotFound;
    }

    /**
     * Returns whether the query file could not be found.
     * 
     * @return query File Not Found
     */
    @Deprecated
    boolean isQueryFileNotFound()
    {
        return queryFileNotFound;
    }

    /**
     * Sets the joins in a cycle.
     * 
     * @param joinsInACycle the joins in a cycle
     */
    void setJoinsInACycle( Vector<Join> joinsInACycle )
    {
        this.joinsInACycle = joinsInACycle;
    }

    /**
     * Returns the joins in a cycle.
     * 
     * @return the joins in a cycle
     */
    Vector<Join> getJoinsInACycle()
    {
        return joinsInACycle;
    }

    /**
     * save the Query for the future changes
     * 
     * @param query to set
     */
    void setQuery( Query query )
    {
        this.query = query;
    }

    /**
     * get the Query for the future changes
     * 
     * @return Query object
     */
    Query getQuery()
    {
        return query;
    }

    /**
     * Sets the query mapping.
     * 
     * @param inmapping to set
     */
    void setQueryMapping( HashMap<String, String> inmapping )
    {
        queryMapping = inmapping;
    }

    /**
     * Returns the query mapping.
     * 
     * @return queryMapping
     */
    HashMap<String, String> getQueryMapping()
    {
        return queryMapping;
    }

    /**
     * save the QueryExpressions (SQLFields) for future changes
     * 
     * @param inexpression to set
     */
    void setQueryExpressions( HashMap<String, SQLField> inexpression )
    {
        queryExpressions = inexpression;
    }

    /**
     * get the QueryExpressions (SQLFields) for future changes
     * 
     * @return queryExpressions
     */
    HashMap<String, SQLField> getQueryExpressions()
    {
        return queryExpressions;
    }

    /**
     * save the Summaries for future changes
     * 
     * @param insummary to set
     */
    void setQuerySummaries( HashMap<String, SummaryField> insummary )
    {
        querySummaries = insummary;
    }

    /**
     * get the Summaries for future changes
     * 
     * @return querySummaries
     */
    HashMap<String, SummaryField> getQuerySummaries()
    {
        return querySummaries;
    }

    /**
     * save the Prompts for future changes
     * 
     * @param inprompts to set
     */
    void setQueryPrompts( PromptField[] inprompts )
    {
        queryPrompts = inprompts;
    }

    /**
     * get the Prompts for future changes
     * 
     * @return queryPrompts
     */
    PromptField[] getQueryPrompts()
    {
        return queryPrompts;
    }

    /**
     * save sp parameter for future changes
     * 
     * @param spPararray to set
     */
    void setSpParameterForBuggyJDBCDriver( StringList spPararray )
    {
        spParameterForBuggyJDBCDriver = spPararray;
    }

    /**
     * get sp parameter for future changes
     * 
     * @return spParameterForBuggyJDBCDriver
     */
    StringList getSpParameterForBuggyJDBCDriver()
    {
        return spParameterForBuggyJDBCDriver;
    }

    /**
     * Set the Qry change boolean array.
     * 
     * @param qryChanges the boolean array to set.
     */
    @Deprecated
    void setQryChanges( boolean[] qryChanges )
    {
        this.qryChanges = qryChanges;
    }

    /**
     * Return the Qry change boolean array.
     * 
     * @return the qryChanges
     */
    @Deprecated
    boolean[] getQryChanges()
    {
        return qryChanges;
    }

    /**
     * Set the Qry change strings.
     * 
     * @param qryChangeStrings the string array to set.
     */
    @Deprecated
    void setQryChangeStrings( String[] qryChangeStrings )
    {
        this.qryChangeStrings = qryChangeStrings;
    }

    /**
     * Return the Qry change strings.
     * 
     * @return the qryChangeStrings
     */
    @Deprecated
    String[] getQryChangeStrings()
    {
        return qryChangeStrings;
    }

    void setDatabaseColumns( FieldList columns )
    {
        this.columns = columns;
    }

    FieldList getDatabaseColumns()
    {
        return columns;
    }

    /**
     * Executes the connection of the report without result set query and collects the default SQL
     * statements.
     * 
     * @return The SQL statements.
     * @throws ReportException Thrown when the creating the default sql fails.
     */
    String[] getSQLStatements() throws ReportException
    {
        Engine engine = renderer.getEngine();
        // While this flag is set, the SQL is collected into defaultSql instead of being run.
        // rdcGetConnection = 2 makes executeInitDB stop before fetching data.
        executeOnlyForGetDefaultSql = true;
        defaultSql = new StringList();
        boolean initedDry = false;
        try
        {
            Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
            rdcGetConnection = 2;
            // Only the first datasource is connected here. If this method opened that connection,
            // the connections of all datasources are closed afterwards.
            if( !ds.hasValidConnection() )
            {
                initDatasourceConnection( ds );
                initedDry = true;
            }
            new Database().getReportDataImpl( engine );
            return defaultSql.toArray();
        }
        catch( Exception ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
        finally
        {
            if( initedDry )
            {
                for( int i = 0; i < getDatasourceCount(); i++ )
                {
                    getDatasource( i ).closeConnection();
                }
            }
            executeOnlyForGetDefaultSql = false;
            rdcGetConnection = 0;
        }
    }

    /**
     * @return defaultSqlList the string list.
     */
    StringList getDefaultSqlList()
    {
        return defaultSql;
    }

    /**
     * @param defaultSqlList the default SQL.
     */
    void setDefaultSqlList( StringList defaultSqlList )
    {
        defaultSql = defaultSqlList;
    }

    /**
     * @return executeOnlyForGetDefaultSql.
     */
    boolean isExecuteOnlyForGetDefaultSql()
    {
        return executeOnlyForGetDefaultSql;
    }

    /**
     * @param simple table or sql source.
     * @param ds the datasource
     * @return default sql String for datasource.
     * @throws ReportException Thrown when the creating the default sql fails.
     */
    String getDefaultSql( boolean simple, Datasource ds ) throws ReportException
    {
        // Non-JDBC data factories have no SQL, and the empty string signals that. The " " returned
        // below means a JDBC source for which no statement was built.
        DataFactory df = ds.getDataFactory( false );
        if( !DatabaseUtils.useJdbcDriver( df ) )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Call of getDefaultSql from non JDBC database class." );
            }
            return "";
        }

        if( ds.getTableSourceCount() == 0 )
        {
            return "";
        }
        else if( ds.getTableSourceCount() == 1 )
        {
            // A single table source with its own SQL statement returns that statement unchanged.
            // Generated SQL is built only for plain tables.
            if( ds.getTableSource( 0 ).getSql() != null )
            {
                return ds.getTableSource( 0 ).getSql();
            }
        }
        else
        {
            // several table sources: none of them may have an SQL statement
            for( int table = 0; table < ds.getTableSourceCount(); table++ )
            {
                TableSource tb = ds.getTableSource( table );
                if( tb.getSql() != null )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.NotOnlyTablesToSQL, ds.getTableSource( table ).getAlias() );
                }
            }
        }

        rdcGetConnection = 2;
        // While this flag is set, the statement is only prepared and no data is fetched. It is
        // reset in the finally block.
        executeOnlyForGetDefaultSql = true;

        boolean wasClosed = false;
        try
        {
            if( renderer.getDbFields() == null )
            {
                return " ";
            }

            // prefer currently open connection
            try
            {
                // An already open connection is reused, and a connection opened here is closed
                // again in the finally block. Failures are ignored so that a statement can still
                // be built without a connection.
                if( !ds.hasValidConnection() )
                {
                    // need connection
                    initDatasourceConnection( ds );
                    wasClosed = true;
                }
            }
            catch( Exception e )
            {
                // perhaps the DSC is not defined
            }

            if( ds.hasValidConnection() )
            {
                if( ds.getTableSourceCount() == 1 )
                {
                    // With a connection, a single table source of type 2 supplies its own default
                    // SQL. When there are several table sources, none of them may be of type 2.
                    if( ds.getTableSource( 0 ).getType() == 2 )
                    {
                        return ds.getTableSource( 0 ).getDefaultSQL( simple );
                    }
                }
                else
                {
                    for( int table = 0; table < ds.getTableSourceCount(); table++ )
                    {
                        TableSource tb = ds.getTableSource( table );
                        if( tb.getType() == 2 )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.NotOnlyTablesToSQL, ds.getTableSource( table ).getAlias() );
                        }
                    }
                }
            }

            FieldList columns = new FieldList();
            boolean old_whereExecutedOnDB = isWhereExecutedOnDB();
            boolean old_sortExecutedOnDB = isSortExecutedOnDB();
            String result = null;

            // The first attempt pushes both record selection and sorting to the database. The
            // previous settings are restored after a successful build.
            setWhereExecutedOnDB( true );
            setSortExecutedOnDB( true );

            Database db = (Database)df;

            // try the complete statement first and reduce the conditions on each failure
            boolean failed = false;
            try
            {
                result = db.createSelectStatement( renderer, this, columns, simple );
            }
            catch( Throwable t )
            {
                setSortExecutedOnDB( false );
                failed = true;
            }

            // Each failed attempt changes which parts are pushed to the database before the next
            // try. The fourth attempt is not caught, so its error reaches the caller wrapped in a
            // ReportException.
            if( failed )
            {
                failed = false;
                try
                {
                    result = db.createSelectStatement( renderer, this, columns, simple );
                }
                catch( Throwable t )
                {
                    setSortExecutedOnDB( old_whereExecutedOnDB );
                    setWhereExecutedOnDB( false );
                    failed = true;
                }
            }

            if( failed )
            {
                failed = false;
                try
                {
                    result = db.createSelectStatement( renderer, this, columns, simple );
                }
                catch( Throwable t )
                {
                    setSortExecutedOnDB( false );
                    setWhereExecutedOnDB( false );
                    failed = true;
                }
            }

            if( failed )
            {
                // last try, errors are thrown
                result = db.createSelectStatement( renderer, this, columns, simple );
            }

            // An empty result is turned into " " so that callers can tell it apart from the
            // non-JDBC case.
            if( result == null || result.trim().length() == 0 )
            {
                result = " ";
            }

            setWhereExecutedOnDB( old_whereExecutedOnDB );
            setSortExecutedOnDB( old_sortExecutedOnDB );

            return result;
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            try
            {
                if( wasClosed )
                {
                    ds.closeConnection();
                }
            }
            catch( Exception e )
            {
                // not severe
            }
            // These flags are reset even on failure, so that a later real execution fetches data
            // again.
            executeOnlyForGetDefaultSql = false;
            rdcGetConnection = 0;
        }
    }

    /**
     * Checks the data source configuration of the given data source. If it is not defined and a
     * statement is needed, an exception is thrown.
     * 
     * @param ds the data source to check.
     * @throws ReportException if the data source configuration is not defined
     */
    final void initDatasourceConnection( Datasource ds ) throws ReportException
    {
        String dsName = ds.getDataSourceConfigurationName();
        BaseUtils.info( "Datasource name: " + dsName );

        // A null name is a programming error, whereas an empty name stands for a datasource
        // without configuration.
        if( dsName == null )
        {
            throw new IllegalArgumentException( "null is not a valid datasource name." );
        }

        // check for open connection
        if( ds.hasValidConnection() )
        {
            return;
        }

        // A missing configuration is an error only when the renderer needs to create a statement.
        // Otherwise the method returns without one.
        if( ds.needNewDatabaseClass() || DatabaseUtils.useJdbcDriver( ds.getDataFactory() ) )
        {
            // retrieve the data source configuration from the definition file
            if( ds.getDataSourceConfiguration() == null )
            {
                if( renderer.needCreateStatement() )
                {
                    Object[] p = { ds.getDataSourceConfigurationName() };
                    throw ReportExceptionFactory.createReportException( ErrorCode.dscNotDefined, p );
                }
                return;
            }
        }
    }

    /**
     * Initializes this report: checks the data sources and fetches data if needed.
     * 
     * @throws ReportException if a data source is not defined.
     */
    final void executeInitDB() throws ReportException
    {
        BaseUtils.info( "Start Execute" );

        for( int i = 0; i < getDatasourceCount(); i++ )
        {
            Datasource ds = getDatasource( i );
            if( !ds.hasValidConnection() )
            {
                initDatasourceConnection( ds );
            }
        }

        // stop here if only the connection is needed
        if( rdcGetConnection > 0 )
        {
            return;
        }

        fetchData();
    }

    final void fetchData() throws ReportException
    {
        // Only the data factory and configuration name of the first datasource are used.
        Datasource ds = getDatasource( 0 );
        DataFactory factory = ds.getDataFactory();
        String dsName = ds.getDataSourceConfigurationName();

        // Main reports always fetch. Subreports fetch here only when the data factory is not JDBC
        // based and does not fetch its data per instance.
        if( renderer.isMain() )
        {
            DatabaseUtils.getReportData( factory, renderer.getEngine(), dsName );
        }
        else
        {
            // create record set for sub report only if the database class has to handle the data inside
            if( !DatabaseUtils.useJdbcDriver( factory ) && !factory.getReportDataPerInstance() )
            {
                DatabaseUtils.getReportData( factory, renderer.getEngine(), dsName );
            }
        }

    }

    /**
     * Indicates with which access the datasource is needed.
     * 
     * @param rdcGetConnection 0: data is fetched, greater than 0: only the connection is needed
     */
    void setRDCGetConnection( int rdcGetConnection )
    {
        this.rdcGetConnection = rdcGetConnection;
    }

    /**
     * How much access is allowed for the datasource.
     * 
     * @return 0: data is fetched, greater than 0: only the connection is needed
     */
    int getRDCGetConnection()
    {
        return rdcGetConnection;
    }
}

package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.JdbcData;
import com.inet.report.database.QueryExecutor;
import com.inet.report.database.sql.PromptPlaceholderReplacer;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * <code>TableSource</code> for tables/views or inline sql queries.<br>
 * If the <code>TableSource</code> has columns in the result it must be
 * attached to the {@link DatabaseFieldList}.<br>
 * If the sql-source is a procedure it can have none, one or multible columns in
 * the result.
 */
@PublicApi
public class TableSource implements ReferenceHolder, NodeParser, Serializable {

    /**
     * alias name to refer to this table
     */
    private String aliasName;

    /**
     * name of the database table/view
     */
    private String databaseIdentifier;

    /**
     * list of all Columns in this TableSource
     */
    private DatabaseFieldList columns;

    /**
     * sql query to retrieve data
     */
    private String sql;

    /**
     * whether string prompts are quoted in the sql query
     */
    private boolean quoteStringPrompts = true;

    /**
     * datasource of this TableSource
     */
    private Datasource datasource;

    /**
     * Parameter list for stored procedure
     */
    private ParameterList pl;

    /**
     * list of Java input parameter names to assign to the CCPromptfields
     */
    private String[] inputParameterNames;

    /**
     * sql databasetype of that object<br>
     * The value can be :<br>
     *     TYPE_TABLE_OR_VIEW<br>
     *     TYPE_PROCEDURE<br>
     *     TYPE_COMMAND<br>
     */
    private int type = 0;

    /**
     * table or view
     */
    public final static int TYPE_TABLE_OR_VIEW = 1;

    /**
     * stored procedure
     */
    public final static int TYPE_PROCEDURE = 2;

    /**
     * sql command
     */
    public final static int TYPE_COMMAND = 3;

    /**
     * type name: table
     */
    public final static String TYPE_NAME_TABLE = "TABLE";

    /**
     * type name: view
     */
    public final static String TYPE_NAME_VIEW = "VIEW";

    /**
     * type name: system table
     */
    public final static String TYPE_NAME_SYSTEM_TABLE = "SYSTEM TABLE";

    Engine engine;

    /**
     * Creates an TableSource with the given databaseName, alias and connection.
     *
     * @param databaseIdentifierName name of the database
     * @param aliasName              the name to access this table inside the engine
     * @param engine                 Engine this TableSource belongs to
     * @param ds datasource this TableSource uses
     * @throws ReportException If the aliasName or the databaseName is {@code null}.
     */
    TableSource( String databaseIdentifierName, String aliasName, Engine engine, Datasource ds ) throws ReportException {
        this( engine, ds );

        setAliasName( aliasName );
        setDatabaseIdentifierName( databaseIdentifierName );
    }

    /**
     * Creates an empty TableSource with the given connection.
     *
     * @param engine Engine this TableSource belongs to
     * @param ds The original source
     */
    TableSource( Engine engine, Datasource ds ) {
        this.columns = new DatabaseFieldList();
        this.engine = engine;
        this.datasource = ds;
    }

    /**
     * Get the SQL database type of the tablesource. The database type can be
     * TYPE_TABLE_OR_VIEW, TYPE_PROCEDURE or TYPE_COMMAND.
     *
     * @return The type of the tablesource.
     * @throws ReportException if the tablesource could not be resolved
     */
    public int getType() throws ReportException {
        // Zero means unresolved; resolution may open a connection, so the result is cached until
        // setLocation resets it to zero.
        if( type == 0 ) { // only determine type 1 time
            resolveType();
        }
        return type;
    }

    private void resolveType() throws ReportException {
        if( sql != null ) {
            type= TYPE_COMMAND;
            return;
        }
        // The parameter list is rebuilt before scanning so a source that was a procedure before
        // does not keep stale parameters.
        pl = new ParameterList(); // always reset ParameterList

        try
        {
            DataFactory dataFactory = datasource.getDataFactoryConnecting( false );
            if( dataFactory instanceof Database ) {
                try (Connection conn = datasource.getConnection()) {
                    // The connection is held open around the scan and closed by
                    // try-with-resources; the scan itself decides procedure versus table or view.
                    if (((Database) dataFactory).scanSourceType(this, pl, true)) {
                        type = TYPE_PROCEDURE;
                    } else {
                        type = TYPE_TABLE_OR_VIEW;
                    }
                }
            } else {
                // Any non-JDBC factory is treated as a plain table or view.
                type = TYPE_TABLE_OR_VIEW;
            }
        }
        catch (SQLException sqlex) {
            throw ReportExceptionFactory.createReportExceptionWithCause(sqlex);
        }
    }

    /**
     * Lazily resolves the type to fill the parameter list; on failure the error is only logged and
     * null can be returned.
     */
    ParameterList getParameterList() {
        if( pl == null ) {
            try {
                resolveType();
            } catch( Exception e ) {
                BaseUtils.error( "Check type of TableSource is failed" );
                BaseUtils.error( e );
            }
        }
        return pl;
    }

    /**
     * read prompt fields and recreate the Sql statement
     */
    private void updateReferences() {
        // References are rebuilt only for commands, since only command SQL can contain prompt or
        // formula placeholders.
        if( type == TableSource.TYPE_COMMAND ) {
            resetReferences(); // remove all references
            if( sql != null && sql.length() > 0 ) { // recreate all references
                setReferences();
            }
        }
    }

    /**
     * Get the result of this tablesource.
     * @return The {@link ResultSet} for this table source.
     * @throws ReportException when the JDBC driver could not be used.
     * @throws SQLException when another problem happen.
     */
    @Nonnull
    public ResultSet getResultSet() throws ReportException, SQLException {
        // Only JDBC-backed factories can produce a result set; all others end in the
        // useJDBCIsFalse error below.
        DataFactory dataFactory = datasource.getDataFactory();
        if( DatabaseUtils.useJdbcDriver( dataFactory ) ) {
            // The connection stays open for the returned result set. It is closed here only on failure.
            Connection conn = datasource.getConnection();
            try {
                Database database = (Database) dataFactory;
                switch( getType() ) {
                    case TableSource.TYPE_PROCEDURE: {
                        PromptField[] prompts = engine.renderer.getPromptFieldArray();
                        QueryExecutor rsManager = new QueryExecutor( database, conn, this );
                        return rsManager.setParameters( getParameterList() ).setPrompts( prompts ).execute();
                    }
                    case TableSource.TYPE_COMMAND: {
                        updateReferences();
                        SqlSyntax syntax = database.getSqlSyntax();
                        // Placeholders are replaced by current prompt and formula values right
                        // before execution, with string quoting controlled by quoteStringPrompts.
                        String rawSql = new PromptPlaceholderReplacer( syntax ).setQuoteStringPrompts( quoteStringPrompts ).replace( sql, engine.renderer.getFields() );
                        // The statement is stored on the renderer, which owns it beyond this
                        // method.
                        engine.renderer.statement = conn.createStatement();

                        StatementBinder.bind(engine.renderer, engine.renderer.statement );

                        return DatabaseUtils.executeQuery( engine.renderer.statement, rawSql, null );
                    }
                    default:
                        String sqlString = buildSelectSql();

                        if( BaseUtils.isInfo() ) {
                            BaseUtils.info( sqlString );
                        }
                        engine.renderer.statement = conn.createStatement();
                        return DatabaseUtils.executeQuery( engine.renderer.statement, sqlString, null );
                }
            } catch( Throwable e ) {
                if( conn != null ) {
                    conn.close();
                }
                throw e;
            }
        }

        Object[] args = {dataFactory.getClass().getName()};
        throw ReportExceptionFactory.createReportException( ErrorCode.useJDBCIsFalse, args );
    }


    /**
     * Builds "SELECT a, b FROM source [token] alias"; with no known columns it selects the
     * constant 1, e.g. "SELECT 1 FROM CUST AS C".
     */
    private String buildSelectSql() throws SQLException, ReportException {
        String source = getSourceName();
        DatabaseFieldList dbFields = getColumnsFromResultSet( null, null );

        StringBuilder sqlString = new StringBuilder();
        sqlString.append( "SELECT " );
        int count = 0;
        if( dbFields.size() > 0 ) {
            Database database = datasource.getDatabase();
            while( count < dbFields.size() ) {
                if( count > 0 ) {
                    sqlString.append( ',' ).append( ' ' );
                }
                sqlString.append( database.convertIdentifier( datasource, dbFields.get( count ).getName() ) );
                count++;
            }
        } else {
            sqlString.append( '1' );
        }
        sqlString.append( ' ' ).append( "FROM" ).append( ' ' ).append( source ).append( ' ' );

        String aliasToken = datasource.getDatabase().getConfiguration().getAliasToken();
        // An empty or single-space alias token is left out, so the alias follows the source after
        // one space.
        if( !aliasToken.isEmpty() && !aliasToken.equals( " " ) ) {
            sqlString.append( aliasToken ).append( ' ' );
        }
        sqlString.append( aliasName );
        return sqlString.toString();
    }

    /**
     * Get the default call string for this storage procedure
     */
    private String buildCallSql( boolean paramCharacter ) throws ReportException, SQLException {
        int i;
        StringBuilder sqlString = new StringBuilder();

        // The type is resolved first so the parameter list reflects the current procedure.
        if( type == 0 ) {
            resolveType();
        }
        ParameterList paramlist = getParameterList();

        // A multi-select parameter list turns the call into the return-value form "{?=call ...}".
        if( paramlist.isMultiSelect() ) {
            sqlString.append( "{?=call " );
        } else {
            sqlString.append( "{call " );
        }
        sqlString.append( getSourceName() );

        // With two parameters and paramCharacter set this gives "{call NAME({?P1},{?P2})}",
        // otherwise "{call NAME(?,?)}"; no parameters gives "{call NAME}".
        int count = paramlist.paramCount();
        for( i = 0; i < count; i++ ) {
            sqlString.append( i == 0 ? '(' : ',' );

            sqlString.append( paramCharacter ? "{?" + paramlist.elementAt( i ).getPromptName() + "}" : "?" );

            if( i == count - 1 ) {
                sqlString.append( ')' );
            }
        }
        sqlString.append( '}' );
        return sqlString.toString();
    }

    /**
     *  Checks for existing Columns on current Datasource
     */
    public void checkExistsOnCurrentDatasource() throws ReportException {
        try (Connection conn = datasource.getConnection()) {
            switch( getType() ) {
                case TYPE_COMMAND:
                    refresh(); // read prompts and columns of Command
                    break;
                case TYPE_PROCEDURE:
                    PromptField[] prompts = engine.renderer.getPromptFieldArray();
                    try (QueryExecutor queryExecutor = new QueryExecutor( (JdbcData) datasource.getDataFactory(), conn, this )) {
                        queryExecutor.setParameters(getParameterList()).setPrompts( prompts ).execute();
                    }
                    break;
                default:
                    DatabaseFieldList dbFields = getColumnsFromResultSet( null, null );

                    StringBuilder sqlString = new StringBuilder();
                    sqlString.append( "SELECT " );
                    int i = 0;
                    if( dbFields.size() > 0 ) {
                        while( i < dbFields.size() ) {
                            if( i > 0 ) {
                                sqlString.append( ',' ).append( ' ' );
                            }
                            sqlString.append( datasource.getDatabase().convertIdentifier( datasource, dbFields.get( i ).getName() ) );
                            i++;
                        }
                    } else {
                        sqlString.append( '1' );
                    }
                    sqlString.append( ' ' ).append( "FROM" ).append( ' ' ).append( getSourceName() )
                            .append( ' ' ).append( datasource.getDatabase().getConfiguration().getAliasToken() )
                            .append( ' ' ).append( aliasName );

                    // The select is rewritten to return no rows, so only the statement's validity
                    // against the current database is tested.
                    String sql = DatabaseTables.changeWhereToNoRows( sqlString.toString() );

                    if( datasource.getDatabase().useJdbcDriver() || conn != null ) {
                        Statement stmt = conn.createStatement();
                        engine.renderer.statement = stmt;
                        DatabaseUtils.executeQuery( stmt, sql, null );
                    }
            }
        }
        catch( SQLException e ) {
            // A source with its own SQL reports a broken command; every other type reports a
            // broken report.
            if( getSql() != null ) {
                Object[] args = {getAlias(), e.getLocalizedMessage()};
                throw ReportExceptionFactory.createReportException( ErrorCode.commandDoesNotWorkAnymore, args );
            }

            Object[] args = {getAlias(), e.getLocalizedMessage()};
            throw ReportExceptionFactory.createReportException( ErrorCode.reportDoesNotWorkAnymore, args );
        }
    }

    /**
     * Adds a column to the list of columns.
     * if the type or column name is wrong a ReportException is thrown.
     */
    public void addColumn( String columnName, int columnType ) throws ReportException {
        // The type must be a known export id; a null name is then ignored silently rather than
        // rejected.
        if( !ReportStartup.isKnownExportId( columnType ) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnType, new Integer( columnType ) );
        }

        if( columnName != null ) {
            DatabaseField ccrc = createField( columnName, columnType );
            columns.add( ccrc );
            engine.renderer.getDatabaseFieldList().add( ccrc );
            // Listeners are told only after the field is in both the source and the renderer
            // lists.
            Fields.fireRefresh( engine.renderer, ccrc, 0 );
        }
    }

    /**
     * Adds a column to the list of columns.
     * if the type, columnName or columnLabel is wrong a ReportException is thrown.
     */
    public void addColumn( String columnName, int columnType, String columnLabel ) throws ReportException {
        if( !ReportStartup.isKnownExportId( columnType ) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnType, new Integer( columnType ) );
        }

        if( columnName != null ) {
            DatabaseField ccrc = createField( columnName, columnType );
            columns.add( ccrc );
            engine.renderer.getDatabaseFieldList().add( ccrc );
            ccrc.setColumnLabel( columnLabel );
            Fields.fireRefresh( engine.renderer, ccrc, 0 );
        }
    }

    /**
     * Registers an existing field in both lists without validating or firing a refresh.
     */
    void attachField( DatabaseField database ) {
        database.tableSource = this;
        columns.add( database );
        engine.renderer.getDatabaseFieldList().add( database );
    }

    void removeField( DatabaseField database ) throws ReportException {
        // Throws before anything is removed if a non-join holder still references the field.
        checkFieldNotReferenced(database);
        engine.renderer.getDatabaseFieldList().remove( database );
        columns.remove( database );
    }

    /**
     * @param columnName String
     * @param columnType int
     * @throws ReportException ReportException
     * @return DatabaseField
     */
    private DatabaseField createField( String columnName, int columnType ) throws ReportException {
        if( !ReportStartup.isKnownExportId( columnType ) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnType, new Integer( columnType ) );
        }

        if( columnName == null || columnName.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidColumnName, columnName );
        }

        DatabaseField ccrc = new DatabaseField( engine.renderer );
        // Field names are qualified as "alias.column", e.g. "CUST.CODE"; lookups in this class
        // depend on that form.
        ccrc.name = aliasName + "." + columnName;
        ccrc.tableSource = this;
        ccrc.valueType = columnType;
        ccrc.shortName = columnName;

        return ccrc;
    }

    /**
     * Get column object at the given index.
     *
     * @param idx index of the column
     * @return the column
     */
    public DatabaseField getDatabaseField( int idx ) {
        return (DatabaseField) columns.get( idx );
    }

    /**
     * Get Column object defined by the parameter <code>columnname</code><br>.
     *
     * @param columnName name of the column
     * @return the column or <code>null</code> if the column cannot be found.
     */
    public DatabaseField getDatabaseField( String columnName ) {
        // The list is searched by the qualified name, so passing a name already prefixed with the
        // alias finds nothing.
        int index = columns.indexOf( aliasName + "." + columnName );
        if( index >= 0 ) {
            return (DatabaseField) columns.get( index );
        }
        return null;

    }

    /**
     * Return the list on <code>DatabaseField</code> from this table.
     *
     * @return All currently Fields in this table
     */
    public DatabaseField[] getDatabaseFields() {
        return (DatabaseField[]) columns.toArray();
    }

    /**
     * Return the Columns short names
     *
     * @param idx Index of the column
     * @return short column name
     */
    public String getColumnName( int idx ) {
        return columns.get( idx ).getShortName();
    }

    /**
     * Return all Columns shortnames
     *
     * @return String[] list of column names
     */
    public String[] getColumnNames() {
        int count = getColumnCount();
        String[] names = new String[count];

        for( int x = 0; x < count; x++ ) {
            names[x] = getColumnName( x );
        }
        return names;
    }

    /**
     * Return all Columns types
     *
     * @return int[] list of column types
     */
    public int[] getColumnTypes() {
        int count = getColumnCount();
        int[] types = new int[count];

        for( int x = 0; x < count; x++ ) {
            types[x] = getColumnType( x );
        }
        return types;
    }

    /**
     * Return the Columns types
     *
     * @param idx of the column
     * @return int column type
     * @throws IndexOutOfBoundsException if idx is negative or greater the column count
     */
    public int getColumnType( int idx ) throws IndexOutOfBoundsException {
        return columns.get( idx ).getValueType();
    }

    /** 
     * Return the Columns types
     * 
     * @param columnname
     *            name of the column
     * @return int column type
     * @throws ReportException
     *             if no column with <code>columnname</code> exists
     */
    int getColumnTypeByName( String columnname ) throws ReportException {
        // Matching ignores case; a null name and an unknown name both end in a NoColumn error.
        if( columnname != null ) {
            for( int x = 0; x < columns.size(); x++ ) {
                if( columnname.equalsIgnoreCase( columns.get( x ).getShortName() ) ) {
                    return columns.get( x ).getValueType();
                }
            }
        }
        else
        {
            Object[] args = new Object[] {};
            throw ReportExceptionFactory.createReportException( ErrorCode.NoColumn, args );
        }
        Object[] args = {columnname};
        throw ReportExceptionFactory.createReportException( ErrorCode.NoColumn, args );
    }

    /**
     * Removes the column from the list.
     *
     * @param columnName The name of the column which should be removed.
     * @throws ReportException if this field can not be removed.
     */
    public void removeColumn( String columnName ) throws ReportException {

        // Unknown columns are ignored so callers may remove without checking first.
        if( columns.indexOf( aliasName + "." + columnName ) == -1 ) {
            // do nothing
            return;
        }

        // check if this column can be removed
        canRemoveColumn( columnName );

        // Removes the join conditions on this column and joins without conditions
        Fields fields = engine.renderer.getFields();
        List<Join> joins = engine.renderer.getDatabaseTables().getJoinList();
        for( int i = 0; i < joins.size(); i++ ) {
            Join ccj = joins.get( i );
            if( ccj.getSourceAlias().equals( getAlias() ) ) {
                for( int j = 0; j < ccj.getConditionCount(); j++ ) {
                    if( ccj.getConditionSourceColumn( j ).equals( columnName ) ) {
                        ccj.removeCondition( j );
                        // The index is stepped back after removal because later conditions move
                        // down one place.
                        j--;
                    }
                }
            }
            if( ccj.getTargetAlias().equals( getAlias() ) ) {
                for( int j = 0; j < ccj.getConditionCount(); j++ ) {
                    if( ccj.getConditionTargetColumn( j ).equals( columnName ) ) {
                        ccj.removeCondition( j );
                        j--;
                    }
                }
            }
            if( ccj.getConditionCount() == 0 ) {
                // no Join Condition left
                joins.remove( i );
                // A join with no conditions left is removed entirely, with the same index
                // adjustment.
                i--;
            }
        }

        // remove the ccrc
        DatabaseField ccrc = (DatabaseField) fields.getDatabaseField( aliasName + "." + columnName );

        if( ccrc != null ) {
            BaseUtils.info( Msg.getMsg( "removing", ccrc.paramString() ) );
        }

        engine.renderer.getDatabaseFieldList().remove( ccrc );
        columns.remove( ccrc );
        if( ccrc != null ) {
            // Notify fields that the list has changed.
            engine.renderer.getFields().fireRefresh( ccrc, 1 );
        }
    }

    /** Check if it is possible to remove the column from the list.
     * check if the field is used in a formula, group by, sort or prompt field.
     * A field can be removed if there is no one referencing this field.
     *
     * @param columnName Name of column
     * @throws ReportException if this field can not be removed.
     */
    public void canRemoveColumn( String columnName ) throws ReportException {
        DatabaseField dbf = (DatabaseField) engine.renderer.getFields().getDatabaseField( aliasName + "." + columnName );

        if( dbf == null ) {
            return;
        }

        checkFieldNotReferenced( dbf );

    }

    /**
     * check if the field is used in a formula, group by, sort or prompt field.
     * A field can be removed if there is no one referencing this field (or only a join references it)
     * @param dbf DatabaseField
     * @throws ReportException if this field can not be removed
     */
    private void checkFieldNotReferenced( DatabaseField dbf ) throws ReportException {
        // References that come only from joins do not block removal, since removeColumn deletes
        // those join conditions itself.
        if( dbf.getReferenceHolderCount()
            > 0 ) // field  is used by some field like formula|prompt|SQL|field|group|sorter|graph|condition
        {
            // accept only refs from join
            boolean refsOnlyFromJoins = true;
            ReferenceHolder[] holders = dbf.getReferenceHolders();
            for( int j = 0; j < holders.length; j++ ) {
                if( !( holders[j] instanceof Join ) ) {
                    refsOnlyFromJoins = false;
                    break;
                }
            }

            if( !refsOnlyFromJoins ) {
                // build the list of holders
                String holderString = "";

                ArrayList<Object> params = new ArrayList<Object>();
                params.add( dbf.getName() );
                params.add( aliasName );
                int counter = 2;
                for( int j = 0; j < dbf.getReferenceHolderCount(); j++ ) {
                    ReferenceHolder holder = dbf.getReferenceHolders()[j];

                    String string;
                    if( holder instanceof Field ) {
                        string = ( (Field) holder ).getRefName() + " (" + holder.getClass().getSimpleName() + ")";
                      } else if( holder instanceof FieldElement ) {
                        FieldElement ccrfe = (FieldElement) holder;

                        Section ccrs = (Section) ccrfe.getParent();
                        String areapart = "";
                        if( ccrs != null ) {
                            Area ccra = (Area) ccrs.getParent();

                            areapart += ccra.getTypeAsString();
                            if( ccra.getSectionCount() > 1 ) {
                                String sectionName = ccrs.getSectionNameByNumber( ccrs.indexOf() );
                                areapart += "(" + sectionName + ")";
                            }
                        }
                        // Positions are divided by 15 for the message, turning stored element
                        // units into the larger units the message shows.
                        string = Msg.getMsg( ErrorCode.DBFieldIsUsedFieldPosition.name(), ccrfe.getX() / 15, ccrfe.getY() / 15, areapart );
                    } else {
                        string = holder.getClass().getSimpleName();
                    }
                    holderString += string + "\n";
                    counter++;
                }

                params.add( holderString );

                throw ReportExceptionFactory.createReportException( ErrorCode.DBFieldIsUsed, params.toArray() );
            }
        }
    }

    /**
     * check if exists a promptfield with the name <code>promptFieldname</code>
     * which can be used by this TableSource
     * @param promptFieldname PromptField name
     * @return true - prompttField is not used or is used by this TableSource
     * @throws ReportException
     */
    boolean isPromptFieldAvailable( String promptFieldname ) throws ReportException {
        // Without an engine, renderer or fields every name counts as available.
        if( engine != null
            && engine.renderer != null
            && engine.renderer.getFields() != null ) {
            PromptField pf = engine.renderer.getFields().getPromptField( promptFieldname );
            if( pf == null )
            {
                return true;
            }
            else if( pf.isUsed() && !pf.isOnlyUsedBy( this ) )
            {
                return false;
            }
            return true;
        }
        return true;
    }

    /** Clears the column list.
     */
    void clearColumns() {
        columns.clear();
    }

    /** Set the alias name.
     *
     * The aliasName should be valid. Java Identifier plus '-' an '$'<br>
     * Rules:
     * <ul>
     * <li>first character should be a letter or '['</li>
     * <li>following characters a letter|digit|'_'|';'|'-'|'$'|']'</li>
     * </ul>
     * @param newAliasName String
     * @throws ReportException if the alias name is not valid
     */
    void setAliasName( String newAliasName ) throws ReportException {

        // JDBC sources also reject SQL keywords as aliases; other sources get only the syntax
        // check.
        if( DatabaseUtils.useJdbcDriver( datasource.getDataFactoryConnecting( false ) ) ) {
            // check for JDBC
            TableSource.checkAliasValidity( newAliasName );
        } else {
            //check for non JDBC
            TableSource.validateAliasName( newAliasName );
        }

        this.aliasName = newAliasName;
    }

    /**
     * the same less the checks (to restore valid database)
     * @param newAliasName alias name
     */
    void setAliasNameRaw( String newAliasName ) {
        this.aliasName = newAliasName;
    }

    /**
     * List of keywords that are not allowed as alias
     * This is tested, if engine is started in JDBC-mode<br>
     * This doesn't include ODBC mode or non JDBC mode (because legal names differs)<br>
     */
    private static Set<String> reservedAliasWords = new HashSet<String>();
    static {
        // Entries are compared against the upper-cased alias, so matching ignores case; repeated
        // entries have no effect in a set.
        reservedAliasWords.add( "SELECT" );
        reservedAliasWords.add( "FROM" );
        reservedAliasWords.add( "WHERE" );
        reservedAliasWords.add( "JOIN" );
        reservedAliasWords.add( "ON" );
        reservedAliasWords.add( "DISTINCT" );
        reservedAliasWords.add( "SOUNDEX" );
        reservedAliasWords.add( "ALL" );
        reservedAliasWords.add( "AND" );
        reservedAliasWords.add( "OR" );
        reservedAliasWords.add( "AS" );
        reservedAliasWords.add( "LIKE" );
        reservedAliasWords.add( "NOT" );
        reservedAliasWords.add( "GROUP" );
        reservedAliasWords.add( "BY" );
        reservedAliasWords.add( "ORDER" );
        reservedAliasWords.add( "INTO" );
        reservedAliasWords.add( "UNION" );
        reservedAliasWords.add( "ASC" );
        reservedAliasWords.add( "DESC" );
        reservedAliasWords.add( "UNIQUE" );
        reservedAliasWords.add( "HAVING" );
        reservedAliasWords.add( "CREATE" );
        reservedAliasWords.add( "DROP" );
        reservedAliasWords.add( "DELETE" );
        reservedAliasWords.add( "INSERT" );
        reservedAliasWords.add( "UPDATE" );
        reservedAliasWords.add( "SET" );

        reservedAliasWords.add( "ANY" );
        reservedAliasWords.add( "ALL" );
        reservedAliasWords.add( "ESCAPE" );
        reservedAliasWords.add( "EXISTS" );
        reservedAliasWords.add( "NULL" );
        reservedAliasWords.add( "IN" );
        reservedAliasWords.add( "IS" );
        reservedAliasWords.add( "MATCH" );
        reservedAliasWords.add( "BETWEEN" );
        reservedAliasWords.add( "SOME" );
        reservedAliasWords.add( "TRUE" );
        reservedAliasWords.add( "FALSE" );
        reservedAliasWords.add( "UNKNOWN" );
        reservedAliasWords.add( "EXCEPT" );
        reservedAliasWords.add( "INTERSECT" );
        reservedAliasWords.add( "CORRESPONDING" );
        reservedAliasWords.add( "OUTER" );
        reservedAliasWords.add( "LEFT" );
        reservedAliasWords.add( "RIGHT" );
        reservedAliasWords.add( "FULL" );
        reservedAliasWords.add( "IN" );
        reservedAliasWords.add( "INNER" );
        reservedAliasWords.add( "CROSS" );
        reservedAliasWords.add( "NATURAL" );
        reservedAliasWords.add( "USING" );
        reservedAliasWords.add( "COUNT" );
        reservedAliasWords.add( "SUM" );
        reservedAliasWords.add( "AVG" );
        reservedAliasWords.add( "MAX" );
        reservedAliasWords.add( "MIN" );
        reservedAliasWords.add( "CAST" );
        reservedAliasWords.add( "AS" );
        reservedAliasWords.add( "LOCAL" );
        reservedAliasWords.add( "GLOBAL" );
        reservedAliasWords.add( "TEMPORARY" );
        reservedAliasWords.add( "TABLE" );
        reservedAliasWords.add( "VALUES" );
    }

    /**
     * checks if this name is allowed as alias (against reserved Keywords)<br>
     * @param newAlias name
     * @throws ReportException if the name syntax is wrong (see <code>setAliasName</code>)
     * or the <code>newAlias</code> is a reserved keyword
     */
    public static void checkAliasValidity( String newAlias ) throws ReportException {
        newAlias = validateAliasName( newAlias ); // check for syntax matchs

        // The check runs on the alias with enclosing double quotes removed, so a quoted keyword is
        // still refused.
        if( reservedAliasWords.contains( newAlias.toUpperCase() ) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.keywordsAsAlias, newAlias );
        }
    }

    /**
     * Check, if the given String is a valid alias name.<br>
     * Rules:
     * <ul>
     * <li>first character should be a letter or '['</li>
     * <li>following characters a letter|digit|'_'|';'|'-'|'$'|']'</li>
     * <li>allows combination of '[' and ']' without checking syntax</li>
     * </ul>
     * @param name alias name
     * @return the alias name without enclosing double quotes
     * @throws ReportException if the given alias name is
     * <ul>
     * <li>wrong syntax</li>
     * <li>null or zero length</li>
     * </ul>
     */
    private static String validateAliasName( String name ) throws ReportException {
        if( name == null || name.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.noEmptyAliasAllowed );
        }
        // One pair of enclosing double quotes is stripped before the character rules are applied.
        if( ( name.charAt( 0 ) == '\"' ) && ( name.charAt( name.length() - 1 ) == '\"' ) ) {
            name = name.substring( 1, name.length() - 1 );
        }

        for( int i = 0; i < name.length(); i++ ) {
            char c = name.charAt( i );
            if( i == 0 ) // first character
            {
                if( !( Character.isLetter( c ) || c == '[' ) ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.firstCharIsNotALetter );
                }
            } else {
                // other characters
                if( !( Character.isLetterOrDigit( c ) || c == '_' || c == ';' || c == '-' || c == '$' || c == ']' ) ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, new Character( c ) );
                }
            }
        }
        return name;
    }

    /**
     * Change the aliases for the fields.
     * I.e. Change the Alias on the Field CUSTOMER.CODE to MyCustomer.CODE<br>
     * @param newAliasName Nuew Alias Name
     * @throws ReportException On error
     */
    public void changeAliasReferences( String newAliasName ) throws ReportException {
        String oldAlias = getAlias();
        // The new alias must be unused before the fields are renamed from the old one.
        if( engine.renderer.getDatabaseTables().containsAlias( newAliasName ) ) {
            Object[] args = {newAliasName};
            throw ReportExceptionFactory.createReportException( ErrorCode.DuplicateAliases, args );
        }
        setAliasName( newAliasName );
        engine.renderer.getFields().changeAllAliases( oldAlias, newAliasName, getDatasource() );
    }

    /**
     * change this identifier without so much checks (just use it)<br>
     * @param newDatabaseIdentifier database identifier (database table name)
     */
    void setDatabaseIdentifierRaw( String newDatabaseIdentifier ) {
        // A "proc(" marker is rewritten so the part before the dot inside the parentheses comes
        // first, e.g. "dbo.proc(sch.name)" becomes "sch.dbo.name"; without a dot the marker and
        // parentheses are just dropped.
        int ix = newDatabaseIdentifier.toLowerCase().indexOf( "proc(" );
        if( ix >= 0 ) {
            // Assumes the identifier ends with the closing parenthesis, which is cut off by length
            // minus one.
            String sp = newDatabaseIdentifier.substring( ix + 5, newDatabaseIdentifier.length() - 1 );
            int p = sp.indexOf( '.' );
            if( p != -1 ) {
                if( ix > 0 ) {
                    ix--;
                }
                newDatabaseIdentifier = sp.substring( 0, p + 1 ) + newDatabaseIdentifier.substring( 0, ix )
                                        + sp.substring( p, sp.length() );
            } else {
                newDatabaseIdentifier = newDatabaseIdentifier.substring( 0, ix ) + sp;
            }
        }
        this.databaseIdentifier = newDatabaseIdentifier;
    }

    /**
     * Set the (database-) identyfier. This can be a table name, view name of of database
     * command like a stored procedure (EXECUTE)<br>
     *
     * @param newDatabaseIdentifier database identifier (SP, table, view etc)
     * @throws ReportException if the identifier is null or empty
     */
    public void setDatabaseIdentifierName( String newDatabaseIdentifier ) throws ReportException {
        if( newDatabaseIdentifier == null || newDatabaseIdentifier.length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.noEmptyIdentifierNameAllowed );
        }
        setDatabaseIdentifierRaw( newDatabaseIdentifier );
    }

    /**
     * Return the number of columns in this tablesource.
     *
     * @return The number of columns in this tablesource.
     * @see #getDatabaseField(int)
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Get the tablesources name in the statement. In most cases it is identical
     * with the database name. But when it is not equal for example the field
     * name is of type <i>CUST.Number</i> where CUST is the tablesources alias.
     *
     * @return The tablesources alias.
     */
    public String getAlias() {
        return aliasName;
    }

    /**
     * Returns the name of the table/view/command (not the alias name).
     *
     * @return The name of the table/view/command that is aliased by
     *         {@link #getAlias()}.
     */
    public String getDatabaseIdentifier() {
        return databaseIdentifier;
    }

    /**
     * Get the database name to use when creating sql.
     *
     * @return {@link #getDatabaseIdentifier()} or a sql command.
     */
    String getSourceName() {
        DataFactory factory = datasource.getDataFactoryConnecting( false );
        return ( (Database) factory ).getSourceNameWithChange( this, factory.getConfiguration().isUseEscapeEverything() );
    }

    /**
     * Returns the source with removed quotes.
     * Needed for user interfaces and schema scanns.
     * @return The source.
     */
    String getSourceNameUnquoted() {
        String sourceName = getSourceName();
        if( sourceName == null ) {
            return null;
        }

        String quoteString = datasource.getDatabase().getIdentifierQuoteString();
        if( quoteString == null || quoteString.length() == 0 ) {
            return sourceName;
        }

        int pos;
        // Each pass cuts one character at the match position, so this strips quote strings only
        // when they are one character long; a longer quote string would leave its tail behind.
        while( ( pos = sourceName.indexOf( quoteString ) ) != -1 ) {
            sourceName = sourceName.substring( 0, pos ) + sourceName.substring( pos + 1 );
        }
        return sourceName;
    }

    public void setLocation( String newLocation, Datasource newDatasource ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[TableSource " + this.getAlias() + " DS#" + this.getDatasource().getIndex() + "]" + "setLocation " + newLocation + "  new DS#" + newDatasource );
        }

        // A new location can change the type, so it is resolved again on next use.
        type = 0; // reset Type

        if(newDatasource != null && datasource != newDatasource)
        {
            datasource.moveTableSource( this, newDatasource );
        }

        if( newLocation == null ) {
            return;
        }

        // Only the part after the last dot is kept as the name, e.g. location "DB2" turns "DB1.T"
        // into "DB2.T"; an empty location strips the prefix.
        int pos = databaseIdentifier.lastIndexOf( '.' );

        if( pos == -1 ) {
            if( newLocation.length() > 0 ) {
                databaseIdentifier = newLocation + "." + databaseIdentifier;
            } else {
                return;
            }
        } else {
            if( newLocation.length() > 0 ) {
                databaseIdentifier = newLocation + "." + databaseIdentifier.substring( pos + 1, databaseIdentifier.length() );
            } else {
                databaseIdentifier = databaseIdentifier.substring( pos + 1, databaseIdentifier.length() );
            }
        }
    }

    /**
     * @return The alias name.
     */
    @Override
    public String toString() {
        return aliasName;
    }

    /**
     * Check if both use the same alias name.
     *
     * @param o The other TableSource object.
     * @return <code>true</code> if both objects have the same alias name.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        if( !( o instanceof TableSource ) ) {
            return false;
        }

        TableSource table = (TableSource) o;

        // Equality relies only on alias names; a source with a null alias equals only itself.
        if( table.aliasName == null ) {
            return false;
        }
        return table.aliasName.equals( aliasName );
    }

    public String getSql()
    {
        return sql;
    }

    public String getSqlWithPromptFieldValues() throws ReportException
    {
        // References are rebuilt first so the replaced SQL uses the current prompt fields.
        updateReferences();
        PromptPlaceholderReplacer replacer= new PromptPlaceholderReplacer( datasource.getDatabase().getSqlSyntax() );
        replacer.setQuoteStringPrompts( quoteStringPrompts );
        String rawSql= replacer.replace( sql, engine.renderer.getFields() );
        
        return rawSql;
    }

    String getDefaultSql(boolean preparedSql) throws ReportException, SQLException {
        DataFactory factory = datasource.getDataFactory();
        // Non-JDBC factories get an empty string rather than an error.
        if( !DatabaseUtils.useJdbcDriver( factory ) ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Call of getDefaultSql from non JDBC database class." );
            }
            return "";
        }
         
        String sqlString;
        switch( getType() ) {
            case TYPE_PROCEDURE:
                sqlString = buildCallSql( preparedSql );
                break;
            case TYPE_COMMAND: {
                // Prepared SQL keeps its placeholders; otherwise current prompt values are put in.
                sqlString = preparedSql ? sql : new PromptPlaceholderReplacer( ( (Database) factory ).getSqlSyntax() ).setQuoteStringPrompts( quoteStringPrompts ).replace( sql, engine.renderer.getFields() );
                break;
            }
            default:
                sqlString = buildSelectSql();
                break;
        }
        return sqlString;
    }

    public void setSql( String newSql ) {
        resetReferences();

        // Blank SQL is stored as null, and the source is a command even then.
        if( newSql != null && newSql.trim().length() == 0 ) {
            newSql = null;
        }
        sql = newSql;

        setReferences();

        type = TableSource.TYPE_COMMAND;
    }

    /**
     * This will change the behavior of prompt fields, so that String prompts are not quoted anymore
     * p.e.: SELECT 1 from table where column like ?MyPrompt instead of ?'MyPrompt'
     * @param quoteStringPrompts
     */
    public void setQuoteStringPrompts( boolean quoteStringPrompts ) {
        this.quoteStringPrompts = quoteStringPrompts;
    }

    public boolean getQuoteStringPrompts() {
        return quoteStringPrompts;
    }

    public Datasource getDatasource() {
        return datasource;
    }

    void setDatasource( Datasource newDatasource ) {
        this.datasource = newDatasource;
    }

    String[] getInputParameterNames() {
        return inputParameterNames;
    }

    void setInputParameterNames( String[] newInputParameterNames ) {
        this.inputParameterNames = newInputParameterNames;
    }

    /**
     * Set the input parameter for this tablesource.<br>
     * For each parameter type a prompt field is added to the report. The
     * tablesource name is stored without table alias name.
     *
     * @param inputParameterNames array of input parameter names
     * @param inputParameterType  Array of values as defined in
     *                            {@custom javadocref:class=com.inet.report.database.sql.SqlType}.
     * @throws ReportException if the arrays have different lengths
     */
    public void setInputParameter( String[] inputParameterNames, int[] inputParameterType ) throws ReportException {
        setInputParameter( inputParameterNames, inputParameterType, null );
    }

    /**
     * Set the input parameter for this tablesource.<br>
     * For each parameter type a prompt field is added to the report. The
     * tablesource name is stored without table alias name.
     *
     * @param inputParameterNames array of input parameter names
     * @param inputParameterType  Array of values as defined in
     *                            {@custom javadocref:class=com.inet.report.database.sql.SqlType}.
     * @param initialValues {@link Object} array of initial values or {@code null}.
     * @throws ReportException if the arrays have different lengths
     */
    public void setInputParameter( String[] inputParameterNames, int[] inputParameterType, Object[] initialValues ) throws ReportException {
        if( inputParameterNames.length != inputParameterType.length ) {
            Object[] args = {new Integer( inputParameterNames.length ), new Integer( inputParameterType.length )};
            throw ReportExceptionFactory.createReportException( ErrorCode.inputParamsOfDifferentSize, args );
        }

        Fields fields = engine.renderer.getFields();

        int valueIndex = 0;
        for (int i = 0; i < inputParameterNames.length; i++ ) {
            String name = inputParameterNames[i];

            switch( inputParameterType[i]) {
                // Cursor and OTHER parameters get no prompt field and do not consume an initial
                // value, so initialValues is indexed only by parameters that became prompts.
                case -10: // cursor type
                case Types.OTHER:
                    break;

                default: {
                    // check if the promptfield alredy exists, if yes use that.
                    PromptField pf = fields.getPromptField( name );

                    // An existing prompt is reused only if it already belongs to this source;
                    // otherwise a new one gets a unique name.
                    if( pf == null || pf.tableSource != this ) {
                        pf = fields.addPromptField( makeUniqueParameterName( name, engine.renderer.getPromptFieldArray() ), "",
                                inputParameterType[i] );
                    }
                    pf.storedProcedureParameterName = name;
                    pf.tableSource = this;
                    if (initialValues != null && initialValues[valueIndex] != null) {
                        pf.setPromptValue(initialValues[valueIndex]);
                    }
                    valueIndex++;
                }
            }
        }
        // A command stays a command; any other source becomes a procedure.
        if( type != TYPE_COMMAND ) {
            type = TYPE_PROCEDURE;
        }
        setInputParameterNames( inputParameterNames );
    }

    /**
     * Return a PromptFields list which is associated with this TableSource.
     *
     * @return List collection of promptFields, if this tablesource has no PromptFields
     *         an empty list is returned.
     * @throws ReportException on internal error
     */
    public List<PromptField> getInputParameters() throws ReportException {
        List<PromptField> list = new ArrayList<PromptField>();

        Fields fields = engine.renderer.getFields();
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            PromptField pf = fields.getPromptField( i );
            if( pf.tableSource == this ) {
                list.add( pf );
            }
        }
        return list;
    }

    /**
     * Set the input parameter for this tablesource.<br>
     * For each parameter type a prompt field is added to the report. The
     * tablesource name is stored without table alias name.<br>
     * <br>
     * This method can be used instead of {@link #setInputParameter(String[], int[])}
     * to support the {@link Types} SQL constants directly without the need to map on CC type
     * {@link SqlType}.
     *
     * @param inputParameterNames array of input parameter names
     * @param inputParameterType  Array of values as defined in {@link Types}.
     * @throws ReportException if the arrays have different lengths
     */
    @Deprecated
    public void setInputParameter_TypesOfSQLType( String[] inputParameterNames, int[] inputParameterType ) throws ReportException {
        setInputParameter_TypesOfSQLType( inputParameterNames, inputParameterType, null );
    }

    /**
     * Set the input parameter for this tablesource.<br>
     * For each parameter type a prompt field is added to the report. The
     * tablesource name is stored without table alias name.<br>
     * <br>
     * This method can be used instead of {@link #setInputParameter(String[], int[])}
     * to support the {@link Types} SQL constants directly without the need to map on CC type
     * {@link SqlType}.
     *
     * @param inputParameterNames array of input parameter names
     * @param inputParameterType  Array of values as defined in {@link Types}.
     * @param initialValues {@link Object} array of initial values or {@code null}.
     * @throws ReportException if the arrays have different lengths
     */
    @Deprecated 
    public void setInputParameter_TypesOfSQLType( String[] inputParameterNames,
                                                  int[] inputParameterType, Object[] initialValues ) throws ReportException {
        if( inputParameterNames.length != inputParameterType.length ) {
            Object[] args = {new Integer( inputParameterNames.length ), new Integer( inputParameterType.length )};
            throw ReportExceptionFactory.createReportException( ErrorCode.inputParamsOfDifferentSize, args );
        }
        
        for( int i = 0; i < inputParameterType.length; i++ ) {
            switch( inputParameterType[i] )
            {
                case -10: // cursor type
                case Types.OTHER:
                    break;

                default: {
                    int newtype = DatabaseTables.mapSqlTypeToCCType( inputParameterType[i] );
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[TableSource " + aliasName + "] parameter " + inputParameterNames[i] + " map sql type " + inputParameterType[i] + " to " + newtype );
                    }
                    // Mutates the caller's type array in place before delegating.
                    inputParameterType[i] = newtype;
                }
            }
        }

        setInputParameter( inputParameterNames, inputParameterType, initialValues );
    }

    /**
     * Helper method (only used by setInputParameter)
     * @param proposedName name of field to add, this can be changed if there is a conflict
     * @param fields array of all PromptFields
     * @return returns a unique name, can be proposedName
     */
    private static String makeUniqueParameterName( String proposedName, PromptField[] fields ) {

        int counter = 0;
        boolean moreToDo = true;
        String result = proposedName;
        while( moreToDo ) {
            moreToDo = false;

            if( counter == 0 ) {
                result = proposedName;
            } else {
                // Tries "name", then "name_1", "name_2" and so on, compared without case, until no
                // prompt field uses it.
                result = proposedName + "_" + counter;
            }

            //is result equal to an exiting fields name ?
            for( int j = 0; fields != null && j < fields.length; j++ ) {
                if( fields[j].name.equalsIgnoreCase( result ) ) {
                    counter++;
                    moreToDo = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get all database fields in the order as they are returned from output of
     * the database for this tablesource.
     *
     * @param joins The joins which all include the CCTables of the CCParseData.
     * @param rs the result set to add used columns
     * @return Ordered database fields
     * @throws ReportException if the provided result set or joins are incorrect
     * @throws SQLException if the result set cannot be read.
     */
    DatabaseFieldList getColumnsFromResultSet( List<Join> joins, ResultSet rs ) throws ReportException, SQLException {
        if( rs != null ) {
            // the order of the column names was taken from the result set itself
            DatabaseFieldList columnsFromResultSet = new DatabaseFieldList( columns.size() );
            // Duplicates are allowed because one column can appear more than once in the result
            // set.
            columnsFromResultSet.setAllowDuplicates( true );

            // The ResultsetMetadata might contain columns, that are not registered in CC.
            // This happens with derived column names like "SUM(o.ORDERID)".
            // in this case we add the column to CC.
            //
            // The order of the returned columns is relevant for resultset access.
            // The MetaData in the Resultset contains the correct order of all columns
            // in the ordering they are added to resultset.
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            // JDBC metadata indexes start at 1; the column index passed on is zero-based.
            for( int i = 1; i <= count; i++ ) {
                //Column name by sql
                String columnName = meta.getColumnName( i );
                //Column alias as used in sql
                String columnLabel = meta.getColumnLabel( i );

                DatabaseField ccrc = getDatabaseField( getDatabaseColumnName( columnName, columnLabel, i - 1 ) );
                if( ccrc != null ) {
                    columnsFromResultSet.add( ccrc );
                } else {
                    ccrc = getDatabaseField( columnName );

                    if( ccrc != null ) {
                        columnsFromResultSet.add( ccrc );
                    } else {

                        if( columnName == null || columnName.trim().length() == 0 ) {
                            // Unnamed result columns get a generated name such as
                            // "EmptyColumnName3" for column 3.
                            columnName = "EmptyColumnName" + i;
                        }
                        if( columnName.equalsIgnoreCase( columnLabel ) == false ) // the column is an alias
                        {
                            ccrc = getDatabaseField( columnLabel );

                            if( ccrc != null ) {
                                columnsFromResultSet.add( ccrc );
                                continue;
                            }
                        }

                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "Addtional Column: " + columnName + ", alias: " + columnLabel );
                        }
                        // Columns unknown so far, such as derived expressions, are added with type
                        // 6 so the result order stays complete.
                        addColumn( columnName, 6 );
                        columnsFromResultSet.add( getDatabaseField( columnName ) );
                    }
                }
            }
            return columnsFromResultSet;
        } else {
            return getColumnsFromJoins( joins, true );
        }
    }

    /**
     * Get all database fields in the order as they are in the joins of this
     * tablesource.
     *
     * @param joins                               The joins which all include this CCTables.
     * @param addAdditionalColumnsInJoinStatement set to {@code true}
     *                                            to add columns which are only in the join statement
     *                                            or {@code false}  to ignore them.
     * @return Ordered database fields
     */
    DatabaseFieldList getColumnsFromJoins( List<Join> joins, boolean addAdditionalColumnsInJoinStatement ) throws ReportException {
        DatabaseFieldList columnsFromJoins = new DatabaseFieldList();

        if( engine.renderer.getDatabaseFieldList() != null ) {
            // Add all columns of this table source
            // if this fields are used or it is disabled to ignore unused fields.
            for( int i = 0; i < engine.renderer.getDatabaseFieldList().size(); i++ ) {
                DatabaseField ccrc = engine.renderer.getDatabaseFieldList().get( i );
                // A field is taken when used, or when required and join-only columns are not being
                // added.
                if( ccrc.tableSource == this && ( ccrc.isUsed() || ( !addAdditionalColumnsInJoinStatement && Database.isRequiredColumn( ccrc, engine.renderer ) ) ) ) {
                    columnsFromJoins.add( ccrc );
                }
            }
        }

        List<Join> allList = engine.renderer.getDatabaseTables().getJoinList();
        DatabaseTables dbTables = engine.renderer.getDatabaseTables();
        for( int i = 0; i < allList.size(); i++ ) {
            Join join = allList.get( i );
            // Joins in the given list are skipped; with null all joins contribute their condition
            // fields.
            if( joins == null || !joins.contains( join ) ) {
                if( dbTables.getTablesource( join.getSourceAlias() ) == this ) {
                    columnsFromJoins.addAll( join.getConditionSourceFields() );
                } else if( join.getTargetTableSource() == this ) {
                    columnsFromJoins.addAll( join.getConditionTargetFields() );
                }
            }
        }
        return columnsFromJoins;
    }

    /**
     * Checks if any column of this {@link TableSource} is used.
     * @return {@code true} if one or more column are used.
     * @throws ReportException If the columns could not be read.
     */
    boolean hasUsedColumns() throws ReportException {
        for( int i = 0; i < columns.size(); i++ ) {
            DatabaseField ccrc = engine.renderer.getFields().getDatabaseField( aliasName.concat( "." ).concat( getColumnName( i ) ) );
            if( ccrc != null && ccrc.getRealReferenceCount() > 0 ) {
                return true;
            }
        }
        return false;
    }

    // ************ XML Support from here **********

    /**
     * export the report as xml text
    * @param builder - StringBuilder to put all data
    * @param indent - indentation level
     */
    void appendXml( StringBuilder builder, int indent ) {
        DatabaseField ccrc;

        builder.append( BaseUtils.getIndent( indent ) );

        builder.append( "<" ).append( "Tablesource" ).append(
            ReportXmlWriter.attribute( "alias", aliasName ) ).append(
            ReportXmlWriter.attribute( "databaseIdentifier", databaseIdentifier ) );

        builder.append( ">\n" ).append( "\n" );
        indent++;

        for( int i = 0; i < columns.size(); i++ ) {
            ccrc = (DatabaseField) columns.get( i );

            builder.append( BaseUtils.getIndent( indent ) );
            builder.append( "<" ).append( "Column" ).append(
                ReportXmlWriter.attribute( "name", ccrc.getShortName() ) ).append(
                ReportXmlWriter.attribute( "type", "" + ccrc.getValueType() ) );
            if( ccrc.hasColumnLabel() ) {
                builder.append( ReportXmlWriter.attribute( "description", ccrc.getColumnLabel() ) );
            }
            builder.append( " />\n" );
        }
        
        // An empty SQL writes no Sql element; QuoteStringPrompts is written only when it differs
        // from the default.
        if( sql != null && sql.length() > 0 ) {
            builder.append( BaseUtils.getIndent( indent ) );
            builder.append( "<" ).append( "Sql" ); 
            if( !quoteStringPrompts ) {
                builder.append( ReportXmlWriter.attribute( "QuoteStringPrompts", "false" ) );
            }
            builder.append( ">\n" ).append( "\n" );
            indent++;
            builder.append( BaseUtils.getIndent( indent ) ).append( ReportXmlWriter.toCDataText( sql ) ).append( "\n" );
            indent--;
            builder.append( BaseUtils.getIndent( indent ) ); 
            builder.append( "<" ).append( "/" ).append( "Sql" ).append( ">\n" ).append( "\n" );
        }
        indent--;
        builder.append( BaseUtils.getIndent( indent ) );
        builder.append( "<" ).append( "/" ).append( "Tablesource" ).append( ">\n" ).append( "\n" );
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> addInfo ) throws FatalParserException {
    }

    @Override
    public NodeParser parseElement( XMLTag group, String element, Attributes attributes, Map<String, Object> addInfo )
            throws FatalParserException {
        try {
            // The flag is cleared on each element so text is treated as SQL only directly after an
            // Sql tag.
            addInfo.remove( "TableSourceIsCurrentlySqlTag" );
            XMLTag tag = XMLTag.getValueOf( element );
            switch( tag ) {
                case Sql:
                    addInfo.put( "TableSourceIsCurrentlySqlTag", Boolean.TRUE );
                    String str = attributes.getValue( "QuoteStringPrompts" );
                    if( str != null )
                    {
                        quoteStringPrompts = Boolean.parseBoolean( str );
                    }
                    break;

                case Column:
                    addColumn( attributes.getValue( "name" ), Integer.valueOf( attributes.getValue( "type" ).toString() ).intValue(),
                            attributes.getValue( "description" ) );
                    break;
            }
        } catch( ReportException rex ) {
            // A bad column is logged and skipped so the rest of the report still loads.
            BaseUtils.printStackTrace( rex );
        }
        return null;
    }

    @Override
    public void parseEndElement( XMLTag group, String element, Map<String, Object> addInfo )
            throws FatalParserException {
    }

    @Override
    public void parseText( String text, Map<String, Object> addInfo )
    {
        if( addInfo.get( "TableSourceIsCurrentlySqlTag" ) != null ) {
            setSql( text );
        }
    }

    int getTypeValue() {
        return type;
    }

    void dropColumn( DatabaseField dbf ) { 
        columns.remove( dbf ); 
    }

    /**
     * @param columnName Column name
     * @param columnlabel Column label
     * @param column int
     * @throws SQLException SQLException
     * @throws ReportException ReportException
     * @return String
     */
    String getDatabaseColumnName( String columnName, String columnlabel, int column ) throws SQLException, ReportException {
        DataFactory dataFactory = ( datasource.getDataFactory() );

        if( dataFactory instanceof Database ) {
            Connection conn = null;
            int driverVersion = -1;

            try {
                conn = datasource.getConnection();
                if( conn != null ) {
                    // Driver version stays -1 when no connection is available.
                    driverVersion = conn.getMetaData().getDriverMajorVersion();
                }
                
                columnName= ( (Database) dataFactory ).getColumnName( columnName, columnlabel, driverVersion, this, column );
            }
            finally {
                if( conn != null ) {
                    conn.close();
                }
            }
        }

        return columnName;
    }
 
    /**
     * Indicate if the TableSaurce is used or not.<br>
     *
     * @return {@code false} if all columns isn't used and where ner used in joins, {@code true} otherwise 
     */
    public boolean isUsed() throws ReportException {
        try {
            for( int i = 0; i < getColumnCount(); i++ ) {
                // Any column that cannot be removed means the source is in use.
                canRemoveColumn( getColumnName( i ) );
            }
        } catch( ReportException ex ) {
            return true;
        }
        // check join
        for( Join join : (Vector<Join>) datasource.getEngine().getDatabaseTables().getJoinsEntries() ) {
            if( this.equals( join.getSourceTableSource() ) || this.equals( join.getTargetTableSource() ) ) {
                return true;
            }
        }
        return false;
    }

    private ReferenceHelper referenceHelper = new ReferenceHelper( this );

    /**
     * @see ReferenceHelper#addReferencedObject(ReferencedObject)
     */
    @Override
    public final void addReferencedObject( ReferencedObject refObject ) {
        referenceHelper.addReferencedObject( refObject );
    }

    /**
     * @see ReferenceHelper#getReferencedObjects()
     */
    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return referenceHelper.getReferencedObjects();
    }

    /**
     * @see ReferenceHelper#getRealReferencedObjectCount()
     */
    @Override
    public final int getRealReferencedObjectCount() {
        return referenceHelper.getRealReferencedObjectCount();
    }

    /**
     * @see ReferenceHelper#getReferencedObjectCount()
     */
    @Override
    public final int getReferencedObjectCount() {
        return referenceHelper.getReferencedObjectCount();
    }

    /**
     * @see ReferenceHelper#removeReferencedObject(ReferencedObject)
     */
    @Override
    public final void removeReferencedObject( ReferencedObject refObject ) {
        referenceHelper.removeReferencedObject( refObject );
    }

    /**
     * @see ReferenceHolder#setReferences()
     */
    @Override
    public final void setReferences() {

        if( sql == null || sql.length() == 0 ) {
            return;
        }

        PromptField[] pf = engine.renderer.getPromptFieldArray();
        if( pf != null ) {
            for( PromptField promptField : pf ) {
                String promptName = promptField.getPlaceholderName();
                int idx = -1;
                // Each occurrence of the placeholder adds this source as holder once more, so a
                // prompt used three times in the SQL gets three references; resetReferences must
                // run first or the counts grow on every call.
                while( ( idx = sql.indexOf( promptName, idx + 1 ) ) != -1 ) {
                    promptField.addReferenceHolder( this );
                }
            }
        }
        try {
            Fields fields = engine.getFields();
            for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
                FormulaField formulaField = fields.getFormulaField( i );
                String formulaName = formulaField.getPlaceholderName();
                int idx = -1;
                // Same per-occurrence counting as for prompts; the formula reference count mirrors
                // how often its placeholder appears in the SQL.
                while( ( idx = sql.indexOf( formulaName, idx + 1 ) ) != -1 ) {
                    formulaField.addReferenceHolder( this );
                }
            }
        } catch( ReportException re ) {
            BaseUtils.error( re );
        }
    }

    /**
     * @see ReferenceHolder#resetReferences()
     */
    @Override
    public final void resetReferences() {
        referenceHelper.resetReferences();

        // remove all prompt- and formula field references
        PromptField[] pf = engine.renderer.getPromptFieldArray();
        if( pf != null ) {
            for( int i = 0; i < pf.length; i++ ) {
                pf[i].removeReferenceHolder( this );
            }
        }
        // Formula references are removed even if the placeholder no longer appears in the SQL.
        if( engine.renderer.formulaFieldArray != null ) {
            FormulaField[] ffArray = engine.renderer.formulaFieldArray;
            for( FormulaField formulaField : ffArray ) {
                formulaField.removeReferenceHolder( this );
            }
        }
    }

    /**
     * Retrieve columns from db
     * @throws ReportException if column info not loaded or On formula problem
     * @throws SQLException on database error
     */
    public void refresh() throws ReportException, SQLException {
        try {
            refreshColumns();
        } catch( ReportException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( ex );
            }
            throw ex;
        }
    }

    /**
     * retrieve all table columns and remove fields, add new fields and create prompt fields
     * @throws ReportException On error
     * @throws com.inet.report.MissedColumnException if columns that are still referenced are missing in the database
     * @throws SQLException on db error
     */
    private void refreshColumns() throws ReportException, SQLException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[TableSource " + aliasName + "] start refresh" );
        }
        // The type is recomputed on every refresh, since a command, procedure or table is read
        // differently below.
        resolveType();

        MissedColumnException missedColunms = new MissedColumnException();

        DataFactory dataFactory = datasource.getDataFactory();
        DatabaseUtils.parseSourceName( dataFactory.getConfiguration(), getDatabaseIdentifier() );
 
        // get column info from columns table or from procedure parameter
        List<ColumnInfo> infoColumns = dataFactory.getColumns( this );

        // A new parameter list on each refresh so parameters of an earlier scan cannot remain.
        pl = new ParameterList();
        StringList cNames = new StringList();
        IntList cTypes = new IntList();
        StringList promptFieldNames = new StringList();
        IntList pTypes = new IntList();

        // For procedures on this database the column list also comes from executing a
        // describe-only query with at most one row, which yields cursor metadata only when there
        // is a single cursor.
        if( dataFactory instanceof DatabaseOracle && type == TYPE_PROCEDURE ) {
            DatabaseOracle oracle = (DatabaseOracle) dataFactory;
            try( Connection conn = datasource.getConnection() ) {
                int driverVersion = conn.getMetaData().getDriverMajorVersion();

                // Get the metadata of the cursor (results). It works if there is only one cursor (results).
                try( QueryExecutor queryManager = new QueryExecutor( (JdbcData) dataFactory, conn, this ) ) {
                    queryManager.setQuery( ColumnQueryFactory.toQueryString( ColumnQueryFactory.createQuery( this ) ) );
                    queryManager.setMaxRows( 1 );
                    queryManager.setDescribeOnly( true );
                    ResultSet rs = queryManager.execute();
                    infoColumns = queryManager.getColumnInfos();
                    ResultSetMetaData meta = rs.getMetaData();
                    int count = meta.getColumnCount();
                    for( int i = 1; i <= count; i++ ) {
                        // Column name by sql
                        String name = oracle.getColumnName( meta.getColumnName( i ), meta.getColumnLabel( i ), driverVersion, this, i - 1 );
                        // This local type hides the field of the same name; the field keeps its
                        // procedure type.
                        int type = DatabaseTables.mapSqlTypeToCCType( meta.getColumnType( i ) );
                        infoColumns.add( new ColumnInfo( name, type ) );
                    }
                }
            }
        }

        for( int i = 0; i < infoColumns.size(); i++ ) {
            ColumnInfo columninfo = infoColumns.get( i );
            int columnType = columninfo.getColumnType();
            switch( columnType ) {
                case 1:
                case 2:
                case 4:
                    promptFieldNames.addElement( columninfo.getName() );
                    pTypes.addElement( columninfo.getDataType() );
                // Fall-through is intended: cases 1, 2 and 4 register a prompt field and then also
                // a parameter like case 5, while case 5 only adds the parameter.
                case 5:
                    pl.addParameter( columninfo.getName(), columnType,
                            columninfo.getSqlType(), columninfo.getScale(), false );
                    break;
                // Only type 3 entries become result columns; any other column type is ignored
                // here.
                case 3:
                    cNames.addElement( columninfo.getName() );
                    cTypes.addElement( columninfo.getDataType() );
                    break;
            }
        }

        PromptField[] pa = engine.renderer.getPromptFieldArray();

        //add promptfields if not already in plist
        for( int i = 0; i < promptFieldNames.size(); i++ ) {
            // Prompt fields are matched by name without case; a match is taken over for this
            // source instead of creating a second field.
            boolean gefunden = false;
            for( int j = 0; pa != null && j < pa.length; j++ ) {
                if( pa[j].name.equalsIgnoreCase( promptFieldNames.elementAt( i ) ) ) {
                    gefunden = true;
                    pa[j].tableSource = this;
                    pa[j].storedProcedureParameterName = promptFieldNames.elementAt( i );
                    pa[j].setValueType( pTypes.elementAt( i ) );
                    break;
                }
            }
            if( !gefunden ) {
                PromptField pf = engine.renderer.getFields().addPromptField( promptFieldNames.elementAt( i ), "",
                        pTypes.elementAt( i ) );
                pf.tableSource = this;
                pf.storedProcedureParameterName = promptFieldNames.elementAt( i );
            }
        }

        // Remove ccrc which is no longer a column in table
        ArrayList<PromptField> promptsToRemove = new ArrayList<PromptField>();
        StringList columnsToRemove = new StringList();
        for( int i = 0; i < getColumnCount(); i++ ) {
            String columnName = getColumnName( i );

            int columnindex;
            if( ( columnindex = cNames.indexOfIgnoreCase( columnName ) ) == -1 ) {
                removeOrRecordMissingColumn( columnName, columnsToRemove, missedColunms );
            } else {
                DatabaseField ccrc = getDatabaseField( columnName );

                try {
                    // A type the field refuses counts as a missing column, so it is dropped or
                    // reported like a vanished one.
                    ccrc.setValueType( cTypes.elementAt( columnindex ) );
                } catch( IllegalArgumentException uve ) {
                    //  Illegal datatype was changed, column will be removed
                    removeOrRecordMissingColumn( columnName, columnsToRemove, missedColunms );
                }
            }
        }

        //check for removed prompt fields
        for( int j = 0; pa != null && j < pa.length; j++ ) {
            PromptField pf = pa[j];
            String n = pf.getName();
            // Prompts bound to this source but no longer reported as parameters are removed only
            // when no other source uses them; otherwise they are just unbound.
            if( pf.tableSource == this && !promptFieldNames.containsIgnoreCase( n ) ) {
                boolean available = isPromptFieldAvailable( n );
                if( available ) {
                    promptsToRemove.add( pf );
                } else {
                    pf.tableSource = null;
                    pf.storedProcedureParameterName = null;
                }
            }
        }

        // removes and adds.
        int listcount = columnsToRemove.size();
        for( int i = 0; i < listcount; i++ ) {
            String cname = columnsToRemove.elementAt( i );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[TableSource(SP) " + aliasName + "] remove Column " + cname );
            }
            removeColumn( cname );
        }
        listcount = promptsToRemove.size();
        for( int i = 0; i < listcount; i++ ) {
            PromptField pf = promptsToRemove.get( i );
            pf.tableSource = null;
            pf.storedProcedureParameterName = null;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[TableSource(SP) " + aliasName + "]remove PromptField " + pf.getName() );
            }
            // Removal goes by the field's current index, read again for each field because earlier
            // removals shift the indexes.
            engine.renderer.getFields().removePromptField( pf.indexOf() );
        }
  
        //check for added columns
        for( int x = 0; x < cNames.size(); x++ ) {
            String column = cNames.elementAt( x );
            // Existing columns are looked up by their qualified "alias.column" name, so only
            // columns not yet in this source are added.
            if( getDatabaseField( column ) == null ) {
                int columntype = cTypes.elementAt( x );
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[TableSource(SP) " + aliasName + "]add Column " + column + " " + columntype );
                }
                try {
                    addColumn( column, columntype );
                } catch( ReportException rex ) // case column type is invalid Type
                {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + column + " because of invalid column type " + columntype );
                    }
                }
            }
        }

        // Thrown only after all removals and additions, so the unreferenced changes are already
        // applied when the referenced missing columns are reported.
        if( missedColunms.getColumns().size() > 0 ) {
            throw missedColunms;
        }

        // find real column labels and set it to tablesource
        if( dataFactory instanceof Database ) {
            // Column labels are looked up last, after the column list has its final shape.
            Database database = (Database) dataFactory;
            database.findColumnLabels( this );
        }
    }

    /**
     * Remove or record column
     * @param columnName Column Name
     * @param columnsToRemove String list
     * @param missedColumns Exception
     */
    private void removeOrRecordMissingColumn( String columnName, StringList columnsToRemove, MissedColumnException missedColumns ) {
        // Called for every column absent from the database: an unreferenced column is queued for
        // removal, a still-referenced one is collected so the refresh can fail with the full list
        // at the end instead of at the first hit.
        try {
            canRemoveColumn( columnName );
            columnsToRemove.addElement( columnName );
        } catch( ReportException ex ) {
            missedColumns.addColumn( columnName );
        }
    }

    /**
     * Updates a DatabaseField in this tablesource.
     */
    void updateField( DatabaseField field ) {
        // Replaces the field at its position or appends it; the renderer list is updated only if
        // it already holds the field.
        int index = columns.indexOfField( field );
        if( index != -1 ) {
            columns.replace( field, index );
        } else {
            columns.add( field );
        }
        index = engine.renderer.getDatabaseFieldList().indexOfField( field );
        if( index != -1 ) {
            engine.renderer.getDatabaseFieldList().replace( field, index );
        }
    }

}

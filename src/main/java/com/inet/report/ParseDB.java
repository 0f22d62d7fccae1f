/*
 * Parses a chunk of tagged binary records that describe a report's database setup, and applies
 * them to a DatabaseTables object: data source driver, host, user, catalog and connection
 * properties; table sources with their columns and input parameters; joins between table sources;
 * and query-change settings. readDB walks puffer from idx. Each record is a tag byte, a byte that
 * must be 32, a short payload length, and then the payload. Local variables carry state between
 * records, so order matters: a table source record must come before its column, parameter and join
 * records. After the loop, column value types are mapped and the collected query-change strings
 * are distributed into four slots.
 */
package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.ParserUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class parses several Binary Chunks.
 */

public class ParseDB extends ValueReader
{

    private static final long serialVersionUID = -8447428886930409595L;

    /**
     * These types are necessary because an outer table source can change the column type of an inner table source, but we
     * need the original subreport column type for creating the joins.
     */
    private HashMap originalTableSourceColumnTypes = new HashMap();

    /**
     * First alias seen by a 0x0e record while no join is open. Together with tmpJoinTargetAlias it
     * opens a Join, and both are then reset to null. They are instance fields, so a half-filled
     * pair stays set between readDB calls on the same instance.
     */
    private String tmpJoinSourceAlias;

    private String tmpJoinTargetAlias;

    /**
     * Receives everything parsed here and supplies the renderer, prompts, joins and query-change
     * arrays.
     */
    private final DatabaseTables dbTables;

    /**
     * Constructor with paramters
     * 
     * @param dbTables
     * @param puffer
     *            the binary chunk
     * @param idx
     *            the Startindex
     */
    public ParseDB( DatabaseTables dbTables, byte[] puffer, int idx )
    {
        // The read helpers consume bytes from puffer starting at idx, so readDB begins parsing at
        // the given start index.
        tmpJoinSourceAlias = null;
        tmpJoinTargetAlias = null;
        this.dbTables = dbTables;
        this.puffer = puffer;
        this.idx = idx;
    }

    /**
     * Returns the index of the last '/' or '\\' in path, ignoring the final character, or -1 when
     * path has at most one character or no separator. For example, "a/b/" is searched as "a/b" and
     * gives 1; "C:\\q\\sub.qry" gives 4. A null path throws NullPointerException.
     */
    static int findLastPathComponent( String path )
    {
        if( path.length() <= 1 )
        {
            return -1;
        }
        // Dropping the last character means a trailing separator, as in a directory URL, is never
        // returned as the split point.
        path = path.substring( 0, path.length() - 1 );
        int a = path.lastIndexOf( '/' );
        int b = path.lastIndexOf( '\\' );
        // When only one kind of separator occurs, a and b are made equal so the comparison below
        // still returns that index.
        if( a == -1 )
        {
            a = b;
        }
        else
        {
            if( b == -1 )
            {
                b = a;
            }
        }
        int r;
        if( a == -1 && b == -1 )
        {
            r = -1;
        }
        else
        {
            // With both kinds present, the later index wins, so mixed separators such as "a\\b/c"
            // split at the last one.
            if( a < b )
            {
                r = b;
            }
            else
            {
                r = a;
            }
        }
        return r;
    }

    /**
     * A renderer with id 0 is returned as is; any other renderer yields its parent. This is where
     * the report URL and engine for query files and database paths are taken from.
     */
    private RendererBase getParentRenderer()
    {
        if( dbTables.getRenderer().id == 0 )
        {
            return dbTables.getRenderer();
        }
        else
        {
            return dbTables.getRenderer().getParent();
        }
    }

    /**
     * Read the database Entry
     * 
     */
    final void readDB() throws ReportException
    {
        // The QryChange strings are collected here and assigned after parsing.
        StringList qryChangeValues = new StringList();
        // Reused for two things: column names of the current table source (tags 0x07/0x08) and
        // join field names (tags 0x13/0x0f/0x10).
        String[] fieldNames = null;
        int[] fieldTypes = null;
        // Pending identifier from a 0x04 or 0x22 record; the next 0x11 record uses it to create a
        // table source and then clears it.
        String databaseIdentifier = null;
        // Set by 0x11 and 0x0e records; names the table source whose column indexes a 0x10 record
        // resolves.
        String tableAliasForColumnsDb7 = null;
        // Counts down while 0x08/0x09 pairs arrive, so the arrays fill from the last index to
        // index 0.
        int fieldCnt = 0;
        int inputParameterCnt = 0;
        // Opened by a 0x0e record once two aliases are known, then filled and closed by the next
        // 0x10 record.
        Join join = null;
        int tmpJoinColumnCount = 0;
        int tmpJoinFieldNr = 0;
        // Positional counters: each 0x45 or 0x47 record applies to the next table source in list
        // order.
        int aliasIdx = 0;
        int databaseIdentiferIdx = 0;
        // Reuses the first data source or creates one. Dll and username are cleared so that only
        // values from this chunk apply.
        Datasource datasource = dbTables.getDatasourceCount() > 0 ? dbTables.getDatasource( 0 ) : dbTables.createDatasource( null, null, null, null, null, null );
        datasource.setDll( null );
        datasource.setUsername( null );
        TableSource tablesource = null;
        while( idx < puffer.length )
        {
            byte b1 = puffer[idx++];
            // A second byte other than 32 ends the method at once, which also skips the type
            // mapping and query-change handling after the loop.
            if( puffer[idx++] != 32 )
            {
                return;
            }
            int fieldDatasize = readShort();
            int nextStartIdx = idx + fieldDatasize;
            switch( b1 )
            {
                case 0x04:
                    // databaseIdentifier
                    databaseIdentifier = readString( fieldDatasize - 1 );
                    break;

                case 0x06:
                    // Database dll
                    datasource.setDll( readString( fieldDatasize - 1 ).toLowerCase() );
                    break;

                case 0x1d:
                {
                    // Query file of the subreport
                    URL subQueryURL = null;
                    // A query file already registered with the engine for this renderer's id is
                    // used first; otherwise a path is derived from the report URL.
                    RendererBase parentRenderer = getParentRenderer();
                    if( parentRenderer.getEngine().subQueryFiles != null )
                    {
                        subQueryURL = (URL) parentRenderer.getEngine().subQueryFiles.get( new Integer( dbTables.getRenderer().id ) );
                    }
                    if( subQueryURL == null )
                    {
                        // Builds the query path from the directory of the parent report URL plus
                        // the file-name part of the stored path. For example, s "file:/r/main.rpt"
                        // gives sl 7, and sub "C:\\q\\sub.qry" gives "sub.qry", so full is
                        // "file:/r/sub.qry". When sl is -1, full stays the report URL itself.
                        String s = parentRenderer.reportUrl.toString();
                        String sub = this.readCString( puffer, idx );
                        int sl = findLastPathComponent( s );
                        int subl = findLastPathComponent( sub );
                        String sub2 = ( subl == -1 ) ? sub : sub.substring( subl + 1 );
                        String full = ( sl == -1 ) ? s : s.substring( 0, sl );
                        full = ( sl == -1 ) ? s : full + "/" + sub2;
                        int extIdx = full.lastIndexOf( '.' );
                        //Remove the old Extension
                        if( extIdx != -1 )
                        {
                            String ending = full.substring( extIdx + 1 ).toLowerCase();
                            // For these extensions the break leaves the switch, so no query file
                            // is set and readDbFromQuery is not called.
                            if( ending.equals( "dc5" ) || ending.equals( "dct" ) || ending.equals( "civ" ) )
                            {
                                BaseUtils.info( "Dictionary files (.dc5, .dct or .civ) are currently not supported by " + "i-net Clear Reports. You could set the report data with an external ResultSet." );
                                break;
                            }
                            // The extension is cut here and ".qry" is appended below, so
                            // "file:/r/sub.qry" becomes "file:/r/sub.qry" again and "x.rpt"
                            // becomes "x.qry".
                            full = full.substring( 0, extIdx );
                        }
                        try
                        {
                            subQueryURL = new URL( full + ".qry" );
                            // Registering the URL under the renderer id means later reads for the
                            // same subreport find it in subQueryFiles.
                            parentRenderer.getEngine().setQueryFile( subQueryURL, dbTables.getRenderer().id );
                        }
                        catch( MalformedURLException e )
                        {
                            subQueryURL = null;
                            BaseUtils.printStackTrace( e );
                            // A path that cannot form a URL aborts parsing with an unchecked
                            // exception instead of a ReportException.
                            throw new RuntimeException( "Query file path is not valid: " + full );
                        }
                        BaseUtils.info( "query file set to: " + subQueryURL );
                    }
                    dbTables.readDbFromQuery( subQueryURL );
                    break;
                }

                case 0x07:
                    // TableSource Attribute Tag
                    // Es folgt ein Tag mit der Anzahl der Columns
                    fieldCnt = readShort();
                    fieldNames = new String[fieldCnt];
                    fieldTypes = new int[fieldCnt];
                    break;

                case 0x08:
                    // Feld-Name
                    fieldCnt--;
                    // Names land in reverse arrival order. With 3 columns, the first name goes to
                    // index 2, its type also to 2, then 1, then 0.
                    fieldNames[fieldCnt] = readString( fieldDatasize - 1 );
                    break;

                case 0x09:
                    // Feld-Typ
                    fieldTypes[fieldCnt] = readInt() & 0xff;
                    // Reaching 0 means the name for index 0 and its type have both been read, so
                    // the table source is rebuilt now. This needs a prior 0x11 record that set
                    // tablesource.
                    if( fieldCnt == 0 )
                    { // all field types are read
                        // Unmapped types are kept per table source, because a 0x10 join record
                        // needs them to adjust column indexes.
                        originalTableSourceColumnTypes.put( tablesource, fieldTypes );
                        // Old fields are taken before removeAllColumns. Columns are then rebuilt
                        // in array order with mapped types, and each old field is passed back
                        // through replaceDBFieldOrAddDBField.
                        DatabaseField[] oldFields = tablesource.getDatabaseFields();
                        tablesource.removeAllColumns();
                        for( int i = 0; i < fieldNames.length; i++ )
                        {
                            tablesource.addColumn( fieldNames[i], ParserUtils.mapSeagateValueTypeToCC( fieldTypes[i] ) );
                        }
                        for( int i = 0; i < oldFields.length; i++ )
                        {
                            tablesource.replaceDBFieldOrAddDBField( oldFields[i] );
                        }
                    }
                    break;

                case 0x2b:
                    // one inputparameter
                    String parameter = readString( fieldDatasize - 1 );
                    if( inputParameterCnt < tablesource.getDefinedInputParameter().length )
                    {
                        tablesource.getDefinedInputParameter()[inputParameterCnt++] = parameter;
                    }
                    String paramName1 = parameter;
                    boolean definedButNotUsed = true;
                    Fields fields = dbTables.getRenderer().getFields();
                    // A prompt whose name equals the parameter is linked to this table source;
                    // otherwise a new prompt field is added and linked the same way.
                    for( int i = 0; dbTables.getRenderer().getPrompts() != null && i < dbTables.getRenderer().getPrompts().length; i++ )
                    {
                        PromptField pfw = dbTables.getRenderer().getPrompts()[i];
                        if( pfw.name.equals( paramName1 ) )
                        {
                            // The prompt already exists, assign the stored procedure to it
                            pfw.sprocName = parameter;
                            pfw.storedProcedure = tablesource;
                            definedButNotUsed = false;
                            break;
                        }
                    }

                    if( definedButNotUsed )
                    { // No prompt with this name yet, so add one
                        PromptField pf = fields.addPromptField( paramName1, "", 11 );
                        pf.sprocName = parameter;
                        pf.storedProcedure = tablesource;
                    }
                    break;

                case 0x0e:
                    // 2ter Alias-Name fuer die Verknuepfung von Tabellen
                    if( tableAliasForColumnsDb7 == null )
                    {
                        throw new IllegalArgumentException( "tableAlias==null" );
                    }
                    tableAliasForColumnsDb7 = readString( fieldDatasize - 1 );
                    // The first alias becomes the source and the second the target. When both are
                    // set and no join is open, a Join is created, added to the joins list, and the
                    // pair is cleared for the next join.
                    if( tmpJoinSourceAlias == null )
                    {
                        tmpJoinSourceAlias = tableAliasForColumnsDb7;
                    }
                    else
                    {
                        tmpJoinTargetAlias = tableAliasForColumnsDb7;
                    }
                    if( join == null && tmpJoinSourceAlias != null && tmpJoinTargetAlias != null )
                    {
                        join = new Join( dbTables.getRenderer(), 21, tmpJoinSourceAlias, tmpJoinTargetAlias );
                        dbTables.getJoins().addElement( join );
                        tmpJoinSourceAlias = null;
                        tmpJoinTargetAlias = null;
                    }
                    break;
                case 0x0f:
                    // Ein Feldname fuer die 1. JoinTabelle
                    fieldNames[tmpJoinFieldNr++] = readString( fieldDatasize - 1 );
                    break;
                case 0x10:
                    // Eine Join-Bedingung
                    try
                    {
                        // The source names are kept aside, and fieldNames is reallocated for the
                        // target side. The target table source is the one named by the latest
                        // alias, and 6 payload bytes are skipped before one short column index is
                        // read per join column.
                        String[] joinTableSourceFields = fieldNames;
                        fieldNames = new String[tmpJoinColumnCount];
                        TableSource currentTableSource = dbTables.getTablesource( tableAliasForColumnsDb7 );
                        idx += 6;

                        for( tmpJoinFieldNr = 0; tmpJoinFieldNr < tmpJoinColumnCount; tmpJoinFieldNr++ )
                        {
                            int no = readShort();
                            // Check if there are some longs-Fields
                            int[] originalTypes = (int[]) originalTableSourceColumnTypes.get( currentTableSource );
                            // The index is shifted up once for each original type 0x0d or 0x0e at
                            // or before it, and the bound grows as it shifts. For example, with
                            // types [0x0d, x, y] and no 1, p 0 matches and no becomes 2; p 1 and 2
                            // do not match, so column 2 is used.
                            for( int p = 0; p <= no; p++ )
                            {
                                if( originalTypes[p] == 0x0d || originalTypes[p] == 0x0e )
                                {
                                    no++;
                                }
                            }

                            fieldNames[tmpJoinFieldNr] = currentTableSource.getColumnName( no );
                        }
                        String[] joinTableTableSourceFields = fieldNames;
                        // Die Join Verbindung mit den Feldnamen 1 und 2
                        // erezugen
                        idx = nextStartIdx - 4;
                        for( int i = 0; i < joinTableTableSourceFields.length; i++ )
                        {
                            // The i-th source field is paired with the i-th target field.
                            join.addCondition( joinTableSourceFields[i], joinTableTableSourceFields[i], 1 );
                        }
                        join.setJoinType( readShort() );
                        // Clearing join lets the next pair of 0x0e aliases open a new one.
                        join = null;
                    }
                    catch( ArrayIndexOutOfBoundsException e )
                    {
                        ReportException ex = ReportExceptionFactory.createReportException( ErrorCode.InvalidJoin );
                        BaseUtils.info( ex.getMessage() );
                        BaseUtils.printStackTrace( e );
                        throw ex;
                    }
                    break;
                case 0x2a:
                    // Anzahl der Inputparameter
                    tablesource.setDefinedInputParameter( new String[readShort()] );
                    break;

                case 0x11:
                    // Im ersten Fall der Tabellentyp und danach
                    // TableSource Name
                    tableAliasForColumnsDb7 = readString( fieldDatasize - 1 );
                    if( databaseIdentifier != null )
                    {
                        tablesource = dbTables.getDatasource( 0 ).createTableSourceWithoutAliasChecking( databaseIdentifier, tableAliasForColumnsDb7 );
                        tablesource.setDatabaseIdentifierName( databaseIdentifier );
                        databaseIdentifier = null;
                    }

                    break;
                case 0x13:
                    // Feldanzahl bei TableSoure Joins
                    tmpJoinColumnCount = readShort();
                    tmpJoinFieldNr = 0;
                    fieldNames = new String[tmpJoinColumnCount];
                    break;

                case 0x19:
                    // skipped
                    readString( fieldDatasize - 1 );
                    break;
                case 0x1b:
                    datasource.setCatalogInternal( readString( fieldDatasize - 1 ) );
                    break;
                case 0x23:
                    // Six flags, each true only when its short is exactly 1.
                    for( int i = 0; i < 6; i++ )
                    {
                        dbTables.getQryChanges()[i] = readShort() == 1 ? true : false;
                    }
                    break;
                case 0x24:
                    // Each string is trimmed, and a blank one becomes null. The values are kept in
                    // arrival order for the distribution after the loop.
                    String qrychangesString = readString( fieldDatasize - 1 );
                    if( qrychangesString != null )
                    {
                        qrychangesString = qrychangesString.trim();
                        if( qrychangesString.length() == 0 )
                        {
                            qrychangesString = null;
                        }
                    }
                    qryChangeValues.addElement( qrychangesString );
                    break;
                case 0x36:
                    // The payload is laid out as 6 skipped bytes, the conversion short, the
                    // null-conversion short, then 98 more skipped bytes. The distinct short sits
                    // at offsets 108 to 109, so it is read only when the payload has at least 110
                    // bytes.
                    idx += 6;
                    dbTables.setConvertDateTime( this.readShort() );
                    dbTables.getRenderer().getReportProperties().setConvertNullValuesToDefault( this.readShort() == 1 );
                    if( 110 <= fieldDatasize )
                    {
                        idx += 98;
                        dbTables.getRenderer().getReportProperties().setDistinct( this.readShort() != 0 );
                    }
                    break;
                case 0x45:
                    // Applied only when the first data source's configuration name is
                    // "pdsmon.dll"; records beyond the number of table sources are ignored.
                    if( "pdsmon.dll".equals( dbTables.getDatasource( 0 ).getDataSourceConfigurationName() ) )
                    {
                        TablesourceList tablesources = dbTables.getDatasource( 0 ).getTableSources();
                        if( tablesources.size() > aliasIdx )
                        {
                            tablesources.get( aliasIdx ).setAliasName( readString( fieldDatasize - 1 ) );
                            aliasIdx++;
                        }
                    }
                    break;
                case 0x47:
                    if( "pdsmon.dll".equals( dbTables.getDatasource( 0 ).getDataSourceConfigurationName() ) )
                    {
                        TablesourceList tablesources = dbTables.getDatasource( 0 ).getTableSources();
                        if( tablesources.size() > databaseIdentiferIdx )
                        {
                            // Three payload bytes are skipped, so the identifier length is the
                            // remaining size minus one, that is fieldDatasize - 4.
                            idx += 3;
                            tablesources.get( databaseIdentiferIdx ).setDatabaseIdentifierName( readString( fieldDatasize - 4 ) );
                            databaseIdentiferIdx++;
                        }
                    }
                    break;
                case 0x1a:
                    datasource.setHost( readString( fieldDatasize - 1 ) );
                    break;
                case 0x1c:
                    // A later 0x21 record with payload longer than one byte overrides this
                    // username.
                    datasource.setUsername( readString( fieldDatasize - 1 ) );
                    break;
                case 0x1f:
                {
                    // Access database file, a data source configuration is created if it does not exist yet
                    String dataSourceName = readString( fieldDatasize - 1 );
                    DataSourceConfiguration configuration;
                    if( !DataSourceConfigurationManager.exists( dataSourceName ) )
                    {
                        configuration = DataSourceConfigurationManager.createDataSourceConfiguration( dataSourceName, 4 );
                        configuration.setUrl( "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};" );
                        RendererBase parentRenderer = getParentRenderer();
                        String file;
                        try
                        {
                            // The name is resolved against the parent report URL. For example,
                            // "file:/r/main.rpt" with "data.mdb" gives the path "/r/data.mdb". Any
                            // failure falls back to the raw name.
                            file = new File( new URL( parentRenderer.reportUrl, dataSourceName ).toURI().getSchemeSpecificPart() ).toString();
                        }
                        catch( Throwable e )
                        {
                            BaseUtils.printStackTrace( e );
                            file = dataSourceName;
                        }
                        configuration.addProperty( "file", file );
                        configuration.setDriverClassname( "sun.jdbc.odbc.JdbcOdbcDriver" );
                        configuration.setUser( datasource.getUsername() );
                        configuration.setSavePassword( false );
                        configuration.save( 4 );
                    }
                    else
                    {
                        configuration = DataSourceConfigurationManager.getDataSource( dataSourceName );
                    }
                    datasource.setDataSourceConfiguration( configuration );
                    break;
                }
                case 0x21:
                    if( fieldDatasize > 1 )
                    {
                        datasource.setUsername( readString( fieldDatasize - 1 ) );
                    }
                    break;
                case 0x22:
                    // databaseIdentifier
                    databaseIdentifier = readString( fieldDatasize - 1 );
                    break;
                case 0x50:
                    if( "pdsmon.dll".equals( dbTables.getDatasource( 0 ).getDataSourceConfigurationName() ) )
                    {
                        // Unlike other strings, the whole payload length is read. Tokens split on
                        // ';' are stored only when '=' is at position 2 or later. For example,
                        // "Provider=X;Data Source=s" yields Provider and Data Source.
                        String connectionString = readString( fieldDatasize );

                        StringTokenizer stok = new StringTokenizer( connectionString, ";" );
                        Properties connectionProperties = new Properties();
                        while( stok.hasMoreTokens() )
                        {
                            String nextToken = stok.nextToken();
                            int pos = nextToken.indexOf( "=" );
                            if( pos > 1 )
                            {
                                connectionProperties.put( nextToken.substring( 0, pos ), nextToken.substring( pos + 1 ) );
                            }
                        }
                        String ado_provider = connectionProperties.getProperty( "Provider" );
                        // Two known provider names map to ODBC-style host strings built from Data
                        // Source, plus Initial Catalog for the second one.
                        if( "Microsoft.Jet.OLEDB.4.0".equals( ado_provider ) )
                        {
                            // Connect with JDBC/ODBC bridge
                            datasource.setHost( "DBQ=" + connectionProperties.getProperty( "Data Source" ) + ";Driver={Microsoft Access Driver (*.mdb)};DriverId=25;FIL=MS Access" );
                        }
                        else if( "SQLOLEDB".equals( ado_provider ) )
                        {
                            // Connect with JDBC/ODBC bridge
                            datasource.setHost( "Server=" + connectionProperties.getProperty( "Data Source" ) + ";Driver=SQL Server;Database=" + connectionProperties.getProperty( "Initial Catalog" ) );
                        }
                        else
                        { // Unknown OLE-driver, seek for ODBCsource
                            // For any other provider the DSN property becomes the host. If it is
                            // absent, only a log line is written and the host stays unchanged.
                            String dsn = connectionProperties.getProperty( "DSN" );
                            if( dsn != null )
                            {
                                datasource.setHost( dsn );
                            }
                            else
                            {
                                BaseUtils.info( "Unknown ADO OLE Provider. Please send this report file to the i-net Clear "
                                + "Reports Support:\n" + connectionString + '\n' );
                            }
                        }
                        // Remove the quotes from the database identifiers
                        TablesourceList tablesources = dbTables.getDatasource( 0 ).getTableSources();
                        // Strips one pair of matching quote characters from identifiers longer
                        // than 2 characters. For example, "'Orders'" becomes "Orders", while "''"
                        // stays unchanged.
                        for( int i = 0; i < tablesources.size(); i++ )
                        {
                            TableSource ts = tablesources.get( i );
                            String name = ts.getDatabaseIdentifier();
                            if( name.length() > 2 && name.charAt( 0 ) == name.charAt( name.length() - 1 ) )
                            {
                                char c = name.charAt( 0 );
                                if( c == '\'' || c == '`' || c == '\u00b4' || c == '\"' )
                                {
                                    ts.setDatabaseIdentifierName( name.substring( 1, name.length() - 1 ) );
                                }
                            }
                        }
                    }
                    break;
            }// end switch
            // Moves to the next record even when a case read less or more than its payload.
            idx = nextStartIdx;

        }
        // The parsed data source is saved as the old one only in designer mode.
        if( LicenseKeyChecker.getInstance().isDesigner() )
        {
            datasource.saveOldDatasource();
        }

        // Seagate use other value types than C-C so we must convert them
        TablesourceList tablesources = datasource.getTableSources();
        // Every column of each table source on this data source gets its value type re-mapped from
        // its column type.
        for( int i = 0; i < tablesources.size(); i++ )
        {
            TableSource ts = tablesources.get( i );
            for( int f = 0; f < ts.getColumnCount(); f++ )
            {
                ts.getDatabaseField( f ).setValueType( ParserUtils.mapSeagateValueTypeToCC( ts.getColumnType( f ) ) );
            }
        }

        // Finally set the right QrychangeString Attribute
        dbTables.setQryChangeStrings( new String[4] );
        // The four slots are filled from two groups of three flags (indexes 0 to 2 and 3 to 5),
        // taking strings in order; the loop stops once the strings run out.
        int qrychangesIdx = 0;
        int qrychangesvalueIdx = 0;
        for( int i = 0; i < 6 && qrychangesIdx < qryChangeValues.size(); i++ )
        {
            // A set leader flag copies one string into two consecutive slots and skips the two
            // flags that follow. For example, with flags [true,–,–,false,true,false] and values
            // ["A","B"], slots 0 and 1 get "A", index 3 is skipped, slot 2 gets "B", and slot 3
            // stays null.
            if( i % 3 == 0 )
            {
                // Handle the String-Setter
                if( ( dbTables.getQryChanges()[i] ) )
                {
                    dbTables.getQryChangeStrings()[qrychangesvalueIdx++] = (String) qryChangeValues.elementAt( qrychangesIdx );
                    dbTables.getQryChangeStrings()[qrychangesvalueIdx++] = (String) qryChangeValues.elementAt( qrychangesIdx++ );
                    i += 2;
                }
            }
            else
            {
                // A non-leader flag takes the next string when set, or writes null so the slot
                // position still advances.
                if( dbTables.getQryChanges()[i] )
                {
                    dbTables.getQryChangeStrings()[qrychangesvalueIdx++] = (String) qryChangeValues.elementAt( qrychangesIdx++ );
                }
                else
                {
                    dbTables.getQryChangeStrings()[qrychangesvalueIdx++] = null;
                }
            }
        }
    }
}

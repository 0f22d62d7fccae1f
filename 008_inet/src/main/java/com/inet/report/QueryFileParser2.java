/*
 * Reads a tagged binary record stream into a DatabaseTables: connection details, table sources
 * with their columns, input parameters, joins and query-change strings. Each record is a tag byte,
 * a separator byte that must be 32, a short length and a payload; parseSchema switches on the tag
 * and then always jumps to the record end, so payload reads that fall short do not shift later
 * records. Several records depend on earlier ones through locals and the fields below: a schema
 * must precede a table name, a table before its columns and parameters, and join tables, fields
 * and conditions must arrive in sequence. After the stream ends, column value types are normalized
 * and the collected query changes are laid out into a four-slot array.
 */
package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.util.AttributeIds;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parses the table, join and connection records of a binary report file.
 */
public class QueryFileParser2 extends BinaryReader
{

    /**
     * Target of everything parsed; its first datasource receives the connection settings and table
     * sources.
     */
    private final DatabaseTables tables;

    /**
     * Raw column type codes of each table source, indexed by column position; filled when a column
     * list completes and read back when join conditions resolve column numbers to names.
     */
    private HashMap<TableSource, int[]> columnTypes = new HashMap<TableSource, int[]>();

    /**
     * Join aliases live in fields rather than locals: the first join-table record sets the left
     * alias, the next one sets the right alias, and both are cleared once a Join is built from
     * them.
     */
    private String joinLeftAlias = null;

    private String joinRightAlias = null;

    /**
     * The buffer and position fields come from BinaryReader; parsing starts at the given offset.
     */
    public QueryFileParser2( DatabaseTables tables, byte[] buffer, int position )
    {
        this.tables = tables;
        this.buffer = buffer;
        this.position = position;
    }

    /**
     * Returns the index of the last '/' or '\' in the path, ignoring its last character, or -1.
     * @param path the path to search
     */
    static int lastSeparatorIndex( String path )
    {
        // A final character is dropped before searching, so a trailing separator is ignored:
        // "a/b/" becomes "a/b" and 1 is returned. Strings of length 0 or 1 yield -1.
        if( path.length() <= 1 )
        {
            return -1;
        }
        path = path.substring( 0, path.length() - 1 );
        int pos1 = path.lastIndexOf( '/' );
        int pos2 = path.lastIndexOf( '\\' );
        int pos;
        if( pos1 == -1 )
        {
            pos = pos2;
        }
        else
        {
            if( pos2 == -1 )
            {
                pos = pos1;
            }
            else
            {
                if( pos1 == -1 && pos2 == -1 )
                {
                    pos = -1;
                }
                else
                {
                    // Both separator kinds are present, so the later one wins: for "a/b\c.x" it
                    // returns 3.
                    pos = pos1 < pos2 ? pos2 : pos1;
                }
            }
        }
        return pos;
    }

    private Report getReportRoot()
    {
        Report report;
        // Subreport index 0 means the context is itself the main report; otherwise the lookup
        // climbs to the main report, whose engine and location are used for file resolution.
        if( tables.getContext().subreportIndex == 0 )
        {
            report = tables.getContext();
        }
        else
        {
            report = tables.getContext().getMainReport();
        }
        return report;
    }

    final void parseSchema() throws ReportException
    {
        // These locals carry state from one record to later ones, so the order of records in the
        // stream matters.
        String tableName = null;
        StringList queryChanges = new StringList();
        String schema = null;
        String[] inputNames = null;
        int[] columDataTypes = null;
        int initialCount = 0;
        int next;
        TableSource tableSourceToModify = null;
        int inputParameterCount = 0;
        int numOfJoinFields = 0;
        Join join = null;
        int colCount = 0;
        int countDissolvedColName = 0;
        int countDissolvedColIdentifier = 0;

        // The username, driver name and query name and description are cleared first, so values
        // from earlier parsing do not survive when their records are absent.
        Datasource datasource = tables.getDatasource( 0 );
        datasource.setDll( null );
        datasource.setUsername( null );
        tables.setQueryName( null );
        tables.setQueryDescription( null );
        while( position < buffer.length )
        {
            final byte tagId = buffer[position++];
            // A separator other than 32 ends parsing at once, which also skips the type
            // normalization and query-change layout after the loop.
            if( buffer[position++] != 32 )
            {
                return;
            }
            int tagLen = readShort();
            next = position + tagLen;
            switch( tagId )
            {
                case 36 :
                    // Blank or whitespace-only entries are stored as null but still added, so
                    // later entries keep their positions for the mask-driven layout at the end.
                    String queryChange = readFixedString( tagLen - 1 );
                    if( queryChange != null )
                    {
                        queryChange = queryChange.trim();
                        if( queryChange.length() == 0 )
                        {
                            queryChange = null;
                        }
                    }
                    queryChanges.addElement( queryChange );
                    break;
                case 26 :
                    tables.setQueryDescription( readFixedString( tagLen - 1 ) );
                    datasource.setHost( tables.getQueryDescription() );
                    break;
                case 25 :
                    tables.setQueryName( readFixedString( tagLen - 1 ) );
                    break;
                case 35 :
                    // Always reads six shorts regardless of tagLen; each becomes a mask flag that
                    // is true only when the value equals 1.
                    for( int i = 0; i < 6; i++ )
                    {
                        tables.getQueryChangeMask()[i] = readShort() == 1;
                    }
                    break;
                case 34 :
                    schema = readFixedString( tagLen - 1 );
                    break;
                case 27 :
                    datasource.setDatabaseName( readFixedString( tagLen - 1 ) );
                    break;
                case 28 :
                    datasource.setUsername( readFixedString( tagLen - 1 ) );
                    break;
                case 29 ://load data file
                    URL dataFile = null;
                    // The data file URL is first looked up in the engine's resource bundles under
                    // the subreport index; only when none is registered is a path derived from the
                    // report location.
                    Report root = getReportRoot();
                    if( root.getEngine().resourceBundles != null )
                    {
                        dataFile = (URL)root.getEngine().resourceBundles.get( new Integer( tables.getContext().subreportIndex ) );
                    }
                    if( dataFile == null )
                    {
                        // Worked derivation: for a report at "file:/r/rep.rpt" and a stored path
                        // "C:\d\x.mdb", the file name is "x.mdb", the directory is "file:/r", and
                        // the result is "file:/r/x.qry" after the extension is replaced.
                        String reportUrl = root.location.toString();
                        String filePath = readCString( buffer, position );
                        int sep1 = QueryFileParser2.lastSeparatorIndex( reportUrl );
                        int sep2 = QueryFileParser2.lastSeparatorIndex( filePath );
                        String fileName;
                        if( sep2 == -1 )
                        {
                            fileName = filePath;
                        }
                        else
                        {
                            fileName = filePath.substring( sep2 + 1 );
                        }
                        String dataDir;
                        if( sep1 == -1 )
                        {
                            dataDir = reportUrl;
                        }
                        else
                        {
                            dataDir = reportUrl.substring( 0, sep1 );
                        }
                        String reportUrl2;
                        if( sep1 == -1 )
                        {
                            reportUrl2 = reportUrl;
                        }
                        else
                        {
                            reportUrl2 = dataDir + "/" + fileName;
                        }
                        int index = reportUrl2.lastIndexOf( '.' );
                        if( index != -1 )
                        {
                            String ext = reportUrl2.substring( index + 1 ).toLowerCase();
                            if( ext.equals( "dc5" ) || ext.equals( "dct" ) || ext.equals( "civ" ) )
                            {
                                BaseUtils.info( (Object)"Dictionary files (.dc5, .dct or .civ) are currently not supported by i-net Crystal-Clear. You could set the report data with an external ResultSet." ); //$NON-NLS-1$
                                // This break only leaves the switch, so readDbFromQuery is not
                                // called for these extensions; the loop still continues at the
                                // next record.
                                break;
                            }
                            reportUrl2 = reportUrl2.substring( 0, index );
                        }
                        try
                        {
                            // The new URL is also registered on the engine under the subreport
                            // index; a malformed URL aborts parsing with a RuntimeException.
                            dataFile = new URL( reportUrl2 + ".qry" ); //$NON-NLS-1$
                            root.getEngine().setQueryFile( dataFile, tables.getContext().subreportIndex );
                        }
                        catch( MalformedURLException me )
                        {
                            dataFile = null;
                            BaseUtils.printStackTrace( me );
                            throw new RuntimeException( "Query file path is not valid: " + reportUrl2 ); //$NON-NLS-1$
                        }
                        BaseUtils.info( (Object)( "query file set to: " + dataFile ) ); //$NON-NLS-1$
                    }
                    tables.readDbFromQuery( dataFile );
                    break;
                case 31 :
                    String dll = readFixedString( tagLen - 1 );
                    DataSourceConfiguration conf;
                    // A configuration is created only when none exists under this name. The stored
                    // path is resolved against the report location into a local file path, falling
                    // back to the raw string on any failure, and is then saved. An existing
                    // configuration is loaded instead.
                    if( !DataSourceConfigurationManager.exists( dll ) )
                    {
                        conf = DataSourceConfigurationManager.createDataSourceConfiguration(
                            dll,
                            4 );
                        conf.setUrl(
                            "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};" );
                        Report root2 = getReportRoot();
                        String file;
                        try
                        {
                            file = new File( new URL( root2.location, dll ).toURI().getSchemeSpecificPart() ).toString();
                        }
                        catch( Throwable t )
                        {
                            BaseUtils.printStackTrace( t );
                            file = dll;
                        }
                        conf.addProperty( "file", file );
                        conf.setDriverClassname( "sun.jdbc.odbc.JdbcOdbcDriver" );
                        conf.setUser( datasource.getUsername() );
                        conf.setSavePassword( false );
                        conf.save( 4 );
                    }
                    else
                    {
                        conf = DataSourceConfigurationManager.getDataSourceConfiguration(
                            dll,
                            3 );
                    }
                    datasource.setDataSourceConfiguration( conf );
                    break;
                case 33 :
                    // A payload of one byte or less leaves the username already set, for instance
                    // by tag 28, untouched.
                    if( tagLen > 1 )
                    {
                        datasource.setUsername( readFixedString( tagLen - 1 ) );
                    }
                    break;
                case 6 :
                    datasource.setDll( readFixedString( tagLen - 1 ).toLowerCase() );
                    break;
                case 17 :
                    // A table source is created only when a schema string is pending from tag 34
                    // or 4; the pending schema is then consumed so it applies to one table only.
                    // Without one, tableSourceToModify keeps its previous value.
                    tableName = readFixedString( tagLen - 1 );
                    if( schema != null )
                    {
                        tableSourceToModify = tables.getDatasource( 0 ).addTableSource( schema, tableName );
                        tableSourceToModify.setDatabaseIdentifierName( schema );
                        schema = null;
                    }
                    break;
                case 43 :
                    String inputName = readFixedString( tagLen - 1 );
                    // The name is stored only while slots remain in the array sized by tag 42,
                    // which must come earlier for the same table source. tableSourceToModify must
                    // also be set by a prior table record.
                    if( inputParameterCount < tableSourceToModify.getInputParameterNames().length )
                    {
                        tableSourceToModify.getInputParameterNames()[inputParameterCount++] = inputName;
                    }
                    Fields fields = tables.getContext().getEngine().getFields();
                    boolean exists = false;
                    // An existing prompt field with the same prompt name is linked to this table
                    // source; otherwise a new prompt field is added and linked.
                    for( int i = 0; tables.getContext().getPromptFields() != null
                        && i < tables.getContext().getPromptFields().length; i++ )
                    {
                        PromptField field1 = tables.getContext().getPromptFields()[i];
                        if( field1.promptName.equals( inputName ) )
                        {
                            field1.inputParameterName = inputName;
                            field1.inputTableSource = tableSourceToModify;
                            exists = true;
                            break;
                        }
                    }
                    if( !exists )
                    {
                        PromptField field = fields.addPromptField( inputName, "", 11 );
                        field.inputParameterName = inputName;
                        field.inputTableSource = tableSourceToModify;
                    }
                    break;
                case 42 :
                    tableSourceToModify.setInputParameterNames( new String[readShort()] );
                    break;
                case 80 :
                    // This record and tags 69 and 71 are honored only when the first datasource
                    // uses the "pdsmon.dll" configuration; otherwise they are skipped.
                    if( !"pdsmon.dll".equals( tables.getDatasource( 0 ).getDataSourceConfigurationName() ) )
                    {
                        break;
                    }
                    String connection = readFixedString( tagLen );
                    StringTokenizer st = new StringTokenizer( connection, ";" );
                    Properties props = new Properties();
                    while( st.hasMoreTokens() )
                    {
                        String token = st.nextToken();
                        int equ = token.indexOf( "=" );
                        // Pairs are split at the first '='. A key needs at least two characters,
                        // so "A=1" is dropped, while "DSN=x" is kept.
                        if( equ > 1 )
                        {
                            props.put( token.substring( 0, equ ), token.substring( equ + 1 ) );
                        }
                    }
                    String ole = props.getProperty( "Provider" );
                    // Two provider values are rewritten into driver-style connection strings built
                    // from the Data Source and Initial Catalog properties. Any other provider
                    // falls back to the DSN value, and if that is absent only an info message is
                    // logged.
                    if( "Microsoft.Jet.OLEDB.4.0".equals( ole ) )
                    {
                        connection = "DBQ=" + props.getProperty( "Data Source" )
                            + ";Driver={Microsoft Access Driver (*.mdb)};DriverId=25;FIL=MS Access";
                        tables.setQueryDescription( connection );
                        datasource.setHost( connection );
                    }
                    else if( "SQLOLEDB".equals( ole ) )
                    {
                        connection = "Server=" + props.getProperty( "Data Source" )
                            + ";Driver=SQL Server;Database=" + props.getProperty( "Initial Catalog" );
                        tables.setQueryDescription( connection );
                        datasource.setHost( connection );
                    }
                    else
                    {
                        String dns = props.getProperty( "DSN" );
                        if( dns != null )
                        {
                            tables.setQueryDescription( dns );
                            datasource.setHost( dns );
                        }
                        else
                        {
                            BaseUtils.info( (Object)( "Unknown ADO OLE Provider. Please send this report file to the Crystal-Clear Support:\n" + connection + '\n' ) );
                        }
                    }
                    //remove surrounding quotes from ado table names
                    TablesourceList tsl = tables.getDatasource( 0 ).getTablesourceList();
                    for( int i = 0; i < tsl.size(); i++ )
                    {
                        TableSource ts = tsl.elementAt( i );
                        String tableName2 = ts.getDatabaseIdentifier();
                        // Identifiers longer than two characters that begin and end with the same
                        // quote-like character lose both ends: "'Orders'" becomes "Orders".
                        if( tableName2.length() > 2
                            && tableName2.charAt( 0) == tableName2.charAt( tableName2.length() - 1) )
                        {
                            char c = tableName2.charAt( 0);
                            if( c == '\'' || c == '`' || c == (char)180 || c == '"' )
                            {
                                ts.setDatabaseIdentifierName( tableName2.substring( 1, tableName2.length() - 1 ) );
                            }
                        }
                    }
                    break;
                case 69 :
                    if( !"pdsmon.dll".equals( tables.getDatasource( 0 )
                        .getDataSourceConfigurationName() ) )
                    {
                        break;
                    }
                    TablesourceList tsl1 = tables.getDatasource( 0 ).getTablesourceList();
                    // Each of these records sets the alias of the next table source in list order;
                    // records beyond the table count are ignored.
                    if( tsl1.size() > countDissolvedColName )
                    {
                        tsl1.elementAt( countDissolvedColName ).setAlias(
                            readFixedString( tagLen - 1 ) );
                        countDissolvedColName++;
                    }
                    break;
                case 71 :
                    if( !"pdsmon.dll".equals( tables.getDatasource( 0 )
                        .getDataSourceConfigurationName() ) )
                    {
                        break;
                    }
                    TablesourceList tsl2 = tables.getDatasource( 0 ).getTablesourceList();
                    if( tsl2.size() > countDissolvedColIdentifier )
                    {
                        // Three payload bytes are skipped before the identifier, which is why the
                        // string length is tagLen - 4.
                        position += 3;
                        tsl2.elementAt( countDissolvedColIdentifier ).setDatabaseIdentifierName(
                            readFixedString( tagLen - 4 ) );
                        countDissolvedColIdentifier++;
                    }
                    break;
                case 4 :
                    schema = readFixedString( tagLen - 1 );
                    break;
                case 7 :
                    // Column names and types arrive in pairs and fill both arrays from the last
                    // index down: tag 8 pre-decrements initialCount and tag 9 uses that same
                    // index.
                    inputNames = new String[initialCount = readShort()];
                    columDataTypes = new int[inputNames.length];
                    break;
                case 8 :// name
                    inputNames[--initialCount] = readFixedString( tagLen - 1 );
                    break;
                case 9 :
                    columDataTypes[initialCount] = readInt() & 0xFF;
                    // The column list is rebuilt only when index 0 receives its type. Existing
                    // fields are saved first and merged back after the new columns are added, so
                    // prior field settings can carry over to the new column set.
                    if( initialCount == 0 )
                    {
                        columnTypes.put( tableSourceToModify, columDataTypes );
                        DatabaseField[] truthArray = tableSourceToModify.getDatabaseFields();
                        tableSourceToModify.clearColumns();
                        for( int i = 0; i < inputNames.length; i++ )
                        {
                            tableSourceToModify.addColumn( inputNames[i],
                                AttributeIds.normalizeType( columDataTypes[i] ) );
                        }
                        for( int i = 0; i < truthArray.length; i++ )
                        {
                            tableSourceToModify.mergeDatabaseField( truthArray[i] );
                        }
                    }
                    break;
                case 14 ://jointable 2
                    // This check uses the table name left by an earlier record; without one,
                    // parsing stops with an IllegalArgumentException.
                    if( tableName == null )
                    {
                        throw new IllegalArgumentException( "tableAlias==null" ); //$NON-NLS-1$
                    }
                    tableName = readFixedString( tagLen - 1 );
                    if( joinLeftAlias == null )
                    {
                        joinLeftAlias = tableName;
                    }
                    else
                    {
                        joinRightAlias = tableName;
                    }
                    // A Join is created only when none is pending. It is added to the join list at
                    // once and kept in the local until the condition record fills in its fields
                    // and type.
                    if( join == null && joinLeftAlias != null && joinRightAlias != null )
                    {
                        join = new Join( tables.getContext(), 21, joinLeftAlias, joinRightAlias );
                        tables.getJoinList().addJoin( join );
                        joinLeftAlias = null;
                        joinRightAlias = null;
                    }
                    break;
                case 19 ://join field count
                    numOfJoinFields = readShort();
                    colCount = 0;
                    // Reuses inputNames to collect the left-side field names that the following
                    // tag 15 records append in order.
                    inputNames = new String[numOfJoinFields];
                    break;
                case 15 ://jointable 1
                    inputNames[colCount++] = readFixedString( tagLen - 1 );
                    break;
                case 16 ://join condition
                    try
                    {
                        // The left names are kept before inputNames is replaced by the right-side
                        // names, which are resolved from column numbers on the table of the last
                        // join-table record.
                        String[] leftFields = inputNames;
                        inputNames = new String[numOfJoinFields];
                        TableSource ts = tables.getTablesource( tableName );
                        // Six bytes are skipped, then one short column number is read per join
                        // field. After the condition loop the position moves to four bytes before
                        // the record end to read the join type.
                        position += 6;
                        for( colCount = 0; colCount < numOfJoinFields; colCount++ )
                        {
                            int colNum = readShort();
                            int[] types = columnTypes.get( ts );
                            // columns of type 13 and 14 are not counted in the column number
                            for( int t = 0; t <= colNum; t++ )
                            {
                                if( types[t] == 13 || types[t] == 14 )
                                {
                                    colNum++;
                                }
                            }
                            inputNames[colCount] = ts.getColumnName( colNum );
                        }
                        String[] rightFields = inputNames;
                        position = next - 4;
                        for( int i = 0; i < rightFields.length; i++ )
                        {
                            join.addCondition( leftFields[i], rightFields[i],
                                1 );
                        }
                        join.setJoinType( readShort() );
                        // Clearing the pending join lets the next alias pair create a new Join.
                        join = null;
                    }
                    catch( ArrayIndexOutOfBoundsException ex )
                    {
                        BaseUtils.info( (Object)tables.getContext().getEngine()
                            .getMsg( "InvalidJoin" ) ); //$NON-NLS-1$
                        BaseUtils.printStackTrace( ex );
                        throw EngineReportExceptionFactory.createReportException( tables.getContext().getEngine(),
                            "InvalidJoin" );
                    }
                    break;
                case 54 :
                    // Skips six bytes, then reads the date-time conversion short and a flag that
                    // is true only for the value 1, which goes to setConvertNullValuesToDefault.
                    position += 6;
                    tables.setConvertDateTime( readShort() );
                    boolean keepNullValuesInReportData = readShort() == 1;
                    tables.getContext().reportProperties
                        .setConvertNullValuesToDefault( keepNullValuesInReportData );
                    // Only records of at least 110 bytes carry the distinct flag; after the reads
                    // above, the position moves 98 further bytes to reach it.
                    if( 110 <= tagLen )
                    {
                        position += (103 - 5);
                        tables.getContext().reportProperties.setDistinct( readShort() != 0 );
                    }
                    break;
            }
            // Jumping to the precomputed end keeps records aligned even when a case reads less
            // than the payload or none of it.
            position = next;
        }
        if( ColumnNames.isDesignerXml() )
        {
            datasource.prepareForDesigner();
        }
        // Value types of every field in every table source are normalized from the column types,
        // including tables whose columns were never rebuilt by tag 9.
        TablesourceList tsl = datasource.getTablesourceList();
        for( int i = 0; i < tsl.size(); i++ )
        {
            TableSource ts = tsl.elementAt( i );
            for( int j = 0; j < ts.getColumnCount(); j++ )
            {
                ts.getDatabaseField( j ).setValueType(
                    AttributeIds.normalizeType( ts.getColumnType( j ) ) );
            }
        }
        //copy query changes
        tables.setQueryChanges( new String[4] );
        int changeCount = 0;
        int resultCount = 0;
        // Mask slots 0 and 3 each fill two result slots with one change and skip the next two mask
        // entries; other set slots take one change, and unset ones store null. For example, mask
        // {T,F,F,F,T,F} with changes {A,B} gives {A, A, B, null}.
        for( int i = 0; i < 6 && changeCount < queryChanges.size(); i++ )
        {
            if( i % 3 == 0 )
            {
                if( tables.getQueryChangeMask()[i] )
                {
                    tables.getQueryChanges()[resultCount++] = queryChanges.elementAt( changeCount );
                    tables.getQueryChanges()[resultCount++] =
                        queryChanges.elementAt( changeCount++ );
                    // Together with the loop increment, this moves i from 0 to 3, so a set first
                    // flag in a group of three stands for the whole group.
                    i += 2;
                }
            }
            else
            {
                if( tables.getQueryChangeMask()[i] )
                {
                    tables.getQueryChanges()[resultCount++] = queryChanges.elementAt( changeCount++ );
                }
                else
                {
                    // An unset slot produces null and consumes no change, so changes stay in step
                    // only with the set slots. Slots 0 and 3 are different: an unset flag there
                    // writes nothing.
                    tables.getQueryChanges()[resultCount++] = null;
                }
            }
        }
    }
}

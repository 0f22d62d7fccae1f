/*
 * Parses a sequence of binary records from a report buffer into the tables, columns, joins, input
 * parameters and connection settings of a DatabaseTables object. readTables loops over records,
 * each a type byte, a 0x20 marker byte and a short length, and after each handled record jumps to
 * the record's end, so a case may read less than the record or skip bytes. Many record types
 * depend on earlier ones through local state: an identifier followed by an alias creates a table,
 * a column count precedes names and types, and aliases and join column names precede the join
 * record. The join alias fields persist between calls, and the per-table column types collected
 * while reading columns are used later to resolve join column indexes.
 */
package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.AttributeUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reader for the table and database records of a report.
 */
public class TableSourceReader extends CompoundFileBase
{
    private static final long serialVersionUID = -8447428886930409595L;

    /**
     * Maps each TableSource to the column type codes read for it by 0x09 records; 0x10 records use
     * it to turn stored join column indexes into column names.
     */
    private HashMap tableColumnTypes = new HashMap<>();

    private final DatabaseTables databaseTables;

    /**
     * Filled by 0x0e records, the first alias as left and the second as right; both are cleared
     * once a Join is created, and since they are fields a pending pair carries over between calls
     * to readTables.
     */
    private String joinLeftAlias = null, joinRightAlias = null;

    /**
     * Create data.
     *
     * @param databaseTables the tables to fill
     * @param buffer the data to read
     * @param pos the position at which reading starts
     */
    public TableSourceReader( DatabaseTables databaseTables, byte[] buffer, int pos )
    {
        this.databaseTables = databaseTables;
        // data and position are inherited reading state; readTables starts at pos and advances
        // position record by record.
        data = buffer;
        position = pos;
    }

    /**
     * Gets the position of the last slash or backslash, ignoring the last character.
     */
    static int lastSeparatorIndex( String path )
    {
        // A path of zero or one character has no separator before a last character, so -1 is
        // returned.
        if( path.length() <= 1 )
        {
            return -1;
        }
        // Dropping the last character ignores a trailing separator: for a/b\c/ the search runs on
        // a/b\c, finding '/' at 1 and '\' at 3, so 3 is returned.
        path = path.substring( 0, path.length() - 1 );
        int slashPos = path.lastIndexOf( '/' );
        int backSlashPos = path.lastIndexOf( '\\' );
        int pathPos = -1;
        if( slashPos == -1 )
        {
            pathPos = backSlashPos;
        }
        else if( backSlashPos == -1 )
        {
            pathPos = slashPos;
        }
        else if( slashPos != -1 || backSlashPos != -1 )
        {
            // When both separator kinds occur, the later one wins.
            pathPos = slashPos < backSlashPos ? backSlashPos : slashPos;
        }
        return pathPos;
    }

    /**
     * Obtain the ReportContext associated to the included table
     *
     * @return the renderer of the main report
     */
    private ReportRenderer getReportContext()
    {
        // A renderer with id 0 is used directly and any other is resolved to its main report
        // renderer, so query files and data source files are located relative to the main report's
        // URL.
        return databaseTables.getReportRenderer().id == 0 ? databaseTables.getReportRenderer() : databaseTables.getReportRenderer().getMainReportRenderer();
    }

    /**
     * Reads records until the buffer ends or a record lacks the 0x20 marker, then assigns value
     * types to every column and fills the option values; an unresolvable join is reported as a
     * ReportException.
     */
    final void readTables() throws ReportException
    {
        StringList dataSourceDlls = new StringList();
        int[] columnTypes = null;
        String currentColName = null;
        String tableName = null;
        // Counts down the columns still to be named by 0x08 and typed by 0x09 records.
        int tableColNameCounter0 = 0;
        int paramIndex = 0;
        Join currentJoin = null;
        // Number of join columns declared by 0x13 and the next slot to fill for a join.
        int tableRelColCounter = 0;
        int tableRelColNameCounter = 0;
        // Separate counters for 0x45 and 0x47 records, each assigning its value to the table
        // sources in list order.
        int tableAliasesCount = 0;
        int crystalClearODBCThroughADO = 0;

        // Connection values are cleared first, so none remain from before when the records do not
        // set them.
        Datasource destDatasource = databaseTables.getDatasource( 0 );
        destDatasource.setDll( null );
        destDatasource.setUsername( null );
        databaseTables.setDatabaseName( null );
        databaseTables.setHost( null );

        String[] tableColNames = null;
        TableSource currentTable = null;

        while( position < data.length )
        {
            byte currentVal = data[position++];

            /* following is the record length */
            if( data[position++] != 0x20 )
            {
                // Any other marker ends reading without error; the column typing and option value
                // steps after the loop are skipped too.
                return;
            }
            int recordLength = readShort();
            // Taken before the case runs so the position can be restored at the end no matter how
            // many bytes the case consumed.
            int nextBlockPos = position + recordLength;

            switch( currentVal )
            {
                case 0x4 :
                    // database identifier of the next table
                    currentColName = readString( recordLength - 1 );
                    break;

                case 0x6 :
                    // name of dll
                    destDatasource.setDll( readString( recordLength - 1 ).toLowerCase() );
                    break;

                case 0x07 :
                    // count of columns
                    tableColNames = new String[tableColNameCounter0 = readShort()];
                    columnTypes = new int[tableColNameCounter0];
                    break;

                case 0x08 :
                    // column names, read from the last to the first
                    if( tableColNames == null || tableColNameCounter0 <= 0 || tableColNameCounter0 > tableColNames.length )
                    {
                        break;
                    }
                    // Example: with 3 columns, names land at indexes 2, 1 and 0, and each
                    // following 0x09 record types the column named just before it.
                    tableColNameCounter0--;
                    tableColNames[tableColNameCounter0] = readString( recordLength - 1 );
                    break;

                case 0x09 :
                    // type of the last read column
                    if( columnTypes == null || tableColNameCounter0 < 0 || tableColNameCounter0 >= columnTypes.length )
                    {
                        break;
                    }
                    // Only the low byte of the read int is kept as the type code.
                    columnTypes[tableColNameCounter0] = readInt() & 0xff;
                    // Index 0 means the first column has its type. The fields in use are fetched
                    // before clearColumns and handed to replaceColumn after the new columns are
                    // added; a current table from a 0x11 record is required.
                    if( tableColNameCounter0 == 0 )
                    {
                        // all column types read: rebuild the columns of the table
                        tableColumnTypes.put( currentTable, columnTypes );
                        DatabaseField[] usedFields = currentTable.getDatabaseFields();
                        currentTable.clearColumns();
                        for( int i = 0; i < tableColNames.length; i++ )
                        {
                            currentTable.addColumn( tableColNames[i], AttributeUtils.toValueType( columnTypes[i] ) );
                        }
                        for( int i = 0; i < usedFields.length; i++ )
                        {
                            // reused fields must be set in the new field at the
                            // same index
                            currentTable.replaceColumn( usedFields[i] );
                        }
                    }
                    break;

                case 0x0e :
                    // An alias record is accepted only after a 0x11 record has set tableName.
                    if( tableName == null )
                    {
                        throw new IllegalArgumentException( "tableAlias==null" );
                    }
                    tableName = readString( recordLength - 1 );
                    if( joinLeftAlias == null )
                    {
                        joinLeftAlias = tableName;
                    }
                    else
                    {
                        joinRightAlias = tableName;
                    }
                    // A join is opened when the second alias of a pair arrives and none is
                    // pending; type 21 is passed as is. currentJoin stays set until a 0x10 record
                    // completes it, and meanwhile alias records only update the alias fields.
                    if( currentJoin == null && joinLeftAlias != null && joinRightAlias != null )
                    {
                        currentJoin = new Join( databaseTables.getReportRenderer(), 21, joinLeftAlias, joinRightAlias );
                        databaseTables.getJoins().addJoin( currentJoin );
                        joinLeftAlias = null;
                        joinRightAlias = null;
                    }
                    break;

                case 0xf :
                    // column name of a join
                    if( tableColNames == null || tableRelColNameCounter < 0 || tableRelColNameCounter >= tableColNames.length )
                    {
                        break;
                    }
                    tableColNames[tableRelColNameCounter++] = readString( recordLength - 1 );
                    break;

                case 0x10 :
                    // Join: 6 bytes skipped, then the column indexes of the
                    // right table and the join type
                    try
                    {
                        // The left names from 0x0f records are kept aside, and a new array
                        // receives the right-side names looked up in the table named by the last
                        // alias.
                        String[] usedColumnQualifier = tableColNames;
                        tableColNames = new String[tableRelColCounter];
                        TableSource tableSource = databaseTables.getTablesource( tableName );
                        position += 6;
                        for( tableRelColNameCounter = 0; tableRelColNameCounter < tableRelColCounter; tableRelColNameCounter++ )
                        {
                            // Stored indexes skip columns of type 13 or 14, so each such column at
                            // or before the index raises it by one while the loop bound grows with
                            // it. Example: types {4, 13, 6} and stored index 1: j=1 meets 13 and
                            // the index becomes 2, j=2 is type 6, so column 2 is used.
                            int tableColumnNameIndex = readShort();
                            int[] tableSourceColumnTypes = (int[])tableColumnTypes.get( tableSource );
                            if( tableSourceColumnTypes == null || tableColumnNameIndex < 0 )
                            {
                                // Thrown here so that missing types or a negative index end in the
                                // InvalidJoin report below.
                                throw new ArrayIndexOutOfBoundsException( tableColumnNameIndex );
                            }
                            for( int j = 0; j <= tableColumnNameIndex; j++ )
                            {
                                if( tableSourceColumnTypes[j] == 13 || tableSourceColumnTypes[j] == 14 )
                                {
                                    tableColumnNameIndex++;
                                }
                            }
                            tableColNames[tableRelColNameCounter] = tableSource.getColumnName( tableColumnNameIndex );
                        }
                        String[] columnQualifier = tableColNames;
                        // The join type is the short starting four bytes before the record end;
                        // the fall-through then reads the following short as the input parameter
                        // count.
                        position = nextBlockPos - 4;
                        for( int i = 0; i < columnQualifier.length; i++ )
                        {
                            // Left and right names pair by index; a left array shorter than the
                            // join column count also ends in the InvalidJoin path.
                            currentJoin.addCondition( usedColumnQualifier[i], columnQualifier[i], 1 );
                        }
                        currentJoin.setJoinType( readShort() );
                        currentJoin = null;
                    }
                    catch( ArrayIndexOutOfBoundsException ex )
                    {
                        ReportException re = ReportExceptionFactory.createReportException( ErrorCode.InvalidJoin );
                        BaseUtils.info( re.getMessage() );
                        BaseUtils.printStackTrace( ex );
                        throw re;
                    }
                    // falls through: the count of input parameters is read as well

                case 0x2a :
                    // count of input parameters
                    currentTable.setInputParamNames( new String[readShort()] );
                    paramIndex = 0;
                    break;

                case 0x11 :
                    // alias name of the table
                    tableName = readString( recordLength - 1 );
                    // Only an alias preceded by an identifier from a 0x04 or 0x22 record creates a
                    // table source; clearing the identifier keeps a second alias record from
                    // adding another table.
                    if( currentColName != null )
                    {
                        currentTable = databaseTables.getDatasource( 0 ).addTableSource( currentColName, tableName );
                        currentTable.setDatabaseIdentifierName( currentColName );
                        currentColName = null;
                    }
                    break;

                case 0x13 :
                    // count of join columns
                    tableRelColCounter = readShort();
                    // Starts a fresh join column list that 0x0f records fill from index 0.
                    tableRelColNameCounter = 0;
                    tableColNames = new String[tableRelColCounter];
                    break;

                case 0x19 :
                    databaseTables.setDatabaseName( readString( recordLength - 1 ) );
                    break;

                case 0x1a :
                    databaseTables.setHost( readString( recordLength - 1 ) );
                    // The host is kept on both the tables object and the destination datasource.
                    destDatasource.setHost( databaseTables.getHost() );
                    break;

                case 0x1b :
                    destDatasource.setConnectString( readString( recordLength - 1 ) );
                    break;

                case 0x1c :
                    destDatasource.setUsername( readString( recordLength - 1 ) );
                    break;

                case 0x1d :
                {
                    // name of the dictionary or query file
                    URL dataFileUrl = null;
                    ReportRenderer reportContext = getReportContext();
                    // A URL already registered for this renderer's id takes precedence; otherwise
                    // one is derived from the report URL and registered, so a later read for the
                    // same id reuses it.
                    if( reportContext.getEngine().queryFileUrls != null )
                    {
                        dataFileUrl = (URL)reportContext.getEngine().queryFileUrls.get( new Integer( databaseTables.getReportRenderer().id ) );
                    }

                    if( dataFileUrl == null )
                    {
                        String reportFileName = reportContext.reportUrl.toString();
                        String queryFileName = stringAt( data, position );

                        // Example: report URL file:/r/a.rpt and query name C:\q\b.dat give base
                        // file:/r and name b.dat, hence file:/r/b.dat, which becomes file:/r/b.qry
                        // below.
                        int sepFile = lastSeparatorIndex( reportFileName );
                        int sep = lastSeparatorIndex( queryFileName );
                        String queryPath = sep == -1 ? queryFileName : queryFileName.substring( sep + 1 );

                        String basePath = sepFile == -1 ? reportFileName : reportFileName.substring( 0, sepFile );
                        // Without a separator in the report name, the report name itself is used
                        // and the query name is ignored.
                        String filePath = ( sepFile == -1 ? basePath : basePath + '/' + queryPath );

                        int dotIndex = filePath.lastIndexOf( '.' );
                        if( dotIndex != -1 )
                        {
                            String extension = filePath.substring( dotIndex + 1 ).toLowerCase();
                            // For these extensions the break leaves the switch, so no query file
                            // is registered or read.
                            if( extension.equals( "dc5" ) || extension.equals( "dct" ) || extension.equals( "civ" ) )
                            {
                                BaseUtils.info( "Dictionary files (.dc5, .dct or .civ) are currently not supported by i-net Crystal-Clear. You could set the report data with an external ResultSet." );
                                break;
                            }
                            // The extension is cut off here and .qry is appended; a path without a
                            // dot just gets .qry added.
                            filePath = filePath.substring( 0, dotIndex );
                        }

                        try
                        {
                            dataFileUrl = new URL( filePath + ".qry" );
                            reportContext.getEngine().setQueryFile( dataFileUrl, databaseTables.getReportRenderer().id );
                        }
                        catch( MalformedURLException ex )
                        {
                            BaseUtils.printStackTrace( ex );
                            // A malformed path surfaces as an unchecked RuntimeException, not as a
                            // ReportException.
                            throw new RuntimeException( "Query file path is not valid: " + filePath );
                        }

                        BaseUtils.info( "query file set to: " + dataFileUrl );
                    }
                    databaseTables.readDbFromQuery( dataFileUrl );
                    break;
                }

                case 0x1f :
                {
                    // name of an Access database file
                    String dataSourceName = readString( recordLength - 1 );
                    DataSourceConfiguration configuration;
                    // An existing configuration of this name is reused unchanged; only a missing
                    // one is created and saved.
                    if( !DataSourceConfigurationManager.exists( dataSourceName ) )
                    {
                        configuration = DataSourceConfigurationManager.createDataSourceConfiguration( dataSourceName, 4 );
                        configuration.setUrl( "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};" );
                        ReportRenderer reportContext = getReportContext();
                        String file;
                        try
                        {
                            // The name is resolved against the report URL and turned into a local
                            // file path; any failure falls back to the raw name.
                            file = new File( new URL( reportContext.reportUrl, dataSourceName ).toURI().getSchemeSpecificPart() ).toString();
                        }
                        catch( Throwable ex )
                        {
                            BaseUtils.printStackTrace( ex );
                            file = dataSourceName;
                        }
                        // Stored under the same name as the {file} placeholder in the URL template
                        // set above.
                        configuration.addProperty( "file", file );
                        configuration.setDriverClassname( "sun.jdbc.odbc.JdbcOdbcDriver" );
                        // The user comes from an earlier 0x1c or 0x21 record, and the password is
                        // not saved.
                        configuration.setUser( destDatasource.getUsername() );
                        configuration.setSavePassword( false );
                        configuration.save( 4 );
                    }
                    else
                    {
                        configuration = DataSourceConfigurationManager.getDataSourceConfiguration( dataSourceName, 3 );
                    }
                    destDatasource.setDataSourceConfiguration( configuration );
                    break;
                }

                case 0x21 :
                    // A record of length 1 or less carries no name and leaves the username as it
                    // was.
                    if( recordLength > 1 )
                    {
                        destDatasource.setUsername( readString( recordLength - 1 ) );
                    }
                    break;

                case 0x22 :
                    // Another source of the database identifier that the next 0x11 alias record
                    // consumes.
                    currentColName = readString( recordLength - 1 );
                    break;

                case 0x23 :
                    // 6 flags, 1 = set
                    for( int i = 0; i < 6; i++ )
                    {
                        // Each of six shorts is a flag and only exactly 1 counts as set; the flags
                        // decide at the end how the 0x24 names map to option values.
                        databaseTables.getOptionFlags()[i] = readShort() == 1;
                    }
                    break;

                case 0x24 :
                {
                    String groupName = readString( recordLength - 1 );
                    if( groupName != null )
                    {
                        groupName = groupName.trim();
                        // Blank names become null entries but are still added, so later names keep
                        // their positions in the list.
                        if( groupName.length() == 0 )
                        {
                            groupName = null;
                        }
                    }
                    dataSourceDlls.addElement( groupName );
                    break;
                }

                case 0x2b :
                {
                    // input parameter of the current table
                    String promptName = readString( recordLength - 1 );
                    // Names beyond the declared parameter count are not stored, but still get a
                    // prompt field below.
                    if( paramIndex < currentTable.getInputParamNames().length )
                    {
                        currentTable.getInputParamNames()[paramIndex++] = promptName;
                    }
                    PromptField currentPromptField;
                    Fields fields = databaseTables.getReportRenderer().getFields();
                    boolean alreadyPrompted = false;

                    // The first prompt field with the same name is linked to the current table; a
                    // new prompt field is added only when none matches.
                    for( int i = 0; ( databaseTables.getReportRenderer().getPromptFields() != null ) && ( i < databaseTables.getReportRenderer().getPromptFields().length ); i++ )
                    {
                        currentPromptField = databaseTables.getReportRenderer().getPromptFields()[i];
                        if( currentPromptField.name.equals( promptName ) )
                        {
                            currentPromptField.inputParamName = promptName;
                            currentPromptField.inputParamTable = currentTable;
                            alreadyPrompted = true;
                            break;
                        }
                    }
                    if( !alreadyPrompted )
                    {
                        currentPromptField = fields.addPromptField( promptName, "", 11 );
                        currentPromptField.inputParamName = promptName;
                        currentPromptField.inputParamTable = currentTable;
                    }
                    break;
                }

                case 0x36 :
                    // Layout: 6 skipped bytes, the query option short, the null handling short, 98
                    // more bytes, then the distinct short; 6+2+2+98 puts that short at offset 108,
                    // so it is read only when the record has at least 110 bytes.
                    position += 6;
                    databaseTables.setQueryOption( readShort() );
                    boolean keepBlanksIgnoreNulls = readShort() == 1;
                    databaseTables.getReportRenderer().getReportProperties().setConvertNullValuesToDefault( keepBlanksIgnoreNulls );
                    if( 110 <= recordLength )
                    {
                        position += 98;
                        boolean isDistinct = readShort() != 0;
                        databaseTables.getReportRenderer().getReportProperties().setDistinct( isDistinct );
                    }
                    break;

                case 0x45 :
                    // Handled only for the configuration name compared here; each record names the
                    // next table source in list order, and records beyond the table count are
                    // ignored.
                    if( "pdsmon.dll".equals( databaseTables.getDatasource( 0 ).getDataSourceConfigurationName() ) )
                    {
                        TablesourceList tables = databaseTables.getDatasource( 0 ).getTablesourceList();
                        if( tables.size() > tableAliasesCount )
                        {
                            tables.get( tableAliasesCount ).setAliasName( readString( recordLength - 1 ) );
                            tableAliasesCount++;
                        }
                    }
                    break;

                case 0x47 :
                    if( "pdsmon.dll".equals( databaseTables.getDatasource( 0 ).getDataSourceConfigurationName() ) )
                    {
                        TablesourceList tables = databaseTables.getDatasource( 0 ).getTablesourceList();
                        if( tables.size() > crystalClearODBCThroughADO )
                        {
                            // Three bytes precede the identifier, which is why its length is the
                            // record length minus 4.
                            position += 3;
                            tables.get( crystalClearODBCThroughADO ).setDatabaseIdentifierName( readString( recordLength - 4 ) );
                            crystalClearODBCThroughADO++;
                        }
                    }
                    break;

                case 0x50 :
                    if( "pdsmon.dll".equals( databaseTables.getDatasource( 0 ).getDataSourceConfigurationName() ) )
                    {
                        String connectionString = readString( recordLength );

                        StringTokenizer tokenizer = new StringTokenizer( connectionString, ";" );
                        Properties connectionProperties = new Properties();
                        while( tokenizer.hasMoreTokens() )
                        {
                            String next = tokenizer.nextToken();
                            int index = next.indexOf( "=" );
                            // '=' must sit at index 2 or later, so one-letter keys and tokens
                            // without '=' are dropped; the value is everything after the first
                            // '='.
                            if( index > 1 )
                            {
                                connectionProperties.put( next.substring( 0, index ), next.substring( index + 1 ) );
                            }
                        }

                        // The provider decides the host string format; for any other provider a
                        // DSN entry becomes the host, and without one only a log line is written
                        // with password and pwd values masked.
                        String provider = connectionProperties.getProperty( "Provider" );
                        if( "Microsoft.Jet.OLEDB.4.0".equals( provider ) )
                        {
                            String host = "DBQ=" + connectionProperties.getProperty( "Data Source" ) + ";Driver={Microsoft Access Driver (*.mdb)};DriverId=25;FIL=MS Access";
                            databaseTables.setHost( host );
                            destDatasource.setHost( host );
                        }
                        else if( "SQLOLEDB".equals( provider ) )
                        {
                            String host = "Server=" + connectionProperties.getProperty( "Data Source" ) + ";Driver=SQL Server;Database=" + connectionProperties.getProperty( "Initial Catalog" );
                            databaseTables.setHost( host );
                            destDatasource.setHost( host );
                        }
                        else
                        {
                            String host = connectionProperties.getProperty( "DSN" );
                            if( host != null )
                            {
                                databaseTables.setHost( host );
                                destDatasource.setHost( host );
                            }
                            else
                            {
                                BaseUtils.info( "Unknown ADO OLE Provider. Please send this report file to the Crystal-Clear Support:\n" + connectionString.replaceAll( "(?i)(password|pwd)=[^;]*", "$1=***" ) + '\n' );
                            }
                        }
                        TablesourceList tables = databaseTables.getDatasource( 0 ).getTablesourceList();
                        for( int i = 0; i < tables.size(); i++ )
                        {
                            TableSource tableSource = tables.get( i );
                            String id = tableSource.getDatabaseIdentifier();
                            // Identifiers longer than two characters enclosed in the same quote
                            // character lose the quotes, e.g. 'orders' becomes orders.
                            if( id.length() > 2 && id.charAt( 0 ) == id.charAt( id.length() - 1 ) )
                            {
                                char quote = id.charAt( 0 );
                                if( ( quote == '\'' || quote == '`' || quote == '\u00b4' || quote == '\"' ) )
                                {
                                    tableSource.setDatabaseIdentifierName( id.substring( 1, id.length() - 1 ) );
                                }
                            }
                        }
                    }
                    break;

                default :
                    break;
            }
            // Realigns to the next record whatever the case consumed.
            position = nextBlockPos;
        }

        if( Configuration.isEnabled() )
        {
            // Runs only while Configuration.isEnabled() is true, and before the value types are
            // assigned below.
            destDatasource.refreshTableSources();
        }

        // assigning column data types
        TablesourceList tableSources = destDatasource.getTablesourceList();
        for( int i = 0; i < tableSources.size(); i++ )
        {
            TableSource tableSource = tableSources.get( i );
            for( int j = 0; j < tableSource.getColumnCount(); j++ )
            {
                tableSource.getDatabaseField( j ).setValueType( AttributeUtils.toValueType( tableSource.getColumnType( j ) ) );
            }
        }

        // distribute the read names to the option values according to the flags
        databaseTables.setOptionValues( new String[4] );
        // Four slots are filled from the 0x24 names. Flags 0 and 3 head a group of three: if set,
        // one name fills two slots and the next two flags are skipped; other flags take the next
        // name when set or write null. Example: flags {true, -, -, false, true, false} and names
        // {A, B} give A, A, B, then the loop stops because the names are used up, leaving slot 3
        // null.
        int dataSourceNameCount = 0;
        for( int i = 0, flag = 0; flag < 6 && ( i < dataSourceDlls.size() ); flag++ )
        {
            if( ( flag % 3 ) == 0 )
            {
                if( databaseTables.getOptionFlags()[flag] )
                {
                    databaseTables.getOptionValues()[dataSourceNameCount++] = dataSourceDlls.elementAt( i );
                    databaseTables.getOptionValues()[dataSourceNameCount++] = dataSourceDlls.elementAt( i++ );
                    flag += 2;
                }
            }
            else
            {
                if( databaseTables.getOptionFlags()[flag] )
                {
                    databaseTables.getOptionValues()[dataSourceNameCount++] = dataSourceDlls.elementAt( i++ );
                }
                else
                {
                    databaseTables.getOptionValues()[dataSourceNameCount++] = null;
                }
            }
        }
    }

}

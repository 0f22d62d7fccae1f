package com.inet.report;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.coredata.CoreDataProvider;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.list.DatabaseFieldList;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Reads the fetch data from a cached binary file (ccore)
 */
public class CoreDataLoader implements CoreDataProvider {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private static class CoreTable {
        private String[] columnNames;
        private Object[][] rows;
        private int flags;
    }

    /** Orders keys by descending hash code. */
    private static final Comparator<Object> KEY_ORDER = new Comparator<Object>() {
        @Override
        public int compare( Object a, Object b ) {
            if( a.hashCode() < b.hashCode() ) {
                return 1;
            } else {
                return a.hashCode() == b.hashCode() ? 0 : -1;
            }
        }

    };

    private final static HashMap<String, String> RESERVED_KEYS;

    static {
        RESERVED_KEYS = new HashMap<>( 25 );
        RESERVED_KEYS.put( "context", "context" );
        RESERVED_KEYS.put( "grouptree", "grouptree" );
        RESERVED_KEYS.put( "cmd", "cmd" );
        RESERVED_KEYS.put( "init", "init" );
        RESERVED_KEYS.put( "vgen", "vgen" );
        RESERVED_KEYS.put( "locale", "locale" );
        RESERVED_KEYS.put( "vfmt", "vfmt" );
        RESERVED_KEYS.put( "page", "page" );
        RESERVED_KEYS.put( "viewer", "viewer" );
        RESERVED_KEYS.put( "pversion", "pversion" );
        RESERVED_KEYS.put( "promptonrefresh", "promptonrefresh" );
        RESERVED_KEYS.put( "incomplete_page", "incomplete_page" );
        RESERVED_KEYS.put( "incomplete_page_count", "incomplete_page_count" );
        RESERVED_KEYS.put( "ttl_info", "ttl_info" );
        RESERVED_KEYS.put( "content", "content" );
        RESERVED_KEYS.put( "http_server", "http_server" );
        RESERVED_KEYS.put( "http_server_port", "http_server_port" );
        RESERVED_KEYS.put( "http_server_base", "http_server_base" );
        RESERVED_KEYS.put( "application_context", "application_context" );
        RESERVED_KEYS.put( "selectprompt", "selectprompt" );
        RESERVED_KEYS.put( "http_method", "http_method" );
        RESERVED_KEYS.put( "http_url", "http_url" );
        RESERVED_KEYS.put( "cookie", "cookie" );
        RESERVED_KEYS.put( "clientadress", "clientadress" );
        RESERVED_KEYS.put( "getscheduleinprocessreport", "getscheduleinprocessreport" );
        RESERVED_KEYS.put( "PropertyChecker", "PropertyChecker" );
    }

    private ReportContext<?> report;

    public CoreDataLoader( ReportContext<?> report ) {
        this.report = report;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchData( Engine engine, FetchTables selection, DataCollector data ) throws ReportException {
        ReportContext<?> context = ReportStartup.getEngineData( engine );
        context.setCurrentFormula( (FormulaField)null );
        String coreName = buildCoreName( context, true );
        File coreFile = findCoreFile( engine.getReportID() == 0 ? engine : context.getParentContext().getEngine(), engine.getReportID(), coreName );
        if( coreFile == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "core file: " + coreName + " not found. Try old core names" );
            }
            coreName = buildCoreName( context, false );
            coreFile = findCoreFile( engine.getReportID() == 0 ? engine : context.getParentContext().getEngine(), engine.getReportID(), coreName );
        }
        if( coreFile == null ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( new FileNotFoundException( "core file: " + coreName ) );
        }

        try {
            readCoreFile( engine, coreFile, selection, (com.inet.report.database.fetch.JoinedDataCollector)data );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Gets an existing file by trying another way to create the file for native code, UNC path or other cases.
     *
     * @param pathname the path
     * @return the existing file or null if the file for pathname does not exist
     */
    private static File resolveExistingFile( String pathname ) {
        File file = new File( pathname );
        if( !(file.exists() && file.isFile()) ) {
            try {
                file = new File( new URI( "file:///" + pathname ) );
            } catch( URISyntaxException|IllegalArgumentException e ) {
                // try next
            }
        }
        if( file.exists() && file.isFile() ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "using file: " + file );
            }
            return file;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "not found: " + file );
        }
        return null;
    }

    /**
     * Finds the core file for a given report.
     *
     * @param engine the core will be searched for this.
     * @param reportID the reportId of the corefile
     * @param coreName the name of the core file
     * @return the core file
     */
    private static File findCoreFile( Engine engine, int reportID, String coreName ) {
        File coreFile;
        /* single */
        coreFile = resolveExistingFile( com.inet.report.database.coredata.CoreFileLocation.getDirectory() + reportID + "." + coreName );
        if( coreFile == null ) {
            String coreFilePath = engine.renderer.reportUrl.getPath();
            try {
                coreFilePath = URLDecoder.decode( coreFilePath, "UTF-8" );
            } catch( UnsupportedEncodingException e1 ) {
                BaseUtils.printStackTrace( e1 );
            }
            /* try next to the rpt */
            int lastSlash = coreFilePath.lastIndexOf( '/' );
            if( lastSlash != -1 ) {
                coreFilePath = coreFilePath.substring( 0, lastSlash );
            }
            coreFile = resolveExistingFile( coreFilePath + "/" + reportID + "." + coreName );
        }
        if( coreFile == null ) {
            /* old style */
            String coreFilePath = engine.renderer.reportUrl.getPath();
            int lastSlash = coreFilePath.lastIndexOf( '/' );
            if( lastSlash != -1 ) {
                coreFilePath = coreFilePath.substring( 0, lastSlash );
            }
            coreFile = resolveExistingFile( coreFilePath + "/CCcore." + reportID + "." + coreName );
        }
        if( coreFile == null ) {
            /* alternate style */
            String coreFilePath = engine.renderer.reportUrl.getPath();
            int lastSlash = coreFilePath.lastIndexOf( '/' );
            if( lastSlash != -1 ) {
                coreFilePath = coreFilePath.substring( 0, lastSlash );
            }
            coreFile = resolveExistingFile( coreFilePath + "/core/CCcore." + reportID + "." + coreName );
        }
        return coreFile;
    }

    /**
     * Reads the serialize data from the given core file.
     *
     * @param engine the engine
     * @param coreFile the file the core is read from
     * @param selection the fetch selection
     * @param data the data collector
     * @throws IOException thrown if the file does not exist or can not be read
     * @throws ReportException if an error occur
     */
    private void readCoreFile( Engine engine, File coreFile, FetchTables selection, com.inet.report.database.fetch.JoinedDataCollector data ) throws IOException, ReportException {
        DataInputStream dis = new DataInputStream( new BufferedInputStream( new FileInputStream( coreFile ) ) );
        int coreVersion = 0;
        dis.mark( 8 );
        switch( dis.read() ) {
            case 0:
                // binary core starts with a 0 byte
                coreVersion = 2;
                dis.reset();
                break;
            case 'C':
                if( dis.read() == 'O' && dis.read() == 'R' && dis.read() == 'E' ) {
                    coreVersion = dis.readInt();
                } // else unexpected magic, quick exit - there is broken data in the file
                else {
                    dis.reset();
                }
                break;
            case 172:
                // serialized core: starts with the Java serialization stream magic
                coreVersion = 1;
                dis.reset();
                break;
            default:
                dis.reset();
        }
        switch( coreVersion ) {
            case 0:
                dis.close();
                throw new IOException( "Invalid Core File" );
            case 1:
                readSerializedCore( engine, dis, selection, data );
                break;
            case 2:
                readBinaryCore( engine, dis, selection, data );
                break;
            default:
                dis.close();
                throw new IOException( "Unknown Core File format (version " + coreVersion + ")" );
        }

        dis.close();
    }

    /**
     * Reads the serialize data from the given core file.
     *
     * @param engine the engine
     * @param dis the input stream to read from
     * @param selection the fetch selection
     * @param data the data collector
     * @throws IOException if reading fails
     * @throws ReportException if an error occur
     */
    private void readSerializedCore( Engine engine, InputStream dis, FetchTables selection, com.inet.report.database.fetch.JoinedDataCollector data ) throws IOException, ReportException {
        ObjectInputStream ois = new ObjectInputStream( dis );
        try {
            String[] columnNames = (String[])ois.readObject();
            Object[][] rowData = (Object[][])ois.readObject();
            ReportContext<?> context = ReportStartup.getEngineData( engine );
            data.addJoinedData( selection.getTableSources(), new TableData( columnNames, rowData ), GroupedRowSource.resolveFields( columnNames, context ), true, true, true, null );
            // mark the data as already filtered
            ReportStartup.getEngineData( engine ).getFilterState().setFiltering( true );
        } catch( ClassNotFoundException cnfe ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( cnfe );
        } catch( OutOfMemoryError oome ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( oome );
        } finally {
            ois.close();
        }
    }

    private void readBinaryCore( Engine engine, DataInputStream dis, FetchTables selection, com.inet.report.database.fetch.JoinedDataCollector data ) throws IOException, ReportException {
        try {
            CoreTable table = readCoreTable( dis );

            // bit 0x10 of the flags marks data with skipped records
            boolean withSkippedRecords = (table.flags & 0x10) == 16;
            engine.setData( table.columnNames, table.rows, withSkippedRecords );

            ReportContext<?> context = ReportStartup.getEngineData( engine );
            data.addJoinedData( selection.getTableSources(), new TableData( table.columnNames, table.rows ), GroupedRowSource.resolveFields( table.columnNames, context ), true, true, true, null );
            // mark the data as already filtered
            context.getFilterState().setFiltering( true );
        } catch( OutOfMemoryError oome ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( oome );
        }
    }

    /**
     * Reads the core file from an input stream.
     * 
     * @param dis the input stream, it is not closed by this method
     * @return the core table
     * @throws IOException on exception
     */
    private CoreTable readCoreTable( DataInputStream dis ) throws IOException {
        CoreTable table = new CoreTable();
        int columnCount = dis.readInt();
        table.columnNames = new String[columnCount];
        for( int col = 0; col < columnCount; col++ ) {
            table.columnNames[col] = dis.readUTF();
        }
        // row count followed by column count
        table.rows = new Object[dis.readInt()][dis.readInt()];
        for( int row = 0; row < table.rows.length; row++ ) {
            for( int col = 0; col < table.rows[0].length; col++ ) {
                table.rows[row][col] = readValue( dis );
            }
        }
        table.flags = dis.readInt();
        return table;
    }

    /**
     * Reads a type tagged value from a stream.
     * 
     * @param dis the input stream, it is not closed by this method
     * @return the value
     * @throws IOException on exception
     */
    public static Object readValue( DataInputStream dis ) throws IOException {
        Object value;
        int type = dis.read();
        switch( type ) {
            case 0:
                value = null;
                break;
            case 1:
                value = Boolean.valueOf( dis.readBoolean() );
                break;
            case 2:
                value = Float.valueOf( dis.readFloat() );
                break;
            case 3:
                value = Double.valueOf( dis.readDouble() );
                break;
            case 4:
                value = Byte.valueOf( dis.readByte() );
                break;
            case 5:
                value = Short.valueOf( dis.readShort() );
                break;
            case 6:
                value = Integer.valueOf( dis.readInt() );
                break;
            case 7:
                value = Long.valueOf( dis.readLong() );
                break;
            case 8:
                value = dis.readUTF();
                break;
            case 9:
                value = new Time( dis.readLong() );
                break;
            case 10:
                value = new Timestamp( dis.readLong() );
                break;
            case 11:
                value = new Date( dis.readLong() );
                break;
            case 12:
                byte[] data = new byte[dis.readInt()];
                dis.read( data );
                value = data;
                break;
            case 13:
                value = new BigDecimal( dis.readDouble() );
                break;
            case 14:
                int scale = dis.readInt();
                byte[] bytes = new byte[dis.readInt()];
                dis.read( bytes );
                value = new BigDecimal( new BigInteger( bytes ), scale );
                break;
            case 16:
                value = FormulaNumber.createNumber( dis.readDouble(), true );
                break;
            case 32:
                Object begin = readValue( dis );
                Object end = readValue( dis );
                value = new FormulaRange( begin, end );
                break;
            default:
                throw new IOException( "Datatype not supported! :" + type );
        }
        return value;
    }

    /**
     * Builds the name of a given core file
     * 
     * @param context the report context (not subreports, it is the parent context for this)
     * @param binaryCore true if a binary custom formatted core is wanted, otherwise it returns the old core name format
     * @return The name of a given core file
     */
    public final static String buildCoreName( ReportContext<?> context, boolean binaryCore ) {
        final Properties parameters = new Properties();

        final int emptyhash = "CCEmptyPrompt".hashCode();
        if( context.id == 0 ) {
            try {
                parameters.put( "r", new File( context.getEngine().getReportFile().getFile() ).getName() );
            } catch( Throwable ex ) {
                BaseUtils.printStackTrace( ex );
                parameters.put( "r", context.reportUrl.getFile() );
            }
            if( context.isOnDemand() ) {
                for( int i = 0; i < context.getPromptFields().length; i++ ) {
                    PromptField prompt = context.getPromptFields()[i];
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Prompt[" + i + "]=" + prompt.getValue() );
                    }
                    parameters.put( "p", String.valueOf( prompt.getValue() ) );
                }
            }
        } else {
            try {
                parameters.put( "r", context.getSummaryInfo().getReportTitle() + new File( context.getParentContext().getEngine().getReportFile().getFile() ).getName() );
            } catch( Throwable ex ) {
                BaseUtils.printStackTrace( ex );
                parameters.put( "r", context.getSummaryInfo().getReportTitle() + ((ReportContext<?>)context.getParentContext()).reportUrl.getFile() );
            }
            if( binaryCore ) {
                // sum of the hash codes of all prompt values
                int totalhash = 0;
                for( int i = 0; i < context.getPromptFields().length; i++ ) {
                    PromptField prompt = context.getPromptFields()[i];
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[CCcore] Prompt[" + i + "]=" + prompt.getValue() );
                    }
                    Object value = prompt.value;
                    if( value instanceof Object[] ) {
                        Object[] multiple = (Object[])value;
                        for( int mi = 0; mi < multiple.length; mi++ ) {
                            if( multiple[mi] == null ) {
                                totalhash += emptyhash;
                            } else {
                                totalhash += multiple[mi].hashCode();
                            }
                        }
                    } else {
                        if( value == null ) {
                            totalhash += emptyhash;
                        } else {
                            totalhash += value.hashCode();
                        }
                    }
                }
                parameters.put( "h", Integer.toHexString( totalhash ) );
            } else {
                for( int i = 0; i < context.getPromptFields().length; i++ ) {
                    parameters.put( "p", String.valueOf( context.getPromptFields()[i].getValue() ) );
                }
            }
        }

        String coreName = CoreDataLoader.encode( buildSortedParams( parameters ).toString() ).replace( '*', 'A' );

        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "get binary core called: " + coreName );
        }
        return coreName;
    }

    /**
     * URL encodes a string without a character encoding. Characters above ASCII are written as
     * encoded numeric character references.
     *
     * @param source - the string to encode
     * @return The encoded string.
     */
    public static String encode( String source ) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int length = source.length();

        while( i < length ) {
            char c = source.charAt( i );
            switch( c ) {
                case ' ' :
                    sb.append( '+' );
                    break;
                case '-' :
                case '_' :
                case '.' :
                case '*' :
                    sb.append( c );
                    break;
                default:
                    if( ('0' <= c && c <= '9') || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') ) {
                        sb.append( c );
                    } else if( c < 128 ) {
                        sb.append( '%' );
                        sb.append( HEX_DIGITS[(c >> 4) & 0xF] );
                        sb.append( HEX_DIGITS[c & 0xF] );
                    } else {
                        sb.append( "%26%23" ); // &#
                        sb.append( (int)c );
                        sb.append( "%3B" ); // ;
                    }
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Builds a string of the parameter keys and values, sorted by descending key hash code. The key "password" and
     * reserved keys are skipped.
     *
     * @param parameters Parameter bag
     * @return StringBuilder The string with the sorted parameters.
     */
    static StringBuilder buildSortedParams( Properties parameters ) {
        StringBuilder sb = new StringBuilder();
        Object[] keys = new Object[parameters.size()];

        int i = 0;

        Enumeration<?> _enum = parameters.keys();

        while( _enum.hasMoreElements() ) {
            Object key = _enum.nextElement();
            if( key.equals( "password" ) || RESERVED_KEYS.get( key ) != null ) {
                continue;
            }
            keys[i++] = key;
        }

        Arrays.sort( keys, 0, i, KEY_ORDER );

        for( int j = 0; j < i; j++ ) {
            sb.append( keys[j] ).append( parameters.get( keys[j] ) );
        }

        return sb;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public List<ColumnInfo> getColumns( String textID ) throws IOException {
        final ReportContext<?> context = this.report;
        context.setCurrentFormula( (FormulaField)null );
        Engine engine = context.getEngine();
        String coreName = buildCoreName( context, true );
        File coreFile = findCoreFile( engine.getReportID() == 0 ? engine : context.getParentContext().getEngine(), engine.getReportID(), coreName );
        if( coreFile == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "core file: " + coreName + " not found. Try old core names" );
            }
            coreName = buildCoreName( context, false );
            coreFile = findCoreFile( engine.getReportID() == 0 ? engine : context.getParentContext().getEngine(), engine.getReportID(), coreName );
            if( coreFile == null ) {
                return Collections.emptyList();
            }
        }

        String[] columns;
        try( DataInputStream dis = new DataInputStream( new BufferedInputStream( new FileInputStream( coreFile ) ) ) ) {
            int coreVersion = 0;
            dis.mark( 8 );
            switch( dis.read() ) {
                case 0:
                    // binary core starts with a 0 byte
                    coreVersion = 2;
                    dis.reset();
                    break;
                case 'C':
                    if( dis.read() == 'O' && dis.read() == 'R' && dis.read() == 'E' ) {
                        coreVersion = dis.readInt();
                    } // else unexpected magic, quick exit - there is broken data in the file
                    else {
                        dis.reset();
                    }
                    break;
                case 172:
                    // serialized core: starts with the Java serialization stream magic
                    coreVersion = 1;
                    dis.reset();
                    break;
                default:
                    dis.reset();
            }
            switch( coreVersion ) {
                case 1: {
                    try (final ObjectInputStream ois = new ObjectInputStream( dis )) {
                        columns = (String[])ois.readObject();
                    } catch( ClassNotFoundException cnfe ) {
                        throw new IOException( "Parse failure" );
                    }
                    break;
                }
                case 2:
                    CoreTable table = readCoreTable( dis );
                    columns = table.columnNames;
                    break;
                default:
                    throw new IOException( "Unknown Core File format (version " + coreVersion + ")" );
            }
        }
        ArrayList<ColumnInfo> result = new ArrayList<>();
        DatabaseFieldList dfl = context.getDatabaseFields();
        for( String columnName : columns ) {
            DatabaseField field = dfl.getDatabaseField( columnName );
            if( columnName.contains( "." ) ) {
                columnName = columnName.substring( columnName.indexOf( '.' ) + 1 );
            }
            int valueType = field == null ? -1 : field.getValueType();
            result.add( new ColumnInfo( columnName, valueType ) );
        }
        return result;
    }
}

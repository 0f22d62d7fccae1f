/*
 * Finds a saved core file that holds a report's result data, reads it, and passes its columns and
 * rows to the engine. readReportData builds a key from the report name and prompt values with
 * getCoreFileKey, which filters and sorts properties through getKey and escapes them with encode.
 * tryPaths then probes up to four locations through tryPath. readCoreData checks the first bytes
 * and picks the Java-serialized layout (readCoreData1) or the tagged binary layout (readCoreData2,
 * readMatrix, readObject). If the first key finds no file, the older key format is tried before
 * giving up.
 */
package com.inet.report;

import com.inet.report.database.coredata.CoreData;
import com.inet.report.database.coredata.CoreDataReader;
import com.inet.report.database.coredata.CoreUtils;
import com.inet.report.formula.number.FormulaNumber;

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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Compatibility to old report core files
 */
public class CompatibilityCoreDataInput implements CoreDataReader {

    /**
     * Lowercase hex digits indexed by nibble value; encode uses two of them after '%' for each
     * ASCII character it escapes.
     */
    private static final char[] ENCODE_DIGITS = { //
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' //
    };

    /**
     * Flag for long names in the result set.
     */
    private static final int LONG_NAMES_IN_RESULT_SET = 16;

    /**
     * Sorts keys by descending hashCode, so the key string from getKey follows hash order, not
     * alphabetical order. Arrays.sort on objects is stable, so keys with equal hashes keep their
     * enumeration order.
     */
    private static final Comparator<Object> KEY_COMPARATOR = new Comparator<Object>()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            // For example, if o1 hashes to 5 and o2 to 9, this returns 1 and o2 sorts before o1.
            if( o1.hashCode() < o2.hashCode() )
            {
                return 1;
            }
            else if( o1.hashCode() == o2.hashCode() )
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
    };

    /**
     * Holds the result of readMatrix: column names, the cell rows, and the flags int whose
     * LONG_NAMES_IN_RESULT_SET bit readCoreData2 tests.
     */
    private static class Matrix
    {
        private String[] columns;

        private Object[][] matrix;

        private int sourcesType;

        /**
         * Creates a new instance of <code>Matrix</code>.
         */
        public Matrix()
        {
        }
    }

    /**
     * Property keys that getKey leaves out of the core key. Only whether a key is present is
     * checked, so each value simply repeats its key; "password" is excluded separately in getKey.
     */
    private static final HashMap notInKeys = new HashMap( 25 );
    static
    {
        notInKeys.put( "context", "context" );
        notInKeys.put( "grouptree", "grouptree" );
        notInKeys.put( "cmd", "cmd" );
        notInKeys.put( "init", "init" );
        notInKeys.put( "vgen", "vgen" );
        notInKeys.put( "locale", "locale" );
        notInKeys.put( "vfmt", "vfmt" );
        notInKeys.put( "page", "page" );
        notInKeys.put( "viewer", "viewer" );
        notInKeys.put( "pversion", "pversion" );
        notInKeys.put( "promptonrefresh", "promptonrefresh" );
        notInKeys.put( "incomplete_page", "incomplete_page" );
        notInKeys.put( "incomplete_page_count", "incomplete_page_count" );
        notInKeys.put( "ttl_info", "ttl_info" );
        notInKeys.put( "content", "content" );
        notInKeys.put( "http_server", "http_server" );
        notInKeys.put( "http_server_port", "http_server_port" );
        notInKeys.put( "http_server_base", "http_server_base" );
        notInKeys.put( "application_context", "application_context" );
        notInKeys.put( "selectprompt", "selectprompt" );
        notInKeys.put( "http_method", "http_method" );
        notInKeys.put( "http_url", "http_url" );
        notInKeys.put( "cookie", "cookie" );
        notInKeys.put( "clientadress", "clientadress" );
        notInKeys.put( "getscheduleinprocessreport", "getscheduleinprocessreport" );
        notInKeys.put( "PropertyChecker", "PropertyChecker" );
    }

    /**
     * Creates a new instance of <code>CompatibilityCoreDataInput</code>.
     */
    public CompatibilityCoreDataInput()
    {
    }

    /**
     * Nothing to release here; readCoreData opens and closes its own stream for each read.
     */
    @Override
    public void close()
    {
    }

    /**
     * This reader keeps no property groups, so the result is always null.
     */
    @Override
    public CoreData.LinkedProperties readProperties( String coreGroup ) throws IOException
    {
        return null;
    }

    @Override
    public void readReportData( RendererBase<?> renderer ) throws ReportException
    {
        Engine engine = renderer.getEngine();
        renderer.setRecordSelectionFormula( null );
        String coreKey = getCoreFileKey( renderer, true );
        // For a report ID other than 0, the search directory comes from the parent engine's report
        // URL, while the file name still uses this engine's report ID.
        File coreFile = tryPaths( engine.getReportID() == 0 ? engine : renderer.getParent().getEngine(), //
                                  engine.getReportID(), coreKey );

        if( coreFile == null ) //old core file keys had no file name for subreports
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "core file: " + coreKey + " not found. Try old core names" );
            }
            // Second attempt with incSubName false. For a subreport this puts prompt values under
            // "p" instead of a hash under "h"; for renderer id 0 the key comes out the same both
            // times.
            coreKey = getCoreFileKey( renderer, false );
            coreFile = tryPaths( engine.getReportID() == 0 ? engine : renderer.getParent().getEngine(), //
                                 engine.getReportID(), coreKey );
        }

        if( coreFile == null )
        {
            // The message names the last key tried, which is the old-format key.
            throw ReportExceptionFactory.createReportExceptionWithCause( new FileNotFoundException( "core file: " + coreKey ) );
        }
        try
        {
            readCoreData( engine, coreFile );
        }
        catch( IOException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Checks if a core file has to be used
     *
     * @param path The full path
     * @return The file if it must be used, otherwise null
     */
    private static File tryPath( String path )
    {
        // The path is first tried as a plain file path. If that fails, it is retried as a file
        // URI. A parse failure or an IllegalArgumentException keeps the first File, and the check
        // below still decides.
        File file = new File( path );
        if( !file.exists() || !file.isFile() )
        {
            //perhaps a URI is better!?
            try
            {
                URI uri = new URI( "file:///" + path );
                file = new File( uri );
            }
            catch( URISyntaxException e )
            {
            }
            catch( IllegalArgumentException e )
            {
            }
        }
        if( file.exists() && file.isFile() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "using file: " + file );
            }
            return file;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "not found: " + file );
        }
        return null;
    }

    /**
     * Try all paths from the default core directory.
     *
     * @param engine the engine.
     * @param reportID the report id.
     * @param coreKey the calculated coreKey including the .xxx extension.
     * @return the core file.
     */
    private static File tryPaths( Engine engine, int reportID, String coreKey )
    {
        File result = null;
        // First candidate is the global core prefix, then the report ID, a dot and the key; for
        // example, ID 3 and key "rx" give prefix + "3.rx".
        result = tryPath( CoreUtils.getCoreFilePrefix() + reportID + "." + coreKey ); //$NON-NLS-1$
        if( result == null )
        {
            // if we still have not found the core, then we will check if the core
            // directory is parallel
            // to the folder where the report does exists. It may be a temporary
            // folder also
            // applied to Crystal core generation.
            String directory = engine.renderer.reportUrl.getPath();
            try
            {
                // Only this second candidate percent-decodes the URL path; the third and fourth
                // use the raw path.
                directory = URLDecoder.decode( directory, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                BaseUtils.printStackTrace( e );
            }
            // Cuts off the last path segment to get the report's folder, e.g. "/r/a.rpt" becomes
            // "/r"; a path without '/' stays as it is.
            int id = directory.lastIndexOf( '/' );
            if( id != -1 )
            {
                directory = directory.substring( 0, id );
            }
            result = tryPath( directory + "/" + reportID + "." + coreKey ); //$NON-NLS-1$//%.xxx
        }
        if( result == null )
        {
            String directory = engine.renderer.reportUrl.getPath();
            int id = directory.lastIndexOf( '/' );
            if( id != -1 )
            {
                directory = directory.substring( 0, id );
            }
            // Third candidate: "CCcore." prefix in the report's folder. The fourth, below, looks
            // in its "core" subfolder.
            result = tryPath( directory + "/CCcore." + reportID + "." + coreKey ); //$NON-NLS-1$//%.xxx
        }
        if( result == null )
        {
            String directory = engine.renderer.reportUrl.getPath();
            int id = directory.lastIndexOf( '/' );
            if( id != -1 )
            {
                directory = directory.substring( 0, id );
            }
            result = tryPath( directory + "/core/CCcore." + reportID + "." + coreKey );
        }
        return result;
    }

    private void readCoreData( Engine engine, File file ) throws IOException, ReportException
    {
        DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
        // The mark lets reset go back to the first byte after peeking. At most four bytes are read
        // before a reset, well within the mark limit of 8.
        in.mark( 8 );
        int version;
        switch( in.read() )
        {
            // A leading 0 byte selects the headerless tagged layout. The reset lets readMatrix
            // read that byte again as part of the column-count int.
            case 0:
                version = 2;
                in.reset();
                break;
            // The reset lets ObjectInputStream read its own stream header from the start.
            case 0xAC: // magic byte of serialized object
                version = 1;
                in.reset();
                break;
            case 'C':
                // "CORE" is followed by a 4-byte version int and the data starts right after it,
                // so no reset happens. A partial match resets and gives version 0.
                if( in.read() == 'O' && in.read() == 'R' && in.read() == 'E' )
                {
                    version = in.readInt();
                }
                else
                {
                    version = 0;
                    in.reset();
                }
                break;
            default:
                version = 0;
                in.reset();
        }
        // Only versions 1 and 2 are read. For example, "CORE" followed by int 3 throws "Unknown
        // Core File format (version 3)".
        switch( version )
        {
            case 0 :
                in.close();
                throw new IOException( "Invalid Core File" );
            case 1 :
                readCoreData1( engine, in );
                break;
            case 2 :
                readCoreData2( engine, in );
                break;
            default :
                in.close();
                throw new IOException( "Unknown Core File format (version " + version + ")" );
        }
        in.close();
    }

    /**
     * Serialized layout: a String[] of column names, an Object[][] of rows, then a flags int.
     */
    private void readCoreData1( Engine engine, InputStream in ) throws IOException, ReportException
    {
        ObjectInputStream stream = new ObjectInputStream( in );
        try
        {
            String[] columns = (String[])stream.readObject();
            Object[][] matrix = (Object[][])stream.readObject();
            // Tests the 16 bit; flags 17 give true, flags 1 give false.
            boolean longNames = (stream.readInt() & LONG_NAMES_IN_RESULT_SET) == LONG_NAMES_IN_RESULT_SET;
            engine.setData( columns, matrix, longNames );
            // Loaded data bypasses normal fetching, so the data provider is told to filter later.
            Utils.getRenderer( engine ).getDataProvider().setFilterLater( true );
        }
        catch( ClassNotFoundException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        catch( OutOfMemoryError e )
        {
            // An OutOfMemoryError while loading a large file is rethrown as a ReportException
            // instead of propagating as an Error.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        finally
        {
            // Closing the object stream also closes the file stream under it.
            stream.close();
        }
    }

    /**
     * Same result as readCoreData1, but the columns, rows and flags come from readMatrix in the
     * tagged binary layout.
     */
    private void readCoreData2( Engine engine, DataInputStream in ) throws IOException, ReportException
    {
        try
        {
            Matrix matrix = readMatrix( in );
            boolean longNames = (matrix.sourcesType & LONG_NAMES_IN_RESULT_SET) == LONG_NAMES_IN_RESULT_SET;
            engine.setData( matrix.columns, matrix.matrix, longNames );
            Utils.getRenderer( engine ).getDataProvider().setFilterLater( true );
        }
        catch( OutOfMemoryError e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Reads the cell data from stream
     *
     * @param in The input stream
     * @return The cell data
     * @throws IOException if reading fails
     */
    private Matrix readMatrix( DataInputStream in ) throws IOException
    {
        // Layout: an int column count and that many modified-UTF names, then an int row count and
        // an int cell width, then the cells row by row through readObject, and finally the flags
        // int.
        Matrix matrix = new Matrix();

        // read column names
        int columnCount = in.readInt();
        matrix.columns = new String[ columnCount ];
        for( int i = 0; i < columnCount; i++ )
        {
            matrix.columns[ i ] = in.readUTF();
        }

        // read matrix
        Object[][] m = new Object[ in.readInt() ][ in.readInt() ];
        matrix.matrix = m;
        for( int i = 0; i < m.length; i++ )
        {
            // Each row takes the width of row 0. With zero rows the outer loop never runs, so m[0]
            // is never read. The cell width may differ from the number of names.
            for( int j = 0; j < m[ 0 ].length; j++ )
            {
                m[ i ][ j ] = readObject( in );
            }
        }

        // read source types
        matrix.sourcesType = in.readInt();
        return matrix;
    }

    /**
     * Reads an object from stream
     *
     * @param in The input stream
     * @return The object
     * @throws IOException is reading fails
     */
    public static Object readObject( DataInputStream in ) throws IOException
    {
        // One tag byte, then the payload in DataInputStream big-endian form. At end of stream
        // read() returns -1, which falls to default and throws "Datatype not supported! :-1".
        int type = in.read();
        switch( type )
        {
            case 0 :
                return null;
            case 1 :
                return Boolean.valueOf( in.readBoolean() );
            case 2 :
                return new Float( in.readFloat() );
            case 3 :
                return new Double( in.readDouble() );
            case 4 :
                return new Byte( in.readByte() );
            case 5 :
                return new Short( in.readShort() );
            case 6 :
                return new Integer( in.readInt() );
            case 7 :
                return new Long( in.readLong() );
            case 8 :
                return in.readUTF();
            case 9 :
                // Tags 9 to 11 each read a long and pass it as epoch milliseconds to the date
                // type.
                return new Time( in.readLong() );
            case 10 :
                return new Timestamp( in.readLong() );
            case 11 :
                return new Date( in.readLong() );
            case 12 :
            {
                // Tag 12 is an int length followed by that many raw bytes.
                int length = in.readInt();
                byte[] b = new byte[ length ];
                in.read( b );
                return b;
            }
            case 13 :
                // Tag 13 keeps the exact binary value of the double, so 0.1 becomes a long decimal
                // expansion. Tag 14 stores decimals exactly.
                return new BigDecimal( in.readDouble() );
            case 14 :
            {
                // Tag 14 is the scale, then the two's-complement unscaled bytes. For example,
                // scale 2 with bytes 0x04, 0xD2 (1234) gives 12.34.
                int scale = in.readInt();
                int len = in.readInt();
                byte[] bytes = new byte[ len ];
                in.read( bytes );
                return new BigDecimal( new BigInteger( bytes ), scale );
            }
            case 16 :
                return FormulaNumber.get( in.readDouble(), true );
            case 32 :
            {
                // Each bound carries its own tag and is read recursively, min first, so a bound
                // can itself be any supported type.
                Object min = readObject( in );
                Object max = readObject( in );
                return new FormulaRange( min, max );
            }
            default :
                throw new IOException( "Datatype not supported! :" + type );
        }
    }

    /**
     * Get a key which can be used to identify the core file.
     *
     * @param renderer The renderer.
     * @param incSubName true to use the hash of the prompt values for subreports, false for the old key format
     * @return a key
     */
    public static final String getCoreFileKey( RendererBase<?> renderer, boolean incSubName )
    {
        // Property "r" holds the report name; the other branches may add "p" or "h". getKey and
        // encode then turn the properties into the key.
        Properties properties = new Properties();
        // Null prompt values add this fixed hash, so a null still changes the sum.
        int prompthash = "CCEmptyPrompt".hashCode();
        if( renderer.id == 0 )
        {
            try
            {
                properties.put( "r", new File( renderer.getEngine().getReportFile().getFile() ).getName() );
            }
            catch( Throwable ex )
            {
                BaseUtils.printStackTrace( ex );
                // If reading the file name throws, the URL's file part is used instead; it can
                // include the full path and query.
                properties.put( "r", renderer.reportUrl.getFile() );
            }
            // Prompt values enter the key for renderer id 0 only in on-demand mode.
            if( renderer.isOnDemand() )
            {
                // add prompts only on agruments for subreports are in on demand memory core
                for( int i = 0; i < renderer.getPrompts().length; i++ )
                {
                    PromptField prompt = renderer.getPrompts()[ i ];
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Prompt[" + i + "]=" + String.valueOf( prompt.getValue() ) );
                    }
                    // Each put replaces "p", so only the last prompt's value stays in the key.
                    properties.put( "p", String.valueOf( prompt.getValue() ) );
                }
            }
        }
        else
        {
            try
            {
                properties.put( "r", renderer.getSummaryInfo().getReportTitle()
                                     + new File( renderer.getParent().getEngine().getReportFile().getFile() ).getName() );
            }
            catch( Throwable ex )
            {
                BaseUtils.printStackTrace( ex );
                properties.put( "r", renderer.getSummaryInfo().getReportTitle()
                                     + ((RendererBase<?>)renderer.getParent()).reportUrl.getFile() );
            }
            if( incSubName )
            {
                // Sums the hashCodes of all prompt values, including the elements of array values.
                // The sum is order-independent and wraps on int overflow; for example, prompts "a"
                // and null give 97 + prompthash.
                int hash = 0;
                for( int i = 0; i < renderer.getPrompts().length; i++ )
                {
                    PromptField prompt = renderer.getPrompts()[ i ];
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "[CCcore] Prompt[" + i + "]=" + String.valueOf( prompt.getValue() ) );
                    }
                    Object v = prompt.value;
                    if( v instanceof Object[] )
                    {
                        Object[] mv = (Object[])v;
                        for( int j = 0; j < mv.length; j++ )
                        {
                            if( mv[ j ] == null )
                            {
                                hash += prompthash;
                            }
                            else
                            {
                                hash += mv[ j ].hashCode();
                            }
                        }
                    }
                    else
                    {
                        if( v == null )
                        {
                            hash += prompthash;
                        }
                        else
                        {
                            hash += v.hashCode();
                        }
                    }
                }
                // A negative sum prints as eight hex digits, e.g. -1 becomes "ffffffff".
                properties.put( "h", Integer.toHexString( hash ) );
            }
            else
            {
                for( int i = 0; i < renderer.getPrompts().length; i++ )
                {
                    // As in the main-report branch, each put replaces "p", so only the last prompt
                    // value stays.
                    properties.put( "p", String.valueOf( renderer.getPrompts()[ i ].getValue() ) );
                }
            }
        }
        // encode leaves '*' as it is, so it is replaced here; for example, "r*x" becomes "rAx".
        String key = encode( getKey( properties ).toString() ).replace( '*', 'A' );
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "get binary core called: " + key );
        }
        return key;
    }

    /**
     * Encodes a string.
     *
     * @param str the string to encode.
     * @return the encoded string.
     */
    public static String encode( String str )
    {
        // Escapes in URL form style: letters, digits and "-_.*" stay as they are, and a space
        // becomes '+'. Other ASCII becomes '%' plus two lowercase hex digits, e.g. '/' becomes
        // "%2f". Non-ASCII becomes "%26%23" plus the decimal code plus "%3B", e.g. 'é' becomes
        // "%26%23233%3B".
        StringBuilder retStr = new StringBuilder();
        int strLen = str.length();

        for( int i = 0; i < strLen; i++ )
        {
            char c = str.charAt( i );

            switch( c )
            {
                // unchanged
                case '-':
                case '_':
                case '.':
                case '*':
                    retStr.append( c );
                    break;

                // space
                case ' ':
                    retStr.append( '+' );
                    break;

                default:
                    if( ('0' <= c && c <= '9') || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') )
                    {
                        // unchanged
                        retStr.append( c );
                    }
                    else if( c < 0x80 ) // single '%' with 2 digit hex
                    {
                        retStr.append( '%' );
                        // High nibble first, then the low nibble.
                        retStr.append( ENCODE_DIGITS[ (c >> 4) & 15 ] );
                        retStr.append( ENCODE_DIGITS[ c & 15 ] );
                    }
                    else
                    {
                        // other unicode characters are written in a double encoded &#NNNN; format
                        retStr.append( "%26%23" );
                        retStr.append( (int)c );
                        retStr.append( "%3B" );
                    }
                    break;
            }
        }
        return retStr.toString();
    }

    /**
     * The exclude properties 'context','grouptree','cmd','init','locale', 'vgen' are not included
     * in the key because they not have to handle in the caches.
     * @param prps the prioperties.
     * @return an sorted key of the given properties.
     */
    static StringBuilder getKey( Properties prps )
    {
        StringBuilder ret = new StringBuilder();
        // The array is sized for every key, but only the first r slots are filled, sorted and
        // appended.
        Object[] p = new Object[ prps.size() ];
        // used to remove prompt sources or other which is are not intersting to
        // use the correct core
        int r = 0;
        for( Enumeration<?> e = prps.keys(); e.hasMoreElements(); )
        {
            Object nextElement = e.nextElement();
            // Drops "password" and every key listed in notInKeys.
            if( !nextElement.equals( "password" ) && notInKeys.get( nextElement ) == null ) //$NON-NLS-1$
            {
                p[ r++ ] = nextElement;
            }
        }
        Arrays.sort( p, 0, r, KEY_COMPARATOR );
        for( int i = 0; i < r; i++ )
        {
            // Key and value are joined with no separator. For example, r="a.rpt" and h="1f" give
            // "ra.rpth1f", because "r" hashes to 114 and "h" to 104, and the higher hash sorts
            // first.
            ret.append( p[ i ] ).append( prps.get( p[ i ] ) );
        }
        return ret;
    }

}

/*
 * Loads a report's rows from a core file instead of running a query, and writes such files from
 * data already loaded. getReportData builds a key from the report file name and prompt values with
 * getCoreFileKey, finds the file with findCoreFile in up to three places, then readCoreFile looks
 * at the first bytes to choose between a Java object stream (readCoreStream) and a tagged binary
 * layout (readCoreBinary/readMatrix/readObject). Both paths end in engine.setData and set
 * dataLoaded. writeCore uses the same key with md5 true, so a file it writes under the dumper
 * prefix is the first file that getReportData looks for.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.util.CoreFileDumper;
import com.inet.report.util.PdfBuffer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

/**
 * <p>
 * Reads report data from core files instead of a database and writes such core files from data loaded
 * from the database.
 * </p>
 */
public class DatabaseCore extends Database
{
    /**
     * Holds one decoded binary core file: the column names, a rows-by-columns value grid and the
     * flags int read after the grid.
     */
    static private class Matrix
    {
        private String[] columnNames;
        private Object[][] values;
        /**
         * Bit 16 marks the data as sorted; writeCoreData always writes 0 here.
         */
        private int flags;
    }

    /** The value types that can occur in a serialized core file. */
    private static final Class<?>[] CORE_STREAM_TYPES = { String.class, Boolean.class, Float.class, Double.class, Byte.class, Short.class,
                    Integer.class, Long.class, Time.class, Timestamp.class, Date.class, java.sql.Date.class, BigDecimal.class, BigInteger.class,
                    FormulaCurrency.class, FormulaRange.class };

    /**
     * Returns true if the type is one of the core file value types, one of their super types or an array of these.
     * @param type the class to check
     * @return true if the type may occur in a core file
     */
    private static boolean isCoreStreamType( Class<?> type )
    {
        // Arrays are unwrapped down to their element type, so String[] and Object[][] are checked
        // as String and Object.
        while( type.isArray() )
        {
            type = type.getComponentType();
        }
        if( type.isPrimitive() )
        {
            return true;
        }
        // isAssignableFrom lets through each listed class and any of its super types or
        // interfaces. For example, Object passes because Object.isAssignableFrom(String.class) is
        // true, which the Object[][] value grid needs.
        for( Class<?> allowed : CORE_STREAM_TYPES )
        {
            if( type.isAssignableFrom( allowed ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Always true for core files.
     */
    public boolean getReportDataPerInstance()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean useJdbcDriver()
    {
        // Returns false because rows come from a file, not from a JDBC connection.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void getReportData( Engine engine, String url ) throws ReportException
    {
        // url is not used;
        prepareContext( engine.engineState );
        ReportContext2 context = engine.engineState;

        // The MD5 key is tried first. For a subreport, the second key is built from the prompt
        // values instead of their hash sum. For the main report the second key keeps only the
        // last prompt value.
        String key = getCoreFileKey( context, true );

        // A subreport is looked up through its parent's engine, so the report URL used to find the
        // directory is the parent's, while the subreport id still goes into the file name.
        File file = findCoreFile( context.subreportId == 0 ? engine : context.getParent().getEngine(), context.subreportId, key );
        if( file == null )
        {
            if( BaseUtils.isDebugEnabled() )
            {
                BaseUtils.logDebug( "core file: " + key + " not found. Try old core names" );
            }
            // Falls back to the key built with md5 false. The exception below names whichever key
            // was tried last.
            key = getCoreFileKey( context, false );
            file = findCoreFile( context.subreportId == 0 ? engine : context.getParent().getEngine(), context.subreportId, key );
        }

        if( file == null )
        {
            throw EngineReportExceptionFactory.createWrapException( engine, new FileNotFoundException( "core file: " + key ) );
        }

        try
        {
            readCoreFile( engine, file );
        }
        catch( IOException e )
        {
            throw EngineReportExceptionFactory.createWrapException( engine, e );
        }
    }

    public static boolean coreFileExists(String prefix, Engine engine)
    {
        // Only the md5 key is checked. The prefix is used as given, with only the subreport id, a
        // dot and the key appended, so any separator before the id must already be part of the
        // prefix.
        String key = getCoreFileKey( engine.engineState, true);
        String fileName = prefix + engine.engineState.subreportId + "." + key;
        File file = new File( fileName );
        return file.exists();
    }

    private static File openExistingFile( String url )
    {
        File file = new File( url );
        // new File never returns null, so this only acts when the path is not an existing regular
        // file. In that case the string is tried again as a file URI.
        if( file == null || !file.exists() || !file.isFile() )
        {
            try
            {
                // A string that makes a URI the File constructor rejects throws URISyntaxException
                // or IllegalArgumentException; both are ignored, and the first File is checked
                // again below.
                URI uri = new URI( "file:///" + url );
                file = new File( uri);
            }
            catch( URISyntaxException | IllegalArgumentException e )
            {
                // ignore
            }
        }

        if( file == null || !file.exists() ||  !file.isFile() )
        {
            if( BaseUtils.isDebugEnabled() )
            {
                BaseUtils.logDebug( "not found: " + file );
            }
            return null;
        }
        if( BaseUtils.isDebugEnabled() )
        {
            BaseUtils.logDebug( "using file: " + file );
        }
        return file;
    }

    private static File findCoreFile( Engine engine, int nr, String key )
    {
        File file = null;
        // The first place looked is the dumper prefix, in the same form that writeCore uses:
        // prefix + "." + subreport number + "." + key.
        file = openExistingFile( CoreFileDumper.getCoreFile() + "." + nr + "." + key );

        if( file == null )
        {
            String path = engine.engineState.reportUrl.getPath();
            // Cuts off the report's file name to get its directory. A path with no '/' is used
            // whole as the directory.
            int index = path.lastIndexOf( '/' );
            if( index != -1 )
            {
                path = path.substring( 0, index );
            }
            file = openExistingFile( path + "/CCcore." + nr + "." + key );
        }
        if( file == null )
        {
            String path = engine.engineState.reportUrl.getPath();
            int index = path.lastIndexOf( '/' );
            if( index != -1 )
            {
                path = path.substring( 0, index );
            }
            // The last place looked is a "core" subdirectory next to the report. When all three
            // lookups fail, the method returns null.
            file = openExistingFile( path + "/core/CCcore." + nr + "." + key );
        }

        return file;
    }

    private void readCoreFile( Engine engine, File file ) throws IOException, ReportException
    {
        DataInputStream din = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
        int version = 0;
        // The mark allows up to 8 bytes to be read and then rewound; the header test reads at most
        // 4 bytes before reset, so the mark is still valid.
        din.mark( 8 );

        switch( din.read() )
        {
        // A leading 67 that is followed by 79, 82 and 69 counts as the header written by
        // writeCoreHeader, and the int after it is the version. A partial match rewinds and leaves
        // version 0, which is rejected below.
        case 67:
            if( din.read() == 79 && din.read() == 82 && din.read() == 69 )
            {
                version = din.readInt();
            }
            else
            {
                din.reset();
            }
            break;
        // A leading 172 is read as a Java object stream. The stream is rewound so
        // ObjectInputStream sees its own stream header.
        case 172:
            version = 1;

            din.reset();
            break;
        // A leading 0 is read as the binary layout without a header. The stream is rewound so the
        // byte becomes part of the first int, the column count.
        case 0:
            version = 2;

            din.reset();
            break;

        // Any other first byte, including -1 from an empty file, leaves version 0 and fails as an
        // invalid core file.
        default:
            din.reset();
            break;
        }

        switch( version )
        {
        case 0:
            throw new IOException( "Invalid Core File" );
        case 2:
            readCoreBinary( engine, din );
            break;
        case 1:
            readCoreStream( engine, din );
            break;
        default:
            // A header carrying any version other than 1 or 2 ends up here.
            throw new IOException( "Unknown Core File format (version " + version + ")" );
        }

        din.close();

    }

    private void readCoreStream( Engine engine, InputStream input ) throws IOException, ReportException
    {
        ObjectInputStream in = new ObjectInputStream( input )
        {
            // Deserialization is limited to the value types in CORE_STREAM_TYPES. Any other class
            // fails with InvalidClassException before an instance of it is created.
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
            {
                Class<?> type = super.resolveClass( desc );
                if( !isCoreStreamType( type ) )
                {
                    throw new InvalidClassException( desc.getName(), "not a core file data type" );
                }
                return type;
            }
        };
        try
        {
            // The object-stream layout is column names, then the value grid, then an int of flags,
            // read in exactly this order.
            String[] columnNames = (String[])in.readObject();
            boolean sorted = false;

            Object[][] values = (Object[][])in.readObject();
            int sort = in.readInt();
            sorted = ( sort & 16 ) == 16;

            engine.setData( columnNames, values, sorted );

            engine.engineState.dataLoaded = true;
        }
        catch( ClassNotFoundException cnfe )
        {
            throw EngineReportExceptionFactory.createWrapException( engine, cnfe );
        }
        catch( OutOfMemoryError e )
        {
            // OutOfMemoryError from a large file becomes a ReportException instead of an Error.
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "readCoreData1", e );
        }
        finally
        {
            // Closing the ObjectInputStream also closes the DataInputStream wrapped under it.
            in.close();
        }
    }

    private void readCoreBinary( Engine engine, DataInputStream in ) throws IOException, ReportException
    {
        try
        {
            Matrix matrix = readMatrix( in );

            boolean sorted = ( matrix.flags & 16 ) == 16;

            engine.setData( matrix.columnNames, matrix.values, sorted );

            engine.engineState.dataLoaded = true;
        }
        catch( OutOfMemoryError e )
        {
            throw EngineReportExceptionFactory.createReportExceptionCause( engine, "readCoreData2", e );
        }
    }

    private Matrix readMatrix( DataInputStream in ) throws IOException
    {
        Matrix matrix = new Matrix();
        // The column count comes first and sizes the name array. A second column count, read after
        // the row count, sizes the grid.
        int columns = in.readInt();
        matrix.columnNames = new String[columns];
        for( int i = 0; i < columns; i++ )
        {
            matrix.columnNames[i] = in.readUTF();
        }

        int rows = in.readInt();
        columns = in.readInt();
        Object[][] data = new Object[rows][columns];
        matrix.values = data;

        for( int i = 0; i < data.length; i++ )
        {
            // The bound is the length of row 0. With zero rows the outer loop never runs, so
            // data[0] is never read.
            for( int j = 0; j < data[0].length; j++ )
            {
                // Values are stored row by row, one column after another, each starting with its
                // type byte.
                data[i][j] = readObject( in );
            }
        }

        // The flags int comes after the last value, so the grid must have exactly rows times
        // columns values or the flags will be read from the wrong place.
        matrix.flags = in.readInt();
        return matrix;
    }


    /** Reads one typed value from the stream.
     * @param in the stream to read from
     */
    public static Object readObject( DataInputStream in ) throws IOException
    {

        Object obj = null;

        // null 0
        // Boolean 1
        // Float 2
        // Double 3
        // Byte 4
        // Short 5
        // Integer 6
        // Long 7
        // String 8
        // Time 9
        // TimeStamp 10
        // Date 11
        // byte[] 12
        // BigDecimal 13
        // BigDecimal 14
        // FormulaCurrency 16
        // FormulaRange 32

        int type = in.read();
        // A type of -1 at end of stream, or any code not listed, falls to the default case and
        // throws IOException.
        switch( type )
        {
        // Type.NULL
            case 0:
                obj = null;
                break;

            // Type.BOOLEAN
            case 1:
                obj = in.readBoolean();
                break;

            // Type.FLOAT
            case 2:
                obj = new Float( in.readFloat() );
                break;

            // Type.DOUBLE
            case 3:
                obj = new Double( in.readDouble() );
                break;

            // Type.BYTE
            case 4:
                obj = new Byte( in.readByte() );
                break;

            // Type.SHORT
            case 5:
                obj = new Short( in.readShort() );
                break;

            // Type.INTEGER
            case 6:
                obj = new Integer( in.readInt() );
                break;

            // Type.LONG
            case 7:
                obj = new Long( in.readLong() );
                break;

            // Type.STRING
            case 8:
                obj = in.readUTF();
                break;

            // Type.TIME
            case 9:
                obj = new java.sql.Time( in.readLong() );
                break;

            // Type.TIMESTAMP
            case 10:
                obj = new java.sql.Timestamp( in.readLong() );
                break;

            // Type.DATE
            case 11:
                obj = new java.util.Date( in.readLong() );
                break;

            // Type.BLOB
            case 12:
                byte[] buf = new byte[in.readInt()];
                // One read call fills the buffer with up to the stated number of bytes.
                in.read( buf );
                obj = buf;
                break;

            // Type.DEC
            case 13:
                // Code 13 holds a double, so its BigDecimal takes the binary value of that double.
                // writeObject never writes code 13.
                obj = new BigDecimal( in.readDouble() );
                break;

            case 14:
                // Code 14 holds the scale, then the length and bytes of the two's complement
                // unscaled value. Example: bytes {0x04, 0xD2} give 1234, and with scale 2 that is
                // 12.34.
                int scale = in.readInt();
                byte[] blob = new byte[in.readInt()];
                in.read( blob );
                BigInteger bi = new BigInteger( blob );
                obj = new BigDecimal( bi, scale );
                break;

            case 16:
                obj = new FormulaCurrency( in.readDouble() );
                break;

            case 32:
                // A range holds two nested values, each with its own type byte, so reading
                // recurses once for each end.
                Object from = readObject( in );
                Object to = readObject( in );
                obj = new FormulaRange( from, to );
                break;

            default:
                throw new IOException( "Datatype not supported! :" + type );
        }

        return obj;
    }

    /**
     * Writes one value as a type byte followed by its payload, in the format readObject reads. The
     * order of the instanceof checks matters: Time and Timestamp are subclasses of java.util.Date
     * and are tested before it, and each gets its own code. A java.sql.Date reaches the Date
     * branch and is read back as java.util.Date.
     */
    public static void writeObject( PdfBuffer out, Object obj )
    {

        // null 0
        // Boolean 1
        // Float 2
        // Double 3
        // Byte 4
        // Short 5
        // Integer 6
        // Long 7
        // String 8
        // Time 9
        // TimeStamp 10
        // Date 11
        // byte[] 12
        // BigDecimal 14
        // FormulaCurrency 16
        // FormulaRange 32


        if( obj == null )
        {
            out.write( 0 );
        }
        else
        {
            if( obj instanceof Boolean )
            {
                out.write( 1 );
                out.writeBoolean( ( (Boolean)obj ).booleanValue() );
            }
            else if( obj instanceof Float )
            {
                out.write( 2 );
                out.writeFloat( ( (Float)obj ).floatValue() );
            }
            else if( obj instanceof Double )
            {
                out.write( 3 );
                out.writeDouble( ( (Double)obj ).doubleValue() );
            }
            else if( obj instanceof Byte )
            {
                out.write( 4 );
                out.writeByte( ( (Byte)obj ).intValue() );
            }
            else if( obj instanceof Short )
            {
                out.write( 5 );
                out.writeShort( ( (Short)obj ).shortValue() );
            }
            else if( obj instanceof Integer )
            {
                out.write( 6 );
                out.writeInt( ( (Integer)obj ).intValue() );
            }
            else if( obj instanceof Long )
            {
                out.write( 7 );
                out.writeLong( ( (Long)obj ).longValue() );
            }
            else if( obj instanceof String )
            {
                out.write( 8 );
                out.writeUTF( (String)obj );
            }
            else if( obj instanceof Time )
            {
                out.write( 9 );
                out.writeLong( ( (Time)obj ).getTime() );
            }
            else if( obj instanceof Timestamp )
            {
                out.write( 10 );
                out.writeLong( ( (Timestamp)obj ).getTime() );
            }
            else if( obj instanceof Date )
            {
                out.write( 11 );
                out.writeLong( ( (Date)obj ).getTime() );
            }
            else if( obj instanceof byte[] )
            {
                out.write( 12 );
                byte[] ary = (byte[])obj;
                out.writeInt( ary.length );
                out.write( ary );
            }
            else if( obj instanceof BigDecimal )
            {
                // Example: 12.34 is written as scale 2, length 2 and the bytes of 1234, which
                // readObject code 14 turns back into 12.34.
                out.write( 14 );
                BigDecimal dec = (BigDecimal)obj;
                out.writeInt( dec.scale() );
                byte[] ary = dec.unscaledValue().toByteArray();
                out.writeInt( ary.length );
                out.write( ary );
            }
            else if( obj instanceof FormulaCurrency )
            {
                out.write( 16 );
                out.writeDouble( ( (FormulaCurrency)obj ).doubleValue() );
            }
            else if( obj instanceof FormulaRange )
            {
                out.write( 32 );
                writeObject( out, ( (FormulaRange)obj ).getFrom() );
                writeObject( out, ( (FormulaRange)obj ).getTo() );
            }
            else if( obj instanceof Number )
            {
                // Unknown Number
                out.write( 3 );
                // Any Number subclass not matched above is written as a Double (code 3), so it is
                // read back as a Double.
                out.writeDouble( ( (Number)obj ).doubleValue() );
            }
            else
            {
                // Unknown Object
                out.write( 8 );
                // Any other object is written as its toString text (code 8), so it is read back as
                // a String, and an error is logged.
                out.writeUTF( obj.toString() );
                BaseUtils.logError( "[WriteCoreFile] Unknown datatype: " + obj.getClass() );
            }
        }
    }


    private static void writeCoreHeader( int type, PdfBuffer out )
    {
        // readCoreFile checks for this header and then reads the int after it as the format
        // version.
        out.writeString( "CORE" );
        // binary core file with utf8 strings
        out.writeInt( type );
    }


    static void writeCore( ReportContext2 context )
    {
        try
        {
            // The md5 key makes the file name match the first path that getReportData and
            // findCoreFile try.
            String key = getCoreFileKey( context, true );
            if( BaseUtils.isInfoEnabled() )
            {
                BaseUtils.logInfo( "write binary core called: " + key + " file: " + CoreFileDumper.getCoreFile() + "." + context.subreportId + "." + key );
            }
            if( context.getFieldList() == null )
            {
                if( BaseUtils.isInfoEnabled() )
                {
                    BaseUtils.logInfo( "writing core file failed because of no received data" );
                }
                return;
            }
            File file = new File( CoreFileDumper.getCoreFile() + "." + context.subreportId + "." + key );
            String dirName = file.getParent();
            // A prefix with no directory part leaves nothing to create, so capture stops here.
            if( dirName == null )
            {
                if( BaseUtils.isWarnEnabled() )
                {
                    BaseUtils.logError("The core file prefix is invalid and contains no path info: \"" + CoreFileDumper.getCoreFile() + "\".");
                }
                if( BaseUtils.isInfoEnabled() )
                {
                    BaseUtils.logInfo( "Could not capture data." );
                }
                return;
            }
            // Missing directories are created before the stream is opened.
            new File( dirName ).mkdirs();
            FileOutputStream fout = new FileOutputStream( file );
            PdfBuffer out = new PdfBuffer();
            // Version 2 tells readCoreFile to read the rest with readCoreBinary.
            writeCoreHeader( 2, out );
            writeCoreData( context, out );
            // The whole file is built in memory first and then written with a single call.
            fout.write( out.toByteArray() );
            out.close();
            fout.close();
        }
        catch( Throwable e )
        {
            // Every failure, including Errors, is logged and swallowed, so a failed capture never
            // breaks the report run.
            if( BaseUtils.isInfoEnabled() )
            {
                BaseUtils.logInfo( "Could not capture data:" );
            }
            BaseUtils.printStackTrace( e );
        }
    }

    public static final String getCoreFileKey( ReportContext2 context, boolean md5 )
    {
        Properties hashtable = new Properties();

        // Stands in for a null prompt value in the subreport hash sum.
        int hashCode = "CCEmptyPrompt".hashCode();

        if( context.subreportId == 0 )
        {
            try
            {
                // For the main report, only the name part of the report file is used, so the same
                // report in a different directory gives the same key.
                hashtable.put( "r", new File( context.reportUrl.getFile() ).getName() );
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
                hashtable.put( "r", context.reportUrl.getFile() );
            }
            // Prompt values are used only while the context is busy; otherwise the key depends
            // only on "r".
            if( context.isBusy() )
            {
                for( int i = 0; i < context.getPromptFields().length; i++ )
                {
                    PromptField prompt = context.getPromptFields()[i];
                    if( BaseUtils.isDebugEnabled() )
                    {
                        BaseUtils.logDebug( "Prompt[" + i + "]=" + String.valueOf( prompt.getValue() ) );
                    }
                    // With md5 true, prompt 0 is stored under "p" and later ones under "p1", "p2"
                    // and so on. With md5 false, every value goes to "p", so only the last one
                    // counts. Example: prompts "A","B" give p=A, p1=B, or just p=B.
                    hashtable.put( md5 && i > 0 ? "p" + i : "p", String.valueOf( prompt.getValue() ) );
                }
            }
        }
        else
        {
            try
            {
                // A subreport is named by its own title plus the parent's report file name, so
                // subreports with different titles under the same parent get different keys.
                hashtable.put( "r", context.reportInfo.getReportTitle() + ( new File( context.getParent().reportUrl.getFile() ) ).getName() );
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
                hashtable.put( "r", context.reportInfo.getReportTitle() + context.getParent().reportUrl.getFile() );
            }

            if( md5 )
            {
                /*
                 * Concept: Simply add up all hashcodes.
                 */
                int hash = 0;
                for( int i = 0; i < context.getPromptFields().length; i++ )
                {
                    PromptField prompt = context.getPromptFields()[i];
                    if( BaseUtils.isDebugEnabled() )
                    {
                        BaseUtils.logDebug( "[CCcore] Prompt[" + i + "]=" + String.valueOf( prompt.getValue() ) );
                    }
                    Object rawValue = prompt.rawValue;

                    // Array values add each element's hash, with nulls counted as the fixed
                    // hashCode above. Addition makes the sum independent of order and lets it wrap
                    // on int overflow. Example: values {1, 2} and {2, 1} give the same sum, 3.
                    if( rawValue instanceof Object[] )
                    {
                        // list of values
                        Object[] values = (Object[])rawValue;
                        for( int j = 0; j < values.length; j++ )
                        {
                            if( values[j] == null )
                            {
                                hash += hashCode;
                            }
                            else
                            {
                                hash += values[j].hashCode();
                            }
                        }
                    }
                    else
                    {
                        if( rawValue == null )
                        {
                            hash += hashCode;
                        }
                        else
                        {
                            hash += rawValue.hashCode();
                        }
                    }
                }
                // The sum is stored in hex, for example 255 becomes "ff" and -1 becomes
                // "ffffffff".
                hashtable.put( "h", Integer.toHexString( hash ) );
            }
            else
            {
                for( int i = 0; i < context.getPromptFields().length; i++ )
                {
                    // Each prompt overwrites "p", so only the last prompt value is kept in the
                    // key.
                    hashtable.put( "p", String.valueOf( context.getPromptFields()[i].getValue() ) );
                }
            }
        }

        // The properties are turned into a key by ReportKeyFactory, and every '*' in the encoded
        // text becomes 'A', so the returned key contains no '*'.
        String key = ReportKeyFactory.encode( ReportKeyFactory.createKey( hashtable ).toString() ).replace( '*', 'A' );
        if( BaseUtils.isInfoEnabled() )
        {
            BaseUtils.logInfo( "get binary core called: " + key );
        }
        return key;
    }

    /** Writes the column names and the values of all rows for the included fields.
     * @param context the report context with the fields and the row source
     * @param out the buffer to write to
     */
    private static void writeCoreData( ReportContext2 context, PdfBuffer out ) throws Exception
    {
        FieldList fields = context.getFieldList();
        RowSource rowSource = context.rowSource;

        // Holds the row source's database fields. When it is null, every DatabaseField counts as
        // included.
        DatabaseFieldList dbfields = rowSource.getRowSourceInfo();

        FieldList validFields = new FieldList();
        for( int i = 0; i < fields.size(); i++ )
        {
            Field field = fields.get( i );
            //Exclude all fields except SQL and database fields
            if( isFieldIncluded( dbfields, field, context ) )
            {
                // writeUTF needs a name string, so a null name is replaced on the field object
                // itself before it is written.
                if( field.getName() == null )
                {
                    // avoid a null column name
                    field.setName( "null" );
                }
                validFields.add( field );
            }
        }

        //Number of columns
        out.writeInt( validFields.size() );

        for( int i = 0; i < validFields.size(); i++ )
        {
            out.writeUTF( ( (Field)validFields.getAt( i ) ).getName() );
        }
        // The layout matches readMatrix: count and names, then row count and column count, then
        // the values, then flags.
        out.writeInt( rowSource.getRowCount() );
        out.writeInt( validFields.size() );
        for( int row = 0; row < rowSource.getRowCount(); row++ )
        {
            rowSource.setPosition( row );
            // Columns run up to getFirstRowIndex, and a value is written only when that column's
            // field in the context field list is among validFields. readMatrix expects exactly
            // validFields.size() values per row.
            for( int column = 0; column < rowSource.getFirstRowIndex(); column++ )
            {
                if( validFields.contains( (Field)context.getFieldList().getAt( column ) ) )
                {
                    writeObject( out, rowSource.getValue( column, false ) );
                }
            }
        }
        // flags
        out.writeInt( 0 );
    }

    /**
     * Returns true if the field should be included in the core file.<br>
     * Includes: SQLField and DatabaseField(if not filtered out)<br>
     * Excludes: all other fields
     * 
     */
    private static boolean isFieldIncluded( DatabaseFieldList dbfields, Field field, ReportContext2 context )
    {
        // Only SQL fields and database fields can be written. Every other field type is left out
        // of the core file.
        if( field instanceof SQLField )
        {
            return true; // SQLFields should be always included
        }
        else if( field instanceof DatabaseField )
        {
            if( dbfields == null )
            {
                return true;
            }
            return dbfields.contains( (DatabaseField)field );
        }
        else
        {
            return false; // Currently all other Field types are invalid
        }
    }

}

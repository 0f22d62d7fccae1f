/*
 * Loads report data from a core file instead of a database, and writes such files from a rendered
 * report's row source. getReportData builds a key from the report name and prompt values with
 * getCoreFileKey, finds the file in several folders, and checks its first bytes to choose
 * Java-serialized or binary loading. Both loaders pass column names, rows and a flag word to
 * Engine.setData and then mark the data cursor as loaded. writeCoreFile writes a "CORE" header,
 * version 2, then the data. readObject and writeObject define the one-byte type tags that the
 * reader and writer share.
 */
package com.inet.report;

import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.CoreFileWriter;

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
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

/**
 * This database does not really exist, it is only a core file.
 */
public class DatabaseCore extends Database {

    /**
     * option flag in the core file: the column names are long names
     */
    private static final int LONG_NAMES_IN_RESULT_SET = 0x10;

    private static final long serialVersionUID = 5678695472078868457L;

    /**
     * {@link Database#getReportDataPerInstance()}
     */
    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * {@link Database#useJdbcDriver()}
     */
    @Override
    public boolean useJdbcDriver() {
        // Rows come from the core file on disk, so no JDBC connection is opened for this database.
        return false;
    }

    /**
     * Loads the data of the report from a previously written core file.
     * 
     * @see com.inet.report.Database#getReportData(com.inet.report.Engine, java.lang.String)
     */
    @Override
    public void getReportData(Engine engine, String outputFile) throws ReportException {
        // The key is tried first in the current form (true) and then in the older form (false), so
        // core files written with either key scheme are still found.
        ReportRenderer reportRenderer = engine.reportContext;
        prepareReport( reportRenderer );
        String coreFile = getCoreFileKey( reportRenderer, true );
        // subreports search the core file relative to the main report
        Engine mainEngine = engine;
        // A report id other than 0 marks a subreport; its file is looked up next to the main
        // report's URL, but the file name still carries the subreport's own id.
        if( engine.reportContext.id != 0 ) {
            mainEngine = engine.reportContext.getMainReport().getEngine();
        }
        File file = findCoreFile( mainEngine, engine.reportContext.id, coreFile );
        if( file == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "core file: " + coreFile + " not found. Try old core names" );
            }
            coreFile = getCoreFileKey( reportRenderer, false );
            file = findCoreFile( mainEngine, engine.reportContext.id, coreFile );
        }
        if( file == null ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( new FileNotFoundException( "core file: "
                    + coreFile ) );
        }

        // Any IOException from reading is wrapped into a ReportException, so callers see only the
        // declared exception type.
        try {
            loadCoreFile( engine, file );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns the file only if it exists and is a regular file, otherwise null; directories never
     * match.
     */
    private static File findExistingFile( String filename ) {
        File file = new File( filename );
        if( !file.exists() || !file.isFile() ) {
            // A name that is not found as given is retried as a file URI. A URISyntaxException or
            // IllegalArgumentException keeps the first File, which then fails the existence check
            // below.
            try {
                URI uri = new URI( "file:///" + filename );
                file = new File( uri );
            } catch( URISyntaxException ex ) {
                // nothing to do here
            } catch( IllegalArgumentException ex ) {
                // nothing to do here
            }
        }
        if( file != null && file.exists() && file.isFile() ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "using file: " + file );
            }
            return file;
        } else {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "not found: " + file );
            return null;
        }
    }

    /**
     * Searches four places in order and stops at the first hit: the configured core file prefix
     * plus "id.key", a hidden ".id.key" next to the report, "CCcore.id.key" next to the report,
     * and "CCcore.id.key" in a "core" subfolder of the report folder.
     */
    private static File findCoreFile( Engine engine, int report_id, String cfk ) {
        File file = null;
        /*
         * find the file with the path in the coreFilePrefix
         */
        file = findExistingFile( CoreFileWriter.getCoreFilePrefix() + report_id + "." + cfk );

        if( file == null ) {
            /*
             * search a hidden core file in the folder of the report
             */
            String filepath = engine.reportContext.reportUrl.getPath();
            // URLDecoder turns '+' into a space, so plus signs are escaped to %2B first; a literal
            // '+' in the folder name then survives decoding.
            try {
                // decode the URL encoded path
                filepath = URLDecoder.decode( filepath.replace( "+", "%2B" ), "UTF-8" );
            } catch( UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
            // Cuts the path after its last '/', leaving the report's folder; a path without '/' is
            // used whole.
            int last = filepath.lastIndexOf( '/' );
            if( last != -1 )
                filepath = filepath.substring( 0, last );
            file = findExistingFile( filepath + "/." + report_id + "." + cfk );
        }
        // a CCcore file in the folder of the report
        if( file == null ) {
            String filepath = engine.reportContext.reportUrl.getPath();
            int last = filepath.lastIndexOf( '/' );
            if( last != -1 )
                filepath = filepath.substring( 0, last );
            file = findExistingFile( filepath + "/" + "CCcore." + report_id + "." + cfk );
        }
        // a CCcore file in the sub folder "core" of the report folder
        if( file == null ) {
            String filepath = engine.reportContext.reportUrl.getPath();
            int last = filepath.lastIndexOf( '/' );
            if( last != -1 )
                filepath = filepath.substring( 0, last );
            file = findExistingFile( filepath + "/" + "core/" + "CCcore." + report_id + "." + cfk );
        }
        return file;
    }

    /**
     * @param engine
     *            engine
     * @param file
     *            file
     * @throws IOException
     *             IOException
     * @throws ReportException
     *             ReportException
     */
    private void loadCoreFile( Engine engine, File file ) throws IOException, ReportException {
        // The stream is opened here and closed at the end; an exception thrown before that point
        // leaves it to the caller's error path.
        DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
        // The mark allows a reset to the first byte, so the chosen loader reads the stream from
        // its start.
        in.mark( 8 );

        int format = 0;
        switch( in.read() ) {
            // 172 is 0xAC, the first byte of a Java serialization stream header, so the stream is
            // reset and handed to ObjectInputStream whole.
            case 172:
                format = 1;
                in.reset();
                break;
            // A leading 0 is taken as a header-less binary file. Such a file starts with the
            // column count int, whose high byte is 0 for any count below 2^24.
            case 0:
                format = 2;
                in.reset();
                break;
            // A "CORE" header is followed by an int version, which becomes the format;
            // writeCoreFile writes version 2 there. If the letters do not match, format 0 causes
            // an "Invalid Core File" error.
            case 'C':
                if( in.read() == 'O' && in.read() == 'R' && in.read() == 'E' ) {
                    format = in.readInt();
                } else {
                    format = 0;
                    in.reset();
                }
                break;
            default:
                format = 0;
                in.reset();
                break;
        }
        switch( format ) {
            case 0:
                throw new IOException( "Invalid Core File" );

            case 1: // old Java Serial format
                loadSerialCore( engine, in );
                break;
            case 2:// Binary format
                loadBinaryCore( engine, in );
                break;
            default:
                throw new IOException( "Unknown Core File format (version " + format + ")" );
        }
        in.close();
    }

    /**
     * @param engine
     *            engine
     * @param input
     *            input
     * @throws IOException
     *             IOException
     * @throws ReportException
     *             ReportException
     */
    private void loadSerialCore( Engine engine, InputStream input ) throws IOException, ReportException {
        // resolveClass is checked for every class descriptor in the stream, so a class outside
        // isCoreDataClass is rejected before any object of it is built.
        ObjectInputStream oin = new ObjectInputStream( input ) {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
                Class<?> clazz = super.resolveClass( desc );
                if( !isCoreDataClass( clazz ) ) {
                    throw new InvalidClassException( desc.getName(), "Datatype not supported in core file" );
                }
                return clazz;
            }
        };
        try {
            String[] columnNames = (String[])oin.readObject();
            Object[][] data = (Object[][])oin.readObject();
            // The flag int follows the two arrays; only bit 0x10 is read, and it tells setData
            // that the column names are long names.
            boolean hasLongNames = (oin.readInt() & LONG_NAMES_IN_RESULT_SET) == LONG_NAMES_IN_RESULT_SET;
            engine.setData( columnNames, data, hasLongNames );
            engine.reportContext.getDataCursor().setDataLoaded( true );
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } catch( OutOfMemoryError e ) {
            // A very large data array can exhaust the heap; the error is wrapped so the report
            // fails with a ReportException rather than an Error.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } finally {
            oin.close();
        }
    }

    /**
     * @param engine
     *            engine
     * @param in
     *            the input stream
     * @throws IOException
     *             IOException
     * @throws ReportException
     *             ReportException
     */
    private void loadBinaryCore( Engine engine, DataInputStream in ) throws IOException, ReportException {
        // Reads the binary layout written by writeCoreData and hands the same three parts to the
        // engine as the serialized path does.
        try {
            final CoreData data = readCoreData( in );
            final boolean hasLongNames = (data.flags & LONG_NAMES_IN_RESULT_SET) == LONG_NAMES_IN_RESULT_SET;
            engine.setData( data.columnNames, data.rows, hasLongNames );
            engine.reportContext.getDataCursor().setDataLoaded( true );
        } catch( OutOfMemoryError e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Checks whether a class may occur in the data of a serialized core file.
     * @param clazz the class from the stream
     * @return true if the class is a supported data type
     */
    private static boolean isCoreDataClass( Class<?> clazz ) {
        // Arrays are unwrapped to their innermost element type, so String[] and Object[][] are
        // checked as String and Object.
        while( clazz.isArray() ) {
            clazz = clazz.getComponentType();
        }
        if( clazz.isPrimitive() || clazz == String.class || clazz == Boolean.class || clazz == Character.class ) {
            return true;
        }
        // Only Number and Date types from the java.lang, java.math, java.util and java.sql
        // packages are accepted, which covers Integer, BigDecimal, Timestamp and similar types.
        if( Number.class.isAssignableFrom( clazz ) || Date.class.isAssignableFrom( clazz ) ) {
            String name = clazz.getName();
            if( name.startsWith( "java.lang." ) || name.startsWith( "java.math." ) || name.startsWith( "java.util." )
                    || name.startsWith( "java.sql." ) ) {
                return true;
            }
        }
        // The test runs in the supertype direction, so Object (the element type of Object[][])
        // passes, as do FormulaCurrency, FormulaRange and their supertypes.
        return clazz.isAssignableFrom( FormulaCurrency.class ) || clazz.isAssignableFrom( FormulaRange.class );
    }

    /**
     * Holds the three parts of a binary core body: column names, the row matrix and the flag word.
     */
    private static class CoreData {
        private String[] columnNames;
        private Object[][] rows;
        private int flags;
    }

    /**
     * Layout: column count, that many UTF names, row count, cells per row, then rowCount times
     * cellsPerRow tagged values, then the flag int.
     */
    private CoreData readCoreData( DataInputStream in ) throws IOException {
        CoreData data = new CoreData();
        int columnCount = in.readInt();
        data.columnNames = new String[columnCount];
        for( int i = 0; i < columnCount; i++ ) {
            data.columnNames[i] = in.readUTF();
        }
        int rowCount = in.readInt();
        // The cell count per row is read separately from the name count. With a row count of 0 the
        // loops never touch rows[0].
        Object[][] rows = data.rows = new Object[rowCount][in.readInt()];
        for( int i = 0; i < rows.length; i++ ) {
            for( int j = 0; j < rows[0].length; j++ ) {
                rows[i][j] = readObject( in );
            }
        }
        data.flags = in.readInt();
        return data;
    }

    /**
     * Read an object save in binary form from the stream.
     * @param in the util.DataInputStream
     * @return Object
     * @throws IOException *
     */
    public static Object readObject( DataInputStream in ) throws IOException {
        // in.read() returns -1 at end of stream, which reaches the default branch and fails as an
        // unsupported datatype -1.
        int type = in.read();

        switch( type ) {
            case 0:
                return null;
            case 1:
                return Boolean.valueOf( in.readBoolean() );
            case 2:
                return new Float( in.readFloat() );
            case 3:
                return new Double( in.readDouble() );
            case 4:
                return new Byte( in.readByte() );
            case 5:
                return new Short( in.readShort() );
            case 6:
                return new Integer( in.readInt() );
            case 7:
                return new Long( in.readLong() );
            case 8:
                return in.readUTF();
            case 9:
                return new Time( in.readLong() );
            case 10:
                return new Timestamp( in.readLong() );
            case 11:
                return new Date( in.readLong() );
            // Tag 12 is a length int followed by the raw bytes.
            case 12: {
                byte[] bytes = new byte[in.readInt()];
                in.read( bytes );
                return bytes;
            }
            // Tag 13 builds a BigDecimal from a double; writeObject writes BigDecimal values with
            // tag 14.
            case 13:
                return new BigDecimal( in.readDouble() );
            // Tag 14 stores the scale and the two's-complement bytes of the unscaled value. For
            // example, 12.34 is scale 2 with unscaled 1234, stored as bytes 0x04 0xD2.
            case 14: {
                int scale = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.read( bytes );
                return new BigDecimal( new BigInteger( bytes ), scale );
            }
            case 16:
                return new FormulaCurrency( in.readDouble() );
            // A range is two tagged values in a row, read in turn, so its ends may be of any
            // supported type, including nested ranges.
            case 32: {
                Object from = readObject( in );
                Object to = readObject( in );
                return new FormulaRange( from, to );
            }
            default:
                throw new IOException( "Datatype not supported! :" + type );
        }
    }

    /**
     * Writes an object to binary writer.
     * @param outputStream the output stream
     * @param o the object
     */
    public static void writeObject( BinaryWriter outputStream, Object o ) {
        if( o == null ) {
            outputStream.write( 0 );
        } else if( o instanceof Boolean ) {
            outputStream.write( 1 );
            outputStream.writeBoolean( ( (Boolean)o ).booleanValue() );
        } else if( o instanceof Float ) {
            outputStream.write( 2 );
            outputStream.writeFloat( ( (Float)o ).floatValue() );
        } else if( o instanceof Double ) {
            outputStream.write( 3 );
            outputStream.writeDouble( ( (Double)o ).doubleValue() );
        } else if( o instanceof Byte ) {
            outputStream.write( 4 );
            outputStream.writeByte( ( (Byte)o ).intValue() );
        } else if( o instanceof Short ) {
            outputStream.write( 5 );
            outputStream.writeShort( ( (Short)o ).shortValue() );
        } else if( o instanceof Integer ) {
            outputStream.write( 6 );
            outputStream.writeInt( ( (Integer)o ).intValue() );
        } else if( o instanceof Long ) {
            outputStream.write( 7 );
            outputStream.writeLong( ( (Long)o ).longValue() );
        } else if( o instanceof String ) {
            outputStream.write( 8 );
            outputStream.writeUTF( (String)o );
        } else if( o instanceof Time ) {
            outputStream.write( 9 );
            outputStream.writeLong( ( (Time)o ).getTime() );
        } else if( o instanceof Timestamp ) {
            outputStream.write( 10 );
            outputStream.writeLong( ( (Timestamp)o ).getTime() );
        } else if( o instanceof Date ) {
            outputStream.write( 11 );
            outputStream.writeLong( ( (Date)o ).getTime() );
        } else if( o instanceof byte[] ) {
            outputStream.write( 12 );
            byte[] bytes = (byte[])o;
            outputStream.writeInt( bytes.length );
            outputStream.write( bytes );
        } else if( o instanceof BigDecimal ) {
            outputStream.write( 14 );
            BigDecimal decimal = (BigDecimal)o;
            outputStream.writeInt( decimal.scale() );
            byte[] bytes = decimal.unscaledValue().toByteArray();
            outputStream.writeInt( bytes.length );
            outputStream.write( bytes );
        } else if( o instanceof FormulaCurrency ) {
            outputStream.write( 16 );
            outputStream.writeDouble( ( (FormulaCurrency)o ).doubleValue() );
        } else if( o instanceof FormulaRange ) {
            outputStream.write( 32 );
            writeObject( outputStream, ( (FormulaRange)o ).getFrom() );
            writeObject( outputStream, ( (FormulaRange)o ).getTo() );
        } else if( o instanceof Number ) {
            outputStream.write( 3 );
            outputStream.writeDouble( ( (Number)o ).doubleValue() );
        } else {
            // Any other type is stored as its toString() text under the String tag and logged as
            // an error, so writing goes on but the value reads back as a String.
            outputStream.write( 8 );
            outputStream.writeUTF( o.toString() );
            BaseUtils.error( "[WriteCoreFile] Unknown datatype: " + o.getClass() );
        }
    }

    /**
     * Writes the header that loadCoreFile matches as 'C','O','R','E' followed by an int format
     * version.
     */
    private static void writeCoreHeader( int version, BinaryWriter outputStream ) {
        outputStream.writeString( "CORE" );
        outputStream.writeInt( version );
    }

    /**
     * write the core file.
     * @param report the report
     */
    static void writeCoreFile( ReportRenderer report ) {
        // All failures are caught as Throwable and only logged, so a core file that cannot be
        // written never breaks report rendering.
        try {
            String coreFileKey = getCoreFileKey( report, true );
            if( BaseUtils.isInfo() ) {
                BaseUtils.info( "write binary core called: " + coreFileKey + " file: "
                        + CoreFileWriter.getCoreFilePrefix() + report.id + "." + coreFileKey );
            }
            // Without an SQL expression list there are no fields to write, so no file is created.
            if( report.getDatabaseTables().getSqlExpressionList() == null ) {
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( "writing core file failed because of no received data" );
                }
                return;
            }
            File tmp = new File( CoreFileWriter.getCoreFilePrefix() + report.id + "." + coreFileKey );
            String parent = tmp.getParent();

            // getParent() is null when the prefix has no folder part; writing is then skipped
            // instead of creating a file in an unknown folder.
            if( parent == null ) { // if the path does not contain "/" then no path info is specified.
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "The core file prefix is invalid and contains no path info: \""
                            + CoreFileWriter.getCoreFilePrefix() + "\"." );
                }
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( "Could not capture data." );
                }
                return;
            }
            // create folder if necessary
            File dirs = new File( parent );
            dirs.mkdirs();

            // The whole body is collected in the BinaryWriter buffer and written to the file in
            // one call after the header and data are complete.
            FileOutputStream fileOutput = new FileOutputStream( tmp );
            BinaryWriter outputStream = new BinaryWriter();

            writeCoreHeader( 2, outputStream );
            writeCoreData( report, outputStream );
            fileOutput.write( outputStream.getBuffer() );
            outputStream.close();
            fileOutput.close();
        } catch( Throwable ex ) {
            if( BaseUtils.isInfo() )
                BaseUtils.info( "Could not capture data:" );
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Creates the key for the core file.
     * @param report the report
     * @param checkExecuteOnDb true to build the key of a subreport from a hash of all prompt values, false for the
     *            older key with the prompt value
     * @return the key
     */
    public static final String getCoreFileKey( ReportRenderer report, boolean checkExecuteOnDb ) {
        // Builds a Properties map of the report name ("r") and prompt data ("p..." or "h"), then
        // encodes it into a file-name-safe key; the same key must be built for writing and reading
        // or the file is not found.
        Properties properties = new Properties();
        int properties_size = 0;
        // This hash stands in for every null prompt value or null array element, so nulls still
        // change the sum.
        final int hash = "CCEmptyPrompt".hashCode();
        if( report.id == 0 ) {
            try {
                properties.put( "r", new File( report.reportUrl.getFile() ).getName() );
            } catch( Throwable e ) {
                BaseUtils.printStackTrace( e );
                properties.put( "r", report.reportUrl.getFile() );
            }
            // if the report is on demand get the values from prompt
            if( report.isOnDemand() ) {

                for( int i = 0; i < report.getPromptFields().length; i++ ) {
                    PromptField field = report.getPromptFields()[i];
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Prompt[" + i + "]=" + field.getValue() );
                    }
                    // The current key stores each prompt under its own key; the older key keeps
                    // only the last prompt field's value under "p".
                    properties.put( checkExecuteOnDb && i > 0 ? "p" + i : "p", String.valueOf( field.getValue() ) );
                }
            }
        } else {
            try {
                // A subreport key joins the subreport title with the main report's file name, so
                // same-titled subreports of different main reports get different keys.
                properties.put( "r", report.getSummaryInfo().getReportTitle()
                        + new File( report.getMainReport().reportUrl.getFile() ).getName() );
            } catch( Throwable e ) {
                BaseUtils.printStackTrace( e );
                properties.put( "r", report.getSummaryInfo().getReportTitle() + report.getMainReport().reportUrl.getFile() );
            }
            // create the hash code of the prompt value
            if( checkExecuteOnDb ) {
                // Hash codes of all prompt values, and of each element of array values, are added
                // up; int overflow wraps around. For example, Integer prompts 3 and 5 sum to 8, so
                // "h" is "8". Because addition does not depend on order, swapping the two values
                // gives the same key.
                for( int i = 0; i < report.getPromptFields().length; i++ ) {
                    PromptField field = report.getPromptFields()[i];
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[CCcore] Prompt[" + i + "]=" + field.getValue() );
                    }
                    Object value = field.value;
                    // check if the current prompt is an array and create for each element the hascode and add it to the
                    // existing hashcode.
                    if( value instanceof Object[] ) {
                        Object[] objects = (Object[])value;
                        for( int j = 0; j < objects.length; j++ ) {
                            if( objects[j] == null ) {
                                properties_size += hash;
                            } else {
                                properties_size += objects[j].hashCode();
                            }
                        }
                    } else {
                        if( value == null ) {
                            properties_size += hash;
                        } else {
                            properties_size += value.hashCode();
                        }
                    }
                }
                properties.put( "h", Integer.toHexString( properties_size ) );
            } else {// else use the prompt values
                for( int i = 0; i < report.getPromptFields().length; i++ ) {
                    properties.put( "p", String.valueOf( report.getPromptFields()[i].getValue() ) );
                }
            }
        }

        // encode the key
        String sSignature = ReportKeyFactory.encode( ReportKeyFactory.concatKeysAndValues( properties ).toString() )
                .replace( '*', 'A' );

        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "get binary core called: " + sSignature );
        }
        return sSignature;
    }

    /**
     * write the binary field data to the stream
     * @param report the report
     * @param outputStream outputStream
     * @throws Exception Exception
     */
    private static void writeCoreData( ReportRenderer report, BinaryWriter outputStream ) throws Exception {
        // Only SQL fields, and database fields present in the row source's field list (or all of
        // them when that list is null), are written; the rest are dropped from the names and from
        // every row.
        FieldList compareFieldList = report.getDatabaseTables().getSqlExpressionList();
        RowSource data = report.getDataCursor().getRowSource();
        DatabaseFieldList dbFieldList = data.getFieldList();
        FieldList fcompareFieldList = new FieldList();
        for( int i = 0; i < compareFieldList.size(); i++ ) {
            Field fl = compareFieldList.getField( i );
            if( isFieldIncluded( dbFieldList, fl, report ) ) {
                // writeUTF needs a non-null string, so an unnamed field is stored as "null"; this
                // renames the live field object.
                if( fl.getName() == null ) {
                    fl.setName( "null" );
                }
                fcompareFieldList.add( fl );
            }
        }

        RowSource rowSource = data;

        outputStream.writeInt( fcompareFieldList.size() ); // write the names.
        for( int i = 0; i < fcompareFieldList.size(); i++ ) {
            outputStream.writeUTF( ( (Field)fcompareFieldList.getObjectAt( i ) ).getName() );
        }
        outputStream.writeInt( rowSource.getRowCount() );
        // The cells-per-row count equals the number of names, matching what readCoreData expects.
        outputStream.writeInt( fcompareFieldList.size() );
        for( int i = 0; i < rowSource.getRowCount(); i++ ) {
            rowSource.setRow( i );
            DatabaseTables tables = report.getDatabaseTables();
            // Loops over every position in the full expression list so that rowSource.getObject
            // gets the original column index, and writes only the included columns.
            for( int fieldPos = 0; fieldPos < compareFieldList.size(); fieldPos++ ) {
                if( fcompareFieldList.contains( (Field)tables.getSqlExpressionList().getObjectAt( fieldPos ) ) ) {
                    writeObject( outputStream, rowSource.getObject( fieldPos ) );
                }
            }
        }
        // The trailing int is the flag word read by readCoreData; 0 leaves the long-names bit
        // clear.
        outputStream.writeInt( 0 );
    }

    /**
     * SQL fields are always included, and any other kind of field never is. A database field
     * counts only if the row source lists it, or if it has no field list.
     */
    private static boolean isFieldIncluded( DatabaseFieldList dbFieldList, Field fl, ReportRenderer report ) {

        if( fl instanceof SQLField ) {
            return true;
        } else if( fl instanceof DatabaseField ) {
            if( dbFieldList == null ) {
                return true;
            }
            return dbFieldList.contains2( (DatabaseField)fl );
        }
        return false;
    }
}

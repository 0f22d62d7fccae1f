/*
 * Creates a uniquely named core file for a report, saves the engine into it, and then opens that
 * file as a file system to add entries under "CoreData". The constructor saves the engine and
 * calls writeTimeZone, which sets filePath; every later method relies on that field because each
 * one opens the file system through openFileSystem and closes it again after its write.
 * writeBinaryCore serializes the selected fields and all rows into memory, using writeValue's
 * type-tagged format, and then stores the bytes under the core file key. writeProperties and
 * saveUserProperties add properties files, and entryExists checks for an entry.
 */
package com.inet.report.database.coredata;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.RDC;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.RowSource;
import com.inet.shared.utils.MemoryStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

public class CoreFileWriter {

    /**
     * The 15-digit timestamp, down to milliseconds, is joined with a 3-digit random number in the
     * constructor to build the file name.
     */
    private static DateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmssSSS");

    // created file to write to
    private Path filePath;

    /**
     * Creates a {@link CoreFileWriter} and creates the core file and folder structure for it, which will be used by
     * the other methods to write more data to it.
     * 
     * @param context to get the basic data for the file and folder like the name from
     * @throws IOException
     * @throws ReportException
     */
    public CoreFileWriter( ReportContext<?> context ) throws IOException, ReportException
    {
        Engine engine = context.getEngine();

        URL reportURL = engine.getReportFile();
        // The URL path is decoded and only its last segment is kept as the name. The name is empty
        // when the path ends in a separator, and the report title is then used instead.
        String name = new File( URLDecoder.decode( reportURL.getPath(), "UTF-8" ) ).getName();
        if( name.isEmpty() )
        {
            name = engine.getReportTitle();
            if( name == null )
            {
                name = "";
            }
        }
        // A trailing ".rpt" is stripped because it is appended again. For example, "sales.rpt"
        // becomes "sales" and the file is named "CCcore.sales.<15 digits><3 digits>.rpt".
        if( name.endsWith( ".rpt" ) )
        {
            name = name.substring( 0, name.length() - 4 );
        }
        File file;
        // createNewFile returns false when the name is already taken. The loop then builds a new
        // name from a fresh timestamp and random number until a file is actually created.
        do
        {
            file = new File( CoreDataPaths.getCoreDir(), "CCcore." + name + '.' + timestampFormat.format( new Date() ) + String.format( "%03d", new Random().nextInt( 1000 ) ) + ".rpt" );
        }
        while( !file.createNewFile() );

        // The parent is null when getCoreDir returns null, because the file then carries only its
        // bare name. Returning here leaves filePath unset.
        if( file.getParent() == null )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "The core file prefix is invalid and contains no path info: \"" + CoreDataPaths.getCorePrefix() + "\"." );
            }
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "Could not capture data." );
            }
            return;
        }

        // The engine must be saved first, because writeTimeZone then opens this same file as a
        // file system and adds entries to it.
        RDC.saveEngine( file, engine );
        engine.relocateFile( reportURL );
        writeTimeZone( file );
    }

    /**
     * Sets filePath, which every later openFileSystem call uses. It also creates the "CoreData"
     * directory, which writeProperties and writeBinaryCore need before they can write into it.
     */
    private void writeTimeZone( File file ) throws IOException
    {
        filePath = file.toPath();
        try( FileSystem fs = openFileSystem() )
        {
            Files.createDirectories( fs.getPath( "CoreData" ) );
            try( OutputStream os = Files.newOutputStream( fs.getPath( "CoreData", "timezone" ) ) )
            {
                os.write( TimeZone.getDefault().getID().getBytes( Charset.forName( "UTF8" ) ) );
            }
        }
    }

    /**
     * Opens a fresh file system on each call. Every caller closes it with try-with-resources right
     * after its single write, so no open handle is shared between methods.
     */
    private FileSystem openFileSystem( ) throws IOException
    {
        return FileSystems.newFileSystem( filePath, null );
    }

    /**
     * Writes the received data to "CoreData/&lt;core file key&gt;" and its properties next to it.
     * 
     * @param context to get the data from
     * @throws ReportException
     */
    public void writeBinaryCore( ReportContext<?> context ) throws ReportException
    {
        try
        {
            final String coreFileKey = CoreData.getCoreFileKey( context );
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "write binary core called: " + coreFileKey );
            }

            // A null field list means no data was received, so nothing is written and no exception
            // is raised.
            if( context.getFieldList() == null )
            {
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "writing core file failed because of no received data" );
                }
                return; // no data received?
            }

            // The whole payload is built in memory before the file system is opened. The layout is
            // a 16-byte zero header, then whatever writeFieldsAndRows produces.
            MemoryStream os = new MemoryStream();
            // 16 byte start header, always 0
            os.write( new byte[16] );
            writeFieldsAndRows( context, os );
            os.close();

            try( FileSystem fs = openFileSystem() )
            {
                Path path = fs.getPath( "CoreData", coreFileKey );
                // Only the first write for a key is kept. A repeated key skips both the data entry
                // and its properties file.
                if( Files.exists( path ) )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Core path '" + path + "' already exists. Duplicate will be skipped." );
                    }
                }
                else
                {
                    try( OutputStream nos = Files.newOutputStream( path ) )
                    {
                        nos.write( os.getBuffer() );
                    }

                    try( OutputStream propertyStream = Files.newOutputStream( fs.getPath( "CoreData", coreFileKey + ".properties" ) ) )
                    {
                        Properties properties = new Properties();
                        // The value is the negation of isLocalSort, so it is "true" when sorting
                        // was not done locally.
                        properties.setProperty( "sortExecutedOnDB", Boolean.toString( !context.getReportData().isLocalSort() ) );
                        properties.store( propertyStream, "" );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // Any Throwable, including I/O failures and runtime errors, reaches the caller as a
            // ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Writes a single value to the {@link MemoryStream}.
     * 
     * @param nos stream to write to
     * @param value to write
     */
    public void writeValue( MemoryStream nos, Object value )
    {
        // Each value is written as a type tag byte followed by its payload. For example, Integer 5
        // becomes tag 6 followed by writeInt(5), and null is the tag 0 alone.
        if( value == null )
        {
            nos.write( 0 );
            return;
        }
        if( value instanceof Boolean )
        {
            nos.write( 1 );
            nos.writeBoolean( ( ( Boolean )value ).booleanValue() );
            return;
        }
        if( value instanceof Float )
        {
            nos.write( 2 );
            nos.writeFloat( ( ( Float )value ).floatValue() );
            return;
        }
        if( value instanceof Double )
        {
            nos.write( 3 );
            nos.writeDouble( ( ( Double )value ).doubleValue() );
            return;
        }
        if( value instanceof Byte )
        {
            nos.write( 4 );
            nos.writeByte( ( ( Byte )value ).intValue() );
            return;
        }
        if( value instanceof Short )
        {
            nos.write( 5 );
            nos.writeShort( ( ( Short )value ).shortValue() );
            return;
        }
        if( value instanceof Integer )
        {
            nos.write( 6 );
            nos.writeInt( ( ( Integer )value ).intValue() );
            return;
        }
        if( value instanceof Long )
        {
            nos.write( 7 );
            nos.writeLong( ( ( Long )value ).longValue() );
            return;
        }
        if( value instanceof String )
        {
            nos.write( 8 );
            nos.writeStringJava2( ( String )value );
            return;
        }
        // Time and Timestamp extend java.util.Date, so they must be tested before Date. Otherwise
        // they would be written with tag 11.
        if( value instanceof Time )
        {
            nos.write( 9 );
            nos.writeLong( ( ( Time )value ).getTime() );
            return;
        }
        if( value instanceof Timestamp )
        {
            nos.write( 10 );
            nos.writeLong( ( ( Timestamp )value ).getTime() );
            return;
        }
        if( value instanceof Date )
        {
            nos.write( 11 );
            nos.writeLong( ( ( Date )value ).getTime() );
            return;
        }
        if( value instanceof byte[] )
        {
            nos.write( 12 );
            byte[] d = ( byte[] )value;
            nos.writeInt( d.length );
            nos.write( d );
            return;
        }
        // For example, 12.34 has scale 2 and unscaled value 1234, whose two's-complement bytes are
        // 0x04 0xD2. The output is therefore tag 14, int 2, int 2, then those two bytes.
        if( value instanceof BigDecimal )
        {
            nos.write( 14 );
            BigDecimal d = ( BigDecimal )value;
            nos.writeInt( d.scale() );
            byte[] unscaled = d.unscaledValue().toByteArray();
            nos.writeInt( unscaled.length );
            nos.write( unscaled );
            return;
        }
        // Currency values are tested before the generic Number branch, so they keep their own tag
        // 16 instead of tag 3.
        if( FormulaNumber.isCurrencyValue( value ) )
        {
            nos.write( 16 );
            nos.writeDouble( ( ( FormulaNumber )value ).doubleValue() );
            return;
        }
        if( value instanceof FormulaRange )
        {
            // The two range ends are written recursively, each with its own tag, so nested types
            // such as dates are kept.
            nos.write( 32 );
            writeValue( nos, ( ( FormulaRange )value ).getFrom() );
            writeValue( nos, ( ( FormulaRange )value ).getTo() );
            return;
        }
        // Any other Number loses its exact type and is written as a double with the same tag 3
        // used for Double.
        if( value instanceof Number )
        {
            nos.write( 3 );
            nos.writeDouble( ( ( Number )value ).doubleValue() );
            return;
        }
        // A value of unknown type is still written as a string with tag 8, so the row keeps its
        // column count, and the type is logged as an error.
        nos.write( 8 );
        nos.writeStringJava2( value.toString() );
        BaseUtils.error( "[WriteCoreFile] Unknown datatype: " + value.getClass() );
    }

    /**
     * Writes the count of saved fields, their names, the row count, the field count again, and
     * then, row by row, the values of the saved columns. Row column index i1 is matched to the
     * context field list at the same index, so both are expected to share the same column order.
     */
    @SuppressWarnings("unchecked")
    private void writeFieldsAndRows( ReportContext<?> context, MemoryStream os ) throws Exception
    {
        List<Field> fields = context.getFieldList();
        RowSource rowSource = context.getReportData().getRowSource();

        DatabaseFieldList fieldList = rowSource.getRowHeader();

        List<Field> fieldsToSave = new ArrayList<Field>();
        for( int i = 0; i < fields.size(); i++ )
        {
            Field field = fields.get( i );
            if( shouldSaveField( fieldList, field, context ) )
            {
                // This renames the field object itself, not a copy, so the change is also seen by
                // other users of the field list.
                if( field.getName() == null )
                {
                    // fields from an SQL database can have the name null
                    field.setName( "null" );
                }
                fieldsToSave.add( field );
            }
        }

        os.writeInt( fieldsToSave.size() );

        for( int i = 0; i < fieldsToSave.size(); i++ )
        {
            os.writeUTF( fieldsToSave.get( i ).getName() );
        }

        os.writeInt( rowSource.getRowCount() );
        os.writeInt( fieldsToSave.size() );

        // get rows and fields
        for( int i = 0; i < rowSource.getRowCount(); i++ )
        {
            // The row source must be positioned on row i before getObject reads that row's values.
            rowSource.seek( i );
            for( int i1 = 0; i1 < rowSource.getFieldCount(); i1++ )
            {
                if( fieldsToSave.contains( ( Field )context.getFieldList().get( i1 ) ) )
                {
                    writeValue( os, rowSource.getObject( i1 ) );
                }
            }
        }
    }

    /**
     * SQL fields are always saved. A database field is saved when there is no row header or when
     * the header contains it. Every other field type is left out.
     */
    private static boolean shouldSaveField( DatabaseFieldList fieldList, Field field, ReportContext context )
    {
        if( field instanceof SQLField )
        {
            return true;
        }

        if( field instanceof DatabaseField )
        {
            if( fieldList == null )
            {
                return true;
            }

            return fieldList.containsField( ( DatabaseField )field );
        }

        return false;
    }

    /**
     * Saves the user properties, which aren't null.
     * 
     * @param userProperties to write into the core file
     * @throws IOException
     */
    public void saveUserProperties( Properties userProperties ) throws IOException
    {
        // Keys are removed from a clone, so the caller's properties stay unchanged.
        Properties copy = ( Properties )userProperties.clone();
        for( Enumeration<?> enu = copy.keys(); enu.hasMoreElements(); )
        {
            String key = ( String )enu.nextElement();
            // getProperty returns null for a non-String value, so only entries with String values
            // remain in the copy.
            if( !( copy.getProperty( key ) instanceof String ) )
            {
                copy.remove( key );
            }
        }
        writeProperties( "user.properties", copy );
    }

    /**
     * Writes a named properties file into the zip archive.
     * 
     * @param path of the file to write
     * @param props to write
     * @throws IOException
     */
    public void writeProperties( String path, Properties props ) throws IOException
    {
        // The entry is written under "CoreData", which writeTimeZone created. An existing entry
        // with the same name is overwritten.
        try( FileSystem fs = openFileSystem() )
        {
            try( OutputStream stream = Files.newOutputStream( fs.getPath( "CoreData", path ) ) )
            {
                props.store( stream, "" );
            }
        }
        catch( IOException e )
        {
            // The failure is logged at debug level and then rethrown unchanged to the caller.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            throw e;
        }
    }

    /**
     * @param path sub path of core
     * @return true if the path exists
     */
    public boolean entryExists( String path )
    {
        // An IOException also yields false, so false can mean either a missing entry or a file
        // that could not be opened.
        try( FileSystem fs = openFileSystem() )
        {
            return Files.exists( fs.getPath( "CoreData", path ) );
        }
        catch( IOException e )
        {
            return false;
        }
    }

}

/*
 * Captures a report and its fetched data into a new core file that CoreDataReader can load. The
 * constructor saves the report under a unique name in the core directory. It then records the
 * archive path and adds a CoreData/timezone entry. writeCoreData later adds the row table and a
 * sort flag .properties entry, and writeProperties and saveUserProperties add further properties
 * entries. Each method opens the saved file as its own zip file system and closes it again, so the
 * entries are written back on close, and all of them rely on archivePath set by the constructor.
 */
package com.inet.report.database.coredata;

import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.report.AbstractReportEngine;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.list.FieldList;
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

/**
 * Saves a {@link Engine} to a new .CCcore-File. Only the captured SQL/Database-Fields will be written.
 */
public class CoreDataWriter
{

    /**
     * Gives the 15-digit timestamp part of the file name; three random digits follow it.
     */
    private static DateFormat timestampFormat = new SimpleDateFormat( "yyMMddHHmmssSSS" );

    /**
     * Path of the saved core file; set by writeTimeZoneEntry and used by every later
     * openZipFileSystem call.
     */
    private Path archivePath;

    /**
     *
     * @param engine corefile is for
     * @throws IOException if file can not written/read
     * @throws ReportException if saving the report fails
     */
    public CoreDataWriter( AbstractReportEngine<?> engine ) throws IOException, ReportException
    {
        final Engine eng = engine.getEngine();
        final URL oldURL = eng.getReportFile();
        // The base name comes from the decoded report URL path; when that is empty, the report
        // title is used, or an empty string when the title is null.
        String name = new File( URLDecoder.decode( oldURL.getPath(), "UTF-8" ) ).getName();
        String title;
        if( name.isEmpty() )
        {
            title = eng.getReportTitle();
            if( title == null )
            {
                title = "";
            }
        }
        else
        {
            title = name;
        }
        // A trailing .rpt is removed, so Sales.rpt gives Sales and the file becomes
        // CCcore.Sales.<timestamp><three digits>.rpt.
        if( title.endsWith( ".rpt" ) )
        {
            title = title.substring( 0, title.length() - 4 );
        }
        File newcorefile;
        do
        {
            // createNewFile returns false when the name already exists, so the loop retries with a
            // fresh timestamp and random suffix until it creates a new empty file.
            newcorefile = new File( CoreDataLocation.getCoreDirectory(), "CCcore." + title + '.'
                + timestampFormat.format( new Date() ) + String.format( "%03d", new Random().nextInt( 1000 ) ) + ".rpt" );
        }
        while( !newcorefile.createNewFile() );
        // Without a parent directory the report is not saved and archivePath stays unset; only
        // logging happens.
        if( newcorefile.getParent() == null )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "The core file prefix is invalid and contains no path info: \"" + CoreDataLocation.getCoreFilePath() + "\"." );
            }
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "Could not capture data." );
            }
            return;
        }

        // write core file
        RDC.saveEngine( newcorefile, eng );

        eng.relocateFile( oldURL );
        // Runs after RDC.saveEngine, because the entry goes into the archive that call produced.
        writeTimeZoneEntry( newcorefile );
    }

    /**
     * Sets archivePath for all later methods and stores the default zone ID as UTF-8 under
     * CoreData/timezone. createDirectories makes the CoreData folder that writeCoreData and
     * writeProperties write into.
     */
    private void writeTimeZoneEntry( File file ) throws IOException
    {
        this.archivePath = file.toPath();
        try( FileSystem fs = openZipFileSystem() )
        {
            Files.createDirectories( fs.getPath( "CoreData" ) );
            try(
                OutputStream os = Files.newOutputStream(
                    fs.getPath( "CoreData", "timezone" ) ) )
            {
                os.write( TimeZone.getDefault().getID().getBytes( Charset.forName( "UTF8" ) ) );
            }
        }
    }

    /**
     * @return the zip file system
     * @throws IOException exception
     */
    private FileSystem openZipFileSystem() throws IOException
    {
        // The null class loader lets FileSystems use an installed provider; for a zip archive,
        // closing the returned file system writes changes back to the file.
        return FileSystems.newFileSystem( archivePath, null );
    }

    /**
     * Writes the data which is stored in the report engine into the core file.
     *
     * @param engine report engine
     * @throws ReportException if write fails
     */
    public void writeCoreData( AbstractReportEngine<?> engine ) throws ReportException
    {
        try
        {
            // The same key names the table entry and its .properties entry, which
            // CoreDataReader.fetchData reads back.
            String tag = CoreData.getCoreFileKey( engine );

            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "write binary core called: " + tag );
            }

            // Null prompt fields mean no data was received, so nothing is written.
            if( engine.getPromptFields() == null )
            {
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "writing core file failed because of no received data" );
                }
                return;
            }

            try( FileSystem fs = openZipFileSystem() )
            {
                Path fileName = fs.getPath( "CoreData", tag );
                // The first write for a key wins; later calls that find the entry already present
                // skip it.
                if( Files.exists( fileName ) )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Core path '" + fileName + "' already exists. Duplicate will be skipped." );
                    }
                }
                else
                {
                    try( OutputStream os =
                        new FastBufferedOutputStream( Files.newOutputStream( fileName ), 65536 ) )
                    {
                        // Sixteen zero bytes fill the header that readRawTable skips.
                        byte[] header = new byte[16];
                        os.write( header );
                        writeRows( engine, os );
                    }
                    try( OutputStream os = new FastBufferedOutputStream(
                        Files.newOutputStream( fs.getPath( "CoreData", tag + ".properties" ) ) ) )
                    {
                        Properties props = new Properties();
                        // Stores the inverse of isSortRequired; the reader inverts it again when
                        // it restores the sort flag.
                        props.setProperty( "sortExecutedOnDB", Boolean.toString( ! engine.getDataEngine().isSortRequired() ) );
                        props.store( os, "" );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // Any Throwable, including runtime errors from the row source, is wrapped into a
            // ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Writes the value to the given Stream. Each value is prefixed with a byte for its type.
     *
     * @param stream the stream to write to
     * @param value the value
     */
    public void writeValue( MemoryStream stream, Object value )
    {
        if( value == null )
        {
            stream.write( 0 );
        }
        else if( value instanceof Boolean )
        {
            stream.write( 1 );
            stream.writeBoolean( ( (Boolean)value ).booleanValue() );
        }
        else if( value instanceof Float )
        {
            stream.write( 2 );
            stream.writeFloat( ( (Float)value ).floatValue() );
        }
        else if( value instanceof Double )
        {
            stream.write( 3 );
            stream.writeDouble( ( (Double)value ).doubleValue() );
        }
        else if( value instanceof Byte )
        {
            stream.write( 4 );
            stream.writeByte( ( (Byte)value ).intValue() );
        }
        else if( value instanceof Short )
        {
            stream.write( 5 );
            stream.writeShort( ( (Short)value ).shortValue() );
        }
        else if( value instanceof Integer )
        {
            stream.write( 6 );
            stream.writeInt( ( (Integer)value ).intValue() );
        }
        else if( value instanceof Long )
        {
            stream.write( 7 );
            stream.writeLong( ( (Long)value ).longValue() );
        }
        else if( value instanceof String )
        {
            stream.write( 8 );
            stream.writeStringJava2( (String)value );
        }
        else if( value instanceof Time )
        {
            // Time and Timestamp are tested before java.util.Date because both extend it; tested
            // later, they would be tagged 11.
            stream.write( 9 );
            stream.writeLong( ( (Time)value ).getTime() );
        }
        else if( value instanceof java.sql.Timestamp )
        {
            stream.write( 10 );
            stream.writeLong( ( (Timestamp)value ).getTime() );
        }
        else if( value instanceof java.util.Date )
        {
            stream.write( 11 );
            stream.writeLong( ( (java.util.Date)value ).getTime() );
        }
        else if( value instanceof byte[] )
        {
            stream.write( 12 );
            byte[] data = (byte[])value;
            // The length prefix lets the reader size the array before readFully.
            stream.writeInt( data.length );
            stream.write( data );
        }
        else if( value instanceof BigDecimal )
        {
            stream.write( 14 );
            BigDecimal dec = (BigDecimal)value;
            // Scale first, then the count and big-endian two's-complement bytes of the unscaled
            // value, which new BigInteger(byte[]) rebuilds.
            stream.writeInt( dec.scale() );
            byte[] unscal = dec.unscaledValue().toByteArray();
            stream.writeInt( unscal.length );
            stream.write( unscal );
        }
        else if( FormulaNumber.isFormulaNumber( value ) )
        {
            // Tested before the generic Number branch so formula numbers keep their own tag.
            stream.write( 16 );
            stream.writeDouble( ( (FormulaNumber)value ).doubleValue() );
        }
        else if( value instanceof FormulaRange )
        {
            stream.write( 32 );
            // From then to, each with its own tag, matching the reader's two nested reads.
            writeValue( stream, ( (FormulaRange)value ).getFrom() );
            writeValue( stream, ( (FormulaRange)value ).getTo() );
        }
        else if( value instanceof Number )
        {
            // Any other Number, such as a BigInteger, is stored as a double under tag 3 and comes
            // back as a Double.
            stream.write( 3 );
            stream.writeDouble( ( (Number)value ).doubleValue() );
        }
        else
        {
            // can not handle type so write as string
            stream.write( 8 );
            // Unknown types fall back to their toString text under the string tag, so the reader
            // returns a String for them.
            stream.writeStringJava2( value.toString() );
            BaseUtils.error( "[WriteCoreFile] Unknown datatype: " + value.getClass() );
        }
    }

    /**
     * Writes the table body that readRawTable expects: field count, names via writeUTF, row count,
     * column count, then each row's values. The encoded data collects in a MemoryStream that is
     * flushed to out every 1000 rows and once at the end.
     */
    private void writeRows( AbstractReportEngine<?> engine, OutputStream out ) throws Exception
    {
        MemoryStream tableStream = new MemoryStream();

        List<Field> promptFields = engine.getPromptFields();
        RowSource rowSource = engine.getDataEngine().getRowSource();
        FieldList databaseFields = rowSource.getDatabaseFields();
        List<Field> fields = new ArrayList<>();
        for( int i = 0; i < promptFields.size(); i++ )
        {
            Field field = promptFields.get( i );
            // Only SQL fields and database fields known to the row source qualify; a null name is
            // replaced by "null" on the field object itself.
            if( isFieldWritable( databaseFields, field, engine ) )
            {
                if( field.getName() == null )
                {
                    field.setName( "null" );
                }
                fields.add( field );
            }
        }
        int fieldsize = fields.size();
        tableStream.writeInt( fieldsize );
        for( int i = 0; i < fieldsize; i++ )
        {
            tableStream.writeUTF( fields.get( i ).getName() );
        }
        int rows = rowSource.getRowCount();
        tableStream.writeInt( rows );
        // The column count repeats the field count, so the reader expects fieldsize values per
        // row.
        tableStream.writeInt( fieldsize );
        List prompts = engine.getPromptFields();
        int psize = rowSource.getRowCount();
        for( int row = 0; row < psize; row++ )
        {
            rowSource.seekRow( row );
            int rowFieldCount = rowSource.getColumnCount();
            // Prompt index k is used as the row source column index, up to the smaller of the two
            // counts; only columns whose prompt field passed the filter are written, in prompt
            // order.
            for( int k = 0, cnt = Math.min( prompts.size(), rowFieldCount ); k < cnt; k++ )
            {
                if( fields.contains( prompts.get( k ) ) )
                {
                    writeValue( tableStream, rowSource.getObject( k ) );
                }
            }
            // dump the current data to the stream after every 1000 rows
            if( row % 1000 == 999 )
            {
                // row % 1000 == 999 flushes after rows 999, 1999 and so on, that is, after each
                // full thousand; reset empties the buffer for the next batch.
                tableStream.writeTo( out );
                tableStream.reset();
            }
        }
        // Writes whatever remains after the last full thousand, which for fewer than 1000 rows
        // includes the whole header.
        tableStream.writeTo( out );
    }

    /**
     * SQL fields are always written; a database field is written when the row source has no column
     * list or the list contains it; any other field type is skipped.
     */
    private static boolean isFieldWritable( FieldList columns, Field field, AbstractReportEngine engine )
    {
        if( field instanceof SQLField )
        {
            return true;
        }
        else if( field instanceof DatabaseField )
        {
            if( columns == null )
            {
                return true;
            }
            else
            {
                return columns.contains( (DatabaseField)field );
            }
        }
        return false;
    }

    /**
     * Removes all non String values, because the core files stores only String values for user properties.
     *
     * @param properties the properties to store
     * @throws IOException if the save failed
     */
    public void saveUserProperties( Properties properties ) throws IOException
    {
        // Works on a clone so the caller's properties keep all entries. getProperty returns null
        // for a non-String value, so such entries are dropped; each key must be a String, or the
        // cast throws ClassCastException.
        Properties cc = (Properties)properties.clone();
        Enumeration<?> en = cc.keys();
        while( en.hasMoreElements() )
        {
            Object key = en.nextElement();
            if( ! ( cc.getProperty( (String)key ) instanceof String ) )
            {
                cc.remove( key );
            }
        }
        writeProperties( "user.properties", cc );
    }

    /**
     * Store properties.
     *
     * @param fileName file name the properties holds in
     * @param properties properties to store
     * @throws IOException if file can not be written
     */
    public void writeProperties( String fileName, Properties properties ) throws IOException
    {
        // Writes CoreData/<fileName>, replacing an existing entry of that name, into the folder
        // created by writeTimeZoneEntry.
        try (FileSystem fs = openZipFileSystem())
        {
            try( OutputStream os = Files.newOutputStream( fs.getPath( "CoreData", fileName ) ) )
            {
                properties.store( os, "" );
            }
        }
        catch( IOException ex )
        {
            // The exception is logged at debug level and rethrown unchanged.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
            throw ex;
        }
    }

    /**
     * Check if an entry exists.
     *
     * @param entryName name of an entry
     * @return true if an entry exists
     */
    public boolean hasEntry( String entryName )
    {
        // Any IOException, including one while opening the archive, is reported as false, the same
        // as a missing entry.
        try( FileSystem fs = openZipFileSystem() )
        {
            return Files.exists( fs.getPath( "CoreData", entryName ) );
        }
        catch( IOException e )
        {
            return false;
        }
    }
}

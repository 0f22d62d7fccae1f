package com.inet.report.database.coredata;

import com.inet.lib.util.IOFunctions;
import com.inet.report.AbstractReportEngine;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseCore;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportServerSetup;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.parser.RFReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Data structures for the Core Data Source.
 */
public class CoreData
{

    /** The major file version. */
    public static final int VERSION = 2;

    /** The name of the path/directory used for all data in the file. */
    public static final String DATA_DIRECTORY = "CoreData";

    /** The zip entry to store the timezone. */
    public static final String TIMEZONE_ENTRY = "timezone";

    /** The zip entry path to store the parent data. */
    public static final String MAIN_ENTRY = "maindata";

    /** The zip entry path prefix to store the data of a subreport. */
    public static final String SUB_ENTRY_PREFIX = "subdata_";

    /** The zip entry path suffix to store the properties of a data source. */
    public static final String PROPERTIES_SUFFIX = ".properties";

    /** The Property key to store if the join was executed in the database by using an order by statement. */
    public static final String SORT_EXECUTED_PROP = "sortExecutedOnDB";

    /**
     * Entry with the user properties of the report.
     */
    public static final String USER_PROPERTIES = "user.properties";

    /**
     * The data source type name.
     */
    public static final String CORE_DATASOURCE = "Core";

    /** Data type is unknown. */
    public static final int TYPE_NULL = 0;

    public static final int TYPE_BOOL = 1;

    public static final int TYPE_FLOAT = 2;

    public static final int TYPE_DOUBLE = 3;

    public static final int TYPE_BYTE = 4;

    public static final int TYPE_SHORT = 5;

    public static final int TYPE_INT = 6;

    public static final int TYPE_LONG = 7;

    public static final int TYPE_STRING = 8;

    public static final int TYPE_TIME = 9;

    public static final int TYPE_TIMESTAMP = 10;

    public static final int TYPE_DATE = 11;

    public static final int TYPE_BYTE_ARRAY = 12;

    public static final int TYPE_BIGDECIMAL = 14;

    public static final int TYPE_CURRENCY = 16;

    public static final int TYPE_RANGE = 32;

    /**
     * Helper Class to keep the insertion order of the properties
     */
    public static class OrderedProperties extends Properties {

        private Map<Object, Object> entries = new LinkedHashMap<Object, Object>();

        @Override
        public synchronized Object put( Object key, Object value )
        {
            return entries.put( key, value );
        }

        @Override
        public synchronized boolean contains( Object value )
        {
            return entries.containsValue( value );
        }

        @Override
        public boolean containsValue( Object value )
        {
            return entries.containsValue( value );
        }

        @Override
        public synchronized Enumeration<Object> elements()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet()
        {
            return entries.entrySet();
        }

        @Override
        public synchronized void clear()
        {
            entries.clear();
        }

        @Override
        public synchronized boolean containsKey( Object key )
        {
            return entries.containsKey( key );
        }

    }

    /**
     * Computes the file key for the given engine state depending on the report id and user prompts.
     * 
     * @param renderer not null
     * @return the file key in a zip file
     */
    public static final String getCoreFileKey( AbstractReportEngine<?> renderer )
    {
        int reportID = renderer.getEngine().getReportID();
        if( reportID == 0 )
        {
            return MAIN_ENTRY;
        }
        return SUB_ENTRY_PREFIX + reportID + "_" + Long.toHexString( computePromptHash( renderer ) );
    }

    /**
     * Encodes a floating point number in a special format to match nearly equal numbers.
     * The number is rounded to a precision which is computed from the absolute value of the number
     * to opt-out rounding errors caused by lesser precision of the floating point type.
     * 
     * @param v the value to encode
     * @param digi the count of significant digits
     * @return the encoded long value
     */
    public static long toNormalizedLong( double v, int digi )
    {
        double log10 = Math.log10( Math.abs( v ) );
        if( !( log10 == Double.NEGATIVE_INFINITY || log10 < -300 ) )
        {
            long e = (int)Math.ceil( log10 ) - digi;
            long l = e << 32 | 0xffffffffL & Math.round( v / Math.exp( Math.log( 10 ) * e ) );
            return l;
        }
        return 1L << 32;

    }

    private static long computePromptHash( AbstractReportEngine<?> reportEngine )
    {
        long hash = 0;
        final long mag = 2777L;
        PromptField[] p = SummaryFieldUtils.getPromptFields( reportEngine );
        for( int i = 0; i < p.length; i++ )
        {
            PromptField promptField = p[i];
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[CCcore] Prompt[" + i + "]=" + promptField.getValue() );
            }
            Object value = promptField.getValue();
            if( value instanceof Number )
            {
                hash = hash * mag + toNormalizedLong( ( (Number)value ).doubleValue(), 8 );
            }
            else if( value instanceof String )
            {
                String str = (String)value;
                for( int j = 0; j < str.length(); j++ )
                {
                    hash = hash * mag + str.charAt( j );
                }
            }
            else if( value instanceof Object[] )
            {
                Object[] arr = (Object[])value;
                for( int j = 0; j < arr.length; j++ )
                {
                    if( arr[j] != null )
                    {
                        hash = hash * mag + arr[j].hashCode();
                    }
                }
            }
            else if( value instanceof Date )
            {
                hash = hash * mag + value.toString().hashCode();
            }
            else if( value != null )
            {
                hash = hash * mag + value.hashCode();
            }
        }
        return hash;
    }

    /**
     * Checks if the given zip file contains at least one entry indicating a CoreData file.
     * 
     * @param file the zip file to check
     * @return <code>true</code> if it is a frozen report
     */
    public static boolean isCoreDataFile( File file )
    {
        try(ZipFile zipFile = new ZipFile( file ))
        {
            for( Enumeration<? extends ZipEntry> entries = zipFile.entries();
                  entries.hasMoreElements(); )
            {
                ZipEntry e = entries.nextElement();
                if( e.getName().startsWith( DATA_DIRECTORY ) )
                {
                    return true;
                }
            }
        }
        catch( IOException e )
        {
            return false;
        }
        return false;
    }

    /**
     * Checks if the engine is a CoreData engine.
     * 
     * @param engine not null
     * @return true if the engine is based on a CoreData file and so on a CoreDataEngine
     */
    public static boolean isCoreDataEngine( Engine engine )
    {
        Properties userProperties = engine.getUserProperties();
        return userProperties != null && userProperties.containsKey( "coreDataSourceFile" );
    }

    /**
     * Called when a new core data engine was created. The properties and data sources are configured.
     * 
     * @param engine the engine that was loaded from the file
     * @param rreader the reader that reads the engine
     * @param fileURL url to the table data file
     */
    public static void onLoadingReportWithCoreData( Engine engine, RFReader rreader, URL fileURL )
    {
        byte[] buffer;
        buffer = rreader.getEntryBuffer( CoreData.DATA_DIRECTORY + "/" + CoreData.USER_PROPERTIES );
        if( buffer != null )
        {
            try
            {
                Properties properties = new Properties();
                properties.load( new ByteArrayInputStream( buffer ) );
                String subreport_ondemand = properties.getProperty( "subreport_ondemand" );
                if( subreport_ondemand != null )
                {
                    Properties props1 = new Properties();
                    ReportServerSetup.parseQueryString( subreport_ondemand, props1, false );
                    props1.remove( "subreport" );
                    properties.putAll( props1 );
                    properties.remove( "subreport_ondemand" );
                    engine.getArea( 1 ).setSuppress( true );
                    engine.getArea( 4 ).setSuppress( true );
                }
                ReportServerSetup.applyReportProperties( null, engine, properties, null, null, true );
                DataSourceConfiguration dsd = new DataSourceConfiguration( CORE_DATASOURCE );
                dsd.setDatabaseClassname( DatabaseCore.class.getName() );
                int dqty = engine.getDatabaseTables().getDatasourceCount();
                for( int i = 0; i < dqty; i++ )
                {
                    engine.getDatabaseTables().getDatasource( i ).setDataSourceConfiguration( dsd );
                }
                int sserqty = engine.getSubReportCount();
                for( int i = 0; i < sserqty; i++ )
                {
                    DatabaseTables serDT = engine.getSubReport( i ).getDatabaseTables();
                    for( int j = 0; j < serDT.getDatasourceCount(); j++ )
                    {
                        serDT.getDatasource( j ).setDataSourceConfiguration( dsd );
                    }
                }
            }
            catch( IOException | ReportException e )
            {
                BaseUtils.warning( e );
            }
        }
        try
        {
            Properties userProperties = engine.getUserProperties();
            if( userProperties == null )
            {
                engine.setUserProperties( userProperties = new Properties() );
            }
            userProperties.setProperty( "coreDataSourceFile", fileURL.toString() );
        }
        catch( ReportException ex )
        {
            BaseUtils.warning( ex );
        }
    }

    /**
     * Copies the CoreData part from the current underlying file into the zip file of the given target.
     * 
     * @param engine the built engine
     * @param tempFile the temp file where the engine data was stored
     * @param targetFile the file to save the result
     */
    public static void onEngineSavedInDesigner( final Engine engine, final File tempFile, final File targetFile )
    {
        URI tmpURI = null;
        try
        {
            if( engine.getUserProperties() != null )
            {
                tmpURI = IOFunctions.getFileURL( engine.getUserProperties().getProperty( "coreDataSourceFile" ) ).toURI();
            }
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
        }
        if( tmpURI != null )
        {
            if( tempFile != null && tmpURI.equals( targetFile.toURI() ) )
            {
                tmpURI = tempFile.toURI();
            }
            final URI sourceURI = tmpURI;
            try( final FileSystem source = FileSystems.newFileSystem( Paths.get( sourceURI ), null );
                  final FileSystem targetFs = FileSystems.newFileSystem( targetFile.toPath(), null ) )
            {
                Files.walkFileTree( source.getPath( CoreData.DATA_DIRECTORY ), new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile( Path file, BasicFileAttributes attr )
                        throws IOException
                    {
                        return copyFile( file, attr );
                    }

                    @Override
                    public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attr )
                        throws IOException
                    {
                        return copyDirectory( dir, attr );
                    }

                    private FileVisitResult copyFile( Path file, BasicFileAttributes attr ) throws IOException
                    {
                        Files.copy( file, targetFs.getPath( file.toString() ) );
                        return FileVisitResult.CONTINUE;
                    }

                    private FileVisitResult copyDirectory( Path dir, BasicFileAttributes attr )
                        throws IOException
                    {
                        Files.copy( dir, targetFs.getPath( dir.toString() ) );
                        return FileVisitResult.CONTINUE;
                    }
                } );
            }
            catch( IOException | IllegalArgumentException e )
            {
                BaseUtils.warning( e );
            }
        }
    }

    /**
     * Normalizes a table name to a table name which can be used under zip file.
     * 
     * @param table the table name
     * @return valid file name characters only
     */
    public static String createTableFileName( String table )
    {
        return "table_" + table.replaceAll( "\\W+", "" ) + ".columns";
    }

}

package com.inet.report.database.coredata;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.InternalAPI;
import com.inet.report.PromptField;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.Utils;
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
 * Internal Tempfile info and functions
 */
public class CoreData
{

    /**
     * current version of the coredata format
     */
    public static final int VERSION = 2;


    /**
     * Start String of the Entry in the file
     */
    public static final String DATA_DIRECTORY = "CoreData";

    /**
     * Name of the entry that holds the time zone of the data
     */
    public static final String TIMEZONE_ENTRY = "timezone";

    /**
     * Start String of the Entry in the file
     */
    public static final String MAIN_ENTRY = "maindata";

    /**
     * Start String of the Entry in the file
     */
    public static final String SUB_ENTRY_PREFIX = "subdata_";

    /**
     * Property file suffix of a Coredata file
     */
    public static final String PROPERTIES_SUFFIX = ".properties";

    /**
     * Property key that tells whether the sort was executed on the database
     */
    public static final String SORT_EXECUTED_PROP = "sortExecutedOnDB";

    /**
     * Name of the entry with the user properties
     */
    public static final String USER_PROPERTIES = "user.properties";

    public static final String CORE_DATASOURCE = "Core";

    /**
     * Null value
     */
    public static final int TYPE_NULL = 0;

    /**
     * True or false value
     */
    public static final int TYPE_BOOL = 1;

    /**
     * 4 Byte floating point value IEEE 754
     */
    public static final int TYPE_FLOAT = 2;

    /**
     * 8 Byte floating point value IEEE 754
     */
    public static final int TYPE_DOUBLE = 3;

    /**
     * 1 Byte Signed Byte
     */
    public static final int TYPE_BYTE = 4;

    /**
     * 2 Byte Signed Byte
     */
    public static final int TYPE_SHORT = 5;

    /**
     * 4 Byte Signed Byte
     */
    public static final int TYPE_INT = 6;

    /**
     * 8 Byte Signed Byte
     */
    public static final int TYPE_LONG = 7;

    /**
     * VarLength unicode (UTF-16) string
     */
    public static final int TYPE_STRING = 8;

    /**
     * Time Type
     */
    public static final int TYPE_TIME = 9;

    /**
     * Timestamp Type
     */
    public static final int TYPE_TIMESTAMP = 10;

    /**
     * Date Type
     */
    public static final int TYPE_DATE = 11;

    /**
     * Byte array Type
     */
    public static final int TYPE_BYTE_ARRAY = 12;

    /**
     * BigDecimal value
     */
    public static final int TYPE_BIGDECIMAL = 14;

    /**
     * Currency value
     */
    public static final int TYPE_CURRENCY = 16;

    /**
     * Range value
     */
    public static final int TYPE_RANGE = 32;

    /*
     * digits of precision used when hashing numeric prompt values
     */
    private static final int NUMBER_HASH_PRECISION = 8;

    private static final String COREDATA_USER_PROP = "coreDataSourceFile";

    /**
     * Returns unique ID for the entry location in the Coredatafile
     *
     * @param rb The renderer
     * @return a String
     */
    public static final String getCoreFileKey( RendererBase<?> rb )
    {
        int reportID = rb.getEngine().getReportID();
        if( reportID == 0 )
        {
            return MAIN_ENTRY;
        }
        //else
        return SUB_ENTRY_PREFIX + reportID + "_" + Long.toHexString( computeHashCode( rb ) );
    }

    /**
     * Hex encode a double
     *
     * @param value the value
     * @param prec the precision in digits
     * @return value in a defined precision
     */
    public static long toNormalizedLong( double value, int prec )
    {
        double log = Math.log10( Math.abs( value ) );
        if( log == Double.NEGATIVE_INFINITY || log < -300.0 )
        {
            return 4294967296L;
        }
        int base = (int)Math.ceil( log );
        long exp = base - prec;
        return ( ( 0xffffffffL & Math.round( value / Math.exp( Math.log( 10 ) * exp ) ) ) ) | ( exp << 32 );
    }

    /**
     * Build a hash key of a rendererBase relate on there Parameter fields
     *
     * @param renderbase the renderer
     * @return The HashCode
     */
    private static long computeHashCode( RendererBase<?> renderbase )
    {
        long i = 0;
        PromptField[] values = InternalAPI.getPrompts( renderbase );
        for( int d = 0; d < values.length; d++ )
        {
            PromptField field = values[d];
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[CCcore] Prompt[" + d + "]=" + field.getValue() );
            }
            Object fieldval = field.getValue();
            if( fieldval instanceof Number )
            {
                double d2 = ( (Number)fieldval ).doubleValue();
                i = ( i * 2777 ) + toNormalizedLong( d2, NUMBER_HASH_PRECISION );
            }
            else if( fieldval instanceof String )
            {
                String s = (String)fieldval;
                for( int c = 0; c < s.length(); c++ )
                {
                    i = ( i * 2777 ) + s.charAt( c );
                }
            }
            else if( fieldval instanceof Object[] )
            {
                Object[] objects = (Object[])fieldval;
                for( int c = 0; c < objects.length; c++ )
                {
                    if( objects[c] != null )
                    {
                        i = ( i * 2777 ) + objects[c].hashCode();
                    }
                }
            }
            else if( fieldval instanceof Date )
            {
                i = ( i * 2777 ) + fieldval.toString().hashCode();
            }
            else if( fieldval != null )
            {
                i = ( i * 2777 ) + fieldval.hashCode();
            }
        }
        return i;
    }

    /**
     * Checck if a file contains CoreData Files
     *
     * @param engineFile the report FIle
     * @return true if the file is a CoreData container
     */
    public static boolean isCoreDataFile( File engineFile )
    {
        try( ZipFile zipfile = new ZipFile( engineFile ) )
        {
            Enumeration<? extends ZipEntry> en = zipfile.entries();
            while( en.hasMoreElements() )
            {
                ZipEntry entry = en.nextElement();
                if( entry.getName().startsWith( DATA_DIRECTORY ) )
                {
                    return true;
                }
            }
        }
        catch( IOException e )
        {
            //Nothing to do
        }
        return false;
    }

    /**
     * @param engine the report
     * @param reader the report reader
     * @param adaptedSourceFile the file to use
     */
    public static void onLoadingReportWithCoreData( Engine engine, RFReader reader, URL adaptedSourceFile )
    {
        // set the user parameter
        byte[] entryBuffer = reader.getEntryBuffer( DATA_DIRECTORY + "/" + USER_PROPERTIES );
        if( entryBuffer != null )
        {
            try
            {
                Properties properties = new Properties();
                properties.load( new ByteArrayInputStream( entryBuffer ) );

                // merge the parameters of an on-demand subreport into the properties
                String lazyParams = properties.getProperty( "subreport_ondemand" );
                if( lazyParams != null )
                {
                    Properties parameters = new Properties();
                    Utils.saveParams( lazyParams, parameters, false );
                    parameters.remove( "subreport" );
                    properties.putAll( parameters );

                    properties.remove( "subreport_ondemand" );

                    engine.getArea( 1 ).setSuppress( true );
                    engine.getArea( 4 ).setSuppress( true );
                }

                Utils.setEngineParams( null, engine, properties, null, null, true );

                // replace all datasources with the Core datasourceConfig
                DatabaseTables dbTables;
                dbTables = engine.getDatabaseTables();
                for( int i = 0; i < dbTables.getDatasourceCount(); i++ )
                {
                    dbTables.getDatasource( i ).setDataSourceConfigurationName( CORE_DATASOURCE );
                }

                // replace all datasources of the subreports of the core report with the Core datasourceConfig
                int subReportCount = engine.getSubReportCount();
                for( int i = 0; i < subReportCount; i++ )
                {
                    dbTables = engine.getSubReport( i ).getDatabaseTables();
                    for( int j = 0; j < dbTables.getDatasourceCount(); j++ )
                    {
                        dbTables.getDatasource( j ).setDataSourceConfigurationName( CORE_DATASOURCE );
                    }
                }
            }
            catch( IOException | ReportException ex )
            {
                BaseUtils.warning( ex );
            }
        }
        // remember the source file in the user properties of the engine
        try
        {
            Properties userProperties = engine.getUserProperties();
            if( userProperties == null )
            {
                userProperties = new Properties();
                engine.setUserProperties( userProperties );
            }

            userProperties.setProperty( COREDATA_USER_PROP, adaptedSourceFile.toString() );
        }
        catch( ReportException e )
        {
            BaseUtils.warning( e );
        }
    }

    /**
     * @param reportEngine the engine that is persisted
     * @param sourceFile the source file of the engine
     * @param targetFile the target file of the engine
     */
    public static void onEngineSavedInDesigner( Engine reportEngine, File sourceFile, File targetFile )
    {
        URI coreSourceURI = null;
        try
        {
            if( reportEngine.getUserProperties() != null )
            {
                String coreSourceFileName = reportEngine.getUserProperties().getProperty( COREDATA_USER_PROP );
                URL url = IOFunctions.getFileURL( coreSourceFileName );
                coreSourceURI = url.toURI();
            }
        }
        catch( Exception e )
        {
            BaseUtils.error( e );
        }
        if( coreSourceURI == null )
        {
            return;
        }
        // check sourcFile is the same as the target file and replace if necessary
        if( sourceFile != null && coreSourceURI.equals( targetFile.toURI() ) )
        {
            coreSourceURI = sourceFile.toURI();
        }

        try( FileSystem source = FileSystems.newFileSystem( Paths.get( coreSourceURI ), (ClassLoader)null );
        FileSystem target = FileSystems.newFileSystem( targetFile.toPath(), (ClassLoader)null ) )
        {
            Files.walkFileTree( source.getPath( DATA_DIRECTORY ), new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile( final Path file, final BasicFileAttributes attrs ) throws IOException
                {
                    return copy( file );
                }

                @Override
                public FileVisitResult preVisitDirectory( final Path dir, final BasicFileAttributes attrs )
                        throws IOException
                {
                    return copy( dir );
                }

                private FileVisitResult copy( final Path file ) throws IOException
                {
                    final Path targetPath = target.getPath( file.toString() );
                    Files.copy( file, targetPath );
                    return FileVisitResult.CONTINUE;
                }
            } );
        }
        catch( IOException | IllegalArgumentException ex )
        {
            BaseUtils.warning( ex );
        }

    }

    /**
     * Create the filename if the table needs to be stored.
     *
     * @param path table path name
     * @return the filename
     */
    public static String createTableFileName( String path )
    {
        return "table_" + path.replaceAll( "\\W+", "" ) + ".columns";
    }

    /**
     * A Properties class where the order of the properties are important.
     */
    public static class LinkedProperties extends Properties
    {
        private Map<Object, Object> linkedMap = new LinkedHashMap<>();

        @Override
        public synchronized Object put( Object key, Object value )
        {
            return linkedMap.put( key, value );
        }

        @Override
        public synchronized boolean contains( Object value )
        {
            return linkedMap.containsValue( value );
        }

        @Override
        public boolean containsValue( Object value )
        {
            return linkedMap.containsValue( value );
        }

        @Override
        public synchronized Enumeration<Object> elements()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<java.util.Map.Entry<Object, Object>> entrySet()
        {
            return linkedMap.entrySet();
        }

        @Override
        public synchronized void clear()
        {
            linkedMap.clear();
        }

        @Override
        public synchronized boolean containsKey( Object key )
        {
            return linkedMap.containsKey( key );
        }

    }
}

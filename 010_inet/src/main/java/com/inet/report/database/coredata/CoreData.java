package com.inet.report.database.coredata;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.EngineUtils;
import com.inet.report.PromptField;
import com.inet.report.PromptFieldUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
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
 * Data Source for the "CoreData" .rfl file format.
 */
public class CoreData {
    /**
     * The version of the core data file format.
     */
    public static final int VERSION = 2;

    /**
     * The Data Directory.
     */
    public static final String DATA_DIRECTORY = "CoreData";
    /**
     * The timezone entry.
     */
    public static final String TIMEZONE_ENTRY = "timezone";
    /**
     * The entry key of the main data file
     */
    public static final String MAIN_ENTRY = "maindata";
    /**
     * The prefix for all subdata files.
     */
    public static final String SUB_ENTRY_PREFIX = "subdata_";
    /**
     * The suffix of the properties file.
     */
    public static final String PROPERTIES_SUFFIX = ".properties";
    
    /**
     * Flag used to determine if report was performing the sorting in the database.
     * The values can be "true" or "false".
     */
    public static final String SORT_EXECUTED_PROP = "sortExecutedOnDB";

    /**
     * The user properties.
     */
    public static final String USER_PROPERTIES = "user.properties";

    /**
     * The Name of the DataSourceConfiguration that is needed to access this data.
     */
    public static final String CORE_DATASOURCE = "Core";

    /**
     * non standard table to write properties in order.
     */
    public static class OrderedProperties extends Properties {

        private Map<Object, Object> map = new LinkedHashMap<Object, Object>();

        public synchronized Object put( Object key, Object value ) {
            return map.put( key, value );
        }

        public synchronized boolean contains( Object value ) {
            return map.containsValue( value );
        }

        public boolean containsValue( Object value ) {
            return map.containsValue( value );
        }

        public synchronized Enumeration<Object> elements() {
            throw new UnsupportedOperationException();
        }

        public Set<Map.Entry<Object, Object>> entrySet() {
            return map.entrySet();
        }

        public synchronized void clear() {
            map.clear();
        }

        public synchronized boolean containsKey( Object key ) {
            return map.containsKey( key );
        }

    }

    /**
     * Type in data.
     */
    public final static int TYPE_NULL = 0;
    public final static int TYPE_BOOL = 1;
    public final static int TYPE_FLOAT = 2;
    public final static int TYPE_DOUBLE = 3;
    public final static int TYPE_BYTE = 4;
    public final static int TYPE_SHORT = 5;
    public final static int TYPE_INT = 6;
    public final static int TYPE_LONG = 7;
    public final static int TYPE_STRING = 8;
    public final static int TYPE_TIME = 9;
    public final static int TYPE_TIMESTAMP = 10;
    public final static int TYPE_DATE = 11;
    public final static int TYPE_BYTE_ARRAY = 12;
    public final static int TYPE_BIGDECIMAL = 14;
    public final static int TYPE_CURRENCY = 16;
    public final static int TYPE_RANGE = 0x20;

    /**
     * Return the base name of the given data file based on the aktual prompts.
     *
     * @param renderer the engine
     * @return the entry name.
     */
    public final static String getCoreFileKey( ReportRenderer<?> renderer ) {
        int reportID = renderer.getEngine().getReportID();
        if( reportID == 0 ) {
            return CoreData.MAIN_ENTRY;
        } else {
            long hash = computeParameterHash( renderer );
            StringBuilder builder = new StringBuilder();
            builder.append( CoreData.SUB_ENTRY_PREFIX );
            builder.append( reportID );
            builder.append( '_' );
            builder.append( Long.toHexString( hash ) );
            return builder.toString();
        }
    }

    /**
     * Convert a floating point number to a normalized integer format to allow exact comparison.
     * 
     * @param v the value to convert
     * @param precision the precision in decimal places that should be used
     * @return a long value that can be compared independent of rounding issues
     */
    public static long toNormalizedLong( double v, int precision ) {
        double log10 = Math.log10( Math.abs( v ) );
        if( log10 == Double.NEGATIVE_INFINITY || log10 < -300 ) {
            return 1L << 32;
        }
        long l = (int)Math.ceil( log10 ) - precision;
        return ( l << 32 ) | 0xFFFFFFFFL & Math.round( v / Math.exp( Math.log( 10 ) * l ) );
    }

    /**
     * Compute a hash value based on the prompt values. 
     *
     * @param renderer the engine
     * @return the hash value
     */
    private static long computeParameterHash( ReportRenderer<?> renderer ) {
        long h = 0;

        final long p = 2777; // prime number
        PromptField[] prompts = PromptFieldUtils.getPromptFields( renderer );

        for( int i = 0; i < prompts.length; i++ ) {
            PromptField param = prompts[i];
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[CCcore] Prompt[" + i + "]=" + param.getValue() );
            }
            Object value = param.getValue();
            if( value instanceof Number ) {
                h = p * h + toNormalizedLong( ( (Number)value ).doubleValue(), 8 );
            } else if( value instanceof String ) {
                String s = (String)value;
                for( int l = 0; l < s.length(); l++ ) {
                    h = p * h + s.charAt( l );
                }
            } else if( value instanceof Object[] ) {
                // multi value strings
                Object[] temp = (Object[])value;
                for( int l = 0; l < temp.length; l++ ) {
                    if( temp[l] != null ) {
                        h = p * h + temp[l].hashCode();
                    }
                }
            } else if( value instanceof Date ) {
                h = p * h + value.toString().hashCode();
            } else {
                if( value != null ) {
                    h = p * h + value.hashCode();
                }
            }
        }
        return h;
    }

    /**
     * @param file the file to test
     * @return true, if this file is a core data file
     */
    public static boolean isCoreDataFile( File file ) {
        try( ZipFile zipFile = new ZipFile( file ) ) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while( entries.hasMoreElements() ) {
                ZipEntry zipEntry = entries.nextElement();
                if( zipEntry.getName().startsWith( DATA_DIRECTORY ) ) {
                    return true;
                }
            }
        } catch( IOException e ) {
        }
        return false;
    }

    /**
     * Check if the report is a core data based report.
     * 
     * @param engine the engine from the report
     * @return true, if the report uses core data.
     */
    public static boolean isCoreDataEngine( Engine engine ) {
        Properties userProperties = engine.getUserProperties();
        return userProperties != null && userProperties.containsKey( "coreDataSourceFile" );
    }

    /**
     * Handle the right setup of the report for a CoreData report.
     * <p>Set datasource configuration for Core<br>
     * Add OnDemand information.
     * 
     * @param engine the engine from the report
     * @param rfreader the reader for the report
     * @param coreDataSourceFile the source file were the core data comes from
     */
    public static void onLoadingReportWithCoreData( Engine engine, RFReader rfreader, URL coreDataSourceFile ) {
        // load the user properties and add them the the engine
        byte[] entryBuffer = rfreader.getEntryBuffer( CoreData.DATA_DIRECTORY + "/" + CoreData.USER_PROPERTIES );
        if( entryBuffer != null ) {
            try {
                Properties userProperties = new Properties();
                userProperties.load( new ByteArrayInputStream( entryBuffer ) );
                String prop = userProperties.getProperty( "subreport_ondemand" );
                if( prop != null ) {
                    Properties subreportProperties = new Properties();
                    EngineUtils.parseProperties( prop, subreportProperties, false );
                    subreportProperties.remove( "subreport" );
                    userProperties.putAll( subreportProperties );
                    userProperties.remove( "subreport_ondemand" );
                    // turn off the reports dummy sections
                    engine.getArea( 1 ).setSuppress( true );
                    engine.getArea( 4 ).setSuppress( true );
                }
                EngineUtils.applyUserProperties( null, engine, userProperties, null, null, true );
                // set for fields data source configuration
                int datasourceCount = engine.getDatabaseTables().getDatasourceCount();
                for( int i = 0; i < datasourceCount; i++ ) {
                    engine.getDatabaseTables().getDatasource( i ).setDataSourceConfigurationName( CORE_DATASOURCE );
                }
                // set for subreport field data source configuration
                int subReportCount = engine.getSubReportCount();
                for( int i = 0; i < subReportCount; i++ ) {
                    DatabaseTables tables = engine.getSubReport( i ).getDatabaseTables();
                    for( int j = 0; j < tables.getDatasourceCount(); j++ ) {
                        tables.getDatasource( j ).setDataSourceConfigurationName( CORE_DATASOURCE );
                    }
                }
            } catch( IOException | ReportException e ) {
                BaseUtils.warning( e );
            }
        }
        try {
            Properties userProperties = engine.getUserProperties();
            if( userProperties == null ) {
                engine.setUserProperties( userProperties = new Properties() );
            }
            userProperties.setProperty( "coreDataSourceFile", coreDataSourceFile.toString() );
        } catch( ReportException e ) {
            BaseUtils.warning( e );
        }
    }

    /**
     * Method should be called from the designer to copy the core data into the saved report when the report was loaded from CoreData.
     * 
     * @param engine the engine of the report
     * @param coreDataSourceFileTmp the temporary core data file from which the report was loaded
     * @param coreDataSourceFileNew the new core data file where the report needs to be saved with the temporary report
     */
    public static void onEngineSavedInDesigner( Engine engine, File coreDataSourceFileTmp, File coreDataSourceFileNew ) {
        URI fromZip = null;
        try {
            if( engine.getUserProperties() != null ) {
                fromZip = IOFunctions.getFileURL( engine.getUserProperties().getProperty( "coreDataSourceFile" ) ).toURI();
            }
        } catch( Exception e ) {
            BaseUtils.error( e );
        }
        if( fromZip != null ) {
            if( coreDataSourceFileTmp != null && fromZip.equals( coreDataSourceFileNew.toURI() ) ) {
                // the core data source comes from a temporary rfl
                fromZip = coreDataSourceFileTmp.toURI();
            }
            try( FileSystem fromZipFs = FileSystems.newFileSystem( Paths.get( fromZip ), null ) ) {
                try( FileSystem fs = FileSystems.newFileSystem( coreDataSourceFileNew.toPath(), null ) ) {
                    Files.walkFileTree( fromZipFs.getPath( CoreData.DATA_DIRECTORY ), new SimpleFileVisitor<Path>() {

                        @Override
                        public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                            return copyPath( file );
                        }

                        @Override
                        public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
                            return copyPath( dir );
                        }

                        private FileVisitResult copyPath( Path src ) throws IOException {
                            Path dest = fs.getPath( src.toString() );
                            Files.copy( src, dest );
                            return FileVisitResult.CONTINUE;
                        }
                    } );
                }
            } catch( IOException | IllegalArgumentException e ) {
                BaseUtils.warning( e );
            }
        }
    }

    /**
     * Builds the file name of a table columns properties file.
     * 
     * @param table the table name
     * @return the file name of a table columns properties file
     */
    public static String createTableFileName( String table ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "table_" );
        sb.append( table.replaceAll( "\\W+", "" ) );
        sb.append( ".columns" );
        return sb.toString();
    }

}

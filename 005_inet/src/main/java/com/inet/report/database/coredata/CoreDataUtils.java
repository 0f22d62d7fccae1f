package com.inet.report.database.coredata;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseCore;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.PromptField;
import com.inet.report.PropertiesApplier;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;
import com.inet.report.ReportHelpers;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.parser.ReportArchive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CoreDataUtils
{

    /**
     * Properties that keeps the order in that the entries are inserted.
     */
    public static class OrderedProperties extends Properties
    {

        private Map<Object, Object> entries = new LinkedHashMap<Object, Object>();

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized Object put( Object key, Object value )
        {
            return entries.put( key, value );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized boolean contains( Object value )
        {
            return entries.containsValue( value );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean containsValue( Object value )
        {
            return entries.containsValue( value );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized Enumeration<Object> elements()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Set<Map.Entry<Object, Object>> entrySet()
        {
            return entries.entrySet();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized void clear()
        {
            entries.clear();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized boolean containsKey( Object key )
        {
            return entries.containsKey( key );
        }

    }

    /**
     * Returns the expected cache name for the given context.
     *
     * @param context the context.
     * @return the cache name.
     */
    public static final String getCacheName( ReportContext2<?> context )
    {
        int id = context.getEngine().getReportID();
        if( id == 0 )
        {
            return "maindata";
        }
        return "subdata_" + id + "_" + Long.toHexString( computeHash( context ) );
    }

    /**
     * Encodes a number into a long built from its decimal exponent and its rounded mantissa.
     *
     * @param value the number to encode
     * @param bits the number of decimal digits to keep
     * @return a hash representation
     */
    public static long encodeNumber( double value, int bits )
    {
        double logv = Math.log10( Math.abs( value ) );
        if( logv == Double.NEGATIVE_INFINITY || logv < -300 )// log10(0) == -Infinity and -300 for subNormals
        {
            return 0x100000000l; // not possible value
        }
        long exp = (int)Math.ceil( logv ) - bits;
        long shv = 0xFFFFFFFFl & Math.round( value / Math.exp( Math.log( 10.0 ) * exp ) );
        return (exp << 32) | shv;
    }

    private static long computeHash( ReportContext2<?> context )
    {
        long hash = 0;
        long prim = 2777;
        PromptField[] promptFields = ReportHelpers.getPromptFields( context );
        for( int i = 0; i < promptFields.length; i++ )
        {
            PromptField obj = promptFields[i];
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[CCcore] Prompt[" + i + "]=" + obj.getValue() );
            }
            Object value = obj.getValue();
            if( value instanceof Number )
            {
                double v = ((Number)value).doubleValue();
                hash = hash * prim + encodeNumber( v, 8 );
            }
            else if( value instanceof String )
            {
                String s = (String)value;
                for( int j = 0; j < s.length(); j++ )
                {
                    hash = hash * prim + s.charAt( j );
                }
            }
            else if( value instanceof Object[] )
            {
                Object[] arr = (Object[])value;
                for( int j = 0; j < arr.length; j++ )
                {
                    if( arr[j] != null )
                    {
                        hash = hash * prim + arr[j].hashCode();
                    }
                }
            }
            else if( value instanceof Date )
            {
                hash = hash * prim + value.toString().hashCode();
            }
            else if( value != null )
            {
                hash = hash * prim + value.hashCode();
            }
        }
        return hash;
    }

    public static boolean isCoreDataFile( File file )
    {
        try (ZipFile coreDataFile = new ZipFile( file ))
        {
            // consider it as CoreDataFile if and only if it contains at least one entry with name "CoreData*"
            for( Enumeration<? extends ZipEntry> e = coreDataFile.entries(); e.hasMoreElements(); )
            {
                ZipEntry zipEntry = e.nextElement();
                String entryName = zipEntry.getName();
                if( entryName.startsWith( "CoreData" ) )
                {
                    return true;
                }
            }

            return false;
        }
        catch( IOException ex )
        {
            return false;
        }
    }

    /**
     * Merges the config of the archive into the current report. It adds or replaces the current values in the report
     * and sets the core data source file as user property.
     *
     * @param engine the engine for reporting.
     * @param archive the archive that holds the config for the report.
     * @param sourceURL the URL of the report.
     */
    public static void applyUserProperties( Engine engine, ReportArchive archive, URL sourceURL )
    {
        byte[] userPropData = archive.getEntry( "CoreData/user.properties" );
        if( userPropData != null )
        {
            try
            {
                Properties userProp = new Properties();
                userProp.load( new ByteArrayInputStream( userPropData ) );

                String onDemandProp = userProp.getProperty( "subreport_ondemand" );
                if( onDemandProp != null )
                {
                    Properties onDemand = new Properties();
                    PropertiesApplier.parseProperties( onDemandProp, onDemand, false );
                    onDemand.remove( "subreport" );
                    userProp.putAll( onDemand );
                    userProp.remove( "subreport_ondemand" );
                    engine.getArea( 1 ).setSuppress( true );
                    engine.getArea( 4 ).setSuppress( true );
                }
                PropertiesApplier.applyProperties( null, engine, userProp, null, null, true );

                DataSourceConfiguration dsc = new DataSourceConfiguration( "Core" );
                dsc.setDatabaseClassname( DatabaseCore.class.getName() );

                int count = engine.getDatabaseTables().getDatasourceCount();
                for( int i = 0; i < count; i++ )
                {
                    engine.getDatabaseTables().getDatasource( i ).setDataSourceConfiguration( dsc );
                }
                int count2 = engine.getSubReportCount();
                for( int i = 0; i < count2; i++ )
                {
                    DatabaseTables dt = engine.getSubReport( i ).getDatabaseTables();
                    for( int j = 0; j < dt.getDatasourceCount(); j++ )
                    {
                        dt.getDatasource( j ).setDataSourceConfiguration( dsc );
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
            Properties props = engine.getUserProperties();
            if( props == null )
            {
                props = new Properties();
                engine.setUserProperties( props );
            }
            props.setProperty( "coreDataSourceFile", sourceURL.toString() );
        }
        catch( ReportException e )
        {
            BaseUtils.warning( e );
        }
    }

    /**
     * Returns the name of the column properties file of a given table.
     *
     * @param tablename name of the table
     * @return name of the column properties file
     */
    public static String getColumnsFileName( String tablename )
    {
        return "table_" + tablename.replaceAll( "\\W+", "" ) + ".columns";
    }

}

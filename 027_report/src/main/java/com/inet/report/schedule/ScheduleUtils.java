package com.inet.report.schedule;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.StaticStreamLogger;
import com.inet.report.License;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.list.StringList;
import com.inet.report.schedule.zip.ZipArchiveWriter;
import com.inet.report.schedule.zip.ZipFileEntry;
import com.inet.report.schedule.server.ScheduleErrorWriter;
import com.inet.report.serverutilities.Localizer;
import com.inet.report.serverutilities.ServerStringUtils;
import com.inet.report.svg.SvgExporter;
import com.inet.report.util.UpdateableClassLoader;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * Collection of static utilities used by the scheduler.
 */
public final class ScheduleUtils
{
    private static final Localizer resources = new Localizer( "com.inet.report.schedule.server.LanguageResources" ); //$NON-NLS-1$

    /**
     * Stays null until initLogger runs.
     */
    static StaticStreamLogger logger = null;

    /**
     * Read by initLogger; it is true only while getLogContent reopens the log.
     */
    static boolean appendLog = false;

    /**
     * @return the ressource manager.
     */
    public static Localizer getResources()
    {
        return resources;
    }

    /**
     * Returns the localized string to the given key.
     * 
     * @param key the key to the translation in the localizer file
     * @return the translated text
     */
    public static String translate( String key )
    {
        return resources.getString( key );
    }

    public static void addToClassPath( String source ) throws Exception
    {
        MalformedURLException e2 = null;
        URL url = null;
        try
        {
            // The source is tried as a URL first, then as a file path. If both fail, the
            // MalformedURLException from the file attempt is thrown.
            url = new URL( source );
        }
        catch( MalformedURLException e1 )
        {
            e2 = e1;
        }
        if( url == null )
        {
            try
            {
                url = new File( source ).toURL();
            }
            catch( MalformedURLException e1 )
            {
                e2 = e1;
            }
        }
        // neither a URL nor a file path
        if( url == null )
        {
            throw e2;
        }
        // add the URL to the class loader if it supports updates
        if( ReportViewerSupport.getClassLoader() instanceof UpdateableClassLoader )
        {
            ( ( UpdateableClassLoader )ReportViewerSupport.getClassLoader() ).addUrl( url );
        }
        else
        {
            throw new ScheduleException( translate( "scheduleutils.no_updateableClassLoader", source ), "SE0060" ); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    public static String translateFormat( String key, Object parameters[] )
    {
        String text = translate( key );
        try
        {
            // If formatting fails the unformatted text is returned, so a bad pattern or parameter
            // never throws here.
            text = MessageFormat.format( text, parameters );
        }
        catch( Exception ex )
        {
            // do nothing
        }
        return text;
    }

    /**
     * Returns the localized message to the given key with one parameter.
     */
    public static String translate( String key, String parameter1 )
    {
        return resources.getMessage( key, parameter1 );
    }

    public static String translate( String key, String parameter1, String parameter2 )
    {
        return resources.getMessage( key, parameter1, parameter2 );
    }

    public static String translate( String key, String parameter1, String parameter2, String parameter3 )
    {
        return resources.getMessage( key, parameter1, parameter2, parameter3 );
    }

    /**
     * @return the display name for the action
     */
    public static String getActionDisplayName( ScheduleAction action )
    {
        return getActionName( action.getClass().getName() );
    }

    /**
     * Returns an action display name for the specified class name. Find the display name that uses to represent the
     * action in the user interface for the given fully qualified class name.
     * 
     * @param className the fully qualified class name of an action (for example,
     *            <code>com.inet.report.schedule.FileAction</code> ).
     * @return the display name for the action
     */
    public static String getActionName( String className )
    {
        if( className == null )
        {
            return null;
        }

        // For the six built-in actions the bean display name is returned as is. Only other classes
        // fall back to the custom action definitions.
        if( className.equals( "com.inet.report.schedule.EmailAction" ) || //$NON-NLS-1$
            className.equals( "com.inet.report.schedule.FileAction" ) || //$NON-NLS-1$
            className.equals( "com.inet.report.schedule.PrintAction" ) || //$NON-NLS-1$
            className.equals( "com.inet.report.schedule.CacheAction" ) || //$NON-NLS-1$
            className.equals( "com.inet.report.schedule.ErrorAction" ) || //$NON-NLS-1$
            className.equals( "com.inet.report.schedule.FtpAction" ) ) //$NON-NLS-1$
        {
            return getBeanDisplayName( className );
        }

        String displayName = getBeanDisplayName( className );
        // Custom definitions are matched by exact class name; null is returned if none matches.
        if( displayName == null || displayName.trim().equals( "" ) ) //$NON-NLS-1$
        {
            Scheduler scheduler = Scheduler.getInstance();
            for( int i = 0; i < scheduler.getCustomActionCount(); i++ )
            {
                Scheduler.CustomActionDefinition definition = scheduler.getCustomAction( i );
                if( definition.getClassName().equals( className ) )
                {
                    return definition.getName();
                }
            }
            return null;
        }
        return displayName;
    }

    /**
     * Returns the class name of the action.
     * 
     * @param action the action
     * @return the class name for the action
     */
    public static String getActionClassName( ScheduleAction action )
    {
        return action.getClass().getName();
    }

    /**
     * Replaces each of \ / : * ? " < > | with '_', so "a/b:c" becomes "a_b_c". Because '/' is
     * replaced as well, the directory must be added only after sanitizing.
     */
    private static String sanitizeFileName( String fileName )
    {
        return fileName.replace( '\\', '_' ).replace( '/', '_' ).replace( ':', '_' ).replace( '*', '_' )
            .replace( '?', '_' ).replace( '\"', '_' ).replace( '<', '_' ).replace( '>', '_' ).replace( '|', '_' );
    }

    /** writes all pages of the rendered instance into one file */
    private static String writePagesToFile( String dir, ExecutedInstance instance, String artifactType )
        throws Exception
    {
        Cache cache = Cache.getCache();
        ReportCacheKey key = instance.getCacheKey();

        // dir is joined to the name without a separator, so it must end with one. The other
        // writers add "/" themselves.
        String fileName = dir + getOutputFileName( instance, true, artifactType );
        File f1 = new File( fileName );
        f1.getParentFile().mkdirs();
        if( isParanoidEnabled() )
        {
            logParanoid( translate( "paranoid.scheduleutils.start_file", fileName ) ); //$NON-NLS-1$
        }
        FileOutputStream output1 = new FileOutputStream( fileName );
        // Pages are numbered from 1 and concatenated in order into a single file.
        // getPageCountAndWait blocks until the count is known and is evaluated again on each pass.
        for( int i = 1; i <= cache.getPageCountAndWait( key ); i++ )
        {
            byte[] page = cache.getPageAndWait( key, i );
            output1.write( page );
        }
        output1.close();
        if( isParanoidEnabled() )
        {
            logParanoid( translate( "paranoid.scheduleutils.finished_file", fileName ) ); //$NON-NLS-1$
        }
        return fileName;
    }

    /** writes the SVG viewer file and one SVG file per page */
    private static StringList writeSvgFiles( String dir, ExecutedInstance instance, String artifactType )
        throws Exception
    {
        Cache cache = Cache.getCache();
        ReportCacheKey key = instance.getCacheKey();

        StringList fileList = new StringList();

        String reportScheduleName = instance.getExecutedReport().getReport().getScheduleName();
        if( artifactType != null )
        {
            reportScheduleName += "_" + sanitizeFileName( artifactType );
        }

        String suffix = ".svg";
        // Writes the viewer as "<name>.svg" next to a directory "<name>" holding one file per
        // page. Schedule "sales" with artifact "x" gives sales_x.svg plus sales_x/1.svg,
        // sales_x/2.svg and so on.
        String svgViewer = dir + ( dir.endsWith( "/" ) ? "" : "/" ) + reportScheduleName + suffix;
        File f1 = new File( svgViewer );
        f1.getParentFile().mkdirs();
        if( isParanoidEnabled() )
        {
            logParanoid( translate( "paranoid.scheduleutils.start_file", svgViewer ) ); //$NON-NLS-1$
        }
        FileOutputStream output1 = new FileOutputStream( svgViewer );
        byte[] svgViewerData = SvgExporter.readViewerHtml();
        output1.write( svgViewerData );
        output1.close();
        if( isParanoidEnabled() )
        {
            logParanoid( translate( "paranoid.scheduleutils.finished_file", svgViewer ) ); //$NON-NLS-1$
        }
        // The viewer file is always first in the returned list, followed by the pages in order.
        fileList.add( svgViewer );
        for( int i = 1; i <= cache.getPageCountAndWait( key ); i++ )
        {
            String fileName = dir + ( dir.endsWith( "/" ) ? "" : "/" ) + reportScheduleName + "/" + i + suffix;
            f1 = new File( fileName );
            f1.getParentFile().mkdirs();
            if( isParanoidEnabled() )
            {
                logParanoid( translate( "paranoid.scheduleutils.start_file", fileName ) ); //$NON-NLS-1$
            }
            output1 = new FileOutputStream( fileName );
            byte[] page = cache.getPageAndWait( key, i );
            output1.write( page );
            output1.close();
            if( isParanoidEnabled() )
            {
                logParanoid( translate( "paranoid.scheduleutils.finished_file", fileName ) ); //$NON-NLS-1$
            }
            fileList.add( fileName );
        }
        return fileList;
    }

    /** writes all entries of the cached report into the directory */
    private static StringList writeArchiveEntries( String dir, ExecutedInstance instance ) throws Exception
    {
        StringList fileList = new StringList();
        CachedFileReader reader = new CachedFileReader( instance.getCacheKey() );
        while( reader.hasMoreEntries() )
        {
            // Entry names can contain subpaths, hence the mkdirs on each parent directory.
            String fileName = dir + ( dir.endsWith( "/" ) ? "" : "/" ) + reader.getEntryName();
            File f1 = new File( fileName );
            f1.getParentFile().mkdirs();
            if( isParanoidEnabled() )
            {
                logParanoid( translate( "paranoid.scheduleutils.start_file", fileName ) ); //$NON-NLS-1$
            }
            FileOutputStream output1 = new FileOutputStream( fileName );
            byte[] page = reader.getEntryContent();
            output1.write( page );
            output1.close();
            if( isParanoidEnabled() )
            {
                logParanoid( translate( "paranoid.scheduleutils.finished_file", fileName ) ); //$NON-NLS-1$
            }
            fileList.add( fileName );
        }
        return fileList;
    }

    /**
     * Delete all files from the directory and the subdirectories.
     * 
     * @param directory the directory that post files will be removed from
     */
    static void deleteDirectory( String directory )
    {
        File dir = new File( directory );
        deleteRecursively( dir );
    }

    /**
     * Delete all files from the file directory and the subdirectories.
     * 
     * @param dir the file for a directory
     */
    private static void deleteRecursively( File dir )
    {
        // listFiles returns null for a non-directory or on an I/O error; then only the delete of
        // dir itself is tried.
        File[] files = dir.listFiles();
        if( files != null )
        {
            for( int i = 0; i < files.length; i++ )
            {
                // deleteOnExit is registered before each delete attempt, so entries that cannot be
                // removed now are tried again when the JVM exits. The directory passed in by the
                // first call is not registered.
                files[i].deleteOnExit();
                if( files[i].isDirectory() )
                {
                    deleteRecursively( files[i] );
                }
                else
                {
                    boolean deleted = files[i].delete();
                    if( !deleted && isDebugEnabled() )
                    {
                        logDebug( translateFormat( "scheduleutils.could_not_delete_file", new Object[] { files[i].getAbsolutePath() } ) ); //$NON-NLS-1$
                    }
                }
            }
        }

        // The directory is deleted last, after its children, because a non-empty directory cannot
        // be deleted.
        boolean deleted = dir.delete();
        if( !deleted && isDebugEnabled() )
        {
            logDebug( translateFormat( "scheduleutils.could_not_delete_file", new Object[] { dir.getAbsolutePath() } ) ); //$NON-NLS-1$
        }
    }

    /**
     * Create a zip file from a given directory.
     * 
     * @param directory the directory with files to zip.
     * @returns if true, a zip file with files has been created.
     */
    static boolean zipDirectory( String directory ) throws Exception
    {
        // The archive is always "reports.zip" in the working directory, replacing any earlier one.
        // The result is true only if at least one file was written; empty directories add no
        // entries.
        ZipArchiveWriter zip = new ZipArchiveWriter( new FileOutputStream( "reports.zip" ) ); //$NON-NLS-1$
        boolean filesAdded = addFilesToZip( new File( directory ), zip, "" ); //$NON-NLS-1$
        zip.close();
        return filesAdded;
    }

    /**
     * Load the file into the zip file.
     * 
     * @param dir the file directory to zip.
     * @param zip the zip writer
     * @param zipPath the path of file in the zip file.
     */
    private static boolean addFilesToZip( File dir, ZipArchiveWriter zip, String zipPath ) throws Exception
    {
        File[] files = dir.listFiles();
        if( files == null )
        {
            if( isDebugEnabled() )
            {
                logDebug( translate( "scheduleutils.no_files_in_directory_for_zip", dir.getAbsolutePath() ) ); //$NON-NLS-1$
            }
            return false;
        }
        boolean filesAdded = false;
        for( int i = 0; i < files.length; i++ )
        {
            /*
             For dir go recursively;
             */
            if( files[i].isDirectory() )
            {
                // Entry paths use "/" and are relative to the zipped directory, for example
                // "sub/a.pdf".
                boolean tempFilesAdded = addFilesToZip( files[i], zip, zipPath + files[i].getName() + "/" );
                if( tempFilesAdded )
                {
                    filesAdded = true;
                }
            }
            else
            {
                FileInputStream fi = new FileInputStream( files[i] );
                ZipFileEntry zipEntry = new ZipFileEntry( zipPath + files[i].getName() );
                zip.putNextEntry( zipEntry );
                // Files are copied in chunks of 16 KiB.
                byte data[] = new byte[16 * 1024];
                int byteCount;
                while( ( byteCount = fi.read( data ) ) != -1 )
                {
                    zip.write( data, 0, byteCount );
                }
                fi.close();
                zip.closeEntry();
                filesAdded = true;
            }

            files[i] = null;
        }
        return filesAdded;
    }

    /**
     * Gets all properties and their values defined for the specified action. This method uses the IntroSpector class
     * to get the list of properties for the specified object.
     * 
     * @param action the object for which you want to find the action properties.
     * @return a list of all names and values of the properties defined for this bean
     * @exception ScheduleException if an error occurs while creating this object.
     */
    public static Properties getActionProperties( ScheduleAction action ) throws ScheduleException
    {
        try
        {
            Properties properties = new Properties();
            if( action != null )
            {
                BeanInfo info = Introspector.getBeanInfo( action.getClass() );
                PropertyDescriptor[] propDescriptor = info.getPropertyDescriptors();
                for( int i = 0; i < propDescriptor.length; i++ )
                {
                    String name = propDescriptor[i].getName();
                    Method getterMethod = propDescriptor[i].getReadMethod();
                    Method setterMethod = propDescriptor[i].getWriteMethod();

                    // Only read-write properties are listed. Keys are lower-cased, and a null
                    // value becomes "" so the key still appears.
                    if( getterMethod != null && setterMethod != null )
                    {
                        Object value = getterMethod.invoke( action, null );
                        if( value != null )
                        {
                            String strValue = value.toString();
                            properties.setProperty( name.toLowerCase(), strValue );
                        }
                        else
                        {
                            properties.setProperty( name.toLowerCase(), new String() );
                        }
                    }
                }
            }
            return properties;
        }
        catch( Exception e )
        {
            throw new ScheduleException( translateFormat( "scheduleutils.bean.could_not_read_properties", //$NON-NLS-1$
                new Object[] { action.getClass().getName() } ), e, "SE0039" ); //$NON-NLS-1$
        }
    }

    /**
     * Returns the type of the property.
     * 
     * @param action the schedule action that contains the property.
     * @param name the name of the property.
     * @return the <code>Class</code> object for the property type
     * @exception ScheduleException if an error occurs while creating the <code>Class</code> object.
     */
    public static java.lang.Class getPropertyType2( ScheduleAction action, String name ) throws ScheduleException
    {
        PropertyDescriptor descriptor = getPropertyDescriptor( action, name );
        if( descriptor != null )
        {
            return descriptor.getPropertyType();
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets all properties and their values defined for the specified action, where the values are not null. This
     * method uses the IntroSpector class to get the list of properties for the specified object.
     * 
     * @param action the object for which you want to find the action properties.
     * @returns a list of all names and not null values of the properties defined for this action.
     * @exception ScheduleException if an error occurs while creating this <code>Properties</code>.
     */
    public static Properties getNonEmptyProperties( ScheduleAction action ) throws ScheduleException
    {
        try
        {
            Properties properties = new Properties();
            if( action != null )
            {
                BeanInfo info = Introspector.getBeanInfo( action.getClass() );
                PropertyDescriptor[] propDescriptor = info.getPropertyDescriptors();
                for( int i = 0; i < propDescriptor.length; i++ )
                {
                    String name = propDescriptor[i].getName();
                    Method getterMethod = propDescriptor[i].getReadMethod();
                    Method setterMethod = propDescriptor[i].getWriteMethod();

                    if( getterMethod != null && setterMethod != null )
                    {
                        Object value = getterMethod.invoke( action, null );
                        if( value != null )
                        {
                            String strValue = value.toString();
                            // Null and empty values are left out entirely, unlike in
                            // getActionProperties.
                            if( name != null && strValue.length() > 0 && name.length() > 0 )
                            {
                                properties.setProperty( name.toLowerCase(), strValue );
                            }
                        }
                    }
                }
            }
            return properties;
        }
        catch( Exception e )
        {
            throw new ScheduleException( translateFormat( "scheduleutils.bean.could_not_read_properties", //$NON-NLS-1$
                new Object[] { action.getClass().getName() } ), e, "SE0040" ); //$NON-NLS-1$
        }
    }

    /**
     * Gets the value of the specified action property in its typed value.
     * 
     * @param action the bean for which a property will be searched
     * @param name the name of the property
     * @return the value for the property
     * @exception ScheduleException if an error occurs while getting this <code>Properties</code>.
     */
    public static Object getPropertyValue( ScheduleAction action, String name ) throws ScheduleException
    {
        try
        {
            PropertyDescriptor descriptor = getPropertyDescriptor( action, name );
            if( descriptor == null )
            {
                return null;
            }
            // A write-only property yields null, just like an unknown one.
            Method getterMethod = descriptor.getReadMethod();
            if( getterMethod == null )
            {
                return null;
            }

            Object value = getterMethod.invoke( action, null );
            return value;
        }
        catch( Exception e )
        {
            throw new ScheduleException( translateFormat( "scheduleutils.bean.could_not_read_property", //$NON-NLS-1$
                new Object[] { name, action.getClass().getName() } ), e, "SE0037" ); //$NON-NLS-1$
        }
    }

    /**
     * Gets information about the specified action bean. This method uses Introspector class to get the bean's
     * information. It will work only for action that defines the BeanInfo class for it.
     * 
     * @param action the class name of the bean
     * @param name the name of the property
     * @param attribute the attibute name of the property
     * @return the value of the attribute
     */
    public static String getPropertyAttribute( String action, String name, String attribute ) throws ScheduleException
    {
        PropertyDescriptor descriptor = getPropertyDescriptor( action, name );
        if( descriptor != null )
        {
            // Attribute values must be Strings; any other type fails with ClassCastException.
            return ( String )descriptor.getValue( attribute );
        }
        else
        {
            return null;
        }
    }

    /**
     * Set a properties values directly to the bean.
     * 
     * @param action the bean to set the properties
     * @param properties the properties with the values for the bean
     * @exception ScheduleException if somethings goes wrong while setting the properties
     */
    public static void setActionProperties( ScheduleAction action, Properties properties ) throws ScheduleException
    {
        try
        {
            if( action != null && properties != null )
            {
                BeanInfo info = Introspector.getBeanInfo( action.getClass() );
                PropertyDescriptor[] propDescriptor = info.getPropertyDescriptors();
                Enumeration names = properties.keys();
                while( names.hasMoreElements() )
                {
                    String key = ( String )names.nextElement();
                    for( int i = 0; i < propDescriptor.length; i++ )
                    {
                        // Keys match property names case-insensitively, so the lower-cased keys
                        // from getActionProperties map back. The first matching descriptor wins,
                        // and a property without a setter is skipped.
                        if( key.equalsIgnoreCase( propDescriptor[i].getName() ) )
                        {
                            Method setterMethod = propDescriptor[i].getWriteMethod();
                            if( setterMethod != null )
                            {
                                Object value = PropertyValueConverter.createTypedValue( propDescriptor[i]
                                    .getPropertyType().getName(), properties.getProperty( key ) );
                                // A value the converter returns as null is not set, and the
                                // property keeps its current value.
                                if( value != null )
                                {
                                    Object[] args = new Object[1];
                                    args[0] = value;
                                    setterMethod.invoke( action, args );
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new ScheduleException( translateFormat( "scheduleutils.bean.could_not_write_properties", //$NON-NLS-1$
                new Object[] { action.getClass().getName() } ), e, "SE0041" ); //$NON-NLS-1$
        }
    }

    /**
     * Sets a new value for an action property. The <code>ScheduleException</code> is only thrown if the property could
     * not set. All others errors, like invalid property value will not be throw.
     * 
     * @param action schedule action where the property will be changed
     * @param propertyName a property name that will be changed
     * @param propertyValue a new value, that will be written to the property
     * @exception ScheduleException if an error occurs while getting these information.
     */
    public static void setPropertyValue( ScheduleAction action, String propertyName, String propertyValue )
        throws ScheduleException
    {
        if( action == null )
        {
            return;
        }
        try
        {
            // An unknown property name also ends in a ScheduleException with code SE0043, because
            // its null type leads to an exception inside this try.
            Object value = PropertyValueConverter.createTypedValue( getPropertyType2( action, propertyName ).getName(),
                propertyValue );
            setPropertyValue( action, propertyName, value );
        }
        catch( Exception e )
        {
            throw new ScheduleException(
                translateFormat(
                    "scheduleutils.bean.could_not_write_property", new Object[] { propertyName, action.getClass().getName() } ), //$NON-NLS-1$
                e, "SE0043" );//$NON-NLS-1$
        }
    }

    /**
     * Sets a new typed value for an action property. Nothing is done if the value is null or the property has no
     * setter.
     * 
     * @param action schedule action where the property will be changed
     * @param propertyName a property name that will be changed
     * @param typedpropertyValue a new value, that will be written to the property
     * @exception ScheduleException if the setter fails.
     */
    private static void setPropertyValue( ScheduleAction action, String propertyName, Object typedpropertyValue )
        throws ScheduleException
    {
        if( typedpropertyValue == null )
        {
            return;
        }
        PropertyDescriptor descriptor = getPropertyDescriptor( action, propertyName );
        if( descriptor != null )
        {
            Method setterMethod = descriptor.getWriteMethod();
            if( setterMethod != null )
            {
                try
                {
                    Object[] args = new Object[1];
                    args[0] = typedpropertyValue;
                    setterMethod.invoke( action, args );
                }
                catch( Exception e )
                {
                    throw new ScheduleException(
                        translateFormat(
                            "scheduleutils.bean.could_not_write_property", //$NON-NLS-1$
                            new Object[] { propertyName, action.getClass().getName() } ), e, "SE0042" ); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Returns display name for the specified property on the specified bean.
     * 
     * @param action a schedule action with properties
     * @param name the name of the property whose display name should be returned
     * @return the display name for the property
     * @exception ScheduleException if an error occurs while getting these information.
     */
    public static String getPropertyDisplayName( ScheduleAction action, String name ) throws ScheduleException
    {
        PropertyDescriptor descriptor = getPropertyDescriptor( action, name );
        if( descriptor != null )
        {
            return descriptor.getDisplayName();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns a short description of the given action property.
     * 
     * @param action the bean for which you want information about a property
     * @param name the name of the property
     * @return the property description
     * @exception ScheduleException if an error occurs while getting these information from the property informations.
     */
    public static String getPropertyDescription( ScheduleAction action, String name ) throws ScheduleException
    {
        PropertyDescriptor descriptor = getPropertyDescriptor( action, name );
        if( descriptor != null )
        {
            return descriptor.getShortDescription();
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets information about the specified action bean. This method uses Introspector class to get the bean's
     * information. It will work only for action that defines the BeanInfo class for it.
     * 
     * @param action the action bean
     * @param name the name of the property
     * @return information about the property (PropertyDescriptor object).
     */
    private static PropertyDescriptor getPropertyDescriptor( ScheduleAction action, String name )
        throws ScheduleException
    {
        return getPropertyDescriptor( action.getClass(), name );
    }

    /**
     * Gets information about the specified class.
     * 
     * @param className the class name of the bean
     * @param name the name of the property
     * @return information about the property (PropertyDescriptor object).
     */
    public static PropertyDescriptor getPropertyDescriptor( String className, String name ) throws ScheduleException
    {
        // The lookup creates an instance through createAction, so the class must load and have a
        // public no-argument constructor, and that constructor runs.
        return getPropertyDescriptor( createAction( className ), name );
    }

    /**
     * Gets information about the specified class.
     * 
     * @param actionClass the class of the bean
     * @param name the name of the property
     * @return information about the property (PropertyDescriptor object).
     */
    private static PropertyDescriptor getPropertyDescriptor( Class actionClass, String name ) throws ScheduleException
    {
        try
        {
            if( actionClass != null )
            {
                BeanInfo info = Introspector.getBeanInfo( actionClass );
                PropertyDescriptor[] propDescriptor = info.getPropertyDescriptors();
                for( int i = 0; i < propDescriptor.length; i++ )
                {
                    // Names match case-insensitively and the first match wins. A null class or no
                    // match yields null.
                    if( name.equalsIgnoreCase( propDescriptor[i].getName() ) )
                    {
                        return propDescriptor[i];
                    }
                }
            }
        }
        catch( IntrospectionException e )
        {
            throw new ScheduleException(
                translateFormat( "scheduleutils.bean.could_not_read_property", //$NON-NLS-1$
                    new Object[] { name, actionClass.getName() } ), e, "SE0038" ); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * create instances of <code>ReportAction</code> classes by their name.
     * 
     * @param className name of class to create
     * @return an ReportAction instance
     */
    public static ScheduleAction createAction( String className ) throws ScheduleException
    {
        ScheduleAction action = null;
        try
        {
            // Catching Throwable also covers linkage errors such as NoClassDefFoundError, not just
            // ClassNotFoundException.
            Class actionClass = ReportViewerSupport.loadClassByName( className );
            action = ( ScheduleAction )actionClass.newInstance();
        }
        catch( final Throwable e )
        {
            // specific messages for the built-in actions
            if( className.equalsIgnoreCase( "com.inet.report.schedule.EmailAction" ) ) //$NON-NLS-1$
            {
                // Email and Print actions get dedicated messages (SE0034, SE0035); every other
                // class gets SE0036.
                throw new ScheduleException( translate( "ERR_Action_Email_Jar_Missing" ), e, "SE0034" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if( className.equalsIgnoreCase( "com.inet.report.schedule.PrintAction" ) ) //$NON-NLS-1$
            {
                throw new ScheduleException( translate( "ERR_Action_Viewer_Missing" ), e, "SE0035" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            throw new ScheduleException(
                translateFormat( "scheduleutils.could_not_get_action_instance", //$NON-NLS-1$
                    new Object[] { className } ), e, "SE0036" ); //$NON-NLS-1$
        }
        return action;
    }

    /**
     * Return the file name for a report instance. The name is built from the schedule name and the values of the
     * dynamic properties.
     * 
     * @param instance the report instance
     * @param addSuffix whether the schedule name and the file extension are added
     * @param artifactType optional part that is added before the extension
     * @return the file name
     */
    private static String getOutputFileName( ExecutedInstance instance, boolean addSuffix, String artifactType )
    {
        ScheduleReport report = instance.getExecutedReport().getReport();
        String reportName = "";
        if( addSuffix )
        {
            reportName = report.getScheduleName();
        }
        Properties properties = instance.getDynamicProperties();
        String fmt = getExportFormat( instance );
        // An unset, "java" or "classic" format names the file as pdf.
        if( fmt == null || fmt.trim().length() == 0 || fmt.equals( "java" ) || fmt.equals( "classic" ) ) //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        {
            fmt = "pdf"; //$NON-NLS-1$
        }
        if( properties != null )
        {
            // Values of the dynamic properties are appended in the iteration order of the
            // Properties table, which is not the order in which they were put.
            Object[] values = properties.values().toArray();
            for( int counter = 0; counter < values.length; counter++ )
            {
                if( counter != values.length - 1 )
                {
                    reportName += "_"; //$NON-NLS-1$
                }
                reportName += values[counter];
            }
        }
        if( addSuffix )
        {
            // With an artifact type the whole name goes through sanitizeFileName; without one the
            // schedule name and property values are used as they are. For example, schedule
            // "sales", no dynamic properties, artifact "a/b" and format "data" give
            // "sales_a_b.csv".
            if( artifactType != null )
            {
                return sanitizeFileName( reportName + "_" + artifactType + "." + normalizeFormat( fmt ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                return reportName + "." + normalizeFormat( fmt );
            }
        }
        else
        {
            return reportName;
        }
    }

    /**
     * Converts the formats to standard extensions. For example, convert csv variants and data to csv. Formats that
     * are not in the list will not change the name.
     * 
     * @param format the export format
     * @return converted format to common extension
     */
    private static String normalizeFormat( String format )
    {
        if( format.equalsIgnoreCase( "pdf" ) ) //$NON-NLS-1$
        {
            return "pdf"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "ps" ) ) //$NON-NLS-1$
        {
            return "ps"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "ps2" ) ) //$NON-NLS-1$
        {
            return "ps2"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "ps3" ) ) //$NON-NLS-1$
        {
            return "ps3"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "rtf" ) ) //$NON-NLS-1$
        {
            return "rtf"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "xls" ) ) //$NON-NLS-1$
        {
            return "xls"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "xml" ) ) //$NON-NLS-1$
        {
            return "xml"; //$NON-NLS-1$
        }
        // "csv," and "csv;" are csv with the separator character, and "data" maps to csv too.
        // Formats not listed are returned unchanged.
        if( format.equalsIgnoreCase( "csv," ) ) //$NON-NLS-1$
        {
            return "csv"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "csv;" ) ) //$NON-NLS-1$
        {
            return "csv"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "data" ) ) //$NON-NLS-1$
        {
            return "csv"; //$NON-NLS-1$
        }
        if( format.equalsIgnoreCase( "svg" ) )
        {
            return "svg";
        }
        if( format.equalsIgnoreCase( "txt" ) )
        {
            return "txt";
        }
        return format;
    }

    /**
     * Returns the export format for a given executed instance. The format is chosen from the global properties of the
     * report or if exists from the dynamic properties.
     * 
     * @param instance the instance from which the export format should be returned
     * @return the export format for the current instance
     */
    private static String getExportFormat( ExecutedInstance instance )
    {
        ScheduleReport report = instance.getExecutedReport().getReport();
        // The report's export_fmt is the default, and an instance property with the same key
        // overrides it, even when empty. The result is lower-cased; an unset format yields "".
        String fmt = report.getProperties().getProperty( "export_fmt", "" ); //$NON-NLS-1$ //$NON-NLS-2$

        Properties properties = instance.getProperties();
        if( properties != null )
        {
            if( properties.containsKey( "export_fmt" ) ) //$NON-NLS-1$
            {
                fmt = properties.getProperty( "export_fmt" ); //$NON-NLS-1$
            }
        }
        return fmt.toLowerCase();
    }

    /**
     * Parses the string representation of a date. The method tries first to parse the date with the default format of
     * the current locale. If it is not possible a list of common formats is used to parse the date.
     * 
     * @param date the complete date string
     * @return the parsed date
     */
    public static final Date parseDate( final String date )
    {
        try
        {
            // The default locale's MEDIUM date and time style is tried first. The pattern list
            // below is only used when that fails.
            DateFormat sdf = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault() );
            try
            {
                return sdf.parse( date );
            }
            catch( ParseException e1 )
            {
                String[] dateFormats = new String[] {
                    "yyyy-MM-dd HH:mm:ss z", "M/d/yy h:mm a", "d. MMMM yyyy HH:mm:ss z", "dd.MM.yyyy", "MMM dd, yy h:mm a", "MMM dd, yy", "MMM. dd, yy h:mm a", "MMM. dd, yy h:mma", "MMM. dd, yy", "MMMM dd, yy",
                    "dd-MMM-yyyy HH:mm:ss", "dd MMM yyyy HH:mm", "dd-MMM-yyyy HH:mm", "dd-MM-yyyy HH:mm", "dd-MM-yyyy", "dd-MMM-yyyy", "MM-dd-yyyy hh:mm:ss a", "MM-dd-yyyy HH:mm", "MM-dd-yyyy", "yyyy-MM-dd",
                    "yyyy/M/dd HH:mm:ss", "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm", "MM/dd/yy hh:mm a", "MM/dd/yy", "MM-yy", "HH:mm:ss", "HH:mm", "h:mm:ss a",
                    "h:mm a", "hh:mm a", "E,MMM dd, yyyy", "d. MMMM yyyy", "yyyy.MM.dd", "yyyy/MM/dd", "yyyy/M/d", "dd MMM yy"
                    };
                // A failed parse leaves the index of pp at 0, so the same ParsePosition can be
                // handed to each pattern in turn.
                ParsePosition pp = new ParsePosition( 0 );
                Date d = null;
                for( int counter = 0; counter < dateFormats.length; counter++ )
                {
                    // Patterns are tried in list order and the first that parses wins. Parsing
                    // with a ParsePosition accepts a match on a prefix, so "dd.MM.yyyy" also takes
                    // a date followed by a time and drops the time. Longer patterns must stay
                    // before their shorter forms.
                    sdf = new SimpleDateFormat( dateFormats[counter] );
                    // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling
                    // over into the next year.
                    sdf.setLenient( false );
                    d = sdf.parse( date.trim(), pp );
                    if( d == null )
                    {
                        continue;
                    }
                    break;
                }
                if( d == null )
                {
                    // No pattern matched. The ArithmeticException is not caught below and reaches
                    // the caller; only IllegalArgumentException turns into a null return.
                    throw new ArithmeticException( translateFormat( "ERR_Task_date", new Object[] { date } ) ); //$NON-NLS-1$
                }
                return d;
            }
        }
        catch( IllegalArgumentException e2 )
        {
            return null;
        }
    }

    /**
     * The <i>getScheduler()</i> method returns a reference to the singleton instance of the <code>Scheduler</code>.
     * 
     * @return the scheduler reference with internal access
     */
    public static Scheduler getScheduler()
    {
        // Uses recreateInstance, not getInstance.
        return Scheduler.recreateInstance();
    }

    /**
     * Reinitialize Logging.
     */
    static void initLogger()
    {
        logger = StaticStreamLogger.getInstance( "SCHEDULER" );
        // Level 3 (info) is the default that remains when logging is disabled or setup fails
        // below.
        logger.setLogLevel( 3 );
        boolean isLogEnabled = false;
        try
        {
            // A log level and stream are only configured when the scheduler log is enabled and
            // License.isCluster() is true.
            isLogEnabled = Scheduler.isLogEnabled() && License.isCluster();
            if( !isLogEnabled )
            {
                return;
            }
            logger.setLogLevel( Scheduler.getLogLevel() );
            PrintStream out = null;
            String logFileName = Scheduler.getLogFile();
            // With no file name configured, output goes to the engine's log stream.
            if( logFileName == null || logFileName.length() == 0 )
            {
                logger.setLogStream( Engine.getLogStream() );
            }
            else
            {
                File logFile = new File( logFileName );
                logFile.getAbsoluteFile().getParentFile().mkdirs();
                // With appendLog false, each reinitialisation truncates the file. getLogContent
                // sets it to true for one call to keep the existing content.
                out = new PrintStream( new FileOutputStream( logFile.getAbsolutePath(), appendLog ) );
                logger.setLogStream( out );
            }
        }
        catch( Throwable t )
        {
            // do nothing
        }
    }

    /**
     * @return the content of scheduler logfile
     */
    public static String getLogContent()
    {
        String schedulerLogFileName = null;
        schedulerLogFileName = Scheduler.getLogFile();
        String engineLogFileName = ReportViewerSupport.configProperties.getProperty( "log.file" );
        // The logger must exist before readLogFile, whose error path calls isDebugEnabled.
        if( logger == null )
        {
            initLogger();
        }
        String returnValue = null;
        // The scheduler's own log file takes precedence over the engine's "log.file". With neither
        // set, a fixed message is returned.
        if( schedulerLogFileName != null && schedulerLogFileName.trim().length() != 0 )
        {
            returnValue = readLogFile( schedulerLogFileName );
        }
        else if( engineLogFileName != null && engineLogFileName.trim().length() != 0 )
        {
            returnValue = readLogFile( engineLogFileName );
        }
        else
        {
            returnValue = "no scheduler or engine log file specified";
        }

        // The file is read first and the logger reopened afterwards in append mode, so reopening
        // does not wipe what was just read. The flag is reset so later inits truncate again.
        appendLog = true;
        initLogger();
        appendLog = false;
        return returnValue;
    }

    /**
     * Reads the specified log file
     * 
     * @param logFileName file name of specified log file
     * @return the lines of the file, each followed by a &lt;br&gt;
     */
    private static final String readLogFile( String logFileName )
    {
        // Each line is followed by "<br>". On a read error the lines read so far are returned,
        // which may be "".
        StringBuffer message = new StringBuffer();
        try
        {
            String line;
            BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( logFileName ) ) );
            while( ( line = reader.readLine() ) != null )
            {
                message.append( line );
                message.append( "<br>" );
            }
            reader.close();
        }
        catch( Exception e )
        {
            if( isDebugEnabled() )
            {
                ScheduleUtils.logDebug( e );
            }
        }
        return message.toString();
    }

    /**
     * logs message to scheduler logfile. This message is logged if log level is at least INFO
     * 
     * @param msg - logged message to append
     */
    public static void logInfo( Object msg )
    {
        // Messages are silently dropped until initLogger has set the logger.
        if( logger != null )
        {
            logger.info( msg );
        }
    }

    /**
     * logs message to scheduler logfile. This message is logged if log level is at least ERROR
     * 
     * @param msg message to append
     */
    public static void logError( Object msg )
    {
        if( logger != null )
        {
            logger.error( msg );
        }
    }

    /**
     * logs message to scheduler logfile. This message is logged if log level is at least DEBUG
     * 
     * @param msg message to append
     */
    public static void logDebug( Object msg )
    {
        if( logger != null )
        {
            logger.debug( msg );
        }
    }

    /**
     * logs message to scheduler logfile. This message is logged if log level is at least WARNING
     * 
     * @param msg message to append
     */
    public static void logWarn( Object msg )
    {
        if( logger != null )
        {
            logger.warn( msg );
        }
    }

    /**
     * logs message to scheduler logfile. This message is logged if log level is at least PARANOID
     * 
     * @param msg message to append
     */
    public static void logParanoid( Object msg )
    {
        if( logger != null )
        {
            logger.paranoid( msg );
        }
    }

    /**
     * returns whether logging is enabled for debug
     * 
     * @return boolean - true if enabled
     */
    public static boolean isDebugEnabled()
    {
        // Levels used here are 1 error, 2 warning, 3 info, 4 debug and 5 paranoid; each level
        // enables itself and every lower one. The isXxxEnabled methods require initLogger to have
        // set the logger, unlike the logXxx methods, which check for null.
        if( logger.getLogLevel() >= 4 )
        {
            return true;
        }
        return false;
    }

    /**
     * returns whether logging is enabled for warnings
     * 
     * @return boolean - true if enabled
     */
    public static boolean isWarnEnabled()
    {
        if( logger.getLogLevel() >= 2 )
        {
            return true;
        }
        return false;
    }

    /**
     * returns whether logging is enabled for errors
     * 
     * @return boolean - true if enabled
     */
    public static boolean isErrorEnabled()
    {
        if( logger.getLogLevel() >= 1 )
        {
            return true;
        }
        return false;
    }

    /**
     * returns whether logging is enabled for info
     * 
     * @return boolean - true if enabled
     */
    public static boolean isInfoEnabled()
    {
        if( logger.getLogLevel() >= 3 )
        {
            return true;
        }
        return false;
    }

    /**
     * returns whether logging is enabled for paranoid format
     * 
     * @return boolean - true if enabled
     */
    public static boolean isParanoidEnabled()
    {
        if( logger.getLogLevel() >= 5 )
        {
            return true;
        }
        return false;
    }

    /**
     * escape special characters in a string for use in a html-document
     * 
     * @param original the string which need to be escaped
     * @return the escaped string
     */
    public static String escapeHtml( String original )
    {
        return ServerStringUtils.escapeHtml( original );
    }

    /**
     * html-escaped text to html not escaped text. Only numeric character references are decoded.
     * 
     * @param escapedString the string which need to be unescaped
     * @return the unescaped string
     */
    public static String unescapeHtml( String escapedString )
    {
        if( escapedString == null )
        {
            return null;
        }

        // Only numeric character references are decoded: "&#65;" and "&#x41;" both give 'A', while
        // "&amp;" or "&nbsp;" are copied unchanged.
        int length = escapedString.length(); // number of characters in input string
        StringBuffer buffer = new StringBuffer( length );

        // string analysis:
        // mark start position to check all positions from startPosition+1 up to endPostion-1
        // input string is analized at endPostion. Interesting results are in result and temp
        // HTML-obj      | startPostition        | endPostion
        // "&#x1A;"  ==> '&'                     ==> 'x'
        // "&#x1a;"  ==> '&'                     ==> 'x'
        // "&#160;"  ==> '&'                     ==> ' '
        // "&nbsp;"  ==> '&'                     ==> '&' ==> unknown obj!
        for( int startPosition = 0, endPostion = 0; endPostion < length; )
        {
            char result = escapedString.charAt( endPostion++ );
            if( result != '&' )
            {
                buffer.append( result );
            }
            else
            {
                // startPosition is the index just after '&'. Every failed branch resets endPostion
                // to it, so the '&' is appended as is and scanning resumes at the following
                // character.
                startPosition = endPostion;
                if( endPostion < length )
                {
                    char temp = escapedString.charAt( endPostion++ );
                    if( temp != '#' )
                    {
                        // not a numeric HTML obj --> no conversion
                        endPostion = startPosition;
                    }
                    else
                    {
                        if( endPostion < length )
                        {
                            temp = escapedString.charAt( endPostion++ );
                            if( ( temp == 'x' ) || ( temp == 'X' ) )
                            {
                                if( endPostion < length )
                                {
                                    temp = escapedString.charAt( endPostion++ );
                                    if( isHexDigitChar( temp ) )
                                    {
                                        do
                                        {
                                            // When the digits run to the end of the input, temp
                                            // keeps the last digit, so the ';' test below fails
                                            // and the text is kept literally.
                                            if( endPostion >= length )
                                            {
                                                // no pending hex character --> no conversion
                                                break;
                                            }
                                            // read next character until character isn't a hex character
                                        }
                                        while( isHexDigitChar( temp = escapedString.charAt( endPostion++ ) ) );
                                        if( temp == ';' )
                                        {
                                            // parse the hex number between "&#x" and the trailing ;
                                            String stringValue = escapedString.substring( startPosition + 2, endPostion - 1 );
                                            int intValue;
                                            try
                                            {
                                                intValue = Integer.parseInt( stringValue, 16 );
                                                // Values outside 0..65535 do not fit into one char
                                                // and are kept as literal text; "&#x1F600;" stays
                                                // unchanged.
                                                if( ( intValue >= 0 ) && ( intValue < 65536 ) )
                                                {
                                                    result = ( char )intValue;
                                                    // On success startPosition moves past the ';', and
                                                    // the decoded char rather than '&' is appended
                                                    // below.
                                                    startPosition = endPostion;
                                                }
                                                else
                                                {
                                                    endPostion = startPosition;
                                                }
                                            }
                                            catch( NumberFormatException e )
                                            {
                                                endPostion = startPosition;
                                            }
                                        }
                                        else
                                        {
                                            // no trailing ; --> no conversion
                                            endPostion = startPosition;
                                        }
                                    }
                                    else
                                    {
                                        // no hex value in HTML Obj --> no conversion
                                        endPostion = startPosition;
                                    }
                                }
                                else
                                {
                                    // end of string --> no conversion
                                    endPostion = startPosition;
                                }
                            }
                            else if( isDecimalDigit( temp ) )
                            {
                                do
                                {
                                    if( endPostion >= length )
                                    {
                                        // no pending decimal character --> no conversion
                                        break;
                                    }
                                    // read next character until character isn't a decimal character
                                }
                                while( isDecimalDigit( temp = escapedString.charAt( endPostion++ ) ) );
                                if( temp == ';' )
                                {
                                    // parse the decimal number between "&#" and the trailing ;
                                    String stringValue = escapedString.substring( startPosition + 1, endPostion - 1 );
                                    int intValue;
                                    try
                                    {
                                        // A digit run too long for an int throws
                                        // NumberFormatException and is kept as literal text as
                                        // well.
                                        intValue = Integer.parseInt( stringValue );
                                        if( ( intValue >= 0 ) && ( intValue < 65536 ) )
                                        {
                                            result = ( char )intValue;
                                            startPosition = endPostion;
                                        }
                                        else
                                        {
                                            endPostion = startPosition;
                                        }
                                    }
                                    catch( NumberFormatException e )
                                    {
                                        endPostion = startPosition;
                                    }
                                }
                                else
                                {
                                    // no trailing ; --> no conversion
                                    endPostion = startPosition;
                                }
                            }
                            else
                            {
                                // not a numeric obj --> no conversion
                                endPostion = startPosition;
                            }
                        }
                        else
                        {
                            // end of string after &# --> no conversion
                            endPostion = startPosition;
                        }
                    }
                }
                else
                {
                    // end of string after & --> no conversion
                    endPostion = startPosition;
                }
                // Appends either the decoded character or the original '&'.
                buffer.append( result );
            }
        }
        return buffer.toString();
    }

    /**
     * check whether c is a hex digit
     * 
     * @param c assumed hex character
     * @return true if c is a hex char (a-f | A-F | 0-9)
     */
    private static boolean isHexDigitChar( char c )
    {
        if( isHexLetter( c ) || isDecimalDigit( c ) )
        {
            return true;
        }
        return false;
    }

    /**
     * check whether c is a a hex digit (a-f|A-F)
     * 
     * @param c assumed hex character
     * @return true if c is a hex char (A-F | a-f)
     */
    private static boolean isHexLetter( char c )
    {
        if( ( ( c >= 97 ) && ( c <= 102 ) ) || ( ( c >= 65 ) && ( c <= 70 ) ) )
        {
            return true;
        }
        return false;
    }

    /**
     * check whether c is a numeric digit (0-9)
     * 
     * @param c assumed numeric digit
     * @return true if c is a numeric value between 0-9
     */
    private static boolean isDecimalDigit( char c )
    {
        if( ( c >= 48 ) && ( c <= 57 ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the passed in masterkey is valid or not.
     * 
     * @param masterKey the passed in key.
     * @return true if both keys are null or the key is equal to the decoded scheduler password.
     */
    public static boolean isValidKey( String masterKey )
    {
        String masterKeyEncrypted = Scheduler.getInstance().getPassword();
        // Both null counts as valid. A given key is compared with the decoded stored password.
        if( masterKey == null && masterKeyEncrypted == null )
        {
            return true;
        }
        if( masterKey != null )
        {
            return masterKey.equals( ReportViewerSupport.decodeValue( masterKeyEncrypted ) );
        }
        else
        {
            return ReportViewerSupport.decodeValue( masterKeyEncrypted ).equals( masterKey );
        }
    }

    /**
     * @return whether the scheduler is active.
     */
    public static boolean isSchedulerActive()
    {
        // The returned instance is discarded; the call is made only for its side effects before
        // the static flag is read.
        Scheduler.getInstance();
        return Scheduler.isActive();
    }

    /**
     * Clear the cache for this task.
     * 
     * @param executedTask the executed task
     */
    static void clearTaskCache( ExecutedTask executedTask )
    {
        // the cache is kept if the task has an action of type 4
        boolean taskNeedsNoSchedulerCache = true;
        // Any action of type 4 keeps the cached reports of the whole task, and then nothing is
        // cleared.
        for( int i = 0; i < executedTask.getTask().getActionCount(); i++ )
        {
            if( executedTask.getTask().getAction( i ).getType() == 4 )
            {
                taskNeedsNoSchedulerCache = false;
                break;
            }
        }
        if( !taskNeedsNoSchedulerCache )
        {
            return;
        }
        Cache cache = Cache.getCache();
        for( int index = 0; index < executedTask.getReportCount(); index++ )
        {
            ExecutedReport executedReport = executedTask.getReport( index );
            for( int i = 0; i < executedReport.getInstanceCount(); i++ )
            {
                Properties properties = executedReport.getInstance( i ).getProperties();
                try
                {
                    // The key is built from the instance properties, which must still be the ones
                    // the report was rendered with.
                    ReportCacheKey key = cache.createKey( properties );
                    if( cache.exists( key ) )
                    {
                        // Only cache types 1 and 2 support clearing the schedule flag. For other
                        // types the entry keeps its flag and a warning is logged.
                        if( cache.getType() == 1 || cache.getType() == 2 )
                        {
                            cache.setSchedule( key, false );
                        }
                        else
                        {
                            // there is no support for setting the scheduler flag
                            if( isWarnEnabled() )
                            {
                                logWarn( translateFormat(
                                    "scheduleutils.cache.can_not_handle_schedule_flag", new Object[] { ReportViewerSupport.cacheTypeName( cache.getType() ) } ) );
                            }
                        }
                    }
                }
                catch( ReportException ex )
                {
                    if( isWarnEnabled() )
                    {
                        logWarn( translate( "scheduleutils.cache.could_not_clear" ) + properties ); //$NON-NLS-1$
                        logWarn( ex );
                    }
                }
            }
        }
    }

    /**
     * Update the export format based on an action type.
     * 
     * @param properties the report properties they could be changed
     * @param actionType the type of action
     * @param instance the instance whose schedule name is used for html formats
     * @param suffix
     * @return <code>true</code> if the export format was set, otherwise <code>false</code>.
     */
    private static boolean adjustExportFormat( Properties properties, int actionType, ExecutedInstance instance,
        String suffix )
    {
        // The result is true only when export_fmt was written.
        boolean isFormatChanged = true;
        switch( actionType )
        {
            case 1 :
                // Action type 1: an unset, empty, "java" or "classic" format becomes "pdf".
                if( !properties.containsKey( "export_fmt" ) || properties.getProperty( "export_fmt" ) == null || properties.getProperty( "export_fmt" ).equals( "" ) || properties.getProperty( "export_fmt" ).equals( "java" ) || properties.getProperty( "export_fmt" ).equals( "classic" ) ) //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                {
                    properties.put( "export_fmt", "pdf" ); //$NON-NLS-1$ //$NON-NLS-2$
                    isFormatChanged = true;
                }
                else if( properties.getProperty( "export_fmt" ).toLowerCase().equalsIgnoreCase( "htm" ) )
                {
                    if( suffix == null )
                    {
                        // htm and html get the schedule name appended, plus "_" and the suffix
                        // when it is not null. For example, "html" with schedule "sales" and
                        // suffix "a" gives "htmlsales_a". renderAndStore still treats these as
                        // html because it tests startsWith("htm").
                        properties.put( "export_fmt", "htm" + instance.getExecutedReport().getReport().getScheduleName() );
                    } 
                    else
                    {
                        properties.put( "export_fmt", "htm" + instance.getExecutedReport().getReport().getScheduleName() + "_" +suffix );
                    }
                    isFormatChanged = true;
                }
                else if( properties.getProperty( "export_fmt" ).toLowerCase().equalsIgnoreCase( "html" ) )
                {
                    if( suffix == null ) 
                    {
                        properties.put( "export_fmt", "html" +  instance.getExecutedReport().getReport().getScheduleName() );
                    } 
                    else
                    {
                        properties.put( "export_fmt", "html" +  instance.getExecutedReport().getReport().getScheduleName() + "_" + suffix );
                    }
                    isFormatChanged = true;
                }
                else
                {
                    isFormatChanged = false;
                }
                break;
            // Action type 3: any non-empty format is replaced by "java", while an absent or empty
            // one is left alone.
            case 3 :
                // a set export format is replaced by java
                if( !properties.containsKey( "export_fmt" ) || properties.get( "export_fmt" ).equals( "" ) ) //$NON-NLS-1$//$NON-NLS-2$
                {
                    isFormatChanged = false;
                }
                else
                {
                    properties.put( "export_fmt", "java" ); //$NON-NLS-1$ //$NON-NLS-2$
                    isFormatChanged = true;
                }
                break;
            // Other action types never change the format.
            default :
                isFormatChanged = false;
                break;
        }
        return isFormatChanged;
    }

    /**
     * Renders the reports of the task. Processes all instances of the specified task that is ready to run.
     * 
     * @param executedTask the task to be rendered
     * @param actionType the type of the action the reports are rendered for
     * @param suffix the suffix for html export formats
     */
    private static void renderTaskReports( ExecutedTask executedTask, int actionType, String suffix )
    {
        for( int index = 0; index < executedTask.getReportCount(); index++ )
        {
            ExecutedReport executedReport = executedTask.getReport( index );
            for( int i = 0; i < executedReport.getInstanceCount(); i++ )
            {
                ExecutedInstance instance = executedReport.getInstance( i );
                try
                {
                    // Action type 4 renders each instance once per entry of
                    // ScheduleErrorWriter.exportFormats. An empty entry removes export_fmt, so the
                    // report's own format applies.
                    if( actionType == 4 )
                    {
                        // render the instance once for each registered export format
                        StringList list = ScheduleErrorWriter.exportFormats;
                        for( int it = 0; it < list.size(); it++ )
                        {
                            Properties properties = instance.getProperties();
                            updateProcessFlag( executedTask, properties );
                            if( list.get( it ).equals( "" ) )
                            {
                                properties.remove( "export_fmt" );
                            }
                            else
                            {
                                properties.put( "export_fmt", list.get( it ) );
                            }
                            renderReport( properties, false );
                        }
                    }
                    else
                    {
                        renderInstance( instance, actionType, suffix );
                    }
                }
                catch( ReportException exe )
                {
                    // A failed render marks the instance as in process, and renderAndStore then
                    // writes no files for it. The error is added to the task and the loop goes on
                    // with the next instance.
                    instance.setInProcess( true );
                    if( isWarnEnabled() )
                    {
                        logWarn( translate( "scheduleutils.could_not_render_report" ) + instance.getProperties() );
                        logWarn( exe );
                    }
                    executedTask.getTask().addExecutionError( null, exe.getMessage() );
                }
            }
        }
    }

    private static void updateProcessFlag( ExecutedTask executedTask, Properties properties )
    {
        // Nothing is changed unless registerProperties returns true.
        if( executedTask.registerProperties( properties ) )
        {
            // The old flag is removed before the key is built, so a leftover flag does not change
            // the key being checked. It is set again only when the report is not in the cache yet.
            properties.remove( "getscheduleinprocessreport" );
            Cache cache = Cache.getCache();
            try
            {
                if( !cache.exists( cache.createKey( properties ) ) )
                {
                    properties.put( "getscheduleinprocessreport", "true" ); // report is not in the cache yet
                }
            }
            catch( ReportException e1 )
            {
                // If the key cannot be built, the flag stays removed and the error is only logged
                // at debug level.
                if( isDebugEnabled() )
                {
                    logDebug( e1 );
                }
            }
        }
    }

    /**
     * Renders the reports of the task. Processes all instances of the specified task that is ready to run.
     * 
     * @param executedTask the task to be rendered
     * @param actionType the type of the action the reports are rendered for
     */
    static void renderTask( ExecutedTask executedTask, int actionType )
    {
        // Passes "" rather than null as suffix, so html formats get a trailing "_": "html" with
        // schedule "sales" becomes "htmlsales_".
        renderTaskReports( executedTask, actionType, "" );
    }

    /**
     * Renders the instance and stores the resulting cache key in it.
     * 
     * @param instance the instance to be rendered
     * @param actionType the type of the action the instance is rendered for
     * @param suffix the suffix for html export formats
     * @throws ReportException if the report could not be rendered
     */
    static void renderInstance( ExecutedInstance instance, int actionType, String suffix ) throws ReportException
    {
        Properties properties = instance.getProperties();
        // The export format is adjusted before updateProcessFlag and renderReport, because both
        // build the cache key from these properties.
        adjustExportFormat( properties, actionType, instance, suffix );
        updateProcessFlag( instance.getExecutedReport().getTask(), properties );
        instance.setCacheKey( renderReport( properties, true ) );
    }

    private static ReportCacheKey renderReport( Properties properties, boolean setInProcess ) throws ReportException
    {
        Cache cache = Cache.getCache();
        // Runs before any cache key is built from the properties, so the key and the paranoid
        // listing both see the result.
        ReportViewerSupport.resolveReportUrl( properties );
        if( isParanoidEnabled() )
        {
            ScheduleUtils.logParanoid( translate( "scheduleutils.render_report" ) ); //$NON-NLS-1$

            // Logging works on a clone, so removing "report" for the listing does not remove it
            // from the properties used to render.
            Properties copy = ( Properties )properties.clone();
            ScheduleUtils.logParanoid( "report:\t\t" + copy.getProperty( "report" ) );

            // Print also all extra properties
            copy.remove( "report" );
            Object keys[] = copy.keySet().toArray();
            for( int i = 0; i < keys.length; i++ )
            {
                ScheduleUtils.logParanoid( ( String )keys[i] + ":\t\t" + copy.get( keys[i] ) ); //$NON-NLS-1$
            }
        }
        // With a cluster cache, an entry under the create(false) key is deleted first, so this run
        // renders again instead of reusing it.
        if( Cache.isTypeClusterCache() )
        {
            ReportCacheKey key = cache.createKey( properties );
            key = key.create( false );
            cache.delete( key );
        }
        // Callers that pass false, the per-format renders for action type 4, always get the
        // in-process flag. renderInstance passes true and leaves the flag to updateProcessFlag.
        if( !setInProcess )
        {
            properties.put( "getscheduleinprocessreport", "true" );
        }
        ReportCacheKey key = cache.getKey( properties, Scheduler.getInstance().getPropertiesChecker(), null );

        // Polls every 100 ms while an entry exists but is not yet finished writing to the store. A
        // finished entry ends the wait at once, and no entry means no wait at all.
        while( cache.exists( key ) )
        {
            try
            {
                if( cache.isFinishWrittenToStore( key ) )
                {
                    break;
                }
            }
            catch( KeyNotFoundException ex )
            {
                // A KeyNotFoundException for the key itself is answered by checking its
                // create(false) variant, the same fallback used by the failed-report check below.
                if( cache.isFinishWrittenToStore( key.create( false ) ) )
                {
                    break;
                }
            }
            try
            {
                Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
                if( isDebugEnabled() )
                {
                    ScheduleUtils.logDebug( translate( "scheduleutils.cancel_render" ) ); //$NON-NLS-1$
                }
                // An interrupt during the wait cancels the render and returns null, so
                // renderInstance then stores a null cache key in the instance.
                return null;
            }
        }

        // The failed check runs twice. If the key is marked failed, or the check itself throws,
        // the catch below repeats the check on key.create(false). The throw inside this try is
        // caught by that same catch, so a first failure never leaves the method directly.
        try
        {
            if( cache.isFailedReport( key ) )
            {
                throw new ReportException( "failedReport", 2050 );
            }
        }
        catch( ReportException ex )
        {
            // From here on, the key that is returned is the create(false) variant. The method only
            // throws if that variant is also failed or cannot be checked.
            key = key.create( false );
            try
            {
                if( cache.isFailedReport( key ) )
                {
                    throw new ReportException( "failedReport", 2050 );
                }
            }
            catch( ReportException ex2 )
            {
                throw new ReportException( "failedReport", 2050 );
            }
        }
        return key;
    }

    /**
     * Returns the display name for an action type.
     * 
     * @param className the action type to be searched for
     * @return the display name for the action type
     */
    private static String getBeanDisplayName( String className )
    {
        try
        {
            Class clazz = ReportViewerSupport.loadClassByName( className );
            BeanInfo info = Introspector.getBeanInfo( clazz );
            BeanDescriptor dis = info.getBeanDescriptor();
            return dis.getDisplayName();
        }
        catch( NoClassDefFoundError noClass )
        {
            // NoClassDefFoundError means the class was found but something it needs is missing.
            // Built-in actions then get their localized names and any other class gets its class
            // name.
            if( className.equals( "com.inet.report.schedule.EmailAction" ) ) //$NON-NLS-1$
            {
                return translate( "emailactionbeaninfo.displayname" ); //$NON-NLS-1$
            }
            if( className.equals( "com.inet.report.schedule.PrintAction" ) ) //$NON-NLS-1$
            {
                return translate( "printactionbeaninfo.displayname" ); //$NON-NLS-1$
            }
            if( className.equals( "com.inet.report.schedule.FileAction" ) ) //$NON-NLS-1$
            {
                return translate( "fileactionbeaninfo.displayname" ); //$NON-NLS-1$
            }
            if( className.equals( "com.inet.report.schedule.CacheAction" ) ) //$NON-NLS-1$
            {
                return translate( "cacheactionbeaninfo.displayname" ); //$NON-NLS-1$
            }
            if( className.equals( "com.inet.report.schedule.ErrorAction" ) ) //$NON-NLS-1$
            {
                return translate( "erroractionbeaninfo.displayname" ); //$NON-NLS-1$
            }
            if( className.equals( "com.inet.report.schedule.FtpAction" ) ) //$NON-NLS-1$
            {
                return translate( "ftpactionbeaninfo.displayname" ); //$NON-NLS-1$
            }
            return className;
        }
        catch( Exception e )
        {
            // fall back to the class name
        }
        // Any other failure, including an unknown class, also falls back to the class name.
        return className;
    }

    /**
     * Gets information about the specified class.
     * 
     * @param action the bean to return information from using IntroSpector class. It will work only for action that
     *            defines the BeanInfo class for it.
     * @returns information on a description of the bean.
     */
    public static String getBeanDescription( ScheduleAction action )
    {
        try
        {
            BeanInfo info = Introspector.getBeanInfo( action.getClass() );
            BeanDescriptor decs = info.getBeanDescriptor();
            return decs.getShortDescription();
        }
        catch( IntrospectionException ie )
        {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Return whether the SAX parser is available to handle xml files.
     * 
     * @return true if the parser is available, otherwise false.
     */
    public static boolean isSaxAvailable()
    {
        try
        {
            // Presence is probed by loading a SAX class through the report class loader.
            ReportViewerSupport.loadClassByName( "org.xml.sax.SAXException" ); //$NON-NLS-1$
            return true; // module present
        }
        catch( ClassNotFoundException exc )
        {
            // class not available
        }
        return false;
    }

    /**
     * Set a new password for the scheduler.
     * 
     * @param password the new password
     * @throws ScheduleException
     */
    public static void setSchedulerKey( String password ) throws ScheduleException
    {
        Scheduler.getInstance().setPassword( password );
    }

    /**
     * @param trigger the execution
     * @param index the index
     * @return the field values for the index
     */
    public static int[] getExecutionRange( ScheduleExecution trigger, int index )
    {
        return trigger.getFieldValues( index );
    }

    /**
     * @param trigger the execution
     * @param index the index
     * @return the step size for the index
     */
    public static int getExecutionIndex( ScheduleExecution trigger, int index )
    {
        return trigger.getStepSize( index );
    }

    public static String[] getSchedulerNames( Scheduler scheduler )
    {
        return scheduler.getActionClassNames();
    }

    static StringList renderAndStore( ExecutedTask executedTask, String targetDir, String artifactType ) throws Exception
    {
        StringList outputFileList = new StringList();
        for( int index = 0; index < executedTask.getReportCount(); index++ )
        {
            ExecutedReport executedReport = executedTask.getReport( index );
            String reportSubDir = "";
            // A subdirectory named after the schedule is only used when the task has more than one
            // report. With one report, files go straight into targetDir, which must then end with
            // a separator for writePagesToFile.
            if( executedTask.getReportCount() > 1 ) {
                reportSubDir = executedReport.getReport().getScheduleName() + "/";
            }
            for( int i = 0; i < executedReport.getInstanceCount(); i++ )
            {
                ExecutedInstance instance = executedReport.getInstance( i );
                try {
                    // Always rendered as action type 1, so the format becomes pdf or the html form
                    // with the artifact type as suffix.
                    renderInstance( instance, 1, artifactType );
                }
                catch( ReportException exe )
                {
                    instance.setInProcess( true );
                    if( isWarnEnabled() )
                    {
                        logWarn( translate( "scheduleutils.could_not_render_report" ) + instance.getProperties() );
                        logWarn( exe );
                    }
                    executedTask.getTask().addExecutionError( null, exe.getMessage() );
                }
                // Instances whose render failed were marked in process above and produce no files.
                if( !instance.isInProcess() )
                {
                    String fmt = getExportFormat( instance );
                    // "htm" covers both htm and html, including the schedule-name forms set by
                    // adjustExportFormat. These are written entry by entry from the cached
                    // archive.
                    if( fmt.startsWith( "htm" ) ) {
                        outputFileList.add( writeArchiveEntries( targetDir + reportSubDir, instance ) );
                    }
                    else if( fmt.startsWith( "svg" ) ) {
                        outputFileList.add( writeSvgFiles( targetDir + reportSubDir, instance, artifactType ) );
                    }
                    else {
                        outputFileList.add( writePagesToFile( targetDir + reportSubDir, instance, artifactType ) );
                    }
                }
            }
        }
        return outputFileList;
    }
}

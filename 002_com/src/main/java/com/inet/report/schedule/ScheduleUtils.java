package com.inet.report.schedule;

import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.LicenseManager;
import com.inet.report.PromptRequestWarning;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheTypes;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.DefaulMessageProvider;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.logging.StaticStreamLogger;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionGroup;
import com.inet.report.permissions.PermissionHolder;
import com.inet.report.permissions.Permissions;
import com.inet.report.permissions.SystemPermissions;
import com.inet.report.schedule.zip.ZipEntry;
import com.inet.report.schedule.zip.ZipWriter;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.HtmlUtils;
import com.inet.report.util.MessageBundle;
import com.inet.report.util.UpdateableClassLoader;
import com.inet.viewer.ExportProgress;
import com.inet.viewer.RenderData;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility methods for the scheduler: access to action bean properties, export of rendered reports to files, logging and several other useful functions.
 */
public final class ScheduleUtils
{

    /**
     * Marker for prepearing not cached reports only.
     */
    public final static String SCHEDULE_IN_PROCESS = "getscheduleinprocessreport";

    /**
     * Patch nothing.
     */
    public static final int PATCH_NOTHING = 0;

    /**
     * Email from file.
     */
    public static final int PATCH_EMAIL_FILE = 1;

    /**
     * Print.
     */
    public static final int PATCH_PRINT = 3;

    /**
     * A list of all formats supported by the scheduler on application servers.
     */
    public static ArrayList<String> formate = new ArrayList<String>()
    {
        {
            add( "csv" );
            add( "data" );
            add( "htm" );
            add( "pdf" );
            add( "ps" );
            add( "ps2" );
            add( "ps3" );
            add( "rtf" );
            add( "txt" );
            add( "xls" );
            add( "svg" );
            add( "xml" );
            add( "java" );
            add( "jra" );
            add( "jar" );
            add( "bmp" );
            add( "gif" );
            add( "jpeg" );
            add( "jpg" );
            add( "png" );
        }
    };

    private static final MessageBundle languageBundle = new MessageBundle( "com.inet.report.schedule.server.LanguageResources" );

    private static final DefaulMessageProvider messageProvider = new DefaulMessageProvider( "com.inet.report.schedule.server.LanguageResources" );

    public static MessageBundle getLanguageBundle()
    {
        return languageBundle;
    }

    /**
     * Returns a message from the language bundle.
     *
     * @param key the message key.
     * @return the message or a placeholder containing the keyProvided if the key is invalid.
     */
    public static String getMsg( String key )
    {
        return languageBundle.getMsg( key );
    }

    /**
     * Returns a message from a provided language bundle if available otherwise the internal language bundle is used.
     * @param key the message key.
     * @param locale the locale.
     * @return the message or a placeholder containing the keyProvided if the key is invalid.
     */
    public static String getMsg(String key, Locale locale) {
        // A missing message is shown as "$key$", so an unknown key stays visible instead of being
        // empty.
        String message = messageProvider.getMessage(key, locale);
        if (message == null) {
            return "$"+key+"$";
        } else {
            return message;
        }
    }

    /**
     * Returns a message from the language bundle after a formatting step.
     *
     * @param key           the message key.
     * @param locale the locale.
     * @param parameter the message parameter.
     * @return the message or a placeholder containing the keyProvided if the key is invalid.
     */
    public static String getMsg( String key, Locale locale, Object... parameter )
    {
        String msg = getMsg( key, locale );
        try
        {
            // MessageFormat treats single quotes and braces specially. If formatting fails, the
            // unformatted message is returned.
            msg = MessageFormat.format( msg, parameter );
        }
        catch( Exception e )
        {
        }
        return msg;
    }

    /**
     * Returns a message from the language bundle after a formatting step.
     *
     * @param key           the message key.
     * @param parameter the message parameter.
     * @return the message or a placeholder containing the keyProvided if the key is invalid.
     */
    public static String getMsg( String key, Object... parameter )
    {
        String msg = getMsg( key );
        try
        {
            // If formatting fails, the unformatted message is returned unchanged.
            msg = MessageFormat.format( msg, parameter );
        }
        catch( Exception e )
        {
        }
        return msg;
    }

    /**
     * Adds a new path entry to the class path. Use to load a library that is located outside the application server from which the application server has no
     * access.This helps to use custom actions in applications that work without an application server. Only if the schedules picked the library up, the
     * action can be used.
     *
     * WARNING: Works only if the scheduler runs on the same JVM
     *
     * @param pathEntry the class path entry to add.
     * @throws MalformedURLException thrown if the path entry is invalid
     * @throws ScheduleException if no updateable class loader is available
     */
    public static void addClassPathEntry( String pathEntry ) throws ScheduleException, MalformedURLException
    {
        // The path is first tried as a URL. If that fails, it is tried as a file path.
        URL url = null;
        MalformedURLException origEx = null;
        try
        {
            url = new URL( pathEntry );
        }
        catch( MalformedURLException ex )
        {
            // store original ex
            origEx = ex;
        }
        if( url == null )
        {
            try
            {
                url = new File( pathEntry ).toURI().toURL();
            }
            catch( MalformedURLException e )
            {
                origEx = e;
            }
        }
        // An exception is thrown only when both attempts failed. The file conversion's exception
        // replaces the first one.
        if( url == null && origEx != null )
        {
            throw origEx;
        }

        // Entries can only be added through an UpdateableClassLoader. Any other loader causes
        // SE0060.
        if( !( BaseUtils.getUpdateableClassLoader() instanceof UpdateableClassLoader ) )
        {
            throw new ScheduleException( getMsg( "scheduleutils.no_updateableClassLoader", pathEntry ), "SE0060" );
        }
        ( (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader() ).addUrl( url );
    }

    /**
     * Returns the name of a schedule information action.
     *
     * @param action Information action to get the name from.
     * @return Returns the name of a schedule information action.
     */
    public static String getActionName( ScheduleAction action )
    {
        return getActionName( action.getClass().getName() );
    }

    /**
     * Returns the name for a class name of a schedule information action. If the class is not Email, File, Ftp or Print it returns the name provided with
     * the action.
     *
     * @param className Class name to get the name from.
     * @return Returns the name of a class name of a schedule information action. If the class is not Email, File, Ftp or Print it returns the name provided
     *         with the action.
     */
    public static String getActionName( String className )
    {
        if( className == null )
        {
            return null;
        }
        // For the built-in actions the bean display name is used directly. For others, an empty
        // display name falls back to the registered custom action name.
        if( className.equals( "com.inet.report.schedule.EmailAction" ) //
            || className.equals( "com.inet.report.schedule.FileAction" ) //
            || className.equals( "com.inet.report.schedule.PrintAction" ) //
            || className.equals( "com.inet.report.schedule.ErrorAction" ) //
            || className.equals( "com.inet.report.schedule.FtpAction" ) )
        {
            return getActionDisplayName( className );
        }
        else
        {
            String displayName = getActionDisplayName( className );
            if( displayName != null && !displayName.trim().equals( "" ) )
            {
                return displayName;
            }
            // The first custom action with an exactly matching class name wins. If there is none,
            // null is returned.
            Scheduler scheduler = Scheduler.getInstance();
            for( int i = 0; i < scheduler.getCustomActionCount(); i++ )
            {
                Scheduler.CustomActionDefinition def = scheduler.getCustomAction( i );
                if( def.getClassName().equals( className ) )
                {
                    return def.getName();
                }
            }
            return null;
        }
    }

    /**
     * Returns the class name for an information action object.
     *
     * @param action information action to get the class name for.
     * @return Returns the class name for an action object.
     */
    public static String getActionClassName( ScheduleAction action )
    {
        return action.getClass().getName();
    }

    /**
     * Creates a save file name for a given file name. Substitutes some characters like path separators.
     *
     * @param fileName name of the origin file.
     * @return save file name for the given name.
     */
    static String sanitizeFileName( String fileName )
    {
        // Each character that is reserved in common file systems is replaced by "_". For example,
        // "a/b:c" becomes "a_b_c".
        return fileName.replace( '\\', '_' ).replace( '/', '_' ).replace( ':', '_' ).replace( '*', '_' ).replace( '?', '_' ).replace( '"', '_' ).replace(
            '<', '_' ).replace( '>', '_' ).replace( '|', '_' );
    }

    /**
     * Writes all pages from the internal cache into a single file with the desired file format.
     *
     * @param tmpDir the folder to write the files into
     * @param instance Instance containing a cache key.
     * @param suffix file name suffix
     * @return name of the written file.
     * @throws Exception Thrown if an error occurs.
     */
    static String writeSingleFile( String tmpDir, ExecutedInstance instance, String suffix ) throws Exception
    {
        Cache cache = Cache.getCache();
        ReportCacheKey cacheKey = instance.getCacheKey();
        String fileName = tmpDir + buildFileName( instance, true, suffix );
        // The parent folders are created first because buildFileName may include a report
        // subfolder.
        new File( fileName ).getParentFile().mkdirs();

        if( isParanoid() )
        {
            paranoid( getMsg( "paranoid.scheduleutils.start_file", fileName ) );
        }
        FileOutputStream tempOut = new FileOutputStream( fileName );
        // Pages are concatenated in order 1..n into one stream. Each getPageAndWait blocks until
        // that page exists in the cache.
        for( int i = 1; i <= cache.getPageCountAndWait( cacheKey ); i++ )
        {
            tempOut.write( cache.getPageAndWait( cacheKey, i ) );
        }
        tempOut.close();
        tempOut = null;
        if( isParanoid() )
        {
            paranoid( getMsg( "paranoid.scheduleutils.finished_file", fileName ) );
        }
        return fileName;
    }

    /**
     * Writes all pages from the internal cache into a separate byte buffer with a page index and desired file format.
     *
     * @param tmpDir directory to write the pages into.
     * @param instance Instance containing a cache key.
     * @param suffix file name suffix
     * @return a list of file pathes.
     * @throws Exception Thrown if an error occurs.
     */
    static ArrayList<String> writePageFiles( String tmpDir, ExecutedInstance instance, String suffix ) throws Exception
    {
        Cache cache = Cache.getCache();
        ReportCacheKey cacheKey = instance.getCacheKey();
        String fileName = tmpDir + buildFileName( instance, true, suffix );
        new File( fileName ).getParentFile().mkdirs();
        FileOutputStream tempOut = null;

        if( isParanoid() )
        {
            paranoid( getMsg( "paranoid.scheduleutils.start_file", fileName ) );
        }

        if( suffix == null )
        {
            suffix = "";
        }

        // The page count is read once, so a blocking wait happens only once before the loop.
        int pageCount = cache.getPageCountAndWait( cacheKey );
        ArrayList<String> files = new ArrayList<String>( pageCount );
        for( int i = 1; i <= pageCount; i++ )
        {
            // The first page keeps the plain name. Later pages get the page number, with "_" only
            // if a suffix is present. For example, with suffix "x" the names are "R_x.png",
            // "R_x_x_2.png", and so on. Without a suffix they are "R.png", "R_2.png".
            fileName = tmpDir + buildFileName( instance, true, suffix + ( i == 1 ? "" : suffix.isEmpty() ? "" + i : "_" + i ) );

            tempOut = new FileOutputStream( fileName );
            tempOut.write( cache.getPageAndWait( cacheKey, i ) );
            tempOut.close();

            files.add( fileName );
        }

        if( isParanoid() )
        {
            paranoid( getMsg( "paranoid.scheduleutils.finished_file", fileName ) );
        }
        return files;
    }

    /**
     * Writes the SVG viewer file and one SVG file per page into a sub folder.
     *
     * @param tmpDir directory to write the files into.
     * @param instance Instance containing a cache key.
     * @param suffix file name suffix
     * @return a list of file pathes.
     * @throws Exception Thrown if an error occurs.
     */
    private static ArrayList<String> writeSvgFiles( String tmpDir, ExecutedInstance instance, String suffix ) throws Exception
    {
        Cache cache = Cache.getCache();
        ReportCacheKey cacheKey = instance.getCacheKey();
        ArrayList<String> files = new ArrayList<String>();
        FileOutputStream tempOut = null;
        String fileName;

        String name = instance.getExecutedReport().getReport().getScheduleName();

        if( suffix != null )
        {
            name = name + "_" + sanitizeFileName( suffix );
        }

        // A "/" is inserted only when tmpDir does not already end with one, so "tmp" and "tmp/"
        // give the same path.
        fileName = tmpDir + ( tmpDir.endsWith( "/" ) ? "" : "/" ) + name + ".svg";
        new File( fileName ).getParentFile().mkdirs();

        if( isParanoid() )
        {
            paranoid( getMsg( "paranoid.scheduleutils.start_file", fileName ) );
        }
        tempOut = new FileOutputStream( fileName );
        // The viewer file comes first in the list, followed by one numbered SVG per page in a
        // folder named after the report.
        tempOut.write( SVGUtils.getSvgViewer() );
        tempOut.close();
        if( isParanoid() )
        {
            paranoid( getMsg( "paranoid.scheduleutils.finished_file", fileName ) );
        }
        tempOut = null;
        files.add( fileName );

        for( int i = 1; i <= cache.getPageCountAndWait( cacheKey ); i++ )
        {
            // Each page is written as "<name>/<page>.svg", starting at 1.
            fileName = tmpDir + ( tmpDir.endsWith( "/" ) ? "" : "/" ) + name + "/" + i + ".svg";
            new File( fileName ).getParentFile().mkdirs();

            if( isParanoid() )
            {
                paranoid( getMsg( "paranoid.scheduleutils.start_file", fileName ) );
            }
            tempOut = new FileOutputStream( fileName );

            tempOut.write( cache.getPageAndWait( cacheKey, i ) );
            tempOut.close();

            if( isParanoid() )
            {
                paranoid( getMsg( "paranoid.scheduleutils.finished_file", fileName ) );
            }
            tempOut = null;
            files.add( fileName );
        }

        return files;
    }

    /**
     * Will render a HTML report to the specified folder.
     *
     * @param tmpDir folder that will contain the HTML report.
     * @param instance execution instance.
     * @param suffix file name suffix
     * @return filepathes.
     */
    static ArrayList<String> exportHtmlFiles( String tmpDir, ExecutedInstance instance, String suffix ) throws Exception
    {
        String fileName = buildFileName( instance, false, suffix );

        Properties exportProperties = new Properties();
        exportProperties.put( "export_fmt", "htm" );
        exportProperties.put( "file", new File( tmpDir, fileName + ".html" ).getPath() );

        final ExecutedInstance finalInstance = instance;

        // export the cached report to HTML
        RenderData data = new CacheRenderData( exportProperties, null, null )
        {

            @Override
            protected ReportCacheKey getKey( Properties viewerRequestProperties )
            {
                return finalInstance.getCacheKey();
            }

            @Override
            public RenderData getCopy()
            {
                // The same object is returned instead of a copy, so the exporter keeps using this
                // instance's key.
                return this;
            }

        };

        // A one-element array lets the anonymous worker hand an error back to this method, because
        // locals captured by it must be final.
        final Throwable[] error = new Throwable[1];
        ExportProgress exportWorker = new ExportProgress( null, data, exportProperties )
        {

            @Override
            public void showError( Throwable ex )
            {
                error[0] = ex;
                BaseUtils.printStackTrace( ex );
                // Status 4 is set whenever an error is reported, along with keeping the error for
                // rethrow after run.
                setStatus( 4 );
            }
        };

        // run is called directly, so the export completes on this thread before its errors and
        // files are inspected.
        exportWorker.run();

        // A stored error is rethrown with its original type. Throwables that are neither Exception
        // nor Error are ignored.
        if( error[0] != null )
        {
            if( error[0] instanceof Exception )
            {
                throw (Exception)error[0];
            }
            else if( error[0] instanceof Error )
            {
                throw (Error)error[0];
            }
        }

        ArrayList<String> exportFiles = exportWorker.getFileNames();
        return exportFiles;
    }

    /**
     * Deletes a directory plus sub-directories and all files. Logs to debug if deletion of a file or the directory failed.
     *
     * @param path path to the directory.
     */
    static void deleteDirectoryByPath( String path )
    {
        deleteDirectory( new File( path ) );
    }

    /**
     * Deletes a directory plus sub-directories and all files. Logs to debug if deletion of a file or the directory failed.
     *
     * @param dir Directory to delete.
     */
    private static void deleteDirectory( File dir )
    {
        File[] files = dir.listFiles();
        if( files != null )
        {
            for( int i = 0; i < files.length; i++ )
            {
                // Each entry is also registered for deletion on exit, so files that cannot be
                // removed now may still go when the JVM ends.
                files[i].deleteOnExit();
                // deletes sub-directories
                if( files[i].isDirectory() )
                {
                    // Sub-directories are emptied recursively, and the recursive call then removes
                    // the directory itself.
                    deleteDirectory( files[i] );
                }
                else
                {
                    try
                    {
                        if( !files[i].delete() )
                        {
                            if( isDebug() )
                            {
                                debug( getMsg( "scheduleutils.could_not_delete_file", files[i].getAbsolutePath() ) );
                            }
                        }
                        else
                        {
                            if( isParanoid() )
                            {
                                paranoid( getMsg( "scheduleutils.temp_file_deleted", files[i].getAbsolutePath() ) );
                            }
                        }
                    }
                    catch( SecurityException e )
                    {
                        if( isDebug() )
                        {
                            debug( e + " while deleting files" );
                        }
                    }
                }
            }
        }
        // The directory is removed last. This only succeeds when every contained entry was
        // deleted.
        if( !dir.delete() )
        {
            if( isDebug() )
            {
                debug( getMsg( "scheduleutils.could_not_delete_file", dir.getAbsolutePath() ) );
            }
        }

    }

    /**
     * Zips all files and subfolders from a folder into a zip.
     *
     * @param srcFolder Folder to be compressed
     * @param saveFile Location of the zip file.
     * @return true if at least one file was added.
     * @throws Exception Thrown if an error occured
     */
    static boolean zipDirectory( String srcFolder, File saveFile ) throws Exception
    {
        FileOutputStream outputStream = new FileOutputStream( saveFile );
        ZipWriter zipper = new ZipWriter( outputStream );
        boolean added = zipFiles( new File( srcFolder ), zipper, "" );
        // Closing the writer finishes the archive even when no entry was added.
        zipper.close();
        zipper = null;
        return added;
    }

    /**
     * Compresses all files and subfolders from a folder and adds it to a zip. If a folder is empty it will be ignored.
     *
     * @param folder Folder to be compressed.
     * @param zip zip to add the files.
     * @param rootPath path prefix of the entries in the zip.
     * @return true if at least one file was added.
     * @throws Exception Thrown if an error occured
     */
    private static boolean zipFiles( File folder, ZipWriter zip, String rootPath ) throws Exception
    {
        File[] fileList;
        fileList = folder.listFiles();
        // listFiles returns null if the path is not a directory or cannot be read. That counts as
        // nothing added.
        if( fileList == null )
        {
            if( isDebug() )
            {
                debug( getMsg( "scheduleutils.no_files_in_directory_for_zip", folder.getAbsolutePath() ) );
            }
            return false;
        }
        FileInputStream inputStream;
        boolean added = false;
        for( int i = 0; i < fileList.length; i++ )
        {
            if( fileList[i].isDirectory() )
            {
                // Entry names are relative to the source folder with "/" separators. Folders
                // without files produce no entries.
                if( zipFiles( fileList[i], zip, rootPath + fileList[i].getName() + "/" ) )
                {
                    added = true;
                }
            }
            else
            {
                inputStream = new FileInputStream( fileList[i] );
                zip.putNextEntry( new ZipEntry( rootPath + fileList[i].getName() ) );
                int len;
                byte[] buffer = new byte[16384];
                while( ( len = inputStream.read( buffer ) ) != -1 )
                {
                    zip.write( buffer, 0, len );
                }
                zip.closeEntry();
                inputStream.close();
                added = true;
            }
            // The array slot is cleared once its entry has been handled.
            fileList[i] = null;
        }
        return added;
    }

    /**
     * Reads out the action properties of a given object and returns its properties as a collection.
     *
     * @param action object to get the properties from.
     * @return action properties as a collection.
     * @throws ScheduleException if the action properties have not been found.
     */
    public static Properties getAllProperties( ScheduleAction action ) throws ScheduleException
    {
        try
        {
            Properties properties = new Properties();

            if( action != null )
            {
                BeanInfo beanInfo = Introspector.getBeanInfo( action.getClass() );
                PropertyDescriptor propertyDescriptors[] = beanInfo.getPropertyDescriptors();

                for( int i = 0; i < propertyDescriptors.length; i++ )
                {
                    String propertyName = propertyDescriptors[i].getName();
                    Method readMethod = propertyDescriptors[i].getReadMethod();
                    Method writeMethod = propertyDescriptors[i].getWriteMethod();
                    // Only properties with both a getter and a setter are collected, with names in
                    // lower case. A null value becomes an empty string here.
                    if( readMethod != null && writeMethod != null )
                    {
                        Object propertyValue = readMethod.invoke( action, (Object[])null );
                        if( propertyValue != null )
                        {
                            String stringValue = propertyValue.toString();
                            properties.setProperty( propertyName.toLowerCase(), stringValue );
                        }
                        else
                        {
                            properties.setProperty( propertyName.toLowerCase(), new String() );
                        }
                    }
                }
            }

            return properties;
        }
        catch( Exception ex )
        {
            // action cannot be null at this point, because a null action never enters the try
            // block's work.
            throw new ScheduleException( getMsg( "scheduleutils.bean.could_not_read_properties", action.getClass().getName() ), ex, "SE0039" );
        }
    }

    /**
     * Returns the type of a given class property from an information action class.
     *
     * @param action Action to retrieve the type from.
     * @param propertyName name of the property of the action to retrieve the type from.
     * @return the type of the provided property if the property could be found otherwise null.
     * @throws ScheduleException If something went wrong.
     */
    public static Class getType( ScheduleAction action, String propertyName ) throws ScheduleException
    {
        PropertyDescriptor descriptor = findActionPropertyDescriptor( action, propertyName );
        if( descriptor != null )
        {
            return descriptor.getPropertyType();
        }
        return null;
    }

    /**
     * Returns the properties of an information action.
     *
     * @param action the action to get the properties from.
     * @return the properties of an information action.
     * @throws ScheduleException if the action properties have not been found.
     */
    public static Properties getProperties( ScheduleAction action ) throws ScheduleException
    {
        try
        {
            Properties properties = new Properties();

            if( action != null )
            {
                BeanInfo beanInfo = Introspector.getBeanInfo( action.getClass() );
                PropertyDescriptor propertyDescriptors[] = beanInfo.getPropertyDescriptors();

                for( int i = 0; i < propertyDescriptors.length; i++ )
                {
                    String propertyName = propertyDescriptors[i].getName();
                    Method readMethod = propertyDescriptors[i].getReadMethod();
                    Method writeMethod = propertyDescriptors[i].getWriteMethod();
                    if( readMethod != null && writeMethod != null )
                    {
                        Object propertyValue = readMethod.invoke( action, (Object[])null );
                        if( propertyValue != null )
                        {
                            String stringValue = propertyValue.toString();
                            // Unlike getAllProperties, null and empty values are left out
                            // entirely.
                            if( propertyName != null && stringValue.length() > 0 && propertyName.length() > 0 )
                            {
                                properties.setProperty( propertyName.toLowerCase(), stringValue );
                            }
                        }
                    }
                }
            }

            return properties;
        }
        catch( Exception ex )
        {
            throw new ScheduleException( getMsg( "scheduleutils.bean.could_not_read_properties", action.getClass().getName() ), ex, "SE0040" );
        }
    }

    /**
     * Returns the property value for a given property name of a class's property.
     *
     * @param action information action object to retrieve the property value from
     * @param propertyName the name of the property.
     * @return value of the given property name.
     * @throws ScheduleException if error occurred during retrieving the property value.
     */
    public static Object getActionProperty( ScheduleAction action, String propertyName ) throws ScheduleException
    {
        try
        {
            PropertyDescriptor descriptor = findActionPropertyDescriptor( action, propertyName );
            if( descriptor == null )
            {
                return null;
            }
            Method readMethod = descriptor.getReadMethod();
            if( readMethod == null )
            {
                return null;
            }
            return readMethod.invoke( action, (Object[])null );
        }
        catch( Exception ex )
        {
            throw new ScheduleException( getMsg( "scheduleutils.bean.could_not_read_property", propertyName, action.getClass().getName() ), ex, "SE0037" );
        }
    }

    /**
     * Returns the value description for an information action property. If the property by a given class name has not been found it returns null.
     *
     * @param className the name of the class.
     * @param propertyName the value of a property.
     * @param valueName the name of the value. E.g. to use for a localized value description the key is 'loc' + localeName.
     * @return String with the value description text.
     * @throws ScheduleException If something went wrong.
     */
    public static String getActionPropertyValueDescription( String className, String propertyName, String valueName ) throws ScheduleException
    {
        PropertyDescriptor pd = getActionPropertyDescriptor( className, propertyName );
        if( pd != null )
        {
            return (String)pd.getValue( valueName );
        }
        return null;
    }

    /**
     * Sets the properties of a action class object.
     *
     * @param action information action object to set the properties to.
     * @param properties property collection to set t a class.
     * @throws ScheduleException if class has properties in the collection that are not available in the class.
     */
    public static void setActionProperties( ScheduleAction action, Properties properties ) throws ScheduleException
    {
        try
        {
            if( action != null && properties != null )
            {
                BeanInfo beanInfo = Introspector.getBeanInfo( action.getClass() );
                PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
                //
                // For each property set it.
                //
                for( Enumeration e = properties.keys(); e.hasMoreElements(); )
                {
                    String propertyName = (String)e.nextElement();

                    //
                    // Now loop through the bean property descriptor to find the property.
                    //
                    for( int i = 0; i < propertyDescriptors.length; i++ )
                    {
                        // Keys are matched without regard to case, so names lower-cased by
                        // getProperties map back to their bean properties.
                        if( propertyName.equalsIgnoreCase( propertyDescriptors[i].getName() ) )
                        {
                            Method writeMethod = propertyDescriptors[i].getWriteMethod();
                            if( writeMethod != null )
                            {
                                // The string is converted to the setter's declared type. A null
                                // conversion result leaves the property untouched.
                                Object property = PropertyConverter.convert( propertyDescriptors[i].getPropertyType().getName(), properties
                                    .getProperty( propertyName ) );
                                if( property != null )
                                {
                                    writeMethod.invoke( action, property );
                                }
                            }
                            // Only the first matching descriptor is used for each key.
                            break;
                        }
                    }
                }
            }
        }
        catch( Exception ex )
        {
            throw new ScheduleException( getMsg( "scheduleutils.bean.could_not_write_properties", action.getClass().getName() ), ex, "SE0041" );
        }
    }

    /**
     * Sets a property by using its class name.
     *
     * @param action information action object.
     * @param propertyName the name of the property to set.
     * @param propertyValue the value the property should have after the call.
     * @throws ScheduleException If something went wrong.
     */
    public static void setActionProperty( ScheduleAction action, String propertyName, String propertyValue ) throws ScheduleException
    {
        if( action != null )
        {
            try
            {
                Class type = getType( action, propertyName );
                // getType returns null for an unknown property. The resulting NullPointerException
                // is reported as SE0043.
                Object property = PropertyConverter.convert( type.getName(), propertyValue );
                writeActionProperty( action, propertyName, property );
            }
            catch( Exception ex )
            {
                throw new ScheduleException( getMsg( "scheduleutils.bean.could_not_write_property", propertyName, action.getClass().getName() ), ex, "SE0043" );
            }
        }
    }

    /**
     * Writes a property for an information action into its class.
     *
     * @param action information action to write the property into.
     * @param propertyName Name of the property to write.
     * @param property Object to be written into the class property.
     * @throws ScheduleException If something went wrong.
     */
    private static void writeActionProperty( ScheduleAction action, String propertyName, Object property ) throws ScheduleException
    {
        // A null value is never written, so setting a property to null has no effect.
        if( property != null )
        {
            PropertyDescriptor descriptor = findActionPropertyDescriptor( action, propertyName );
            if( descriptor != null )
            {
                Method writeMethod = descriptor.getWriteMethod();
                if( writeMethod != null )
                {
                    try
                    {
                        writeMethod.invoke( action, property );
                    }
                    catch( Exception e )
                    {
                        throw new ScheduleException( getMsg( "scheduleutils.bean.could_not_write_property", propertyName, action.getClass().getName() ), e,
                            "SE0042" );
                    }
                }
            }
        }
    }

    /**
     * Returns the user friendly name of a property given by its class name from an information action.
     *
     * @param action information action object the property belongs to.
     * @param propertyName property of the action to get the name from
     * @return String value with the name
     * @throws ScheduleException If something went wrong.
     */
    public static String getActionPropertyDisplayName( ScheduleAction action, String propertyName ) throws ScheduleException
    {
        PropertyDescriptor descriptor = findActionPropertyDescriptor( action, propertyName );
        if( descriptor != null )
        {
            return descriptor.getDisplayName();
        }
        return null;
    }

    /**
     * Returns the short description of a property given by its class name from an information action.
     *
     * @param action information action object the property belongs to.
     * @param propertyName property name of the class to get the description from
     * @return String with the description. If the properties could not been found, it returns null.
     * @throws ScheduleException if properties are not available for the class.
     */
    public static String getActionPropertyShortDescription( ScheduleAction action, String propertyName ) throws ScheduleException
    {
        PropertyDescriptor descriptor = findActionPropertyDescriptor( action, propertyName );
        if( descriptor != null )
        {
            return descriptor.getShortDescription();
        }
        return null;
    }

    /**
     * Returns the {@link PropertyDescriptor} for a given class property.
     *
     * @param action information action object the property belongs to.
     * @param propertyName the name of the property to retrieve.
     * @return {@link PropertyDescriptor}.
     * @throws ScheduleException If something went wrong.
     */
    private static PropertyDescriptor findActionPropertyDescriptor( ScheduleAction action, String propertyName ) throws ScheduleException
    {
        return findPropertyDescriptor( action.getClass(), propertyName );
    }

    public static PropertyDescriptor getActionPropertyDescriptor( String className, String propertyName ) throws ScheduleException
    {
        // An instance of the class is created only to look up the descriptors of its type.
        return findActionPropertyDescriptor( classForName( className ), propertyName );
    }

    /**
     * Returns the {@link PropertyDescriptor} for a given class property.
     *
     * @param actionClass action class type to get the properties from.
     * @param propertyName the name of the properties to retrieve.
     * @return information about one particular property that a Java Bean supports.
     * @throws ScheduleException If something went wrong.
     */
    private static PropertyDescriptor findPropertyDescriptor( Class actionClass, String propertyName ) throws ScheduleException
    {
        try
        {
            if( actionClass != null )
            {
                PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo( actionClass ).getPropertyDescriptors();
                for( int i = 0; i < propertyDescriptors.length; i++ )
                {
                    // Names are compared ignoring case, and the first match in descriptor order
                    // wins.
                    if( propertyName.equalsIgnoreCase( propertyDescriptors[i].getName() ) )
                    {
                        return propertyDescriptors[i];
                    }
                }
            }
        }
        catch( IntrospectionException e )
        {
            throw new ScheduleException( getMsg( "scheduleutils.bean.could_not_read_property", propertyName, actionClass.getName() ), e,
                "SE0038" );
        }
        return null;
    }

    /**
     * Returns an instance of the class the given action class name.
     *
     * @param className name of the action to return an instance for.
     * @return the action instance.
     * @throws ScheduleException If something went wrong.
     */
    public static ScheduleAction classForName( String className ) throws ScheduleException
    {
        Throwable t = null;
        try
        {
            Class class1 = BaseUtils.classForName( className );
            // newInstance needs a public no-argument constructor. Any Throwable, including linkage
            // errors, is caught so that a specific message can be chosen below.
            return (ScheduleAction)class1.newInstance();
        }
        catch( Throwable e )
        {
            t = e;
        }

        // The mail and print actions get dedicated messages, SE0034 and SE0035. All other classes
        // get SE0036.
        if( className.equalsIgnoreCase( "com.inet.report.schedule.EmailAction" ) )
        {
            throw new ScheduleException( getMsg( "ERR_Action_Email_Jar_Missing" ), t, "SE0034" );
        }
        if( className.equalsIgnoreCase( "com.inet.report.schedule.PrintAction" ) )
        {
            throw new ScheduleException( getMsg( "ERR_Action_Viewer_Missing" ), t, "SE0035" );
        }
        throw new ScheduleException( getMsg( "scheduleutils.could_not_get_action_instance", className ), t, "SE0036" );
    }

    private static String buildFileName( ExecutedInstance instance, boolean addExtension, String suffix )
    {
        String fileName = instance.getExecutedReport().getReport().getScheduleName();
        Properties userProperties = instance.getDynamicProperties();
        String format = getExportFormat( instance );
        // An empty format or the "java" viewer format falls back to the "pdf" extension for the
        // file name.
        if( format == null || format.trim().length() == 0 || format.equals( "java" ) )
        {
            format = "pdf";
        }

        if( userProperties != null )
        {
            // The dynamic property values are appended in hash table order, separated by "_". For
            // example, report "R" with values 1 and 2 gives "R1_2". The first value is not
            // preceded by "_", and a "_" is added before each later value. This
            // order must match the name suffix built in renderAndGetKey.
            Object[] key = userProperties.values().toArray();
            for( int i = 0; i < key.length; i++ )
            {
                if( i > 0 )
                {
                    fileName = fileName + "_";
                }
                fileName = fileName + key[i];
            }
        }

        if( suffix != null && !suffix.isEmpty() )
        {
            fileName = fileName + "_" + suffix;
        }

        if( addExtension )
        {
            // Sanitising is applied after the extension is added, so path separators coming from
            // dynamic values or the suffix cannot create subfolders.
            return sanitizeFileName( fileName + "." + getExtensionByFormat( format ) );
        }
        else
        {
            return fileName;
        }
    }

    /**
     * Returns the file extension for a given format in the viewer. Some formats have different file extensions than their viewer format names.
     *
     * @param format the viewer format name.
     * @return a file extension from the viewer format
     */
    public static String getExtensionByFormat( String format )
    {
        format.toLowerCase();
        // All PostScript levels share the "ps" extension, and "data" exports are written as "csv".
        if( format.equalsIgnoreCase( "ps" ) //
            || format.equalsIgnoreCase( "ps2" ) //
            || format.equalsIgnoreCase( "ps3" ) )
        {
            return "ps";
        }
        if( format.equalsIgnoreCase( "data" ) )
        {
            return "csv";
        }
        return format;
    }

    static String getExportFormat( ExecutedInstance instance )
    {
        Properties p = instance.getExecutedReport().getReport().getProperties();
        String format = p.getProperty( "export_fmt", "" );
        p = instance.getProperties();
        // A format in the instance properties overrides the report's format. The result is always
        // lower case and is "" when neither sets one.
        if( p != null && p.containsKey( "export_fmt" ) )
        {
            format = p.getProperty( "export_fmt" );
        }
        return format.toLowerCase();
    }

    /**
     * Parses a given date parameter string to a date. The parser expects the date in a human readable format. It requires only the main information like the
     * numbers of day, month and year - the time information becomes parsed as well if provided. The date can be as one string or separated by a space.
     *
     * @param date string containing the date value
     * @return the parsed date
     */
    public final static Date parseDate( String date )
    {
        try
        {
            // Parsing tries the locale's medium date-time format, then the medium date format,
            // then the fixed patterns in order. The first one that succeeds wins.
            DateFormat simpleDateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM );
            try
            {
                return simpleDateFormat.parse( date );
            }
            catch( ParseException e )
            {
                simpleDateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM );
                try
                {
                    return simpleDateFormat.parse( date );
                }
                catch( ParseException e1 )
                {

                    final String DateFormats[] = { "yyyy-MM-dd HH:mm:ss z", "M/d/yy h:mm a", "d. MMMM yyyy HH:mm:ss z", "dd.MM.yyyy", "MMM dd, yy h:mm a",
                        "MMM dd, yy", "MMM. dd, yy h:mm a", "MMM. dd, yy h:mma", "MMM. dd, yy", "MMMM dd, yy", "dd-MMM-yyyy HH:mm:ss",
                        "dd MMM yyyy HH:mm", "dd-MMM-yyyy HH:mm", "dd-MM-yyyy HH:mm", "dd-MM-yyyy", "dd-MMM-yyyy", "MM-dd-yyyy hh:mm:ss a",
                        "MM-dd-yyyy HH:mm", "MM-dd-yyyy", "yyyy-MM-dd", "yyyy/M/dd HH:mm:ss", "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm",
                        "MM/dd/yy hh:mm a", "MM/dd/yy", "MM-yy", "HH:mm:ss", "HH:mm", "h:mm:ss a", "h:mm a", "hh:mm a", "E,MMM dd, yyyy", "d. MMMM yyyy",
                        "yyyy.MM.dd", "yyyy/MM/dd", "yyyy/M/d", "dd MMM yy" };
                    Date scheduleStart = null;
                    // The same ParsePosition is shared by all patterns. A pattern that fails
                    // leaves the index at 0, so each attempt starts at the beginning of the input.
                    // A pattern that succeeds may match only a prefix of the text.
                    ParsePosition pos = new ParsePosition( 0 );
                    for( int i = 0; i < DateFormats.length; i++ )
                    {

                        SimpleDateFormat tmpDF = new SimpleDateFormat( DateFormats[i] );
                        // Strict parsing rejects out-of-range fields such as month 13.
                        tmpDF.setLenient( false );
                        scheduleStart = tmpDF.parse( date.trim(), pos );
                        if( scheduleStart != null )
                        {
                            break;
                        }
                    }
                    if( scheduleStart == null )
                    {
                        // A string matching no pattern raises ArithmeticException with the
                        // localized message. Only IllegalArgumentException is turned into a null
                        // return.
                        throw new ArithmeticException( getMsg( "ERR_Task_date", date ) );
                    }
                    return scheduleStart;
                }
            }
        }
        catch( IllegalArgumentException iex )
        {
            return null;
        }
    }

    /**
     * Creates a new scheduler.
     *
     * @return the new scheduler instance.
     */
    public static Scheduler createNewScheduler()
    {
        return Scheduler.createNewScheduler();
    }

    static private StaticStreamLogger logger = null;

    static boolean appendLog = false;

    /*
     * Initializes the scheduler logger. Uses the logger of BaseUtils if available, otherwise an own logger.
     */
    static void initLogger()
    {
        logger = StaticStreamLogger.getInstance( "SCHEDULER" );
        // Level 0 keeps the default logger quiet unless the fallback setup below replaces it.
        logger.setLogLevel( 0 );
        try
        {
            // Both the scheduler log setting and a plus license are required. Otherwise the quiet
            // logger stays in place.
            boolean useFallBackLogger = Scheduler.isLogEnabled() && LicenseManager.getInstance().isPlusVersion();

            if( !useFallBackLogger )
            {
                return;
            }

            logger = BaseUtils.getSchedulerLogger();

            if( logger == null )
            {
                logger = StaticStreamLogger.getInstance( "SCHEDULER" );
                logger.setLogLevel( Scheduler.getLogLevel() );
                String logfile = Scheduler.getLogFile();
                if( logfile == null || logfile.length() == 0 )
                {
                    // Use the logfile for the report engine
                    logger.setLogStream( Engine.getLogStream() );
                }
                else
                {
                    File f = new File( logfile );
                    f.getAbsoluteFile().getParentFile().mkdirs();
                    // append to an existing file only if requested
                    PrintStream logStream = new PrintStream( new FileOutputStream( f.getAbsolutePath(), appendLog ) );
                    logger.setLogStream( logStream );
                }
                logger.error( "Was unable to get a logger object from Baseutils, now using Scheduler's own old logger." );
            }
        }
        catch( Throwable ex )
        {
        }
    }

    /**
     * Returns a log content from a file as a string - especially useful for remote configurations to be able to read out whats happening during a schedule
     * process.
     *
     * @return the log content as a string.
     */
    public static String getLogContent()
    {
        String schedulerLogName = null;
        String engineConfLogfileName = null;

        schedulerLogName = Scheduler.getLogFile();
        engineConfLogfileName = EngineInfo.configuration.get( ConfigKey.LOG_FILE.getKey() );
        String logContent = null;

        if( logger == null )
        {
            initLogger();
        }
        // The scheduler's own log file takes precedence over the engine's log file.
        if( schedulerLogName != null && schedulerLogName.trim().length() != 0 )
        {
            logContent = getFileContent( schedulerLogName );
        }
        else
        {
            if( engineConfLogfileName != null && engineConfLogfileName.trim().length() != 0 )
            {
                logContent = getFileContent( engineConfLogfileName );
            }
            else
            {

                logContent = "no scheduler or engine log file specified";

            }
        }
        // The logger is re-created in append mode so that reading the log does not truncate the
        // file. Afterwards the flag is reset, so later initialisations overwrite again.
        appendLog = true;
        initLogger();
        appendLog = false;
        return logContent;
    }

    /*
     * Reads a text file and returns its lines separated by <br>.
     */
    private final static String getFileContent( String logProviderFile )
    {
        StringBuffer fileContent = new StringBuffer();
        String nextLine = null;
        try
        {
            BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( logProviderFile ) ) );
            while( ( nextLine = in.readLine() ) != null )
            {
                fileContent.append( nextLine );
                // lines are separated by <br> instead of \r\n
                fileContent.append( "<br>" );
            }
            in.close();
        }
        catch( Exception ex )
        {
            if( isDebug() )
            {
                debug( ex );
            }
        }
        return fileContent.toString();
    }

    /**
     * Logs a message.
     *
     * @param message the message to log.
     */
    public static void info( Object message )
    {
        if( logger != null )
        {
            logger.info( message );
        }
    }

    /**
     * Logs an error message.
     *
     * @param message the message to log.
     */
    public static void error( Object message )
    {
        if( logger != null )
        {
            logger.error( message );
        }
    }

    public static void debug( Object message )
    {
        if( logger != null )
        {
            logger.debug( message );
        }
    }

    public static void warn( Object message )
    {
        if( logger != null )
        {
            logger.warn( message );
        }
    }

    public static void paranoid( Object message )
    {
        debug( message );
    }

    /**
     * Returns whatever the debug level is true or not.
     *
     * @return true if the debug level is set.
     */
    public static boolean isDebug()
    {
        if( logger != null )
        {
            // Debug and paranoid share level 4. The levels rise as 1 error, 2 warn, 3 info, 4
            // debug. All checks are false while no logger exists.
            return logger.getLogLevel() >= 4;
        }
        return false;
    }

    /**
     * Returns if warnings can be logged.
     *
     * @return true if warnings can be logged.
     */
    public static boolean isWarn()
    {
        if( logger != null )
        {
            return logger.getLogLevel() >= 2;
        }
        return false;
    }

    /**
     * Returns if errors can be logged.
     *
     * @return true if errors can be logged.
     */
    public static boolean isError()
    {
        if( logger != null )
        {
            return logger.getLogLevel() >= 1;
        }
        return false;
    }

    /**
     * Returns if informations can be logged.
     *
     * @return true if informations can be logged.
     */
    public static boolean isInfo()
    {
        if( logger != null )
        {
            return logger.getLogLevel() >= 3;
        }
        return false;
    }

    public static boolean isParanoid()
    {
        if( logger != null )
        {
            return logger.getLogLevel() >= 4;
        }
        return false;
    }

    /**
     * Converts a string to a string with html codes. It also escapes a series of illegal characters in HTML.
     *
     * @param text string to replace.
     * @return the changed string.
     */
    public static String encodeHTML( String text )
    {
        return HtmlUtils.encodeHTML( text );
    }

    /**
     * Translates an HTML string to normal text.
     *
     * @param htmlText the HTML string.
     * @return the decoded HTML string.
     */
    public static String decodeHTML( String htmlText )
    {
        // Decodes numeric HTML character references.
        if( htmlText == null )
        {
            return null;
        }

        int length = htmlText.length();
        StringBuffer strBuffer = new StringBuffer( length );
        int i = 0;
        while( i < length )
        {
            char current = htmlText.charAt( i++ );
            // on any malformed reference the '&' is kept as it is
            decode: if( current == '&' )
            {
                int next = i;
                // A reference is only decoded when it has the form "&#digits;" or "&#x
                // hexdigits;". Any other text after '&' leaves the '&' in the output unchanged,
                // and scanning resumes at the next character.
                if( next < length && htmlText.charAt( next++ ) == '#' && next < length )
                {
                    char ch = htmlText.charAt( next++ );
                    if( ch == 'x' || ch == 'X' )
                    {
                        // At least one hex digit must follow the 'x'. For example, "&#x;" is kept
                        // as literal text.
                        if( next < length && isHexOrDigit( htmlText.charAt( next++ ) ) )
                        {
                            do
                            {
                                // If the input ends before a terminating ';' is found, the
                                // labelled break leaves the '&' unchanged. This also keeps charAt
                                // from reading past the end of the string.
                                if( next >= length )
                                {
                                    break decode;
                                }
                                ch = htmlText.charAt( next++ );
                            }
                            while( isHexOrDigit( ch ) );
                            if( ch == ';' )
                            {
                                // Here i points at '#', so i + 2 skips "#x" and next - 1 drops the
                                // ';'. For "&#x41;" the entity is "41", which parses to 65, giving
                                // 'A'.
                                String entity = htmlText.substring( i + 2, next - 1 );
                                try
                                {
                                    int unicode = Integer.parseInt( entity, 16 );
                                    // Only values that fit into a single Java char are accepted.
                                    // Larger code points such as "&#x1F600;" stay as literal text
                                    // because they would need a surrogate pair.
                                    if( unicode >= 0 && unicode < 65536 )
                                    {
                                        current = (char)unicode;
                                        // Advancing i past the ';' consumes the whole reference,
                                        // so only the decoded char is appended.
                                        i = next;
                                    }
                                }
                                catch( NumberFormatException nfex )
                                {

                                }
                            }
                        }
                    }
                    else if( isDigit( ch ) )
                    {
                        do
                        {
                            if( next >= length )
                            {
                                break decode;
                            }
                            ch = htmlText.charAt( next++ );
                        }
                        while( isDigit( ch ) );
                        if( ch == ';' )
                        {
                            // Here i points at '#', so i + 1 skips it and next - 1 drops the ';'.
                            // For "&#65;" the entity is "65", which gives 'A'.
                            String entity = htmlText.substring( i + 1, next - 1 );
                            try
                            {
                                // A digit run long enough to overflow int throws
                                // NumberFormatException. The reference is then kept as literal
                                // text.
                                int unicode = Integer.parseInt( entity );
                                if( unicode >= 0 && unicode < 65536 )
                                {
                                    current = (char)unicode;
                                    i = next;
                                }
                            }
                            catch( NumberFormatException nfex )
                            {

                            }
                        }
                    }
                }
            }

            strBuffer.append( current );
        }
        return strBuffer.toString();
    }

    /**
     * Returns whether the char is a hex or a digit.
     *
     * @param ch char to check.
     * @return true if is a hex or a digit.
     */
    private static boolean isHexOrDigit( char ch )
    {
        return isHexLetter( ch ) || isDigit( ch );
    }

    /**
     * Returns whether the char is a hex.
     *
     * @param ch char to check.
     * @return true if is a hex.
     */
    private static boolean isHexLetter( char ch )
    {
        return ( ch >= 'a' && ch <= 'f' ) || ( ch >= 'A' && ch <= 'F' );
    }

    /**
     * Returns whether the char is a digit.
     *
     * @param ch char to check.
     * @return true if is a digit.
     */
    private static boolean isDigit( char ch )
    {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Validates a password against the password of the scheduler.
     *
     * @param password the password to validate
     * @return true if the password was valid.
     */
    public static boolean validatePassword( String password )
    {
        String decryptedPassword = Scheduler.getInstance().getPassword();
        // When no password is stored and none is given, validation succeeds. Otherwise the given
        // password is compared with the decrypted stored one.
        if( password == null && decryptedPassword == null )
        {
            return true;
        }

        if( password != null )
        {
            return password.equals( BaseUtils.decrypt( decryptedPassword ) );
        }
        else
        {
            return BaseUtils.decrypt( decryptedPassword ).equals( password );
        }
    }

    /**
     * Return whether it's the first time a servlet method is called and if the session was threw a reinit.
     *
     * @return true if it's the first time the servlet method is called.
     */
    public static boolean isFirstCall()
    {
        // The instance is obtained first so that the scheduler exists before its static first-call
        // state is read.
        Scheduler.getInstance();
        return Scheduler.isFirstCall();
    }

    /**
     * Resets the schedule flag of all report cache entries of a task.
     *
     * @param exTask task which caches to delete.
     */
    static void clearTaskCache( ExecutedTask exTask )
    {
        Cache cache = Cache.getCache();
        for( int i = 0; i < exTask.getReportCount(); i++ )
        {
            ExecutedReport report = exTask.getReport( i );
            for( int r = 0; r < report.getInstanceCount(); r++ )
            {
                Properties props = report.getInstance( r ).getProperties();
                try
                {
                    ReportCacheKey key = cache.createKey( props );
                    // Entries that are not in the cache are skipped, since there is no flag to
                    // reset.
                    if( !cache.exists( key ) )
                    {
                        continue;
                    }
                    // The schedule flag is only reset for cache types 1 and 2. For other types a
                    // warning is logged instead.
                    if( cache.getType() == 1 || cache.getType() == 2 )
                    {
                        cache.setSchedule( key, false );
                    }
                    else if( isWarn() )
                    {
                        warn( getMsg( "scheduleutils.cache.can_not_handle_schedule_flag", CacheTypes.describeType( cache.getType() ) ) );
                    }
                }
                catch( ReportException ex )
                {
                    if( isWarn() )
                    {
                        warn( getMsg( "scheduleutils.cache.could_not_clear" ) + props );
                        warn( ex );
                    }
                }
            }
        }

    }

    /**
     * Patches the export format in the properties of a report instance.
     *
     * @param properties the properties to patch.
     * @param patchType set to one of the patch constants.
     * @param viewerError text appended to an HTML export format.
     * @param defaultExportFormat additional text appended with "_" to an HTML export format, or <code>null</code>.
     * @return true if the properties became patched by this method, otherwise false.
     */
    public static boolean patchProperties( Properties properties, int patchType, String viewerError, String defaultExportFormat )
    {
        switch( patchType )
        {
            case PATCH_PRINT :
                // A print patch is only applied when an export format is already set. It is
                // replaced by the viewer format "java".
                if( !properties.containsKey( "export_fmt" ) || properties.get( "export_fmt" ).equals( "" ) )
                {
                    return false;
                }
                properties.put( "export_fmt", "java" );
                break;

            case PATCH_EMAIL_FILE :
                // e-mail the file was exported to disk.
                if( !properties.containsKey( "export_fmt" ) || properties.getProperty( "export_fmt" ) == null
                    || properties.getProperty( "export_fmt" ).equals( "" )
                    || properties.getProperty( "export_fmt" ).equals( "java" ) )
                {
                    properties.put( "export_fmt", "pdf" );
                }
                else
                {
                    String exportFmt = properties.getProperty( "export_fmt" ).toLowerCase();

                    if( exportFmt.equalsIgnoreCase( "htm" ) )
                    {
                        if( defaultExportFormat == null )
                        {
                            // The HTML format gets the given text appended, plus "_" and the
                            // default format when that is given. For example, "htm" with "E" and
                            // "pdf" becomes "htmE_pdf".
                            properties.put( "export_fmt", "htm" + viewerError );
                        }
                        else
                        {
                            properties.put( "export_fmt", "htm" + viewerError + "_" + defaultExportFormat );
                        }
                    }
                    else if( exportFmt.equalsIgnoreCase( "html" ) )
                    {
                        if( defaultExportFormat == null )
                        {
                            properties.put( "export_fmt", "html" + viewerError );
                        }
                        else
                        {
                            properties.put( "export_fmt", "html" + viewerError + "_" + defaultExportFormat );
                        }
                    }
                    else
                    {
                        // Formats other than HTML are left as they are and reported as not
                        // patched.
                        return false;
                    }
                }
                break;

            default :
                return false;
        }
        return true;
    }

    /**
     * Sets the in-process marker in the properties if the task needs it and the report is not in the cache.
     *
     * @param exTask the task to add the file cache marker.
     * @param props the properties for the schedule task
     */
    private static void updateInProcessFlag( ExecutedTask exTask, Properties props )
    {
        // Tasks that do not need the marker keep their properties unchanged.
        if( !exTask.needsInProcessFlag( props ) )
        {
            return;
        }
        // Only accept the schedule in process marker if the report is
        // not in cache.
        props.remove( SCHEDULE_IN_PROCESS );
        Cache cache = Cache.getCache();
        try
        {
            ReportCacheKey key = cache.createKey( props );
            if( !cache.exists( key ) )
            {
                props.put( SCHEDULE_IN_PROCESS, "true" );
            }
        }
        catch( ReportException ex )
        {
            if( isDebug() )
            {
                debug( ex );
            }
        }
    }

    /**
     * Renders the report into the cache, waits until it is written and records a new last generated report instance.
     *
     * @return the cache key or null if the waiting was interrupted.
     */
    static ReportCacheKey renderAndGetKey( Properties props, boolean isRenderToCache, ExecutedInstance instance ) throws ReportException
    {
        Cache cache = Cache.getCache();
        EngineInfo.prepareProperties( props );

        String reportName = props.getProperty( "report" );
        // A "file:" report path is turned into a proper file URL. For example, "file:/r/x.rpt"
        // becomes the URI form of that file. If conversion fails, the original value is kept and
        // the error is logged.
        if( reportName.startsWith( "file:" ) )
        {
            try
            {
                props.put( "report", new File( reportName.substring( 5 ) ).toURI().toURL().toString() );
            }
            catch( MalformedURLException e )
            {
                BaseUtils.error( e );
            }
        }

        if( isParanoid() )
        {
            paranoid( getMsg( "scheduleutils.render_report" ) );
            // A clone is logged so the report entry can be removed for the listing without
            // changing the properties used for rendering.
            Properties render = (Properties)props.clone();
            paranoid( "report:\t\t" + render.getProperty( "report" ) );
            render.remove( "report" );
            Object[] keys = render.keySet().toArray();
            for( int i = 0; i < keys.length; i++ )
            {
                paranoid( (String)keys[i] + ":\t\t" + render.get( keys[i] ) );
            }
        }
        // When the report is not rendered to the cache, the in-process marker is forced on.
        if( !isRenderToCache )
        {
            props.put( SCHEDULE_IN_PROCESS, "true" );
        }

        // The in-process marker and the prepared properties become part of the key lookup, so they
        // must be set before this call.
        ReportCacheKey cacheKey = cache.getKey( props, Scheduler.getInstance().getPropertiesChecker(), null );

        // wait until report is written to cache or error occurs.
        while( cache.exists( cacheKey ) )
        {
            try
            {
                if( cache.isFinishWrittenToStore( cacheKey ) )
                {
                    break;
                }
            }
            catch( KeyNotFoundException ex )
            {
                // the key could changed if the report was change while
                // waiting. So check with a new key whether it
                // is in process or not.
                if( cache.isFinishWrittenToStore( cacheKey.create( false ) ) )
                {
                    break;
                }
            }
            try
            {
                // ensure that this method is not in a busy wait state.
                Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
                // interrupted on close.
                if( isDebug() )
                {
                    debug( getMsg( "scheduleutils.cancel_render" ) );
                }
                // A null return tells the caller that the render was cancelled. No last generated
                // instance is recorded in that case.
                return null;
            }
        }
        // Propagate exception if render process has failed.
        Throwable ex;
        try
        {
            ex = cache.getFailureCause( cacheKey );
        }
        catch( ReportException e )
        {
            // key has changed -> create a new one with waiting for the old
            // key.
            cacheKey = cacheKey.create( false );
            ex = cache.getFailureCause( cacheKey );
        }
        if( ex != null )
        {
            // The cache's stored failure is wrapped in a failedReport exception so that callers
            // see one error type. The original failure is kept as the cause.
            ReportException ex2 = ReportExceptionFactory.createReportException( ErrorCode.failedReport );
            ex2.initCause( ex );
            throw ex2;
        }

        // One entry is recorded per successful render. Its file list starts empty and is filled
        // later by generateTaskFilesRecorded.
        ScheduleTask.LastGeneratedReportInstance repInstance = new ScheduleTask.LastGeneratedReportInstance();

        List<ScheduleTask.LastGeneratedReportInstance> collection = instance.getExecutedReport().getExecutedTask().getTask().getLastReportInstances().get(
            instance.getExecutedReport().getReport().getScheduleName() );
        if( collection == null )
        {
            // A copy-on-write list lets other threads iterate the instances while new ones are
            // appended.
            collection = new CopyOnWriteArrayList<ScheduleTask.LastGeneratedReportInstance>();
            instance.getExecutedReport().getExecutedTask().getTask().getLastReportInstances().put( instance.getExecutedReport().getReport().getScheduleName(),
                collection );
        }
        collection.add( repInstance );

        Properties userProperties = instance.getDynamicProperties();
        if( userProperties != null )
        {
            // The name suffix joins the dynamic property values with "_". For example, values "A"
            // and "B" give "A_B". The order follows the Properties hash table, not insertion.
            StringBuilder nameSuffix = new StringBuilder();
            Object[] key = userProperties.values().toArray();
            for( int i = 0; i < key.length; i++ )
            {
                nameSuffix.append( key[i] );
                if( i < key.length - 1 )
                {
                    nameSuffix.append( "_" );
                }
            }
            repInstance.setNameSuffix( nameSuffix.toString() );
        }

        return cacheKey;

    }

    static void renderInstance( ExecutedInstance instance, int patchType, final String viewerError ) throws ReportException
    {
        //
        // Render the report into the cache using the correct export format.
        //
        Properties props = instance.getProperties();
        patchProperties( props, patchType, instance.getExecutedReport().getReport().getScheduleName(), viewerError );
        updateInProcessFlag( instance.getExecutedReport().getExecutedTask(), props );
        ReportCacheKey key = renderAndGetKey( props, true, instance );
        instance.setCacheKey( key );

    }

    public static String getActionDisplayName( final String classname )
    {
        try
        {
            // If the class cannot be loaded, the built-in actions fall back to their bundle names.
            // Any other class falls back to its class name.
            BeanInfo beanInfo = Introspector.getBeanInfo( BaseUtils.classForName( classname ) );
            BeanDescriptor beanDescriptor = beanInfo.getBeanDescriptor();
            return beanDescriptor.getDisplayName();
        }
        catch( NoClassDefFoundError e )
        {
            if( classname.equals( "com.inet.report.schedule.EmailAction" ) )
            {
                return getMsg( "emailactionbeaninfo.displayname" );
            }
            else if( classname.equals( "com.inet.report.schedule.PrintAction" ) )
            {
                return getMsg( "printactionbeaninfo.displayname" );
            }
            else if( classname.equals( "com.inet.report.schedule.FileAction" ) )
            {
                return getMsg( "fileactionbeaninfo.displayname" );
            }
            else if( classname.equals( "com.inet.report.schedule.ErrorAction" ) )
            {
                return getMsg( "erroractionbeaninfo.displayname" );
            }
            else if( classname.equals( "com.inet.report.schedule.FtpAction" ) )
            {
                return getMsg( "ftpactionbeaninfo.displayname" );
            }
            else
            {
                return classname;
            }
        }
        catch( Exception ex )
        {
            return classname;
        }
    }

    public static String getActionShortDescription( ScheduleAction action )
    {
        try
        {
            BeanInfo beanInfo = Introspector.getBeanInfo( action.getClass() );
            BeanDescriptor beanDescriptor = beanInfo.getBeanDescriptor();
            return beanDescriptor.getShortDescription();
        }
        catch( IntrospectionException e )
        {
            return "";
        }
    }

    /**
     * Checks whether SAX is available or not.
     *
     * @return returns value true, if SAX is available otherwise false.
     */
    public static boolean isSAXAvailable()
    {
        try
        {
            // The check only tries to load the class, so a missing parser results in false.
            BaseUtils.classForName( "org.xml.sax.SAXException" );

            return true;
        }
        catch( ClassNotFoundException ex )
        {
            return false;
        }
    }

    /**
     * Removes a custom action by its class name ignoring case. These methods will only work of the scheduler is active.
     *
     * @param actionClass a string containing the action class.
     * @throws ScheduleException if the custom action could not be removed.
     */
    public static void removeCustomActionIgnoreCase( String actionClass ) throws ScheduleException
    {
        Scheduler scheduler = Scheduler.getInstance();
        scheduler.removeCustomActionIgnoreCase( actionClass );
    }

    /**
     * Removes last execution for a given schedule task. These methods will only work of the scheduler is active.
     *
     * @param task the schedule task.
     */
    public static void resetLastExecution( ScheduleTask task )
    {
        task.setLastRun( null );
    }

    /**
     * Returns values for a given date value (get value list). These methods will only work of the scheduler is active.
     *
     * @param execution the schedule entry.
     * @param which the type of the value list to get.
     * @return an array containing the values of a given date value.
     */
    public static int[] getSpecificValues( ScheduleExecution execution, int which )
    {
        return execution.getValueList( which );
    }

    /**
     * Returns the step size for a given date value (get step size). These methods will only work of the scheduler is active.
     *
     * @param execution the schedule entry.
     * @param which the defining step type whose size has to be returned.
     * @return the step size of a specified date value.
     */
    public static int getStepSize( ScheduleExecution execution, int which )
    {
        return execution.getSingleValue( which );
    }

    /**
     * Returns the class names of all available schedule actions. These methods will only work of the scheduler is active.
     *
     * @param scheduler the scheduler.
     * @return an array containing the class names of all schedule actions.
     */
    public static String[] getAvailableActionClassNames( Scheduler scheduler )
    {
        return scheduler.getActionClassNames();
    }

    /**
     * Checks that a task contains any non-active action. These methods will only work of the scheduler is active.
     *
     * @param task the task to check.
     * @return <code>true</code> if the task contains any non active actions, <code>false</code> otherwise.
     */
    public static boolean containsDisabledAction( ScheduleTask task )
    {
        Scheduler scheduler = Scheduler.getInstance();
        for( int i = 0; i < task.getActionCount(); i++ )
        {
            if( !scheduler.isActionEnabled( task.getAction( i ).getClass().getName() ) )
            {
                return true;
            }
        }
        return false;
    }

    static ArrayList<String> generateTaskFiles( ExecutedTask exTask, String tmpDir, String suffix ) throws Exception
    {
        return generateTaskFilesRecorded( exTask, tmpDir, suffix, false );
    }

    /**
     * Renders the task using the patch to fit its format and writes it to disk. The files are saved at the path specified and prefixed with the output and
     * report name.<br>
     * Errors are recorded in the task's {@link ScheduleTask#getExecutionErrors()}.
     *
     * @param exTask the task to write to disk.
     * @param tmpDir the directory to write the files.
     * @param suffix file name suffix
     * @param recordInstances true to assign the created files to the last generated report instances of the task.
     * @return a list with all saved files.
     * @throws Exception if an error occurred render as all.
     */
    static ArrayList<String> generateTaskFilesRecorded( ExecutedTask exTask, String tmpDir, String suffix, boolean recordInstances ) throws Exception
    {
        ArrayList<String> pdfs = new ArrayList<String>();
        for( int r2 = 0; r2 < exTask.getReportCount(); r2++ )
        {
            ExecutedReport report = exTask.getReport( r2 );
            String tmpDirReport = "";
            // Separate folders per report are used only when a task has several reports. This
            // keeps equal file names from different reports apart.
            if( exTask.getReportCount() > 1 )
            {
                tmpDirReport = report.getReport().getScheduleName() + "/";
            }
            for( int i = 0; i < report.getInstanceCount(); i++ )
            {
                ExecutedInstance exInstance = report.getInstance( i );
                String exportFormat = getExportFormat( exInstance );
                try
                {
                    // A failed render is recorded on the task, and processing continues with the
                    // export check below.
                    renderInstance( exInstance, PATCH_EMAIL_FILE, suffix );
                }
                catch( ReportException e )
                {
                    recordRenderError( exTask, exInstance, exportFormat, e );
                }

                ArrayList<String> createdFiles = null;
                // Formats already exported for this instance are skipped.
                if( !exInstance.isExported( exportFormat ) )
                {
                    // The branches use prefix checks for htm and svg. Page formats get one file
                    // per page, and everything else becomes a single file in tmpDir without the
                    // report subfolder.
                    if( exportFormat.startsWith( "htm" ) )
                    {
                        createdFiles = ScheduleUtils.exportHtmlFiles( tmpDir + tmpDirReport, exInstance, suffix );
                    }
                    else if( exportFormat.startsWith( "svg" ) )
                    {
                        createdFiles = ScheduleUtils.writeSvgFiles( tmpDir + tmpDirReport, exInstance, suffix );
                    }
                    else if( exportFormat.equals( "bmp" ) || exportFormat.equals( "gif" ) || exportFormat.equals( "jpeg" ) || exportFormat.equals( "jpg" )
                        || exportFormat.equals( "png" ) || exportFormat.equals( "ps" ) || exportFormat.equals( "ps2" ) || exportFormat.equals( "ps3" ) )
                    {
                        createdFiles = ScheduleUtils.writePageFiles( tmpDir + tmpDirReport, exInstance, suffix );
                    }
                    else
                    {
                        createdFiles = new ArrayList<String>();
                        String fileName = ScheduleUtils.writeSingleFile( tmpDir, exInstance, suffix );
                        createdFiles.add( fileName );
                    }
                    pdfs.addAll( createdFiles );
                    if( recordInstances )
                    {
                        List<ScheduleTask.LastGeneratedReportInstance> instanceList = exTask.getTask().getLastReportInstances().get(
                            report.getReport().getScheduleName() );
                        ScheduleTask.LastGeneratedReportInstance lastInstance = null;
                        // The first recorded instance that has no files yet receives the created
                        // files, matching the order in which renderAndGetKey appended them.
                        for( ScheduleTask.LastGeneratedReportInstance currentInstance : instanceList )
                        {
                            if( currentInstance.getFiles().isEmpty() )
                            {
                                lastInstance = currentInstance;
                                break;
                            }
                        }
                        if( lastInstance != null )
                        {
                            lastInstance.setFiles( createdFiles );
                        }
                    }
                }
            }
        }
        return pdfs;
    }

    /**
     * Mark the instance to failed and add a message to the problems section. The exception could be from rendering or from exporting.
     *
     * @param exTask the task
     * @param exInstance instance with error
     * @param exportFormat export format for failed instance
     * @param e exception with the error description
     */
    static void recordRenderError( ExecutedTask exTask, ExecutedInstance exInstance, String exportFormat, ReportException e )
    {
        // mark the format as failed
        exInstance.setFailedFormat( exportFormat );
        if( ScheduleUtils.isWarn() )
        {
            ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduleutils.could_not_render_report" ) + exInstance.getProperties() );
            ScheduleUtils.warn( e );
        }
        String message = e.getMessage();
        // For prompt warnings, the missing prompts are added to the message.
        if( e instanceof PromptRequestWarning )
        {
            message += ": " + ( (PromptRequestWarning)e ).getMissingPrompts();
        }
        exTask.getTask().addExecutionError( null, message );
    }

    /**
     * Attempt to find a file under several different methods.
     *
     * @param configFileName file name
     * @return file if found or {@code null}
     */
    static File getConfigFile( String configFileName )
    {
        File file = null;
        // Does system resource leads to file
        try
        {
            // Lookups are tried in order: system resource, BaseUtils class loader, next to the
            // Engine class, user home, then working directory. The first existing file wins.
            file = new File( ClassLoader.getSystemResource( configFileName ).getFile() );
            if( file.exists() )
            {
                return file;
            }
        }
        catch( Throwable e )
        {
            // do nothing
        }
        // Does the classloader founds the configruation.
        try
        {
            file = new File( BaseUtils.classLoader.getResource( configFileName ).getFile() );
            if( file.exists() )
            {
                return file;
            }
        }
        catch( Throwable e )
        {
            // do nothing
        }

        // Does the directory of Engine leads to the file
        try
        {
            URL url = ClassLoader.getSystemResource( "com/inet/report/Engine.class" );

            // If Engine.class is not found, file still holds the previous candidate, and that
            // candidate is checked again here.
            if( url != null )
            {
                file = new File( new URL( url, configFileName ).getFile() );
            }
            if( file.exists() )
            {
                return file;
            }
        }
        catch( Throwable e )
        {
            // do nothing
        }

        //  Does the user's directory leads to the file
        try
        {
            file = new File( new URL( "file:" + System.getProperty( "user.home" ) + "/" + configFileName ).getFile() );
            if( file.exists() )
            {
                return file;
            }
        }
        catch( Throwable e )
        {
            // do nothing
        }
        //  Does the user's directory leads to the file
        try
        {
            file = new File( new URL( "file://" + System.getProperty( "user.home" ) + "/" + configFileName ).getFile() );
            if( file.exists() )
            {
                return file;
            }
        }
        catch( Throwable e )
        {
            // do nothing
        }

        // Does the system's directory leads to the file
        try
        {
            file = new File( new URL( "file:" + System.getProperty( "user.dir" ) + "/" + configFileName ).getFile() );
            if( file.exists() )
            {
                return file;
            }
        }
        catch( Throwable e )
        {
            // do nothing
        }

        // Does the system's directory leads to the file
        try
        {
            file = new File( new URL( "file://" + System.getProperty( "user.dir" ) + "/" + configFileName ).getFile() );
            if( file.exists() )
            {
                return file;
            }
        }
        catch( Throwable e )
        {
            return null;
        }

        // if file is not found, return null
        return null;
    }

    /**
     * Returns date values of an execution.
     *
     * @param execution a schedule execution entry.
     * @param count the amount of values we want to return
     * @return array of date values
     */
    public static Date[] getNextExecutions( ScheduleExecution execution, int count )
    {
        // a negative loop count means an unlimited count of executions.
        int loopCount = execution.getLoopCount();
        // A negative loop count means unlimited, so only the requested count applies. A loop count
        // of 0 yields an empty array.
        if( loopCount >= 0 )
        {
            count = Math.min( loopCount, count );
        }

        ArrayList<Date> returnArray = new ArrayList<Date>( count );
        Calendar currentTime = Calendar.getInstance();
        for( int i = 0; i < count; i++ )
        {
            Date result = execution.getNextExecutionTime( currentTime );
            if( result != null )
            {
                returnArray.add( result );
                // Each next execution is computed from the previous result. A null result ends the
                // list early.
                currentTime.setTime( result );
            }
            else
            {
                break;
            }
        }
        return returnArray.toArray( new Date[returnArray.size()] );
    }

    /**
     * Grants the scheduler permission to every holder that has all other remote module permissions.
     *
     * @param system all permissions
     */
    public static void patchSchedulerRightToSystemPermissions( SystemPermissions system )
    {
        if( system != null )
        {
            // The labelled loop lets a holder that already has the scheduler right be skipped
            // entirely, without counting its remaining permissions.
            loop: for( PermissionHolder holder : system.getHolder() )
            {
                Permissions permissions = system.getPermissions( holder );
                if( permissions != null )
                {
                    int counter = 0;
                    Permission[] remoteModulePermissions = PermissionGroup.REMOTE_MODULES.getPermissions();
                    for( Permission permission : remoteModulePermissions )
                    {
                        // Boolean.valueOf reads null and any text other than "true" (ignoring
                        // case) as false.
                        if( Boolean.valueOf( permissions.getPermission( permission ) ) ) // note: null values are read as false
                        {
                            counter++;
                            if( permission == Permission.MODULE_SCHEDULER )
                            {
                                // scheduler was already set
                                continue loop;
                            }
                        }
                    }
                    // all remote module rights except the scheduler are given, now we can set the schedule right
                    if( counter == remoteModulePermissions.length - 1 )
                    {
                        permissions.setPermission( Permission.MODULE_SCHEDULER, Boolean.TRUE.toString() );
                    }
                }
            }
        }
    }

}

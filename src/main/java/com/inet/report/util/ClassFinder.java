/*
 * Scans class path entries for classes assignable to a set of given super classes; the factory
 * method uses it for JDBC drivers and the Database class. run calls findSubClasses. On its first
 * call in the JVM, findSubClasses fills a static URL queue from the JVM class path and the
 * updateable class loader. It then hands each queued URL to findSubClassesInURL, which dispatches
 * to a recursive directory walk or to a jar walk. Matches go into the static foundClasses map,
 * shared by all instances and read by getAllDriverAndDatabaseClasses, while interrupt sets a
 * status that checkStatus turns into an InterruptedException.
 */
package com.inet.report.util;

import com.inet.classloader.LoaderUtils;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.report.BaseUtils;
import com.inet.report.MonitoredThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class provides functions for finding certain classes in the class path of ClearReports.
 */
public class ClassFinder extends MonitoredThread {

    /**
     * Types that found classes must be assignable to; each gets its own result list in
     * foundClasses.
     */
    private Class[] superClasses = null;

    /**
     * Name prefixes to exclude, matched with startsWith against package prefixes and dotted entry
     * names; null disables filtering.
     */
    private String[] packageFilter = null;

    /**
     * Static, so the most recently constructed finder decides the loader for all scans; null means
     * the loader of this class is used.
     */
    private static ClassLoader classLoader = null;

    /**
     * Maps each super class to an ArrayList of found classes, accumulated across every instance
     * and every run.
     */
    private static HashMap foundClasses = new HashMap();

    /**
     * Queue of URLs still to scan, consumed from the front by findSubClasses and appended to by
     * the class loader listener registered in the constructor.
     */
    private static ArrayList<URL> urlsToCheck = null;

    /**
     * Set on the first findSubClasses call, so the JVM class path and the loader URLs are enqueued
     * only once per JVM.
     */
    private static boolean classPathChecked = false;

    //member for progress
    private int m_value = 0;

    /**
     * Progress text, set to the library being searched or to the last class found.
     */
    private String m_message = "";

    /**
     * Jars passed to the updateable class loader's addUrl at the start of each findSubClasses
     * call.
     */
    private final List<URL> additionalJars;

    /**
     * The skip names are appended to the static skipJars list on every construction, before the
     * finder's state is set.
     */
    ClassFinder( ClassLoader loader, Class[] superClasses, String[] packageFilter, List<URL> additionalJars )
    {
        skipJars.add( "rt.jar" );
        skipJars.add( "swt.jar" );
        skipJars.add( "eclipse.jar" );
        skipJars.add( "jbuilder.jar" );
        skipJars.add( "j2ee.jar" );
        skipJars.add( "junit.jar" );
        skipJars.add( "ReportViewer.jar" );
        skipJars.add( "jfreechartCC.jar" );
        skipJars.add( "jcommon.jar" );
        skipJars.add( "activation.jar" );
        skipJars.add( "mail.jar" );
        skipJars.add( "swing-layout.jar" );
        skipJars.add( "swing-worker.jar" );
        skipJars.add( "commons-logging.jar" );
        skipJars.add( "jortho.jar" );
        skipJars.add( "JWebEngine.jar" );
        skipJars.add( "TableLayout.jar" );
        skipJars.add( "SBSTutorial.jar" );
        skipJars.add( "CC-GuiLib.jar" );
        skipJars.add( "jhall.jar" );
        skipJars.add( "CCservlet-api-2.5.jar" );
        skipJars.add( "CCjetty.jar" );
        skipJars.add( "CCjetty-util.jar" );
        skipJars.add( "gwt-servlet.jar" );
        skipJars.add( "Echo2_App.jar" );
        skipJars.add( "Echo2_WebContainer.jar" );
        skipJars.add( "Echo2_WebRender.jar" );
        skipJars.add( "Echo2_Extras_App.jar" );
        skipJars.add( "Echo2_Extras_WebContainer.jar" );
        skipJars.add( "Echo2_FileTransfer_App.jar" );
        skipJars.add( "Echo2_FileTransfer_WebContainer.jar" );
        skipJars.add( "commons-fileupload-1.0.jar" );
        skipJars.add( "echopointng.jar" );
        skipJars.add( "lucene-core.jar" );
        skipJars.add( "compass.jar" );
        skipJars.add( "milton-api-1.4.jar" );
        skipJars.add( "milton-servlet-1.4.jar" );
        skipJars.add( "mime-util.jar" );
        skipJars.add( "webdavclient4j-core-0.92.jar" );
        skipJars.add( "commons-httpclient-3.0.1.jar" );
        skipJars.add( "commons-codec-1.3.jar" );
        skipJars.add( "jdom-1.0.jar" );
        skipJars.add( "JBarcodeBean.jar" );
        skipJars.add( "jeuclid.jar" );
        skipJars.add( "JGaugeBean.jar" );
        skipJars.add( "svgSalamander-tiny.jar" );
        skipJars.add( "ehcache-core.jar" );
        skipJars.add( "slf4j-api-1.6.1.jar" );
        status = STATUS_IDLE;
        // Overwrites the static loader shared with all other ClassFinder instances.
        ClassFinder.classLoader = loader;

        this.superClasses = superClasses;
        this.packageFilter = packageFilter;
        this.additionalJars = additionalJars;

        // The listener is attached to the loader returned by LoaderUtils, not necessarily to the
        // loader passed in.
        if( classLoader instanceof UpdateableClassLoader )
        {
            ( (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader() )
                .addClassLoaderListener( new UpdateableClassLoader.ClassLoaderListener()
                {
                    public void destroy( UpdateableClassLoader loader )
                    {
                        // nothing to do
                    }

                    /**
                     *  {@inheritDoc}
                     */
                    public void librariesLoaded( UpdateableClassLoader loader )
                    {
                        // nothing to do
                    }

                    /**
                     *  {@inheritDoc}
                     */
                    public void addedUrl( URL url )
                    {
                        // The queue can still be null here if no search has run yet, so it is
                        // created on demand.
                        if( urlsToCheck == null )
                        {
                            urlsToCheck = new ArrayList<URL>();
                        }
                        urlsToCheck.add( url );
                    }
                } );
        }
    }

    /**
     * this array contains file names to jar files which should not be scanned
     * for classes
     */
    private static ArrayList<String> skipJars = new ArrayList<String>();

    /*
     * status, possible values
     */
    private static final int STATUS_IDLE = 0;

    /**
     * Set by run while a search is active.
     */
    private static final int STATUS_SEARCHING = 1;

    /**
     * Set by interrupt; checkStatus reacts to this value, not to the thread's interrupt flag.
     */
    private static final int STATUS_INTERRUPTED = 2;

    /*
     * current status of this thread
     */
    private int status;

    /**
     * Super class used to find JDBC drivers and to name the service-provider file read by
     * getAllDriverClassesWithServiceProvider.
     */
    static final Class DRIVER = java.sql.Driver.class;

    /**
     * Loaded by name in the static block below and left null when the class cannot be found.
     */
    static final Class DATABASE;

    /**
     * The lookup failure is only printed, so class initialization never fails because of a missing
     * Database class.
     */
    static
    {
        Class databaseClass = null;
        try
        {
            databaseClass = LoaderUtils.classForName( "com.inet.report.Database" );
        }
        catch( ClassNotFoundException e )
        {
            BaseUtils.printStackTrace( e );
        }
        DATABASE = databaseClass;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        //start searching
        try
        {
            // Marks the search active; the finally block returns to idle whether the search ends
            // normally, is interrupted, or throws.
            status = STATUS_SEARCHING;
            findSubClasses();
        }
        catch( InterruptedException ie )
        {
            return;
        }
        finally
        {
            status = STATUS_IDLE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void interrupt()
    {
        // The status is set before the thread interrupt so that the next checkStatus call sees it
        // and aborts.
        status = STATUS_INTERRUPTED;
        super.interrupt();
    }

    /**
     * Checks, if passed list contains a class with specified name
     * 
     * @param superClass the super class
     * @param clazzName the class name
     * @return true, if contains class
     */
    private boolean containsClass( Class superClass, String clazzName )
    {
        // The lookup also creates an empty list for an unseen super class, so the loop below
        // simply finds nothing.
        ArrayList list = getArrayListForSuperClassOrEmpty( superClass );
        // check for already known class by comparing the names
        for( int i = 0; i < list.size(); i++ )
        {
            // Classes are compared by name rather than identity, so the same class name is
            // recorded once even if loaded again.
            if( ( (Class)list.get( i ) ).getName().equals( clazzName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when name starts with any filter entry; for example "com.inet.report.Foo" is
     * filtered by "com.inet.report".
     */
    private static boolean isFiltered( String[] filter, String name )
    {
        if( filter == null || name == null )
        {
            return false;
        }
        for (String aFilter : filter) {
            if (name.startsWith(aFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks a directory tree recursively. The root call passes a null prefix, and each level
     * appends the folder name and a dot, so com/inet/X.class yields "com.inet.X".
     */
    private void findSubClassesInDirectory( File dir, String packagePrefix ) throws InterruptedException
    {
        checkStatus();
        // A filtered package prefix skips the whole subtree without listing it.
        if( isFiltered( packageFilter, packagePrefix ) )
        {
            return;
        }
        // listFiles returns null for unreadable or non-directory paths, which ends this branch
        // quietly.
        File[] files = dir.listFiles();
        if( files == null )
        {
            return;
        }
        for( int i = 0; i < files.length; i++ )
        {
            if( files[i].isDirectory() )
            {
                findSubClassesInDirectory( files[i], ( packagePrefix == null ? "" : packagePrefix ) + files[i].getName() + "." );
            }
            else if( files[i].getAbsolutePath().endsWith( ".class" ) )
            {
                // Removes the six characters of ".class" from the file name to get the simple
                // class name.
                String className = packagePrefix + files[i].getName().substring( 0, files[i].getName().length() - 6 );
                Class clazz;

                try
                {
                    // Loads without initializing, so static initializers of scanned classes do not
                    // run during the search.
                    clazz = Class.forName( className, false, classLoader == null ? getClass().getClassLoader() : classLoader );
                    for( int j = 0; j < superClasses.length; j++ )
                    {
                        // A match must be assignable, outside the filtered packages, and not yet
                        // recorded by name.
                        if( superClasses[j].isAssignableFrom( clazz ) && !isFiltered( packageFilter, className )
                            && !containsClass( superClasses[j], className ) )
                        {
                            // Adds the class to the shared list and updates the progress message.
                            foundClass( getArrayListForSuperClassOrEmpty( superClasses[j] ), clazz );
                            if( BaseUtils.isParanoid() )
                            {
                                BaseUtils.paranoid( "[ClassFinder] found sub class of " + superClasses[j].getName() + " : " + className );
                            }
                        }
                    }
                }
                catch( LinkageError e )
                {
                    // ignore
                }
                catch( ClassNotFoundException e )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Lists every entry of a jar or zip. Entry paths become dotted names, so "com/a/B.class"
     * becomes "com.a.B.class", which is checked against the filter and then stripped of ".class".
     */
    private void findSubClassesInJarFile( String jarFileName ) throws InterruptedException
    {

        checkStatus();
        ZipEntry zipEntry;
        String propertiesPart;
        String className;
        Class clazz;
        ZipFile f;

        try
        {
            // Any IOException from opening or reading the archive skips the whole file without a
            // message.
            f = new ZipFile( jarFileName );
            Enumeration entries = f.entries();
            while( entries.hasMoreElements() )
            {
                zipEntry = (ZipEntry)entries.nextElement();
                propertiesPart = zipEntry.getName().replace( '/', '.' );
                if( isFiltered( packageFilter, propertiesPart ) )
                {
                    continue;
                }
                if( propertiesPart.endsWith( ".class" ) )
                {
                    className = propertiesPart.substring( 0, propertiesPart.length() - 6 );
                    //try to load class itself
                    try
                    {
                        clazz = Class.forName( className, false, classLoader == null ? getClass().getClassLoader() : classLoader );
                        //if it could be loaded, check super class an all interfaces for filtered super-ifaces/classes
                        for( int j = 0; j < superClasses.length; j++ )
                        {
                            // Unlike the directory walk, the filter was already applied to the
                            // entry name above, so it is not repeated here.
                            if( superClasses[j].isAssignableFrom( clazz ) && !containsClass( superClasses[j], className ) )
                            {
                                foundClass( getArrayListForSuperClassOrEmpty( superClasses[j] ), clazz );
                                if( BaseUtils.isParanoid() )
                                {
                                    BaseUtils.paranoid( "[ClassFinder] found sub class of " + superClasses[j].getName() + " : " + className );
                                }
                            }
                        }
                    }
                    catch( Throwable t )
                    {
                        //ignore any class.forname Exception
                    }
                }
            }
            f.close();
        }
        catch( IOException ioe )
        {
            //ignore
        }
    }

    /**
     * Converts a URL string to a local path and scans it as a directory or archive; other paths
     * are ignored.
     */
    private void findSubClassesInURL( URL url ) throws InterruptedException
    {
        String url2check = url.toString();
        int pos = -1;
        File dir;

        //there are two possible urlFiles, with additional "jar:file:/" or with "file:/" at the beginning
        pos = url2check.indexOf( "jar:file:/" );
        if( pos != -1 )
        {
            // Drops the "jar:file:/" prefix and the two trailing characters. On Windows
            // "jar:file:/C:/lib/x.jar!/" gives "C:/lib/x.jar"; on '/' systems one character less
            // is cut, so "jar:file:/opt/x.jar!/" gives "/opt/x.jar".
            url2check = url2check.substring( pos + "jar:file:/".length() - ( File.separatorChar == '/' ? 1 : 0 ), url2check.length() - 2 );
        }
        else
        {
            pos = url2check.indexOf( "file:/" );
            if( pos != -1 )
            {
                // Same prefix handling without a suffix cut: "file:/opt/classes/" gives
                // "/opt/classes/" where the separator is '/'.
                url2check = url2check.substring( pos + "file:/".length() - ( File.separatorChar == '/' ? 1 : 0 ), url2check.length() );
            }
        }
        try
        {
            // A literal '+' is escaped first because URLDecoder turns '+' into a space; "%20"
            // still decodes to a space.
            url2check = URLDecoder.decode( url2check.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException iae )
        {
            // not escaped, the path is kept as is
        }
        dir = new File( url2check );
        // Directories start the recursive walk with no package prefix; only names ending in .jar
        // or .zip, case-insensitive, go to the archive walk.
        if( dir.exists() && dir.isDirectory() )
        {
            findSubClassesInDirectory( dir, null );
        }
        else if( url2check.toUpperCase().endsWith( ".JAR" ) || url2check.toUpperCase().endsWith( ".ZIP" ) )
        {
            // Skip names match anywhere in the path, so any path containing "junit.jar" is left
            // out.
            for( int i = 0; i < skipJars.size(); i++ )
            {
                if( url2check.indexOf( skipJars.get( i ) ) != -1 )
                {
                    return;
                }
            }
            findSubClassesInJarFile( url2check );
        }
    }

    /**
     * Checks status of thread and throws InterruptedException, if thread has stopped.
     * 
     * @throws InterruptedException thrown, if thread has stopped
     */
    private void checkStatus() throws InterruptedException
    {
        // Called at the start of every directory level and every archive, so an interrupt takes
        // effect at those points only.
        if( status == STATUS_INTERRUPTED )
        {
            throw new InterruptedException( "ClassFinder interrupted" );
        }
    }

    /**
     * Adds the class to the given list and puts its name into the progress message.
     */
    private void foundClass( ArrayList list, Class clazz )
    {
        list.add( clazz );
        fireFoundClass( clazz );
    }

    /**
     * Creates and stores an empty list on first access, so callers never receive null.
     */
    private static ArrayList getArrayListForSuperClassOrEmpty( Class superClass )
    {
        ArrayList retval = (ArrayList)foundClasses.get( superClass );
        if( retval == null )
        {
            retval = new ArrayList();
            foundClasses.put( superClass, retval );
        }
        return retval;
    }

    /**
     * Traverses the complete class path and searches the compiled classes for all classes that implement or extend one of the
     * given super classes.
     * 
     * @throws InterruptedException if thread was cancelled
     */
    void findSubClasses() throws InterruptedException
    {
        try
        {
            // Only the first search in the JVM seeds the queue; later searches process only URLs
            // queued since then.
            if( !classPathChecked )
            {
                classPathChecked = true;
                if( urlsToCheck == null )
                {
                    urlsToCheck = new ArrayList<URL>();
                }

                // check for the class path as it is set on startup of the virtual machine
                URL[] argumentUrls = getClassPathURLs();
                for( int i = 0; i < argumentUrls.length; i++ )
                {
                    urlsToCheck.add( argumentUrls[i] );
                }

                //also check the URLs of the updateable class loader
                if( classLoader != null && classLoader instanceof UpdateableClassLoader )
                {
                    // Also scans the URLs already known to the updateable class loader, in
                    // addition to the JVM class path.
                    URL[] urls = ( (UpdateableClassLoader)classLoader ).getUrls();
                    for( int i = 0; i < urls.length; i++ )
                    {
                        urlsToCheck.add( urls[i] );
                    }
                }
            }
            // Each additional jar is handed to the updateable class loader; the queue only grows
            // from this if the listener receives the added URL.
            for( URL jar : additionalJars )
            {
                ( (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader() ).addUrl( jar );
            }
            // The initial queue size is the base for percentages; the loop runs only while the
            // queue is non-empty, so it is not zero when fireProgress divides by it.
            int searchIndex = urlsToCheck.size();
            int progress = 0;
            while( urlsToCheck.size() > 0 )
            {
                //get next element
                URL curUrl = urlsToCheck.get( 0 );
                try
                {
                    fireSearchInLibrary( curUrl.toString() );
                    //find superclasses
                    findSubClassesInURL( curUrl );
                    progress++;
                    fireProgress( searchIndex, progress );
                }
                catch( Throwable t ) 
                {
                    // Throwable also catches the InterruptedException from checkStatus, so after
                    // an interrupt each remaining URL is dequeued without a scan and the method
                    // returns normally.
                    BaseUtils.printStackTrace( t );
                }
                finally
                {
                    // Removing in finally guarantees the queue shrinks even when scanning a URL
                    // fails, so the loop ends.
                    urlsToCheck.remove( curUrl );
                }
            }
        }
        finally
        {
            // Forces 100 percent however the search ended.
            fireProgress( 100, 100 );
            //make sure every super class has a list of found classes
            for( int i = 0; i < superClasses.length; i++ )
            {
                // Guarantees an entry per super class, so later reads find a list even for types
                // with no matches.
                getArrayListForSuperClassOrEmpty( superClasses[i] );
            }
        }
    }

    /**
     * Returns all URLs from the classpath the VM has started with.
     * 
     * @return an array of URLs with class path, may be length zero
     */
    private static URL[] getClassPathURLs()
    {
        // Splits java.class.path on the platform separator; on Unix "a.jar:lib/b.jar" yields two
        // file URLs.
        String classPath = System.getProperty( "java.class.path" );
        StringTokenizer splitClassPath = new StringTokenizer( classPath, File.pathSeparator );
        ArrayList helper = new ArrayList();
        while( splitClassPath.hasMoreTokens() )
        {
            helper.add( splitClassPath.nextToken() );
        }

        URL[] url = new URL[helper.size()];
        for( int i = 0; i < helper.size(); i++ )
        {
            try
            {
                // A path that cannot be turned into a URL leaves its array slot null.
                url[i] = new File( (String)helper.get( i ) ).toURI().toURL();
            }
            catch( MalformedURLException ex )
            {
                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( "[ClassFinder] could not generate URL for " + (String)helper.get( i ) );
                }
            }
        }

        return url;
    }

    /**
     * Creates a new class finder for drivers and databases.
     * 
     * @return the class finder
     */
    public static ClassFinder getClassFinderForDriverAndDatabaseClasses()
    {
        // The jars found in the library directories are added to the class loader when the search
        // starts.
        List additionalJars = BaseUtils.getLibDirectoryJars( BaseUtils.getLibDirectories() );
        // Searches for driver and Database subclasses, excluding anything under the
        // com.inet.report package prefix.
        return new ClassFinder( LoaderUtils.getUpdateableClassLoader(), new Class[] { DRIVER, DATABASE },
            new String[] { "com.inet.report" }, additionalJars );
    }

    /**
     * Returns all Driver classes that have a Service Provider.
     * 
     * @return the classes
     */
    public static Class[] getAllDriverClassesWithServiceProvider()
    {
        ArrayList list = new ArrayList();
        try
        {
            // Reads every service file for java.sql.Driver that the updateable class loader can
            // see.
            Enumeration<URL> resources = LoaderUtils.getUpdateableClassLoader().getResources( "META-INF/services/" + DRIVER.getName() );
            while( resources.hasMoreElements() )
            {
                URL url = resources.nextElement();
                BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream() ) );
                String line = null;
                while( ( line = reader.readLine() ) != null )
                {
                    // Text after '#' is a comment, so "org.x.Driver # local" becomes
                    // "org.x.Driver" after trimming.
                    int pos = line.indexOf( '#' );
                    if( pos != -1 )
                    {
                        line = line.substring( 0, pos );
                    }
                    line = line.trim();
                    if( line.length() > 0 )
                    {
                        try
                        {
                            // Loads with initialization, so the driver's static initializer runs
                            // here.
                            Class clazz = Class.forName( line, true, LoaderUtils.getUpdateableClassLoader() );
                            boolean found = false;
                            // Duplicate names across service files are added only once.
                            for( int index = 0; index < list.size(); index++ )
                            {
                                if( ( (Class)list.get( index ) ).getName().equals( line ) )
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if( !found )
                            {
                                list.add( clazz );
                            }
                        }
                        // a registered driver may depend on classes that are not available
                        catch( LinkageError ncdfe )
                        {
                            BaseUtils.printStackTrace( ncdfe );
                        }
                        catch( ClassNotFoundException cne )
                        {
                            // ignore
                        }
                    }
                }
            }
        }
        catch( IOException ex )
        {
            //ignore
        }
        Class[] retval = new Class[list.size()];
        retval = (Class[])list.toArray( retval );
        return retval;
    }

    /**
     * Returns all Driver and Database classes.
     * 
     * @return the classes
     */
    public static Class[] getAllDriverAndDatabaseClasses()
    {
        // Reads the static results of earlier searches; both lists are empty if no search has run.
        ArrayList alDrivers = getArrayListForSuperClassOrEmpty( DRIVER );
        ArrayList alDatabases = getArrayListForSuperClassOrEmpty( DATABASE );
        ArrayList list = new ArrayList();
        list.addAll( alDrivers );
        list.addAll( alDatabases );
        // also add the JdbcOdbcDriver if it is available
        try
        {
            // Uses the caller's class loader and is skipped silently when the class does not
            // exist.
            list.add( Class.forName( "sun.jdbc.odbc.JdbcOdbcDriver" ) );
        }
        catch( ClassNotFoundException e )
        {
            //ignore
        }

        Class[] cls = new Class[list.size()];
        cls = (Class[])list.toArray( cls );
        return cls;
    }

    /**
     * This method should be called, if a new class is found. It updates the progress text
     * 
     * @param c the new found class
     */
    private void fireFoundClass( Class c )
    {
        // The class name becomes the progress text shown through getMessage.
        m_message = c.getName();
    }

    /**
     * This method should be called, if a new jar library is starting to be searched in. It updates the progress text
     * 
     * @param libraryName name of the library
     */
    private void fireSearchInLibrary( String libraryName )
    {
        m_message = libraryName;
    }

    /**
     * This methods calculates progress and stores it into members.
     * 
     * @param complete the complete number of classes
     * @param progress the progress of classes
     */
    private void fireProgress( int complete, int progress )
    {
        // Integer percent rounded down; 3 of 8 URLs gives 100 * 3 / 8 = 37.
        m_value = 100 * progress / complete;
    }

    /**
     * Gets the current progress value in percent.
     * 
     * @return a value between 0 and 100
     */
    @Override
    public int getValue()
    {
        return m_value;
    }

    /**
     * Gets the current message.
     * 
     * @return the message. The message describes the current operation
     */
    @Override
    public String getMessage()
    {
        return m_message;
    }

}

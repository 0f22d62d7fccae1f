package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ProgressThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This Class searches the available Classes in the Classpath for specified subClasses. 
 * The current implementation searches the JDBC drivers in the classpath.
 */ 
public class DriverClasses extends ProgressThread {

    /** The Classes for which the subClasses shall be searched. */
    private Class[] targetClasses = null;

    /** Packages or Classes that should not be considered. */
    private String[] excludedPrefixes = null;

    /** The ClassLoader that shall be used (May be null) **/
    private static ClassLoader classLoader = null;

    /**
     * Maps each target class to the list of its found subclasses. The map is static, so results
     * accumulate across instances and repeated scans; lists are created on demand by
     * getSubclassList.
     */
    private static HashMap subclassCache = new HashMap();

    /**
     * Queue of URLs still to scan. Null means the initial classpath has not been collected yet;
     * once scanClasspath has run it stays non-null and later only receives URLs reported by the
     * class loader listener.
     */
    private static ArrayList pendingUrls = null;

    /**
     * Percentage read by getProgress; the wait message below is first the URL being scanned, then
     * the name of the last class found.
     */
    private int progress = 0;

    private String currentName = "";

    /**
     * Creates a new Instance for Searching the classPath.
     *
     * @param loader the ClassLoader that shall be used to load the located classes (May be null)
     * @param targetClasses the Classes for which the subClasses shall be searched
     * @param excludedPrefixes some Packages or Classes that should not be considered
     */
    DriverClasses( ClassLoader loader, Class[] targetClasses, String[] excludedPrefixes ) {
        // Some well known JAR files that we can skip
        ignoredJars.add( "rt.jar" );
        ignoredJars.add( "swt.jar" );
        ignoredJars.add( "eclipse.jar" );
        ignoredJars.add( "jbuilder.jar" );
        ignoredJars.add( "j2ee.jar" );

        // idle
        runState = 0;
        // The loader is kept in a static field, so the most recently constructed instance decides
        // which loader every instance uses in scanDirectory and scanJar.
        DriverClasses.classLoader = loader;
        this.targetClasses = targetClasses;
        this.excludedPrefixes = excludedPrefixes;

        if( DriverClasses.classLoader instanceof UpdateableClassLoader ) {
            UpdateableClassLoader updatable = (UpdateableClassLoader) BaseUtils.getClassLoader();
            updatable.addClassLoaderListener( new UpdateableClassLoader.ClassLoaderListener() {

                // Subscribe to future classLoader updates
                public void onUrlAdded( URL url ) {
                    // URLs added to the loader later are queued here and picked up by the next
                    // scanClasspath run.
                    if( pendingUrls == null )
                        pendingUrls = new ArrayList();
                    pendingUrls.add( url );
                }
            } );
        }
    }

    /**
     * Names of archives scanUrl skips; they are matched as substrings anywhere in the candidate
     * path.
     */
    private static ArrayList ignoredJars = new ArrayList();

    /** 0 = idle, 1 = running, 2 = interrupted */
    private int runState;

    static final Class jdbcDriverClass = Driver.class;
    /**
     * Stays null when com.inet.report.Database cannot be loaded; the failure is only printed.
     */
    static final Class databaseClass;
    static {
        Class c = null;
        try {
            c = BaseUtils.loadClass( "com.inet.report.Database" );
        } catch( ClassNotFoundException e ) {
            BaseUtils.printStackTrace( e );
        }
        databaseClass = c;
    }

    /**
     * Performs the thread operation
     */
    @Override
    public void run() {
        try {
            // Marks the scan as running; interrupt() switches the state to 2 and the scanners stop
            // at their next checkInterrupted call.
            runState = 1;
            scanClasspath();
        } catch( InterruptedException ex ) {
            // Interruption.
        } finally {
            // Restore state
            runState = 0;
        }
    }

    /**
     * Interrupts, as soon as possible.
     */
    @Override
    public void interrupt() {
         // The scan loops poll this flag rather than the thread's interrupt status, so setting it
         // is what makes the scan stop at the next directory or archive.
         runState = 2;
         super.interrupt();
    }

    /**
     * Searches the internal List for a specific name. This avoids loading a class
     * with Class.forName when using a custom class loader. 
     *
     * @param targetClass The class for which the sublasses are searched
     * @param className the searched name
     * @return true, if className is already in the sublist of targetClass
     */
    private boolean containsClassName( Class targetClass, String className ) {
        // Compares by name rather than by Class identity, so a class met again in a later scan or
        // through another URL is not added twice.
        ArrayList classes = getSubclassList( targetClass );
        for( int i = 0; i < classes.size(); i++ ) {
            if( ((Class)classes.get( i )).getName().equals( className ) )
                return true;
        }
        return false;
    }

    /**
     * Checks whether a String starts with one of the Strings from the String Array.
     *
     * @param array the Strings to Check for
     * @param name the String to search the array for.
     * @return true, if the name starts with one of the Strings from array.
     */
    private static boolean startsWithAny( String[] array, String name ) {
        // A null prefix array or name never matches, so callers need no null checks.
        if( array == null || name == null )
            return false;
        for( int i = 0; i < array.length; i++ ) {
            if( name.startsWith( array[i] ) )
                return true;
        }
        return false;
    }

    /**
     * Looks for .class files in a file system directory.
     * 
     * @param dir the current directory, has to be a directory
     * @param prefix the package prefix of the files in this directory.
     */
    private void scanDirectory( File dir, String prefix ) throws InterruptedException {
        checkInterrupted();
        // prefix is null only for the root directory passed by scanUrl; startsWithAny treats that
        // as not excluded.
        if( startsWithAny( excludedPrefixes, prefix ) ) {
            // Do not even try further searches
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read; such a directory is skipped
        // silently.
        if( files == null )
            return;
        for( int i = 0; i < files.length; i++ ) {
            if( files[i].isDirectory() ) {
                scanDirectory( files[i],
                        ( prefix == null ? "" : prefix ) + files[i].getName() + "." );
            } else {
                if( files[i].getAbsolutePath().endsWith( ".class" ) ) {
                    String className = prefix + files[i].getName().substring( 0,
                            files[i].getName().length() - 6 );
                    Class c = null;
                    try {
                        // Loaded with initialize=false so static initializers of probed classes do
                        // not run; the loader of DriverClasses itself is used only when no loader
                        // was given.
                        c = Class.forName( className, false, DriverClasses.classLoader == null ? getClass().getClassLoader() : DriverClasses.classLoader );
                        for( int j = 0; j < targetClasses.length; j++ ) {
                            // The exclusion is checked again on the full class name, since the
                            // directory prefix alone may not match an entry naming a class.
                            if( targetClasses[j].isAssignableFrom( c ) && !startsWithAny( excludedPrefixes, className ) ) {
                                if( !containsClassName( targetClasses[j], className ) ) {
                                    addSubclass( getSubclassList( targetClasses[j] ), c );
                                    if( BaseUtils.isParanoidEnabled() )
                                        BaseUtils.logParanoid( (Object) ("[ClassFinder] found sub class of "
                                                + targetClasses[j].getName() + " : " + className ) );
                                }
                            }
                        }
                    } catch( ClassNotFoundException ex ) {
                    } catch( LinkageError ex ) {
                    }
                }
            }
        }
    }

    /**
     * Scans a JAR File for class files.
     *
     * @param jar the path to a JAR or ZIP file
     */
    private void scanJar( String jar )  throws InterruptedException {
        // Interruption is checked only before an archive is opened, so an archive already started
        // is scanned to its end.
        checkInterrupted();
        try {
            ZipFile file = new ZipFile( jar );
            Enumeration entries = file.entries();
            while( entries.hasMoreElements() ) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                // Entry paths use '/', so they are turned into dotted names before being compared
                // with the exclusion prefixes.
                String name = entry.getName().replace( '/', '.' );
                if( !startsWithAny( excludedPrefixes, name ) ) {
                    if( name.endsWith( ".class" ) ) {
                        // Drops the six characters of ".class", e.g. "org.Foo.class" becomes
                        // "org.Foo".
                        String className = name.substring( 0, name.length() - 6 );
                        Class c = null;
                        try {
                            // Classes are not initialized; Throwable is caught so a linkage error
                            // from a missing dependency skips only that class.
                            c = Class.forName( className, false, DriverClasses.classLoader == null ? getClass().getClassLoader() : DriverClasses.classLoader );
                            for( int j = 0; j < targetClasses.length; j++ ) {
                                if( targetClasses[j].isAssignableFrom( c ) ) {
                                    if( !containsClassName( targetClasses[j], className ) ) {
                                        addSubclass( getSubclassList( targetClasses[j] ), c );
                                        if( BaseUtils.isParanoidEnabled() )
                                            BaseUtils.logParanoid( (Object) ("[ClassFinder] found sub class of " + targetClasses[j].getName() + " : " + className) );
                                    }
                                }
                            }
                        } catch( Throwable t ) {
                            // Not loaded
                        }
                    }
                }
            }
            file.close();
        } catch( IOException ex ) {
            // unreadable archives are skipped
        }
    }

    /**
     * Removes paths that identify an URL such as jar: or file:/ and loads
     * the class files/jars located in the path String.
     *
     * @param url a path to a jar or directory
     */
    private void scanUrl( URL url ) throws InterruptedException {
        String string = url.toString();
        String candidate = string;

        // Parse classPath element
        int index = -1;
        // Example: "jar:file:/C:/lib/a.jar!/" loses its ten-character "jar:file:/" and the
        // trailing "!/", leaving "C:/lib/a.jar"; "file:/C:/classes/" leaves "C:/classes/".
        if( (index = string.indexOf( "jar:file:/" )) != -1 ) {
            // jar:
            candidate = string.substring( index + 10, string.length() - 2 );
        } else if( ( index = string.indexOf( "file:/" ) ) != -1 ) {
            // Standard (Directory)
            candidate = string.substring( index + ( File.separatorChar == '\\' ? 6 : 5 ), string.length() );
        }

        // and.. scan
        File file = new File( candidate );
        // Existing directories are walked; other paths are scanned only when they end with .jar or
        // .zip in any letter case, everything else is ignored.
        if( file.exists() && file.isDirectory() ) {
            // Directory scan
            scanDirectory( file, null );
        } else if( candidate.toUpperCase().endsWith( ".JAR" ) || candidate.toUpperCase().endsWith( ".ZIP" ) ) {
            for( int i = 0; i < ignoredJars.size(); i++ )
                if( candidate.indexOf( (String)ignoredJars.get( i ) ) != -1 )
                    return;
            // JAR Scan
            scanJar( candidate );
        }
    }

    /**
     * Checks whether the search thread should be interrupted.
     * The result of the calling scanner method should be ignored if
     * the search thread is interrupted..
     */
    private void checkInterrupted() throws InterruptedException {
        if( runState == 2 ) {
            throw new InterruptedException( "ClassFinder interrupted" );
        }
    }

    /**
     * Adds a new Class to the list of matching subclasses
     */
    private void addSubclass( ArrayList all, Class c ) {
        // The last found class also becomes the wait message.
        all.add( c );
        setCurrentClass( c );
    }

    /**
     * Returns the cached list for a target class, creating and storing an empty one first, so
     * callers never get null.
     */
    private static ArrayList getSubclassList( Class c ) {
        ArrayList all = (ArrayList)subclassCache.get( c );
        if( all == null ) {
            all = new ArrayList();
            subclassCache.put( c, all );
        }
        return all;
    }

    /**
     * Scans all pending URLs of the classpath for subclasses of the target classes
     */
    void scanClasspath() throws InterruptedException {
        // The first run collects java.class.path plus the URLs already known to an updatable
        // loader; later runs only scan URLs queued since then.
        if( pendingUrls == null ) {
            pendingUrls = new ArrayList();
            URL[] urls = getClasspathUrls();
            for( int i = 0; i < urls.length; i++ )
                pendingUrls.add( urls[i] );

            if( classLoader != null && classLoader instanceof UpdateableClassLoader ) {
                UpdateableClassLoader curl = (UpdateableClassLoader)classLoader;
                URL[] newUrls = curl.getUrls();
                for( int i = 0; i < newUrls.length; i++ )
                    pendingUrls.add( newUrls[i] );
            }
        }

        // Progress is measured against the queue size at the start of the loop.
        int total = pendingUrls.size();
        int index = 0;
        while( pendingUrls.size() > 0 ) {
            URL url = (URL)pendingUrls.get( 0 );

            setCurrentName(url.toString());

            scanUrl( url );
            index++;

            updateProgress(total, index);

            // Remove first scanned URL
            pendingUrls.remove( url );
        }

        // Also covers an empty queue, where the loop never calls updateProgress and no division by
        // zero occurs.
        updateProgress(100, 100);

        // After a completed scan every target class has a list, possibly empty.
        for( int i = 0; i < targetClasses.length; i++ ) {
            // make sure a list exists for every target class
            getSubclassList( targetClasses[i] );
        }
    }

    /**
     * Returns the JARs and Class-Directories from the java.class.path property
     */
    private static URL[] getClasspathUrls() {
        String classpath = System.getProperty( "java.class.path" );
        StringTokenizer st = new StringTokenizer( classpath, File.pathSeparator );
        ArrayList tokens = new ArrayList();
        while( st.hasMoreTokens() )
            tokens.add( st.nextToken() );
        URL[] result = new URL[tokens.size()];
        for( int i = 0; i < tokens.size(); i++ ) {
            try {
                File file = new File( (String) tokens.get( i ) );
                URL url = file.toURI().toURL();
                result[i] = url;
            } catch( MalformedURLException ex ) {
                if(BaseUtils.isParanoidEnabled()) {
                    BaseUtils.logParanoid( (Object) ("[ClassFinder] could not generate URL for " + (String) tokens.get( i )) );
                }
            }
        }
        return result;
    }

    /**
     * Creates a DriverClasses object that searches for JDBC Drivers and Database subclasses in the classpath
     * and uses the default ClassLoader.
     * 
     * @return a pre-configured instance of DriverClasses
     */
    public static DriverClasses createDefault() {
        // Classes below com.inet.report are excluded, so only subclasses outside that package are
        // collected.
        return new DriverClasses( BaseUtils.getClassLoader(),
                new Class[] { jdbcDriverClass, databaseClass },
                new String[] { "com.inet.report" } );
    }
    
    /**
     * Loads all avaibale Driver classes that are announced in the META-INF/services files.
     * 
     * @return An Array of Driver classes
     */
    public static Class[] loadServiceDrivers() {
        ArrayList result = new ArrayList();
        // An IOException from any service file ends the whole search; drivers collected up to then
        // are still returned.
        try {
            // Every java.sql.Driver service file visible to the loader is read, one per archive or
            // directory that provides it.
            Enumeration en = BaseUtils.getClassLoader().getResources( "META-INF/services/java.sql.Driver" );
            while( en.hasMoreElements() ) {
                URL url = (URL)en.nextElement();
                BufferedReader r = new BufferedReader( new InputStreamReader( url.openStream() ) );
                String driver = null;
                while( (driver = r.readLine()) != null ) {
                    // Text after '#' is a comment in the service file format; lines left empty
                    // after trimming are skipped.
                    int indx = driver.indexOf( '#' );           // Remove comments
                    if( indx != -1 )
                        driver = driver.substring( 0, indx );
                    driver = driver.trim();
                    if( driver.length() > 0 && !result.contains( driver ) ) {
                        try {
                            // The one-argument Class.forName initializes the class, so its static
                            // initializer runs; names that do not resolve are skipped.
                            Class driverClass = Class.forName( driver );
                            boolean found = false;
                            // Deduplicates by class name, since several service files may list the
                            // same driver.
                            for( int i = 0; i < result.size(); ++i ) {
                                if( ((Class)result.get( i )).getName().equals( driver ) ) {
                                    found = true;
                                    break;
                                }
                            }
                            if( !found )
                                result.add( driverClass );
                        } catch( ClassNotFoundException e ) {
                        } catch( LinkageError e ) {
                        }
                    }
                }
            }
        } catch( IOException e ) {
            // can ignore this
        }
        return (Class[])result.toArray( new Class[result.size()] );
    }

    /**
     * Returns the found subclasses of Driver and Database and the JDBC-ODBC bridge if available.
     *
     * @return An Array of Driver classes
     */
    public static Class[] getAllDrivers(){
        // Reads only the static cache, so before any scan both lists are empty; Driver subclasses
        // come first, then Database subclasses.
        ArrayList subclasses = getSubclassList(jdbcDriverClass);
        ArrayList subclasses2 = getSubclassList(databaseClass);
        ArrayList result = new ArrayList();
        result.addAll(subclasses);
        result.addAll(subclasses2);
        try {
            // The JDBC-ODBC bridge is added only when the runtime provides that class.
            result.add( Class.forName( "sun.jdbc.odbc.JdbcOdbcDriver" ) );
        } catch( ClassNotFoundException e ) {
            // this can be ignored
        }
        return (Class[]) result.toArray(new Class[result.size()]);
    }

    /**
     * Sets the name of the last found class as the current message.
     */
    private void setCurrentClass(Class c) {
        this.currentName = c.getName();
    }

    private void setCurrentName(String name) {
        this.currentName = name;
    }

    private void updateProgress(int count, int index) {
        // Integer percentage, e.g. 3 of 8 URLs gives 37; count must not be zero.
        this.progress = 100 * index / count;
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public String getWaitMessage() {
        return this.currentName;
    }
}

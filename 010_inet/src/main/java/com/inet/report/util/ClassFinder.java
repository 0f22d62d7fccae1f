package com.inet.report.util;

import com.inet.classloader.LoaderUtils;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.report.BaseUtils;
import com.inet.report.ProgressTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class tries to find classes of which the superclass has the interface <code>Driver</code> (or Database).
 */
public class ClassFinder extends ProgressTask {

    /**
     * The super classes of the result classes.
     */
    private Class[] superClasses = null;

    /**
     * The package names to ignore.
     */
    private String[] packageFilter = null;

    /**
     * This field is static but is assigned by every constructor. The last ClassFinder created
     * therefore decides which loader all instances use when they resolve scanned classes.
     */
    private static ClassLoader classLoader = null;

    /**
     * The cache for the subclasses.
     */
    private static HashMap subclassCache = new HashMap();

    /**
     * The URLs to proceed.
     */
    private static ArrayList<URL> pendingUrls = null;

    /**
     * The progress value.
     */
    private int value = 0;

    /**
     * The current progress message.
     */
    private String message = "";

    /**
     * Jars that will be scanned additionally
     */
    private final List<URL> additionalJars;

    /**
     * Define jars that do not need to be scanned.
     */
    private static ArrayList<String> excludedJarNames = new ArrayList<String>();
    {
        // This is an instance initializer, not a static one, so every new ClassFinder appends
        // these names again to the shared static list. The list grows with duplicates, but the
        // contains-style check in scanUrl still works.
        excludedJarNames.add( "rt.jar" );
        excludedJarNames.add( "swt.jar" );
        excludedJarNames.add( "eclipse.jar" );
        excludedJarNames.add( "jbuilder.jar" );
        excludedJarNames.add( "j2ee.jar" );
        excludedJarNames.add( "junit.jar" );
        excludedJarNames.add( "ReportViewer.jar" );
        excludedJarNames.add( "jfreechartCC.jar" );
        excludedJarNames.add( "jcommon.jar" );
        excludedJarNames.add( "activation.jar" );
        excludedJarNames.add( "mail.jar" );
        excludedJarNames.add( "swing-layout.jar" );
        excludedJarNames.add( "swing-worker.jar" );
        excludedJarNames.add( "commons-logging.jar" );
        excludedJarNames.add( "jortho.jar" );
        excludedJarNames.add( "JWebEngine.jar" );
        excludedJarNames.add( "TableLayout.jar" );
        excludedJarNames.add( "SBSTutorial.jar" );
        excludedJarNames.add( "CC-GuiLib.jar" );
        excludedJarNames.add( "jhall.jar" );
        excludedJarNames.add( "CCservlet-api-2.5.jar" );
        excludedJarNames.add( "CCjetty.jar" );
        excludedJarNames.add( "CCjetty-util.jar" );
        excludedJarNames.add( "gwt-servlet.jar" );
        excludedJarNames.add( "Echo2_App.jar" );
        excludedJarNames.add( "Echo2_WebContainer.jar" );
        excludedJarNames.add( "Echo2_WebRender.jar" );
        excludedJarNames.add( "Echo2_Extras_App.jar" );
        excludedJarNames.add( "Echo2_Extras_WebContainer.jar" );
        excludedJarNames.add( "Echo2_FileTransfer_App.jar" );
        excludedJarNames.add( "Echo2_FileTransfer_WebContainer.jar" );
        excludedJarNames.add( "commons-fileupload-1.0.jar" );
        excludedJarNames.add( "echopointng.jar" );
        excludedJarNames.add( "lucene-core.jar" );
        excludedJarNames.add( "compass.jar" );
        excludedJarNames.add( "milton-api-1.4.jar" );
        excludedJarNames.add( "milton-servlet-1.4.jar" );
        excludedJarNames.add( "mime-util.jar" );
        excludedJarNames.add( "webdavclient4j-core-0.92.jar" );
        excludedJarNames.add( "commons-httpclient-3.0.1.jar" );
        excludedJarNames.add( "commons-codec-1.3.jar" );
        excludedJarNames.add( "jdom-1.0.jar" );
        excludedJarNames.add( "JBarcodeBean.jar" );
        excludedJarNames.add( "jeuclid.jar" );
        excludedJarNames.add( "JGaugeBean.jar" );
        excludedJarNames.add( "svgSalamander-tiny.jar" );
        excludedJarNames.add( "ehcache-core.jar" );
        excludedJarNames.add( "slf4j-api-1.6.1.jar" );
    }

    /**
     * The status of this finder.
     * <ul>
     * <li> 0 ... canceled or idle status
     * <li> 1 ... working status
     * <li> 2 ... cancel requested
     * </ul>
     */
    private int status;

    /**
     * This set of superclasses is searched when scanning for JDBC drivers. It is always
     * java.sql.Driver.
     */
    final static Class<?> driverClass;
    /**
     * This may be null if the Database class cannot be loaded. getSubclassList and the scan loops
     * would then receive a null key or superclass.
     */
    final static Class<?> databaseClass;
    static {
        Class<?> jdbcDriver = Driver.class;

        Class<?> database = null;
        try {
            // Loaded by name, not by class literal, so that this class still loads when Database
            // is absent from the classpath.
            database = LoaderUtils.classForName( "com.inet.report.Database", ClassFinder.class );
        } catch( ClassNotFoundException e ) {
            // the Database class is not available
            BaseUtils.printStackTrace(e);
        }

        databaseClass = database;
        driverClass = jdbcDriver;
    }

    /**
     * Creates a <code>ClassFinder</code> instance.
     * @param classLoader the class loader
     * @param superClasses the classes whose subclasses are needed
     * @param packageFilter a array of package names that should be ignored
     * @param additionalJars also scan jars that are not in java.class.path
     */
    ClassFinder( ClassLoader classLoader, Class[] superClasses, String[] packageFilter,
                 List<URL> additionalJars )
    {
        super();
        status = 0;
        // Writes the static loader through an instance reference, which affects all other finders
        // as well.
        this.classLoader = classLoader;
        this.superClasses = superClasses;
        this.packageFilter = packageFilter;
        this.additionalJars = additionalJars;
    }

    /**
     * Runs one scan. An interruption ends the scan quietly, and the status always returns to 0
     * (idle) afterwards.
     */
    @Override
    public void run() {
        try
        {
            status = 1;
            scanClassPath();
        } catch (InterruptedException e) {
            return;
        }
        finally
        {
            status = 0;
        }
    }

    /**
     * Sets status 2 before delegating, so checkNotInterrupted stops the scan at the next directory
     * or jar boundary.
     */
    @Override
    public void interrupt() {
        status = 2;
        super.interrupt();
    }

    /**
     * Prevents adding the same class twice when it is reachable through more than one classpath
     * entry. The check compares names, not Class identity, so a class loaded by a second loader is
     * also skipped.
     */
    private boolean hasSubclassNamed( Class superClass, String className ) {
        ArrayList subclasses = getSubclassList(superClass);
        for (int i = 0; i < subclasses.size(); i++) {
            Class subClass = (Class)subclasses.get(i);
            if( subClass.getName().equals(className) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if the filters contain a match to the string.
     * @param filters the filter to check
     * @param name the name that should not start any of the filters
     * @return <code>true</code> if name starts with one of the filters
     */
    private static boolean startsWithAny(String[] filters, String name)
    {
        if (filters == null || name == null) {
            return false;
        }
        for (int i = 0; i < filters.length; i++) {
            String filter = filters[i];
            if( name.startsWith(filter) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans a directory and all its subdirectories.
     * @param directory the directory to scan
     * @param package_ the package the directory belongs to
     * @throws InterruptedException if the scanning should be canceled
     */
    private void scanDirectory(File directory, String package_) throws InterruptedException
    {
        checkNotInterrupted();
        if( startsWithAny(packageFilter, package_) )
        {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (int i=0; i<files.length; i++) {
            if( files[i].isDirectory() )
            {
                // Each directory name plus "." is appended to the package, so root/com/x/A.class
                // gives "com.x.A".
                scanDirectory(files[i], (package_ == null ? "" : package_) + files[i].getName() + ".");
            } else if( files[i].getAbsolutePath().endsWith(".class") ) {
                // Strips the 6-character ".class" suffix, so "Foo.class" becomes "Foo".
                String name = package_ + files[i].getName().substring(0, files[i].getName().length() - 6);
                try {
                    // initialize=false so that scanning loads classes without running their static
                    // initializers.
                    Class cls = Class.forName(name, false, (classLoader == null) ? getClass().getClassLoader() : classLoader);
                    for (int j = 0; j < superClasses.length; j++) {
                        if ( superClasses[j].isAssignableFrom(cls) && !startsWithAny(packageFilter, name) && !hasSubclassNamed(superClasses[j], name)) {
                            addSubclass(getSubclassList(superClasses[j]), cls);
                            if ( BaseUtils.isParanoid() ) {
                                BaseUtils.paranoid( "[ClassFinder] found sub class of " + superClasses[j].getName() + " : " + name);
                            }
                        }
                    }
                } catch (LinkageError e) {
                } catch (ClassNotFoundException e) {
                }
            }
        }
    }

    /**
     * Scans the classes of a jar file.
     * @param path the file path
     * @throws InterruptedException if the scanning should be canceled
     */
    private void scanJarFile(String path) throws InterruptedException
    {
        checkNotInterrupted();

        try
        {
            // The zip file is closed only on normal completion. An IOException thrown partway
            // through skips the close.
            ZipFile zipFile = new ZipFile(path);
            Enumeration enumeration = zipFile.entries();
            while( enumeration.hasMoreElements() )
            {
                // Entry paths use '/' separators. Converting them gives dotted names that can be
                // matched against package filters and passed to Class.forName.
                String name = ((ZipEntry)enumeration.nextElement()).getName().replace( '/', '.' );
                if( !startsWithAny(packageFilter, name) && name.endsWith(".class") )
                {
                    name = name.substring(0, name.length() - 6); // remove the ".class"
                    try {
                        Class cls = Class.forName(name, false, (classLoader == null) ? getClass().getClassLoader() : classLoader);
                        for (int j = 0; j < superClasses.length; j++) {
                            if ( superClasses[j].isAssignableFrom(cls) && !hasSubclassNamed(superClasses[j], name) ) {
                                addSubclass(getSubclassList(superClasses[j]), cls);
                                if ( BaseUtils.isParanoid() ) {
                                    BaseUtils.paranoid( "[ClassFinder] found sub class of " + superClasses[j].getName() + " : " + name);
                                }
                            }
                        }
                    } catch ( Throwable t ) {
                        // Ignore all Throwable classes
                    }
                }
            }
            zipFile.close();
        }
        catch( IOException ioe )
        {
            // file not found
        }
    }

    /**
     * Opens a URL and scans its subclasses and subdirectories (if given url is a directory).
     * @param url a URL of class path
     * @throws InterruptedException if the scanning should be canceled
     */
    private void scanUrl(URL url) throws InterruptedException
    {
        File file;
        String path = url.toString();
        // Strips the "jar:file:" prefix (and the following slash where paths do not start with
        // one) and the trailing two characters (the "!/" of a jar URL) to get a file path.
        int index = path.indexOf("jar:file:/");
        if( index != -1 )
        {
            path = path.substring(index + (File.separatorChar == '/' ? 9 : 10), path.length() - 2);
        }
        else if( ( index=path.indexOf("file:/") ) != -1 )
        {
            // "file:" is stripped the same way, so Unix absolute paths stay absolute.
            path = path.substring(index + (File.separatorChar == '/' ? 5 : 6), path.length());
        }
        // Escaped characters of the URL, such as "%20" for a space, are decoded.
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch( IllegalArgumentException e ) {
            // not escaped, the path is kept as is
        }
        file = new File(path);
        if(file.exists() && file.isDirectory() ) {
            //maybe some directory classes...
            scanDirectory(file, null);
        } else if( path.toUpperCase().endsWith(".JAR") || path.toUpperCase().endsWith(".ZIP") ) {
            // This is a substring match on the whole path, so any jar whose path merely contains
            // an excluded name is skipped too.
            for( int i=0; i<excludedJarNames.size(); i++ ) {
                if( path.indexOf(excludedJarNames.get(i)) != -1 ) {
                    return;
                }
            }
            scanJarFile(path);
        }
    }

    /**
     * Throws a <code>InterruptedException</code> if this finder is canceled.
     * @throws InterruptedException if canceled
     */
    private void checkNotInterrupted() throws InterruptedException
    {
        // Status 2 is set only by interrupt(). It is the sole cancellation signal checked during
        // scanning.
        if( status == 2 )
        {
            throw new InterruptedException("ClassFinder interrupted");
        }
    }

    /**
     * Adds a new subclass to the result list and sets it the current class name.
     * @param list list value
     * @param subclass the subclass to add
     */
    private void addSubclass(ArrayList list, Class subclass)
    {
        list.add(subclass);
        setCurrentClassName(subclass);
    }

    /**
     * Returns the subclass list of a superclass.
     * @param superclass the superclass
     * @return the subclass list
     */
    private static ArrayList getSubclassList(Class superclass)
    {
        // The cache is static and shared by all finders, so results build up across scans and
        // remain visible through the static getters.
        ArrayList subclasses = (ArrayList)subclassCache.get(superclass);
        if(subclasses == null)
        {
            subclasses = new ArrayList();
            subclassCache.put(superclass, subclasses);
        }
        return subclasses;
    }

    /**
     * Scans all URL of the System class path value (package sensitive).
     * @throws InterruptedException if the scanning should be canceled
     */
    void scanClassPath() throws InterruptedException
    {
        try {
            // The pending list is static and built only once. A scan cancelled midway leaves the
            // remaining URLs for the next call, while completed URLs are never rescanned.
            if( pendingUrls == null ) {
                pendingUrls = new ArrayList<URL>();
                URL[] classPathURLs = getClassPathUrls();
                for (int i = 0; i < classPathURLs.length; i++) {
                    pendingUrls.add(classPathURLs[i]);
                }
                // The instanceof test already rejects null, so the null check is redundant.
                if (classLoader != null && classLoader instanceof UpdateableClassLoader) {
                    URL[] urls = ((UpdateableClassLoader)classLoader).getUrls();
                    for (int i = 0; i < urls.length; i++) {
                        pendingUrls.add(urls[i]);
                    }
                }
            }
            // The extra jars are added to the global updateable loader, not to the scanned URL
            // list. They are found only if that loader is the one whose URLs were queued.
            for( URL lib: additionalJars )
            {
                ( (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader() ).addUrl( lib );
            }
            int pending = 0;
            // count is taken before the loop, so progress reaches 100 when every queued URL has
            // been handled.
            int count = pendingUrls.size();
            while( pendingUrls.size() > 0 )
            {
                URL currentUrl = pendingUrls.get(0);
                try {
                    setMessage("" + currentUrl);
                    scanUrl(currentUrl);
                    pending++;
                    // Progress does not advance for a URL that throws, because the catch below
                    // skips updateProgress. The finally block still ends the progress at 100.
                    updateProgress(count, pending);
                } catch ( Throwable e ) {
                    BaseUtils.printStackTrace(e);
                } finally {
                    // The URL is removed even on failure, so a URL that cannot be scanned does not
                    // loop forever.
                    pendingUrls.remove(currentUrl);
                }
            }
        } finally {
            updateProgress(100, 100);
            // Creates empty cache entries for every superclass, so the static getters never see a
            // missing list after a scan.
            for (int i = 0; i < superClasses.length; i++) {
                getSubclassList(superClasses[i]);
            }
        }
    }

    private static URL[] getClassPathUrls()
    {
        String classpath = System.getProperty("java.class.path");
        // The class path is split on the platform path separator.
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        ArrayList pathes = new ArrayList();
        while(st.hasMoreTokens())
        {
            pathes.add(st.nextToken());
        }
        URL[] urls = new URL[pathes.size()];
        for( int i = 0; i<pathes.size(); i++ )
        {
            try
            {
                // A URL that fails to build leaves a null slot in the array, which scanUrl would
                // then receive.
                urls[i] = new File((String)pathes.get( i ) ).toURI().toURL();
            }
            catch( MalformedURLException e )
            {
                if ( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( "[ClassFinder] could not generate URL for "+pathes.get( i ) );
                }
            }
        }
        return urls;
    }

    /**
     * Returns a new classfinder for all classes outside of the package com.inet.report that implement Database or Driver
     * @return The classfinder
     */
    public static ClassFinder getClassFinderForDriverAndDatabaseClasses(){
        List<URL> libs = LoaderUtils.getLibDirectoryJars(LoaderUtils.getLibDirectories());
        return new ClassFinder(LoaderUtils.getUpdateableClassLoader(),
                                new Class[] { driverClass, databaseClass },
                                new String[] { "com.inet.report" }, libs);
    }

    /**
     * Get all classes implementing the Interface Driver based on META-INF/services/java.sql.Driver.
     * <p>
     * Classes that are listed more than once are added only once.
     * 
     * @return an {@code array} of drivers.
     */
    public static Class[] getAllDriverClassesWithServiceProvider() {
        ArrayList<Class> classes = new ArrayList<Class>();
        try
        {
            // A single IOException from any provider file ends the whole lookup. The classes found
            // up to that point are still returned.
            Enumeration<URL> urls =LoaderUtils.getUpdateableClassLoader().getResources( "META-INF/services/java.sql.Driver" );
            while( urls.hasMoreElements() )
            {
                URL url = urls.nextElement();
                // The reader is never closed, and it decodes with the platform default charset.
                BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream() ) );
                String line = null;
                while( ( line = reader.readLine() ) != null )
                {
                    int commentIndex = line.indexOf( '#' );
                    if( commentIndex != -1 )
                    {
                        line = line.substring( 0, commentIndex );
                    }
                    line = line.trim();
                    if( line.length() > 0 )
                    {
                        try
                        {
                            // Uses Class.forName with initialization through the loader of the
                            // service file, so each driver's static initializer runs and registers it.
                            Class<?> driver = Class.forName( line, true, LoaderUtils.getUpdateableClassLoader() );
                            boolean innserClass = false;
                            for( int j = 0; j < classes.size(); j++ )
                            {
                                if( classes.get( j ).getName().equals( line ) )
                                {
                                    innserClass = true;
                                    break;
                                }
                            }
                            if( !innserClass )
                            {
                                classes.add( driver );
                            }
                        }
                        catch( LinkageError e )
                        {
                            // dependant class not part of the product
                            BaseUtils.printStackTrace( e );
                        }
                        catch( ClassNotFoundException e )
                        {
                            // expected behavior
                        }
                    }
                }
            }
        }
        catch( IOException e )
        {
            // should not happen
        }

        return classes.toArray( new Class[classes.size()] );
    }

    /**
     * Returns all drivers and database classes that are found.
     * @return all found drivers and database classes
     */
    public static Class[] getAllDriverAndDatabaseClasses()
    {
        // Reads only the cached scan results. This is empty until a ClassFinder scan has run.
        ArrayList driverClasses = getSubclassList(driverClass);
        ArrayList databaseClasses = getSubclassList(databaseClass);
        ArrayList classes = new ArrayList();
        classes.addAll(driverClasses);
        classes.addAll(databaseClasses);
        try
        {
            // The ODBC bridge is included whenever the running JVM still provides it. It is
            // absent, and silently skipped, on newer JREs.
            classes.add(Class.forName("sun.jdbc.odbc.JdbcOdbcDriver"));
        }
        catch (ClassNotFoundException e) {}
        return (Class[])classes.toArray(new Class[classes.size()]);
    }

    /**
     * Sets the message to the name of the class that was found last.
     * @param subclass the class that was found last time
     */
    private void setCurrentClassName(Class subclass)
    {
        message = subclass.getName();
    }

    /**
     * Sets the log message of the finder.
     *
     * @param message The current logging information.
     */
    private void setMessage( String message )
    {
        this.message  = message;
    }

    /**
     * Updates the progress value.
     * @param count the number of all operations
     * @param done the number of done operations
     */
    private void updateProgress(int count, int done)
    {
        // Integer percentage: 3 of 7 done gives 42. A count of 0 would throw, but an empty queue
        // never reaches this call except with (100, 100).
        value = (100 * done) / count;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

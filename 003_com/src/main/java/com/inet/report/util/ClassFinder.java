package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ProgressThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
 * The class ClassFinder does a background scan of the class path for sub classes
 * of given super classes and caches the found classes.
 *
 */
public class ClassFinder extends ProgressThread {

    /** The super classes whose sub classes are searched */
    private Class[]               superClasses         = null;
    /** Prefixes that should be excluded from lookup */
    private String[]              excludedPrefixes     = null;
    /** The classLoader */
    private static ClassLoader    loader               = null;
    /** The found classes for each super class */
    private static HashMap        foundClassCache      = new HashMap();

    /**
     * Shared by all instances: the listener can add URLs while a search is running, and search
     * consumes the list until it is empty.
     */
    private static ArrayList<URL> pendingUrls          = null;

    /** True once the class path and loader URLs have been queued by a search */
    private static boolean        classPathQueued      = false;

    /**
     * The current progress value 0-100
     */
    private int                   value                = 0;

    /**
     * The message progress value the current progress
     */
    private String                message              = "";

    private final List<URL>       extraUrls;

    /**
     * Constructor for the ClassFinder.
     *
     * @param loader The class loader.
     * @param superClasses Classes whose sub classes should be searched.
     * @param excludedPrefixes Prefixes that should be excluded from lookup. This param may be null.
     * @param extraUrls The extra urls to add to the class loader.
     */
    ClassFinder(ClassLoader loader, Class[] superClasses, String[] excludedPrefixes, List<URL> extraUrls) {
        // The names are matched as substrings of the path, so "mail.jar" also skips
        // "javamail.jar". The static list gains the same entries again for every new instance.
        skippedJarNames.add("rt.jar");
        skippedJarNames.add("swt.jar");
        skippedJarNames.add("eclipse.jar");
        skippedJarNames.add("jbuilder.jar");
        skippedJarNames.add("j2ee.jar");
        skippedJarNames.add("junit.jar");
        skippedJarNames.add("CC-Viewer.jar");
        skippedJarNames.add("jfreechartCC.jar");
        skippedJarNames.add("jcommon.jar");
        skippedJarNames.add("activation.jar");
        skippedJarNames.add("mail.jar");
        skippedJarNames.add("swing-layout.jar");
        skippedJarNames.add("swing-worker.jar");
        skippedJarNames.add("commons-logging.jar");
        skippedJarNames.add("jortho.jar");
        skippedJarNames.add("JWebEngine.jar");
        skippedJarNames.add("TableLayout.jar");
        skippedJarNames.add("SBSTutorial.jar");
        skippedJarNames.add("CC-GuiLib.jar");
        skippedJarNames.add("jhall.jar");
        skippedJarNames.add("CCservlet-api-2.5.jar");
        skippedJarNames.add("CCjetty.jar");
        skippedJarNames.add("CCjetty-util.jar");
        skippedJarNames.add("gwt-servlet.jar");
        skippedJarNames.add("jetty/jsp-api-2.0.jar");
        skippedJarNames.add("Echo2_App.jar");
        skippedJarNames.add("Echo2_WebContainer.jar");
        skippedJarNames.add("Echo2_WebRender.jar");
        skippedJarNames.add("Echo2_Extras_App.jar");
        skippedJarNames.add("Echo2_Extras_WebContainer.jar");
        skippedJarNames.add("Echo2_FileTransfer_App.jar");
        skippedJarNames.add("Echo2_FileTransfer_WebContainer.jar");
        skippedJarNames.add("commons-fileupload-1.0.jar");
        skippedJarNames.add("echopointng.jar");
        skippedJarNames.add("lucene-core.jar");
        skippedJarNames.add("compass.jar");
        skippedJarNames.add("slf4j-api-1.5.6.jar");
        skippedJarNames.add("slf4j-simple-1.5.6.jar");
        skippedJarNames.add("milton-api-1.4.jar");
        skippedJarNames.add("milton-servlet-1.4.jar");
        skippedJarNames.add("mime-util.jar");
        skippedJarNames.add("webdavclient4j-core-0.92.jar");
        skippedJarNames.add("commons-httpclient-3.0.1.jar");
        skippedJarNames.add("commons-codec-1.3.jar");
        skippedJarNames.add("jdom-1.0.jar");
        skippedJarNames.add("JBarcodeBean.jar");
        skippedJarNames.add("jeuclid.jar");
        skippedJarNames.add("JGaugeBean.jar");
        skippedJarNames.add( "svgSalamander-tiny.jar" );

        status = STATUS_IDLE;
        // The loader field is static, so creating a new finder changes the loader used by every
        // instance.
        this.loader = loader;
        this.superClasses = superClasses;
        this.excludedPrefixes = excludedPrefixes;
        this.extraUrls = extraUrls;
        // The listener is registered on the loader from BaseUtils, not on the loader argument; the
        // instanceof test only decides whether to register at all.
        if (this.loader instanceof UpdateableClassLoader) {
            //Register URLs that are added to the class loader later so that they are scanned too.
            ((UpdateableClassLoader)BaseUtils.getUpdateableClassLoader()).addClassLoaderListener(new UpdateableClassLoader.ClassLoaderListener() {
                @Override
                public void onUrlAdded(URL url) {
                    // The list is created lazily here, so a URL can arrive before the first
                    // search.
                    if(pendingUrls == null) {
                        pendingUrls = new ArrayList<URL>();
                    }
                    pendingUrls.add(url);
                }
            });
        }
    }

    /**
     * Jars that are always skipped.
     */
    private static ArrayList<String> skippedJarNames = new ArrayList<String>();
    /**
     * The status idle.
     */
    private static final int         STATUS_IDLE         = 0, //
            STATUS_SEARCHING = 1, //
            STATUS_INTERRUPTED = 2;
    /**
     * The current status.
     */
    private int                      status;
    /**
     * Driver class.
     */
    static final Class               driverClass = Driver.class, databaseClass;
    static {
        // If the class is missing, databaseClass stays null, and that null is later used as a
        // super class and as a map key.
        Class clazz = null;
        try {
            clazz = BaseUtils.classForName( "com.inet.report.Database" );
        } catch( ClassNotFoundException e ) {
            BaseUtils.printStackTrace( e );
        }
        databaseClass = clazz;
    }

    /**
     * Runs the ClassFinder.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            // The status is reset to idle in the finally block on every exit, including an
            // interrupt or an unchecked exception.
            status = STATUS_SEARCHING;
            search();
        } catch (InterruptedException ie) {
            // the search was interrupted, stop silently
        } finally {
            status = STATUS_IDLE;
        }
    }

    /**
     * Interrupts the ClassFinder.
     *
     * @see java.lang.Thread#interrupt()
     */
    @Override
    public void interrupt() {
        // The status is set before the thread interrupt, so the next checkInterrupted call stops
        // the scan even if the thread flag is cleared.
        status = STATUS_INTERRUPTED;
        super.interrupt();
    }

    /**
     * @param clazz The super class.
     * @param className The class name.
     * @return True if a class with this name was already found for the super class.
     */
    private boolean hasFoundClassNamed(Class clazz, String className) {
        // Linear search by name, so finding one class is O(n) in the number already found; the
        // same class from two roots is kept only once.
        ArrayList foundList = getFoundList(clazz);
        for (int i = 0; i < foundList.size(); i++) {
            if (((Class)foundList.get(i)).getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates whether the string starts with any of the prefixes
     *
     * @param prefixes The all prefixes.
     * @param str The checking String.
     * @return true if does
     */
    private static boolean startsWithAny(String[] prefixes, String str) {
        if (prefixes == null || str == null) {
            return false;
        }
        for (int i = 0; i < prefixes.length; i++) {
            if (str.startsWith(prefixes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the directory.
     *
     * @param dir The folder.
     * @param prefix The package prefix of the folder, null for a class path root.
     * @throws InterruptedException If the search was interrupted.
     */
    private void scanDirectory(File dir, String prefix) throws InterruptedException {
        checkInterrupted();
        // A null prefix, used for a class path root, never matches, so roots are always listed.
        if (startsWithAny(excludedPrefixes, prefix)) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory.
        if (files == null) {
            // the directory could not be read
            return;
        }
        String packagePrefix = prefix == null ? "" : prefix;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                scanDirectory(files[i], packagePrefix + files[i].getName() + ".");
            } else if (files[i].getAbsolutePath().endsWith(".class")) {
                // Removes the 6-character ".class" suffix, so "Foo.class" under prefix "a.b."
                // becomes "a.b.Foo".
                String className = packagePrefix + files[i].getName().substring(0, files[i].getName().length() - 6);
                try {
                    // load the class without initializing it
                    Class clazz = Class.forName(className, false, loader == null ? getClass().getClassLoader() : loader);
                    for (int j = 0; j < superClasses.length; j++) {
                        // The full class name is checked against the excluded prefixes again,
                        // because a root directory is not filtered by prefix.
                        if (superClasses[j].isAssignableFrom(clazz) && !startsWithAny(excludedPrefixes, className)
                                && !hasFoundClassNamed(superClasses[j], className)) {
                            addFoundClass(getFoundList(superClasses[j]), clazz);
                            if (BaseUtils.isParanoid()) {
                                BaseUtils.paranoid("[ClassFinder] found sub class of " + superClasses[j].getName() + " : "
                                        + className);
                            }
                        }
                    }
                } catch (LinkageError le) {
                    // skip classes whose dependencies are missing
                } catch (ClassNotFoundException cnf) {
                    // silently ignore the missing classes
                }
            }
        }
    }

    /**
     * scans a jar file
     *
     * @param file jar file identified by string
     * @throws InterruptedException if the search was interrupted
     */
    private void scanJar(String file) throws InterruptedException {
        checkInterrupted();
        try {
            // On an exception other than IOException the zip file is left open.
            ZipFile zf = new ZipFile(file);
            Enumeration entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry)entries.nextElement();
                // An entry "a/b/C.class" becomes "a.b.C.class", so the prefix test uses the dotted
                // name.
                String className = ze.getName().replace('/', '.');
                if (startsWithAny(excludedPrefixes, className)) {
                    continue; // no need to process further
                }
                if (className.endsWith(".class")) {
                    className = className.substring(0, className.length() - 6);
                    try {
                        // load the class without initializing it
                        Class clazz = Class.forName(className, false, loader == null ? getClass().getClassLoader() : loader);
                        for (int i = 0; i < superClasses.length; i++) {
                            if (superClasses[i].isAssignableFrom(clazz) && !hasFoundClassNamed(superClasses[i], className)) {
                                addFoundClass(getFoundList(superClasses[i]), clazz);
                                if (BaseUtils.isParanoid()) {
                                    BaseUtils.paranoid("[ClassFinder] found sub class of " + superClasses[i].getName()
                                            + " : " + className);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Classes that cant be loaded from a jar can be ignored, because the process is background only.
                    }
                }
            }
            zf.close();
        } catch (IOException e) {
            // ignore jars that cannot be read
        }
    }

    /**
     * scans an url for classes
     *
     * @param url a url as string
     * @throws InterruptedException if the search was interrupted
     */
    private void scanUrl(URL url) throws InterruptedException {
        String path = url.toString();
        int i = path.indexOf("jar:file:/");
        if (i != -1) {
            // From "jar:file:/x/y.jar!/", the scheme and the 2-character "!/" tail are removed; the
            // slash after "jar:file:" stays where paths start with one. This assumes the URL ends with "!/".
            path = path.substring(i + (File.separatorChar == '/' ? 9 : 10), path.length() - 2);
        } else {
            i = path.indexOf("file:/");
            if (i != -1) {
                // From "file:/x/y" the "file:" is removed, and the following slash too where paths
                // do not start with one.
                path = path.substring(i + (File.separatorChar == '/' ? 5 : 6), path.length());
            }
        }
        // Escaped characters of the URL, such as "%20" for a space, are decoded.
        try {
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException iae) {
            // not escaped, the path is kept as is
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            scanDirectory(file, null);
        } else if (path.toUpperCase().endsWith(".JAR") || path.toUpperCase().endsWith(".ZIP")) {
            for (int j = 0; j < skippedJarNames.size(); j++) {
                if (path.indexOf(skippedJarNames.get(j)) != -1) {
                    return;
                }
            }
            scanJar(path);
        }
    }

    /**
     * Checks that the ClassFinder is interrupted.
     *
     * @throws InterruptedException If the ClassFinder is interrupted.
     */
    private void checkInterrupted() throws InterruptedException {
        // The status field is polled instead of Thread.interrupted(), so blocking calls are not
        // relied on for cancellation.
        if (status == STATUS_INTERRUPTED) {
            throw new InterruptedException("ClassFinder interrupted");
        }
    }

    /**
     * Add a class to the result array
     *
     * @param result result array
     * @param clazz class which is found
     */
    private void addFoundClass(ArrayList result, Class clazz) {
        result.add(clazz);
        setMessageFromClass(clazz);
    }

    /**
     * Returns the classes found so far for the given super class, creating the list if needed
     */
    private static ArrayList getFoundList(Class clazz) {
        // This uses a static HashMap that is not synchronized, so results add up across searches
        // and instances.
        Object al = foundClassCache.get(clazz);
        if (al == null) {
            al = new ArrayList();
            foundClassCache.put(clazz, al);
        }
        return (ArrayList)al;
    }

    /**
     * Searches for all classes of the type superclass in the classpath
     * @throws InterruptedException if the search was interrupted
     */
    void search() throws InterruptedException {
        // The class path and loader URLs are queued only on the first search.
        if (!classPathQueued) {
            classPathQueued = true;
            if (pendingUrls  == null) {
                pendingUrls = new  ArrayList<URL>();
            }
            URL urls[] = getClassPathUrls();
            for (int i = 0; i < urls.length; i++) {
                pendingUrls.add(urls[i]);
            }
            if (loader != null && loader instanceof UpdateableClassLoader) {
                URL[] classLoaderUrls = ((UpdateableClassLoader)loader).getUrls();
                for (int i = 0; i < classLoaderUrls.length; i++) {
                    pendingUrls.add(classLoaderUrls[i]);
                }
            }
        }

        // Adding a URL fires the listener registered in the constructor, so these URLs are queued
        // in pendingUrls and scanned by the loop below.
        for (URL url : extraUrls) {
            ((UpdateableClassLoader)BaseUtils.getUpdateableClassLoader()).addUrl(url);
        }

        // searching
        int pendingSize = pendingUrls.size();
        int progressCounter = 0;
        while (pendingUrls.size() > 0) {
            // Each URL is read from the head of the list and removed only after its scan, so a URL
            // added meanwhile is handled in the same loop.
            URL url = pendingUrls.get(0);
            setMessage(url.toString());
            scanUrl(url);
            progressCounter += 1;
            updateProgress(pendingSize, progressCounter);
            // Removes the first equal element, which is the head just scanned.
            pendingUrls.remove(url);
        }
        updateProgress(100, 100);

        // make sure a result list exists for each super class
        for (int i = 0; i < superClasses.length; i++) {
            // Creates an empty list for every super class, so getAllDrivers never sees null after
            // a search.
            getFoundList(superClasses[i]);
        }
    }

    /**
     * Get the URLs for all libraries in CLASSPATH
     *
     * @return array of items in CLASSPATH
     */
    private static URL[] getClassPathUrls() {
        String paths = System.getProperty("java.class.path");
        // The class path is split on the platform path separator.
        StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
        ArrayList pathList = new ArrayList();
        while (st.hasMoreTokens()) {
            pathList.add(st.nextToken());
        }
        URL result[] = new URL[pathList.size()];
        for (int i = 0; i < pathList.size(); i++) {
            try {
                // If this conversion fails, the array entry stays null; scanUrl would then fail on
                // url.toString().
                result[i] = new File((String)pathList.get(i)).toURI().toURL(); // toURI fixes invalid encoding of blanks
            } catch (MalformedURLException e) {
                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid("[ClassFinder] could not generate URL for " + (String)pathList.get(i));
                }
            }
        }
        // result contains all URL bases from the CLASSPATH
        return result;
    }

    /**
     * Creates a new ClassFinder for JDBC drivers and databases. The returned ClassFinder is not started.
     *
     * @param classUrls The additional urls to add to the class loader.
     * @return the classFinder
     */
    public static ClassFinder create(List<URL> classUrls) {
        // Excluding "com.inet.report" keeps the scan away from the library's own classes.
        ClassFinder classFinder = new ClassFinder(BaseUtils.getUpdateableClassLoader(), new Class[] { driverClass,
                databaseClass }, new String[] { "com.inet.report" }, classUrls);
        return classFinder;
    }

    /** Service files for jdbc-drivers according to jdbc 4.0 spec */
    private static final String SERVICE_FILE = "META-INF/services/java.sql.Driver";

    /**
     * Finds all drivers which register themself in the service files for jdbc 4.0 drivers.
     * @return the found driver classes
     */
    public static Class[] findJdbcDriversFromServices() {
        ArrayList result = new ArrayList();
        Enumeration drivers;
        try {
            drivers = BaseUtils.getUpdateableClassLoader().getResources(SERVICE_FILE);
            while (drivers.hasMoreElements()) {
                URL url = (URL)drivers.nextElement();
                InputStream is = url.openStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = in.readLine()) != null) {
                    // may contain comments with #, skip anything after #
                    int comment = line.indexOf('#');
                    if (comment != -1) {
                        line = line.substring(0, comment);
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        try {
                            // The driver is loaded and initialized through the loader that supplied
                            // the service file.
                            Class cls = Class.forName(line, true, BaseUtils.getUpdateableClassLoader());

                            // skip multiple occurrences
                            boolean alreadyFound = false;
                            // The same driver listed in several service files is added once,
                            // matched by class name.
                            for (int i = 0; i < result.size(); i++) {
                                Class existing = (Class)result.get(i);
                                if (existing.getName().equals(line)) {
                                    alreadyFound = true;
                                    break;
                                }
                            }
                            if (!alreadyFound) {
                                result.add(cls);
                            }
                        } catch (ClassNotFoundException cnf) {
                            // just ignore driver can't be found
                        } catch (LinkageError le) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            // just ignore service files could'nt be loaded
        }
        return (Class[])result.toArray(new Class[result.size()]);
    }

    /**
     * Returns all the drivers if they are already known
     */
    public static Class[] getAllDrivers() {
        ArrayList jdbcDrivers = getFoundList(driverClass);
        ArrayList cachedDrivers = getFoundList(databaseClass);
        ArrayList drivers = new ArrayList();
        drivers.addAll(jdbcDrivers);
        drivers.addAll(cachedDrivers);
        // add the JDBC-ODBC bridge if it is available
        try {
            // Added without a duplicate check, so the bridge class appears twice if the scan has
            // already found it.
            drivers.add(Class.forName("sun.jdbc.odbc.JdbcOdbcDriver"));
        } catch (ClassNotFoundException e) {
            // ignore
        }
        return (Class[])drivers.toArray(new Class[drivers.size()]);
    }

    /**
     * Generate a progress message from the class name
     * @param driverClass The driver to take the name from for the progress string.
     */
    private void setMessageFromClass(Class driverClass) {
        this.message = driverClass.getName();
    }

    /**
     * Generate a progress message
     * @param message the message to be send to the listener
     */
    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Generate a progress percentage
     * @param total total number of steps
     * @param part number of steps done
     */
    private void updateProgress(int total, int part) {
        // Integer percent, for example total 8 and part 3 gives 300/8 = 37. A total of 0 cannot
        // occur here, because the loop runs only when the list is non-empty.
        this.value = (100 * part / total);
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

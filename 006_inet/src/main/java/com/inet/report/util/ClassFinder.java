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
 * <p>
 * This class is used to find all classes implementing one of a set of
 * interfaces/superclasses, for example JDBC drivers.</p>
 * <p>
 * This class inherits from ProgressTask to provide a wait indication to the
 * user while the class search is running.</p>
 */
public class ClassFinder extends ProgressTask {

    /**
     * The interfaces/superclasses we're searching for.
     */
    private Class[] superClasses = null;

    /**
     * The names of packages that should not be scanned.
     */
    private String[] packageFilters = null;

    /* This class loader is used for loading/testing classes during scanning. */
    private static ClassLoader classLoader = null;

    /**
     * Holds the found subclasses for each searched interface/superclass.
     * Used to avoid adding a class more than once for an interface/superclass.
     */
    private static HashMap subclassLists = new HashMap();

    /**
     * Holds a list of URLs still to be scanned.
     */
    private static ArrayList<URL> pendingUrls = null;

    /**
     * The progress in percent.
     */
    private int progress = 0;

    /**
     * Currently scanned URL (for message).
     */
    private String message = "";
    
    /**
     * additional Jars that are added to the updateable class loader before scanning.
     */
    private final List<URL> additionalJars;

    /**
     * Default constructor.
     * @param classLoader the ClassLoader to use when loading/testing the classes.
     * @param superClasses the super class/interfaces to be searched for.
     * @param packageFilter list of packages which should not be searched
     * @param additionalJars additional Jars to add to the updateable class loader.
     */
    ClassFinder(ClassLoader classLoader, Class[] superClasses, String[] packageFilter, List<URL> additionalJars) {
        // This list is static and is appended to on every construction, so all finders share it.
        // scanUrl matches each entry as a substring anywhere in the path, not as an exact file
        // name, so "mail.jar" also skips "javamail.jar".
        excludedJarNames.add("rt.jar");
        excludedJarNames.add("swt.jar");
        excludedJarNames.add("eclipse.jar");
        excludedJarNames.add("jbuilder.jar");
        excludedJarNames.add("j2ee.jar");
        excludedJarNames.add("junit.jar");

        excludedJarNames.add("ReportViewer.jar");

        excludedJarNames.add("jfreechartCC.jar");
        excludedJarNames.add("jcommon.jar");
        excludedJarNames.add("activation.jar");
        excludedJarNames.add("mail.jar");
        excludedJarNames.add("swing-layout.jar");
        excludedJarNames.add("swing-worker.jar");
        excludedJarNames.add("commons-logging.jar");
        excludedJarNames.add("jortho.jar");
        excludedJarNames.add("JWebEngine.jar");
        excludedJarNames.add("TableLayout.jar");

        excludedJarNames.add("SBSTutorial.jar");

        /* designer libraries */
        excludedJarNames.add("CC-GuiLib.jar");
        excludedJarNames.add("jhall.jar");

        /* servlet libraries */
        excludedJarNames.add("CCservlet-api-2.5.jar");
        excludedJarNames.add("CCjetty.jar");
        excludedJarNames.add("CCjetty-util.jar");
        /* external GWT helper libraries */
        excludedJarNames.add("gwt-servlet.jar");
        /*Echo 2*/
        excludedJarNames.add("Echo2_App.jar");
        excludedJarNames.add("Echo2_WebContainer.jar");
        excludedJarNames.add("Echo2_WebRender.jar");
        excludedJarNames.add("Echo2_Extras_App.jar");
        excludedJarNames.add("Echo2_Extras_WebContainer.jar");
        excludedJarNames.add("Echo2_FileTransfer_App.jar");
        excludedJarNames.add("Echo2_FileTransfer_WebContainer.jar");
        excludedJarNames.add("commons-fileupload-1.0.jar");
        excludedJarNames.add("echopointng.jar");
        /* Webdav */
        excludedJarNames.add("milton-api-1.4.jar");
        excludedJarNames.add("milton-servlet-1.4.jar");
        excludedJarNames.add("mime-util.jar");
        excludedJarNames.add("webdavclient4j-core-0.92.jar");
        excludedJarNames.add("commons-httpclient-3.0.1.jar");
        excludedJarNames.add("commons-codec-1.3.jar");
        excludedJarNames.add("jdom-1.0.jar");

        /* barcode */
        excludedJarNames.add("JBarcodeBean.jar");
        /* math rendering */
        excludedJarNames.add("jeuclid.jar");
        /* jgauge */
        excludedJarNames.add("JGaugeBean.jar");
        /* svg-salamander */
        excludedJarNames.add("svgSalamander-tiny.jar");
        /* data caching */
        excludedJarNames.add("ehcache-core.jar");
        excludedJarNames.add("slf4j-api-1.6.1.jar");
        // The state starts at NOT_RUNNING. Only interrupt() sets INTERRUPTED, and scanning checks
        // for it.
        state = NOT_RUNNING;

        // classLoader is static, so the loader passed to the most recent constructor is the one
        // every instance uses for scanning.
        this.classLoader = classLoader;

        this.superClasses = superClasses;

        this.packageFilters = packageFilter;
        
        this.additionalJars = additionalJars;
    }

// ==== begin jar file exclusion ================================================================
    /**
     * Paths of known jar files we don't want to search classes for.
     */
    private static ArrayList<String> excludedJarNames = new ArrayList<String>();
// ==== end jar file exclusion ================================================================

    /**
     * Constant for state.
     */
    private static final int NOT_RUNNING = 0;

    /**
     * Constant for state.
     */
    private static final int RUNNING = 1;

    /**
     * Constant for state.
     */
    private static final int INTERRUPTED = 2;

    /**
     * The current state of this class finder.
     */
    private int state;

    /**
     * Reference to class java.sql.Driver (for faster scanning).
     */
    final static Class driverClass = Driver.class;

    /**
     * Reference to class com.inet.report.Database (for faster scanning).
     */
    final static Class databaseClass;
    
	static {
		// databaseClass stays null if com.inet.report.Database cannot be loaded. The failure is
		// only logged.
		Class dbClass = null;
		try {
		    dbClass = LoaderUtils.classForName("com.inet.report.Database", ClassFinder.class);
		} catch (ClassNotFoundException e) {
		    BaseUtils.printStackTrace(e);
		}
		databaseClass = dbClass;
	}

    /**
     * Run this task.
     */
    public void run() {
        try {
            // run() always ends in NOT_RUNNING, also after an interrupt. An interrupt ends the
            // scan quietly and keeps the classes found so far.
            state = RUNNING;
            scanAll();
        } catch (InterruptedException ie) {

        } finally {
            state = NOT_RUNNING;
        }
    }

    /**
     * Interrupt this task.
     */
    public void interrupt() {
        // The flag is set before the thread is interrupted. It is only polled once per directory
        // and once per jar, so a single jar is scanned to its end.
        state = INTERRUPTED;
        super.interrupt();
    }

    /**
     * Returns true if the given class already has a subclass with the given
     * name.
     *
     * @param superClass To be checked class.
     * @param subClassName The name of the subclass.
     * @return true if such a subclass was already found
     */
    private boolean hasSubclass(Class superClass, String subClassName) {
        // Classes are compared by name, so a class found on several URLs is listed only once.
        ArrayList l = subclassList(superClass);
        for (int i = 0; i < l.size(); i++) {
            if (((Class) l.get(i)).getName().equals(subClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if the given string starts with one of the given strings.
     *
     * @param strings the possible prefixes, may be null
     * @param str the string to check, may be null
     * @return true if str starts with one of the prefixes
     */
    private static boolean startsWithAny(String[] strings, String str) {
        // A null filter list or a null name never matches. This covers the root directory, which
        // has a null path.
        if (strings == null || str == null) {
            return false;
        }
        for (int i = 0; i < strings.length; i++) {
            if (str.startsWith(strings[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the given directory for .CLASS files and tries to add them to the
     * subclass lists if appropriate.
     *
     * @param dir The directory to be checked.
     * @param path The package prefix of the given directory.
     */
    private void scanDirectory(File dir, String path) throws InterruptedException {
        String classname;
        Class c;

        // This is the only interrupt check for directories, and it runs once per directory level.
        checkInterrupted();
        // Filtered packages are skipped as whole subtrees. For example, the filter
        // "com.inet.report" skips the directory whose prefix is "com.inet.report.".
        if (startsWithAny(packageFilters, path)) {
            return;
        }

        // listFiles returns null for a non-directory or on an I/O error. That directory is then
        // skipped.
        File[] fs = dir.listFiles();
        if (fs == null) {
            return;
        }

        String prefix = path == null ? "" : path;
        for (int i = 0; i < fs.length; i++) {
            if (fs[i].isDirectory()) {
                // Each directory level adds its name and a dot: root, then "com.", then
                // "com.inet.".
                scanDirectory(fs[i], prefix + fs[i].getName() + ".");
            } else {
                if (fs[i].getAbsolutePath().endsWith(".class")) {
                    // Removing 6 characters drops ".class". With prefix "com.x.", the file
                    // "Foo.class" gives "com.x.Foo".
                    classname = prefix + fs[i].getName().substring(0, fs[i].getName().length() - 6);
                    // A class whose dependencies are missing is skipped like a missing class.
                    try {
                        // Passing false loads the class without running its static initializers.
                        // If no loader was given, the loader of this class is used.
                        c = Class.forName(classname, false, classLoader == null ? getClass().getClassLoader() : classLoader);
                        for (int j = 0; j < superClasses.length; j++) {
                            // isAssignableFrom is also true for the searched type itself, so that
                            // type is listed unless a package filter excludes it.
                            if (superClasses[j].isAssignableFrom(c)) {
                            	// skip classes of the filtered packages
                            	if(startsWithAny(packageFilters, classname)){
                            		continue;
                            	}
                                if (!hasSubclass(superClasses[j], classname)) {
                                    addSubclass(subclassList(superClasses[j]), c);
                                    if (BaseUtils.isParanoid()) {
                                        BaseUtils.paranoid("[ClassFinder] found sub class of " + superClasses[j].getName() + " : " + classname);
                                    }
                                }
                            }
                        }
                    } catch (LinkageError e) {
                    } catch (ClassNotFoundException e) {
                    }
                }
            }
        }
    }

    /**
     * Scans the given JAR file for classes and tries to add them to the
     * subclass lists if appropriate.
     *
     * @param path The path of the JAR file.
     */
    private void scanJar(String path) throws InterruptedException {
        ZipFile zf;
        Enumeration en;
        String filename;
        String classname;
        Class c;

        // This is the only interrupt check for a jar. Its entries are scanned without further
        // checks.
        checkInterrupted();
        try {
            // An IOException, such as an unreadable or non-zip file, skips the whole jar without
            // any message.
            zf = new ZipFile(path);
            en = zf.entries();
            ZipEntry ze;
            while (en.hasMoreElements()) {
                ze = (ZipEntry) en.nextElement();
                // Entry names use '/', which is turned into '.' so the package filters match. The
                // filter runs before the ".class" test, so filtered non-class entries are skipped
                // too.
                filename = ze.getName().replace('/', '.');
                if(startsWithAny(packageFilters, filename)){
                	continue;
                }
                if (filename.endsWith(".class")) {
                    classname = filename.substring(0, filename.length() - 6);
                    // Any Throwable is caught for each entry, so one class that fails to load does
                    // not stop the rest of the jar.
                    try {
                        c = Class.forName(classname, false, classLoader == null ? getClass().getClassLoader() : classLoader);
                        for (int i = 0; i < superClasses.length; i++) {
                            if (superClasses[i].isAssignableFrom(c)) {
                                if (!hasSubclass(superClasses[i], classname)) {
                                    addSubclass(subclassList(superClasses[i]), c);
                                    if (BaseUtils.isParanoid()) {
                                        BaseUtils.paranoid("[ClassFinder] found sub class of " + superClasses[i].getName() + " : " + classname);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
            }
            zf.close();
        } catch (IOException e) {
        }
    }

    /**
     * Extracts the local path from the given URL and analyses it.
     *
     * @param url The URL to be analysed.
     */
    private void scanUrl(URL url) throws InterruptedException {
        String urlstr = url.toString();
        int pos;

        // "jar:file:/" is dropped (keeping the slash where paths start with one), and the trailing
        // "!/" is cut off. For example, "jar:file:/C:/lib/x.jar!/" becomes "C:/lib/x.jar".
        if ((pos = urlstr.indexOf("jar:file:/")) != -1) {
            urlstr = urlstr.substring(pos + (File.separatorChar == '/' ? 9 : 10), urlstr.length() - 2);
        } else if ((pos = urlstr.indexOf("file:/")) != -1) {
            // "file:/" is dropped the same way. For example, "file:/C:/classes/" becomes "C:/classes/".
            urlstr = urlstr.substring(pos + (File.separatorChar == '/' ? 5 : 6), urlstr.length());
        }

        // Escaped characters of the URL, such as "%20" for a space, are decoded.
        try {
            urlstr = URLDecoder.decode(urlstr.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not escaped, the path is kept as is
        }
        File f = new File(urlstr);
        // Only existing directories and names ending in .jar or .zip, in any case, are scanned.
        // Anything else is ignored.
        if (f.exists() && f.isDirectory()) {
            scanDirectory(f, null);
        } else if (urlstr.toUpperCase().endsWith(".JAR") || urlstr.toUpperCase().endsWith(".ZIP")) {
            for (int i = 0; i < excludedJarNames.size(); i++) {
                if (urlstr.indexOf(excludedJarNames.get(i)) != -1) {
                    return;
                }
            }
            scanJar(urlstr);
        }
    }

    /**
     * Check if this class finder has been interrupted.
     *
     * @throws InterruptedException if this class finder has been interrupted.
     */
    private void checkInterrupted() throws InterruptedException {
        // This only reads the flag that interrupt() sets. The thread's own interrupt status is not
        // checked.
        if (state == INTERRUPTED) {
            throw new InterruptedException("ClassFinder interrupted");
        }
    }

    /**
     * Adds the given subclass to the given ArrayList and uses its name as
     * the current message.
     *
     * @param l The ArrayList to add to.
     * @param c The class to add to the ArrayList.
     */
    private void addSubclass(ArrayList l, Class c) {
        l.add(c);
        setMessageFromClass(c);
    }

    /**
     * Returns the subclass list of the given class.
     *
     * @param clazz The class for which the list is requested.
     * @return The subclass list of the given class.
     */
    private static ArrayList subclassList(Class clazz) {
        // A list is created and stored on first request, so callers never receive null.
        ArrayList l = (ArrayList) subclassLists.get(clazz);
        if (l == null) {
            l = new ArrayList();
            subclassLists.put(clazz, l);
        }
        return l;
    }

    /**
     * Scan all URLs available as class path of this program.
     */
    void scanAll() throws InterruptedException {
        try {
            // pendingUrls is static and is only filled while it is null. URLs are removed as they
            // are scanned, so a later scanAll finds the list already built and empty.
            if (pendingUrls == null) {
                pendingUrls = new ArrayList<URL>();
                URL[] urls = getClassPathUrls();
                for (int i = 0; i < urls.length; i++) {
                    pendingUrls.add(urls[i]);
                }
                // JDBC drivers may not be in the class path, so also scan all URLs of the class loader
                if (classLoader != null) {
               	  if(classLoader instanceof UpdateableClassLoader){
               		  URL[] loaderURLS = ((UpdateableClassLoader)classLoader).getUrls();
               		  for (int i = 0; i < loaderURLS.length; i++) {
               			  pendingUrls.add(loaderURLS[i]);
               		  }
               	  }
                 } 
                
            }
            // Additional jars are added on every call, even when the URL list already exists. The
            // cast throws ClassCastException if the updateable loader is of another type. The
            // finally block still runs in that case.
            for(URL additional : additionalJars){
               ((UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader()).addUrl(additional);
            }
            // total is fixed before the loop, so progress uses the starting count.
            int total = pendingUrls.size();
            int done = 0;
            while (pendingUrls.size() > 0) {
                // The head of the list is always taken. The finally block removes it, so even a
                // URL that fails cannot be processed twice.
                URL url = pendingUrls.get(0);
                try {
                    setMessage(url.toString());
                    scanUrl(url);
                    done++;
                    // For example, total 8 and done 3 gives 37 percent.
                    updateProgress(total, done);
                } catch (Throwable t) {
                    BaseUtils.printStackTrace(t);
                } finally {
                    // the URL is always removed, even when a Throwable occurred
                    pendingUrls.remove(url);
                }
            }

        } finally {
            // Even on interrupt or error, progress ends at 100 and every searched type gets a
            // list, empty if nothing was found.
            updateProgress(100, 100);
            for (int i = 0; i < superClasses.length; i++) {
                subclassList(superClasses[i]);
            }
        }
    }

    /**
     * Returns the url of all elements that are in the JVM classpath property.
     *
     * @return the url of all elements in the JVM classpath.
     */
    private static URL[] getClassPathUrls() {
        String classpath = System.getProperty("java.class.path");
        // Entries are split at the platform path separator.
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        ArrayList<String> tmp = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            tmp.add(st.nextToken());
        }
        URL[] urls = new URL[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            try {
                urls[i] = new File(tmp.get(i)).toURI().toURL();
            } catch (MalformedURLException e) {
                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid("[ClassFinder] could not generate URL for " + tmp.get(i));
                }
            }
        }

        return urls;
    }

    /**
     * Returns a ClassFinder for searching all classes implementing the
     * java.sql.Driver interface and com.inet.report.Database class, leaving
     * other packages aside for faster scanning.
     *
     * @return A ClassFinder for searching all classes implementing the
     * java.sql.Driver interface and com.inet.report.Database class, leaving
     * other packages aside for faster scanning.
     */
    public static ClassFinder getClassFinderForDriverAndDatabaseClasses() {
        // Jars from the lib directories are added to the updateable loader before the scan. The
        // filter skips this product's own com.inet.report package.
        List libDirectoryJars = LoaderUtils.getLibDirectoryJars(LoaderUtils.getLibDirectories());
        return new ClassFinder(LoaderUtils.getUpdateableClassLoader(),
                new Class[]{driverClass, databaseClass}, new String[]{"com.inet.report"}, libDirectoryJars);
    }
    
    /**
     * JDBC 4.0 requires the driver to be in the SPI with the path "META-INF/services/java.sql.Driver"
     * @return all drivers from the SPI
     */
    public static Class[] getAllDriverClassesWithServiceProvider() {
        ArrayList<Class> classes = new ArrayList<Class>();
        try {
            // Every "META-INF/services/java.sql.Driver" file visible to the updateable loader is
            // read.
            Enumeration<URL> urls = LoaderUtils.getUpdateableClassLoader().getResources("META-INF/services/java.sql.Driver");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()));

                String line;
                while ((line = r.readLine()) != null) {
                    //remove comments of a standard java.sql.Driver file 
                    int index = line.indexOf('#');
                    if (index != -1) {
                        line = line.substring(0, index);
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        try {
                            // Loaded through the loader that supplied the service file, running the
                            // class's static initializer.
                            Class driver = Class.forName(line, true, LoaderUtils.getUpdateableClassLoader());

                            // The same driver listed in several service files is added once,
                            // compared by name.
                            boolean isDouble = false;
                            for (int i = 0; i < classes.size(); i++) {
                                if (classes.get(i).getName().equals(line)) {
                                    isDouble = true;
                                    break;
                                }
                            }
                            if (!isDouble) {
                                classes.add(driver);
                            }
                        } catch (LinkageError e) {
                            // A driver whose dependencies are missing is logged, and only that
                            // line is skipped.
                            BaseUtils.printStackTrace(e);
                        } catch (ClassNotFoundException e) {
                            //the jdbc driver does not exist in the classpath
                        }
                    }
                }
            }
        } catch (IOException e) {
            // it is ok to continue without this information, so we catch this exception and 
            //only continue
        }
        // An IOException stops reading the remaining files. The drivers collected up to that point
        // are still returned.
        return classes.toArray(new Class[classes.size()]);
    }

    /**
     * Method for getting all available driver/database classes
     *
     * @return all available driver/database classes
     */
    public static Class[] getAllDriverAndDatabaseClasses() {
        // This reads the static lists filled by a previous scan. Without a scan they are empty. A
        // class that matches both types appears twice.
        ArrayList listDriver = subclassList(driverClass);
        ArrayList listDatabase = subclassList(databaseClass);
        ArrayList list = new ArrayList();
        list.addAll(listDriver);
        list.addAll(listDatabase);
        // additionaly add the sun.jdbc.odbc.JdbcOdbcDriver, which is not found by the scan
        try {
            // This forName call initializes the class. A ClassNotFoundException only leaves it out
            // of the result.
            Class odbcDriver = Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            list.add(odbcDriver);
        } catch (ClassNotFoundException e) {
            //ignore, the SUN JDBC ODBC driver is not available
        }
        return (Class[]) list.toArray(new Class[list.size()]);
    }

    /**
     * Sets the message for the given class. The message will be the fully
     * qualified class name.
     *
     * @param c The class to set the message for.
     */
    private void setMessageFromClass(Class c) {
        message = c.getName();
    }

// ==== begin methods to support for progress ================================================================
    /**
     * Update the current message.
     *
     * @param message The new message.
     */
    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Update the current progress.
     *
     * @param total The total value (100%).
     * @param current The current value.
     */
    private void updateProgress(int total, int current) {
        // Integer division: total 3 and current 2 gives 66.
        this.progress = (100 * current) / total;
    }

    /**
     * {@inheritDoc}
     */
    public int getValue() {
        return progress;
    }

    /**
     * {@inheritDoc}
     */
    public String getMessage() {
        return message;
    }
// ==== end methods to support for progress ================================================================

}

/*
 * Runs as a progress-reporting thread that walks class path entries and the URLs of an updateable
 * class loader, loading each class file without initializing it and recording those assignable to
 * the requested types. Directories are recursed with a growing package prefix, and jar and zip
 * archives are read entry by entry. Matches are stored per type in a static cache shared by all
 * instances and read by getAllDrivers. A static pending URL list is seeded on the first scan; a
 * listener registered in the constructor appends URLs added to the loader later, and scanAll
 * drains the list. Calling interrupt sets a stopping state that the scan checks, ending run
 * quietly.
 */
package com.inet.report.util;

import com.inet.report.ReportViewerSupport;
import com.inet.report.config.datasource.swing.ProgressThread;
import com.inet.report.list.StringList;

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
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ClassFinder extends ProgressThread {

    /**
     * Target supertypes; a found class is recorded under each of these that it is assignable to.
     */
    private Class [] subclassTypes = null;
    /**
     * Package prefixes to skip; create passes the product's own package so its classes are left
     * out.
     */
    private String [] excludedPrefixes = null;

    /**
     * Static, so each new instance replaces the loader for all; null falls back to this class's
     * own loader when classes are loaded.
     */
    private static ClassLoader classLoader = null;

    /**
     * Maps each target type to the list of classes found for it; subclassesOf creates lists on
     * first access, and they persist across scans.
     */
    private static HashMap subclassCache = new HashMap();
    /**
     * URLs still to scan; filled by scanAll and by the loader listener, and emptied front to back
     * by scanAll.
     */
    private static ArrayList pendingUrls = null;

    /**
     * Set on the first scan so the class path and loader URLs are queued only once for this static
     * state.
     */
    private static boolean classPathQueued = false;
    /**
     * Percentage reported by getProgress.
     */
    private int progress = 0;
    /**
     * Returned by getMessage: the URL being scanned, then the name of the latest match.
     */
    private String currentName = "";
    /**
     * Name fragments; scanUrl skips any jar or zip whose path contains one of them.
     */
    private static StringList ignoredJars = new StringList();

    {
        // Instance initializer: each construction appends these names to the static list.
        ignoredJars.add("rt.jar"); //$NON-NLS-1$
        ignoredJars.add("swt.jar"); //$NON-NLS-1$
        ignoredJars.add("eclipse.jar"); //$NON-NLS-1$
        ignoredJars.add("jbuilder.jar"); //$NON-NLS-1$
        ignoredJars.add("j2ee.jar"); //$NON-NLS-1$
    }

    /**
     * Written by run and interrupt, read by checkInterrupted at the start of each directory and
     * archive.
     */
    private int state = 0;
    private final static int STATE_STOPPED = 0;
    private final static int STATE_RUNNING = 1;
    private final static int STATE_STOPPING = 2;

    /**
     * Private; create supplies the loader, the two driver types and the excluded package.
     */
    private ClassFinder(ClassLoader useLoader, Class [] lookForSubclassesOf, String [] exclude) {
        classLoader = useLoader;
        subclassTypes = lookForSubclassesOf;
        excludedPrefixes = exclude;
        // When the loader can grow, each URL added later goes to the pending list, which is
        // created if no scan has run yet, so a running or later scan picks it up.
        if (classLoader instanceof UpdateableClassLoader) {
            ((UpdateableClassLoader) ReportViewerSupport.getClassLoader()).addClassLoaderListener(new UpdateableClassLoader.ClassLoaderListener() {

                public void urlAdded(URL url) {
                    if (getPendingUrls() == null) {
                        setPendingUrls(new ArrayList());
                    }
                    getPendingUrls().add(url);
                }

            });
        }
    }

    /**
     * An InterruptedException from a stop request ends the scan without error; the state returns
     * to stopped in every case.
     */
    public void run() {
        try {
            state = ClassFinder.STATE_RUNNING;
            scanAll();
        } catch (InterruptedException ie) {
            // stopped
        } finally {
            state = ClassFinder.STATE_STOPPED;
        }
    }

    /**
     * checkInterrupted reads only this flag, not the thread's interrupt status, so the flag must
     * be set for the scan to stop.
     */
    public void interrupt() {
        state = ClassFinder.STATE_STOPPING;
        super.interrupt();
    }

    /**
     * Linear search by name in the cached list for superClass; it keeps a class found in several
     * entries from being added twice.
     */
    private static boolean hasSubclassNamed(Class superClass, String className) {
        ArrayList known = subclassesOf(superClass);
        for (int i=0; i < known.size(); ++i) {
            Class next = (Class) known.get(i);
            if (next.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null prefixes or a null name never match.
     */
    private static boolean startsWithAny(String [] prefixes, String className) {
        if (prefixes == null || className == null) {
            return false;
        }
        for (int i=0; i < prefixes.length; ++i) {
            if (className.startsWith(prefixes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds class names from the directory path: each subdirectory adds its name and a dot to the
     * prefix, so prefix "a.b." and file "C.class" give "a.b.C".
     */
    private void scanDirectory(File dir, String packagePrefix) throws InterruptedException {
        checkInterrupted();
        if (startsWithAny(excludedPrefixes, packagePrefix)) {
            return;
        }
        File [] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Class foundClass;
        for (int i=0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                scanDirectory(files[i], (packagePrefix == null ? "" : packagePrefix) + files[i].getName() + "."); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (files[i].getAbsolutePath().endsWith(".class")) { //$NON-NLS-1$
                // Six characters are cut to drop the ".class" suffix.
                String className = packagePrefix + (files[i].getName().substring(0, files[i].getName().length() - 6));
                try {
                    // Loaded without static initialization; classes that fail to link or cannot be
                    // found are skipped.
                    foundClass = Class.forName(className, false, classLoader == null ? getClass().getClassLoader() : classLoader);
                    for (int j = 0; j < subclassTypes.length; j++) {
                        // One class can be recorded for several target types; the name check keeps
                        // duplicates out of each list.
                        if (subclassTypes[j].isAssignableFrom(foundClass) && !startsWithAny(excludedPrefixes, className) && !hasSubclassNamed(subclassTypes[j], className)) {
                            addSubclass(subclassesOf(subclassTypes[j]), foundClass);
                            if (ReportViewerSupport.isVerboseEnabled()) {
                                ReportViewerSupport.logTrace((Object) new StringBuffer().append("[ClassFinder] found sub class of ").append(subclassTypes[j].getName()).append(" : ").append(className).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                    }
                } catch (LinkageError le) {
                    // skip classes whose dependencies are missing
                } catch (ClassNotFoundException ce) {
                    // ignore the classes that can not be found
                }
            }
        }
    }

    private void scanJar(String jarFileName) throws InterruptedException {
        checkInterrupted();
        ZipFile z = null;
        try {
            z = new ZipFile(jarFileName);
            Class foundClass;
            for (Enumeration e = z.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                // Entry names use slashes, so "a/b/C.class" becomes "a.b.C" once the slashes are
                // replaced and the six-character suffix is cut.
                String className = entry.getName().replace('/', '.');
                // Exclusion is tested on the dotted entry name, so the excluded prefixes match
                // package paths.
                if (!startsWithAny(excludedPrefixes, className) && className.endsWith(".class")) { //$NON-NLS-1$
                    className = className.substring(0, className.length() - 6);
                    try {
                        foundClass = Class.forName(className, false, classLoader == null ? getClass().getClassLoader() : classLoader);
                        for (int j = 0; j < subclassTypes.length; j++) {
                            if (subclassTypes[j].isAssignableFrom(foundClass) && !hasSubclassNamed(subclassTypes[j], className)) {
                                addSubclass(subclassesOf(subclassTypes[j]), foundClass);
                                if (ReportViewerSupport.isVerboseEnabled()) {
                                    ReportViewerSupport.logTrace((Object) new StringBuffer().append("[ClassFinder] found sub class of ").append(subclassTypes[j].getName()).append(" : ").append(className).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                            }
                        }
                    } catch (Throwable ce) {
                        // ignore the classes that can not be found
                    }
                }
            }

            // A failure opening or reading the archive ends its scan silently.
            z.close();
        } catch (IOException e) {
            // the archive could not be read
        }
    }

    /**
     * Turns a file or jar URL into a local path. For a jar URL "jar:file:" is dropped, with the
     * following slash too where paths do not start with one, and the trailing "!/" cut off. For a
     * file URL only "file:" is dropped in the same way. Other URLs are used as they are.
     */
    private void scanUrl(URL url) throws InterruptedException {
        String url1 = url.toString();
        int index = 0;

        // For example, with '/' as the separator "jar:file:/lib/x.jar!/" becomes "/lib/x.jar"; on
        // Windows one more character is dropped, so "jar:file:/C:/x.jar!/" becomes "C:/x.jar".
        index = url1.indexOf("jar:file:/"); //$NON-NLS-1$
        if (index != -1) {
            url1 = url1.substring(index + (File.separatorChar == '/' ? 9 : 10), url1.length() - 2); // remove
                                                                    // '!' and '/'
        } else { // no jar
            index = url1.indexOf("file:/"); //$NON-NLS-1$
            if (index != -1) {
                url1 = url1.substring(index + (File.separatorChar == '/' ? 5 : 6), url1.length());
            }
        }

        // Escaped characters of the URL, such as "%20" for a space, are decoded.
        try {
            // Plus signs are escaped first so URLDecoder keeps them as literal pluses instead of
            // turning them into spaces.
            url1 = URLDecoder.decode(url1.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not escaped, the path is kept as is
        }
        File file = new File(url1);
        // Directories are scanned with no package prefix; any other path must end in .jar or .zip,
        // in any case, to be scanned.
        if (file.exists() && file.isDirectory()) {
            scanDirectory(file, null);
        } else if (!(url1.toUpperCase().endsWith(".JAR") || url1.toUpperCase().endsWith(".ZIP"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return;
        } else {
            {
                // Substring match, so "smart.jar" is skipped too because it contains "rt.jar".
                for (int j=0; j < ignoredJars.size(); ++j) {
                    if (url1.indexOf(ignoredJars.get(j)) != -1) {
                        return;
                    }
                }  
            }
            scanJar(url1);
        }
    }
    
    /**
     * Throws only after interrupt has set the stopping state.
     */
    private void checkInterrupted() throws InterruptedException {
        if (state == ClassFinder.STATE_STOPPING) {
            throw new InterruptedException("ClassFinder interrupted");
        }
    }
    
    /**
     * Also updates the progress message to the found class name.
     */
    private void addSubclass(ArrayList list, Class cl) {
        list.add(cl);
        setCurrentName(cl);
    }

    /**
     * Creates and stores an empty list on first lookup, so the result is never null and later
     * additions go into the cached list.
     */
    private static ArrayList subclassesOf(Class iface) {
        ArrayList result = (ArrayList) subclassCache.get(iface);
        if (result == null) {
            result = new ArrayList();
            subclassCache.put(iface, result);
        }
        return result;
    }

    /**
     * The pending list is seeded only on the first scan, from the class path and the
     * updateable loader's URLs. URLs that the listener adds during the scan join the same list.
     */
    private void scanAll() throws InterruptedException {
        if (!classPathQueued) {
            classPathQueued = true;
            if (pendingUrls == null) {
                pendingUrls = new ArrayList();
            }

            URL [] cpUrls = classPathUrls();
            for (int i=0; i < cpUrls.length; ++i) {
                pendingUrls.add(cpUrls[i]);
            }
            if (classLoader != null) {
                if (classLoader instanceof UpdateableClassLoader) {
                    URL [] clUrls = ((UpdateableClassLoader) classLoader).getUrls();
                    for (int i=0; i < clUrls.length; ++i) {
                        pendingUrls.add(clUrls[i]);
                    }
                }
            }
        }

        // URLs added during the loop are scanned too but are not counted in this total.
        int totalUrlCount = pendingUrls.size();
        int urlCount = 0;

        while (pendingUrls.size() > 0) {
            // Takes the head and removes it only after scanning, so an interrupted scan leaves the
            // current URL queued for the next run.
            URL nextUrl = (URL) pendingUrls.get(0);
            currentName = nextUrl.toString();
            scanUrl(nextUrl);
            ++urlCount;
            updateProgress(totalUrlCount, urlCount);
            pendingUrls.remove(nextUrl);
        }
        // Sets 100 percent once the list is empty.
        updateProgress(100, 100);

        // Ensures a cache list exists for each target type, even when nothing was found.
        for (int i = 0; i < subclassTypes.length; ++i) {
            subclassesOf(subclassTypes[i]);
        }
    }

    /**
     * The class path is split on the platform path separator.
     */
    private static URL [] classPathUrls() {  	  	
        // The class path, e.g. "lib/a.jar:classes" where ':' is the separator, yields one file URL
        // per entry.
        String cp = System.getProperty("java.class.path"); //$NON-NLS-1$
        StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);
        StringList paths = new StringList();
        while (st.hasMoreTokens()) {
            paths.add(st.nextToken());
        }
        URL [] urls = new URL[paths.size()];
        for (int i=0; i < paths.size(); ++i) {
            try {
                urls[i] = new File(paths.get(i)).toURL();
            } catch (MalformedURLException mue) {
                // Conversion failures are only traced in verbose mode.
                if (ReportViewerSupport.isVerboseEnabled()) {
                    ReportViewerSupport.logTrace((Object) new StringBuffer().append("[ClassFinder] could not generate URL for ").append(paths.get(i)).toString());
                }
            }
        }
        return urls;
    }

    /**
     * Factory for the driver scan: JDBC drivers and Database subclasses, through the report
     * viewer's class loader, leaving out the com.inet.report package.
     */
    public static ClassFinder create() {
        return new ClassFinder(
                                               ReportViewerSupport.getClassLoader(),
                                               new Class[] { sqlDriverClass, reportDatabaseClass },
                                               new String[] {"com.inet.report"}); //$NON-NLS-1$
    }

    /**
     * Both start null, so each constant below is resolved through classForName when the class
     * initializes.
     */
    static Class sqlDriverClassHolder;
    static Class reportDatabaseClassHolder;

    /**
     * A missing type throws NoClassDefFoundError during class initialization, so ClassFinder
     * cannot be used without both.
     */
    static final Class sqlDriverClass = sqlDriverClassHolder == null ? (ClassFinder.sqlDriverClassHolder = ClassFinder.classForName("java.sql.Driver")) : sqlDriverClassHolder; //$NON-NLS-1$
    static final Class reportDatabaseClass = reportDatabaseClassHolder == null ? (ClassFinder.reportDatabaseClassHolder = ClassFinder.classForName("com.inet.report.Database")) : reportDatabaseClassHolder; //$NON-NLS-1$

    /**
     * Reads each META-INF/services/java.sql.Driver file visible to the report viewer's class
     * loader, strips '#' comments and blank lines, and loads each named class with initialization.
     * Classes that cannot be found or linked are ignored, and an IOException ends reading,
     * returning what was found so far.
     */
    public static Class [] findServiceDrivers() {
        ArrayList drivers = new ArrayList();
        try {
            Enumeration e = ReportViewerSupport.getClassLoader().getResources("META-INF/services/java.sql.Driver");
            while (e.hasMoreElements()) {
                URL url = (URL) e.nextElement();
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String line = null;
                while ((line = in.readLine()) != null) {
                    int commentIndex = line.indexOf('#');
                    if (commentIndex != -1) {
                        line = line.substring(0, commentIndex);
                    }
                    line = line.trim();
                    if (line.length() > 0) {
                        if (!drivers.contains(line)) {
                            try {
                                Class clazz = Class.forName(line, true, ReportViewerSupport.getClassLoader());
                                // Names repeated across service files are filtered by comparing
                                // them with the class names already collected.
                                boolean found = false;
                                for (int i=0; i < drivers.size(); ++i) {
                                    Class test = (Class) drivers.get(i);
                                    if (test.getName().equals(line)) {
                                        found = true;
                                        break;
                                    }
                                }
                            if (!found) {
                                drivers.add(clazz);
                            }
                            } catch (ClassNotFoundException cnfe) {} catch (LinkageError le) {}
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            // nothing to do here
        }
        return (Class []) drivers.toArray(new Class[drivers.size()]);
    }

    /**
     * Combines the cached scan results for both types, which stay empty until a scan has run, and
     * appends the JDBC-ODBC bridge driver if the runtime provides it.
     */
    public static Class [] getAllDrivers() {
        ArrayList subclasses1 = subclassesOf(sqlDriverClass);
        ArrayList subclasses2 = subclassesOf(reportDatabaseClass);
        ArrayList subclasses = new ArrayList();
        subclasses.addAll(subclasses1);
        subclasses.addAll(subclasses2);

        try {
            subclasses.add(Class.forName("sun.jdbc.odbc.JdbcOdbcDriver"));
        } catch (ClassNotFoundException cnfe) {}

        return (Class[]) subclasses.toArray(new Class[subclasses.size()]);
    }


    private void setCurrentName(Class cl) {
        currentName = cl.getName();
    }

    private void updateProgress(int all, int cur) {
        // Integer percent, e.g. 3 of 8 URLs gives 300 / 8 = 37.
        progress = (100 * cur) / all;
    }

    /**
     * @see com.inet.report.config.datasource.swing.ProgressThread#getProgress()
     */
    public final int getProgress() {
        return progress;
    }

    /**
     * @see com.inet.report.config.datasource.swing.ProgressThread#getMessage()
     */
    public final String getMessage() {
        return currentName;
    }

    /**
     * Static accessors used by the loader listener set up in the constructor.
     */
    static ArrayList getPendingUrls() {
        return pendingUrls;
    }

    static ArrayList setPendingUrls(ArrayList pendingUrls1) {
        return pendingUrls = pendingUrls1;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be used in
     * static field initializers.
     */
    private static Class classForName(String oClass) {
        try {
            return Class.forName(oClass);
        } catch (ClassNotFoundException localClassNotFoundException) {
            throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
        }
    }
}

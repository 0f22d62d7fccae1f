/*
 * Static helpers for the report scheduler: localized messages, java.beans access to action
 * properties, rendering of executed task instances through the report cache, writing rendered
 * output to temporary files, zipping and deleting those files, logging, date parsing, numeric
 * entity decoding, file lookup and report name filtering. Rendering runs from renderTaskOutput or
 * collectOutputFiles into renderInstance, which rewrites export_fmt, sets the in-process flag and
 * calls renderReport; renderReport polls the cache until the entry is fully written.
 * collectOutputFiles then picks an HTML, SVG or single-file writer by export format and returns
 * the written paths. The message source, the logger and the appendLog flag are shared static
 * state.
 */
package com.inet.report.schedule;

import com.inet.report.BaseUtils;
import com.inet.report.ColumnNames;
import com.inet.report.Engine;
import com.inet.report.ReportConfig;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.StaticStreamLogger;
import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheConfig;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.schedule.server.ExportFormats;
import com.inet.report.schedule.zip.ZipEntry;
import com.inet.report.schedule.zip.ZipOutputStream;
import com.inet.report.svg.SvgExporter;
import com.inet.report.util.Messages;
import com.inet.report.util.TextEscaper;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

public final class ScheduleUtils {
    /**
     * Single message source behind every localize, localizeWithArg and formatMessage call in this
     * class; the "scheduleutils.*" and "paranoid.*" keys used below are looked up here.
     */
    private final static Messages resources = new Messages("com.inet.report.schedule.server.LanguageResources");

    /**
     * Exposes the same Messages instance the localize helpers use, so callers get the same texts.
     */
    public static Messages getResources() {
        return resources;
    }

    /**
     * localizes an ID
     * 
     * @param id
     *            the localization key
     * @return the localized String
     */
    public static String localize(String id) {
        return resources.getMsg(id);
    }

    /**
     * add a URL to class path to allow loading classes from there.
     * 
     * @param classPath
     * @throws Exception
     */
    public static void addClassPath(String classPath) throws Exception {
        // m keeps the most recent MalformedURLException so it can be rethrown when neither reading
        // of the string yields a URL.
        MalformedURLException m = null;
        URL url = null;
        // First the string is taken as a complete URL with a scheme such as "file:"; a plain path
        // such as "lib/ext.jar" has no scheme and fails here.
        try {
            url = new URL(classPath);
        } catch (MalformedURLException e) {
            m = e;
        }
        // Fallback: the string is treated as a file system path, resolved against the working
        // directory if it is relative, and turned into a file URL.
        if (url == null) {
            try {
                url = new File(classPath).toURI().toURL();
            } catch (MalformedURLException e) {
                m = e;
            }
        }
        // Both attempts failed, so m holds the exception from the file path attempt.
        if (url == null) {
            throw m;
        }
        // Classes can only be added at runtime when the shared class loader is an
        // UpdateableClassLoader; any other loader ends in ScheduleException SE0060 naming the
        // given path.
        if (BaseUtils.getClassLoader() instanceof UpdateableClassLoader) {
            ((UpdateableClassLoader)BaseUtils.getClassLoader()).addUrl(url);
        } else {
            throw new ScheduleException(localizeWithArg("scheduleutils.no_updateableClassLoader", classPath), "SE0060");
        }
    }

    /**
     * Looks up the localized pattern for id and fills its placeholders with MessageFormat, e.g.
     * the pattern "could not delete {0}" with {"a.txt"} gives "could not delete a.txt".
     */
    public static String formatMessage(String id, Object[] parameter) {
        String beginStr = localize(id);
        // format the message with the given parameters
        try {
            // Any formatting error, such as a malformed pattern, is swallowed and the unformatted
            // localized text is returned, so building log lines and exception messages never fails
            // here.
            beginStr = MessageFormat.format(beginStr, parameter);
        } catch (Exception e) {
        }
        return beginStr;
    }

    /**
     * localizes an ID
     * 
     * @param id
     *            the localization key
     * @param argument
     *            the argument for Message/Resource.format()
     * @return the localized String
     */
    public static String localizeWithArg(String id, String argument) {
        return resources.getMsg(id, argument);
    }

    /**
     * localizes an ID
     * 
     * @param id
     *            the localization key
     * @param argument1
     *            the first argument for Message/Resource.format()
     * @param argument2
     *            the second argument for Message/Resource.format()
     * @return the localized String
     */
    public static String localizeWithTwoArgs(String id, String argument1, String argument2) {
        return resources.getMsg(id, argument1, argument2);
    }

    /**
     * localizes an ID
     * 
     * @param id
     *            the localization key
     * @param argument1
     *            the first argument for Message/Resource.format()
     * @param argument2
     *            the second argument for Message/Resource.format()
     * @param argument3
     *            the third argument for Message/Resource.format()
     * @return the localized String
     */
    public static String localizeWithThreeArgs(String id, String argument1, String argument2, String argument3) {
        return resources.getMsg(id, argument1, argument2, argument3);
    }

    /**
     * returns the name of a ScheduleAction
     * 
     * @param action
     *            the ScheduleAction
     * @return descriptive name for toString() Methods
     */
    public static String getActionName(ScheduleAction action) {
        // Passes the runtime class name, so a subclass is named through its own bean info.
        return getActionDisplayName(action.getClass().getName());
    }

    /**
     * returns the scheme name of a ScheduleAction
     * 
     * @param fullClassName
     *            the full class name of the ScheduleAction
     * @return the descriptive scheme name or null, if it is a unknown action
     */
    public static String getActionDisplayName(String fullClassName) {
        // Stays null for a null class name; the method also returns null for a non-built-in class
        // whose bean display name is blank and which matches no custom action.
        String schemeName = null;

        if (fullClassName == null) {
            return schemeName;
        }
        // The six built-in action classes are named through their bean info alone;
        // getBeanDisplayName supplies localized fallbacks for them when the bean info cannot be
        // loaded.
        if (fullClassName.equals("com.inet.report.schedule.EmailAction")
                || fullClassName.equals("com.inet.report.schedule.FileAction")
                || fullClassName.equals("com.inet.report.schedule.PrintAction")
                || fullClassName.equals("com.inet.report.schedule.CacheAction")
                || fullClassName.equals("com.inet.report.schedule.ErrorAction")
                || fullClassName.equals("com.inet.report.schedule.FtpAction")) {
            schemeName = getBeanDisplayName(fullClassName);
        } else {
            // Other classes also try bean info first; getBeanDisplayName returns the class name
            // itself when an Exception occurs, so the custom-action search below runs only for a
            // null or blank display name.
            schemeName = getBeanDisplayName(fullClassName);
            if (schemeName == null || schemeName.trim().equals("")) {
                // we have probably found a custom action
                Scheduler scheduleEngine = Scheduler.getInstance();
                // Custom actions registered with the scheduler are scanned in index order, and the
                // first whose class name equals fullClassName supplies the name.
                for (int i = 0; i < scheduleEngine.getCustomActionCount(); i++) {
                    Scheduler.CustomActionDefinition customAction = scheduleEngine.getCustomAction(i);
                    if (customAction.getClassName().equals(fullClassName)) {
                        // found action
                        return customAction.getName();
                    }
                }
                return null;
            }
        }
        return schemeName;
    }

    /**
     * returns the class name of a ScheduleAction
     * 
     * @param action
     *            the ScheduleAction
     * @return the full class name of the action
     */
    public static String getActionClassName(ScheduleAction action) {

        String className = action.getClass().getName();
        return className;
    }

    /**
     * Replaces each of the nine characters \ / : * ? " < > | with an underscore so the text can
     * serve as a single path segment, e.g. "Q1/2:x" becomes "Q1_2_x".
     */
    static String sanitizeFileName(String suffixString) {
        return suffixString.replace('\\', '_').replace('/', '_').replace(':', '_')
                .replace('*', '_').replace('?', '_').replace('"', '_')
                .replace('<', '_').replace('>', '_').replace('|', '_');
    }

    /**
     * Concatenates all cached pages of the instance's rendered output, in page order, into one
     * file and returns its full path.
     */
    static String writeReportFile(final String tmpPath, final ExecutedInstance instance, String suffix)
            throws Exception {
        Cache cache = Cache.getCache();
        ReportCacheKey key = instance.getKey();
        // tmpPath is joined to the built name without a separator, so it must already end with one
        // for the file to land inside that directory.
        String tmpFileName = tmpPath + buildFileName(instance, true, suffix);
        // Creates missing parent directories; a failure here only surfaces when the
        // FileOutputStream below cannot be opened.
        new File(tmpFileName).getParentFile().mkdirs();
        if (isParanoidEnabled()) {
            logParanoid(localizeWithArg("paranoid.scheduleutils.start_file", tmpFileName));
        }
        FileOutputStream out = new FileOutputStream(tmpFileName);
        // The page count is fetched again with getPageCountAndWait on every pass, and each
        // getPageAndWait blocks until its page is in the cache, so the file holds every page once
        // the loop ends.
        for (int pageNr = 1; pageNr <= cache.getPageCountAndWait(key); pageNr++) {
            byte[] data = cache.getPageAndWait(key, pageNr);
            out.write(data);
        }
        out.close();
        out = null;
        if (isParanoidEnabled()) {
            logParanoid(localizeWithArg("paranoid.scheduleutils.finished_file", tmpFileName));
        }

        return tmpFileName;
    }

    /**
     * Writes the SVG index document and then one file per cached page, returning the paths in that
     * order: index first, then pages 1 to n.
     */
    private static ArrayList writeSvgFiles(final String tmpPath, final ExecutedInstance instance, String suffix)
            throws Exception {
        Cache cache = Cache.getCache();
        ReportCacheKey key = instance.getKey();
        ArrayList newFileNames = new ArrayList();

        // write a main SVG file and every page as a separate SVG file into a folder of the same name
        String fileName = instance.getReport().getReport().getScheduleName();
        if (suffix != null) {
            fileName += "_" + sanitizeFileName(suffix);
        }
        // A slash is added only when tmpPath lacks one, e.g. tmpPath "out", schedule "Sales" and
        // suffix "a:b" give "out/Sales_a_b.svg".
        String tmpFileName = tmpPath + (tmpPath.endsWith("/") ? "" : "/") + fileName + ".svg";
        new File(tmpFileName).getParentFile().mkdirs();
        if (isParanoidEnabled()) {
            logParanoid(localizeWithArg("paranoid.scheduleutils.start_file", tmpFileName));
        }
        FileOutputStream out = new FileOutputStream(tmpFileName);
        // The index document comes from SvgExporter, not from the cache, and is written before any
        // page.
        byte[] data = SvgExporter.getIndexDocument();
        out.write(data);
        out.close();
        if (isParanoidEnabled()) {
            logParanoid(localizeWithArg("paranoid.scheduleutils.finished_file", tmpFileName));
        }
        out = null;
        newFileNames.add(tmpFileName);
        // add a folder with all SVG pages
        for (int pageNr = 1; pageNr <= cache.getPageCountAndWait(key); pageNr++) {
            // Pages go into a folder named like the index file without ".svg", e.g.
            // "out/Sales_a_b/1.svg" and then "out/Sales_a_b/2.svg".
            tmpFileName = tmpPath + (tmpPath.endsWith("/") ? "" : "/") + fileName + "/" + pageNr + ".svg";
            new File(tmpFileName).getParentFile().mkdirs();
            if (isParanoidEnabled()) {
                logParanoid(localizeWithArg("paranoid.scheduleutils.start_file", tmpFileName));
            }
            out = new FileOutputStream(tmpFileName);
            data = cache.getPageAndWait(key, pageNr);
            out.write(data);
            out.close();
            if (isParanoidEnabled()) {
                logParanoid(localizeWithArg("paranoid.scheduleutils.finished_file", tmpFileName));
            }
            out = null;
            newFileNames.add(tmpFileName);
        }

        return newFileNames;
    }

    /**
     * Writes all files of the rendered output from the cache into the given path.
     * 
     * @return an {@link ArrayList} with the names of all files that were written
     */
    static ArrayList writeHtmlFiles(final String tmpPath, ExecutedInstance instance) throws Exception {

        ArrayList newFileNames = new ArrayList();
        // CacheFileIterator walks the files the HTML export stored under the instance's cache key;
        // next() must return true before each getName() and getData() pair.
        CacheFileIterator ex = new CacheFileIterator(instance.getKey());
        while (ex.next()) {
            byte[] newFileContent;
            // Entry names may contain subfolders, which is why every file gets its own mkdirs call
            // on its parent.
            String tmpFileName = tmpPath + (tmpPath.endsWith("/") ? "" : "/") + ex.getName();
            new File(tmpFileName).getParentFile().mkdirs();
            if (isParanoidEnabled()) {
                logParanoid(localizeWithArg("paranoid.scheduleutils.start_file", tmpFileName));
            }
            FileOutputStream out = new FileOutputStream(tmpFileName);
            newFileContent = ex.getData();
            out.write(newFileContent);
            out.close();
            if (isParanoidEnabled()) {
                logParanoid(localizeWithArg("paranoid.scheduleutils.finished_file", tmpFileName));
            }
            out = null;
            newFileNames.add(tmpFileName);
        }
        return newFileNames;
    }

    /**
     * deletes the files from file system
     * 
     * @param tmpPath
     *            the temp dir to erase files from
     */
    static void deleteTempFiles(final String tmpPath) {
        // Removes tmpPath itself as well as everything below it.
        File f = new File(tmpPath);
        deleteRecursively(f);    //recursively deletes all files and folders in folder "tmpPath"
    }

    private static void deleteRecursively(File f) {

        // listFiles returns null when f is not a directory or cannot be read, and then only f
        // itself is deleted.
        File[] dirs = f.listFiles();
        if (dirs != null) {
            // Each child is registered with deleteOnExit before the immediate delete attempt, so
            // an entry that cannot be removed now is tried again when the JVM exits.
            for (int i = 0; i < dirs.length; i++) {
                // mark the file to delete on exit
                dirs[i].deleteOnExit();
                // now try to delete it 
                if (dirs[i].isDirectory()) {
                    // Subdirectories are emptied and removed by the recursive call, which deletes
                    // the directory itself as its last step.
                    deleteRecursively(dirs[i]);
                } else {
                    try {
                        // A false return from delete is not treated as an error: it is logged at
                        // debug level and the loop goes on with the next entry.
                        if (!dirs[i].delete()) {
                            if (isDebugEnabled()) {
                                logDebug(formatMessage("scheduleutils.could_not_delete_file", new Object[] { dirs[i]
                                        .getAbsolutePath() }));
                            }
                        } else if (isParanoidEnabled()) {
                            logParanoid(formatMessage("scheduleutils.temp_file_deleted",
                                    new Object[] { dirs[i].getAbsolutePath() }));
                        }
                    } catch (SecurityException e3) {
                        // A SecurityException is also only logged, so one protected file does not
                        // stop the rest of the cleanup.
                        if (isDebugEnabled()) {
                            logDebug(e3 + " while deleting files");
                        }
                    }
                }
            }
        }
        // A directory can only be removed once all its entries are gone; if a child survived, this
        // delete fails and is logged, and f itself was never marked for deletion on exit.
        if (!f.delete()) {
            // could not delete the directory
            if (isDebugEnabled()) {
                logDebug(formatMessage("scheduleutils.could_not_delete_file", new Object[] { f.getAbsolutePath() }));
            }
        }
    }

    /**
     * Zip all files starting from given path and go recursively to subpaths.
     */
    static boolean zipDirectory(final String tmpPath, final File file) throws Exception {

        // The archive file is created even when nothing is added; the return value tells whether
        // it holds at least one file.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        File start = new File(tmpPath);
        // The empty prefix makes entry names relative to tmpPath, e.g. the file "tmp/Sales/1.svg"
        // under start "tmp" becomes the entry "Sales/1.svg".
        boolean found = addFilesToZip(start, zos, "");
        // close the output stream
        zos.close();
        zos = null;
        return found;
    }

    /**
     * recursively add all files in the given path and below to the zip file.
     */
    private static boolean addFilesToZip(File start, ZipOutputStream zos, String path) throws Exception {

        // A null listing means start is not a readable directory; this is logged and reported as
        // no files found.
        File[] dirs = start.listFiles();
        if (dirs == null) {
            if (isDebugEnabled()) {
                logDebug(localizeWithArg("scheduleutils.no_files_in_directory_for_zip", start.getAbsolutePath()));
            }
            return false;
        }
        boolean fileFound = false;
        for (int i = 0; i < dirs.length; i++) {
            // Directories get no entry of their own; only their files appear, named with the
            // accumulated prefix and "/" separators, so empty directories are absent from the
            // archive.
            if (dirs[i].isDirectory()) {
                // add all files in subpath
                if (addFilesToZip(dirs[i], zos, path + dirs[i].getName() + "/")) {
                    fileFound = true;
                }
            } else {
                // add the file
                FileInputStream in = new FileInputStream(dirs[i]);
                ZipEntry entr = new ZipEntry(path + dirs[i].getName());

                // Each entry is opened before its bytes are streamed and closed after them;
                // putNextEntry, the writes and closeEntry must come in this order for every file.
                zos.putNextEntry(entr);
                entr = null;
                // Transfer bytes from the file to the ZIP file
                // until the end of stream is reached
                int written = 0;
                int len;
                // Copies in 16 KiB chunks until read returns -1.
                byte[] buf = new byte[16384];
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                // Complete the entry
                zos.closeEntry();

                in.close();
                in = null;
                fileFound = true;
            }
            // release as much memory as we can
            dirs[i] = null;
        }
        return fileFound;
    }

    /**
     * Extracts the current property values of the bean.
     * 
     * @param action
     *            ScheduleAction
     * @return Properties The property names are lower-case, property values
     *         are Object.toString().
     */
    public static Properties getBeanProperties(ScheduleAction action) throws ScheduleException {
        // Only properties with both a getter and a setter are exported, so the result can be
        // passed back into setBeanProperties.
        try {
            Properties props = new Properties();
            if (action != null) {
                BeanInfo info = Introspector.getBeanInfo(action.getClass());
                PropertyDescriptor[] descriptors = info.getPropertyDescriptors();

                // get properties
                for (int i = 0; i < descriptors.length; i++) {
                    String propertyName = descriptors[i].getName();
                    Method getter = descriptors[i].getReadMethod();
                    Method setter = descriptors[i].getWriteMethod();
                    if (getter != null && setter != null) {
                        // query the property value
                        Object valueObj = getter.invoke(action, (Object[])null);

                        // A null value is stored as an empty string, so every read-write property
                        // appears in the result.
                        if (valueObj != null) {
                            // store the value as a String
                            String value = valueObj.toString();
                            // Keys are lower-cased, e.g. a property "mailTo" is stored as
                            // "mailto"; setBeanProperties matches them back ignoring case.
                            props.setProperty(propertyName.toLowerCase(), value);
                        } else {
                            props.setProperty(propertyName.toLowerCase(), new String());
                        }
                    }
                }
            }
            return props;
        } catch (Exception ex) {
            // Any failure, including an exception thrown by a getter, is wrapped with code SE0039
            // naming the action class.
            throw new ScheduleException(formatMessage("scheduleutils.bean.could_not_read_properties",
                    new Object[] { action.getClass().getName() }), ex, "SE0039");
        }
    }

    /**
     * Returns the declared type of the property whose name matches ignoring case, or null when the
     * class has no such property.
     */
    public static java.lang.Class getPropertyType2(ScheduleAction action, String propertyName) throws ScheduleException {
        PropertyDescriptor descriptor = findPropertyDescriptor(action, propertyName);
        if (descriptor != null) {
            return descriptor.getPropertyType();
        } else {
            return null;
        }
    }

    /**
     * Extracts the current property values of the bean but only if the values
     * are not empty (null).
     * 
     * @param action
     *            ScheduleAction
     * @return Properties The property names are lower-case, property values
     *         are Object.toString().
     */
    public static Properties getNonEmptyBeanProperties(ScheduleAction action) throws ScheduleException {
        // Same traversal as getBeanProperties, except that properties whose value is null or whose
        // toString is empty are left out entirely.
        try {
            Properties props = new Properties();
            if (action != null) {
                BeanInfo info = Introspector.getBeanInfo(action.getClass());
                PropertyDescriptor[] descriptors = info.getPropertyDescriptors();

                // get properties
                for (int i = 0; i < descriptors.length; i++) {
                    String propertyName = descriptors[i].getName();
                    Method getter = descriptors[i].getReadMethod();
                    Method setter = descriptors[i].getWriteMethod();
                    if (getter != null && setter != null) {
                        // query the property value
                        Object valueObj = getter.invoke(action, (Object[])null);
                        if (valueObj != null) {
                            // store the value as a String
                            String value = valueObj.toString();
                            // A property is kept only when both its name and its string value are
                            // non-empty.
                            if (!(propertyName == null || value.length() <= 0 || propertyName.length() <= 0)) {
                                props.setProperty(propertyName.toLowerCase(), value);
                            }
                        }
                    }
                }
            }
            return props;
        } catch (Exception ex) {
            throw new ScheduleException(formatMessage("scheduleutils.bean.could_not_read_properties",
                    new Object[] { action.getClass().getName() }), ex, "SE0040");
        }
    }

    /**
     * Returns the raw, unconverted value of the named property, or null when the property does not
     * exist or has no getter.
     */
    public static Object getPropertyValue(ScheduleAction action, String propertyName) throws ScheduleException {
        try {
            PropertyDescriptor descriptor = findPropertyDescriptor(action, propertyName);
            if (descriptor == null) {
                return null;
            }
            Method getter = descriptor.getReadMethod();
            if (getter == null) {
                return null;
            }
            // query the property value
            Object valueObj = getter.invoke(action, (Object[])null);
            return valueObj;
        } catch (Exception ex) {
            // Getter failures are wrapped with code SE0037, naming the property and the action
            // class.
            throw new ScheduleException(formatMessage("scheduleutils.bean.could_not_read_property", new Object[] {
                    propertyName, action.getClass().getName() }), ex, "SE0037");
        }
    }

    /**
     * get an attribute from FeatureDescriptor.
     * 
     */
    public static String getDescriptorAttribute(String className, String propertyName, String attributeName)
            throws ScheduleException {
        // findPropertyDescriptorByClass builds a fresh instance of className only to introspect
        // it, so the class must be loadable and instantiable with no arguments.
        PropertyDescriptor descriptor = findPropertyDescriptorByClass(className, propertyName);
        if (descriptor != null) {
            // The named attribute is read from the descriptor's attribute table and cast to
            // String; an absent attribute gives null.
            return (String)descriptor.getValue(attributeName);
        }
        return null;
    }

    /**
     * Set all property values of the bean.
     * 
     * @param action
     *            ScheduleAction
     * @param values
     *            Properties, the property names are lower-case
     */
    public static void setBeanProperties(ScheduleAction action, Properties values) throws ScheduleException {
        // A null action or null values make the call a no-op.
        try {
            if (action != null && values != null) {
                BeanInfo info = Introspector.getBeanInfo(action.getClass());
                PropertyDescriptor[] descriptors = info.getPropertyDescriptors();

                // For each given key the property with the same name ignoring case is searched, so
                // "MailTo" and "mailto" both reach the same setter.
                Enumeration enu = values.keys();
                while (enu.hasMoreElements()) {
                    String key = (String)enu.nextElement();
                    for (int i = 0; i < descriptors.length; i++) {
                        if (key.equalsIgnoreCase(descriptors[i].getName())) {
                            Method setter = descriptors[i].getWriteMethod();
                            // Read-only properties are skipped; the text is converted by
                            // ScheduleXml.createValue using the property's type name, and a null
                            // result leaves the property unchanged.
                            if (setter != null) {
                                // Convert data to correct format
                                Object o = ScheduleXml.createValue(descriptors[i].getPropertyType().getName(), values
                                        .getProperty(key));
                                if (o != null) {
                                    setter.invoke(action, new Object[] { o });
                                }
                            }
                            // The first descriptor with a matching name ends the search for this
                            // key whether or not it was written; keys without a matching property
                            // are ignored.
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Conversion and setter failures are wrapped with code SE0041.
            throw new ScheduleException(formatMessage("scheduleutils.bean.could_not_write_properties",
                    new Object[] { action.getClass().getName() }), ex, "SE0041");
        }
    }

    /**
     * Converts value from text to the property's declared type and assigns it; a null action makes
     * this a no-op.
     */
    public static void setPropertyValue(ScheduleAction action, String propertyName, String value)
            throws ScheduleException {
        if (action != null) {
            try {
                // getPropertyType2 returns null for an unknown property name, so the getName()
                // call fails inside the try and ends as ScheduleException SE0043.
                String type = getPropertyType2(action, propertyName).getName();
                Object o = ScheduleXml.createValue(type, value);
                // setPropertyObject skips a null converted value and properties without a setter.
                setPropertyObject(action, propertyName, o);
            } catch (Exception ex) {
                throw new ScheduleException(formatMessage("scheduleutils.bean.could_not_write_property", new Object[] {
                        propertyName, action.getClass().getName() }), ex, "SE0043");
            }
        }
    }

    /**
     * Assigns an already converted value; a null value, an unknown property or a read-only
     * property is skipped without error.
     */
    private static void setPropertyObject(ScheduleAction action, String propertyName, Object o)
            throws ScheduleException {
        if (o != null) {
            PropertyDescriptor descriptor = findPropertyDescriptor(action, propertyName);
            if (descriptor != null) {
                Method setter = descriptor.getWriteMethod();
                if (setter != null) {
                    try {
                        setter.invoke(action, new Object[] { o });
                    } catch (Exception ex) {
                        // Only a failing setter invocation is reported, with code SE0042.
                        throw new ScheduleException(formatMessage("scheduleutils.bean.could_not_write_property",
                                new Object[] { propertyName, action.getClass().getName() }), ex, "SE0042");
                    }
                }
            }
        }
    }

    /**
     * Returns the display name from the bean info, or null when no property matches ignoring case.
     */
    public static String getPropertyDisplayName(ScheduleAction action, String propertyName) throws ScheduleException {
        PropertyDescriptor descriptor = findPropertyDescriptor(action, propertyName);
        if (descriptor != null) {
            return descriptor.getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Returns the property's short description, or null for an unknown property.
     */
    public static String getPropertyDescription(ScheduleAction action, String propertyName) throws ScheduleException {
        PropertyDescriptor descriptor = findPropertyDescriptor(action, propertyName);
        if (descriptor != null) {
            return descriptor.getShortDescription();
        } else {
            return null;
        }
    }

    /**
     * Introspects the action's runtime class; action must not be null.
     */
    private static PropertyDescriptor findPropertyDescriptor(ScheduleAction action, String propertyName)
            throws ScheduleException {
        Class actionClass = action.getClass();
        return findDescriptorInClass(actionClass, propertyName);
    }

    /**
     * Finds the property descriptor of a new instance of the given action class.
     */
    public static PropertyDescriptor findPropertyDescriptorByClass(String className, String propertyName)
            throws ScheduleException {
        // The new instance is created only so its class can be introspected.
        ScheduleAction action = createAction(className);
        return findPropertyDescriptor(action, propertyName);
    }

    /**
     * Finds the property descriptor with the given name, ignoring the case.
     */
    private static PropertyDescriptor findDescriptorInClass(Class actionClass, String propertyName)
            throws ScheduleException {

        // A null class gives null; otherwise the first descriptor whose name equals propertyName
        // ignoring case is returned, e.g. "MAILTO" finds "mailTo".
        try {
            if (actionClass != null) {
                BeanInfo info = Introspector.getBeanInfo(actionClass);
                PropertyDescriptor[] descriptors = info.getPropertyDescriptors();

                for (int i = 0; i < descriptors.length; i++) {
                    if (propertyName.equalsIgnoreCase(descriptors[i].getName())) {
                        return descriptors[i];
                    }
                }
                return null;
            }
            return null;
        } catch (IntrospectionException ex) {
            // Only IntrospectionException is wrapped here, with code SE0038.
            throw new ScheduleException(formatMessage("scheduleutils.bean.could_not_read_property", new Object[] {
                    propertyName, actionClass.getName() }), ex, "SE0038");
        }
    }

    /**
     * Creates a new instance of the specified ScheduleAction subclass.
     * 
     * @param className
     *            The full class name of the ScheduleAction subclass.
     * @return The new instance.
     */
    public static ScheduleAction createAction(String className) throws ScheduleException {
        ScheduleAction action = null;
        try {
            // create the scheduled action
            Class actionClass = BaseUtils.loadClass(className);
            // The class is loaded by name and built with its no-argument constructor; a class that
            // is not a ScheduleAction fails the cast and is handled like any other error.
            action = (ScheduleAction) actionClass.newInstance();
        } catch (Throwable th) {

            // Any Throwable, including missing classes and linkage errors, ends here; class names
            // compared ignoring case select dedicated messages SE0034 and SE0035 for the email and
            // print actions, all others get SE0036.
            if (className.equalsIgnoreCase("com.inet.report.schedule.EmailAction")) {
                throw new ScheduleException(localize("ERR_Action_Email_Jar_Missing"), th, "SE0034");
            } else if (className.equalsIgnoreCase("com.inet.report.schedule.PrintAction")) {
                throw new ScheduleException(localize("ERR_Action_Viewer_Missing"), th, "SE0035");
            }
            throw new ScheduleException(formatMessage("scheduleutils.could_not_get_action_instance",
                    new Object[] { className }), th, "SE0036");
        }
        return action;
    }

    /**
     * Builds the base name for a rendered instance: the schedule name (empty when retFileName is
     * false), then the dynamic parameter values, and, only when retFileName is true, an extension
     * derived from the export format.
     */
    private static String buildFileName(final ExecutedInstance instance, boolean retFileName, String suffix) {

        ScheduleReport scheduleReport = instance.getReport().getReport();
        String scheduleReportName = retFileName ? scheduleReport.getScheduleName() : "";
        Properties parameters = instance.getDynamicProperties();
        String scheduleReportExportFormat = getExportFormat(instance);
        // An empty format or "java" falls back to "pdf", so a returned file name always has an
        // extension.
        if (scheduleReportExportFormat == null || scheduleReportExportFormat.trim().length() == 0
                || scheduleReportExportFormat.equals("java")) {
            scheduleReportExportFormat = "pdf"; //use type pdf. better choice than null or "java"
        }

        // Values come in the iteration order of the Properties table, which Hashtable does not tie
        // to insertion order.
        if (parameters != null) {
            Object[] values = parameters.values().toArray();
            for (int i = 0; i < values.length; i++) {
                if (i != values.length - 1) {
                    scheduleReportName = scheduleReportName + "_";
                }
                scheduleReportName = scheduleReportName + values[i];
            }
        }

        if (retFileName) {
            // With a suffix the whole name including the extension passes through
            // sanitizeFileName, e.g. "Sales", suffix "a/b" and format "PDF" give "Sales_a_b.pdf"
            // when there are no parameters; without a suffix the name is not sanitized.
            if (suffix != null) {
                return sanitizeFileName(scheduleReportName + "_" + suffix + "." + normalizeFormat(scheduleReportExportFormat));
            } else {
                return scheduleReportName + "." + normalizeFormat(scheduleReportExportFormat);
            }
        } else {
            return scheduleReportName;
        }
    }

    /**
     * Maps a format keyword to a file extension ignoring case, e.g. "PDF" gives "pdf"; "csv,",
     * "csv;" and "data" all give "csv", and any unlisted format is returned unchanged.
     */
    private static String normalizeFormat(String scheduleReportExportFormat) {

        if (scheduleReportExportFormat.equalsIgnoreCase("pdf")) {
            return "pdf";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("ps")) {
            return "ps";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("ps2")) {
            return "ps2";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("ps3")) {
            return "ps3";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("rtf")) {
            return "rtf";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("xls")) {
            return "xls";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("xml")) {
            return "xml";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("csv,")) {
            return "csv";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("csv;")) {
            return "csv";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("data")) {
            return "csv";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("svg")) {
            return "svg";
        }
        if (scheduleReportExportFormat.equalsIgnoreCase("txt")) {
            return "txt";
        }
        return scheduleReportExportFormat;
    }

    /**
     * returns the export format of the given ExecutedInstance
     * 
     * @param instance
     *            the given ExecutedInstance
     * @return the export format
     */
    static String getExportFormat(ExecutedInstance instance) {
        // The report's own export_fmt, defaulting to "", is replaced by the instance value
        // whenever the instance properties contain the key; the result is lower-cased, e.g. "HTML"
        // becomes "html".
        String format = instance.getReport().getReport().getProperties().getProperty("export_fmt", "");
        Properties properties = instance.getProperties();
        if (properties != null && properties.containsKey("export_fmt")) {
            format = properties.getProperty("export_fmt");
        }
        return format.toLowerCase();
    }

    /**
     * Parse a datetime/date/time content as string into a date instance
     * 
     * @param strDate
     *            content
     * @return the date or null if the content could not be handled
     * @throws ArithmeticException
     *             on date parse problems on specified date
     */
    public final static Date parseDate(String strDate) {

        // The default-locale MEDIUM date-time format is tried first on the untrimmed text, and the
        // fixed patterns only after a ParseException; an IllegalArgumentException from any step
        // makes the method return null.
        try {
            final DateFormat Format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale
                    .getDefault());
            try {
                return Format.parse(strDate);
            } catch (ParseException e) {
                // Patterns are tried in this order and the first that yields a date wins; where
                // one pattern is a prefix of another, such as "yyyy-MM-dd HH:mm:ss z" and
                // "yyyy-MM-dd", the longer comes first, since a parse with a ParsePosition accepts
                // a match that leaves trailing text.
                String[] formats = new String[] {

                "yyyy-MM-dd HH:mm:ss z",

                "M/d/yy h:mm a",

                "d. MMMM yyyy HH:mm:ss z",

                "dd.MM.yyyy",

                "MMM dd, yy h:mm a",

                "MMM dd, yy",

                "MMM. dd, yy h:mm a",

                "MMM. dd, yy h:mma",

                "MMM. dd, yy",

                "MMMM dd, yy",

                "dd-MMM-yyyy HH:mm:ss",

                "dd MMM yyyy HH:mm",

                "dd-MMM-yyyy HH:mm",

                "dd-MM-yyyy HH:mm",

                "dd-MM-yyyy",

                "dd-MMM-yyyy",

                "MM-dd-yyyy hh:mm:ss a",

                "MM-dd-yyyy HH:mm",

                "MM-dd-yyyy",

                "yyyy-MM-dd",

                "yyyy/M/dd HH:mm:ss",

                "MM/dd/yy HH:mm:ss",

                "MM/dd/yy HH:mm:ss",

                "MM/dd/yy HH:mm",

                "MM/dd/yy hh:mm a",

                "MM/dd/yy",

                "MM-yy",

                "HH:mm:ss",

                "HH:mm",

                "h:mm:ss a",

                "h:mm a",

                "hh:mm a",

                "E,MMM dd, yyyy",

                "d. MMMM yyyy",

                "yyyy.MM.dd",

                "yyyy/MM/dd",

                "yyyy/M/d",

                "dd MMM yy" };

                // One ParsePosition is shared; a failed parse leaves its index at 0, so each
                // pattern starts from the beginning of the trimmed text.
                ParsePosition pos = new ParsePosition(0);
                Date result = null;
                for (int i = 0; i < formats.length; i++) {
                    SimpleDateFormat format = new SimpleDateFormat(formats[i]);
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    format.setLenient(false);
                    result = format.parse(strDate.trim(), pos);
                    if (result != null) {
                        break;
                    }
                }
                // When no pattern matched, an ArithmeticException carrying the localized
                // ERR_Task_date message is thrown rather than null returned.
                if (result == null) {
                    throw new ArithmeticException(formatMessage("ERR_Task_date", new Object[] { strDate }));
                }
                return result;
            }
        } catch (IllegalArgumentException e) {
            // return null and no exception
            return null;
        }
    }

    /**
     * returns the instance of scheduler-engine
     * 
     * @return the engine
     */
    public static Scheduler getScheduler() {
        return Scheduler.getCurrent();
    }

    /**
     * Shared scheduler logger, null until initLogger runs; logInfo, logError, logDebug, logWarn
     * and logParanoid do nothing while it is null.
     */
    static StaticStreamLogger logger = null;
    /**
     * Read by initLogger: true opens the scheduler log file for appending, false truncates it;
     * getLogFileContent sets it only around its own re-initialization.
     */
    static boolean appendLog = false;

    /**
     * Level 3 is the baseline, which isInfoEnabled accepts and isDebugEnabled rejects; it stays in
     * effect when logging is disabled or reading the configuration throws.
     */
    static void initLogger() {
        logger = StaticStreamLogger.getInstance("SCHEDULER");
        logger.setLogLevel(3);
        // try to read from scheduler configuration
        try {
            // The logger is configured further only when both the scheduler and
            // ColumnNames.isLogAllowed() permit logging.
            boolean logEnabled = Scheduler.isLogEnabled() && ColumnNames.isLogAllowed();
            if (logEnabled) {
                logger.setLogLevel(Scheduler.getLogLevel());
                String logFile = Scheduler.getLogFile();
                // Without a scheduler log file the engine's log stream is reused; otherwise the
                // file is opened after creating its missing parent directories.
                if (logFile == null || logFile.length() == 0) {
                    logger.setLogStream(Engine.getLogStream());
                } else {
                    File file = new File(logFile);
                    file.getAbsoluteFile().getParentFile().mkdirs();
                    // appendLog decides whether an existing log file is extended or cut to zero
                    // length when this stream is opened.
                    PrintStream ps = new PrintStream(new FileOutputStream(file.getAbsolutePath(), appendLog));
                    logger.setLogStream(ps);
                }
            }
        } catch (Throwable t) {
            // ignored here
        }
    }

    /**
     * Return the content of the current log file.
     * 
     * @return the full content of the log file.
     */
    public static String getLogFileContent() {
        String value = null;
        // get the scheduler logfile
        String logFile = Scheduler.getLogFile();
        // get the engine logfile name
        String engineLogFile = ReportConfig.settings.get("log.file");
        // Creates the logger if needed so the debug check inside readFileAsHtml has a level to
        // read.
        if (logger == null) {
            initLogger();
        }
        // The scheduler's log file takes precedence, and the engine's "log.file" setting is read
        // only when it is unset; a blank name counts as unset.
        if (logFile != null && logFile.trim().length() != 0) {
            // read the logfile
            value = readFileAsHtml(logFile);
        } else if (engineLogFile != null && engineLogFile.trim().length() != 0) {
            // read the logfile
            value = readFileAsHtml(engineLogFile);
        } else {
            value = "no scheduler or engine log file specified";
        }
        // Re-initializing replaces the log stream; with appendLog true the scheduler log file is
        // reopened for appending so the content just read is kept, and the flag is reset so later
        // initLogger calls truncate again.
        appendLog = true; //now enable append for new log calls and reinit logger
        initLogger();
        appendLog = false;  //disable append
        return value;
    }

    /**
     * Read a file as html text.
     * To visualize the line breaks every line is followed by a html linebreak.
     * 
     * @param fileName
     *            file of the file to read.
     * @return the html text; the text read so far if an exception occurred.
     */
    private final static String readFileAsHtml(String fileName) {
        // Lines are decoded with the platform default charset and each is followed by "<br>", e.g.
        // the lines "a" and "b" give "a<br>b<br>".
        StringBuffer sb = new StringBuffer();

        try {
            // open resource as stream
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
            // read the file
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("<br>");
            }
            // close the stream
            reader.close();
            reader = null;
        } catch (Exception ex) {
            // A read error is only logged at debug level; whatever was read so far is still
            // returned.
            if (isDebugEnabled()) {
                logDebug(ex);
            }
        }

        return sb.toString();
    }

    /**
     * Each log method forwards to the shared logger and does nothing while logger is null.
     */
    public static void logInfo(Object msg) {
        if (logger != null) {
            logger.info(msg);
        }
    }

    public static void logError(Object msg) {
        if (logger != null) {
            logger.error(msg);
        }
    }

    public static void logDebug(Object msg) {
        if (logger != null) {
            logger.debug(msg);
        }
    }

    public static void logWarn(Object msg) {
        if (logger != null) {
            logger.warn(msg);
        }
    }

    public static void logParanoid(Object msg) {
        if (logger != null) {
            logger.paranoid(msg);
        }
    }

    /**
     * Levels run error 1, warn 2, info 3, debug 4, paranoid 5, and each check passes when the
     * logger level is at least that value, e.g. level 4 enables debug, info, warn and error but
     * not paranoid; these checks read logger directly, so initLogger must have run first.
     */
    public static boolean isDebugEnabled() {
        return logger.getLogLevel() >= 4;
    }

    public static boolean isWarnEnabled() {
        return logger.getLogLevel() >= 2;
    }

    public static boolean isErrorEnabled() {
        return logger.getLogLevel() >= 1;
    }

    public static boolean isInfoEnabled() {
        return logger.getLogLevel() >= 3;
    }

    public static boolean isParanoidEnabled() {
        return logger.getLogLevel() >= 5;
    }

    /**
     * Escapes the given text.
     * 
     * @return the escaped text as string
     */
    public static String escapeText(String input) {
        return TextEscaper.escape(input);
    }

    /**
     * Decodes numeric character references like &amp;#65; or &amp;#x41;.
     * 
     * @return the decoded text
     */
    public static String unescapeHtmlEntities(String str) {
        // Null input gives null.
        if (str == null) {
            return null;
        }

        int index = 0;
        char c;
        int next;
        int i;
        final int len = str.length();
        // A capacity of len suffices because decoding a reference only ever shortens the text.
        final StringBuffer buf = new StringBuffer(len);

        while (index < len) {
            c = str.charAt(index++);
            // Every character other than '&', and an '&' that is the last character, is copied
            // unchanged.
            if (c != '&' || index >= len) {
                buf.append(c);
                continue;
            }
            // i scans ahead from the character after '&', while index stays there, so an
            // incomplete reference falls back to copying only the '&' and rescanning the rest as
            // ordinary text.
            i = index;
            // Only "&#" followed by at least one more character can start a numeric reference.
            if (str.charAt(i++) == '#' && i < len) {
                char ch = str.charAt(i++);
                if (ch == 'x' || ch == 'X') {
                    // "&#x" must be followed by at least one hex or decimal digit; otherwise only
                    // the '&' is copied.
                    if (i >= len || !isHexOrDecimalDigit(str.charAt(i++))) {
                        buf.append(c);
                        continue;
                    }
                    // Advances past the remaining digits; ch ends on the first non-digit, or on
                    // the last character when the text ends first.
                    do {
                        if (i >= len) {
                            break;
                        }
                        ch = str.charAt(i++);
                    } while (isHexOrDecimalDigit(ch));

                    // Only a terminating ';' completes the reference: for "&#x41;" the digits run
                    // from index+2 to i-2, so the substring is "41", which parses to 65 and
                    // decodes to 'A', and index moves past the ';'.
                    if (ch == ';') {
                        // int in hex number to decimal char
                        String hexValue = str.substring(index + 2, i - 1);
                        int number;
                        try {
                            number = Integer.parseInt(hexValue, 16);

                            // Only values that fit in one UTF-16 char are decoded. A larger
                            // reference such as "&#x1F600;" is left as literal text.
                            if (number >= 0 && number < 65536) {
                                c = (char)number;
                                index = i;
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                    // no end tag, could be char & and #
                } else if (isDecimalDigit(ch)) {
                    // Decimal digits are consumed the same way; for "&#65;" the substring starts
                    // at index+1 and is "65", which decodes to 'A'.
                    do {
                        if (i >= len) {
                            break;
                        }
                        ch = str.charAt(i++);
                    } while (isDecimalDigit(ch));

                    if (ch == ';') {
                        // int in decimal number to decimal char
                        String strValue = str.substring(index + 1, (i - 1));
                        int number;
                        try {
                            number = Integer.parseInt(strValue);
                            // As in the hex branch, numbers of 65536 and above stay literal text,
                            // and a digit run too long for an int throws NumberFormatException and
                            // is likewise left undecoded.
                            if (number >= 0 && number < 65536) {
                                c = (char)number;
                                index = i;
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                    // no end tag, could be char & and #
                }
            }
            // just append old char

            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Accepts 0-9, a-f and A-F.
     */
    private static boolean isHexOrDecimalDigit(char c) {
        return isHexLetter(c) || isDecimalDigit(c);
    }

    private static boolean isHexLetter(char c) {
        return (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static boolean isDecimalDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Compares strUser with the scheduler's user after BaseUtils.decode; both null gives true, and
     * a null strUser can only give true when the scheduler has no user.
     */
    public static boolean isCurrentUser(String strUser) {
        Scheduler engine = Scheduler.getInstance();
        String schedulerUser = engine.getUser();
        if (strUser == null && schedulerUser == null) {
            return true;
        } else if (strUser != null) {
            return strUser.equals(BaseUtils.decode(schedulerUser));
        } else {
            return (BaseUtils.decode(schedulerUser).equals(strUser));
        }

    }

    public static boolean isSchedulerActive() {
        Scheduler.getInstance();
        return Scheduler.isActive();
    }

    /**
     * Clears the schedule flag on the cached results of a task, unless some action of the task
     * returns type 4 from getType(), in which case the cache entries are left untouched.
     */
    static void clearCacheForTask(ExecutedTask task) {
        //Check all actions. If the cacheaction is used we should not
        //clear the cache, because these items should stay in cache.
        boolean found = false;
        for (int i = 0; i < task.getTask().getActionCount(); i++) {
            ScheduleAction action = task.getTask().getAction(i);
            if (action.getType() == 4) {
                found = true;
                break;
            }
        }
        if (found) { //If found a cacheaction no need to delete
            return;
        }

        Cache cache = Cache.getCache();
        for (int reportInstance = 0; reportInstance < task.getReportCount(); reportInstance++) {
            ExecutedReport report = task.getReport(reportInstance);

            for (int instance = 0; instance < report.getInstanceCount(); instance++) {
                ExecutedInstance inst = report.getInstance(instance);
                Properties prop = inst.getProperties();

                try {
                    ReportCacheKey key = cache.createKey(prop);
                    // Instances whose key is not in the cache are skipped.
                    if (cache.exists(key)) {
                        // Only cache types 1 and 2 are asked to clear the schedule flag; for any
                        // other type a warning naming the cache type is logged and the entry keeps
                        // its flag.
                        if ((cache.getType() == 1)
                                || (cache.getType() == 2))
                        {

                            cache.setSchedule(key, false);

                        } else {
                            if (isWarnEnabled()) {
                                logWarn(formatMessage("scheduleutils.cache.can_not_handle_schedule_flag", new Object[] { CacheConfig
                                        .getCacheTypeName(cache.getType()) }));
                            }
                        }
                    }
                } catch (ReportException e) {
                    // A key error is logged as a warning for that instance and does not stop the
                    // loop.
                    if (isWarnEnabled()) {
                        logWarn(localize("scheduleutils.cache.could_not_clear") + prop);
                        logWarn(e);
                    }
                }
            }
        }
    }

    /**
     * Rewrites export_fmt before rendering according to type and returns whether the properties
     * were changed; any type other than 1 or 3 leaves them as they are.
     */
    private static boolean adjustExportFormat(Properties prop, int type, final ExecutedInstance instance, String suffix) {
        switch (type) {
            case 1: {
                // For type 1 a missing, empty or "java" format becomes "pdf".
                if (!prop.containsKey("export_fmt") || prop.getProperty("export_fmt") == null
                        || prop.getProperty("export_fmt").equals("")
                        || prop.getProperty("export_fmt").equals("java")) {
                    prop.put("export_fmt", "pdf");
                    return true;
                }
                // HTML format
                if (prop.getProperty("export_fmt").toLowerCase().equalsIgnoreCase("htm")) {
                    if (suffix == null) {
                        prop.put("export_fmt", "htm" + instance.getReport().getReport().getScheduleName());
                    } else {
                        prop.put("export_fmt", "htm" + instance.getReport().getReport().getScheduleName() + "_" + suffix);
                    }
                    return true;
                } else if (prop.getProperty("export_fmt").toLowerCase().equalsIgnoreCase("html")) {
                    if (suffix == null) {
                        prop.put("export_fmt", "html" + instance.getReport().getReport().getScheduleName());
                    } else {
                        prop.put("export_fmt", "html" + instance.getReport().getReport().getScheduleName() + "_"
                                + suffix);
                    }
                    return true;
                }
                return false;
            }
            case 3:
                // For type 3 any non-empty format is replaced by "java"; a missing or empty format
                // is left alone.
                if (prop.containsKey("export_fmt") && !prop.get("export_fmt").equals("")) {
                    prop.put("export_fmt", "java");
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Renders each instance of each report in the task; a ReportException marks that instance
     * processed, is logged and recorded as an execution error, and the loop moves on to the next
     * instance.
     */
    static void renderTaskOutput(ExecutedTask task, int type, String suffix) {
        for (int reportInstance = 0; reportInstance < task.getReportCount(); reportInstance++) {
            ExecutedReport report = task.getReport(reportInstance);

            for (int instance = 0; instance < report.getInstanceCount(); instance++) {
                ExecutedInstance inst = report.getInstance(instance);
                try {
                    // Type 4 renders each instance once per entry of ExportFormats.formats,
                    // reusing the same properties object; an empty entry removes export_fmt
                    // instead of setting it, and the resulting keys are not stored on the
                    // instance.
                    if (type == 4) {
                        ArrayList formatList = ExportFormats.formats;
                        for (int k = 0; k < formatList.size(); k++) {
                            Properties properties = inst.getProperties();
                            markInProcessProperty(task, properties);
                            if (((String)formatList.get(k)).equals("")) {
                                properties.remove("export_fmt");
                            } else {
                                properties.put("export_fmt", formatList.get(k));
                            }
                            // false makes renderReport set the in-process flag on every format
                            // run.
                            renderReport(properties, false);
                        }
                    } else {
                        renderInstance(inst, type, suffix);
                    }
                } catch (ReportException e) {
                    inst.setProcessed(true);
                    if (isWarnEnabled()) {
                        logWarn(localize("scheduleutils.could_not_render_report") + inst.getProperties());
                        logWarn(e);
                    }
                    task.getTask().addExecutionError(null, e.getMessage());
                }
            }
        }
    }

    /**
     * Acts only when registerProperties returns true for these properties; the in-process flag is
     * then removed and set again only if the cache holds no entry for the key built from them.
     */
    private static void markInProcessProperty(ExecutedTask task, Properties properties) {
        if (task.registerProperties(properties)) {
            properties.remove("getscheduleinprocessreport");
            Cache cache = Cache.getCache();
            try {
                // The key is built from the properties after the flag was removed.
                if (!cache.exists(cache.createKey(properties))) {
                    properties.put("getscheduleinprocessreport", "true");
                }
            } catch (ReportException e) {
                // A key error leaves the flag removed and is only logged at debug level.
                if (isDebugEnabled()) {
                    logDebug(e);
                }
            }
        }
    }

    static void renderTaskSimple(ExecutedTask task, int type) {
        // Passes an empty suffix, not null, so for HTML output adjustExportFormat appends a
        // trailing "_" with nothing after it.
        renderTaskOutput(task, type, "");
    }

    /**
     * Renders through the cache and returns the key of the finished entry, or null when
     * interrupted while waiting; a recorded rendering failure is rethrown as a "failedReport"
     * ReportException with the original cause.
     */
    static ReportCacheKey renderReport(Properties prop, boolean isToRecalculate) throws ReportException {
        Cache cache = Cache.getCache();

        // The properties are prepared by ReportConfig before logging and key creation, so both see
        // the prepared values.
        ReportConfig.prepareReportProperties(prop);

        if (isParanoidEnabled()) {
            logParanoid(localize("scheduleutils.render_report"));
            // A clone is logged so that removing "report" for the listing does not alter the
            // properties used for rendering.
            Properties p = (Properties)prop.clone();
            logParanoid("report:\t\t" + p.getProperty("report"));
            p.remove("report");
            Object[] keys = p.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                logParanoid((String)keys[i] + ":\t\t" + p.get(keys[i]));
            }
        }

        // in cluster cache environment delete the old inactive instance first
        if (Cache.isTypeClusterCache()) {
            // In a cluster cache the inactive entry for the same properties is deleted first;
            // create(false) yields the inactive form of the key.
            ReportCacheKey deleteKey = cache.createKey(prop);
            cache.delete(deleteKey.create(false));
        }

        // With isToRecalculate false the in-process flag is forced to "true"; otherwise the value
        // markInProcessProperty left in prop is used.
        if (!isToRecalculate) {
            prop.put("getscheduleinprocessreport", "true");
        }
        ReportCacheKey key = cache.getKey(prop, com.inet.report.schedule.Scheduler.getInstance().getPropertiesChecker(),
                null);

        // Polls every 100 ms while the entry exists and until it reports its data fully written;
        // if the active key is no longer known, the inactive key is checked instead.
        while (cache.exists(key)) {
            // wait until the report job is finished, so check if it has
            // stored the report in the cache.
            try {
                if (cache.isFinishWrittenToStore(key)) {
                    break;
                }
            } catch (KeyNotFoundException ex) {
                if (cache.isFinishWrittenToStore(key.create(false))) {
                    // we found it but it is an inactive item
                    break;
                }
            }
            // wait 100 milliseconds before checking again
            try {
                // An interrupt ends the wait and the method returns null without checking for a
                // failure.
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                if (isDebugEnabled()) {
                    logDebug(localize("scheduleutils.cancel_render"));
                }
                return null;
            }
        }
        // check whether rendering the report has failed
        Throwable failure = null;
        try {
            // If the active key is no longer known, the failure cause is read from the inactive
            // key, which then becomes the returned key.
            failure = cache.getFailureCause(key);
        } catch (ReportException ex) {
            // retry with the inactive key
            key = key.create(false);
            failure = cache.getFailureCause(key);
        }
        if (failure != null) {
            ReportException reportEx = ReportExceptions.createExceptionForMessage("failedReport");
            reportEx.initCause(failure);
            throw reportEx;
        }
        return key;
    }

    /**
     * Adjusts export_fmt, updates the in-process flag for the owning task, renders with
     * isToRecalculate true and stores the returned key, which is null after an interrupt, on the
     * instance.
     */
    static void renderInstance(ExecutedInstance inst, int type, String suffix) throws ReportException {
        Properties prop = inst.getProperties();

        adjustExportFormat(prop, type, inst, suffix);
        ExecutedTask task = inst.getReport().getTask();
        markInProcessProperty(task, prop);

        ReportCacheKey key = renderReport(prop, true);
        inst.setCacheKey(key);
    }

    /**
     * Display name from the class's bean info; a NoClassDefFoundError falls back to a localized
     * name for the six built-in actions or to the class name, and any Exception returns the class
     * name.
     */
    public static String getBeanDisplayName(String className) {
        try {
            BeanInfo info = java.beans.Introspector.getBeanInfo(BaseUtils.loadClass(className));
            BeanDescriptor desc = info.getBeanDescriptor();
            return desc.getDisplayName();
        } catch (NoClassDefFoundError e) {
            String schemeName = className;
            if (className.equals("com.inet.report.schedule.EmailAction")) {
                schemeName = localize("emailactionbeaninfo.displayname");
            } else if (className.equals("com.inet.report.schedule.PrintAction")) {
                schemeName = localize("printactionbeaninfo.displayname");
            } else if (className.equals("com.inet.report.schedule.FileAction")) {
                schemeName = localize("fileactionbeaninfo.displayname");
            } else if (className.equals("com.inet.report.schedule.CacheAction")) {
                schemeName = localize("cacheactionbeaninfo.displayname");
            } else if (className.equals("com.inet.report.schedule.ErrorAction")) {
                schemeName = localize("erroractionbeaninfo.displayname");
            } else if (className.equals("com.inet.report.schedule.FtpAction")) {
                schemeName = localize("ftpactionbeaninfo.displayname");
            }
            return schemeName;
        } catch (Exception e2) {
            return className;
        }
    }

    /**
     * Returns an empty string when introspection fails.
     */
    public static String getBeanShortDescription(ScheduleAction action) {
        try {
            BeanInfo info = java.beans.Introspector.getBeanInfo(action.getClass());
            BeanDescriptor desc = info.getBeanDescriptor();
            return desc.getShortDescription();
        } catch (IntrospectionException e) {
            return "";
        }
    }

    /**
     * Reports whether the SAX exception class can be loaded through BaseUtils.loadClass.
     */
    public static boolean isXmlSupportAvailable() {
        try {
            BaseUtils.loadClass("org.xml.sax.SAXException");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void registerTask(String taskName) throws ScheduleException {
        Scheduler engine = Scheduler.getInstance();
        engine.registerTask(taskName);
    }

    public static void clearNextExecution(ScheduleTask task) {
        // A null execution date clears the task's next scheduled run.
        task.setExecutionDate((Date)null);
    }

    public static int[] getExecutionValues(ScheduleExecution excution, int type) {
        return excution.getValues(type);
    }

    public static int getExecutionValue(ScheduleExecution excution, int type) {
        return excution.getValue(type);
    }

    /**
     * returns the names of all existing EventScheduler
     * 
     * @return String[] the names of all EventScheduler
     */
    public static String[] getSchedulerNames(Scheduler scheduler) {
        return scheduler.getSchedulerNames();
    }

    /**
     * Render report output to temp files and return names in arraylist.
     *  
     * @param task
     *            the executed task defining contents
     * @param tmpPath
     *            directory to write the output
     * @param suffix
     *            the suffix for the file names
     * @return a list of names of the generated files
     */
    static ArrayList collectOutputFiles(ExecutedTask task, String tmpPath, String suffix) throws Exception {
        // fill (result) file list with all files in the folder
        ArrayList<String> fileNames = new ArrayList();

        // Each instance is rendered as output type 1 and written below tmpPath; the returned list
        // holds every written path in report and instance order.
        for (int reportInstance = 0; reportInstance < task.getReportCount(); reportInstance++) {
            ExecutedReport report = task.getReport(reportInstance);

            final String subDir;
            // With several reports each one's files go into a subfolder named after its schedule
            // name, e.g. "Sales/"; a single report writes straight into tmpPath.
            if (task.getReportCount() > 1) { // if we have more than one executed report, we need the prefix
                subDir = report.getReport().getScheduleName() + '/';
            } else {
                subDir = ""; // empty subDir
            }

            for (int instance = 0; instance < report.getInstanceCount(); instance++) {
                ExecutedInstance inst = report.getInstance(instance);
                try {
                    // Failure handling matches renderTaskOutput, and the processed flag set on
                    // failure is what keeps the instance out of the file writing below.
                    renderInstance(inst, 1, suffix);
                } catch (ReportException e) {
                    inst.setProcessed(true);
                    if (isWarnEnabled()) {
                        logWarn(localize("scheduleutils.could_not_render_report") + inst.getProperties());
                        logWarn(e);
                    }
                    task.getTask().addExecutionError(null, e.getMessage());
                }
                // write to file only if report generation was sucessful
                if (!inst.isProcessed()) {
                    // The writer is chosen by the lower-cased format prefix: "htm" (including
                    // names rewritten by adjustExportFormat) writes all cached HTML files, "svg"
                    // the SVG set, and anything else one concatenated file.
                    String format = ScheduleUtils.getExportFormat(inst);
                    if (format.startsWith("htm")) {
                        fileNames.addAll(writeHtmlFiles(tmpPath + subDir, inst));
                    } else if (format.startsWith("svg")) {
                        fileNames.addAll(writeSvgFiles(tmpPath + subDir, inst, suffix));
                    } else {
                        String tmpFileName;
                        tmpFileName = writeReportFile(tmpPath + subDir, inst, suffix);
                        fileNames.add(tmpFileName);
                    }
                }
            }
        }

        return fileNames;
    }

    /**
     * find a file by its resource path in the class path, next to the engine classes,
     * in the user home or in the working directory
     * 
     * @param rptName
     *            relative resource path, as used in ClassLoader.getResource(*);
     * @return the file or null if it could not be found.
     */
    static File findResourceFile(String rptName) {
        // Tries each location in turn and returns the first existing file; every failure,
        // including a null URL for a missing resource, is swallowed and the next location is
        // tried.
        File file = null;
        try {
            // The system class loader is asked first, then BaseUtils.classLoader.
            URL rptURL = ClassLoader.getSystemResource(rptName);
            file = new File(rptURL.getFile());
            if (file.exists()) {
                return file;
            }
        } catch (Throwable e) {
        }
        try {
            URL rptURL = BaseUtils.classLoader.getResource(rptName);
            file = new File(rptURL.getFile());
            if (file.exists()) {
                return file;
            }
        } catch (Throwable e) {
        }

        // look for the file relative to the engine classes
        try {

            // get the base url
            URL
                    base = ClassLoader.getSystemResource("com/inet/report/Engine.class");
            // Resolves rptName relative to the folder containing Engine.class.
            if (base != null) {
                file = new File(new URL(base, rptName).getFile());
            }
            if (file.exists()) {
                return file;
            }
        } catch (Throwable e) {
        }

        try {
            file = new File(new URL("file:" + System.getProperty("user.home") + "/" + rptName).getFile());
            if (file.exists()) {
                return file;
            }
        } catch (Throwable e5) {
        }

        try {
            file = new File(new URL("file://" + System.getProperty("user.home") + "/" + rptName).getFile());
            if (file.exists()) {
                return file;
            }
        } catch (Throwable e6) {
        }

        try {
            file = new File(new URL("file:" + System.getProperty("user.dir") + "/" + rptName).getFile());
            if (file.exists()) {
                return file;
            }
        } catch (Throwable e7) {
        }
        try {
            file = new File(new URL("file://" + System.getProperty("user.dir") + "/" + rptName).getFile());
            if (file.exists()) {
                return file;
            }
        } catch (Throwable e7) {
        }

        // No location held an existing file.
        return null;
    }

    /**
     * Check if the report file is matching the include filter and not matching the exclude filter.
     * 
     * @param name
     *            name of the report file that need to be checked
     * @return true if the report should be used, false if it should be excluded
     * @see ReportConfig
     */
    public static boolean matchesFilter(String name) {
        // if there is no filter return on each file ok.
        if (ReportConfig.includeFilters == ReportConfig.noFilter) {
            // When includeFilters is the noFilter sentinel itself, compared by identity, every
            // name is accepted without looking at the other filters.
            return true;
        }

        boolean found = false;
        try {
            // Exclude filters are checked first, so a name containing any exclude string is
            // rejected even if an include string also matches it.
            if (ReportConfig.excludeFilters != null && ReportConfig.excludeFilters.length > 0) {
                //check full name for exclude filter
                for (int i = 0; i < ReportConfig.excludeFilters.length; i++) {
                    if (name.toString().indexOf(ReportConfig.excludeFilters[i]) != -1) {
                        return false;
                    }
                }
            }
            if (ReportConfig.includeFilters != null && ReportConfig.includeFilters.length > 0) {
                //check full name for include filter
                for (int i = 0; i < ReportConfig.includeFilters.length; i++) {
                    // Include filters match by substring, e.g. the include "sales" accepts
                    // "reports/sales_q1.rpt".
                    if (name.toString().indexOf(ReportConfig.includeFilters[i]) != -1) {
                        return true;
                    }
                }
            }
            // Each patternFilters row holds two patterns; a name is accepted when
            // BaseUtils.comparePattern returns 0 for either, or -1 for the first and 1 for the
            // second.
            int nSize = ReportConfig.patternFilters.length;
            for (int i = 0; i < nSize; i++) {
                int match = BaseUtils.comparePattern(ReportConfig.patternFilters[i][0], name);
                if (match == 0) {
                    return true;
                }
                int matchEnd = BaseUtils.comparePattern(ReportConfig.patternFilters[i][1], name);
                if (matchEnd == 0) {
                    return true;
                }
                // the name lies between both patterns
                if (match == -1 && matchEnd == 1) {
                    return true;
                }
            }
            // No rule accepted the name, so it is rejected.
            return found;
        } catch (Throwable t) {
            //if a problem occures, the function returns false
            BaseUtils.printStackTrace(t);
            // Any Throwable, such as one from a null filter array or a null name, is printed and
            // treated as no match.
            return false;
        }
    }
}

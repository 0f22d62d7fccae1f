package com.inet.report.schedule;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ConfigurationState;
import com.inet.report.Engine;
import com.inet.report.EngineUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheConfig;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.logging.StaticStreamLogger;
import com.inet.report.schedule.server.ExecutionDateFormats;
import com.inet.report.schedule.zip.ZipFileEntry;
import com.inet.report.schedule.zip.ZipStream;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.EncodingUtils;
import com.inet.report.util.ResourceMessages;
import com.inet.report.util.UpdateableClassLoader;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.util.Properties;

/**
 * Encapsulates the resource bundle. Now every resource string is accessed
 * through the static functions in this class.
 *
 * @see ResourceMessages
 */
public final class Messages {

  /**
   * Property key that marks a report as being rendered by the scheduler.
   */
  public static final String SCHEDULE_IN_PROCESS = "getscheduleinprocessreport";

  // ------------ Work-arounds for problems on certain systems -----------------------

  /**
   * Do not require any work-arounds.
   */
  static final int PATCH_NOTHING = 0;
  /**
   * Patch type for email and file output.
   */
  static final int PATCH_EMAIL_FILE = 1;
  /**
   * Patch type for printing.
   */
  static final int PATCH_PRINT = 3;
  /**
   * Always cache all output formats for a scheduled report or task.
   */
  static final int PATCH_CACHE_ALL_FORMATS = 4;

  /**
   * The resource messages to be used by the scheduler module.
   */
  private static final ResourceMessages messages = new ResourceMessages(
      "com.inet.report.schedule.server.LanguageResources");

  /**
   * Gets the resource messages.
   *
   * @return The resource messages.
   */
  public static ResourceMessages getMessages() {
    return messages;
  }

  /**
   * Gets the message text for the specified key.
   *
   * @param key The resource key.
   * @return The corresponding message.
   */
  public static String getMsg(String key) {
    return messages.getMsg(key);
  }

  /**
   * Adds the given URL or file path to the updateable class loader.
   *
   * @param location a URL or a file path
   * @throws Exception if the location is invalid or no updateable class loader is available
   */
  public static void addClassPathEntry(String location) throws Exception {
    URL url = null;
    MalformedURLException error = null;
    try {
      url = new URL(location);
    } catch (MalformedURLException e) {
      error = e;
    }

    // maybe a jar file
    if (url == null) {
      try {
        url = new File(location).toURI().toURL();
      } catch (MalformedURLException e) {
        error = e;
      }
    }

    // nothing found
    if (url == null) {
      throw error;
    } else {
      if (BaseUtils.getUpdateableClassLoader() instanceof UpdateableClassLoader) {
        ((UpdateableClassLoader)BaseUtils.getUpdateableClassLoader()).addUrl(url);
      } else {
        throw new ScheduleException(getMsgWith2Args("scheduleutils.no_updateableClassLoader", location), "SE0060");
      }
    }
  }

  /**
   * Gets the message text for the specified key using the supplied message format arguments.
   *
   * @param key The resource key.
   * @param args The message format arguments.
   * @return The corresponding message.
   */
  public static String getMsg(String key, Object[] args) {
    String msg = getMsg(key);

    try {
      msg = MessageFormat.format(msg, args);
    } catch (Exception ex) {
      // if formatting fails the unformatted message is returned
    }

    return msg;
  }

  /**
   * Gets the message text for the specified key formatted with one argument.
   *
   * @param key The resource key.
   * @param arg The message format argument.
   * @return The corresponding message.
   */
  public static String getMsgWith2Args(String key, String arg) {
    return messages.getMsgWithArg(key, arg);
  }

  /**
   * Gets the message text for the specified key formatted with two arguments.
   *
   * @param key The resource key.
   * @param arg1 The first message format argument.
   * @param arg2 The second message format argument.
   * @return The corresponding message.
   */
  public static String getMsgWith3Args(String key, String arg1, String arg2) {
    return messages.getMsgWithTwoArgs(key, arg1, arg2);
  }

  /**
   * Gets the message text for the specified key formatted with three arguments.
   *
   * @param key The resource key.
   * @param arg1 The first message format argument.
   * @param arg2 The second message format argument.
   * @param arg3 The third message format argument.
   * @return The corresponding message.
   */
  public static String getMsgWith4Args(String key, String arg1, String arg2, String arg3) {
    return messages.getMsgWithThreeArgs(key, arg1, arg2, arg3);
  }

  /**
   * Gets the action name of its associated action type.
   *
   * @param action The scheduler action.
   * @return The corresponding action name.
   */
  public static String getActionName(ScheduleAction action) {
    return resolveActionName(action.getClass().getName());
  }

  /**
   * Gets the action name of its associated action type.
   *
   * @param aClass The scheduler action class name.
   * @return The corresponding action name.
   */
  public static String resolveActionName(String aClass) {
    if (aClass == null) {
      return null;
    }
    if (aClass.equals("com.inet.report.schedule.EmailAction")
        || aClass.equals("com.inet.report.schedule.FileAction")
        || aClass.equals("com.inet.report.schedule.PrintAction")
        || aClass.equals("com.inet.report.schedule.CacheAction")
        || aClass.equals("com.inet.report.schedule.ErrorAction")
        || aClass.equals("com.inet.report.schedule.FtpAction")) {
      return getBeanDisplayName(aClass);

    }

    String displayName = getBeanDisplayName(aClass);
    if (displayName != null && !displayName.trim().equals("")) {
      return displayName;
    }

    Scheduler scheduler = Scheduler.getInstance();
    for (int i = 0; i < scheduler.getCustomActionCount(); i++) {
      Scheduler.CustomActionDefinition action = scheduler.getCustomAction(i);
      if (action.getClassName().equals(aClass)) {
        return action.getName();
      }
    }
    return null;
  }

  /**
   * Gets the class name of the action.
   *
   * @param action The scheduler action.
   * @return The corresponding class name.
   */
  public static String getActionClassName(ScheduleAction action) {
    return action.getClass().getName();
  }

  /**
   * Replaces characters that are illegal in file names with underscores.
   *
   * @param name The original name.
   * @return The safe file name.
   */
  static String toSafeFileName(String name) {
    // The name could be a user-entered value from a task or report
    // definition. In order to avoid problems in subsequently used
    // functions replace all reserved and illegal characters by a
    // simple underscore.
    return name.replace('\\', '_').replace('/', '_').replace(':', '_').replace('*', '_').replace('?', '_').replace(
        '"',
        '_').replace('<', '_').replace('>', '_').replace('|', '_');
  }

  /**
   * Creates a file containing the report data.
   *
   * @param destDir The target directory.
   * @param instance A report instance.
   * @param taskName the task name
   * @return The path of the created file.
   * @throws Exception Thrown if there was some error.
   */
  static String writeReportFile(String destDir, ExecutedInstance instance, String taskName) throws Exception {
    Cache cache = Cache.getCache();
    ReportCacheKey key = instance.getDefaultCacheKey();

    String fileName = destDir + buildOutputFileName(instance, true, taskName);
    File file = new File(fileName);
    file.getParentFile().mkdirs();

    if (isParanoidEnabled()) {
      paranoid(getMsgWith2Args("paranoid.scheduleutils.start_file", fileName));
    }
    FileOutputStream writer = new FileOutputStream(fileName);

    for (int i = 1; i <= cache.getPageCountAndWait(key); i++) {
      byte[] pageData = cache.getPageAndWait(key, i);
      writer.write(pageData);
    }

    // all done => return
    writer.close();
    writer = null;

    if (isParanoidEnabled()) {
      paranoid(getMsgWith2Args("paranoid.scheduleutils.finished_file", fileName));
    }
    return fileName;
  }

  /**
   * Creates SVG files containing the report data (one file as document and one file per page).
   *
   * @param destDir The target directory.
   * @param instance A report instance.
   * @param taskName the task name
   * @return The list of created files.
   * @throws Exception Thrown if there was some error.
   */
  private static ArrayList<String> writeSvgFiles(String destDir, ExecutedInstance instance, String taskName)
      throws Exception {
    Cache cache = Cache.getCache();
    ReportCacheKey key = instance.getDefaultCacheKey();
    FileOutputStream writer;
    ArrayList<String> files = new ArrayList<String>();
    String basename = instance.getExecutedReport().getReport().getScheduleName();
    if (taskName != null) {
      basename += "_" + toSafeFileName(taskName);
    }
    String fileName = destDir + (destDir.endsWith("/") ? "" : "/") + basename + ".svg";
    File file = new File(fileName);
    file.getParentFile().mkdirs();

    if (isParanoidEnabled()) {
      paranoid(getMsgWith2Args("paranoid.scheduleutils.start_file", fileName));
    }
    writer = new FileOutputStream(fileName);
    writer.write(SVGUtils.getSvgViewer());

    // all done => return
    writer.close();
    writer = null;

    if (isParanoidEnabled()) {
      paranoid(getMsgWith2Args("paranoid.scheduleutils.finished_file", fileName));
    }
    files.add(fileName);

    for (int i = 1; i <= cache.getPageCountAndWait(key); i++) {
      String pageFileName = destDir + (destDir.endsWith("/") ? "" : "/") + basename + '/' + i + ".svg";
      File pageFile = new File(pageFileName);
      pageFile.getParentFile().mkdirs();

      if (isParanoidEnabled()) {
        paranoid(getMsgWith2Args("paranoid.scheduleutils.start_file", pageFileName));
      }

      writer = new FileOutputStream(pageFileName);
      byte[] pageData = cache.getPageAndWait(key, i);
      writer.write(pageData);

      writer.close();
      writer = null;

      if (isParanoidEnabled()) {
        paranoid(getMsgWith2Args("paranoid.scheduleutils.finished_file", pageFileName));
      }
      files.add(pageFileName);
    }

    return files;
  }

  /**
   * Creates HTML files containing the report data.
   *
   * @param destDir The target directory.
   * @param instance A report instance.
   * @return The list of created files.
   * @throws Exception Thrown if there was some error.
   */
  static ArrayList<String> writeHtmlFiles(String destDir, ExecutedInstance instance) throws Exception {

    ArrayList<String> files = new ArrayList<String>();
    ReportArchiveReader cache = new ReportArchiveReader(instance.getDefaultCacheKey());

    String baseDir = destDir + (destDir.endsWith("/") ? "" : "/");
    while (cache.hasMoreFiles2()) {
      String fileName = baseDir + cache.getFileName();
      File file = new File(fileName);
      checkInsideDirectory(baseDir, file);
      file.getParentFile().mkdirs();

      if (isParanoidEnabled()) {
        paranoid(getMsgWith2Args("paranoid.scheduleutils.start_file", fileName));
      }
      FileOutputStream writer = new FileOutputStream(fileName);
      byte[] pageData = cache.getFileData();
      writer.write(pageData);

      writer.close();
      writer = null;

      if (isParanoidEnabled()) {
        paranoid(getMsgWith2Args("paranoid.scheduleutils.finished_file", fileName));
      }
      files.add(fileName);
    }

    return files;
  }

  /**
   * Checks that the given file lies within the given directory.
   *
   * @param baseDir The directory.
   * @param file The file to check.
   * @throws IOException Thrown if the file lies outside of the directory.
   */
  private static void checkInsideDirectory(String baseDir, File file) throws IOException {
    String basePath = new File(baseDir).getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    if (!file.getCanonicalPath().startsWith(basePath)) {
      throw new IOException("File name leaves the target directory: " + file.getPath());
    }
  }

  /**
   * Deletes the specified directory and all files within it.
   *
   * @param destDir The directory to be removed.
   */
  static void deleteDirectory(String destDir) {
    deleteRecursively(new File(destDir));
  }

  /**
   * Deletes the specified directory and all files within it.
   *
   * @param destDir The directory to be removed.
   */
  private static void deleteRecursively(File destDir) {
    File[] fileList = destDir.listFiles();
    if (fileList != null) {
      for (int i = 0; i < fileList.length; i++) {
        fileList[i].deleteOnExit();

        if (fileList[i].isDirectory()) {
          deleteRecursively(fileList[i]);
        } else {
          try {
            if (!fileList[i].delete()) {
              if (isDebug()) {
                debug(getMsg("scheduleutils.could_not_delete_file", new Object[] {fileList[i].getAbsolutePath()}));
              }
            } else {
              if (isParanoidEnabled()) {
                paranoid(getMsg("scheduleutils.temp_file_deleted", new Object[] {fileList[i].getAbsolutePath()}));
              }
            }
          } catch (SecurityException ex) {
            if (isDebug()) {
              debug(ex + " while deleting files");
            }
          }
        }
      }
    }

    if (!destDir.delete()) {
      if (isDebug()) {
        debug(getMsg("scheduleutils.could_not_delete_file", new Object[] {destDir.getAbsolutePath()}));
      }
    }
  }

  /**
   * Creates a ZIP archive containing all files from the given directory and its subdirectories.
   *
   * @param destDir The directory containing the files.
   * @param zipFile The target ZIP file.
   * @return <b>true</b> if one or more files have been added to the archive, otherwise <b>false</b>.
   * @throws Exception Thrown if the archive could not be created.
   */
  static boolean zipDirectory(String destDir, File zipFile) throws Exception {
    ZipStream zip = new ZipStream(new FileOutputStream(zipFile));
    boolean hasFiles = addFilesToZip(new File(destDir), zip, "");
    zip.close();
    zip = null;

    return hasFiles;
  }

  /**
   * Adds all files from the given directory and its subdirectories to the ZIP archive.
   *
   * @param fileToZip The directory containing the files.
   * @param zipStream The target zip stream.
   * @param suffix The current path prefix within the archive.
   * @return <b>true</b> if one or more files have been added to the archive, otherwise <b>false</b>.
   * @throws Exception Thrown if files could not be added to the archive.
   */
  private static boolean addFilesToZip(File fileToZip, ZipStream zipStream, String suffix)
      throws Exception {
    File[] fileList = fileToZip.listFiles();

    if (fileList == null) {
      if (isDebug()) {
        debug(getMsgWith2Args("scheduleutils.no_files_in_directory_for_zip", fileToZip.getAbsolutePath()));
      }
      return false;
    }

    int len;
    FileInputStream in;
    byte[] buf;

    boolean hasFiles = false;

    // loop over all files and recurse into subdirectories
    for (int i = 0; i < fileList.length; i++) {

      // process a subdirectory
      if (fileList[i].isDirectory()) {

        boolean subHasFiles = addFilesToZip(fileList[i], zipStream, suffix + fileList[i].getName() + '/');

        if (subHasFiles) {
          hasFiles = true;
        }
      }

      // or process a file
      else {
        in = new FileInputStream(fileList[i]);
        zipStream.putNextEntry(new ZipFileEntry(suffix
            + fileList[i].getName()));

        len = 0;
        buf = new byte[16384];

        while ((len = in.read(buf)) != -1) {
          zipStream.write(buf, 0, len);
        }

        zipStream.closeEntry();
        in.close();
        in = null;
        buf = null;

        hasFiles = true;
      }
      fileList[i] = null;
    }

    return hasFiles;
  }

  /**
   * Reads the properties from the specified schedule action.
   *
   * @param action The schedule action.
   * @return The properties with lower case names.
   * @throws ScheduleException Thrown if something is wrong with the underlying schedule action.
   */
  public static Properties getBeanProperties(ScheduleAction action) throws ScheduleException {
    try {
      Properties properties = new Properties();
      if (action != null) {
        BeanInfo info = Introspector.getBeanInfo(action.getClass());
        PropertyDescriptor[] pDescriptors = info.getPropertyDescriptors();

        for (int i = 0; i < pDescriptors.length; i++) {
          String name = pDescriptors[i].getName();
          Method readMeth = pDescriptors[i].getReadMethod();
          Method writeMeth = pDescriptors[i].getWriteMethod();

          if (readMeth != null && writeMeth != null) {
            Object out = readMeth.invoke(action, (Object[])null);
            if (out != null) {
              String outString = out.toString();
              properties.setProperty(name.toLowerCase(), outString);
            } else {
              properties.setProperty(name.toLowerCase(), new String());
            }
          }
        }

      }
      return properties;
    } catch (Exception e) {
      throw new ScheduleException(getMsg("scheduleutils.bean.could_not_read_properties",
          new Object[] {action.getClass().getName()}), e, "SE0039");
    }
  }

  /**
   * Gets the type of the given property of the specified schedule action.
   *
   * @param action The schedule action.
   * @param propertyName The property name.
   * @return The type of the property value
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static Class getPropertyType2(ScheduleAction action, String propertyName) throws ScheduleException {
    PropertyDescriptor pd = findPropertyDescriptor(action, propertyName);
    if (pd != null) {
      return pd.getPropertyType();
    }
    return null;
  }

  /**
   * Reads only the NOT NULL, NOT EMPTY properties from the specified schedule action.
   *
   * @param action The schedule action.
   * @return The properties with lower case names.
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static Properties getNonEmptyBeanProperties(ScheduleAction action) throws ScheduleException {
    try {
      Properties properties = new Properties();
      if (action != null) {
        BeanInfo info = Introspector.getBeanInfo(action.getClass());
        PropertyDescriptor[] pDescriptors = info.getPropertyDescriptors();

        for (int i = 0; i < pDescriptors.length; i++) {
          String name = pDescriptors[i].getName();
          Method readMeth = pDescriptors[i].getReadMethod();
          Method writeMeth = pDescriptors[i].getWriteMethod();

          if (readMeth != null && writeMeth != null) {
            Object out = readMeth.invoke(action, (Object[])null);
            if (out != null) {
              String outString = out.toString();
              if (name != null && outString.length() > 0 && name.length() > 0) {
                properties.setProperty(name.toLowerCase(), outString);
              }
            }
          }
        }

      }
      return properties;
    } catch (Exception e) {
      throw new ScheduleException(getMsg("scheduleutils.bean.could_not_read_properties", new Object[] {action.getClass().getName()}), e,
              "SE0040");
    }
  }

  /**
   * Reads the value of the given property from the specified schedule action.
   *
   * @param action The schedule action.
   * @param property The name of the property.
   *
   * @return The value of the corresponding property.
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static Object getPropertyValue(ScheduleAction action, String property) throws ScheduleException {
    Object object = null;
    try {
      PropertyDescriptor pDescriptor = findPropertyDescriptor(action, property);
      if (pDescriptor == null) {
        return null;
      }
      Method readMeth = pDescriptor.getReadMethod();

      if (readMeth == null) {
        return null;
      }

      object = readMeth.invoke(action, (Object[])null);

    } catch (Exception e) {
      throw new ScheduleException(getMsg("scheduleutils.bean.could_not_read_property",
          new Object[] {property, action.getClass().getName()}), e, "SE0037");
    }
    return object;
  }

  /**
   * Gets a given value of a property from a schedule action.
   *
   * @param actionClass The full name of the action class.
   * @param property The name of the property.
   * @param attribute The name of the attribute.
   *
   * @return The value of the corresponding attribute of the corresponding property.
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static String getPropertyDescriptorValue(String actionClass, String property, String attribute)
      throws ScheduleException {
    PropertyDescriptor pDescriptor = findPropertyDescriptorByClassName(actionClass, property);
    if (pDescriptor != null) {
      return (String)pDescriptor.getValue(attribute);
    }
    return null;
  }

  /**
   * Sets the bean action properties for the specified schedule action.
   *
   * @param action The schedule action.
   * @param properties The new properties to be applied.
   *
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static void setBeanProperties(ScheduleAction action, Properties properties) throws ScheduleException {
    try {
      if (action != null && properties != null) {
        BeanInfo info = Introspector.getBeanInfo(action.getClass());
        PropertyDescriptor[] pDescriptors = info.getPropertyDescriptors();

        Enumeration en = properties.keys();
        while (en.hasMoreElements()) {
          String key = (String)en.nextElement();
          for (int j = 0; j < pDescriptors.length; j++) {
            if (key.equalsIgnoreCase(pDescriptors[j].getName())) {
              Method writeMethod = pDescriptors[j].getWriteMethod();
              if (writeMethod != null) {
                Object val = ScheduleParser.convertValue(pDescriptors[j].getPropertyType().getName(),
                    properties.getProperty(key));
                if (val != null) {
                  writeMethod.invoke(action, val);
                }
              }
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      throw new ScheduleException(getMsg("scheduleutils.bean.could_not_write_properties",
          new Object[] {action.getClass().getName()}), e, "SE0041");
    }
  }

  /**
   * Sets the new property with the given name to the specified bean.
   *
   * @param action The schedule action.
   * @param property The property name to be set.
   * @param val The associated value.
   *
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static void setPropertyValue(ScheduleAction action, String property, String val) throws ScheduleException {
    if (action != null) {
      try {
        writePropertyValue(action, property, ScheduleParser.convertValue(getPropertyType2(action, property).getName(),
            val));
      } catch (Exception e) {
        throw new ScheduleException(getMsg("scheduleutils.bean.could_not_write_property",
            new Object[] {property, action.getClass().getName()}), e, "SE0043");
      }
    }
  }

  /**
   * Sets the new property with the given name to the specified bean.
   *
   * @param action The schedule action.
   * @param property The property name to be set.
   * @param val The associated value.
   *
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  private static void writePropertyValue(ScheduleAction action, String property, Object val)
      throws ScheduleException {

    if (val != null) {
      PropertyDescriptor pDescriptor = findPropertyDescriptor(action, property);
      if (pDescriptor != null) {
        Method writeMeth = pDescriptor.getWriteMethod();

        if (writeMeth != null) {
          try {
            writeMeth.invoke(action, val);
          } catch (Exception e) {
            throw new ScheduleException(getMsg("scheduleutils.bean.could_not_write_property",
                new Object[] {property, action.getClass().getName()}), e, "SE0042");
          }
        }
      }
    }
  }

  /**
   * Gets the display name of a schedule action property.
   *
   * @param action The schedule action.
   * @param property The property name.
   *
   * @return The display name.
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static String getPropertyDisplayName(ScheduleAction action, String property) throws ScheduleException {
    PropertyDescriptor pDescriptor = findPropertyDescriptor(action, property);
    if (pDescriptor != null) {
      return pDescriptor.getDisplayName();
    }
    return null;
  }

  /**
   * Gets the description for a schedule action property.
   *
   * @param action The schedule action.
   * @param property The property name.
   *
   * @return The description text.
   * @throws ScheduleException Thrown if there is something wrong with the underlying schedule action.
   */
  public static String getPropertyDescription(ScheduleAction action, String property) throws ScheduleException {
    PropertyDescriptor pDescriptor = findPropertyDescriptor(action, property);
    if (pDescriptor != null) {
      return pDescriptor.getShortDescription();
    }
    return null;
  }

  /**
   * Gets the property descriptor for the given property name in the specified schedule action.
   *
   * @param action The schedule action.
   * @param property The property name.
   *
   * @return The property descriptor.
   * @throws ScheduleException Thrown if an exception occurs during introspection.
   */
  private static PropertyDescriptor findPropertyDescriptor(ScheduleAction action, String property)
      throws ScheduleException {
    return findPropertyDescriptorByType(action.getClass(), property);
  }

  /**
   * Gets the property descriptor for the given property name in the specified schedule action.
   *
   * @param className The full name of the scheduler action.
   * @param property The property name.
   *
   * @return The property descriptor.
   * @throws ScheduleException Thrown if an exception occurs during introspection.
   */
  public static PropertyDescriptor findPropertyDescriptorByClassName(String className, String property)
      throws ScheduleException {
    return findPropertyDescriptor(Messages.createAction(className), property);
  }

  /**
   * Gets the property descriptor for the given property name in the specified schedule action class.
   *
   * @param actionClass The schedule action class.
   * @param property The property name.
   *
   * @return The property descriptor.
   * @throws ScheduleException Thrown if an exception occurs during introspection.
   */
  private static PropertyDescriptor findPropertyDescriptorByType(Class actionClass, String property)
      throws ScheduleException {
    try {
      if (actionClass != null) {
        BeanInfo info = Introspector.getBeanInfo(actionClass);
        PropertyDescriptor[] pDescriptors = info.getPropertyDescriptors();

        for (int i = 0; i < pDescriptors.length; i++) {
          if (property.equalsIgnoreCase(pDescriptors[i].getName())) {
            return pDescriptors[i];
          }
        }
      }
    } catch (IntrospectionException e) {
      throw new ScheduleException(getMsg("scheduleutils.bean.could_not_read_property",
          new Object[] {property, actionClass.getName()}), e, "SE0038");
    }
    return null;
  }

  /**
   * Gets a new action instance for the specified action class.
   *
   * @param actionClass The full name of the action class.
   *
   * @return The instance of the corresponding scheduler action class.
   */
  public static ScheduleAction createAction(String actionClass) throws ScheduleException {
    ScheduleAction newAction = null;

    try {
      newAction = (ScheduleAction)BaseUtils.classForName(actionClass).newInstance();
    } catch (Throwable t) {
      if (actionClass.equalsIgnoreCase("com.inet.report.schedule.EmailAction")) {
        throw new ScheduleException(Messages.getMsg("ERR_Action_Email_Jar_Missing"), t, "SE0034");
      } else if (actionClass.equalsIgnoreCase("com.inet.report.schedule.PrintAction")) {
        throw new ScheduleException(Messages.getMsg("ERR_Action_Viewer_Missing"), t, "SE0035");
      } else {
        throw new ScheduleException(getMsg("scheduleutils.could_not_get_action_instance",
            new Object[] {actionClass}), t, "SE0036");
      }
    }

    return newAction;
  }

  /**
   * Builds a filename from the given scheduled report.
   *
   * @param instance The scheduled report
   * @param appendFormatAsSuffix <code>true</code> if the schedule name and the format suffix should be used
   * @param taskName the name of the task
   * @return The generated filename.
   */
  private static String buildOutputFileName(ExecutedInstance instance, boolean appendFormatAsSuffix, String taskName) {
    ScheduleReport report = instance.getExecutedReport().getReport();

    // build the filename prefix
    String fileName = "";
    if (appendFormatAsSuffix) {
      fileName = report.getScheduleName();
    }

    // check for event parameters
    Properties props = instance.getDynamicProperties();

    String format = getExportFormat(instance);
    if ((format == null) || (format.trim().length() == 0) || format.equals("java")) {
      format = "pdf";
    }

    if (props != null) {

      Object[] oa = props.values().toArray();

      for (int i = 0; i < oa.length; i++) {

        if (i != (oa.length - 1)) {
          fileName += "_";
        }

        fileName += toSafeFileName(String.valueOf(oa[i]));
      }
    }

    // append the export format
    if (appendFormatAsSuffix) {
      if (taskName != null) {
        return toSafeFileName(fileName + "_" + taskName + "." + normalizeExportFormat(format));
      }
      return fileName + "." + normalizeExportFormat(format);
    }
    return fileName;
  }

  private static String normalizeExportFormat(String format) {
    if (format.equalsIgnoreCase("pdf")) {
      return "pdf";
    } else if (format.equalsIgnoreCase("ps")) {
      return "ps";
    } else if (format.equalsIgnoreCase("ps2")) {
      return "ps2";
    } else if (format.equalsIgnoreCase("ps3")) {
      return "ps3";
    } else if (format.equalsIgnoreCase("rtf")) {
      return "rtf";
    } else if (format.equalsIgnoreCase("xls")) {
      return "xls";
    } else if (format.equalsIgnoreCase("xml")) {
      return "xml";
    } else if (format.equalsIgnoreCase("csv")) {
      return "csv";
    } else if (format.equalsIgnoreCase("data")) {
      return "csv";
    } else if (format.equalsIgnoreCase("svg")) {
      return "svg";
    } else if (format.equalsIgnoreCase("txt")) {
      return "txt";
    } else {
      return format;
    }
  }

  /**
   * Gets the export format of a report. The instance properties take precedence over the report properties.
   *
   * @param instance The actual scheduled report
   * @return The export format in lower case
   */
  static String getExportFormat(ExecutedInstance instance) {
    ScheduleReport report = instance.getExecutedReport().getReport();
    String format = report.getProperties().getProperty("export_fmt", "");

    Properties properties = instance.getProperties();
    if (properties != null && properties.containsKey("export_fmt")) {
      format = properties.getProperty("export_fmt");
    }
    return format.toLowerCase();
  }

  /**
   * to Parse the date for the Time depending methods. Tries to parse the string to any know english date formate.
   *
   * @param date as string
   * @return date as Date object
   */
  public final static Date parseDate(String date) {
    Date output;
    DateFormat df = null;
    try {
      // a DateTime format
      df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
      try {
        return df.parse(date);
      } catch (ParseException ex) {
      }

      // a Date format
      df = DateFormat.getDateInstance(DateFormat.MEDIUM);
      try {
        return df.parse(date);
      } catch (ParseException ex) {
      }

      // specified date formats
      final String[] dates = {"yyyy-MM-dd HH:mm:ss z", "M/d/yy h:mm a", "d. MMMM yyyy HH:mm:ss z", "dd.MM.yyyy",
          "MMM dd, yy h:mm a", "MMM dd, yy", "MMM. dd, yy h:mm a", "MMM. dd, yy h:mma", "MMM. dd, yy",
          "MMMM dd, yy", "dd-MMM-yyyy HH:mm:ss", "dd MMM yyyy HH:mm", "dd-MMM-yyyy HH:mm",
          "dd-MM-yyyy HH:mm", "dd-MM-yyyy", "dd-MMM-yyyy", "MM-dd-yyyy hh:mm:ss a",
          "MM-dd-yyyy HH:mm", "MM-dd-yyyy", "yyyy-MM-dd", "yyyy/M/dd HH:mm:ss", "MM/dd/yy HH:mm:ss",
          "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm", "MM/dd/yy hh:mm a", "MM/dd/yy", "MM-yy", "HH:mm:ss",
          "HH:mm", "h:mm:ss a", "h:mm a", "hh:mm a", "E,MMM dd, yyyy", "d. MMMM yyyy", "yyyy.MM.dd",
          "yyyy/MM/dd", "yyyy/M/d", "dd MMM yy"};

      // use them
      ParsePosition pp = new ParsePosition(0);
      output = null;
      SimpleDateFormat sdf;
      for (int i = 0; i < dates.length; i++) {
        sdf = new SimpleDateFormat(dates[i]);
        sdf.setLenient(false);
        output = sdf.parse(date.trim(), pp);
        if (output != null) {
          return output;
        }
      }

      // none of the known formats matched
      throw new ArithmeticException(getMsg("ERR_Task_date", new Object[] {date}));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Gets the current scheduler instance.
   *
   * @return The scheduler instance.
   */
  public static Scheduler getScheduler() {
    return Scheduler.restartInstance();
  }

  /**
   * The logger instance for the whole schedule component
   */
  static StaticStreamLogger logger = null;

  /**
   * True if the scheduler should append to an existing scheduler.log file or not.
   */
  static boolean logAppend = false;

  /**
   * Initialize the Scheduler logger.
   */
  static void initLogger() {
    // create and initialize a new logger
    logger = StaticStreamLogger.getInstance("SCHEDULER");
    logger.setLogLevel(3);

    try {

      boolean logEnabled = Scheduler.isLogEnabled() && ConfigurationState.isLoggingAllowed();

      if (logEnabled) {
        logger.setLogLevel(Scheduler.getLogLevel());

        // check the configured logging file
        String logFile = Scheduler.getLogFile();
        if ((logFile == null) || (logFile.length() == 0)) {
          // if no logging file has been configured fallback on the engine's stream
          logger.setLogStream(Engine.getLogStream());
        } else {
          // open the configured scheduler logging file
          File f = new File(logFile);
          f.getAbsoluteFile().getParentFile().mkdirs();
          PrintStream ps = new PrintStream(new FileOutputStream(f.getAbsolutePath(), logAppend));
          logger.setLogStream(ps);
        }
      }
    } catch (Throwable t) {
      //whatever happens - may not prevent this logger from being propagated
    }

  }

  /**
   * Safely reads the content of the Scheduler's active log file. This also handles the cases where either no scheduler's
   * log file is configured or logging is actually disabled.
   *
   * @return The content of the scheduler's current log file.
   */
  public static String readLogContent() {
    String ret = null;

    // remember the current logging file
    String currentLogFile = Scheduler.getLogFile();
    String currentEngineLogFile = EngineUtils.engineConfig.get("log.file");

    // ensure that the current logger has been initialized
    if (logger == null) {
      initLogger();
    }

    if ((currentLogFile == null) || (currentLogFile.trim().length() == 0)) {
      if ((currentEngineLogFile == null) || (currentEngineLogFile.trim().length() == 0)) {
        ret = "no scheduler or engine log file specified";
      } else {
        // read from the engine log file
        ret = getFileContent(currentEngineLogFile);
      }
    } else {
      // read from the scheduler log file
      ret = getFileContent(currentLogFile);
    }

    // ensure that the logger is re-initialized and appending to an existing logging file
    logAppend = true;
    initLogger();
    logAppend = false;

    return ret;
  }

  /**
   * Reads the given file and returns its lines, each followed by a HTML line break.
   *
   * @param logFile the file to read
   * @return the file content, or what was read before an error occurred
   */
  private static final String getFileContent(String logFile) {
    StringBuffer buffer = new StringBuffer();
    BufferedReader bis;
    try {
      bis = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
      String line;
      while ((line = bis.readLine()) != null) {
        buffer.append(line).append("<br>");
      }
      bis.close();
      bis = null;
    } catch (Exception ex) {
      if (isDebug()) {
        debug(ex);
      }
    }
    return buffer.toString();
  }

  /**
   * Prints an information message to the scheduler's log file.
   *
   * @param o The message to be logged.
   */
  public static void info(Object o) {
    if (logger != null) {
      logger.info(o);
    }
  }

  /**
   * Prints an error message to the scheduler's log file.
   *
   * @param o The message to be logged.
   */
  public static void error(Object o) {
    if (logger != null) {
      logger.error(o);
    }
  }

  /**
   * Prints a detailed debug message to the scheduler's log file.
   *
   * @param o The message to be logged.
   */
  public static void debug(Object o) {
    if (logger != null) {
      logger.debug(o);
    }
  }

  /**
   * Prints a warning message to the scheduler's log file.
   *
   * @param o The message to be logged.
   */
  public static void warn(Object o) {
    if (logger != null) {
      logger.warn(o);
    }
  }

  /**
   * Prints a paranoid message to the scheduler's log file.
   *
   * @param o The message to be logged.
   */
  public static void paranoid(Object o) {
    if (logger != null) {
      logger.paranoid(o);
    }
  }

  /**
   * Checks if the logging level is at least the debug level (4).
   *
   * @return <b>true</b>, if logging is switched to debug or paranoid mode, otherwise <b>false</b>.
   */
  public static boolean isDebug() {
    return logger.getLogLevel() >= 4;
  }

  /**
   * Checks if the logging level is at least the warning level (2).
   *
   * @return <b>true</b>, if logging is enabled for warnings, otherwise <b>false</b>.
   */
  public static boolean isWarnEnabled() {
    return logger.getLogLevel() >= 2;
  }

  /**
   * Checks if the logging level is at least the error level (1).
   *
   * @return <b>true</b>, if logging is enabled for errors, otherwise <b>false</b>.
   */
  public static boolean isError() {
    return logger.getLogLevel() >= 1;
  }

  /**
   * Checks if the logging level is at least the info level (3).
   *
   * @return <b>true</b>, if logging is enabled for standard output, otherwise <b>false</b>.
   */
  public static boolean isInfoEnabled() {
    return logger.getLogLevel() >= 3;
  }

  /**
   * Checks if the logging level is at least the paranoid level (5).
   *
   * @return <b>true</b>, if logging is switched to paranoid mode, otherwise <b>false</b>.
   */
  public static boolean isParanoidEnabled() {
    return logger.getLogLevel() >= 5;
  }

  // --------------------------- to XML ------------------------------------------------

  /**
   * Escapes the passed string to be used in a XML text.
   *
   * @param string a string to be protected.
   * @return the protected string.
   */
  public static String escapeHtml(String string) {
    return EncodingUtils.escapeHtml(string);
  }

  /**
   * Replaces decimal (&amp;#nnn;) and hexadecimal (&amp;#xhhh;) character references by their characters.
   *
   * @param string the string to decode, may be null
   * @return the decoded string
   */
  public static String unescapeHtml(String string) {
    if (string == null) {
      return null;
    }
    int maxPosition = string.length();
    StringBuffer result = new StringBuffer(maxPosition);
    for (int pos = 0; pos < maxPosition;) {
      char c = string.charAt(pos++);
      reference: {
        if (c == '&') {
          // we possible may found a mark
          int potEnd = pos;
          if (potEnd < maxPosition && string.charAt(potEnd++) == '#' && potEnd < maxPosition) {
            char next = string.charAt(potEnd++);
            if (next == 'x' || next == 'X') {
              // possible hex char
              if (potEnd < maxPosition && isHexChar(string.charAt(potEnd++))) {
                // now we must find last char
                char last;
                do {
                  if (potEnd >= maxPosition) {
                    break reference;
                  }
                  last = string.charAt(potEnd++);
                } while (isHexChar(last));
                if (last == ';') {
                  // convert number from hex value
                  String substring = string.substring(pos + 2, potEnd - 1);
                  try {
                    int value = Integer.parseInt(substring, 16);
                    if (value >= 0 && value < 0x10000) {
                      c = (char)value;
                      pos = potEnd;
                    }
                  } catch (NumberFormatException e) {
                    // ignore this
                  }
                }
              }
            } else if (isDigit(next)) {
              // now we must find last char
              char last;
              do {
                if (potEnd >= maxPosition) {
                  break reference;
                }
                last = string.charAt(potEnd++);
              } while (isDigit(last));
              if (last == ';') {
                // convert number from decimal value
                String substring = string.substring(pos + 1, potEnd - 1);
                try {
                  int value = Integer.parseInt(substring);
                  if (value >= 0 && value < 0x10000) {
                    c = (char)value;
                    pos = potEnd;
                  }
                } catch (NumberFormatException e) {
                  // ignore this
                }
              }
            }
          }
        }
      }
      result.append(c);
    }
    return result.toString();
  }

  private static boolean isHexChar(char c) {
    return isHexLetter(c) || isDigit(c);
  }

  private static boolean isHexLetter(char c) {
    return (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
  }

  private static boolean isDigit(char c) {
    return (c >= '0' && c <= '9');
  }

  // ------------ Things that deal with the security of the Scheduler -----------------------

  /**
   * Checks if the provided password equals the one associated with this Scheduler.
   *
   * @param inPassword The provided password to be checked.
   * @return <b>true</b>, if both passwords match, otherwise <b>false</b>.
   */
  public static boolean checkPassword(String inPassword) {
    String password = Scheduler.getInstance().getPassword();

    if (inPassword == null && password == null) {
      return true;
    }

    // the stored password is encrypted
    if (inPassword != null) {
      return inPassword.equals(BaseUtils.decrypt(password));
    } else {
      return BaseUtils.decrypt(password).equals(inPassword);
    }
  }

  /**
   * Checks if the Scheduler is active and has a valid access password.
   *
   * @return <b>true</b>, if a valid password has been specified for the Scheduler, otherwise <b>false</b>.
   */
  public static boolean isSchedulerActive() {
    Scheduler.getInstance();
    return Scheduler.isDefaultPasswordValid();
  }

  /**
   * Resets the schedule flag in the cache for all instances of the given task, unless the task contains an action of
   * type 4.
   *
   * @param task the task to perform the action for
   */
  static void clearCacheForTask(ExecutedTask task) {
    for (int i = 0; i < task.getTask().getActionCount(); i++) {
      if (task.getTask().getAction(i).getType() == 4) {
        // action found thus we have to leave
        return;
      }
    }

    Cache cache = Cache.getCache();

    // iterate through reports
    for (int i = 0; i < task.getReportCount(); i++) {
      ExecutedReport report = task.getReport(i);

      // iterate through instances
      for (int j = 0; j < report.getInstanceCount(); j++) {
        Properties p = report.getInstance(j).getProperties();

        try {
          ReportCacheKey key = cache.createKey(p);
          if (cache.exists(key)) {
            if (cache.getType() == 1 || cache.getType() == 2) {
              cache.setSchedule(key, false);
            } else {
              if (isWarnEnabled()) {
                warn(getMsg("scheduleutils.cache.can_not_handle_schedule_flag", new Object[] {CacheConfig.getTypeName(cache
                    .getType())}));
              }
            }
          }
        } catch (ReportException ex) {
          if (isWarnEnabled()) {
            warn(getMsg("scheduleutils.cache.could_not_clear") + p);
            warn(ex);
          }
        }
      }
    }
  }

  /**
   * Sets the export format in the properties according to the given patch type.
   *
   * @param props the report properties
   * @param format the patch type
   * @param instance the report instance
   * @param taskName the task name
   * @return if the properties where applied
   */
  private static boolean applyExportFormat(Properties props, int format, ExecutedInstance instance, String taskName) {
    switch (format) {
      case PATCH_EMAIL_FILE:
        if (props.containsKey("export_fmt")
            && (props.getProperty("export_fmt") != null)
            && !props.getProperty("export_fmt").equals("")
            && !props.getProperty("export_fmt").equals("java")) {

          if (props.getProperty("export_fmt").toLowerCase().equalsIgnoreCase("htm")) {
            if (taskName == null) {
              props.put("export_fmt", "htm" + instance.getExecutedReport().getReport().getScheduleName());
            } else {
              props.put("export_fmt",
                  "htm" + instance.getExecutedReport().getReport().getScheduleName() + "_" + taskName);
            }
            return true;

          } else if (props.getProperty("export_fmt").toLowerCase().equalsIgnoreCase("html")) {
            if (taskName == null) {
              props.put("export_fmt", "html" + instance.getExecutedReport().getReport().getScheduleName());
            } else {
              props.put("export_fmt",
                  "html" + instance.getExecutedReport().getReport().getScheduleName() + "_" + taskName);
            }
            return true;
          } else {
            // we like all other formats
            return false;
          }
        } else {
          props.put("export_fmt", "pdf");
          return true;
        }
      case PATCH_PRINT:
        if (props.containsKey("export_fmt") && !props.get("export_fmt").equals("")) {
          props.put("export_fmt", "java");
          return true;
        }
        return false;

      default:
        return false;
    }
  }

  /**
   * Renders all report instances of a task for the given patch type.
   *
   * @param task The scheduled task to be pre-rendered.
   * @param type the patch type
   * @param taskName name of the task
   */
  static void renderTask(ExecutedTask task, int type, String taskName) {
    for (int i = 0; i < task.getReportCount(); i++) {
      ExecutedReport report = task.getReport(i);
      for (int j = 0; j < report.getInstanceCount(); j++) {
        ExecutedInstance instance = report.getInstance(j);
        String f = getExportFormat(instance);

        try {
          if (type == PATCH_CACHE_ALL_FORMATS) {
            ArrayList<?> list = ExecutionDateFormats.exportFormats;
            for (int k = 0; k < list.size(); k++) {
              Properties p = instance.getProperties();
              markInProcess(task, p);
              if (((String)list.get(k)).equals("")) {
                p.remove("export_fmt");
              } else {
                p.put("export_fmt", list.get(k));
                f = (String)list.get(k);
              }
              renderReport(p, false);
            }
          } else {
            renderInstance(instance, type, taskName);
          }
        } catch (ReportException ex) {
          ex.printStackTrace();
          instance.addExecutedKey(f);
          if (isWarnEnabled()) {
            warn(getMsg("scheduleutils.could_not_render_report") + instance.getProperties());
            warn(ex);
          }
          // Add the error to the task. That way we will mark the action as unsuccessful.
          task.getTask().addExecutionError(null, ex.getMessage());
        }
      }
    }
  }

  /**
   * Marks duplicate properties of the task as in process if the report is not cached yet.
   *
   * @param task the executed task
   * @param p the report properties
   */
  private static void markInProcess(ExecutedTask task, Properties p) {
    if (task.isDuplicateProperties(p)) {
      p.remove(SCHEDULE_IN_PROCESS);
      Cache cache = Cache.getCache();
      try {
        if (!cache.exists(cache.createKey(p))) {
          p.put(SCHEDULE_IN_PROCESS, "true");
        }
      } catch (ReportException ex1) {
        if (isDebug()) {
          debug(ex1);
        }
      }
    }
  }

  /**
   * Renders all report instances of a task with an empty task name.
   *
   * @param task The task to be pre-rendered.
   * @param type The patch type.
   */
  static void renderTaskDefault(ExecutedTask task, int type) {
    renderTask(task, type, "");
  }

  /**
   * Loads a scheduled report into the report cache and waits until it has been written to the cache store.
   *
   * @param reportProps the report properties of the scheduled report to be loaded.
   * @param preRender if <code>false</code> the report is marked as in process of the scheduler
   * @return the cache key of the report, or null if waiting was interrupted
   * @throws ReportException if anything fails or the report rendering failed
   */
  static ReportCacheKey renderReport(Properties reportProps, boolean preRender) throws ReportException {
    Cache cache = Cache.getCache();

    EngineUtils.prepareProperties(reportProps);

    if (isParanoidEnabled()) {
      paranoid(getMsg("scheduleutils.render_report"));
      Properties p = (Properties) reportProps.clone();
      paranoid("report:\t\t" + p.getProperty("report"));
      p.remove("report");
      final Object[] keys = p.keySet().toArray(); 
      for (int i = 0; i < keys.length; i++) {
        paranoid(keys[i] + ":\t\t" + p.get(keys[i]));
      }
    }

    // we are in scheduler so set a remember property
    if (!preRender) {
      reportProps.put(SCHEDULE_IN_PROCESS, "true");
    }

    ReportCacheKey cacheKey = cache.getKey(reportProps, Scheduler.getInstance().getPropertiesChecker(), null);

    // wait until the report has been written to the store
    while (cache.exists(cacheKey)) {
      try {
        if (cache.isFinishWrittenToStore(cacheKey)) {
          break;
        }
      } catch (KeyNotFoundException keyNotFoundException) {
        if (cache.isFinishWrittenToStore(cacheKey.create(false))) {
          break;
        }
      }
      // wait some time
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        if (isDebug()) {
          debug(getMsg("scheduleutils.cancel_render"));
        }
        return null;
      }
    }

    Throwable failureCause;
    try {
      failureCause = cache.getFailureCause(cacheKey);
    } catch (ReportException ex) {
      cacheKey = cacheKey.create(false);
      failureCause = cache.getFailureCause(cacheKey);
    }
    if (failureCause != null) {
      ReportException failure = ReportExceptionFactory.createReportException(ErrorCode.failedReport);
      failure.initCause(failureCause);
      throw failure;
    }
    return cacheKey;
  }

  /**
   * Renders a scheduled report for the specified patch type.
   *
   * @param instance The schedule report instance.
   * @param format The patch type.
   * @param taskName the task name
   * @throws ReportException if rendering failed
   */
  static void renderInstance(ExecutedInstance instance, int format, String taskName) throws ReportException {

    Properties p = instance.getProperties();
    applyExportFormat(p, format, instance, taskName);
    markInProcess(instance.getExecutedReport().getTask(), p);
    instance.setReportCacheKey(renderReport(p, true));

  }

  // ------------------------ BeanInfo methods ------------------------------------------

  /**
   * Gets the display name of a schedule action specified by the provided action class name.
   *
   * @param classPath The absolute path for the corresponding action class.
   *
   * @return The display name as defined by the action's BeanInfo class.
   */
  public static String getBeanDisplayName(String classPath) {
    try {
      Class cl = BaseUtils.classForName(classPath);
      BeanInfo info = Introspector.getBeanInfo(cl);
      return info.getBeanDescriptor().getDisplayName();
    } catch (NoClassDefFoundError e) {
      // fallback for built-in actions whose classes could not be loaded
      if (classPath.equals("com.inet.report.schedule.EmailAction")) {
        return Messages.getMsg("emailactionbeaninfo.displayname");
      }
      if (classPath.equals("com.inet.report.schedule.PrintAction")) {
        return Messages.getMsg("printactionbeaninfo.displayname");
      }
      if (classPath.equals("com.inet.report.schedule.FileAction")) {
        return Messages.getMsg("fileactionbeaninfo.displayname");
      }
      if (classPath.equals("com.inet.report.schedule.CacheAction")) {
        return Messages.getMsg("cacheactionbeaninfo.displayname");
      }
      if (classPath.equals("com.inet.report.schedule.ErrorAction")) {
        return Messages.getMsg("erroractionbeaninfo.displayname");
      }
      if (classPath.equals("com.inet.report.schedule.FtpAction")) {
        return Messages.getMsg("ftpactionbeaninfo.displayname");
      }
      return classPath;
    } catch (Exception e) {
      return classPath;
    }
  }

  /**
   * <p>
   * Gets the short description of a schedule action. The description should mainly describe what the action is
   * doing.</p>
   * <p>
   * If you set more than one instance of the same action you may get the same description in all cases, because the short
   * description often does not result out by the action itself but by its type.</p>
   *
   * @param action The scheduler action.
   * @return The short description.
   */
  public static String getBeanShortDescription(ScheduleAction action) {
    try {
      BeanInfo info = Introspector.getBeanInfo(action.getClass());
      return info.getBeanDescriptor().getShortDescription();
    } catch (IntrospectionException e) {
      // ignore
    }
    return "";
  }

  /**
   * Answers this question: is a SAX parser implementation available.
   * @return <code>true</code> if an SAX parser is available.
   */
  public static boolean isSaxAvailable() {
    try {
      BaseUtils.classForName("org.xml.sax.SAXException");
      return true;
    } catch (ClassNotFoundException ce) {
      return false;
    }
  }

  public static void loadScheduleFile(String url) throws ScheduleException {
    Scheduler.getInstance().loadScheduleFile(url);
  }

  public static void reset(ScheduleTask schedule) {
    schedule.setExecutionDate(null);
  }

  public static int[] minutes(ScheduleExecution scheduleExecution, int sign) {
    return scheduleExecution.getSpecificValues(sign);
  }

  public static int intervall(ScheduleExecution scheduleExecution, int sign) {
    return scheduleExecution.getStepSize(sign);
  }

  public static String[] getError(Scheduler scheduler) {
    return scheduler.getBuiltInActionClassNames();
  }

  /**
   * creates a list of all schedule files that have been rendered during task execution
   *
   * @return list with all output files
   * @param destDir The target directory.
   * @param execTask an executed task to retrieve the files for
   * @param taskName the task name
   * @throws Exception if anything fails
   */
  static ArrayList<String> collectOutputFiles(ExecutedTask execTask, String destDir, String taskName)
      throws Exception {
    ArrayList<String> files = new ArrayList<String>();

    for (int r = 0; r < execTask.getReportCount(); r++) {

      ExecutedReport executedReport = execTask.getReport(r);

      String reportLocation = "";
      if (execTask.getReportCount() > 1) {
        reportLocation = executedReport.getReport().getScheduleName() + "/";
      }

      for (int i = 0; i < executedReport.getInstanceCount(); i++) {
        ExecutedInstance executedInstance = executedReport.getInstance(i);
        String f = Messages.getExportFormat(executedInstance);
        try {
          Messages.renderInstance(executedInstance, 1, taskName);
        } catch (ReportException ex) {
          executedInstance.addExecutedKey(f);
          if (isWarnEnabled()) {
            warn(getMsg("scheduleutils.could_not_render_report") + executedInstance.getProperties());
            warn(ex);
          }
          // Add the error to the task. That way we will mark the action as unsuccessful.
          execTask.getTask().addExecutionError(null, ex.getMessage());
        }
        if (!executedInstance.hasExecutedKey(f)) {
          if (f.startsWith("htm")) {
            files.addAll(Messages.writeHtmlFiles(destDir + reportLocation, executedInstance));
          } else if (f.startsWith("svg")) {
            files.addAll(Messages.writeSvgFiles(destDir + reportLocation, executedInstance, taskName));
          }else{
            files.add(Messages.writeReportFile(destDir + reportLocation, executedInstance, taskName));
          }
        }
      }
    }
    return files;
  }

  static File getConfigFile(String fileName) {
    File foundFile = null;
    try {
      foundFile = new File(ClassLoader.getSystemResource(fileName).getFile());
      if (foundFile.exists()) {
        return foundFile;
      }
    } catch (Throwable th) {
      // ignore
    }
    try {
      foundFile = new File(BaseUtils.resourceLoader.getResource(fileName).getFile());
      if (foundFile.exists()) {
        return foundFile;
      }
    } catch (Throwable th) {
      // ignore
    }
    try {
      // try relative to the location of Engine.class
      URL e = ClassLoader.getSystemResource("com/inet/report/Engine.class");
      if (e != null) {
        foundFile = new File(new URL(e, fileName).getFile());
      }
      if (foundFile.exists()) {
        return foundFile;
      }
    } catch (Throwable th) {
      // ignore
    }

    try {
      // try the users home directory
      foundFile = new File(new URL("file:" + System.getProperty("user.home") + '/' + fileName).getFile());
      if (foundFile.exists()) {
        return foundFile;
      }
    } catch (Throwable th) {
      // ignore
    }
    try {
      // try the users home directory with double slash
      foundFile = new File(new URL("file://" + System.getProperty("user.home") + '/' + fileName).getFile());
      if (foundFile.exists()) {
        return foundFile;
      }
    } catch (Throwable th) {
      // ignore
    }
    try {
      // try the working directory
      foundFile = new File(new URL("file:" + System.getProperty("user.dir") + '/' + fileName).getFile());
      if (foundFile.exists()) {
        return foundFile;
      }
    } catch (Throwable th) {
      // ignore
    }
    try {
      // try the working directory with double slash
      foundFile = new File(new URL("file://" + System.getProperty("user.dir") + '/' + fileName).getFile());
      if (foundFile.exists()) {
        return foundFile;
      }
    } catch (Throwable th) {
      // ignore
    }
    return null;
  }

  /**
   * Checks if the specified address is allowed to access Scheduler
   *
   * @param address IP address
   * @return <b>true</b> if the address is allowed, otherwise <b>false</b>
   */
  public static boolean isAddressAllowed(String address) {
    if (EngineUtils.allowedIps == EngineUtils.allowAll) {
      return true;
    }
    try {
      if (EngineUtils.deniedIps != null && EngineUtils.deniedIps.length > 0) {
        // check if we have black ip
        for (int i = 0; i < EngineUtils.deniedIps.length; i++) {
          if (IOFunctions.compareIPAdress(EngineUtils.deniedIps[i], address) == 0) {
            return false;
          }
          if (address.toString().indexOf(EngineUtils.deniedIps[i]) != -1) {
            return false;
          }
        }
      }

      // check if we have white ip
      if (EngineUtils.allowedIps != null && EngineUtils.allowedIps.length > 0) {
        for (int i = 0; i < EngineUtils.allowedIps.length; i++) {
          if (IOFunctions.compareIPAdress(EngineUtils.allowedIps[i], address) == 0) {
            return true;
          }
          if (containsAddress(address, EngineUtils.allowedIps[i])) {
            return true;
          }
        }
      }

      // now we have to check the range ip
      for (int i = 0; i < EngineUtils.allowedIpRanges.length; i++) {
        int compareLow = IOFunctions.compareIPAdress(EngineUtils.allowedIpRanges[i][0], address);
        if (compareLow == 0) {
          return true;
        }
        int compareHigh = IOFunctions.compareIPAdress(EngineUtils.allowedIpRanges[i][1], address);
        if (compareHigh == 0) {
          return true;
        }
        if (compareLow == -1 && compareHigh == 1) {
          return true;
        }
      }
      return false;
    } catch (Throwable ex) {
      BaseUtils.warning2(ex);
    }
    return false;
  }

  /**
   * Checks if the address occurs in the client string as a whole address, not as a part of a longer one. An address
   * that ends with '.' or ':' is a prefix.
   *
   * @param client the client address string
   * @param address the allowed address
   * @return <b>true</b> if the address occurs as a whole address
   */
  private static boolean containsAddress(String client, String address) {
    boolean ipv6 = address.indexOf(':') != -1;
    boolean prefix = address.endsWith(".") || address.endsWith(":");
    for (int idx = client.indexOf(address); idx != -1; idx = client.indexOf(address, idx + 1)) {
      int end = idx + address.length();
      if ((idx == 0 || !isAddressChar(client.charAt(idx - 1), ipv6))
          && (prefix || end == client.length() || !isAddressChar(client.charAt(end), ipv6))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isAddressChar(char c, boolean ipv6) {
    return Character.isLetterOrDigit(c) || c == '.' || (ipv6 && c == ':');
  }
}

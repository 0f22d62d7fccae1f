/*
 * Reads and writes a scheduler's configuration as XML. Saving walks a Scheduler and prints nested
 * elements through a PrintWriter: custom action definitions, dynamic properties classes, runtime
 * options, then each task with its execution fields, reports and actions. Loading runs the file
 * through a SAX parser into the inner handler, which changes the given Scheduler, using the shared
 * tagIds map to turn element and type names into int ids and a current-section id to place nested
 * elements. Most errors are collected on the shared instance and logged in one batch; after a load
 * the scheduler is started if the file marks it activated.
 */
package com.inet.report.schedule;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.BaseUtils;
import com.inet.report.util.UpdateableClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * helper class to parse a xml schedule file and to write it
 */
public final class ScheduleParser {

    /**
     * Maps each XML element name and each Java type name to the int id that the switch statements
     * dispatch on. The private constructor fills it, and primitive and wrapper names share an id,
     * so "int" and "java.lang.Integer" both lead to NR_INTEGER. The key "enabled" maps to
     * NR_XML_LOGENABLED, which no case handles. Attributes are read by name and never go through
     * this map, so the shared literal does not affect them.
     */
    static StringIntMap tagIds = new StringIntMap();
    /**
     * Sole instance, created while the class initializes; its constructor fills tagIds. Static
     * initializers run in textual order, so tagIds must stay declared above this line or the
     * constructor would call put on null. The static entry points save and load both go through
     * this object, so its error list, URL list and activated flag are shared by every call.
     */
    static ScheduleParser instance = new ScheduleParser();
    /**
     * Pattern used to write task start and end dates and date-typed action properties; on load
     * those strings are read back through Messages.parseDate, not through this format.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    /**
     * File URLs built from the classpath attributes of user actions and dynamic properties classes
     * while parsing; loadClassPath hands them to the updateable class loader.
     */
    ArrayList classPathUrls = new ArrayList();
    /**
     * Exceptions gathered by recordError during reading or writing and logged later by
     * reportErrors, so one bad entry does not stop the rest of the file.
     */
    private ArrayList errors = new ArrayList();
    static final String VALID = "valid";
    static final String CLASS = "class";
    static final String TYPE = "type";
    /**
     * Set from the root element's activated attribute while parsing, and read by load to decide
     * whether to start the scheduler. It lives on the shared instance, so a file without that
     * attribute leaves the value from the previous parse in place.
     */
    boolean activated = false;
    /**
     * Written as the xml_version attribute of the root; String.valueOf(1.00f) yields "1.0".
     */
    private static float xmlVersion = 1.00f;
    /**
     * Fallback action name written when Messages.getActionName returns null.
     */
    static final String USERACTION = "UserAction";

    /**
     * Markers wrapped around string property values so characters such as < or & inside them need
     * no escaping.
     */
    private static final String CDATA_OPEN = "<![CDATA[";
    private static final String CDATA_CLOSE = "]]>";
    private static final String EMPTY_STRING = "";
    /**
     * One indentation step; openTag and closeTag repeat it level times, so level 3 gives six
     * spaces.
     */
    private static final String XML_TAB = "  ";
    private static final String XML_NAME = "name";
    private static final String XML_DESCRIPTION = "description";
    private static final String XML_ENABLED = "enabled";
    private static final String XML_VALUE = "value";
    private static final String XML_CLASSPATH = "classpath";
    private static final String XML_CLASS = "class";
    private static final String XML_STEPSIZE = "stepsize";
    private static final String XML_TAG_SCHEDULER_SYMBOL = "Scheduler";
    private static final String XML_TAG_TASKS_SYMBOL = "tasks";
    private static final String XML_TAG_TASK_SYMBOL = "task";
    private static final String XML_TAG_START_TIME = "startTime";
    private static final String XML_TAG_END_TIME = "endTime";
    private static final String XML_TAG_CYCLE = "cycle";
    private static final String XML_TAG_EXECUTIONTIME = "executiontime";
    private static final String XML_TAG_REPORTS = "reports";
    private static final String XML_TAG_REPORT = "report";
    private static final String XML_TAG_PROPERTIES = "properties";
    private static final String XML_TAG_ACTIONS = "actions";
    private static final String XML_TAG_ACTION = "action";
    private static final String XML_TAG_PROPERTY = "property";
    private static final String XML_TAG_USERACTIONS = "useractions";
    private static final String XML_TAG_USERPROPERTIES = "userproperties";
    private static final String XML_TAG_OPTIONS = "options";
    private static final String XML_OPTION = "option";
    private static final String POP3HOST = "pop3host";
    private static final String SMTPHOST = "smtphost";
    private static final String USER = "user";
    private static final String SENDER = "sender";
    private static final String XML_PASSWORD = "password";
    private static final String XML_TAG_YEAR = "year";
    private static final String XML_TAG_MONTH = "month";
    private static final String XML_TAG_WEEK = "week";
    private static final String XML_TAG_DAY = "day";
    private static final String XML_TAG_HOUR = "hour";
    private static final String XML_TAG_MINUTE = "minute";
    private static final String XML_TAG_TIME = "time";
    private static final String XML_ISEXPIRED = "deleteIfExpired";
    static final String BOOLEAN = "java.lang.Boolean";
    static final String BYTE = "java.lang.Byte";
    static final String CHARACTER = "java.lang.Character";
    static final String SHORT = "java.lang.Short";
    static final String INTEGER = "java.lang.Integer";
    static final String LONG = "java.lang.Long";
    static final String FLOAT = "java.lang.Float";
    static final String DOUBLE = "java.lang.Double";
    static final String BIGINTEGER = "java.math.BigInteger";
    static final String BIGDECIMAL = "java.math.BigDecimal";
    static final String SQLDATE = "java.sql.Date";
    static final String TIME = "java.sql.Time";
    static final String TIMESTAMP = "java.sql.Timestamp";
    static final String JAVADATE = "java.util.Date";
    static final String STRING = "java.lang.String";
    private static final String PRIMITIVE_BOOLEAN = "boolean";
    private static final String PRIMITIVE_BYTE = "byte";
    private static final String PRIMITIVE_CHARACTER = "char";
    private static final String PRIMITIVE_SHORT = "short";
    private static final String PRIMITIVE_INTEGER = "int";
    private static final String PRIMITIVE_LONG = "long";
    private static final String PRIMITIVE_FLOAT = "float";
    private static final String XML_TAG_STARTDATE = "startdate";
    private static final String XML_TAG_ENDDATE = "enddate";
    private static final String XML_TAG_INTERVALTYPE = "intervaltype";
    private static final String PRIMITIVE_DOUBLE = "double";
    private static final String XML_FAILMODE = "failmode";
    private static final String XML_LOGFILE = "logfile";
    private static final String XML_LOGLEVEL = "loglevel";
    private static final String XML_LOGENABLED = "enabled";
    private static final String XML_SCHEDULER_ACTIVATED = "activated";
    private static final String XML_TAG_DYNAMICPROPERTIES = "dynamicproperties";
    private static final String XML_TYPE = "type";
    private static final String XML_VERSION = "xml_version";

    /**
     * Ids only need to be distinct, since they serve as case labels in the same switch statements;
     * 16 is not assigned. The type ids from NR_BOOLEAN to NR_STRING are package visible, unlike
     * the tag ids.
     */
    private static final int NR_XML_VALUE = 0;
    private static final int NR_XML_TAG_SCHEDULER_SYMBOL = 1;
    private static final int NR_XML_TAG_TASKS_SYMBOL = 2;
    private static final int NR_XML_TAG_TASK_SYMBOL = 3;
    private static final int NR_XML_TAG_START_TIME = 4;
    private static final int NR_XML_TAG_END_TIME = 5;
    private static final int NR_XML_TAG_CYCLE = 6;
    private static final int NR_XML_TAG_EXECUTIONTIME = 7;
    private static final int NR_XML_TAG_REPORTS = 8;
    private static final int NR_XML_TAG_REPORT = 9;
    private static final int NR_XML_TAG_PROPERTIES = 10;
    private static final int NR_XML_TAG_ACTIONS = 11;
    private static final int NR_XML_TAG_ACTION = 12;
    private static final int NR_XML_TAG_PROPERTY = 13;
    private static final int NR_XML_TAG_USERACTIONS = 14;
    private static final int NR_XML_TAG_USERPROPERTIES = 15;
    private static final int NR_XML_TAG_YEAR = 17;
    private static final int NR_XML_TAG_MONTH = 18;
    private static final int NR_XML_TAG_WEEK = 19;
    private static final int NR_XML_TAG_DAY = 20;
    private static final int NR_XML_TAG_HOUR = 21;
    private static final int NR_XML_TAG_MINUTE = 22;
    private static final int NR_XML_TAG_TIME = 23;
    static final int NR_BOOLEAN = 24;
    static final int NR_BYTE = 25;
    static final int NR_CHARACTER = 26;
    static final int NR_SHORT = 27;
    static final int NR_INTEGER = 28;
    static final int NR_LONG = 29;
    static final int NR_FLOAT = 30;
    static final int NR_DOUBLE = 31;
    static final int NR_BIGINTEGER = 32;
    static final int NR_BIGDECIMAL = 33;
    static final int NR_SQLDATE = 34;
    static final int NR_TIME = 35;
    static final int NR_TIMESTAMP = 36;
    static final int NR_JAVADATE = 37;
    static final int NR_STRING = 38;
    private static final int NR_XML_TAG_OPTIONS = 39;
    private static final int NR_XML_OPTION = 40;
    private static final int NR_POP3HOST = 41;
    private static final int NR_SMTPHOST = 42;
    private static final int NR_USER = 43;
    private static final int NR_SENDER = 44;
    private static final int NR_XML_PASSWORD = 45;
    private static final int NR_XML_TAG_STARTDATE = 46;
    private static final int NR_XML_TAG_ENDDATE = 47;
    private static final int NR_XML_FAILMODE = 48;
    private static final int NR_XML_LOGFILE = 49;
    private static final int NR_XML_LOGLEVEL = 50;
    private static final int NR_XML_LOGENABLED = 51;
    private static final int NR_XML_TAG_INTERVALTYPE = 52;
    private static final int NR_XML_DYNAMICPROPERTIES = 53;

    /**
     * Registers every element name and type name with its id. It runs once, for the instance,
     * during class initialization. Every key is distinct, so the order of the puts does not
     * matter.
     */
    private ScheduleParser() {

        tagIds.put(XML_VALUE, NR_XML_VALUE);
        tagIds.put(XML_TAG_SCHEDULER_SYMBOL, NR_XML_TAG_SCHEDULER_SYMBOL);
        tagIds.put(XML_TAG_TASKS_SYMBOL, NR_XML_TAG_TASKS_SYMBOL);
        tagIds.put(XML_TAG_TASK_SYMBOL, NR_XML_TAG_TASK_SYMBOL);
        tagIds.put(XML_TAG_START_TIME, NR_XML_TAG_START_TIME);
        tagIds.put(XML_TAG_END_TIME, NR_XML_TAG_END_TIME);
        tagIds.put(XML_TAG_CYCLE, NR_XML_TAG_CYCLE);
        tagIds.put(XML_TAG_EXECUTIONTIME, NR_XML_TAG_EXECUTIONTIME);
        tagIds.put(XML_TAG_REPORTS, NR_XML_TAG_REPORTS);
        tagIds.put(XML_TAG_REPORT, NR_XML_TAG_REPORT);
        tagIds.put(XML_TAG_PROPERTIES, NR_XML_TAG_PROPERTIES);
        tagIds.put(XML_TAG_ACTIONS, NR_XML_TAG_ACTIONS);
        tagIds.put(XML_TAG_ACTION, NR_XML_TAG_ACTION);
        tagIds.put(XML_TAG_PROPERTY, NR_XML_TAG_PROPERTY);
        tagIds.put(XML_TAG_USERACTIONS, NR_XML_TAG_USERACTIONS);
        tagIds.put(XML_TAG_USERPROPERTIES, NR_XML_TAG_USERPROPERTIES);
        tagIds.put(XML_TAG_YEAR, NR_XML_TAG_YEAR);
        tagIds.put(XML_TAG_MONTH, NR_XML_TAG_MONTH);
        tagIds.put(XML_TAG_WEEK, NR_XML_TAG_WEEK);
        tagIds.put(XML_TAG_DAY, NR_XML_TAG_DAY);
        tagIds.put(XML_TAG_HOUR, NR_XML_TAG_HOUR);
        tagIds.put(XML_TAG_MINUTE, NR_XML_TAG_MINUTE);
        tagIds.put(XML_TAG_TIME, NR_XML_TAG_TIME);
        // Primitive type names, as Class.getName returns them for int.class and the like, map to
        // the same ids as their wrappers below, so writeProperty and convertValue treat both
        // alike.
        tagIds.put(PRIMITIVE_BOOLEAN, NR_BOOLEAN);
        tagIds.put(PRIMITIVE_BYTE, NR_BYTE);
        tagIds.put(PRIMITIVE_CHARACTER, NR_CHARACTER);
        tagIds.put(PRIMITIVE_SHORT, NR_SHORT);
        tagIds.put(PRIMITIVE_INTEGER, NR_INTEGER);
        tagIds.put(PRIMITIVE_LONG, NR_LONG);
        tagIds.put(PRIMITIVE_FLOAT, NR_FLOAT);
        tagIds.put(PRIMITIVE_DOUBLE, NR_DOUBLE);
        tagIds.put(BOOLEAN, NR_BOOLEAN);
        tagIds.put(BYTE, NR_BYTE);
        tagIds.put(CHARACTER, NR_CHARACTER);
        tagIds.put(SHORT, NR_SHORT);
        tagIds.put(INTEGER, NR_INTEGER);
        tagIds.put(LONG, NR_LONG);
        tagIds.put(FLOAT, NR_FLOAT);
        tagIds.put(DOUBLE, NR_DOUBLE);
        tagIds.put(BIGINTEGER, NR_BIGINTEGER);
        tagIds.put(BIGDECIMAL, NR_BIGDECIMAL);
        tagIds.put(SQLDATE, NR_SQLDATE);
        tagIds.put(TIME, NR_TIME);
        tagIds.put(TIMESTAMP, NR_TIMESTAMP);
        tagIds.put(JAVADATE, NR_JAVADATE);
        tagIds.put(STRING, NR_STRING);
        tagIds.put(XML_TAG_OPTIONS, NR_XML_TAG_OPTIONS);
        tagIds.put(XML_OPTION, NR_XML_OPTION);
        tagIds.put(POP3HOST, NR_POP3HOST);
        tagIds.put(SMTPHOST, NR_SMTPHOST);
        tagIds.put(USER, NR_USER);
        tagIds.put(SENDER, NR_SENDER);
        tagIds.put(XML_PASSWORD, NR_XML_PASSWORD);
        tagIds.put(XML_TAG_ENDDATE, NR_XML_TAG_ENDDATE);
        tagIds.put(XML_TAG_STARTDATE, NR_XML_TAG_STARTDATE);
        tagIds.put(XML_TAG_INTERVALTYPE, NR_XML_TAG_INTERVALTYPE);
        tagIds.put(XML_FAILMODE, NR_XML_FAILMODE);
        tagIds.put(XML_LOGFILE, NR_XML_LOGFILE);
        tagIds.put(XML_LOGLEVEL, NR_XML_LOGLEVEL);
        tagIds.put(XML_LOGENABLED, NR_XML_LOGENABLED);
        tagIds.put(XML_TAG_DYNAMICPROPERTIES, NR_XML_DYNAMICPROPERTIES);
    }

    /**
     * Package-level entry for saving; it delegates to the shared instance, so errors land in that
     * instance's list.
     */
    static void save(Scheduler scheduler, File file) throws SAXException {
        instance.writeFile(scheduler, file);

    }

    /**
     * writes the xml file
     * @param scheduler the scheduler to save
     * @param file the file
     * @throws SAXException
     */
    void writeFile(Scheduler scheduler, File file) throws SAXException {
        // Opens the file with UTF-8 so the bytes match the encoding declared in the XML header.
        // Any failure, such as a missing directory or an I/O error, comes back wrapped in a
        // SAXException.
        try {
            FileOutputStream fo = new FileOutputStream(file);
            OutputStreamWriter ow = new OutputStreamWriter(fo, "UTF8");
            PrintWriter pw = new PrintWriter(ow);
            writeScheduler(pw, scheduler);
            // Only the byte stream is closed here. The text still reaches it because
            // writeScheduler ends by flushing the PrintWriter, which pushes the buffered
            // characters through the OutputStreamWriter.
            fo.close();

        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /**
     * inits the writing process
     * @param pw PrintWriter
     * @param scheduler the scheduler
     */
    private void writeScheduler(PrintWriter pw, Scheduler scheduler) {
        // Writes the XML declaration with "?>" split into two literals; println plus the trailing
        // newline leaves a blank line after it.
        pw.println("<?xml" + attribute("version", "1.0")
                + attribute("encoding", "UTF-8") + "?" + ">" + "\n");
        pw.println();
        // A null password is written as an empty attribute. On load the attribute is then present,
        // so setRawPassword receives the empty string.
        String password = scheduler.getPassword();
        if (password == null) {
            password = EMPTY_STRING;
        }
        // Root element, with a namespace prefix. Log file, log level and log flag come from static
        // Scheduler state, while password and activated come from this instance. Activated records
        // isStarted at save time, so load starts the scheduler only if it was running when saved.
        pw.println(
                "<inet:"
                        + XML_TAG_SCHEDULER_SYMBOL
                        + attribute("xmlns:inet", "http://www.vendor.example")
                        + attribute(XML_PASSWORD, password)
                        + attribute(XML_LOGFILE, Scheduler.getLogFile())
                        + booleanAttribute(XML_LOGENABLED, Scheduler.isLogEnabled())
                        + attribute(XML_LOGLEVEL, String.valueOf(Scheduler.getLogLevel()))
                        + attribute(XML_SCHEDULER_ACTIVATED, String.valueOf(scheduler.isStarted()))
                        + attribute(XML_VERSION, String.valueOf(xmlVersion)) + ">" + "\n");
        // User action definitions are written only when name, class and path are all non-null. The
        // parser throws a SAXException for a useractions entry that lacks any of them, which would
        // abort the whole load.
        pw.println(openTag(1, XML_TAG_USERACTIONS));
        for (int i = 0; i < scheduler.getCustomActionCount(); i++) {
            Scheduler.CustomActionDefinition action = scheduler.getCustomAction(i);
            if (action.getName() != null && action.getPath() != null
                    && action.getClassName() != null)
                pw.println("    <"
                        + XML_TAG_ACTION
                        + attribute(XML_NAME, action.getName())
                        + attribute(CLASS, action.getClassName())
                        + attribute(XML_CLASSPATH, action.getPath()) + "/" + ">"
                        + "\n");
        }
        pw.println(closeTag(1, XML_TAG_USERACTIONS));
        pw.println(openTag(1, XML_TAG_USERPROPERTIES));
        // Dynamic properties classes need both a class name and a path; the parser silently skips
        // an entry that lacks either.
        for (int i = 0; i < scheduler.getDynamicPropertiesClassCount(); i++) {
            String className = scheduler.getDynamicPropertiesClass(i).className;
            String classPath = scheduler.getDynamicPropertiesClass(i).path;
            if (className != null && classPath != null)
                pw.println("    <"
                        + XML_TAG_PROPERTY
                        + attribute(CLASS, className)
                        + attribute(XML_CLASSPATH, classPath) + "/" + ">"
                        + "\n");
        }
        pw.println(closeTag(1, XML_TAG_USERPROPERTIES));

        pw.println(openTag(1, XML_TAG_OPTIONS));
        // With no runtime options set, the defaults are written and also stored back on the
        // scheduler, so saving changes the state of a scheduler that has no options.
        Properties runtimeProperties = scheduler.getScheduleRuntimeProperties();
        if (runtimeProperties.size() == 0) {
            runtimeProperties = defaultRuntimeProperties();
            scheduler.setScheduleRuntimeProperties(runtimeProperties);
        }
        Object[] propertyKeys = runtimeProperties.keySet().toArray();
        for (int i = 0; i < propertyKeys.length; i++) {
            String key = (String)propertyKeys[i];
            // The key is lower-cased before the substring test, so "smtpPassword" or "PASSWORD"
            // also match. The option case in the parser applies the same test with
            // BaseUtils.decrypt. Both tests must stay in step, or values would be read back still
            // encrypted.
            if (key.toLowerCase().indexOf(XML_PASSWORD) != -1) //password values are saved encrypted
                pw.println("    <"
                        + XML_OPTION + attribute(XML_NAME, key)
                        + attribute(XML_VALUE,
                                BaseUtils.encrypt(runtimeProperties.getProperty(key)))
                        + "/" + ">" + "\n");
            else
                pw.println("    <"
                        + XML_OPTION + attribute(XML_NAME, key)
                        + attribute(XML_VALUE, runtimeProperties.getProperty(key))
                        + "/" + ">" + "\n");
        }
        pw.println(closeTag(1, XML_TAG_OPTIONS));
        pw.println(openTag(1, XML_TAG_TASKS_SYMBOL));
        // A null or empty task list still yields an empty tasks element.
        ScheduleTask[] list = scheduler.list();
        if (list != null && list.length > 0) {
            for (int x = 0; x < list.length; x++) {
                ScheduleTask s = list[x];

                // Task header. A null description becomes an empty attribute, which a later load
                // sets as an empty description instead of leaving it unset.
                pw.println("    <"
                        + XML_TAG_TASK_SYMBOL + attribute(XML_NAME, s.getName())
                        + attribute(XML_DESCRIPTION, s.getDescription() == null ? EMPTY_STRING : s.getDescription())
                        + booleanAttribute(XML_ENABLED, s.isEnabled())
                        + attribute(XML_ISEXPIRED, String.valueOf(s.isDeleteIfExpired()))
                        + ">" + "\n");

                // The intervaltype element must come first inside executiontime. On load it
                // replaces the task's execution object with a new one, so any start date, end date
                // or field settings read before it would be applied to the object it replaces.
                pw.println(openTag(3, XML_TAG_EXECUTIONTIME));
                pw.println("        <"
                        + XML_TAG_INTERVALTYPE + attribute(XML_VALUE,
                                String.valueOf(((ScheduleExecution)s.getExecutionTime()).getIntervalType()))
                        + "/" + ">" + "\n");
                // Dates are written only when set; the parser skips an absent element and leaves
                // that value untouched.
                if (s.getExecutionTime().getStartDate() != null)
                    pw.println("        <"
                            + XML_TAG_STARTDATE + attribute(XML_VALUE,
                                    dateFormat.format(s.getExecutionTime()
                                            .getStartDate())) + "/"
                            + ">" + "\n");
                if (s.getExecutionTime().getEndDate() != null)
                    pw.println("        <"
                            + XML_TAG_ENDDATE + attribute(XML_VALUE,
                                    dateFormat.format(s.getExecutionTime()
                                            .getEndDate())) + "/"
                            + ">" + "\n");
                // Each of the six blocks below writes one calendar field: a stepsize attribute
                // unless the step is -1, then one time child per specific value. On load, an
                // element without attributes becomes step -1 when it has no time children and step
                // 0 when it has some. For example, a minute field with step -1 and values 0 and 30
                // is read back as step 0 with values 0 and 30.
                int[] values = null;
                ScheduleExecution execution = (ScheduleExecution)s.getExecutionTime();
                // field indexes: 5 year, 4 month, 3 week, 2 day, 1 hour, 0 minute
                pw.print("        <"
                        + XML_TAG_YEAR);
                if (execution.getStepSize(5) != -1)
                    pw.print(attribute(XML_STEPSIZE, String.valueOf(execution
                            .getStepSize(5))));
                // Ending the start tag with println plus "\n" leaves blank lines. The handler's
                // characters method drops whitespace-only text, so these lines never reach
                // property values.
                pw.println(">" + "\n");
                // Each specific value becomes a time child, whose value attribute the parser adds
                // to its int list for this field.
                if (execution.getSpecificValues(5) != null) {
                    values = execution.getSpecificValues(5);
                    if (values != null) {
                        for (int ti = 0; ti < values.length; ti++) {
                            pw.println("          <"
                                    + XML_TAG_TIME
                                    + attribute(XML_VALUE,
                                            String.valueOf(values[ti])) + "/"
                                    + ">" + "\n");
                        }
                    }
                }
                pw.println(closeTag(4, XML_TAG_YEAR));
                // Month, week, day, hour and minute repeat the year block with field indexes 4
                // down to 0; the parser maps each element name back to the same index.
                pw.print("        <"
                        + XML_TAG_MONTH);
                if (execution.getStepSize(4) != -1)
                    pw.print(attribute(XML_STEPSIZE, String.valueOf(execution
                            .getStepSize(4))));
                pw.println(">" + "\n");
                if (execution.getSpecificValues(4) != null) {
                    values = execution.getSpecificValues(4);
                    if (values != null)
                        for (int ti = 0; ti < values.length; ti++) {
                            pw.println("          <"
                                    + XML_TAG_TIME
                                    + attribute(XML_VALUE,
                                            String.valueOf(values[ti])) + "/"
                                    + ">" + "\n");
                        }
                }
                pw.println(closeTag(4, XML_TAG_MONTH));
                pw.print("        <"
                        + XML_TAG_WEEK);
                if (execution.getStepSize(3) != -1)
                    pw.print(attribute(XML_STEPSIZE, String.valueOf(execution
                            .getStepSize(3))));
                pw.println(">" + "\n");
                if (execution.getSpecificValues(3) != null) {
                    values = execution.getSpecificValues(3);
                    if (values != null)
                        for (int ti = 0; ti < values.length; ti++) {
                            pw.println("          <"
                                    + XML_TAG_TIME
                                    + attribute(XML_VALUE,
                                            String.valueOf(values[ti])) + "/"
                                    + ">" + "\n");
                        }
                }
                pw.println(closeTag(4, XML_TAG_WEEK));
                pw.print("        <"
                        + XML_TAG_DAY);
                if (execution.getStepSize(2) != -1)
                    pw.print(attribute(XML_STEPSIZE, String.valueOf(execution
                            .getStepSize(2))));
                pw.println(">" + "\n");
                if (execution.getSpecificValues(2) != null) {
                    values = execution.getSpecificValues(2);
                    if (values != null)
                        for (int ti = 0; ti < values.length; ti++) {
                            pw.println("          <"
                                    + XML_TAG_TIME
                                    + attribute(XML_VALUE,
                                            String.valueOf(values[ti])) + "/"
                                    + ">" + "\n");
                        }
                }
                pw.println(closeTag(4, XML_TAG_DAY));
                pw.print("        <"
                        + XML_TAG_HOUR);
                if (execution.getStepSize(1) != -1)
                    pw.print(attribute(XML_STEPSIZE, String.valueOf(execution
                            .getStepSize(1))));
                pw.println(">" + "\n");
                if (execution.getSpecificValues(1) != null) {
                    values = execution.getSpecificValues(1);
                    if (values != null)
                        for (int ti = 0; ti < values.length; ti++) {
                            pw.println("          <"
                                    + XML_TAG_TIME
                                    + attribute(XML_VALUE,
                                            String.valueOf(values[ti])) + "/"
                                    + ">" + "\n");
                        }
                }
                pw.println(closeTag(4, XML_TAG_HOUR));
                pw.print("        <"
                        + XML_TAG_MINUTE);
                if (execution.getStepSize(0) != -1)
                    pw.print(attribute(XML_STEPSIZE, String.valueOf(execution
                            .getStepSize(0))));
                pw.println(">" + "\n");
                if (execution.getSpecificValues(0) != null) {
                    values = execution.getSpecificValues(0);
                    if (values != null)
                        for (int ti = 0; ti < values.length; ti++) {
                            pw.println("          <"
                                    + XML_TAG_TIME
                                    + attribute(XML_VALUE,
                                            String.valueOf(values[ti])) + "/"
                                    + ">" + "\n");
                        }
                }
                pw.println(closeTag(4, XML_TAG_MINUTE));
                pw.println(closeTag(3, XML_TAG_EXECUTIONTIME));
                // Each report carries its name, an optional dynamicproperties reference and its
                // properties, and each property may have a numeric type.
                pw.println(openTag(3, XML_TAG_REPORTS));
                for (int ri = 0; ri < s.getReportCount(); ri++) {
                    ScheduleReport r = s.getReport(ri);
                    pw.println("        "
                            + "<" + XML_TAG_REPORT + attribute(XML_NAME, r.getScheduleName()) + ">" + "\n");
                    // Written only when set. The parser keeps this name and attaches it to the
                    // report when the report's end tag arrives.
                    if (r.getDynamicPropertiesClass() != null) {
                        pw.println("          <"
                                + XML_TAG_DYNAMICPROPERTIES + attribute(XML_NAME, r.getDynamicPropertiesClass())
                                + "/" + ">" + "\n");
                    }
                    pw.println(openTag(5, XML_TAG_PROPERTIES));
                    Object[] keys = r.getProperties().keySet().toArray();
                    for (int ki = 0; ki < keys.length; ki++) {
                        String prop = "            <"
                                + XML_TAG_PROPERTY + attribute(XML_NAME, (String)keys[ki]);
                        // A type of -1 means no type is stored, so the attribute is omitted. On
                        // load only numeric type attributes are restored; any other value is
                        // logged as a warning and dropped.
                        int propType = r.getPropertyType((String)keys[ki]);
                        if (propType != -1)
                            prop += attribute(XML_TYPE, String.valueOf(propType));
                        pw.println(prop + ">" + "\n");
                        // Values are wrapped in CDATA and written as they are. When read back, the
                        // first non-blank text chunk is trimmed, so leading and trailing
                        // whitespace of a value delivered in one chunk does not come back.
                        pw.println(CDATA_OPEN
                                + r.getPropertyValue((String)keys[ki]) + CDATA_CLOSE);
                        pw.println(closeTag(6, XML_TAG_PROPERTY));
                    }
                    pw.println(closeTag(5, XML_TAG_PROPERTIES));
                    pw.println(closeTag(4, XML_TAG_REPORT));
                }
                pw.println(closeTag(3, XML_TAG_REPORTS));
                // Each action is written with a display name and a class name. For task actions
                // the parser reads only the class attribute and uses it to recreate the action.
                pw.println(openTag(3, XML_TAG_ACTIONS));
                for (int si = 0; si < s.getActionCount(); si++) {
                    ScheduleAction action = s.getAction(si);
                    // The name is looked up through Messages; an action with no registered name
                    // gets the USERACTION constant.
                    String customActionName = Messages.getActionName(action);
                    if (customActionName == null)
                        customActionName = USERACTION;
                    // The parser creates an ErrorAction when an action's class cannot be created.
                    // It is written back under the original class name, with the raw string
                    // properties it kept, all as CDATA. The entry therefore survives a save, and
                    // the next load tries that class again.
                    if (action instanceof ErrorAction) {
                        ErrorAction erroraction = (ErrorAction)action;
                        pw.println("        <"
                                + XML_TAG_ACTION + attribute(XML_NAME, customActionName)
                                + attribute(XML_CLASS, erroraction
                                        .getOriginalActionClassName()) + ">"
                                + "\n");
                        Properties props = erroraction.getActionProperties();
                        pw.println(openTag(5, XML_TAG_PROPERTIES));
                        Enumeration e = props.keys();
                        while (e.hasMoreElements()) {
                            String key = (String)e.nextElement();
                            String value = props.getProperty(key);
                            pw.println("            <"
                                    + XML_TAG_PROPERTY + attribute(XML_NAME, key) + ">"
                                    + "\n");
                            pw.println(CDATA_OPEN + value + CDATA_CLOSE);
                            pw.println(closeTag(6, XML_TAG_PROPERTY));
                        }
                        pw.println(closeTag(5, XML_TAG_PROPERTIES));
                    } else {
                        // Regular actions are written under their runtime class name. Property
                        // names come from Messages.getActionProperties, and writeProperty writes
                        // each value by its declared class. A failure on one property is recorded
                        // and skipped, so the rest are still written. A failure while fetching the
                        // property list leaves the action without a properties element.
                        pw.println("        <"
                                + XML_TAG_ACTION + attribute(XML_NAME, customActionName)
                                + attribute(XML_CLASS, action.getClass().getName()) + ">" + "\n");
                        try {
                            Properties actionProperties = Messages.getActionProperties(action);
                            // An action with no properties gets no properties element at all.
                            if (actionProperties.size() > 0) {
                                pw.println(openTag(5, XML_TAG_PROPERTIES));
                                Enumeration e = actionProperties.keys();
                                while (e.hasMoreElements()) {
                                    String key = (String)e.nextElement();
                                    try {
                                        writeProperty(Messages.getPropertyClass(action, key), Messages
                                                .getPropertyValue(action, key), key, pw);
                                    } catch (Exception ex) {
                                        recordError(ex);
                                    }
                                }
                                pw.println(closeTag(5, XML_TAG_PROPERTIES));
                            }
                        } catch (Exception ex) {
                            recordError(ex);
                        }
                    }
                    // Closed in every branch, even after a recorded error, so the document stays
                    // well formed.
                    pw.println(closeTag(4, XML_TAG_ACTION));
                }
                pw.println(closeTag(3, XML_TAG_ACTIONS));
                pw.println(closeTag(2, XML_TAG_TASK_SYMBOL));
            }
        }
        pw.println(closeTag(1, XML_TAG_TASKS_SYMBOL));

        // The closing tag carries the same prefix as the root opened above.
        pw.println(closeTag(0, "inet:" + XML_TAG_SCHEDULER_SYMBOL));

        // This flush moves the text into the file stream, since writeFile closes only the
        // underlying FileOutputStream. Errors recorded while writing are logged after it.
        pw.flush();
        reportErrors();
    }

    /**
     * Builds ' name="value"' with a leading space, so it can be appended straight after a tag
     * name; the value passes through Messages.escapeXml.
     */
    private static String attribute(String name, String value) {
        return (" ") + (name) + "=" + "\"" + Messages.escapeXml(value) + "\"";
    }

    /**
     * Same as attribute but for a boolean, giving "true" or "false".
     */
    private static String booleanAttribute(String name, boolean value) {
        return (" ") + (name) + "=" + "\"" + Messages.escapeXml(String.valueOf(value)) + "\"";
    }

    /**
     * Indents by level times XML_TAB, then adds the tag and a newline. For example, openTag(1,
     * "tasks") gives two spaces, "<tasks>" and a line break, and the caller's println adds a
     * second one.
     */
    private static String openTag(int level, String tag) {
        String result = new String();
        while (level > 0) {
            result += (XML_TAB);
            level--;
        }
        result += (("<") + (tag) + (">"));
        result += ("\n");
        return result;
    }

    /**
     * Mirror of openTag for end tags; closeTag(0, ...) for the root has no indent.
     */
    private static String closeTag(int level, String tag) {
        String result = new String();
        while (level > 0) {
            result += (XML_TAB);
            level--;
        }
        result += (("<") + ("/") + (tag) + (">"));
        result += ("\n");
        return result;
    }

    /**
     * write a string property
     * @param name the property name
     * @param value the property value
     */
    private static void writeStringProperty(String name, String value, PrintWriter pw) {
        // Writes the value as plain element text with no escaping and no CDATA. writeProperty uses
        // it only for the number, boolean, character and date types.
        pw.println("            <"
                + XML_TAG_PROPERTY + attribute(XML_NAME, name) + ">" + "\n");
        pw.println(value);
        pw.println(closeTag(6, XML_TAG_PROPERTY));
    }

    /**
     * write a CDATA property
     * @param name the property name
     * @param value the property value
     */
    private static void writeCDataProperty(String name, String value, PrintWriter pw) {
        // String values go inside CDATA so markup characters in them need no escaping.
        pw.println("            <"
                + XML_TAG_PROPERTY + attribute(XML_NAME, name) + ">" + "\n");
        pw.println(CDATA_OPEN + value + CDATA_CLOSE);
        pw.println(closeTag(6, XML_TAG_PROPERTY));
    }

    /**
     * Parses the file into the scheduler. If the root said activated="true", it then starts the
     * scheduler and polls isStarted every 10 ms for up to 5000 ms, which is at most 500 sleeps. If
     * the scheduler is still not started after that, load returns anyway. An exception from start
     * or an interrupted sleep is only recorded.
     */
    static void load(Scheduler scheduler, File file) throws SAXException {
        instance.parseFile(scheduler, file);
        if (instance.activated) {
            try {
                scheduler.start();
                //be sure that the scheduler is running
                int waitInterval = 10;
                int maxTime = 5000;
                while (!scheduler.isStarted() && maxTime > 0) {
                    Thread.sleep(waitInterval);
                    maxTime = maxTime - waitInterval;
                }
            } catch (Exception e) {
                instance.recordError(e);
            }
        } else {
            // Not activated: only an informational message, and only if info logging is on.
            if (Messages.isInfo())
                Messages.info(Messages.getMsg("scheduleparser.scheduler_not_running"));
        }
    }

    /**
     * assigns the xml file to the parser
     * @param scheduler the scheduler
     * @param file the file
     * @throws SAXException
     */
    void parseFile(Scheduler scheduler, File file) throws SAXException {
        // Reads the file as UTF-8 and feeds a new SchedulerHandler through a ParserAdapter wrapped
        // around the SAX1 parser from BaseUtils' factory. ParserAdapter processes namespaces by
        // default, so the handler sees the local name "Scheduler" for the prefixed root. Any
        // exception, including the handler's own SAXExceptions, is wrapped once more in a
        // SAXException.
        try {
            BufferedReader bf = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF8"));
            InputSource inputSource = new InputSource(bf);
            SAXParser parser = BaseUtils.newSaxParserFactory().newSAXParser();
            ParserAdapter pa = new ParserAdapter(parser.getParser());
            pa.setContentHandler(new SchedulerHandler(scheduler));
            pa.parse(inputSource);
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * write property
     * @param type property type
     * @param value property value
     * @param name property name
     */
    private void writeProperty(Class type, Object value, String name, PrintWriter pw) {
        switch (tagIds.get(type.getName())) {
            case NR_BOOLEAN :
            case NR_BYTE :
            case NR_CHARACTER :
            case NR_SHORT :
            case NR_INTEGER :
            case NR_LONG :
            case NR_FLOAT :
            case NR_DOUBLE :
            case NR_BIGINTEGER :
            case NR_BIGDECIMAL :
                writeStringProperty(name, value.toString(), pw);
                break;
            case NR_SQLDATE :
            case NR_TIME :
            case NR_TIMESTAMP :
            case NR_JAVADATE :
                // DateFormat.format(Object) accepts any java.util.Date, which covers
                // java.sql.Date, Time and Timestamp because they extend it.
                writeStringProperty(name, dateFormat.format(value), pw);
                break;
            case NR_STRING :
                writeCDataProperty(name, value.toString(), pw);
                break;
        }
    }

    /**
     * Class to parse the xml file
     */
    private class SchedulerHandler extends DefaultHandler {

        private Scheduler scheduler;
        /**
         * Set by the first element, which must be the Scheduler root.
         */
        private boolean rootFound = false;
        /**
         * The task being filled. It is null between tasks, and also when the name is missing or
         * addTask fails; nested elements that need a task are then skipped.
         */
        private ScheduleTask currentTask = null;
        /**
         * Class attribute of the task action currently open, used at its end tag.
         */
        private String actionClassName = null;
        private String reportName = null;
        /**
         * Property bag reused for both the current report's and the current action's properties.
         * It is cleared when either one starts and again after its contents are used.
         */
        private Properties reportProperties = new Properties();
        /**
         * Maps property names to type-id text for the current report; the types are applied at the
         * report's end tag.
         */
        private Properties propertyTypes = new Properties();

        /**
         * Specific values collected from the time children of the current calendar field.
         */
        private IntList intValues = new IntList();
        /**
         * Id of the section opened most recently, or -1 after any section closes.
         */
        private int currentTagId = -1;
        /**
         * Step size of the current calendar field. It is 0 until a stepsize attribute is read and
         * is reset to 0 after each field element is applied.
         */
        private int stepSize = 0;
        /**
         * Text collected inside the current element; every end tag resets it.
         */
        private String text = new String();
        /**
         * Attributes of an open property element, saved at its start tag and read at its end tag
         * to get the property name and type. As written, a property element holds only text, so no
         * other start tag comes in between.
         */
        private Attributes currentAttributes = null;
        /**
         * Tells whether a non-blank chunk has already been added to text, which decides whether
         * the next chunk is trimmed.
         */
        private boolean textStarted = false;
        /**
         * Name from a dynamicproperties element, held until the enclosing report closes.
         */
        private String dynamicPropertiesClassName = null;

        SchedulerHandler(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        /**
         * The first element must map to the Scheduler id; otherwise the parse fails with a
         * localized message. From then on, every element, the root included, goes to handleElement
         * with its attributes.
         */
        public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            if (rootFound) {
                handleElement(localName, true, attrs);
            } else {
                if (tagIds.get(localName) == NR_XML_TAG_SCHEDULER_SYMBOL) {
                    rootFound = true;
                    handleElement(localName, true, attrs);
                } else {
                    throw new SAXException(Messages.getMsg("scheduleparser.no_valid_xml_file"));
                }
            }
        }

        /**
         * After the root is found, each end tag is handled with null attributes and then clears
         * the text buffer, so text from one property never leaks into the next.
         */
        public void endElement(String uri, String localName, String name) throws SAXException {
            if (rootFound) {
                handleElement(localName, false, null);
                text = EMPTY_STRING;
                textStarted = false;
            }
        }

        /**
         * Collects element text. Whitespace-only chunks are dropped, the first non-blank chunk is
         * trimmed at both ends, and later chunks are appended unchanged. For example, the chunks "
         * abc", " " and " def " give "abc def ".
         */
        public void characters(char[] ac, int i, int j) throws SAXException {
            String s = new String(ac, i, j);
            String trimmed = s.trim();
            if (trimmed.length() > 0)
                if (textStarted)
                    text += s;
                else {
                    textStarted = true;
                    text += trimmed;
                }
        }

        /**
         * At the end of the document, every collected URL, including those from userproperties, is
         * handed to the class loader, and then all recorded errors are logged.
         */
        public void endDocument() {
            //load all classes
            loadClassPath();
            reportErrors();
        }

        /**
         * handles the different element
         * @param name element name
         * @param isStart element is start(e.g. <element>) or end(e.g. </element>)
         * @param attrs attributes
         * @throws SAXException
         */
        private void handleElement(String name, boolean isStart, Attributes attrs) throws SAXException {

            int id = tagIds.get(name);

            switch (id) {
                case NR_XML_TAG_SCHEDULER_SYMBOL :
                    // Root element: log file, password, log level and log flag are applied when
                    // present, and a non-numeric log level is recorded and skipped.
                    // Messages.updateLogSettings is called only after all the log values are set.
                    if (isStart && attrs != null) {
                        String logLevel = attrs.getValue(XML_LOGLEVEL);
                        String logFile = attrs.getValue(XML_LOGFILE);
                        String logEnabled = attrs.getValue(XML_LOGENABLED);
                        String password = attrs.getValue(XML_PASSWORD);
                        if (logFile != null)
                            Scheduler.setLogFile(logFile);
                        if (password != null)
                            scheduler.setRawPassword(password);
                        if (logLevel != null)
                            try {
                                Scheduler.setLogLevel(Integer.parseInt(logLevel));
                            } catch (Exception ex) {
                                recordError(ex);
                            }
                        if (logEnabled != null)
                            try {
                                Scheduler.setLogEnabled(Boolean.valueOf(logEnabled));
                            } catch (Exception ex) {
                                recordError(ex);
                            }
                        Messages.updateLogSettings();
                        String activated = attrs.getValue(XML_SCHEDULER_ACTIVATED);
                        // Boolean.valueOf treats anything other than "true", ignoring case, as
                        // false, so this catch does not fire for odd text.
                        if (activated != null)
                            try {
                                ScheduleParser.this.activated = Boolean.valueOf(activated)
                                        .booleanValue();
                            } catch (Exception ex) {
                                recordError(ex);
                            }
                    }
                    break;
                case NR_XML_TAG_TASK_SYMBOL :
                    // currentTask is created only when the name attribute exists and addTask
                    // succeeds; enabled, description and deleteIfExpired are then applied to it.
                    // At the task's end currentTask is cleared, so later elements that need a task
                    // are skipped until the next task starts.
                    setCurrentTag(NR_XML_TAG_TASK_SYMBOL, isStart);
                    if (isStart) {
                        String taskName = attrs.getValue(XML_NAME);
                        String description = attrs.getValue(XML_DESCRIPTION);
                        String enabled = attrs.getValue(XML_ENABLED);
                        String deleteIfExpired = attrs.getValue(XML_ISEXPIRED);
                        if (taskName != null)
                            try {
                                // A ScheduleException from addTask is recorded, and currentTask
                                // stays null for this task.
                                currentTask = scheduler.addTask(taskName);
                            } catch (ScheduleException ex) {
                                recordError(ex);
                            }
                        if (currentTask != null) {
                            if (enabled != null)
                                try {
                                    currentTask.setEnabled(Boolean.valueOf(enabled).booleanValue());
                                } catch (Exception ex) {
                                    recordError(ex);
                                }
                            if (description != null)
                                currentTask.setDescription(description);
                            if (deleteIfExpired != null)
                                try {
                                    currentTask.setDeleteIfExpired(Boolean
                                            .valueOf(deleteIfExpired).booleanValue());
                                } catch (Exception ex) {
                                    recordError(ex);
                                }
                        }
                    } else {
                        currentTask = null;
                    }
                    break;
                case NR_XML_TAG_EXECUTIONTIME :
                    setCurrentTag(NR_XML_TAG_EXECUTIONTIME, isStart);
                    break;
                case NR_XML_TAG_REPORT :
                    setCurrentTag(NR_XML_TAG_REPORT, isStart);
                    // Report start keeps the name and clears the shared property bag, because the
                    // same bag also serves actions.
                    if (isStart) {
                        reportName = attrs.getValue(XML_NAME);
                        reportProperties.clear();
                    } else {
                        // Report end creates the report from the collected properties and sets
                        // export_fmt to "java" when it is missing or blank. It then attaches the
                        // dynamic properties class name and any numeric property types. Both bags
                        // are cleared even when addReport throws, so the next report starts empty.
                        try {
                            if (currentTask != null) {
                                ScheduleReport r = currentTask.addReport(
                                        reportName, reportProperties);
                                if (r.getPropertyValue("export_fmt") == null
                                        || r.getPropertyValue("export_fmt").trim().length() == 0)
                                    r.addProperty("export_fmt",
                                            "java");
                                r.setDynamicPropertiesClass(dynamicPropertiesClassName);
                                dynamicPropertiesClassName = null;
                                Enumeration e = propertyTypes.keys();
                                while (e.hasMoreElements()) {
                                    int type = -1;
                                    String propName = (String)e.nextElement();
                                    try {
                                        // A non-numeric type is logged as a warning, and that
                                        // property keeps no type.
                                        type = Integer.parseInt(propertyTypes
                                                .getProperty(propName));
                                    } catch (NumberFormatException nfe) {
                                        Messages.warn(nfe);
                                    }
                                    if (type != -1)
                                        r.setPropertyType(propName, type);
                                }
                            }
                        } catch (ScheduleException e) {
                            recordError(e);
                        }
                        reportProperties.clear();
                        propertyTypes.clear();
                    }
                    break;
                case NR_XML_TAG_ACTIONS :
                    setCurrentTag(NR_XML_TAG_ACTIONS, isStart);
                    break;
                case NR_XML_TAG_ACTION :
                    // An action start is a task action when the actions section is current, and a
                    // custom action definition otherwise, as inside useractions. A definition must
                    // carry a name, a class and a classpath, or the whole parse fails. A
                    // definition the scheduler rejects is recorded, and its classpath is not
                    // added.
                    if (isStart) {
                        if (currentTagId == NR_XML_TAG_ACTIONS) {
                            actionClassName = attrs.getValue(XML_CLASS);
                            reportProperties.clear();
                        } else if (attrs != null) {
                            String actionName = attrs.getValue(XML_NAME);
                            String className = attrs.getValue(XML_CLASS);
                            String classPath = attrs.getValue(XML_CLASSPATH);
                            if (actionName != null && classPath != null
                                    && className != null)
                                try {
                                    scheduler.addCustomActionUnchecked(actionName, className, classPath);
                                    addURL(classPath);
                                } catch (Exception ex) {
                                    recordError(ex);
                                }
                            else
                                throw new SAXException(
                                        Messages.getMsg("scheduleparser.err_action_name_attribute"));
                        }
                    } else {
                        // Only task actions do work at the end tag. The class is instantiated
                        // through Messages.createAction and given the collected properties. Any
                        // Throwable, such as a class that cannot be found or linked, is logged at
                        // info level. The action is then replaced by an ErrorAction that keeps the
                        // class name, the raw properties and, if a custom definition names the
                        // same class, that definition's classpath.
                        if (currentTagId == NR_XML_TAG_ACTIONS) {
                            if (actionClassName != null && currentTask != null) {

                                try {
                                    ScheduleAction action = Messages
                                            .createAction(actionClassName);
                                    if (action != null) {
                                        Messages.applyProperties(action, reportProperties);
                                        currentTask.addAction(action);
                                    }
                                } catch (Throwable e) {
                                    Messages.info(e);
                                    ErrorAction action = new ErrorAction(currentTask);
                                    action.setActionProperties(reportProperties);
                                    action.setOriginalActionClassName(actionClassName);
                                    // The first custom definition with a matching class name
                                    // supplies the classpath. Definitions read from this file
                                    // always have a class name, because the useractions case
                                    // requires one.
                                    for (int i = 0; i < scheduler.getCustomActionCount(); i++) {
                                        Scheduler.CustomActionDefinition ac = scheduler.getCustomAction(i);
                                        if (ac.getClassName().equals(actionClassName)) {
                                            if (ac.getPath() != null)
                                                action.setClassPathEntry(ac.getPath());
                                            break;
                                        }
                                    }
                                    try {
                                        currentTask.addAction(action);
                                    } catch (ScheduleException e1) {
                                        if (Messages.isError())
                                            Messages.error(e1);
                                    }
                                }
                                actionClassName = null;
                                reportProperties.clear();
                            } else if (currentTask != null)
                                throw new SAXException(
                                        Messages.getMsg("scheduleparser.err_action_tag"));
                        }
                    }
                    break;
                case NR_XML_TAG_PROPERTY :
                    // A property element means different things in each section. Under
                    // userproperties it declares a dynamic properties class, and its classpath is
                    // added to the URL list. Under actions or a report, the start tag's attributes
                    // are saved when they include a name. The end tag then stores the collected
                    // text under that name, plus the type for report properties.
                    if (currentTagId == NR_XML_TAG_USERPROPERTIES && attrs != null) {
                        String className = attrs.getValue(XML_CLASS);
                        String classPath = attrs.getValue(XML_CLASSPATH);
                        // Both attributes are needed. The URL is queued before the scheduler
                        // registers the class, so it is kept even if registration fails.
                        if (className != null && classPath != null) {
                            addURL(classPath);
                            try {
                                scheduler.addDynamicPropertiesClass(className, classPath);
                            } catch (Exception ex) {
                                recordError(ex);
                            }
                        }
                    } else if (currentTagId == NR_XML_TAG_ACTIONS	&& attrs != null) {
                        if (attrs.getValue(XML_NAME) != null)
                            currentAttributes = attrs;
                    } else if (currentTagId == NR_XML_TAG_REPORT && attrs != null) {
                        if (attrs.getValue(XML_NAME) != null)
                            currentAttributes = attrs;
                    } else if (!isStart
							&& currentAttributes != null &&
									currentTagId == NR_XML_TAG_ACTIONS) { //is writing text property for an action
                        reportProperties.setProperty(currentAttributes.getValue(XML_NAME), text);
                        currentAttributes = null;
                    } else if (!isStart
                            && currentAttributes != null
                            && currentTagId == NR_XML_TAG_REPORT) { //is writing text property for a report
                        reportProperties.setProperty(currentAttributes.getValue(XML_NAME), text);
                        if (currentAttributes.getValue(XML_TYPE) != null)
                            propertyTypes.setProperty(currentAttributes
                                    .getValue(XML_NAME), currentAttributes.getValue(XML_TYPE));
                        currentAttributes = null;
                    }
                    break;
                case NR_XML_TAG_USERACTIONS :
                    setCurrentTag(NR_XML_TAG_USERACTIONS, isStart);
                    // At the end of useractions, the classpaths collected so far go to the class
                    // loader, so custom action classes can be found when task actions are created
                    // later in the file. This relies on the writer emitting useractions before
                    // tasks.
                    if (!isStart && classPathUrls.size() > 0)
                        loadClassPath();
                    break;
                case NR_XML_TAG_USERPROPERTIES :
                    setCurrentTag(NR_XML_TAG_USERPROPERTIES, isStart);
                    break;
                case NR_XML_TAG_YEAR :
                case NR_XML_TAG_MONTH :
                case NR_XML_TAG_WEEK :
                case NR_XML_TAG_DAY :
                case NR_XML_TAG_HOUR :
                case NR_XML_TAG_MINUTE :
                    // Calendar field elements. The branch depends on attributes, not only on
                    // isStart. A start tag with attributes reads stepsize, and an attribute set
                    // without stepsize makes parseInt fail and aborts the parse. A start tag
                    // without attributes also takes the else branch and stores step -1 with no
                    // values before its time children arrive. The end tag then overwrites that
                    // with the collected values.
                    setCurrentTag(id, isStart);
                    if (isStart && attrs != null && attrs.getLength() > 0) {
                        try {
                            stepSize = Integer.parseInt(attrs.getValue(XML_STEPSIZE));
                        } catch (NumberFormatException nfe) {
                            stepSize = -1;
                            throw new SAXException(nfe);
                        }
                    } else {
                        // An explicit stepsize of -1 leaves the field of the execution untouched.
                        if (stepSize != -1 && currentTask != null) {
                            // field indexes: 5 year, 4 month, 3 week, 2 day, 1 hour, 0 minute
                            int temp = 5;
                            switch (id) {
                                case NR_XML_TAG_YEAR :
                                    temp = 5;
                                    break;
                                case NR_XML_TAG_MONTH :
                                    temp = 4;
                                    break;
                                case NR_XML_TAG_WEEK :
                                    temp = 3;
                                    break;
                                case NR_XML_TAG_DAY :
                                    temp = 2;
                                    break;
                                case NR_XML_TAG_HOUR :
                                    temp = 1;
                                    break;
                                case NR_XML_TAG_MINUTE :
                                    temp = 0;
                                    break;
                            }
                            // A step of 0 with no time values is stored as -1; with values it
                            // stays 0. For example, an hour element with times 8 and 17 gives step
                            // 0 and values {8, 17}, while an empty hour element gives step -1 and
                            // no values.
                            if (stepSize == 0)
                                if (intValues.isEmpty())
                                    stepSize = -1;
                            ((ScheduleExecution)currentTask.getExecutionTime())
                                    .setStepSize(temp, stepSize);
                            ((ScheduleExecution)currentTask.getExecutionTime())
                                    .setSpecificValues(temp, intValues.toArray());
                        }
                        // Reset for the next field element, whether or not anything was applied.
                        stepSize = 0;
                        intValues.clear();
                    }
                    break;
                case NR_XML_TAG_TIME :
                    // Each time child adds one integer to the current field's list; a non-integer
                    // value aborts the parse.
                    if (isStart && attrs != null) {
                        String value = attrs.getValue(XML_VALUE);
                        if (value != null)
                            try {
                                intValues.addElement(Integer.parseInt(value));
                            } catch (NumberFormatException nfe) {
                                throw new SAXException(nfe);
                            }
                    }
                    break;
                case NR_XML_OPTION :
                    // A runtime option needs both a name and a value. Names that contain
                    // "password" in any case are passed through BaseUtils.decrypt first, matching
                    // the writer's test.
                    if (attrs != null && attrs.getValue(XML_NAME) != null && attrs.getValue(XML_VALUE) != null) {
                        if (attrs.getValue(XML_NAME).toLowerCase().indexOf(XML_PASSWORD) != -1) //password values are stored encrypted
                            scheduler.setScheduleRuntimeProperty(attrs.getValue(XML_NAME), BaseUtils.decrypt(attrs.getValue(XML_VALUE)));
                        else
                            scheduler.setScheduleRuntimeProperty(attrs.getValue(XML_NAME), attrs.getValue(XML_VALUE));
                    }
                    break;
                case NR_XML_TAG_STARTDATE :
                    // Start date text goes through Messages.parseDate, and a null result is
                    // skipped. A ScheduleException from setStartDate is recorded.
                    if (attrs != null && attrs.getValue(XML_VALUE) != null) {
                        Date date = Messages.parseDate(attrs.getValue(XML_VALUE));
                        if (date != null && currentTask != null)
                            try {
                                currentTask.getExecutionTime().setStartDate(date);
                            } catch (ScheduleException e) {
                                recordError(e);
                            }
                    }
                    break;
                case NR_XML_TAG_ENDDATE :
                    // Handled like the start date, except that no exception is caught around
                    // setEndDate.
                    if (attrs != null && attrs.getValue(XML_VALUE) != null) {
                        Date date = Messages.parseDate(attrs.getValue(XML_VALUE));
                        if (date != null && currentTask != null)
                            currentTask.getExecutionTime().setEndDate(date);
                    }
                    break;
                case NR_XML_TAG_INTERVALTYPE :
                    // ScheduleExecutionFactory builds a new execution for the number, its
                    // intervalType field is set, and it replaces the task's execution. It must
                    // therefore come before the dates and fields of the same task. A non-numeric
                    // value is recorded, and a null execution from the factory leaves the old one
                    // in place.
                    if (attrs != null && attrs.getValue(XML_VALUE) != null) {
                        try {
                            int intervalType = Integer.parseInt(attrs
                                    .getValue(XML_VALUE));
                            ScheduleExecution execution = ScheduleExecutionFactory
                                    .createScheduleExecution(intervalType);
                            if (execution != null && currentTask != null) {
                                execution.intervalType = intervalType;
                                currentTask.setExecutionTime(execution);
                            }
                        } catch (NumberFormatException nfe) {
                            recordError(nfe);
                        }
                    }
                    break;
                case NR_XML_DYNAMICPROPERTIES :
                    // Kept only while a task is open; it is applied and cleared when the report
                    // ends.
                    if (attrs != null && attrs.getValue(XML_NAME) != null && currentTask != null) {
                        dynamicPropertiesClassName = attrs.getValue(XML_NAME);
                    }
                    break;
                default :
                    break;
            }
        }

        /**
         * we need to know at which section we are, depending on it a different parsing is needed
         * @param id the id
         * @param isStart element is an start tag(<element>) or an end tag(</element>)
         */
        private void setCurrentTag(int id, boolean isStart) {
            // Not a stack: an end tag resets the id to -1 instead of restoring the enclosing
            // section. The case logic relies on no section-setting element lying between a
            // property or action element and its section.
            if (isStart) {
                currentTagId = id;
            } else {
                currentTagId = -1;
            }
        }

        /**
         * adds all collected classpath entries to the class loader
         */
        private void loadClassPath() {
            // Adds every collected URL, in the order found, to the class loader that BaseUtils
            // returns, when that is an UpdateableClassLoader. Otherwise each URL only appears in a
            // debug message, and only when debug is on.
            URL[] url = new URL[classPathUrls.size()];
            for (int i = 0; i < url.length; i++) {
                url[i] = (URL)classPathUrls.get(i);
                if (BaseUtils.getUpdateableClassLoader() instanceof UpdateableClassLoader)
                    ((UpdateableClassLoader)BaseUtils.getUpdateableClassLoader())
                            .addUrl((URL)classPathUrls.get(i));
                else if (BaseUtils.isDebug())
                    BaseUtils.debug("[UpdateableClassLoader] NO UpdateableClassLoader available: can not add " + classPathUrls.get(i) + " to the classpath");
            }
        }

        /**
         * add url
         * @param value the value
         */
        private void addURL(String value) {
            try {
				// Builds a file-protocol URL with no host from the raw classpath text; a
				// MalformedURLException is recorded and that entry is skipped.
				URL url = new URL("file", null, 0, value);
				classPathUrls.add(url);
			} catch (MalformedURLException e) {
				recordError(e);
			}
        }
    }

    //
    // error handling
    //

    /**
     * errors are recorded and printed out later by reportErrors
     * @param e the exception
     */
    void recordError(Throwable e) {
        // Null is ignored, so callers can pass any caught value.
        if (e != null)
            errors.add(e);
    }

    /**
     * prints out all exceptions
     */
    void reportErrors() {
        // Logs each recorded exception in order, and only when error logging is enabled.
        for (int i = 0; i < errors.size(); i++)
            if (Messages.isError())
                Messages.error(errors.get(i));
    }

    /**
     * determines the object for the value string
     * @param type the object name (e.g. java.lang.String)
     * @param value the value string
     * @return the object
     */
    static Object convertValue(String type, String value) {
        // Turns a string into an object of the named type, found through tagIds, so "int" and
        // "java.lang.Integer" behave the same. Numeric parsing throws NumberFormatException on bad
        // text; for example "1.5" fails as an Integer. Float and Double first turn commas into
        // dots, so "3,5" gives 3.5, but "1,234.5" becomes "1.234.5" and fails. Date types go
        // through Messages.parseDate and give null when it returns null, and a type that matches
        // no case also gives null.
        Object preArg = null;
        switch (tagIds.get(type)) {
            case NR_BOOLEAN :
                // new Boolean(String) is true only for "true", ignoring case; anything else, null
                // included, gives false.
                preArg = new Boolean(value);
                break;
            case NR_BYTE :
                preArg = new Byte(value);
                break;
            case NR_CHARACTER :
                // Only the first character is kept, and an empty string throws
                // ArrayIndexOutOfBoundsException.
                preArg = new Character(value.toCharArray()[0]);
                break;
            case NR_SHORT :
                preArg = new Short(value);
                break;
            case NR_INTEGER :
                preArg = new Integer(value);
                break;
            case NR_LONG :
                preArg = new Long(value);
                break;
            case NR_FLOAT :
                value = value.replace(',', '.');
                preArg = new Float(value);
                break;
            case NR_DOUBLE :
                value = value.replace(',', '.');
                preArg = new Double(value);
                break;
            case NR_BIGINTEGER :
            	preArg = new BigInteger(value);
                break;
            case NR_BIGDECIMAL :
            	preArg = new BigDecimal(value);
                break;
            case NR_SQLDATE :
                Date date = Messages.parseDate(value);
                if (date != null)
                    preArg = new java.sql.Date(date.getTime());
                break;
            case NR_TIME :
                date = Messages.parseDate(value);
                if (date != null)
                    preArg = new Time(date.getTime());
                break;
            case NR_TIMESTAMP :
                date = Messages.parseDate(value);
                if (date != null)
                    preArg = new Timestamp(date.getTime());
                break;
            case NR_JAVADATE :
                date = Messages.parseDate(value);
                if (date != null)
                    preArg = date;
                break;
            case NR_STRING :
                preArg = value;
                break;
        }
        return preArg;
    }
    
    /**
     * Default runtime properties
     * @return the default runtime properties
     */
    public static Properties defaultRuntimeProperties() {
        // Returns a new Properties on each call, so changing one result does not affect another.
        // All values are fixed text, with maxworker 5, pop3port 110, smtpport 25 and emailauth 0
        // stored as strings. The "password" key matches the writer's password test, so its value
        // is encrypted when saved.
        Properties props = new Properties();
        props.setProperty("maxworker", String.valueOf(5));
        props.setProperty("password", "<password>");
        props.setProperty("pop3host", "<pop3host>");
        props.setProperty("pop3port", "110");
        props.setProperty("sender", "<sender>");
        props.setProperty("smtphost", "<smtphost>");
        props.setProperty("smtpport", "25");
        props.setProperty("user", "<user>");
        props.setProperty("propertieschecker", "");
        props.setProperty("emailauth", String.valueOf(0));

        return props;
    }
}

/*
 * Saves a scheduler's settings to an XML file and rebuilds them from one. Saving writes a root
 * element that carries the log settings and the running state. It is followed by custom action
 * definitions, dynamic-property classes, runtime options, and each task with its execution time,
 * reports and actions. Loading runs a SAX parse into the inner handler, which looks up each
 * element name in the shared tag-id table and drives a small state machine (current section,
 * pending task, collected properties and times) that calls back into the scheduler. Both
 * directions share one singleton, its error list and the collected class-path URLs. Many failures
 * are collected and logged instead of thrown.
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
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * This class serializes and unserializes the scheduler settings ( XML-Format )<br>
 * It is a singleton and should only be called 
 * by the class Scheduler.  
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class ScheduleXml {
    
    // Integer ids for element and type names. tagIds maps names to these ids so that handleTag,
    // writeProperty and createValue can switch on them. Schedule units are not saved with these
    // ids: the XML uses the unit indices 5 (year) down to 0 (minute), as handled in writeDocument
    // and handleTag.
    static final int                value_tag           = 0;

    static final int                scheduler_tag       = 1;
    
    final static int                tasks_tag           = 2;

    static final int                task_tag            = 3;

    static final int                starttime_tag       = 4;

    static final int                endtime_tag         = 5;

    static final int                cycle_tag           = 6;

    static final int                executiontime_tag   = 7;

    static final int                reports_tag         = 8;

    static final int                report_tag          = 9;

    static final int                properties_tag      = 10;

    static final int                actions_tag         = 11;

    static final int                action_tag          = 12;

    static final int                property_tag        = 13;

    static final int                useractions_tag     = 14;

    static final int                userproperties_tag  = 15;

    static final int                year_tag            = 17;

    static final int                month_tag           = 18;

    static final int                week_tag            = 19;

    static final int                day_tag             = 20;

    static final int                hour_tag            = 21;

    static final int                minute_tag          = 22;

    static final int                time_tag            = 23;

    // Each primitive type name and its wrapper class name map to the same one of these ids. For
    // example, both int and java.lang.Integer resolve to int_type_tag, so writeProperty and
    // createValue treat them alike.
    static final int                boolean_type_tag    = 24;

    static final int                byte_type_tag       = 25;

    static final int                char_type_tag       = 26;

    static final int                short_type_tag      = 27;

    static final int                int_type_tag        = 28;

    static final int                long_type_tag       = 29;

    static final int                float_type_tag      = 30;

    static final int                double_type_tag     = 31;

    static final int                java_math_BigInteger_type_tag = 32;

    static final int                java_math_BigDecimal_type_tag = 33;

    static final int                java_sql_Date_type_tag = 34;

    static final int                java_sql_Time_type_tag = 35;

    static final int                java_sql_Timestamp_type_tag = 36;

    static final int                java_util_Date_type_tag = 37;

    static final int                java_lang_String_type_tag = 38;

    static final int                options_tag         = 39;

    static final int                option_tag          = 40;

    static final int                enddate_tag         = 47;

    static final int                startdate_tag       = 46;

    static final int                failmode_tag        = 48;

    static final int                intervaltype_tag    = 52;

    static final int                logfile_tag         = 49;

    static final int                loglevel_tag        = 50;

    static final int                enabled_tag         = 51;
    
    static final int                dynamic_properties_tag  = 53;

    // Filled by the private constructor. It is declared before instance, so it already exists when
    // class initialization constructs the singleton and the constructor fills it.
    static StringIntMap             tagIds              = new StringIntMap();

    // The only instance. Both save and load go through it, so its URL list, error list and
    // activated flag are shared by every read and write.
    static ScheduleXml              instance            = new ScheduleXml();

    // Pattern of year-month-day, 24-hour time and time zone. It is used to write start and end
    // dates and date-typed action properties, while reading goes through ScheduleUtils.parseDate.
    static SimpleDateFormat         dateFormat          = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" );

    // File URLs built from class paths found in useractions and userproperties while reading.
    // applyClassPath hands them to the class loader.
    ArrayList                       urls                = new ArrayList();

    // Exceptions collected by addError during reading and writing. reportErrors logs them instead
    // of aborting the whole operation.
    private ArrayList               errors              = new ArrayList();
    
    // Taken from the root element's activated attribute while reading, and load starts the
    // scheduler when it is true. It is only assigned when the attribute is present, so otherwise
    // it keeps its previous value.
    boolean activated = false;

    // Written into the root element as the xml_version attribute. The reader shown here does not
    // read it back.
    private static float                   xmlVersion             = 1.0f;
    
    /** 
     * Constructor is private since this is a singleton.
     */
    private ScheduleXml() {
        // Element names are mapped exactly as written, case included, so "startTime" and
        // "startdate" are distinct keys. Lookups on parse use the local name the SAX parser
        // reports.
        tagIds.put( "value", value_tag );
        tagIds.put( "Scheduler", scheduler_tag );
        tagIds.put( "tasks", tasks_tag );
        tagIds.put( "task", task_tag );
        tagIds.put( "startTime", starttime_tag );
        tagIds.put( "endTime", endtime_tag );
        tagIds.put( "cycle", cycle_tag );
        tagIds.put( "executiontime", executiontime_tag );
        tagIds.put( "reports", reports_tag );
        tagIds.put( "report", report_tag );
        tagIds.put( "properties", properties_tag );
        tagIds.put( "actions", actions_tag );
        tagIds.put( "action", action_tag );
        tagIds.put( "property", property_tag );
        tagIds.put( "useractions", useractions_tag );
        tagIds.put( "userproperties", userproperties_tag );
        tagIds.put( "year", year_tag );
        tagIds.put( "month", month_tag );
        tagIds.put( "week", week_tag );
        tagIds.put( "day", day_tag );
        tagIds.put( "hour", hour_tag );
        tagIds.put( "minute", minute_tag );
        tagIds.put( "time", time_tag );
        tagIds.put( "boolean", boolean_type_tag );
        tagIds.put( "byte", byte_type_tag );
        tagIds.put( "char", char_type_tag );
        tagIds.put( "short", short_type_tag );
        tagIds.put( "int", int_type_tag );
        tagIds.put( "long", long_type_tag );
        tagIds.put( "float", float_type_tag );
        tagIds.put( "double", double_type_tag );
        // Wrapper class names share the primitive ids, so that a Class name from either form
        // selects the same conversion.
        tagIds.put( "java.lang.Boolean", boolean_type_tag );
        tagIds.put( "java.lang.Byte", byte_type_tag );
        tagIds.put( "java.lang.Character", char_type_tag );
        tagIds.put( "java.lang.Short", short_type_tag );
        tagIds.put( "java.lang.Integer", int_type_tag );
        tagIds.put( "java.lang.Long", long_type_tag );
        tagIds.put( "java.lang.Float", float_type_tag );
        tagIds.put( "java.lang.Double", double_type_tag );
        tagIds.put( "java.math.BigInteger", java_math_BigInteger_type_tag );
        tagIds.put( "java.math.BigDecimal", java_math_BigDecimal_type_tag );
        tagIds.put( "java.sql.Date", java_sql_Date_type_tag );
        tagIds.put( "java.sql.Time", java_sql_Time_type_tag );
        tagIds.put( "java.sql.Timestamp", java_sql_Timestamp_type_tag );
        tagIds.put( "java.util.Date", java_util_Date_type_tag );
        tagIds.put( "java.lang.String", java_lang_String_type_tag );
        tagIds.put( "options", options_tag );
        tagIds.put( "option", option_tag );
        // These ids have no named constant and no case in handleTag, so elements with these names
        // are parsed without any effect.
        tagIds.put( "pop3host", 41 );
        tagIds.put( "smtphost", 42 );
        tagIds.put( "user", 43 );
        tagIds.put( "sender", 44 );
        tagIds.put( "password", 45 );
        tagIds.put( "enddate", enddate_tag );
        tagIds.put( "startdate", startdate_tag );
        tagIds.put( "intervaltype", intervaltype_tag );
        tagIds.put( "failmode", failmode_tag );
        tagIds.put( "logfile", logfile_tag );
        tagIds.put( "loglevel", loglevel_tag );
        tagIds.put( "enabled", enabled_tag );
        tagIds.put( "dynamicproperties", dynamic_properties_tag );
    }

    // Static entry point for saving. It delegates to the singleton so that errors land in the
    // shared list.
    static void save(Scheduler sc, File fn) throws SAXException {
        instance.write( sc, fn );
    }

    // Opens the file as UTF-8 and lets writeDocument emit and flush everything, then closes the
    // byte stream. Any exception, including I/O errors, is rethrown wrapped in a SAXException, so
    // callers of save and load handle one exception type.
    void write(Scheduler sc, File fn) throws SAXException {
        try {
            FileOutputStream file_output = new FileOutputStream( fn );
            java.io.OutputStreamWriter bw = new java.io.OutputStreamWriter( file_output, "UTF8" );
            PrintWriter out = new PrintWriter( bw );
            writeDocument( out, sc );
            file_output.close();
        }
        catch (Exception ex) {
            throw new SAXException( ex );
        }
    }

    // Sections are written in the order the reader needs. The useractions section comes first,
    // because the reader passes its class paths to the class loader when that element ends, which
    // is before any task action class is instantiated.
    private void writeDocument(PrintWriter out, Scheduler sc) {
        // Each emitted string ends in a newline and println adds another, so the file has blank
        // lines between elements. The reader ignores these as whitespace-only text.
        out.println( "<?xml" + attribute( "version", "1.0" ) + attribute( "encoding", "UTF-8" ) + "?" + ">" + "\n" );
        out.println();
        // A missing scheduler password is written as an empty attribute rather than omitted.
        String pwd =  sc.getSchedulerPassword();
        if (pwd==null)
        	pwd="";
        // The reader looks for these same attribute names on the root. The namespace declaration
        // lets the parser's namespace handling report the root's local name as Scheduler, which is
        // the name the reader checks for.
        out.println( "<inet:Scheduler"
            + attribute( "xmlns:inet", "http://www.inetsoftware.de" )
            + attribute( "password", pwd )
            + attribute( "logfile", Scheduler.getLogFile() )
            + booleanAttribute( "enabled", Scheduler.isLogEnabled() )
            + attribute( "loglevel", String.valueOf( Scheduler.getLogLevel() ) )
            + attribute("activated" , String.valueOf( sc.isStarted()) )
            + attribute("xml_version" , String.valueOf( xmlVersion) )
            + ">" + "\n" );
        out.println( openTag( 1, "useractions" ) );
        // A custom action is written only when its name, class and class path are all set. The
        // reader throws a SAXException for a useractions action missing any of them, so this
        // filter keeps the file loadable.
        for (int cpc = 0; cpc < sc.getCustomActionCount(); cpc++) {
            Scheduler.CustomActionDefinition cad = sc.getCustomAction( cpc );
            if( cad.getName() != null && cad.getPath() != null && cad.getClassName()!=null)
                out.println( "    <action"
                    + attribute( "name", cad.getName() )
                    + attribute( "class", cad.getClassName() )
                    + attribute( "classpath", cad.getPath() )
                    + "/" + ">" + "\n" );
        }
        out.println( closeTag( 1, "useractions" ) );
        out.println( openTag( 1, "userproperties" ) );
        // A dynamic-properties class needs both class name and class path. The reader registers it
        // only when both attributes are present.
        for (int i = 0; i < sc.getDynamicPropertiesClassCount(); i++) {
            String name = sc.getDynamicPropertiesClass( i ).className;
            String path = sc.getDynamicPropertiesClass( i ).classPath;
            if( name != null && path != null )
                out.println( "    <property"
                    + attribute( "class", name )+attribute( "classpath", path ) + "/" + ">" + "\n" );
        }
        out.println( closeTag( 1, "userproperties" ) );
        out.println( openTag( 1, "options" ) );
        // Saving has a side effect here. If the scheduler has no runtime properties, the defaults
        // are written and also stored back into the scheduler.
        Properties scheduleRuntimeProperties = sc.getScheduleRuntimeProperties();
        //Set defaults if properties are empty.
        if (scheduleRuntimeProperties.size() == 0) {
        	scheduleRuntimeProperties = defaultProperties();
        	sc.setScheduleRuntimeProperties(scheduleRuntimeProperties);
        }
        Object[] myKeys = scheduleRuntimeProperties.keySet().toArray();
        for (int i = 0; i < myKeys.length; i++) {
            String key = (String)myKeys[i];
            //Key and password value is in the properties file. We need an
            //encoded password for the scheduler.xml file.
            if (key.toLowerCase().indexOf("password")!=-1)
                out.println( "    <option"
                    + attribute( "name", key)
                    + attribute( "value", BaseUtils.encodePassword(scheduleRuntimeProperties.getProperty(key)))
                    + "/" + ">" + "\n" );
            else
                out.println( "    <option"
                        + attribute( "name", key)
                        + attribute( "value", scheduleRuntimeProperties.getProperty(key))
                        + "/" + ">" + "\n" );
        }
        out.println( closeTag( 1, "options" ) );
        out.println( openTag( 1, "tasks" ) );
        ScheduleTask[] tasks = sc.list();
        // A null or empty task list still produces an empty tasks element.
        if( tasks != null && tasks.length > 0) {
            for (int i = 0; i < tasks.length; i++) {
                ScheduleTask task = tasks[i];
                // Null descriptions are written as empty strings. The reader restores each
                // attribute only when it is present.
                out.println( "    <task"
                    + attribute( "name", task.getName() )
                    + attribute( "description", task.getDescription() == null ? "" : task.getDescription() )
                    + booleanAttribute( "enabled", task.isEnabled() )
                    + booleanAttribute( "remainsInCache", task.isSaveIntoCache() )
                    + attribute( "deleteIfExpired", String.valueOf( task.isDeleteIfExpired() ) )
                    + ">" + "\n" );
                out.println( openTag( 3, "executiontime" ) );
                // The interval type comes first because reading it replaces the task's execution
                // object. Start and end dates, step sizes and times written after it are then
                // applied to the new object instead of being discarded with the old one.
                out.println( "        <intervaltype"
                    + attribute( "value", String.valueOf( ((ScheduleExecution)task.getExecutionTime()).getIntervalType() ) )
                    + "/" + ">" + "\n" );
                
                // Start and end dates are optional and written with dateFormat. On reading, a date
                // that parseDate cannot parse is skipped.
                if (task.getExecutionTime().getStartDate() != null)
                    out.println( "        <startdate"
                        + attribute( "value", dateFormat.format( task.getExecutionTime().getStartDate() ) )
                        + "/" + ">" + "\n" );
                if (task.getExecutionTime().getEndDate() != null)
                    out.println( "        <enddate"
                        + attribute( "value", dateFormat.format( task.getExecutionTime().getEndDate() ) )
                        + "/" + ">" + "\n" );
                
                int[] times = null;
                
                // Each unit is saved under its index: year 5, month 4, week 3, day 2, hour 1,
                // minute 0. The stepsize attribute appears only when the step size is not -1. For
                // example, step 2 with time 3 on hours gives an hour element with stepsize="2"
                // that holds one time child with value="3".
                ScheduleExecution se = (ScheduleExecution)task.getExecutionTime();
                out.print( "        <year" );
                if (se.getStepSize( 5 ) != -1) out.print( attribute( "stepsize", String.valueOf(se.getStepSize( 5 ) ) ) );
                // The unit element is always written, even with no step size and no times. The
                // reader then records step size -1 and an empty time list for it.
                out.println( ">" + "\n" );
                if (se.getTimes( 5 ) != null) {
                	times = se.getTimes( 5 );
                    if (times != null)
                        for (int i2 = 0; i2 < times.length; i2++)
                            out.println( "          <time"
                                + attribute( "value", String.valueOf( times[i2] ) )
                                + "/" + ">" + "\n" );
                }
                // closeTag(4, ...) indents by eight spaces, matching the eight literal spaces
                // before the opening tag.
                out.println( closeTag( 4, "year" ) );
                
                out.print( "        <month" );
                if (se.getStepSize( 4 ) != -1) out.print( attribute( "stepsize", String.valueOf(se.getStepSize( 4 ) ) ) );
                out.println( ">" + "\n" );
                if (se.getTimes( 4 ) != null) {
                	times = se.getTimes( 4 );
                    if (times != null)
                        for (int i2 = 0; i2 < times.length; i2++)
                            out.println( "          <time"
                                + attribute( "value", String.valueOf( times[i2] ) )
                                + "/" + ">" + "\n" );
                }
                out.println( closeTag( 4, "month" ) );
                
                out.print( "        <week" );
                if (se.getStepSize( 3 ) != -1) out.print( attribute( "stepsize", String.valueOf(se.getStepSize( 3 ) ) ) );
                out.println( ">" + "\n" );
                if (se.getTimes( 3 ) != null) {
                	times = se.getTimes( 3 );
                    if (times != null)
                        for (int i2 = 0; i2 < times.length; i2++)
                            out.println( "          <time"
                                + attribute( "value", String.valueOf( times[i2] ) )
                                + "/" + ">" + "\n" );
                }
                out.println( closeTag( 4, "week" ) );
                
                out.print( "        <day" );
                if (se.getStepSize( 2 ) != -1) out.print( attribute( "stepsize", String.valueOf(se.getStepSize( 2 ) ) ) );
                out.println( ">" + "\n" );
                if (se.getTimes( 2 ) != null) {
                	times = se.getTimes( 2 );
                    if (times != null)
                        for (int i2 = 0; i2 < times.length; i2++)
                            out.println( "          <time" + attribute( "value", String.valueOf( times[i2] ) ) + "/" + ">"
                                + "\n" );
                }
                out.println( closeTag( 4, "day" ) );
                
                out.print( "        <hour" );
                if (se.getStepSize( 1 ) != -1) out.print( attribute( "stepsize", String.valueOf(se.getStepSize( 1 ) ) ) );
                out.println( ">" + "\n" );
                if (se.getTimes( 1 ) != null) {
                	times = se.getTimes( 1 );
                    if (times != null)
                        for (int i2 = 0; i2 < times.length; i2++)
                            out.println( "          <time"
                                + attribute( "value", String.valueOf( times[i2] ) )
                                + "/" + ">" + "\n" );
                }
                out.println( closeTag( 4, "hour" ) );
                
                out.print( "        <minute" );
                if (se.getStepSize( 0 ) != -1) out.print( attribute( "stepsize", String.valueOf(se.getStepSize( 0 ) ) ) );
                out.println( ">" + "\n" );
                if (se.getTimes( 0 ) != null) {
                	times = se.getTimes( 0 );
                    if (times != null)
                        for (int i2 = 0; i2 < times.length; i2++)
                            out.println( "          <time"
                                + attribute( "value", String.valueOf( times[i2] ) )
                                + "/" + ">" + "\n" );
                }
                out.println( closeTag( 4, "minute" ) );
                
                out.println( closeTag( 3, "executiontime" ) );
                out.println( openTag( 3, "reports" ) );
                // Each report is identified by its schedule name. The reader passes this name to
                // addReport.
                for (int i2 = 0; i2 < task.getReportCount(); i2++) {
                    ScheduleReport rep = task.getReport( i2 );
                    out.println( "        <report" + attribute( "name", rep.getScheduleName() ) + ">" + "\n" );
                    // Only present when the report has a dynamic-properties class. The reader
                    // attaches the name to this report when the report element ends.
                    if (rep.getDynamicPropertiesClass() != null) {
                        out.println( "          <dynamicproperties" + attribute( "name", rep.getDynamicPropertiesClass() ) + "/" + ">" + "\n");
                    }
                    out.println( openTag( 5, "properties" ) );
                    Object[] myPropertys = rep.getProperties().keySet().toArray();
                    for (int i3 = 0; i3 < myPropertys.length; i3++) {
                        
                        // The type attribute is written only when the type is not -1. The reader
                        // stores it separately and applies it with setPropertyType after the
                        // report is added.
                        String tag = "            <property" + attribute( "name", (String) myPropertys[i3] );
                        int type = rep.getPropertyType((String) myPropertys[i3]);
                        if(type!=-1)
                            tag += attribute( "type", String.valueOf(type ) );
                        out.println( tag + ">" + "\n" );
                        // The value goes into a CDATA section on its own line. The reader trims
                        // blanks around the first text chunk it receives, so the surrounding line
                        // breaks do not become part of the value.
                        out.println( "<![CDATA[" + rep.getPropertyValue((String) myPropertys[i3]) + "]]>" );
                        out.println( closeTag( 6, "property" ) );
                    }
                    out.println( closeTag( 5, "properties" ) );
                    out.println( closeTag( 4, "report" ) );
                }
                out.println( closeTag( 3, "reports" ) );
                out.println( openTag( 3, "actions" ) );
                for (int i2 = 0; i2 < task.getActionCount(); i2++) {
                    ScheduleAction action = task.getAction( i2 );
                    // Actions without a registered name are labelled UserAction. The reader
                    // ignores the name inside tasks and rebuilds the action from its class
                    // attribute alone.
                    String string = ScheduleUtils.getActionName(action);
                    if (string == null)
                    	string = "UserAction";
                    // An ErrorAction stands in for an action whose class could not be loaded. It
                    // is written under the original class name with its stored string properties,
                    // so the configuration survives a save and can load normally once the class is
                    // available.
                    if (action instanceof ErrorAction) {
                        ErrorAction ea = (ErrorAction)action;
                        out.println( "        <action" + attribute("name", string) +
                            attribute( "class", ( ea ).getOriginalActionClassName() ) + ">"+ "\n" );
                        //Properties Begin                        
                        Properties ht = ( ea ).getActionProperties();
                        out.println( openTag( 5, "properties" ) );
                        Enumeration e = ht.keys();
                        while( e.hasMoreElements() ) {
                            String str = (String)e.nextElement();
                            String value =  (String)ht.getProperty(str);
                            out.println( "            <property" + attribute( "name", str )+ ">"+"\n");
                            out.println( "<![CDATA["+value+"]]>" );
                            out.println( closeTag( 6, "property" ) );
                        }
                        out.println( closeTag( 5, "properties" ) );
                        //Properties end
                    }
                    else {
                        // A normal action is written under its runtime class name, which the
                        // reader passes to ScheduleUtils.createAction.
                        out.println( "        <action" + attribute("name", string) + attribute( "class", action.getClass().getName()) + ">"+ "\n" );
                        //Properties Begin
                        try {
                            // Only non-empty bean properties are written. When there are none, the
                            // properties element is left out.
                            Properties ht = ScheduleUtils.getNonEmptyBeanProperties(action);
                            if(ht.size() > 0){
	                            out.println( openTag( 5, "properties" ) );
	                            Enumeration e = ht.keys();
	                            while( e.hasMoreElements() ) {
	                                String str = (String)e.nextElement();
	                                try {
	                                    // Each property is written according to its declared type.
	                                    // A failure on one property is recorded and the remaining
	                                    // properties are still written.
	                                    writeProperty(ScheduleUtils.getPropertyType2(action, str), ScheduleUtils.getPropertyValue(action, str), str, out );
	                                }
	                                catch (Exception ex) {
	                                    addError(ex);
	                                }
	                            }
	                            out.println( closeTag( 5, "properties" ) );
                            }
                        }
                        catch (Exception e) {
                           // Catches failures in collecting the bean properties as a whole. The
                           // action element is still closed afterwards, so the document stays well
                           // formed.
                           addError(e);
                        }
                        //Properties end
                    }
                    out.println( closeTag( 4, "action" ) );
                }
                out.println( closeTag( 3, "actions" ) );
                out.println( closeTag( 2, "task" ) );
            }
        }
        out.println( closeTag( 1, "tasks" ) );
        out.println( closeTag( 0, "inet:Scheduler" ) );
        // Flushes the writer chain before write closes the underlying stream. Errors collected
        // while writing are then logged.
        out.flush();
        reportErrors();
    }

    // Returns the attribute with a leading space so calls can be chained. For example,
    // attribute("name", "a") gives ` name="a"`, with the value passed through
    // ScheduleUtils.escapeText.
    private static String attribute(String arg, String value) {
        return " " + arg + "=" + "\"" + ScheduleUtils.escapeText(value) + "\"";
    }

    // Writes the value as the text "true" or "false". On reading, these values go through
    // Boolean.valueOf.
    private static String booleanAttribute(String arg, boolean value) {
        return " " + arg + "=" + "\"" + ScheduleUtils.escapeText(String.valueOf(value)) + "\"";
    }

    // Indents by two spaces per level and ends with a newline. For example, openTag(3, "reports")
    // gives six spaces followed by the opening tag.
    private static String openTag(int ts, String tagname) {
        String tab = new String();
        for (; ts > 0; ts--)
            tab += "  ";
        return tab + "<" + tagname + ">" + "\n";
    }

    // Uses the same indentation rule as openTag. For example, closeTag(0, name) has no
    // indentation.
    private static String closeTag(int ts, String tagname) {
        String tab = new String();
        for (; ts > 0; ts--)
            tab += "  ";
        return tab + "<" + "/" + tagname + ">" + "\n";
    }

    // Writes the value as plain element text without CDATA or escaping. It is used for numbers and
    // formatted dates.
    private static void writeStringProperty(String name, String value, PrintWriter out) {
        out.println( "            <property" + attribute( "name", name ) + ">" + "\n" );
        out.println(value);
        out.println( closeTag( 6, "property" ) );
    }
    // Wraps the value in CDATA so that string content is kept as it is between the markers.
    private static void writeCdataProperty(String name, String value, PrintWriter out) {
        out.println( "            <property" + attribute( "name", name ) + ">" + "\n" );
        out.println( "<![CDATA[" + value + "]]>" );
        out.println( closeTag( 6, "property" ) );
    }

    // Reads the file first. If the root said activated, it starts the scheduler and polls
    // isStarted every 10 ms for up to 5000 ms, which is at most 500 waits. It returns after that
    // even if the scheduler has not started yet.
    static void load(Scheduler sc, File fn) throws SAXException {
        instance.read( sc, fn );
            if( instance.activated ) {
                try {
                	sc.start();
                    int maxTime = 5000; //ms
                    int sleepTime = 10; //ms
                    while (!sc.isStarted() && maxTime > 0) {
                    	Thread.sleep( sleepTime );
                        maxTime -= sleepTime;
                    }
                }
                catch (Exception e) {
                	// Failures from start or from the sleep are only recorded in the error list.
                	// They are not rethrown to the caller.
                	instance.addError( e );
                }
            }
            else if( ScheduleUtils.isInfoEnabled() )
                ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduleparser.scheduler_not_running" ) );
    }

    void read(Scheduler sc, File fn) throws SAXException {
        try {
            // The file is decoded as UTF-8, matching the encoding write uses.
            BufferedReader ffi = new BufferedReader( new InputStreamReader( new FileInputStream( fn ), "UTF8" ) );
            InputSource is = new InputSource( ffi );
            SAXParserFactory factory = BaseUtils.getSAXParserFactory();
            SAXParser p = factory.newSAXParser();
            // ParserAdapter turns the parser's older SAX1 interface into SAX2 callbacks. Its
            // namespace processing reports local names, so the handler matches elements like
            // Scheduler without their prefix.
            ParserAdapter pa = new ParserAdapter( p.getParser() );
            pa.setContentHandler( new InputParser( sc ) );
            pa.parse( is );
        }
        catch (Exception ex) {
            // Parse errors, including the handler's own SAXExceptions, arrive wrapped in a new
            // SAXException.
            throw new SAXException( ex );
        }
    }

    /**
     * Write the value of a property to an PrintWriter
     * @param propertyDescriptor the type of the property
     * @param value the value of the property
     * @param name the name of the property
     * @param out the target writer
     */
    private void writeProperty(Class propertyDescriptor, Object value, String name, PrintWriter out) {
        // Switches on the Class name, so int and java.lang.Integer take the same branch. For
        // example, an Integer 5 is written as the text 5 and a String "x" goes into CDATA. Types
        // with no case write nothing, so that property is left out of the file.
        switch (tagIds.get(propertyDescriptor.getName())) {
            case boolean_type_tag :
            case byte_type_tag :
            case char_type_tag :
            case short_type_tag :
            case int_type_tag :
            case long_type_tag :
            case float_type_tag :
            case double_type_tag :
            case java_math_BigInteger_type_tag :
            case java_math_BigDecimal_type_tag :
                writeStringProperty( name, value.toString(), out );
                break;
            case java_sql_Date_type_tag :
            case java_sql_Time_type_tag :
            case java_sql_Timestamp_type_tag :
            case java_util_Date_type_tag :
                writeStringProperty( name, dateFormat.format( value ), out );
                break;
            case java_lang_String_type_tag :
                writeCdataProperty( name, value.toString(), out );
                break;
            default :
        }
    }

    /***************************************************************************
     * -------------------------------- HandlerClass
     * -----------------------------------------
     **************************************************************************/
    private class InputParser extends DefaultHandler {

        /**
         * Each task, option, custom action and dynamic-properties class found in the file is added
         * to this scheduler as its element is parsed.
         */
        private Scheduler sc;

        private boolean   go           = false;   // true once the root tag of the xml
        // document has been found.

        private ScheduleTask task        = null;

        /**
         * Class attribute of the action currently open inside a task's actions. It is consumed and
         * reset to null when that action's end tag is handled.
         */
        private String    actionClass     = null;

        /**
         * Name of the report element currently open. It is used when the report's end tag adds the
         * report to the task.
         */
        private String    reportName  = null;

        /**
         * Shared by reports and task actions to collect property texts. It is cleared at each
         * report start, each task action start, and at both their ends, so values never carry over
         * between them.
         */
        private Properties  reportProperties    = new Properties();
        
        /**
         * Type ids by property name for the current report. They are applied and cleared when the
         * report ends.
         */
        private Properties propertyTypes = new Properties();
        
        /**
         * Time values collected from time elements inside the current unit element. They are
         * cleared whenever a unit element is handled.
         */
        private IntList   tmp           = new IntList();

        /**
         * Remembers a single section, not a stack. Task, useractions, userproperties, actions,
         * report, executiontime and the unit elements set it on start and reset it to -1 on end.
         * Elements that depend on it must therefore sit directly within such a section, with no
         * other section in between.
         */
        private int       currentTag    = -1;              // current tag

        /**
         * Step size of the unit element being read. It is kept from the start tag to the end tag,
         * and -1 means no step size.
         */
        private int       stepsize      = 0;

        /**
         * Text accumulated since the last end tag. A property's end tag reads it as the property
         * value.
         */
        private String    tmpText       = new String();

        /**
         * Start-tag attributes of the property currently open in an action or report. They are
         * needed at the end tag, where SAX passes no attributes.
         */
        private Attributes attr         = null;
        
        /**
         * Marks that the first non-blank text chunk has been seen, so later chunks are appended
         * without trimming.
         */
        private boolean textStarted = false;
        
        /**
         * Dynamic-properties class name read inside the current report. It is handed to the report
         * at its end tag and then cleared.
         */
        private String dynamicPropertiesClass = null;
        
        InputParser(Scheduler sc) {
            this.sc = sc;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
            // Once the root has been seen, every start tag goes to handleTag.
            if (go)
                handleTag( localName, true, attr );
            else {
                // The first element must be the Scheduler root. Anything else aborts the parse
                // with a localized message.
                if( tagIds.get( localName ) == scheduler_tag ) {
                    go = true; // The root tag is allowed to be written Tree structure is ok to parse.
                    handleTag( localName, true, attr );
                }
                else {
                    throw new SAXException( ScheduleUtils.localize( "scheduleparser.no_valid_xml_file" ) );
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (go) {
                // End tags are passed with null attributes, so branches in handleTag that need
                // attributes only fire on start tags. Text is cleared afterwards, so each
                // element's text is consumed once.
                handleTag( localName, false, null );
                tmpText = "";
                textStarted = false;
            }
        }
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException{
        	// Whitespace-only chunks are skipped, and the first non-blank chunk is trimmed. For
        	// example, chunks "\n  ", "abc" and " def" give "abc def". Leading and trailing blanks
        	// of that first chunk are lost.
        	String tmp = new String(ch, start, length);
        	String trim = tmp.trim();
        	if (trim.length()>0){
        		if (textStarted)
        			tmpText += tmp;
        		else {
        			textStarted = true;
        			tmpText += trim;
        		}
        	}
        }

        //Check which classpathes are loaded and apply them to UpdateableClassloader.
        public void endDocument() {
            // Passes every collected class path to the class loader, including those already
            // passed when useractions ended. It then logs the collected errors.
            applyClassPath();
            reportErrors();
        }

        /**
         * Adds to each tag the appropriate content or do some settings with the
         * Scheduler object. null allowed.
         * 
         * @param rname
         * @param attributes
         */
        private void handleTag(String rname, boolean start, Attributes attributes) throws SAXException{

            // Names with no case here, such as tasks, reports and properties, fall to the default
            // branch and do nothing. Their children are handled by the tags around them.
            switch (tagIds.get( rname )) {

                case scheduler_tag :
                    // Only the start tag carries settings. The logger is initialized after the log
                    // file, level and enabled flag have been applied, so it starts with those
                    // values.
                    if (start && attributes != null){
                    	String loglevel = attributes.getValue( "loglevel" );
                    	String logfile = attributes.getValue( "logfile" );
                    	String enabled = attributes.getValue("enabled");
                    	String password = attributes.getValue("password");
                    	if (logfile != null){
                    		Scheduler.setLogFile( logfile );
                    	}
                    	if (password != null){
                    		sc.setSchedulerPassword( password );
                    	}
                    	if( loglevel != null ) {
                    		try{
                    			// A log level that is not a number is recorded as an error and the
                    			// current level is kept.
                    			Scheduler.setLogLevel( Integer.parseInt( loglevel ) );
                    		}catch (Exception e) {
								addError(e);
							}
                    	}
                    	if( enabled != null ) {
                    		try{
                    			Scheduler.setLogEnabled( Boolean.valueOf(enabled) );
                    		}catch (Exception e) {
								addError(e);
							}
                    	}
                        ScheduleUtils.initLogger();
                        
                        String activated = attributes.getValue("activated");
                        if (activated != null){
                        	try{
                        		// This writes the outer singleton's flag, which load checks after
                        		// the whole file has been read.
                        		ScheduleXml.this.activated = Boolean.valueOf(activated);
	                        }catch (Exception e) {
								addError(e);
							}
                        }
                    }
                    break;
                    
                case task_tag :
                    // A task sets the current section. Its start adds the task by name, and its
                    // end clears the task reference.
                    setCurrentTag( task_tag, start );
                    if (start) {
                        String name = attributes.getValue( "name" );
                        String description = attributes.getValue( "description" );
                        String enabled = attributes.getValue( "enabled" );
                        String remainsInCache = attributes.getValue( "remainsInCache" );
                        String deleteIfExpired = attributes.getValue( "deleteIfExpired" );
                        
                        // If the name is missing or addTask fails, the task stays null because the
                        // previous task's end tag cleared it. Children that check for a task are
                        // then skipped until the next task.
                        if (name != null)
                            try {
                                task = sc.addTask(name);
                            }
                            catch (ScheduleException e) {
                                addError(e);
                            }
                        if (task != null) {
                            if (enabled != null)
                                try {
                                    task.setEnabled( Boolean.valueOf(enabled) );
                                }
                                catch (Exception e) {
                                    addError(e);
                                }
                            if (description != null)
                                task.setDescription( description );
                            if (remainsInCache != null)
                                try {
                                    task.setSaveIntoCache( Boolean.valueOf( remainsInCache ) );
                                }
                                catch (Exception e) {
                                    addError(e);
                                }
                            if (deleteIfExpired != null)
                                try {
                                    task.setDeleteIfExpired( Boolean.valueOf(deleteIfExpired) );
                                }
                                catch (Exception e) {
                                    addError(e);
                                }
                        }
                    }
                    else
                        task = null;
                    break;
                case useractions_tag :
                    setCurrentTag( useractions_tag, start );
                    // At the end of useractions, the custom action class paths are passed to the
                    // class loader. Actions inside tasks that follow can then be instantiated from
                    // those paths.
                    if (!start) {
                        if( urls.size() > 0 )
                            applyClassPath();
                    }
                    break;
                case userproperties_tag :
                    setCurrentTag( userproperties_tag, start );
                    break;
                case actions_tag :
                    setCurrentTag( actions_tag, start );
                    break;
                case property_tag :
                    // Under userproperties, a property with both class and classpath registers its
                    // path and its dynamic-properties class. A property missing either is ignored.
                    if (currentTag == userproperties_tag && attributes != null) {
                        String className = attributes.getValue( "class" );
                        String classPath = attributes.getValue( "classpath" );
                        if (className != null && classPath != null) {
                            addClassPath( classPath );
                            try {
                                sc.addDynamicPropertiesClass( className, classPath );
                            }
                            catch (Exception ex) {
                                addError(ex);
                            }
                        }
                    }
                    else if (currentTag == actions_tag && attributes != null) {
                        // In an action or report, only a property with a name attribute is
                        // remembered. Its value is stored when the end tag arrives.
                        if( attributes.getValue( "name" ) != null)
                            this.attr = attributes;
                    }
                    else if (currentTag == report_tag && attributes != null) {
                        if( attributes.getValue( "name" ) != null)
                            this.attr = attributes;
                    }
                    else if (!start && attr != null && currentTag == actions_tag) {
                        // Action properties have no type. All are stored as strings for
                        // setBeanProperties to apply later.
                        reportProperties.setProperty(this.attr.getValue("name"), tmpText);
                        this.attr = null;
                    }
                    else if (!start && attr != null && currentTag == report_tag) {
                        // Report properties keep their text value and, if given, their type id.
                        // The type is parsed when the report ends.
                        reportProperties.setProperty(attr.getValue("name"), tmpText);
                        if(attr.getValue("type")!= null)
                            propertyTypes.setProperty(attr.getValue("name"), attr.getValue("type"));
                        this.attr = null;
                    }
                    break;
                case action_tag :
                    if (start) {
                        // Inside a task's actions, the start tag records the class and clears the
                        // shared property table for this action's properties.
                        if (currentTag == actions_tag) {
                            this.actionClass = attributes.getValue( "class" );
                            reportProperties.clear();
                        }
                        else if (attributes != null) {
                            // Outside a task's actions, which in practice means under useractions,
                            // the element defines a custom action. If any attribute is missing,
                            // the whole parse stops.
                            String name = attributes.getValue( "name" );
                            String className = attributes.getValue( "class" );
                            String classPath = attributes.getValue( "classpath" );
                            if (name != null && classPath != null && className!=null) {
                                try {
                                    sc.addCustomActionDefinition( name, className, classPath );
                                    addClassPath( classPath );
                                }
                                catch (Exception ex) {
                                    addError(ex);
                                }
                            }
                            else
                                throw new SAXException( ScheduleUtils.localize( "scheduleparser.err_action_name_attribute" ) );

                        }
                    }
                    else if (currentTag == actions_tag && task != null) {
                        // At the end tag, the action is built from its class and collected
                        // properties. An action without a class attribute aborts the parse.
                        if (this.actionClass == null)
                            throw new SAXException( ScheduleUtils.localize( "scheduleparser.err_action_tag" ) );
                        try {
                            ScheduleAction action = null;
                            action = ScheduleUtils.createAction(this.actionClass);
                            if (action != null) {
                                ScheduleUtils.setBeanProperties(action, reportProperties);
                                task.addAction( action );
                            }
                        }
                        catch (Throwable e) {
                            // Any Throwable, including class loading errors, turns the action into
                            // an ErrorAction. It keeps the class name, the properties and the
                            // class path of the first custom action with that class, so the action
                            // can be written back unchanged.
                            ScheduleUtils.logInfo(e);
                            ErrorAction errorAct = new ErrorAction(task);
                            errorAct.setActionProperties(reportProperties);
                            errorAct.setOriginalActionClassName(this.actionClass);
                            for (int cpc = 0; cpc < sc.getCustomActionCount(); cpc++) {
                                Scheduler.CustomActionDefinition cad = sc.getCustomAction( cpc );
                                String className = cad.getClassName();
                                if (className.equals( this.actionClass )) {
                                    if (cad.getPath() != null)
                                        errorAct.setClassPathEntry( cad.getPath() );
                                    break;
                                }
                            }

                            try {
                                task.addAction( errorAct );
                            }
                            catch (ScheduleException e2) {
                                if (ScheduleUtils.isErrorEnabled())
                                    ScheduleUtils.logError( e2 );
                            }
                        }
                        // Reset after each action, whether it loaded or not, so the next action
                        // starts from nothing.
                        this.actionClass = null;
                        reportProperties.clear();
                    }
                    break;
                case report_tag :
                    setCurrentTag( report_tag, start );
                    if (start) {
                        // The report's name and a fresh property table are set up at the start
                        // tag. The properties are gathered until the end tag.
                        this.reportName = attributes.getValue( "name" );
                        this.reportProperties.clear();
                    }
                    else {
                        try {
                            if (task != null) {
                                // The report is added with the collected properties. A missing or
                                // blank export_fmt defaults to "java".
                                ScheduleReport sr = task.addReport( reportName, this.reportProperties );
                                if( sr.getPropertyValue("export_fmt")==null 
                                     || sr.getPropertyValue("export_fmt").trim().length()==0 ) {
                                    sr.addProperty("export_fmt", "java");
                                }
                                sr.setDynamicPropertiesClass(dynamicPropertiesClass);
                                dynamicPropertiesClass = null;
                                // Each stored type is parsed as an integer. A non-numeric type is
                                // logged as a warning and left unset, and the rest still apply.
                                Enumeration enumeration = propertyTypes.keys();
                                while( enumeration.hasMoreElements() ) {
                                    int type = -1;
                                    String key = (String) enumeration.nextElement();
                                    try {
                                        type = Integer.parseInt( propertyTypes.getProperty( key ));
                                    }
                                    catch( NumberFormatException ne ) {
                                        ScheduleUtils.logWarn(ne);
                                    }
                                    if(type!=-1){
                                        sr.setPropertyType(key,type);
                                    }
                                }
                            }
                        }
                        catch (ScheduleException e) {
                            addError(e);
                        }
                        // Both tables are cleared even when there was no task or addReport failed,
                        // so the next report starts empty.
                        this.reportProperties.clear();
                        this.propertyTypes.clear();
                    }
                    break;
                case executiontime_tag :
                    setCurrentTag( executiontime_tag, start );
                    break;
                    
                case intervaltype_tag :
                    // Creates a fresh execution object for the given type and replaces the task's
                    // existing one. Dates and units read before this element would therefore be
                    // lost, which is why the writer emits it first.
                    if (attributes != null && attributes.getValue( "value" ) != null) {
                        try {
                            int type = Integer.parseInt( attributes.getValue( "value" ) );
                            ScheduleExecution execution = ScheduleExecutionFactory.createScheduleExecution( type );
                            if (execution != null && task != null) {
                                execution.intervalType = type;
                                task.setExecutionTime( execution );
                            }
                        }
                        catch (NumberFormatException e) {
                            addError(e);
                        }
                    }
                    break;
                case startdate_tag :
                    if (attributes != null && attributes.getValue( "value" ) != null) {
                        // A date that parseDate returns as null is ignored, and a rejected start
                        // date is recorded as an error.
                        Date date = ScheduleUtils.parseDate( attributes.getValue( "value" ) );
                        if (date != null) {
                            if (task != null) {
                                try {
                                    task.getExecutionTime().setStartDate( date );
                                }
                                catch (ScheduleException e) {
                                    addError(e);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case option_tag :
                    // Options need both name and value. Password-like names are decoded with the
                    // same case-insensitive test the writer uses to encode them.
                    if (attributes != null && attributes.getValue( "name" ) != null && attributes.getValue( "value" ) != null) {
                    	if (attributes.getValue( "name" ).toLowerCase().indexOf("password")!=-1)
                    		sc.setScheduleRuntimeProperty(attributes.getValue( "name" ),BaseUtils.decodePassword(attributes.getValue( "value" )));
                    	else
                    		sc.setScheduleRuntimeProperty(attributes.getValue( "name" ),attributes.getValue( "value" ));
                    }
                    break;
                case enddate_tag :
                    if (attributes != null && attributes.getValue( "value" ) != null) {
                        Date date = ScheduleUtils.parseDate( attributes.getValue( "value" ) );
                        if (date != null) {
                            if (task != null) {
                                task.getExecutionTime().setEndDate( date );
                            }
                        }
                    }
                    break;
                case dynamic_properties_tag :
                    // Only kept when a task is open. It is handed to the report at the report's
                    // end tag.
                    if (attributes != null && attributes.getValue("name") != null) {
                        if (task != null) {
                            this.dynamicPropertiesClass = attributes.getValue( "name" );
                        }
                    }
                    break;
                case minute_tag :
                case hour_tag :
                case day_tag :
                case week_tag :
                case month_tag :
                case year_tag :
                    // The unit element's start tag reads stepsize. Its end tag writes the step
                    // size and the collected times under the unit's index.
                    setCurrentTag( tagIds.get( rname ), start );
                    if (start && attributes != null && attributes.getLength()>0) {
                        try {
                            // The break exits the case before the reset at its end, so the parsed
                            // step size survives until the end tag. Attributes without a numeric
                            // stepsize abort the parse.
                            stepsize = Integer.parseInt( attributes.getValue( "stepsize" ) );
                            break;
                        }
                        catch (NumberFormatException e) {
                            stepsize = -1;
                            throw new SAXException( e );
                        }
                    }
                    else if (stepsize != -1 && task != null) {
                        // Reached at the end tag, and also at a start tag with no attributes. In
                        // the second case it writes -1 and an empty time list first, and the end
                        // tag then overwrites them. For example, a minute element with times 0 and
                        // 30 ends with step size 0 and times [0, 30].
                        int type = -1;
                        switch (tagIds.get( rname )) {
                            case year_tag :
                                type = 5;
                                break;
                            case month_tag :
                                type = 4;
                                break;
                            case week_tag :
                                type = 3;
                                break;
                            case day_tag :
                                type = 2;
                                break;
                            case hour_tag :
                                type = 1;
                                break;
                            case minute_tag :
                                type = 0;
                                break;
                            default :
                        }
                        // A step size of 0 with no times becomes -1, so an empty unit reads back
                        // as having no step size.
                        if( stepsize==0 && tmp.isEmpty())
                        	stepsize = -1;
                        ((ScheduleExecution)task.getExecutionTime()).setStepSize( type, stepsize );
                        ((ScheduleExecution)task.getExecutionTime()).setTimes( type, tmp.toArray() );
                    }
                    // Reset on every unit tag apart from a start tag with a stepsize, so leftover
                    // values never reach the next unit.
                    stepsize = 0;
                    tmp.clear();
                    break;
                case time_tag :
                    // Each time element adds one integer to the current unit's list. A non-numeric
                    // value aborts the parse.
                    if (start && attributes != null ) {
                        String value;
                        if ((value = attributes.getValue( "value" )) != null) {
                            try {
                                tmp.addElement( Integer.parseInt( value ) );
                            }
                            catch (NumberFormatException e) {
                                throw new SAXException( e );
                            }
                        }
                    }
                    break;
                default :
            }
        } // Method:end

        /**
         * Sets the current tag on start and resets it on end.
         */
        private void setCurrentTag(int set, boolean start) {
            // Sets the section on a start tag and clears it to -1 on an end tag, regardless of
            // which section was active.
            if (start)
                currentTag = set;
            else
                currentTag = -1;
        }
        /**
         * Applies all found class paths to the UpdateableClassLoader.
         *
         */
        private void applyClassPath() {
            URL[] us = new URL[urls.size()];
            for (int cpc = 0; cpc < (us).length; cpc++) {
                us[cpc] = (URL)(urls).get(cpc);
                // URLs are only added when the application class loader is an
                // UpdateableClassLoader. Otherwise each URL is mentioned in the debug log and not
                // loaded.
                if( BaseUtils.getClassLoader() instanceof UpdateableClassLoader )
                    ( (UpdateableClassLoader)BaseUtils.getClassLoader() ).addUrl( (URL)(urls).get(cpc) );
                else if( BaseUtils.isDebug() )
                    BaseUtils.debug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add " + (urls).get(cpc) + " to the classpath" );
            }
        }
        /**
         * Adds a classpath to urls which is the collection of all class paths.
         * 
         * @param urln
         */
        private void addClassPath(String urln) {
                try {
                    // The path string is used as it stands as the path of a file URL. A malformed
                    // path is recorded and skipped.
                    urls.add( new URL( "file", null, 0, urln ) );
                }
                catch (MalformedURLException e) {
                    addError(e);
                }
        }
    }
    
    void addError(Throwable ex){
    	// Null is ignored, so callers can pass whatever they caught.
    	if (ex != null)
    		this.errors.add(ex);
    }
    
    /**
     * reports the error or warning list
     */
    void reportErrors(){
    	for (int i = 0; i < this.errors.size();i++) {
    		// Each collected error is logged only when error logging is enabled.
    		if (ScheduleUtils.isErrorEnabled()) ScheduleUtils.logError(errors.get(i));
    	}//for
    }
    
    
    // Converts a stored string into an object of the named type, using the same type table as
    // writeProperty. Unknown type names give null.
    static Object createValue(String type, String value){
        switch (tagIds.get(type)) {
            case boolean_type_tag :
                return new Boolean(value);
            case byte_type_tag :
                return new Byte(value);
            case char_type_tag :
                // Takes only the first character. An empty value has no first character and
                // throws.
                return new Character(value.toCharArray()[0]);
            case short_type_tag :
                return new Short(value);
            case int_type_tag :
                return new Integer(value);
            case long_type_tag :
                return new Long(value);
            case float_type_tag :
            	// A comma is accepted as the decimal separator. For example, "1,5" becomes 1.5 for
            	// both float and double.
            	value = value.replace(',', '.');
                return new Float(value);
            case double_type_tag :
            	value = value.replace(',', '.');
                return new Double(value);
            case java_math_BigInteger_type_tag :
                return new BigInteger(value);
            case java_math_BigDecimal_type_tag :
                return new BigDecimal(value);
            case java_sql_Date_type_tag :
            	// The SQL date types are built from the parsed date's milliseconds. If parsing
            	// fails, the result is null rather than an exception.
            	Date tmpDate = ScheduleUtils.parseDate(value);
            	if(tmpDate!=null)
            		return new java.sql.Date(tmpDate.getTime());
            	return null;
            case java_sql_Time_type_tag :
            	tmpDate = ScheduleUtils.parseDate(value);
                if (tmpDate!=null)
                	return new java.sql.Time(tmpDate.getTime());
                return null;
            case java_sql_Timestamp_type_tag :
            	tmpDate = ScheduleUtils.parseDate(value);
                if (tmpDate!=null)
                	return new java.sql.Timestamp(tmpDate.getTime());
                return null;
            case java_util_Date_type_tag :
            	return ScheduleUtils.parseDate(value);
            case java_lang_String_type_tag :
            	return value;
            default :
        }
        return null;
    }
    
    // Builds a fresh table on each call, so the caller can change it freely. The password, host,
    // sender and user entries hold placeholders in angle brackets. The ports 110 and 25 are the
    // standard POP3 and SMTP ports.
    public static Properties defaultProperties(){
    	Properties properties = new Properties();
		properties.setProperty("maxworker", String.valueOf(5));
		properties.setProperty("password", "<password>");
		properties.setProperty("pop3host", "<pop3host>");
		properties.setProperty("pop3port", "110");
		properties.setProperty("sender", "<sender>");
		properties.setProperty("smtphost", "<smtphost>");
		properties.setProperty("smtpport", "25");
		properties.setProperty("user","<user>");
		properties.setProperty("propertieschecker", "");
		properties.setProperty("emailauth",String.valueOf(0));
		return properties;
    }
}

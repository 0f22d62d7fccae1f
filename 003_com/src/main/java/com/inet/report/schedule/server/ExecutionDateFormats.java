/*
 * Serves the scheduler's browser administration as a RequestHandler for requests whose init
 * parameter is "scheduler". Each response is rendered into a buffer and then sent with its exact
 * length; if anything fails, an error page is sent instead. route() answers status polls, pictures
 * and stylesheets first. It then decodes the request keys, applies the enabled, client-address and
 * session checks, and dispatches on the page parameter to the main, task, report, action, config
 * or password writers. Those writers read form fields and button names from the request
 * Properties, change the Scheduler singleton, save it with saveXML and render an HTML template
 * through one shared TemplateEngine. Static tables, the session list and the engine are shared by
 * every request.
 */
package com.inet.report.schedule.server;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTabColorUtil;
import com.inet.report.ConfigurationState;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.RequestHandler;
import com.inet.report.schedule.ErrorAction;
import com.inet.report.schedule.Messages;
import com.inet.report.schedule.ScheduleAction;
import com.inet.report.schedule.ScheduleException;
import com.inet.report.schedule.ScheduleExecution;
import com.inet.report.schedule.ScheduleExecutionFactory;
import com.inet.report.schedule.ScheduleReport;
import com.inet.report.schedule.ScheduleTask;
import com.inet.report.schedule.Scheduler;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.EncodingUtils;
import com.inet.report.util.TemplateEngine;
import com.inet.report.util.ViewerResponder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stateless per instance: every member is static, so all handler instances share the same tables,
 * sessions and template engine, and the instance methods only forward to writeResponse or test the
 * init parameter.
 */
public class ExecutionDateFormats implements RequestHandler
{

    /**
     * taskTable contains the list of all tasks in the main-page
     */
    private static HtmlTable taskTable = new HtmlTable();

    /**
     * actionTable contains the list of all actions in the task-page
     */
    private static HtmlTable actionTable = new HtmlTable();

    /**
     * reportTable contains the list of all reports in the task-page
     */
    private static HtmlTable reportTable = new HtmlTable();

    /**
     * propertyTable contains the list of all 
     * properties of a report or an action on its config page
     */
    private static HtmlTable propertyTable = new HtmlTable();

    /**
     * the list of all custom actions on the scheduler option page
     */
    private static HtmlTable customActionTable = new HtmlTable();

    /**
     * format for dates including the time.
     */
    public static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, Locale
        .getDefault() );

    /**
     * format for dates without time.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, Locale.getDefault() );

    private static final String TEMPLATE_PASSWORD = "Password.html";

    private static final String TEMPLATE_MAIN = "Main.html";

    private static final String TEMPLATE_ERROR = "Error.html";

    private static final String TEMPLATE_TASK = "Task.html";

    private static final String TEMPLATE_REPORT = "Report.html";

    private static final String TEMPLATE_CONFIG = "Config.html";

    private static final String TEMPLATE_ACTIONCONFIG = "ActionConfig.html";

    private static final String TEMPLATE_HEAD = "head.html";

    private static final String TEMPLATE_FOOT = "foot.html";

    private static final String PROPKKEY_ADRESS = "adress";

    private static final String PROPKKEY_PICTURE = "picture";

    private static final String PROPKKEY_CHECKSTATUS = "checkstatus";

    private static final String PROPKKEY_STYLESHEET = "stylesheet";

    private static final String PROPKKEY_HTML = "html";

    private static final String PROPKKEY_LOG = "log";

    private static final String PROPKKEY_SESSIONID = "sessionid";

    private static final String PROPKKEY_PAGE = "page";

    private static final String PROPKKEY_PASSWORD = "schedulepwd";

    private static final String PROPKKEY_PASSWORD_NEW1 = "newpwd1";

    private static final String PROPKKEY_PASSWORD_NEW2 = "newpwd2";

    private static final String PROPKKEY_TASKNAME = "taskname";

    private static final String PROPKKEY_TASKNAME_DISABLED = "taskname_disabled";

    /**
     * Put into placeholder "5" when an existing task is edited, because the visible task-name
     * field is then disabled, and a disabled HTML field is not submitted, so this hidden copy
     * still sends the task name back.
     */
    private static final String HTML_TASKNAME_HIDDEN_FIELD = "<input type=\"hidden\" name=\"taskname\" value=\"{taskname}\">";
    
    private static final String PROPKKEY_TASK_TIMEINTERVALL = "task_timeintervall";

    private static final String PROPKKEY_TASK_DEL_IF_EXPIRED = "task_del_if_expired_checked";
    
    private static final String PROPKKEY_TASK_TIME_HOUR_DEFINITION = "task_time_hour_definition";

    private static final String PROPKKEY_TASK_TIME_STEPSIZE_HOUR = "task_time_stepping_hour";

    private static final String PROPKKEY_TASK_TIME_CONCRETE_HOUR_H = "task_time_concrete_hour_h";

    private static final String PROPKKEY_TASK_TIME_CONCRETE_HOUR_M = "task_time_concrete_hour_m";

    private static final String PROPKKEY_TASK_TIME_STEPSIZE_DAY = "task_time_stepping_day";

    /**
     * Appended to a field key, for example "task_start" + "_error", to name the template slot
     * where TEXTKEY_ERROR is shown next to the invalid field.
     */
    private static final String PROPKKEY_ERROR_SUFFIX = "_error";

    /**
     * Red asterisk placed into a field's "_error" slot by writeTaskPage to mark which input caused
     * a validation message.
     */
    private static final String TEXTKEY_ERROR = "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>";

    private static final String PROPKKEY_TASK_TIME_STEPSIZE_WEEK = "task_time_stepping_week";

    private static final String PROPKKEY_TASK_TIME_STEPSIZE_MONTH = "task_time_stepping_month";

    private static final String PROPKKEY_TASK_TIME_LIST_MONTH = "task_time_list_month";

    private static final String PROPKKEY_TASK_TIME_LIST_DAY = "task_time_list_day";

    private static final String PROPKKEY_TASK_TIME_HOUR_END = "task_time_frequency_end";

    private static final String PROPKKEY_TASK_START = "task_start";

    private static final String PROPKKEY_TASK_END = "task_end";

    private static final String PROPKKEY_TASK_TIME_CONCRETEDATE = "task_time_concrete_date";

    private static final String PROPKKEY_REPORT_SCHEDULE_NAME = "report_name";

    private static final String PROPKKEY_REPORT_SCHEDULE_NAME_ENTRY = "report_schedule_name";

    private static final String PROPKKEY_REPORT_DYNAMIC_CLASS = "report_dymamic_class";

    private static final String PROPKKEY_REPORT_FIELD_SCHEDULE_REPORT_NAME = "field_report_schedule_name";

    private static final String PROPKKEY_REPORT_PROPERTY = "report_property_";

    private static final String PROPKKEY_RUNTIME_PROPERTY = "runtime_property_";

    private static final String PROPKKEY_ACTION_PROPERTY = "action_property_";

    private static final String PROPKKEY_ACTION_SCHEDULE_NAME = "action_schedule_name";

    private static final String PROPKKEY_ACTION_TYPE_CHANGED = "action_type_changed";

    private static final String PROPKKEY_ACTION_CUSTOM_CLASS = "action_config_class_name";

    private static final String PROPKKEY_ACTION_CUSTOM_NAME = "action_config_action_name";

    private static final String PROPKKEY_ACTION_CUSTOM_PATH = "action_config_class_path";

    private static final String PROPKKEY_NEWPROPERTY = "newproperty";

    private static final String PROPKKEY_NEWPROPERTY_VALUE = "newproperty_value";

    private static final String PROPKKEY_BTN_TASK_DELETE = "btn_taskdelete";

    private static final String PROPKKEY_BTN_TASK_ACTIVATE = "btn_taskactivate";

    private static final String PROPKKEY_BTN_TASK_EXECUTE_NOW = "btn_taskexecute_now";

    private static final String PROPKKEY_BTN_TASK_SAVE = "btn_tasksave";

    private static final String PROPKKEY_BTN_TASK_OK = "btn_taskok";

    private static final String PROPKKEY_BTN_TASK_BACK = "btn_task_back";

    private static final String PROPKKEY_BTN_TASK_DELETE_ACTION = "btn_delaction";
 
    private static final String PROPKKEY_BTN_TASK_DELETE_REPORT = "btn_delreport";

    private static final String PROPKKEY_BTN_TASK_ADD_REPORT = "btn_addreport";

    private static final String PROPKKEY_BTN_TASK_DEL_IF_EXPIRED = "btn_task_del_if_expired";
    
    private static final String PROPKKEY_BTN_REPORT_SAVE = "btn_reportsave";

    private static final String PROPKKEY_BTN_REPORT_OK = "btn_reportok";

    private static final String PROPKKEY_BTN_REPORT_BACK = "btn_report_back";

    private static final String PROPKKEY_BTN_ACTION_SAVE = "btn_actionsave";

    private static final String PROPKKEY_BTN_ACTION_OK = "btn_actionok";

    private static final String PROPKKEY_BTN_CONFIG_SAVE = "btn_configsave";

    private static final String PROPKKEY_BTN_CONFIG_OK = "btn_configok";

    private static final String PROPKKEY_BTN_CONFIG_BACK = "btn_config_back";

    private static final String PROPKKEY_BTN_MAIN_STATUS = "btn_togglestatus";

    private static final String PROPKKEY_BTN_MAIN_CONFIG = "btn_configschedule";

    private static final String PROPKKEY_BTN_RELOAD_CONFIG = "btn_reload";

    private static final String PROPKKEY_BTN_ACTION_BACK = "btn_action_back";

    private static final String PROPKKEY_BTN_LOAD_CUSTOM_ACTION = "btn_load_custom_action";

    private static final String PROPKKEY_BTN_TASK_ADD_ACTION = "btn_addaction";

    /**
     * Report property rows name their delete button with this prefix plus the property name;
     * writeReportPage finds the pressed button by prefix and removes the property named by the
     * suffix.
     */
    private static final String PROPKKEY_BTN_REPORT_PROPERTY_DELETE = "btn_propertydelete_";

    private static final String PROPKKEY_BTN_CONFIG_CUSTOM_ACTION_DELETE = "btn_customaction_delete_";

    private static final String PROPKKEY_BTN_REPORT_REFRESH_PROPERTIES = "btn_report_showallprops";

    private static final String PROPKKEY_BTN_MAIN_SET_PASSWORD = "btn_setpassword";
    
    private static final String PROPKKEY_BTN_RESET_SCHEDULER = "btn_resetscheduler";
    
    private static final String TEXTKEY_MAIN_STATUS = "Main_status";

    private static final String TEXTKEY_MAIN_SETSTATUS = "Main_setstatus";

    private static final String TEXTKEY_MAIN_TASK_NUMBER = "Task_number";

    private static final String TEXTKEY_MAIN_TASK_TOGGLE_ACTIVE = "Main_TaskBtn_toggle_active";

    private static final String PAGE_MAIN = "mainpage";

    private static final String PAGE_TASK = "taskedit";

    private static final String PAGE_REPORT = "taskreport";

    private static final String PAGE_ACTION = "actionconfig";

    private static final String PAGE_CONFIG = "scheduleconfig";

    private static final String PAGE_PASSWORD = "passwordpage";

    private static final String HTML_PASSWORD_LOGIN = "<input type=\"password\" name=\"schedulepwd\" size=\"20\">";

    private static final String HTML_PASSWORD_SETNEW = "<input type=\"password\" name=\"newpwd1\" size=\"20\">";

    private static final String HTML_PASSWORD_CONFIRM = "<input type=\"password\" name=\"newpwd2\" size=\"20\">";

    /**
     * Row fragments like this one use {0} for the base address and {taskname}-style placeholders;
     * writeMainPage fills them per task with EncodingUtils.replacePlaceholders before putting them
     * into the task table.
     */
    private static final String TASK_EDIT_LINK = "<a href=\"{0}&taskname={taskname}&page=taskedit\">{taskname}</a>";

    private static final String TASK_EXECUTE_NOW = "<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{lbl_Main_execute_now}\" name=\"btn_taskexecute_now\"></form>";

    private static final String TASK_ACTIVATE_FORM = "<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{Main_TaskBtn_toggle_active}\" name=\"btn_taskactivate\"></form>";

    private static final String TASK_DELETE_FORM = "<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_taskdelete\" onclick=\"return confirm('{lbl_sureDelete}')\"></form>";

    /**
     * The button name carries the report's schedule name as a suffix, for example
     * "btn_delreportSales", which writeTaskPage strips off to call removeReport with "Sales".
     */
    private static final String TASK_DELETE_REPORT_BTN = "<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_delreport{report_name}\" onclick=\"return confirm('{lbl_sureDelete}')\">";

    private static final String TASK_LINK_REPORT = "<a href=\"{0}&report_name={report_name}&page=taskreport&taskname={taskname}&report_property_report={report_property_report}\" >{report_name}</a>";

    /**
     * Deliberately left open inside the title attribute: callers append the escaped messages
     * joined by "  ,  " and then close it with "\">", so the messages become the icon's tooltip.
     */
    private static final String TASK_WARNING_ICON = "<img border=\"0\" src=\"{0}&picture=warning.gif\" title=\"";
    
    private static final String TASK_ERROR_ICON = "<img border=\"0\" src=\"{0}&picture=error.gif\" title=\"";
    
    private static final String REPORT_PROMPT_VALUE_TYPE_NUMBER = "<img border=\"0\" src=\"{0}&picture=prompt_number.gif\" title=\"{lbl_Promptfield_of_type_number}\" align=\"center\">";

    private static final String REPORT_PROMPT_VALUE_TYPE_STRING = "<img border=\"0\" src=\"{0}&picture=prompt_string.gif\" title=\"{lbl_Promptfield_of_type_string}\" align=\"center\">";

    private static final String REPORT_PROMPT_VALUE_TYPE_CURRENCY = "<img border=\"0\" src=\"{0}&picture=prompt_currency.gif\" title=\"{lbl_Promptfield_of_type_currency}\" align=\"center\">";

    private static final String REPORT_PROMPT_VALUE_TYPE_DATE = "<img border=\"0\" src=\"{0}&picture=prompt_date.gif\" title=\"{lbl_Promptfield_of_type_date}\" align=\"center\">";

    private static final String REPORT_PROMPT_VALUE_TYPE_DATETIME = "<img border=\"0\" src=\"{0}&picture=prompt_datetime.gif\" title=\"{lbl_Promptfield_of_type_datetime}\" align=\"center\">";

    private static final String REPORT_PROMPT_VALUE_TYPE_TIME = "<img border=\"0\" src=\"{0}&picture=prompt_time.gif\" title=\"{lbl_Promptfield_of_type_time}\" align=\"center\">";

    private static final String REPORT_PROMPT_VALUE_TYPE_BOOLEAN = "<img border=\"0\" src=\"{0}&picture=prompt_boolean.gif\" title=\"{lbl_Promptfield_of_type_boolean}\" align=\"center\">";

    private static final String REPORT_PROMPT_VALUE_TYPE_BINARY = "<img border=\"0\" src=\"{0}&picture=prompt_binary.gif\" title=\"{lbl_Promptfield_of_type_binary}\" align=\"center\">";

    private static final String TASK_ACTION_LINK = "<a href=\"{0}&action_schedule_name={action_schedule_name}&page=actionconfig&taskname={taskname}\" >{action_config_action_name}</a>";

    /**
     * The {btn_delaction} placeholder is filled with the action's zero-based index, so the
     * submitted name, for example "btn_delaction2", lets writeTaskPage remove action 2.
     */
    private static final String TASK_ACTION_DELETE = "<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_delaction{btn_delaction}\"  onclick=\"return confirm('{lbl_sureDelete}')\">";

    /**
     * Titles for the error panels, looked up once when the class loads, so a later change of
     * message language does not affect them.
     */
    private static String unknownTypeError = Messages.getMsg( "ERR_Type_Unknown" );

    private static String formatError = Messages.getMsg( "ERR_Type_Format" );

    private static String configError = Messages.getMsg( "ERR_Type_Config" );

    /**
     * All admin sessions created by newSession; route and hasValidSession search it by id, route
     * drops expired entries it meets, and a scheduler reset clears it completely.
     */
    private static final ArrayList<AdminSession> sessions = new ArrayList<AdminSession>();

    /**
     * Session lifetime in milliseconds: 1000 * 60 * 50 = 3,000,000, that is 50 minutes counted
     * from the session's creation time.
     */
    private static final int maxConnectionTime = 1000 * 60 * 50;

    /**
     * export formats
     */
    public static ArrayList<String> exportFormats = new ArrayList<String>();

    /**
     * engine for html templates
     */
    private static TemplateEngine templateEngine = null;

    /**
     * Filled once in the static block and handed to the template engine as its key list;
     * templatePrefixKeys is handed over as its prefix-key list.
     */
    private static final String[] templateKeys;

    private static final String[] templatePrefixKeys;

    /**
     * Runs at class load and fixes the export-format list and the column headers of the shared
     * tables; the tables keep these headers because page writers only clear rows.
     */
    static
    {

        // The order of this list is the order of the export-format select on the report page, and
        // its index lookup decides which entry is preselected.
        exportFormats.add( "csv" );
        exportFormats.add( "data" );
        exportFormats.add( "htm" );
        exportFormats.add( "pdf" );
        exportFormats.add( "ps" );
        exportFormats.add( "ps2" );
        exportFormats.add( "ps3" );
        exportFormats.add( "rtf" );
        exportFormats.add( "txt" );
        exportFormats.add( "xls" );
        exportFormats.add( "svg" );
        exportFormats.add( "xml" );
        exportFormats.add( "java" );
        exportFormats.add( "jra" );
        exportFormats.add( "jar" );
        exportFormats.add( "bmp" );
        exportFormats.add( "gif" );
        exportFormats.add( "jpeg" );
        exportFormats.add( "jpg" );
        exportFormats.add( "png" );
        
        // Nine columns, matching the nine cells writeMainPage adds per task: number, edit link,
        // status, warnings, next run, last run, and the activate, delete and execute-now forms.
        String h[] = { "#", "{lbl_Main_task_name}", "{lbl_Main_task_status}", "", "{lbl_Main_task_nextExecTime}",
            "{lbl_Main_task_last_Exec}", "", "", "" };
        taskTable.setHeader( h );
        
        String h2[] = { "#", "{lbl_Name}", "", "" };
        reportTable.setHeader( h2 );
        actionTable.setHeader( h2 );
        
        String h3[] = { "#", "{lbl_Name}", "{lbl_ActionConfig_ClassName}", "{lbl_ActionConfig_Class_Path_Entry}", "" };
        customActionTable.setHeader( h3 );
        
        // Four empty headers: the property table is reused for report properties with four cells
        // per row and for action properties with three.
        String propHeader[] = { "", "", "", "" };
        propertyTable.setHeader( propHeader );

        // Both arrays are built here, not at their declaration, because they are final and must be
        // assigned before initTemplates reads them.
        templateKeys = new String[]{PROPKKEY_TASKNAME, PROPKKEY_REPORT_SCHEDULE_NAME, PROPKKEY_REPORT_SCHEDULE_NAME_ENTRY};
        templatePrefixKeys = new String[]{PROPKKEY_REPORT_PROPERTY, PROPKKEY_RUNTIME_PROPERTY, PROPKKEY_ACTION_PROPERTY,
            PROPKKEY_TASK_END, PROPKKEY_TASK_START, PROPKKEY_TASK_TIME_CONCRETEDATE, PROPKKEY_BTN_TASK_DELETE_REPORT,
            PROPKKEY_BTN_TASK_DELETE_ACTION};
    }

    /**
     * Entry point for every scheduler request; the status code is "200" even when an error page is
     * sent, so clients must read the page itself to see a failure.
     */
    private static void writeResponse( HttpServletRequest server, HttpServletResponse client, OutputStream respWriter,
            Properties request ) throws Exception
    {
        try
        {
            // The page is built in memory first so that the header can carry the exact content
            // length from w.size().
            BinaryWriter w = new BinaryWriter();
            route( w, request );
            // The content type comes from the request's "content" entry, which route sets to HTML,
            // GIF or CSS depending on what it served.
            ViewerResponder.writeResponseHeader( server, client, request, respWriter, "200", w.size(), request
                .getProperty( "content" ) );
            ViewerResponder.writeBytesInChunks( respWriter, w.getBuffer(), 0, w.size() );
        }
        catch( Throwable t )
        {
            // A fresh buffer discards whatever route wrote before failing, so the client never
            // receives half a page followed by an error page.
            BinaryWriter w = new BinaryWriter();
            writeError( w, request, t );
            // The content type is fixed to HTML here because route may already have changed
            // "content" to an image or stylesheet type before the failure.
            ViewerResponder.writeResponseHeader( server, client, request, respWriter, "200", w.size(), "text/html; charset=UTF-8" );
            ViewerResponder.writeBytesInChunks( respWriter, w.getBuffer(), 0, w.size() );
        }
    }

    /**
     * Branches are tested in a fixed order: status poll, picture and stylesheet are answered
     * before the keys are decoded and before the enabled, address and session checks, so these
     * resources need no session.
     */
    private static void route( OutputStream o, Properties request ) throws IOException
    {

        // Defaults for every response: HTML content and the base address "?init=scheduler", which
        // acceptsRequest recognises, so every link built from "0" comes back to this handler.
        request.put( "content", "text/html; charset=UTF-8" );
        request.put( PROPKKEY_ADRESS, "?init=scheduler" );

        // initialize html templates
        if( templateEngine == null )
        {
            // The engine is built on the first request and then shared; initTemplates renders head
            // and foot with this first request's properties.
            initTemplates( request );
        }

        // A poll for task states returns "hash:status" pairs, as written by writeTaskStatuses, and
        // no HTML page.
        if( request.containsKey( PROPKKEY_CHECKSTATUS ) )
        {
            writeTaskStatuses( o, request );
            return;
        }

        // The content type is switched before writing so that writeResponse sends the picture
        // bytes as image/gif.
        if( request.containsKey( PROPKKEY_PICTURE ) )
        {
            request.put( "content", "image/gif" );
            writePicture( o, request );
            return;
        }

        if( request.containsKey( PROPKKEY_STYLESHEET ) )
        {
            request.put( "content", "text/css" );
            writeStylesheet( o, request );
            return;
        }

        // decode and unescape all request keys
        Object[] keys = request.keySet().toArray();
        // The keys are copied to an array first because the loop removes and re-inserts entries,
        // which would break a live iteration over the key set.
        for( int i = 0; i < keys.length; i++ )
        {
            String key = keys[i].toString();
            String value = request.getProperty( key );
            // Only keys are decoded and unescaped; values are kept as submitted, so
            // "btn_delreport%20A" becomes "btn_delreport A" with the same value.
            String newKey = Messages.unescapeHtml( EncodingUtils.decode( key ) );
            // The old key is removed before the new one is put, so a key that decodes to itself is
            // restored by the following put.
            request.remove( key );
            if( value != null )
            {
                request.put( newKey, value );
            }
        }

        // the scheduler must be enabled
        CrossTabColorUtil.initialize();
        // When the scheduler is disabled, every page except the resources served above is replaced
        // by an error page.
        if( !CrossTabColorUtil.isEnabled() )
        {
            writeError( o, request, new RuntimeException( Messages.getMsg( "ERR_Runtime_schedulerIsDeactivated" ) ) );

            // the client address must not be blocked
        }
        else if( !Messages.isAddressAllowed( request.getProperty( "clientadress" ) ) )
        {
            // The blocked address is shown inside the error message, which is built from the
            // "clientadress" request entry.
            writeError( o, request, new RuntimeException( Messages.getMsg( "ERR_Runtime_adressIsBlocked",
                new String[]
                { request.getProperty( "clientadress" ) } ) ) );

        }
        else if( request.containsKey( PROPKKEY_HTML ) )
        {
            // A request for a static HTML template is answered without a session.
            request.put( PROPKKEY_ADRESS, request.getProperty( PROPKKEY_ADRESS ) );
            writeHtml( o, request );
        }
        else if( request.containsKey( PROPKKEY_LOG ) && hasValidSession( request.getProperty( PROPKKEY_SESSIONID ) ) )
        {
            request.put( PROPKKEY_ADRESS, request.getProperty( PROPKKEY_ADRESS ) );
            // The log is only served with a valid, unexpired session id; a log request without one
            // falls through to the later branches.
            writeLogPage( o, request );

        }
        else if( !Messages.isSaxAvailable() )
        {
            // The message key says this concerns the Java version; the check asks
            // Messages.isSaxAvailable before any page that needs a session.
            writeError( o, request, new RuntimeException( Messages.getMsg( "ERR_Runtime_javaVersion" ) ) );

        }
        else
        {
            // A request without a session id always starts at the password page.
            if( !request.containsKey( PROPKKEY_SESSIONID ) )
            {
                writePasswordPage( o, request );
                o.flush();
                return;
            }

            String sid = request.getProperty( PROPKKEY_SESSIONID );
            AdminSession s = null;
            // The session is found by AdminSession.equals against the id string; the loop does not
            // stop at a match, so the last matching entry wins.
            for( int i = 0; i < sessions.size(); i++ )
            {
                Object obj = sessions.get( i );
                if( obj.equals( sid ) )
                {
                    s = (AdminSession)obj;
                }
            }
            
            // Unknown or expired sessions, older than 50 minutes since creation, are removed and
            // the request starts over with only the address and client address, so the recursive
            // route call ends on the password page.
            if( s == null || s.getCreationTime() + maxConnectionTime < System.currentTimeMillis() )
            {
                if( s != null )
                {
                    sessions.remove( s );
                }
                Properties hybernateProp = new Properties();
                hybernateProp.put( PROPKKEY_ADRESS, request.getProperty( PROPKKEY_ADRESS ) );
                hybernateProp.put( "clientadress", request.getProperty( "clientadress" ) );
                // The fresh Properties deliberately carry no page or button keys, so none of the
                // stale form actions are carried out after an expired session.
                route( o, hybernateProp );
                
            }
            else
            {
                // An id whose version is lower than the session's current version is treated as a
                // replayed page and sent to the main page instead of repeating the form action.
                if( AdminSession.parseSessionVersion( sid ) < s.getVersion() )
                {
                    // the session was already used
                    request.put( PROPKKEY_PAGE, PAGE_MAIN );
                }
                s.refresh();
                // The request now carries the session's current id, so every link and form
                // rendered by the page writers uses that id.
                request.setProperty( PROPKKEY_SESSIONID, s.getSessionId() );

                // An unknown or missing page value falls through to the main page.
                String page = request.getProperty( PROPKKEY_PAGE );
                if( PAGE_TASK.equals( page ) )
                {
                    writeTaskPage( o, request );
                }
                else if( PAGE_REPORT.equals( page ) )
                {
                    writeReportPage( o, request );
                }
                else if( PAGE_ACTION.equals( page ) )
                {
                    writeActionPage( o, request );
                }
                else if( PAGE_CONFIG.equals( page ) )
                {
                    writeConfigPage( o, request );
                }
                else if( PAGE_PASSWORD.equals( page ) )
                {
                    writePasswordPage( o, request );
                }
                else
                {
                    writeMainPage( o, request );
                }
                o.flush();
            }
        }

    }

    /**
     * get the task's status as a string
     * 
     * @param task ScheduleTask
     * @return a string which describes the status of the task
     */
    private static String getStatusText( ScheduleTask task )
    {
        // Disabled tasks always read as inactive, whatever their status code; for enabled tasks
        // status codes 1 to 4 select the executing, pending, scheduled and unscheduled texts, and
        // any other code gives "unknown".
        String taskStatus;
        if( !task.isEnabled() )
        {
            taskStatus = Messages.getMsg( "Main_status_inactive" );
        }
        else
        {
            switch( task.getStatus() )
            {
                case 1 :
                    taskStatus = Messages.getMsg( "Main_status_executing" );
                    break;

                case 2 :
                    taskStatus = Messages.getMsg( "Main_status_pending" );
                    break;

                case 3 :
                    taskStatus = Messages.getMsg( "Main_status_scheduled" );
                    break;

                case 4 :
                    taskStatus = Messages.getMsg( "Main_status_unscheduled" );
                    break;

                default :
                    taskStatus = "unknown";
                    break;
            }
        }
        return taskStatus;
    }

    /**
     * write the status of all tasks to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writeTaskStatuses( OutputStream o, Properties p ) throws IOException
    {
        // Output example for two tasks: "12345:Scheduled;-67890:Pending". The number is the task
        // name's hashCode, the same value writeMainPage uses as the id of each status div, so a
        // client can update the divs in place.
        ScheduleTask[] taskList = Scheduler.getInstance().list();
        for( int i = 0; i < taskList.length; i++ )
        {
            // The separator is written before every entry except the first, so the list never
            // starts or ends with ";"; no tasks give an empty body.
            if( i != 0 )
            {
                o.write( ";".getBytes() );
            }
            
            String taskStatus = getStatusText( taskList[i] );

            // The hash digits are ASCII, so writing them with the default charset is enough; the
            // status text itself is written as UTF-8.
            o.write( String.valueOf( taskList[i].getName().hashCode() ).getBytes() );
            o.write( ":".getBytes() );
            o.write( taskStatus.getBytes( "UTF-8" ) );
        }
    }

    /**
     * write picture to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     */
    private static void writePicture( OutputStream o, Properties p )
    {
        // The resource name passes through readResource, which rejects names that leave the
        // template folder.
        try
        {
            o.write( readResource( p.getProperty( "picture" ) ) );
            o.flush();
        }
        catch( Exception e )
        {
            // Failures are swallowed: the client then gets an empty image body, and the cause is
            // only logged in debug mode.
            if( Messages.isDebug() )
            {
                Messages.debug( "Could not load picture " + p.getProperty( PROPKKEY_PICTURE ) );
            }
        }
    }

    /**
     * write stylesheet to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     */
    private static void writeStylesheet( OutputStream o, Properties p )
    {
        // Same pattern as writePicture: a rejected or missing stylesheet yields an empty text/css
        // body.
        try
        {
            o.write( readResource( p.getProperty( PROPKKEY_STYLESHEET ) ) );
            o.flush();
        }
        catch( Exception e )
        {
            if( Messages.isDebug() )
            {
                Messages.debug( "Could not load style sheet " + p.getProperty( PROPKKEY_STYLESHEET ) );
            }
        }
    }

    /**
     * write html to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     */
    private static void writeHtml( OutputStream o, Properties p )
    {
        // The requested template is rendered with only placeholder "0" set to the base address, so
        // it can link back to the scheduler but sees no other request data.
        Properties loadprops = new Properties();
        p.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) );
        loadprops.put( "0", p.getProperty( PROPKKEY_ADRESS ) );

        try
        {
            String html = p.getProperty( PROPKKEY_HTML );
            // The name is checked here as well because renderTemplate, unlike readResource, does
            // not check it itself.
            if( !isResourceName( html ) )
            {
                throw new IOException( "Invalid resource name " + html );
            }
            o.write( renderTemplate( html, loadprops ) );
            o.flush();
        }
        catch( Exception e )
        {
            if( Messages.isDebug() )
            {
                Messages.debug( "Could not load html" + p.getProperty( PROPKKEY_HTML ) );
            }
        }
    }

    /**
     * write error to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @param th Throwable t
     * @throws IOException
     */
    public static void writeError( OutputStream o, Properties p, Throwable th ) throws IOException
    {
        // writeError can also be called from writeResponse before route has run, so it builds the
        // engine itself when needed.
        if( templateEngine == null )
        {
            initTemplates( p );
        }

        // print stack trace to server console
        BaseUtils.printStackTrace( th );

        // Placeholder "0" is the base address and "1" the error panel; the Error template renders
        // both.
        Properties props = new Properties();
        props.put( "0", p.getProperty( PROPKKEY_ADRESS ) );
        ErrorReport error = new ErrorReport();
        // Braces become brackets, so "bad {x}" is shown as "bad [x]" and cannot be taken for a
        // {key} placeholder when the template is rendered; a null message falls back to the
        // throwable's toString.
        String errorMessage = ( th.getMessage() != null ? th.getMessage() : th.toString() ).replace( '{', '[' ).replace( '}', ']' );
        error.addMessage( th.getClass().getName(), errorMessage );
        props.put( "1", error.toHtmlPanel() );

        o.write( renderTemplate( TEMPLATE_ERROR, props ) );
        o.flush();
    }

    /**
     * write password page to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writePasswordPage( OutputStream o, Properties p ) throws IOException
    {
        // Handles login, setting a new password, cancelling back to the main page, and drawing the
        // password form; every successful path creates a new session and hands over to
        // writeMainPage.
        Properties props = new Properties();
        String sessionid = p.getProperty( PROPKKEY_SESSIONID );
        ErrorReport error = new ErrorReport();
        String password = p.getProperty( PROPKKEY_PASSWORD );
        String newpwd1 = p.getProperty( PROPKKEY_PASSWORD_NEW1 );
        String newpwd2 = p.getProperty( PROPKKEY_PASSWORD_NEW2 );
        // When a session exists, its id is appended to the base address so the form posts back
        // inside the same session.
        if( sessionid != null )
        {
            p.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) + '&' + PROPKKEY_SESSIONID + "=" + sessionid );
            props.put( "0", p.getProperty( PROPKKEY_ADRESS ) );
        }
        else
        {
            props.put( "0", p.getProperty( PROPKKEY_ADRESS ) );
        }

        // back_to the main page
        if( p.containsKey( "btn_password_back" ) && p.containsKey( PROPKKEY_SESSIONID ) )
        {
            props.put( PROPKKEY_SESSIONID, sessionid );

            // The "&sessionid=" suffix is cut off before writeMainPage, which appends it again;
            // for "?init=scheduler&sessionid=abc" the cut is at index 15 and leaves
            // "?init=scheduler".
            String adress = p.getProperty( PROPKKEY_ADRESS );
            props.put( PROPKKEY_ADRESS, adress );
            int index = adress.indexOf( "&" + PROPKKEY_SESSIONID );
            if( index > 0 )
            {
                props.put( PROPKKEY_ADRESS, adress.substring( 0, index ) );
            }
            writeMainPage( o, props );
            return;
        }

        // A page key means the form was submitted; the first request without it only draws the
        // form.
        if( p.containsKey( PROPKKEY_PAGE ) )
        {

            // The configuration is saved before any password check; if saving fails, only an error
            // is shown and no session is created.
            if( !Scheduler.getInstance().saveXML() )
            {
                error.addMessage( unknownTypeError, Messages.getMsg( "Unable_To_Save_Password" ) );
            }
            else if( Messages.checkPassword( password ) || Messages.isSchedulerActive() )
            {
                // schedule password is right or doesn't exist
                if( newpwd1 == null )
                {
                    // new session
                    props.put( PROPKKEY_SESSIONID, newSession().getSessionId() );
                    // With no new password submitted, a correct login only opens a session, and
                    // the address is passed on as received.
                    props.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) );
                    writeMainPage( o, props );
                    return;
                }

                // two equal passwords set a new schedule password
                // and create a new session
                if( newpwd1.equals( newpwd2 ) )
                {
                    // The new password is stored and saved right away; a null newpwd2 never equals
                    // newpwd1, so it counts as a mismatch.
                    Scheduler.getInstance().setPassword( newpwd1 );
                    Scheduler.getInstance().saveXML();

                    props.put( PROPKKEY_SESSIONID, newSession().getSessionId() );
                    props.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) );
                    writeMainPage( o, props );
                    return;
                }
                // On a mismatch the old session id is kept, so a logged-in user stays logged in
                // and sees the form again.
                error.addMessage( unknownTypeError, Messages.getMsg( "Password_Not_Match" ) );
                if( sessionid != null )
                {
                    props.put( PROPKKEY_SESSIONID, sessionid );
                }
            }
            else
            {
                // The invalid-password message appears only if a password field was actually
                // submitted, so an empty first submit shows no error.
                if( p.containsKey( PROPKKEY_PASSWORD ) )
                {
                    error.addMessage( unknownTypeError, Messages.getMsg( "Password_Invalid" ) );
                }
            }
        }

        // A new local table is used here, not a static one, so the password form does not depend
        // on the shared tables.
        HtmlTable passwordTable = new HtmlTable();
        String h[] = { "", "" };
        passwordTable.setHeader( h );
        passwordTable.clear();

        // Logged-in users get all three fields plus a cancel button in placeholder "3"; logged-out
        // users get only the new and confirm fields when Messages.isSchedulerActive is true,
        // otherwise only the login field.
        if( p.containsKey( PROPKKEY_SESSIONID ) )
        {
            props.put( PROPKKEY_SESSIONID, sessionid );
            props.put( "3", "<input type=\"submit\" name=\"btn_password_back\" value=\"{lbl_Cancel}\">" );
            passwordTable.addRow( new String[]
            { "{lbl_Password_Enter_Password}", HTML_PASSWORD_LOGIN } );
            passwordTable.addRow( new String[]
            { "{lbl_Password_setnew}", HTML_PASSWORD_SETNEW } );
            passwordTable.addRow( new String[]
            { "{lbl_Password_confirm}", HTML_PASSWORD_CONFIRM } );
        }
        else
        {
            if( Messages.isSchedulerActive() )
            {
                passwordTable.addRow( new String[]
                { "{lbl_Password_setnew}", HTML_PASSWORD_SETNEW } );
                passwordTable.addRow( new String[]
                { "{lbl_Password_confirm}", HTML_PASSWORD_CONFIRM } );
            }
            else
            {
                passwordTable.addRow( new String[]
                { "{lbl_Password_Enter_Password}", HTML_PASSWORD_LOGIN } );
            }
        }

        // The compact error panel goes into "1" only when there are messages, so the template slot
        // stays unset otherwise.
        if( error.getErrorCount() > 0 )
        {
            props.put( "1", error.toHtmlCompactPanel() );
        }

        props.put( "2", passwordTable.toHtml() );

        o.write( renderTemplate( TEMPLATE_PASSWORD, props ) );
        o.flush();

    }

    /**
     * write main page to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writeMainPage( OutputStream o, Properties p ) throws IOException
    {
        // Button handling happens first, so the rendered table already shows the result of a
        // reload, toggle, delete, activate or execute-now.
        Properties prop = new Properties();
        // The reload keeps the run state: when the scheduler was started before
        // Messages.getScheduler(), it is started again, and a ScheduleException from that start is
        // ignored.
        if( p.containsKey( PROPKKEY_BTN_RELOAD_CONFIG ) )
        {
            boolean wasStarted = Scheduler.getInstance().isStarted();
            Messages.getScheduler();

            if( wasStarted )
            {
                try
                {
                    Scheduler.getInstance().start();
                }
                catch( ScheduleException e )
                {
                }

            }
        }

        // if the status button was hit
        if( p.containsKey( PROPKKEY_BTN_MAIN_STATUS ) )
        {
            // Toggles the scheduler; a ScheduleException when starting is ignored, and the page
            // then simply shows it as inactive.
            if( !Scheduler.getInstance().isStarted() )
            {
                try
                {
                    Scheduler.getInstance().start();
                }
                catch( ScheduleException e )
                {
                }
            }
            else
            {
                Scheduler.getInstance().stop();
                // Waits for the stop to take effect, at most 100 polls of 100 ms, about 10
                // seconds, so the status shown below is current.
                for( int i = 0; i < 100; i++ )
                {
                    if( !Scheduler.getInstance().isStarted() )
                    {
                        break;
                    }
                    try
                    {
                        Thread.sleep( 100 );
                    }
                    catch( InterruptedException interruptedException )
                    {
                    }
                }
            }
            // The run state is saved after either direction of the toggle.
            Scheduler.getInstance().saveXML();
        }

        // The task buttons only act together with a task name; delete, activate and execute-now
        // are mutually exclusive in this order.
        if( p.containsKey( PROPKKEY_TASKNAME ) )
        {
            if( p.containsKey( PROPKKEY_BTN_TASK_DELETE ) )
            {
                try
                {
                    Scheduler.getInstance().removeTask( p.getProperty( PROPKKEY_TASKNAME ) );
                    Scheduler.getInstance().saveXML();
                }
                catch( ScheduleException e1 )
                {
                    BaseUtils.printStackTrace( e1 );
                }
            } 
            else if( p.containsKey( PROPKKEY_BTN_TASK_ACTIVATE ) )
            {
                // Activate flips the enabled flag and saves it, so the same button both enables
                // and disables a task.
                ScheduleTask t = Scheduler.getInstance().getTask( p.getProperty( PROPKKEY_TASKNAME ) );
                t.setEnabled( !t.isEnabled() );
                Scheduler.getInstance().saveXML();
            } 
            else if( p.containsKey( PROPKKEY_BTN_TASK_EXECUTE_NOW ) )
            {
                ScheduleTask t = Scheduler.getInstance().getTask( p.getProperty( PROPKKEY_TASKNAME ) );
                if( Messages.isDebug() )
                {
                    Messages.debug( "Execution of task " + t.getName() + " forced by user" );
                }
                // Execute-now only marks the task; the actual run is left to the scheduler and is
                // not awaited here.
                t.markForExecution();
            }
        }

        // The config and set-password buttons leave this page before the session suffix is
        // appended, because the target writers append or handle it themselves.
        if( p.containsKey( PROPKKEY_BTN_MAIN_CONFIG ) )
        {
            writeConfigPage( o, p );
            return;
        } 
        
        if( p.containsKey( PROPKKEY_BTN_MAIN_SET_PASSWORD ) )
        {
            // The suffix is cut so that writePasswordPage, which appends the session id itself
            // when one is present, does not repeat it.
            String adress = p.getProperty( PROPKKEY_ADRESS );
            int index = adress.indexOf( "&" + PROPKKEY_SESSIONID );
            if( index > 0 )
            {
                p.put( PROPKKEY_ADRESS, adress.substring( 0, index ) );
            }
            writePasswordPage( o, p );
            return;
        }

        String sessionid = p.getProperty( PROPKKEY_SESSIONID );        
        // From here on, "0" holds the base address plus the session id, and every row link and
        // form built below uses it.
        p.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) + '&' + PROPKKEY_SESSIONID + "=" + sessionid );
        prop.put( "0", p.getProperty( PROPKKEY_ADRESS ) );

        //Display current status and scheduler button         
        if( Scheduler.getInstance().isStarted() )
        {
            prop.put( TEXTKEY_MAIN_STATUS, Messages.getMsg( "Main_status_active" ) );
            prop.put( "Main_status_img", "ball_g" );
            prop.put( TEXTKEY_MAIN_SETSTATUS, Messages.getMsg( "Main_setstatus_deactivate" ) );
            prop.put( "3", "false" );
        }
        else
        {
            prop.put( TEXTKEY_MAIN_STATUS, Messages.getMsg( "Main_status_inactive" ) );
            prop.put( "Main_status_img", "ball_r" );
            prop.put( TEXTKEY_MAIN_SETSTATUS, Messages.getMsg( "Main_setstatus_activate" ) );
        }
        // Placeholder "3" always ends up with the current date and time.
        prop.put( "3", dateTimeFormat.format( new java.util.Date() ) );

        // Without the plus licence an error panel is shown and the status toggle button is
        // disabled through its "_disabled" placeholder.
        if( !ConfigurationState.isPlusLicensed() )
        {
            setErrorMessage( prop, "", Messages.getMsg( "plusLicenseRequired" ) );
            prop.put( "btn_togglestatus_disabled", "disabled" );
        }

        ScheduleTask tl[] = Scheduler.getInstance().list();

        // Rows are rebuilt from scratch on every render because taskTable is shared and static.
        taskTable.clear();
        for( int i = 0; i < tl.length; i++ )
        {
            ScheduleTask task = tl[i];
            // Per-task placeholder set: the address, the zero-based number i and the task name
            // fill the link and form fragments of this row.
            Properties p2 = new Properties();
            p2.put( "0", prop.getProperty( "0" ) );
            p2.put( TEXTKEY_MAIN_TASK_NUMBER, "" + i );

            p2.put( PROPKKEY_TASKNAME, task.getName() );

            String nextExec = "";
            // A next run is shown only when both the task and the scheduler are active; a null
            // next time means the schedule has no further run and shows the expired label.
            if( task.isEnabled() && Scheduler.getInstance().isStarted() )
            {
                if (task.getExecutionTime().getNextExecutionTime() == null) 
                	nextExec = "{lbl_Main_task_has_expired}";
                else
                	nextExec = Messages.escapeHtml( dateTimeFormat.format( task.getExecutionTime().getNextExecutionTime() ) );
            }

            p2.put( TEXTKEY_MAIN_TASK_TOGGLE_ACTIVE, task.isEnabled()
                ? Messages.getMsg( "Main_setstatus_deactivate" )
                : Messages.getMsg( "Main_setstatus_activate" ) );
            
            String taskStatus = "";
            String hashCode = String.valueOf( task.getName().hashCode() );
            // The div id is the name's hashCode, matching the ids sent by writeTaskStatuses, so
            // the status text can be refreshed without reloading the page.
            taskStatus = "<div id=\"" + hashCode + "\">" + getStatusText( task );
            taskStatus += "</div>";
            // Each fragment gets its own new StringBuilder because replacePlaceholders works on
            // the builder it is given.
            StringBuilder activateButton = EncodingUtils.replacePlaceholders( new StringBuilder(TASK_ACTIVATE_FORM), p2, templateEngine );
            StringBuilder deleteForm = EncodingUtils.replacePlaceholders( new StringBuilder(TASK_DELETE_FORM), p2, templateEngine );
            StringBuilder linkTpl = EncodingUtils.replacePlaceholders( new StringBuilder(TASK_EDIT_LINK), p2, templateEngine );
            StringBuilder executeButton = EncodingUtils.replacePlaceholders( new StringBuilder(TASK_EXECUTE_NOW), p2, templateEngine );

            String warnings = "";
            ArrayList<String> errorList = new ArrayList<String>();
            // Warnings collect the error messages of every invalid report and action, then add
            // labels when the task has no report or no action at all.
            for( int j = 0; j < task.getReportCount(); j++ )
            {
                if( !task.getReport( j ).isValid() )
                {
                    String[] messages = task.getReport( j ).getErrorMessages();
                    for( int k = 0; k < messages.length; k++ )
                        errorList.add( messages[k] );
                }
            }
            for( int j = 0; j < task.getActionCount(); j++ )
            {
                if( !task.getAction( j ).isValid() )
                {
                    String[] messages = task.getAction( j ).getErrorMessages();
                    for( int k = 0; k < messages.length; k++ )
                        errorList.add( messages[k] );
                }
            }

            // A task with neither reports nor actions gets two entries, so its tooltip reads
            // "{lbl_Main_noReportDefined}  ,  {lbl_Main_noActionDefined}".
            if( task.getReportCount() == 0 )
            {
                errorList.add( "{lbl_Main_noReportDefined}" );
            }

            if( task.getActionCount() == 0 )
            {
                errorList.add( "{lbl_Main_noActionDefined}" );
            }

            if( errorList.size() > 0 )
            {
                // The icon fragment is filled from prop, the page properties, because it needs
                // only the address; the messages are escaped so they cannot end the title
                // attribute early.
                warnings = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_WARNING_ICON), prop, templateEngine).toString();
                for( int j = 0; j < errorList.size(); j++ )
                {
                    if( j > 0 )
                    {
                        warnings += "  ,  ";
                    }
                    warnings += Messages.escapeHtml( errorList.get( j ) );
                }
                warnings += "\">";
            }

            // Last-run column: no errors shows the "unknown" message, one error shows its escaped
            // text, and two or more become an error icon with all of them in the tooltip.
            String[] errors = task.getExecutionErrors();
            String lastExecution = Messages.getMsg( "Main_unknown" );
            if( errors.length > 1 )
            {
                lastExecution = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_ERROR_ICON), prop, templateEngine).toString();
                for( int j = 0; j < errors.length; j++ )
                {
                    if( j > 0 )
                    {
                        lastExecution += "  ,  ";
                    }
                    lastExecution += Messages.escapeHtml( errors[j] );
                }
                lastExecution += "\">";
            }
            else if( errors.length > 0 )
            {
                lastExecution = Messages.escapeHtml( errors[0] );
            }
            // The visible number is i + 1, while the Task_number placeholder used in the fragments
            // is zero-based.
            String[] sa = { "" + (i + 1), linkTpl.toString(), taskStatus, warnings, nextExec, lastExecution, activateButton.toString(),
                deleteForm.toString(), executeButton.toString() };
            taskTable.addRow( sa );
        }
        // The sortable class and id are set on every render; toSortableHtml then produces the
        // markup used in placeholder "2".
        taskTable.setAttribute("class", "sortable" );
        taskTable.setAttribute( "id", "unique_id" );
        prop.put( "2", taskTable.toSortableHtml() );

        o.write( renderTemplate( TEMPLATE_MAIN, prop ) );
        o.flush();
    }

    /**
     * write task page to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writeTaskPage( OutputStream o, Properties p ) throws IOException
    {
        // Saves the task form when one of the save, ok, add or delete buttons was pressed, may
        // delegate to the main, report or action page, and otherwise redraws the form; errorProps
        // holds the submitted values to redisplay when validation fails.
        ErrorReport error = new ErrorReport();

        // add session id in queue 
        String sessionid = p.getProperty( PROPKKEY_SESSIONID );
        // Appends the session id for this page's links; before delegating, the suffix is cut again
        // because the target writers append it themselves.
        p.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) + '&' + PROPKKEY_SESSIONID + "=" + sessionid );
        Properties props = new Properties();
        props.put( "0", p.getProperty( PROPKKEY_ADRESS ) );
        // errorProps is merged into the page only when there are errors, so on success the saved
        // task values are shown instead of the raw input.
        Properties errorProps = new Properties();

        // The task name from the form is both the lookup key and the name for a new task.
        String taskname = p.getProperty( PROPKKEY_TASKNAME );

        // check if save or back
        if( p.containsKey( PROPKKEY_BTN_TASK_SAVE ) || findKeyWithPrefix( PROPKKEY_BTN_TASK_DELETE_ACTION, p ) != null
            || findKeyWithPrefix( PROPKKEY_BTN_TASK_DELETE_REPORT, p ) != null || p.containsKey( PROPKKEY_BTN_TASK_ADD_ACTION )
            || p.containsKey( PROPKKEY_BTN_TASK_ADD_REPORT ) || p.containsKey( PROPKKEY_BTN_TASK_OK ) )
        {
            // An empty task name stops all saving; only the name error is shown.
            if( taskname == null || taskname.length() == 0 )
            {
                error.addMessage( configError, Messages.getMsg( "ERR_Task_setTaskName" ) );
            }
            else
            {
                ScheduleTask t = Scheduler.getInstance().getTask( taskname );
                if( t == null )
                {
                    try
                    {
                        // An unknown name creates the task with today as start date and prefills
                        // the start field; if creation fails, t stays null and nothing below is
                        // saved.
                        t = Scheduler.getInstance().addTask( taskname );
                        t.getExecutionTime().setStartDate( new java.util.Date() );
                        errorProps.put( PROPKKEY_TASK_START, dateFormat.format( t.getExecutionTime().getStartDate() ) );
                    }
                    catch( Exception e )
                    {
                        error.addMessage( unknownTypeError, e.getLocalizedMessage() );
                    }
                }
                if( t != null )
                {
                // A missing start field reads as "", which the following branch reports as the
                // missing-start error.
                String sStart = p.getProperty( PROPKKEY_TASK_START, "" );
                java.util.Date start;
                // The flag is set from the presence of the checkbox key, because an unchecked HTML
                // checkbox is not submitted.
                t.setDeleteIfExpired( p.containsKey( PROPKKEY_BTN_TASK_DEL_IF_EXPIRED ) );
                
                // A missing or non-numeric interval makes Integer.parseInt below throw, which ends
                // the request in writeResponse's error page.
                String interval = p.getProperty( PROPKKEY_TASK_TIMEINTERVALL );
                try
                {
                    // Messages.parseDate reports a bad format with an ArithmeticException, which
                    // is caught below; in both failure cases the current date is used so that the
                    // schedule can still be built.
                    if( sStart.length() > 0 )
                    {
                        start = Messages.parseDate( sStart );
                    }
                    else
                    {
                        // The empty value is put back and the field is flagged, so the redrawn
                        // form shows the empty field with the error marker.
                        errorProps.put( PROPKKEY_TASK_START, sStart );
                        error.addMessage( configError, Messages.getMsg( "scheduletask.err.no_start_date_set" ) );
                        errorProps.put( PROPKKEY_TASK_START + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                        start = new java.util.Date();
                    }
                }
                catch( ArithmeticException ex )
                {
                    errorProps.put( PROPKKEY_TASK_START, sStart );
                    error.addMessage( formatError, Messages.getMsg( "ERR_Task_date", new Object[]
                    { sStart } ) );
                    errorProps.put( PROPKKEY_TASK_START + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                    start = new java.util.Date();
                }

                // An empty end date means no end: end stays null and se.setEndDate(null) below
                // clears any stored end.
                String sEnd = p.getProperty( PROPKKEY_TASK_END, "" );
                java.util.Date end;
                try
                {
                    if( sEnd.length() > 0 )
                    {
                        end = Messages.parseDate( sEnd );
                    }
                    else
                    {
                        end = null;
                    }
                }
                catch( ArithmeticException ex )
                {
                    errorProps.put( PROPKKEY_TASK_END, sEnd );
                    error.addMessage( formatError, Messages.getMsg( "ERR_Task_date", new Object[]
                    { sEnd } ) );
                    errorProps.put( PROPKKEY_TASK_END + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                    end = null;
                }

                // create the execution time
                ScheduleExecution se = (ScheduleExecution)t.getExecutionTime();
                // Interval 1 builds a daily, 2 a weekly, 3 a monthly and 4 a one-day execution;
                // any other value keeps the task's current execution object, which is still
                // updated below.
                switch( Integer.parseInt( interval ) )
                {
                    case 1 :
                        try
                        {
                            // The two trailing zeros are the hour and minute handed to the
                            // factory; the real time of day is set afterwards through setStartTime
                            // or setHourRange.
                            se = ScheduleExecutionFactory.createDailyExecution( start, Integer.parseInt( p
                                .getProperty( PROPKKEY_TASK_TIME_STEPSIZE_DAY ) ), 0, 0 );
                        }
                        catch( NumberFormatException e )
                        {
                            error.addMessage( configError, Messages.getMsg( "ERR_Task_dayStepping" ) );
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected1", "selected" );
                            errorProps.put( PROPKKEY_TASK_TIME_STEPSIZE_DAY, p.getProperty(PROPKKEY_TASK_TIME_STEPSIZE_DAY 
                                ) );

                            errorProps.put( PROPKKEY_TASK_TIME_STEPSIZE_DAY + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                        }
                        catch( ScheduleException e )
                        {
                            error.addMessages( configError, e.getErrorMessages() );
                        }
                        // This check counts every error so far, including a bad start date, so any
                        // earlier problem also reselects the daily option and keeps the entered
                        // step.
                        if( error.getErrorCount() > 0 )
                        {
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected1", "selected" );
                            errorProps.put( PROPKKEY_TASK_TIME_STEPSIZE_DAY, p.getProperty( PROPKKEY_TASK_TIME_STEPSIZE_DAY ) );
                        }
                        break;
                    case 2 :
                        // Collects checked day boxes task_time_list_day0 to task_time_list_day7;
                        // with none checked, the error is recorded and the weekly execution is not
                        // created.
                        int dayInt[] = getCheckedIndexes( p, PROPKKEY_TASK_TIME_LIST_DAY, 7 );
                        if( dayInt.length == 0 )
                        {
                            error.addMessage( configError, Messages.getMsg( "ERR_Task_dayList" ) );
                            errorProps.putAll( checkedPropertiesRange( dayInt, PROPKKEY_TASK_TIME_LIST_DAY, 7 ) );
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected2", "selected" );
                            errorProps.put( PROPKKEY_TASK_TIME_LIST_DAY + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                        }
                        // Defaults to 1 so that the value is defined even when parsing fails; only
                        // a successful parse with at least one day creates the weekly execution.
                        int wsz = 1;
                        try
                        {
                            // A non-numeric week step raises NumberFormatException; other
                            // exceptions in this block are dropped without a message.
                            wsz = Integer.parseInt( p.getProperty( PROPKKEY_TASK_TIME_STEPSIZE_WEEK ) );
                            if( dayInt.length != 0 )
                            {
                                se = ScheduleExecutionFactory.createWeeklyExecution( start, wsz, dayInt, 0, 0 );
                            }
                        }
                        catch( NumberFormatException e )
                        {
                            error.addMessage( configError, Messages.getMsg( "ERR_Task_weekStepping" ) );
                            errorProps.put( PROPKKEY_TASK_TIME_STEPSIZE_WEEK, p.getProperty( PROPKKEY_TASK_TIME_STEPSIZE_WEEK ) );
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected2", "selected" );
                            errorProps.put( PROPKKEY_TASK_TIME_STEPSIZE_WEEK + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                        }
                        catch( ScheduleException e )
                        {
                            error.addMessages( configError, e.getErrorMessages() );
                        }
                        catch( Exception e )
                        {
                        }
                        
                        if( error.getErrorCount() > 0 )
                        {
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected2", "selected" );
                            errorProps.put( PROPKKEY_TASK_TIME_STEPSIZE_WEEK, p.getProperty( PROPKKEY_TASK_TIME_STEPSIZE_WEEK ) );
                            errorProps.putAll( checkedProperties( dayInt, PROPKKEY_TASK_TIME_LIST_DAY ) );
                        }
                        break;
                    case 3 :
                        // Left null so that checkedPropertiesRange, which accepts null, can still
                        // redraw the month boxes if parsing fails before they are read.
                        int m[] = null;
                        int d[] = null;
                        try
                        {
                            // The monthly day list is free text, for example "1,15,31", parsed by
                            // parseDayList; a non-digit such as "1a" throws NumberFormatException.
                            d = parseDayList( p.getProperty( PROPKKEY_TASK_TIME_LIST_DAY ) );
                            // Month boxes task_time_list_month0 to task_time_list_month12 are
                            // collected.
                            m = getCheckedIndexes( p, PROPKKEY_TASK_TIME_LIST_MONTH, 12 );
                            se = ScheduleExecutionFactory.createMonthlyExecution( start, m, d, 0, 0 );
                        }
                        catch( ScheduleException e )
                        {
                            error.addMessages( configError, e.getErrorMessages() );
                        }
                        catch( Exception e )
                        {
                            // Any failure redraws the monthly option with the checked months and
                            // the typed day list; a NumberFormatException marks the day-list
                            // field, other exceptions show their own message.
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL, String.valueOf( 3 ) );
                            errorProps.putAll( checkedPropertiesRange( m, PROPKKEY_TASK_TIME_LIST_MONTH, 12 ) );
                            errorProps.put( PROPKKEY_TASK_TIME_LIST_DAY, p.getProperty( PROPKKEY_TASK_TIME_LIST_DAY ) );
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected3", "selected" );

                            if( e instanceof java.lang.NumberFormatException )
                            {
                                error.addMessage( configError, Messages.getMsg( "ERR_Task_dayList" ) );
                                errorProps.put( PROPKKEY_TASK_TIME_LIST_DAY + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                            }
                            else
                            {
                                error.addMessage( configError, e.getLocalizedMessage() );
                            }
                        }
                        // Repeats the redraw values so errors from the ScheduleException branch or
                        // earlier steps also keep the monthly input.
                        if( error.getErrorCount() > 0 )
                        {
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL, String.valueOf( 3 ) );
                            errorProps.putAll( checkedPropertiesRange( m, PROPKKEY_TASK_TIME_LIST_MONTH, 12 ) );
                            errorProps.put( PROPKKEY_TASK_TIME_LIST_DAY, p.getProperty( PROPKKEY_TASK_TIME_LIST_DAY ) );
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected3", "selected" );
                        }
                        break;
                    case 4 :
                        try
                        {
                            // A one-day execution only needs the start date; its time is set like
                            // the others afterwards.
                            se = ScheduleExecutionFactory.createOneDayExecution( start, 0, 0 );
                        }
                        catch( ScheduleException e )
                        {
                            error.addMessages( configError, e.getErrorMessages() );
                        }
                        if( error.getErrorCount() > 0 )
                        {
                            errorProps.put( PROPKKEY_TASK_TIMEINTERVALL + "_selected4", "selected" );
                        }
                        break;
                    default :
                        break;
                }

                // save whole settings
                try
                {
                    // The start date is set only when one was entered, and an exception here is
                    // ignored, so the factory's own start stays in place.
                    if( sStart.length() > 0 )
                    {
                        se.setStartDate( start );
                    }
                }
                catch( Exception e )
                {
                }

                try
                {
                    if( sEnd.length() > 0 )
                    {
                        se.setEndDate( end );
                    }
                    else
                    {
                        // An empty end field explicitly clears the end date, so removing the date
                        // in the form removes the limit.
                        se.setEndDate( null );
                    }
                }
                catch( Exception e )
                {
                    errorProps.put( PROPKKEY_TASK_END, sEnd );
                    error.addMessage( formatError, Messages.getMsg( "ERR_Task_date", new Object[]
                    { sEnd } ) );
                    errorProps.put( PROPKKEY_TASK_END + PROPKKEY_ERROR_SUFFIX, TEXTKEY_ERROR );
                }

                // Hour step defaults to 1 and stays 1 if the step field is not a number; the error
                // is then reported but the range check still runs.
                int sh = 1;
                // Hour and minute are read without a guard; a missing or non-numeric value throws
                // here and ends in writeResponse's error page.
                int st = Integer.parseInt( p.getProperty( PROPKKEY_TASK_TIME_CONCRETE_HOUR_H ) );
                int sm = Integer.parseInt( p.getProperty( PROPKKEY_TASK_TIME_CONCRETE_HOUR_M ) );
                // Without the hour-definition checkbox, which an unchecked form does not send, the
                // default "off" selects one concrete time of day.
                if( "off".equalsIgnoreCase( p.getProperty(PROPKKEY_TASK_TIME_HOUR_DEFINITION ,"off" ) ) )
                {
                    try
                    {
                        // create an execution for a concrete hour
                        se.setStartTime( st, sm );
                    }
                    catch( ScheduleException e )
                    {
                        error.addMessages( configError, e.getErrorMessages() );
                    }

                }
                else
                {
                    // Range mode: with start hour 8, end hour 18 and step 2, setHourRange(2, 8,
                    // 18, minute) is called; the end hour defaults to 23 when empty.
                    if( st != -1 && sm != -1 )
                    {
                        try
                        {
                            // create an execution for a hour range
                            sh = Integer.parseInt( p.getProperty( PROPKKEY_TASK_TIME_STEPSIZE_HOUR ) );
                        }
                        catch( NumberFormatException e )
                        {
                            error.addMessage( configError, Messages.getMsg( "ERR_Task_conreteHour" ) );
                        }
                        String tmpStr = p.getProperty( PROPKKEY_TASK_TIME_HOUR_END );
                        if( tmpStr == null || tmpStr.length() == 0 )
                        {
                            tmpStr = "23";
                        }
                        // A non-numeric end hour throws here, as the hour fields above do.
                        int et = Integer.parseInt( tmpStr );

                        // the start hour must be lower than the end hour
                        if( sh != -1 && st != -1 && et != -1 )
                        {
                            // Start hour must be strictly below end hour: 18 to 8 or 8 to 8 both
                            // give the StartHourGTEndHour error and no range is set.
                            if( st < et )
                            {
                                try
                                {
                                    se.setHourRange( sh, st, et, sm );
                                }
                                catch( ScheduleException e )
                                {
                                    error.addMessages( configError, e.getErrorMessages() );
                                }
                            }
                            else
                            {
                                error.addMessage( configError, Messages.getMsg( "ERR_Task_StartHourGTEndHour" ) );
                            }
                        }
                    }
                }
                // save the settings if it's correct
                if( error.getErrorCount() == 0 )
                {
                    // The new execution replaces the task's schedule only when no error at all was
                    // recorded, so a single bad field leaves the stored schedule unchanged.
                    t.setExecutionTime( se );
                }

                // Deletions run even when validation failed; the pressed button is found by
                // prefix, and its suffix is the index the action table rendered for that row.
                String hbd = findKeyWithPrefix( PROPKKEY_BTN_TASK_DELETE_ACTION, p );
                if( hbd != null )
                {
                    // For "btn_delaction2" the suffix "2" is parsed and action index 2 is removed.
                    t.removeAction( Integer.parseInt( hbd.substring( PROPKKEY_BTN_TASK_DELETE_ACTION.length(),
                        hbd.length() ) ) );
                }

                hbd = findKeyWithPrefix( PROPKKEY_BTN_TASK_DELETE_REPORT, p );
                if( hbd != null )
                {
                    // For "btn_delreportSales" the suffix "Sales" is the report's schedule name.
                    t.removeReport( hbd.substring( PROPKKEY_BTN_TASK_DELETE_REPORT.length(), hbd.length() ) );
                }

                // Saved on every pass through this block, so deletions and the flags above persist
                // even if the schedule itself was rejected.
                Scheduler.getInstance().saveXML();
                Messages.resetTask( t );
                }
            }
            // OK behaves like save followed by back, but only when nothing failed; otherwise the
            // form stays open with the errors.
            if( p.containsKey( PROPKKEY_BTN_TASK_OK ) && error.getErrorCount() == 0 )
            {
                p.put( PROPKKEY_BTN_TASK_BACK, "back" );
            }
        }
        // Back, add report and add action all cut the "&sessionid" suffix, which the target writer
        // appends again, and pass the same request, so the task name reaches the next page.
        if( p.containsKey( PROPKKEY_BTN_TASK_BACK ) )
        {
            String adress = p.getProperty( PROPKKEY_ADRESS );
            int index = adress.indexOf( "&" + PROPKKEY_SESSIONID );
            if( index > 0 )
            {
                p.put( PROPKKEY_ADRESS, adress.substring( 0, index ) );
            }
            writeMainPage( o, p );
            return;
        }
        else if( p.containsKey( PROPKKEY_BTN_TASK_ADD_REPORT ) )
        {
            String adress = p.getProperty( PROPKKEY_ADRESS );
            int index = adress.indexOf( "&" + PROPKKEY_SESSIONID );
            if( index > 0 )
            {
                p.put( PROPKKEY_ADRESS, adress.substring( 0, index ) );
            }
            writeReportPage( o, p );
            return;
        }
        else if( p.containsKey( PROPKKEY_BTN_TASK_ADD_ACTION ) )
        {
            String adress = p.getProperty( PROPKKEY_ADRESS );
            int index = adress.indexOf( "&" + PROPKKEY_SESSIONID );
            if( index > 0 )
            {
                p.put( PROPKKEY_ADRESS, adress.substring( 0, index ) );
            }
            writeActionPage( o, p );
            return;
        }

        // write page
        java.util.Date currentDate = new java.util.Date( System.currentTimeMillis() );
        // Defaults for a new task: start today, all steps 1, and the concrete date and time one
        // hour ahead; an existing task overwrites them below.
        props.put( "task_start", dateFormat.format( currentDate ) );
        props.put( "task_time_stepping_day", "1" );
        props.put( "task_time_stepping_week", "1" );
        props.put( "task_time_stepping_hour", "1" );
        props.put( "task_time_stepping_month", "1" );
        // 1000 * 60 * 60 = 3,600,000 ms, one hour; at 14:30 the hour select preselects 15 and the
        // minute select 30.
        currentDate.setTime( currentDate.getTime() + 1000 * 60 * 60 );
        props.put( "task_time_concrete_date", dateFormat.format( currentDate ) );

        // HtmlSelectBuilder builds each select with its own name, the range of allowed numbers and
        // the value to preselect.
        props.put( "task_time_concrete_hour_h", HtmlSelectBuilder.buildNumberSelect(0, 23, "task_time_concrete_hour_h", 
            currentDate.getHours(), 3 ) );

        props.put( "task_time_concrete_hour_m", HtmlSelectBuilder.buildNumberSelect( 0, 59, "task_time_concrete_hour_m", 
            currentDate.getMinutes(), 3 ) );

        props.put( "task_time_frequency_end", HtmlSelectBuilder.buildNumberSelect( 0, 23, "task_time_frequency_end", 
            23, 3 ) );

        props.put( "task_time_stepping_hour", HtmlSelectBuilder.buildNumberSelect( 1, 12, "task_time_stepping_hour", 
            1, 3 ) );
        // Both add buttons stay disabled until the task exists, because reports and actions are
        // attached to a saved task.
        props.put( PROPKKEY_BTN_TASK_ADD_REPORT + "_disabled", "disabled" );
        props.put( PROPKKEY_BTN_TASK_ADD_ACTION + "_disabled", "disabled" );

        // For an existing task the form is filled from its execution, and the report and action
        // tables and the task's own error messages are added.
        if( taskname != null && taskname.length() > 0 )
        {
            ScheduleTask t = Scheduler.getInstance().getTask( taskname );
            int s;
            ScheduleExecution se;
            if( t != null )
            {
                props.put( PROPKKEY_BTN_TASK_ADD_REPORT + "_disabled", "" );
                props.put( PROPKKEY_BTN_TASK_ADD_ACTION + "_disabled", "" );
                props.put( PROPKKEY_TASKNAME, taskname );
                props.put( PROPKKEY_TASKNAME_DISABLED, "disabled" );
                props.put("5", HTML_TASKNAME_HIDDEN_FIELD);
                
                // Messages.getExecutionValue and getExecutionValues read single values and value
                // lists out of the execution; their results fill the stepping fields and the
                // checkboxes named below.
                se = (ScheduleExecution)t.getExecutionTime();

                // day stepping
                s = Messages.getExecutionValue( se, 2 );
                // A missing value comes back as -1 and is shown as step 1.
                if( s == -1 )
                {
                    s = 1;
                }
                props.put( PROPKKEY_TASK_TIME_STEPSIZE_DAY, String.valueOf( s ) );

                if( Messages.getExecutionValues( se, 4 ) != null )
                {
                    props.putAll( checkedProperties( Messages
                        .getExecutionValues( se, 4 ), PROPKKEY_TASK_TIME_LIST_MONTH ) );
                }

                // Day values feed both the weekly checkboxes and the monthly text field, which
                // shows them joined, for example "1,15,31".
                props.putAll( checkedProperties( Messages.getExecutionValues( se, 2 ),
                    PROPKKEY_TASK_TIME_LIST_DAY ) );
                props.put( PROPKKEY_TASK_TIME_LIST_DAY, joinIntList( Messages.getExecutionValues( se,
                    2 ) ) );

                // week stepping
                s = Messages.getExecutionValue( se, 3 );
                if( s == -1 )
                {
                    s = 1;
                }
                props.put( PROPKKEY_TASK_TIME_STEPSIZE_WEEK, String.valueOf( s ) );

                // Stored dates override today's defaults only when present; an empty end field is
                // shown for a task without an end.
                if( t.getExecutionTime().getStartDate() != null )
                    props.put( PROPKKEY_TASK_START, dateFormat.format( t.getExecutionTime().getStartDate() ));
                if( t.getExecutionTime().getEndDate() != null )
                    props.put( PROPKKEY_TASK_END, dateFormat.format( t.getExecutionTime().getEndDate() ));
                // The placeholder is set only when true, so the checkbox is unchecked otherwise.
                if (t.isDeleteIfExpired()) 
                    props.put( PROPKKEY_TASK_DEL_IF_EXPIRED, "checked");

                // hour range settings
                int[] hours = Messages.getExecutionValues( se, 1 );
                int[] mins = Messages.getExecutionValues( se, 0 );
                // Stored hours switch the form to concrete-time mode with the first hour and
                // minute preselected; a stored hour range then switches it to range mode.
                if( hours != null && hours.length > 0 )
                {
                    props.put( "task_time_hour_definition_checked", "" );
                    props.put( "task_time_concrete_hour_h", HtmlSelectBuilder.buildNumberSelect( 0, 23,
                        "task_time_concrete_hour_h", hours[0], 3 ) );
                    
                    if( mins != null && mins.length > 0 )
                    {
                        props.put( "task_time_concrete_hour_m", HtmlSelectBuilder.buildNumberSelect( 0, 59,
                            "task_time_concrete_hour_m", mins[0], 3 ) );
                    }
                    
                    // getHourRange returns null for a single concrete time; otherwise index 0
                    // holds the step, index 1 the start hour and index 2 the end hour, as used
                    // below.
                    int ihr[] = se.getHourRange();
                    if( ihr != null )
                    {
                        props.put( "task_time_hour_definition_checked", "checked" );
                        int shs = ihr[0];
                        int hes = ihr[1];
                        int sts = ihr[2];

                        props.put( "task_time_concrete_hour_h", HtmlSelectBuilder.buildNumberSelect( 0, 23,
                            "task_time_concrete_hour_h", hes, 3 ) );

                        props.put( "task_time_frequency_end", HtmlSelectBuilder.buildNumberSelect( 0, 23,
                            "task_time_frequency_end", sts, 3 ) );
                        
                        props.put( "task_time_stepping_hour", HtmlSelectBuilder.buildNumberSelect( 1, 12,
                            "task_time_stepping_hour", shs - 1, 3 ) );

                    }
                }

                // overwrite settings
                props.put( PROPKKEY_TASK_TIMEINTERVALL
                    + "_selected" + se.getIntervalType(), "selected" );
            }

            // Tables are filled only for an existing task; for a new name the page shows the empty
            // form.
            if( t != null )
            {
            // Reports
            Properties p2 = new Properties();
            p2.put( "0", props.getProperty( "0" ) );
            p2.put( PROPKKEY_TASKNAME, taskname );

            // Shared static table, cleared so that rows from a previous request or task are not
            // shown.
            reportTable.clear();
            if( t.getReportCount() > 0 )
            {
                // One placeholder set is reused for every report row; the name and report path are
                // overwritten on each pass before the fragments are filled.
                Properties p3 = new Properties();
                p3.put( "0", props.getProperty( "0" ) );
                p3.put( PROPKKEY_TASKNAME, props.getProperty( PROPKKEY_TASKNAME ) );

                for( int j = 0; j < t.getReportCount(); j++ )
                {
                    ScheduleReport sr = t.getReport( j );
                    // The schedule name fills both the link text and the delete button suffix that
                    // writeTaskPage later parses.
                    p3.put( PROPKKEY_REPORT_SCHEDULE_NAME, sr.getScheduleName() );
                    p3.put( PROPKKEY_REPORT_PROPERTY + "report", sr.getPropertyValue( "report" ) );
                    // The link passes the report's "report" property as report_property_report, so
                    // writeReportPage receives the report path with the link.
                    String deleteButton = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_DELETE_REPORT_BTN), p3, templateEngine).toString();
                    String link = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_LINK_REPORT), p3, templateEngine).toString();
                    String warnings = "";
                    if( !sr.isValid() )
                    {
                        warnings = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_WARNING_ICON), p3, templateEngine).toString();
                        String[] messages = sr.getErrorMessages();
                        for( int k = 0; k < messages.length; k++ )
                        {
                            if( k > 0 )
                            {
                                warnings += "  ,  ";
                            }
                            warnings += Messages.escapeHtml( messages[k] );
                        }
                        warnings += "\">";
                    }
                    // Numbering starts at 1; the report table is put into "3" only when the task
                    // has reports.
                    String[] sa = { String.valueOf( j + 1 ), link, warnings, deleteButton };
                    reportTable.addRow( sa );
                }
                props.put( "3", reportTable.toSortableHtml() );
            }

            // Actions
            Properties p4 = new Properties();
            // The action table mirrors the report table, but each row is keyed by the action's
            // index rather than by a name.
            p4.put( "0", props.getProperty( "0" ) );
            p4.put( PROPKKEY_TASKNAME, t.getName() );
            actionTable.clear();
            if( t.getActionCount() > 0 )
            {
                for( int j = 0; j < t.getActionCount(); j++ )
                {
                    ScheduleAction action = t.getAction( j );
                    p4.put( PROPKKEY_ACTION_SCHEDULE_NAME, Messages.getActionClassName( action ) );
                    p4.put( PROPKKEY_ACTION_CUSTOM_NAME, Messages.getActionName( action ) );
                    // The index j becomes the delete button's suffix, so the order of getAction(j)
                    // must match removeAction's index when the form comes back.
                    p4.put( PROPKKEY_BTN_TASK_DELETE_ACTION, Integer.toString( j ) );
                    
                    String link = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_ACTION_LINK), p4, templateEngine).toString();
                    String deleteButton = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_ACTION_DELETE), p4, templateEngine).toString();
                    String warnings = "";
                    if( !action.isValid() )
                    {
                        warnings = EncodingUtils.replacePlaceholders(new StringBuilder(TASK_WARNING_ICON), p4, templateEngine).toString();
                        String[] messages = action.getErrorMessages();
                        for( int k = 0; k < messages.length; k++ )
                        {
                            if( k > 0 )
                            {
                                warnings += "  ,  ";
                            }
                            warnings += Messages.escapeHtml( messages[k] );
                        }
                        warnings += "\">";
                    }
                    String[] sa = { String.valueOf( j + 1 ), link, warnings, deleteButton };
                    actionTable.addRow( sa );
                }
                props.put( "4", actionTable.toSortableHtml() );
            }

            // Task-level errors join the form errors, so they also trigger the error panel and the
            // merge of errorProps below.
            String[] tmpErr = t.getErrorMessage();
            for( int i = 0; i < tmpErr.length; i++ )
            {
                error.addMessage(configError, tmpErr[i] );
            }
            }
        }

        // Error 
        if( error.getErrorCount() > 0 )
        {
            // Errors put the compact panel into "1" and merge errorProps over the defaults, so the
            // user's rejected input is shown again.
            props.put( "1", error.toHtmlCompactPanel() );
            // If both the defaults and errorProps select an interval option, the default one is
            // removed first so that only the option the user chose stays selected.
            String selected = findKeyWithPrefix( PROPKKEY_TASK_TIMEINTERVALL + "_selected", props );
            String curSelected = findKeyWithPrefix( PROPKKEY_TASK_TIMEINTERVALL + "_selected", errorProps );

            if( selected != null && curSelected != null ) 
            {
                props.remove( selected );
            }
            props.putAll( errorProps );
        }
        // The page is written only when no delegation happened above.
        o.write( renderTemplate( TEMPLATE_TASK, props ) );
        o.flush();
    }

    /**
     * write action config page to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writeActionPage( OutputStream o, Properties p ) throws IOException
    {
        // Edits or creates one action of the task named in the request; the action is identified
        // by its class name, held in action_schedule_name, or "new" for the custom-action form.
        String error = "";
        int errorCount = 0;
        // The task is looked up once and used by every branch; the page assumes it exists.
        ScheduleTask task2 = Scheduler.getInstance().getTask( p.getProperty( PROPKKEY_TASKNAME ) );

        // A changed type select overrides the current action name, so the page redraws for the
        // newly selected type.
        if( p.containsKey( PROPKKEY_ACTION_TYPE_CHANGED ) )
        {
            p.put( PROPKKEY_ACTION_SCHEDULE_NAME, p.getProperty( PROPKKEY_ACTION_TYPE_CHANGED ) );
        }

        Properties props = new Properties();
        String customClassName = p.getProperty( PROPKKEY_ACTION_CUSTOM_CLASS );
        String task = p.getProperty( PROPKKEY_ACTION_SCHEDULE_NAME );
        // Saving while the "new" entry is selected is handled like pressing the load-custom-action
        // button.
        boolean loadCustomAction = "new".equalsIgnoreCase( task ) && ( p.containsKey( PROPKKEY_BTN_ACTION_SAVE )
            || p.containsKey( PROPKKEY_BTN_ACTION_OK ) );

        // A custom action needs a name and a class name; with both, the definition is added to the
        // scheduler, an instance is added to the task, and the page switches to that class.
        if( p.containsKey( PROPKKEY_BTN_LOAD_CUSTOM_ACTION ) || loadCustomAction )
        {
            String customName = p.getProperty( PROPKKEY_ACTION_CUSTOM_NAME );
            String customPath = p.getProperty( PROPKKEY_ACTION_CUSTOM_PATH );
            props.put( PROPKKEY_ACTION_CUSTOM_NAME, customName );
            props.put( PROPKKEY_ACTION_CUSTOM_CLASS, customClassName );
            props.put( PROPKKEY_ACTION_CUSTOM_PATH, customPath );
            // The name is checked first, so with both fields empty only the name error is shown.
            if( customName == null || customName.length() < 1 )
            {
                error += Messages.getMsg( "ERR_Action_setName" );
                setErrorMessage( props, configError, Messages.getMsg( "ERR_Action_setName" ) );
                errorCount++;
            }
            else if( customClassName == null || customClassName.length() < 1 )
            {
                error += Messages.getMsg( "ERR_Action_setClassName" );
                setErrorMessage( props, configError, Messages.getMsg( "ERR_Action_setClassName" ) );
                errorCount++;
            }
            else
            {
                try
                {
                    // check if a custom action with this name already exists
                    if( Scheduler.getInstance().getCustomAction(customName ) == null )
                    {
                        // The definition is registered before the instance is created, so a class
                        // that cannot be loaded stays registered while the catch below shows the
                        // error.
                        Scheduler.getInstance().addCustomAction( customName, customClassName, customPath );
                        task2.addAction( Messages.createAction( customClassName ) );
                        Scheduler.getInstance().saveXML();
                        // Clearing props drops the echoed custom fields, and task now holds the
                        // class name, so the save step below finds the just-added action by class.
                        p.put( PROPKKEY_ACTION_SCHEDULE_NAME, customClassName );
                        p.remove( PROPKKEY_ACTION_TYPE_CHANGED );
                        props.clear();
                        task = customClassName;
                    }
                    else
                    {
                        // An existing custom action with this name blocks the add; errorCount
                        // stops the save below.
                        error += Messages.getMsg( "ERR_Action_Class_Exists" );
                        errorCount++;
                    }
                }
                catch( Exception e )
                {
                    // Load failures echo the class name and show the exception text, and are
                    // logged when error logging is on.
                    props.put( PROPKKEY_ACTION_CUSTOM_CLASS, customClassName );
                    setErrorMessage( props, unknownTypeError, e.getLocalizedMessage() );
                    if( Messages.isError() )
                    {
                        Messages.error( "Error while loading class " + e.getMessage() );
                    }
                }
            }
        }

        // refreshPage decides which select is drawn: true gives a one-entry select for the current
        // action, false gives the full list of action types.
        boolean refreshPage = true;
        // Saving needs no errors from the custom-action step; the action is looked up by class
        // name and created and added when the task does not have it yet.
        if( ( p.containsKey( PROPKKEY_BTN_ACTION_SAVE ) || p.containsKey( PROPKKEY_BTN_ACTION_OK ) ) && errorCount == 0 )
        {
            p.remove( PROPKKEY_ACTION_TYPE_CHANGED );
            ScheduleAction sa = null;
            try
            {
                // task holds the class name here, taken from the form or set by the custom-action
                // branch above.
                sa = task2.getAction( task );
                if( sa == null )
                {
                    sa = Messages.createAction( task );
                    task2.addAction( sa );
                }
            }
            catch( java.lang.NoClassDefFoundError e )
            {
                // Missing library classes surface as NoClassDefFoundError; the e-mail and print
                // actions get dedicated messages, and other classes only leave sa null.
                if( task.equals( "com.inet.report.schedule.EmailAction" ) )
                {
                    errorCount++;
                    setErrorMessage( props, unknownTypeError, Messages.getMsg( "ERR_Action_Email_Jar_Missing" ) );
                }
                if( task.equals( "com.inet.report.schedule.PrintAction" ) )
                {
                    errorCount++;
                    setErrorMessage( props, unknownTypeError, Messages.getMsg( "ERR_Action_Viewer_Missing" ) );
                }
            }
            catch( ScheduleException e )
            {
                // A ScheduleException also switches to the full type list so that another type can
                // be chosen.
                errorCount++;
                setErrorMessage( props, unknownTypeError, e.getMessage() );
                refreshPage = false;
            }

            if( sa != null )
            {
                try
                {
                    //set the values from all properties
                    Properties beanValues = Messages.getBeanProperties( sa );
                    // Submitted action fields are named action_property_<bean property>; the
                    // prefix is stripped so they match the bean property names.
                    Properties actionValues = extractPrefixed( p, PROPKKEY_ACTION_PROPERTY );
                    // Only properties the bean declares are set, so unknown submitted fields are
                    // ignored.
                    Object[] beanKeys = beanValues.keySet().toArray();
                    for( int i = 0; i < beanKeys.length; i++ )
                    {
                        String name = beanKeys[i].toString();
                        String value = actionValues.getProperty( name );
                        try
                        {
                            // Boolean properties missing from the form become "false", because an
                            // unchecked checkbox is not submitted; a checked box sends "true", as
                            // written by getPropertyInput.
                            if( Messages.getPropertyType2( sa, name ).equals( boolean.class ) )
                            {
                                // An empty value for a boolean also counts as false.
                                if( actionValues.containsKey( name ) && value != null && !value.equals( "" ) )
                                {
                                    value = actionValues.getProperty(name).toString();
                                }
                                else
                                {
                                    value = "false";
                                }
                            }
                        }
                        catch( ScheduleException e )
                        {
                            if( Messages.isError() )
                            {
                                Messages.error( "Error while detecting properties " + e.getMessage() );
                            }
                        }
                        try
                        {
                            // Each property is set separately, so one failing value is only logged
                            // and does not stop the others.
                            Messages.setPropertyValue( sa, name, value );

                        }
                        catch( Exception e )
                        {
                            if( Messages.isError() )
                            {
                                Messages.error( "Error while saving action properties: " + name + " = " + e.getMessage() );
                            }
                        }
                    }

                }
                catch( Exception e )
                {
                    if( Messages.isError() )
                    {
                        Messages.error( "Error while getting all action properties " + e.getMessage() );
                    }
                }
                // Saved even when some properties failed, so the valid values persist.
                Scheduler.getInstance().saveXML();

                // A valid ErrorAction redraws the page for the action class it wraps, taken from
                // getOriginalActionClassName, by calling this method again.
                if( task.equals( "com.inet.report.schedule.ErrorAction" ) && sa.isValid() )
                {
                    p.put( PROPKKEY_ACTION_SCHEDULE_NAME, ( ( ErrorAction )sa ).getOriginalActionClassName() );
                    writeActionPage( o, p );
                    return;
                }
            }
            // OK acts as save plus back, but only when nothing failed.
            if( p.containsKey( PROPKKEY_BTN_ACTION_OK ) && errorCount == 0 )
            {
                p.put( PROPKKEY_BTN_ACTION_BACK, "Cancel" );
            }
        }

        //Go back to task page
        if( p.containsKey( PROPKKEY_BTN_ACTION_BACK ) )
        {
            // The task page is reached by direct call with the request p after the session suffix
            // is cut; compProps does not take part in it.
            Properties compProps = new Properties();
            compProps.put( PROPKKEY_PAGE, PAGE_TASK );
            // The "&sessionid" suffix is cut because writeTaskPage appends it again.
            String adress = p.getProperty( PROPKKEY_ADRESS );
            int index = adress.indexOf( "&" + PROPKKEY_SESSIONID );
            if( index > 0 )
            {
                p.put( PROPKKEY_ADRESS, adress.substring( 0, index ) );
            }
            writeTaskPage( o, p );
            return;
        }

        // default page
        p.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) + '&' + PROPKKEY_SESSIONID + "="
            + p.getProperty( PROPKKEY_SESSIONID ) );
        // Without a chosen action the page starts on the first action type the task does not use
        // yet, or on "new" when every type is in use.
        if( !p.containsKey( PROPKKEY_ACTION_SCHEDULE_NAME ) )
        {
            // An unused type is shown with the full list, so the user can still switch to another
            // type.
            String unusedAction = findUnusedActionType( task2 );
            if( unusedAction == null )
            {
                p.put( PROPKKEY_ACTION_SCHEDULE_NAME, "new" );
            }
            else
            {
                p.put( PROPKKEY_ACTION_SCHEDULE_NAME, unusedAction );
                refreshPage = false;
            }
        }

        // A type change always shows the full list, so the user sees what was picked among all
        // types.
        if( p.containsKey( PROPKKEY_ACTION_TYPE_CHANGED ) )
        {
            refreshPage = false;
        }

        // Choosing "new" in the select opens the custom-action form.
        if( "new".equalsIgnoreCase( p.getProperty( PROPKKEY_ACTION_TYPE_CHANGED ) ) )
        {
            p.put( PROPKKEY_ACTION_SCHEDULE_NAME, "new" );
        }

        // Messages or custom fields collected in props above carry over into the page properties.
        Properties newProps = new Properties();
        newProps.putAll( props );
        newProps.put( PROPKKEY_TASKNAME, p.getProperty( PROPKKEY_TASKNAME ) );
        newProps.put( "0", p.getProperty( PROPKKEY_ADRESS ) );
        if( refreshPage )
        {
            String sl = p.getProperty( PROPKKEY_ACTION_SCHEDULE_NAME );
            // Single-entry select: the only option is the current action, labelled by
            // Messages.resolveActionName, or the add-custom-action label for "new".
            String labels[] = new String[1];
            String values[] = new String[1];
            values[0] = sl;

            Properties selProp = new Properties();

            selProp.put( "name", PROPKKEY_ACTION_TYPE_CHANGED ); //$NON-NLS-1$

            selProp.put( "id", "actiontype" );

            selProp.put( "onchange", "a()" ); //$NON-NLS-1$ //$NON-NLS-2$

            // add the first entry
            if( sl.equalsIgnoreCase("new" ) )
            {
                // For "new" the page switches to the full list anyway, by setting refreshPage
                // false before the select is drawn.
                selProp.put( "value", "new" );
                labels[0] = Messages.getMsg( "ActionConfig_Add_Custom_Action" );
                refreshPage = false;
            }
            else
            {
                labels[0] = Messages.resolveActionName( p.getProperty( PROPKKEY_ACTION_SCHEDULE_NAME ) );
            }

            selProp.put( "size", "1" ); //$NON-NLS-1$

            StringBuffer sb = new StringBuffer( 100 );
            // The select is named action_type_changed, so picking an entry submits the new type
            // back to this method.
            HtmlSelectBuilder.renderSelect( sb, values, labels, 0, selProp, refreshPage, new boolean[1] );
            newProps.put( "2", sb.toString() );

        }
        else
        {

            // all entries
            String tl[] = Messages.getSchedulerEntries( Scheduler.getInstance() );
            // Full list: all scheduler entries plus a trailing "new" entry with the
            // add-custom-action label; values, labels and flags share indexes.
            String values[] = new String[tl.length + 1];
            String labels[] = new String[tl.length + 1];
            boolean enabled[] = new boolean[tl.length + 1];
            // The scheduler entries are copied, so appending "new" does not change the returned
            // array.
            System.arraycopy( tl, 0, values, 0, tl.length );
            values[values.length - 1] = "new";
            enabled[values.length - 1] = false;
            labels[labels.length - 1] = Messages.getMsg( "ActionConfig_Add_Custom_Action" );
            // Preselection starts on "new" and moves to the first type the task does not use yet.
            int select = values.length - 1;
            // mark action types that are already used
            for( int i = 0; i < tl.length; i++ )
            {
                // The flag array passed to renderSelect is false for types the task does not use
                // yet and true for types it already has.
                if( isActionTypeAvailable( task2, values[i] ) )
                {
                    enabled[i] = false;
                    if( select == values.length - 1 )
                    {
                        select = i;
                    }
                }
                else
                {
                    enabled[i] = true;
                }
            }
            ScheduleAction action = null;
            String sl = p.getProperty( PROPKKEY_ACTION_SCHEDULE_NAME );

            // When an action type is named, an instance is created so that its class name can
            // select the matching list entry; a failure only adds an error panel.
            if( !sl.equalsIgnoreCase("new" ) )
            {
                try
                {
                    action = Messages.createAction( sl );
                }
                catch( Throwable e )
                {
                    setErrorMessage( newProps, unknownTypeError, e.getMessage() );
                }
            }
            else
            {
                // "new" always selects the trailing entry, whatever was preselected above.
                select = values.length - 1;
            }
            // The labels are resolved from the class names with Messages.resolveActionName for
            // every entry except the trailing "new".
            for( int i = 0; i < tl.length; i++ )
            {
                if( action != null && values[i].equals( action.getClass().getName() ) )
                {
                    select = i;
                }
                labels[i] = Messages.resolveActionName( values[i] );
            }
            // create html-select
            StringBuffer sb = new StringBuffer();

            Properties selProp = new Properties();
            selProp.put( "size", "1" ); //$NON-NLS-1$

            selProp.put( "name", PROPKKEY_ACTION_TYPE_CHANGED ); //$NON-NLS-1$

            selProp.put( "id", "actiontype" );

            selProp.put( "onchange", "a()" ); //$NON-NLS-1$ //$NON-NLS-2$
            HtmlSelectBuilder.renderSelect( sb, values, labels, select, selProp, refreshPage, enabled );
            
            // write the HTML page
            newProps.put( "2", sb.toString() );
        }
        // Shared property table, cleared before the rows of this action are added.
        propertyTable.clear();

        // get the action properties and show them
        String sl = p.getProperty( PROPKKEY_ACTION_SCHEDULE_NAME );
        // Properties are listed only for a real action type; the "new" form shows none.
        if( !sl.equalsIgnoreCase("new" ) )
        {
            newProps.put( PROPKKEY_ACTION_SCHEDULE_NAME, sl );
            try 
            {
                // get action with this name in this schedule
                ScheduleAction action = task2.getAction( sl );
                // The task's own instance supplies its stored values; when the task lacks it, a
                // fresh instance shows the class's defaults.
                if( action == null )
                {
                    action = Messages.createAction( sl );
                }
                else 
                {
                    if (!action.isValid()) 
                    {
                        // report error messages 
                        String[] messages = action.getErrorMessages();
                        // The messages are joined with "<br>" into one panel body; errorCount also
                        // includes errors counted earlier in this call.
                        String errorMessage = "";
                        errorCount += messages.length;
                        for( int i = 0; i < messages.length; i++ ) 
                        {
                            errorMessage += messages[i] + "<br>";
                        }
                        if ( errorCount > 0 )
                        {
                            // One error uses the config title; several use the ERR_Type_Multiple
                            // title with the count filled in.
                            if ( errorCount == 1 )
                            {
                                setErrorMessage( newProps, configError, errorMessage );
                            }
                            else
                            {
                                setErrorMessage( newProps, Messages.getMsg( "ERR_Type_Multiple", 
                                    new Integer[] { new Integer( errorCount ) } ), errorMessage );
                            }
                        }
                    }
                }
                
                // Placeholder "4" shows the bean's short description above the property table.
                newProps.put("4", Messages.getBeanShortDescription( action ) + "<br><br>" );

                // iteration through bean properties and properties in the *.properties file
                Properties tp = Messages.getBeanProperties( action );
                // A bean without properties shows a message instead of an empty table.
                if( tp.isEmpty() )
                {
                    newProps.put( "3", Messages.getMsg( "ActionConfig_No_Properties" ) );
                }
                else
                {
                    // load display properties
                    Properties displayProps = loadActionDisplayProps( action.getClass() );

                    // load the whole list of keys
                    String orderProperty = displayProps.getProperty( "order" );
                    // The optional "order" entry of the action's .properties file puts those keys
                    // first; orderKeys appends all other keys after them.
                    ArrayList<String> ord = orderKeys( tp, orderProperty );

                    for( int i = 0; i < ord.size(); i++ )
                    {
                        String name = ord.get( i );
                        String describtion = Messages.getPropertyDescription( action, name );
                        String input = "";
                        int height = 1;

                        // Per-property display settings come from keys like "<name>.height" and
                        // "<name>.type"; a bad height keeps 1 and is logged in debug mode.
                        if( displayProps.containsKey( name + ".height" ) )
                        {
                            try
                            {
                                height = Integer.parseInt( displayProps.getProperty( name + ".height" ) );
                            }
                            catch( Throwable t )
                            {
                                if( Messages.isDebug() )
                                {
                                    Messages.debug( "Error while parsing config file: " + sl + ": " + name + ".height"
                                        + t.getMessage() );
                                }
                            }
                        }

                        if( displayProps.containsKey( name + ".width" ) )
                        {
                        }
                        // Without a type entry the default input is used; "choice_dynamic",
                        // "password", "textarea" and "choice" select the special renderings below.
                        if( displayProps.containsKey( name + ".type" ) )
                        {
                            String type = displayProps.getProperty( name + ".type" );

                            // Dynamic choices come from the property descriptor's "defaultValues";
                            // when that list is empty or missing, the normal input is used
                            // instead.
                            if( type.equals( "choice_dynamic" ) )
                            {
                                ArrayList defaultValues = (ArrayList)Messages.findPropertyDescriptorByClassName( sl, name )
                                    .getValue( "defaultValues" );
                                // The Messages.findPropertyDescriptorByClassName lookup is by
                                // class name, so it matches the action type in sl.
                                if( defaultValues == null || defaultValues.size() <= 0 )
                                {
                                    input = getPropertyInput( action, name );
                                }
                                else
                                {
                                    String values[] = new String[defaultValues.size()];
                                    int select = 0;

                                    // The current value decides the preselected entry; a null
                                    // entry matches a missing current value, and without any match
                                    // the first entry is selected.
                                    String defaultValue = tp.getProperty( name );
                                    for( int j = 0; j < values.length; j++ )
                                    {
                                        values[j] = String.valueOf( defaultValues.get( j ) );
                                        // String.valueOf turns a null entry into "null", so the
                                        // null test uses the list element itself and not the text.
                                        if( defaultValues.get( j ) == null )
                                        {
                                            if( defaultValue == null )
                                            {
                                                select = j;
                                            }
                                        }
                                        else if( values[j].equals( defaultValue ) )
                                        {
                                            select = j;
                                        }
                                    }

                                    // create the html code
                                    StringBuffer sb = new StringBuffer();

                                    Properties selProp = new Properties();

                                    selProp.put( "size", "1" ); //$NON-NLS-1$

                                    selProp.put( "name", PROPKKEY_ACTION_PROPERTY + name ); //$NON-NLS-1$

                                    // The select is named with the action_property_ prefix, so its
                                    // value comes back through the save step above.
                                    HtmlSelectBuilder.renderChoiceSelect( sb, values, values, select, selProp );
                                    input = sb.toString();
                                }
                            }
                            // Password and textarea inputs carry {action_property_<name>}
                            // placeholders that the prefixed values added below fill in.
                            if( type.equals( "password" ) )
                            {
                                input = "<input type=\"password\" name=\"" + PROPKKEY_ACTION_PROPERTY + name + "\" value=\"{"
                                    + PROPKKEY_ACTION_PROPERTY + name + "}\">";
                            }
                            // The textarea's row count is the height read from the display
                            // settings, 1 by default.
                            if( type.equals( "textarea" ) )
                            {
                                input = "<textarea rows=\"" + height + "\" name=\"" + PROPKKEY_ACTION_PROPERTY + name + "\">{"
                                    + PROPKKEY_ACTION_PROPERTY + name + "}</textarea>";
                            }

                            // A choice needs a "<name>.values" entry such as "a=Alpha;b=Beta",
                            // parsed by parseChoiceValues into keys and labels.
                            if( type.equals( "choice" ) && displayProps.containsKey( name + ".values" ) )
                            {
                                // create the HTML code
                                StringBuffer sb = new StringBuffer();

                                Properties selProp = new Properties();
                                selProp.put( "size", "1" ); //$NON-NLS-1$
                                selProp.put( "name", PROPKKEY_ACTION_PROPERTY + name ); //$NON-NLS-1$
                                // The entry order of the select follows the key set of the parsed
                                // Properties, which is not the order written in the file.
                                Properties vp = parseChoiceValues( displayProps.getProperty( name + ".values" ) );
                                Object keys[] = vp.keySet().toArray();
                                String values[] = new String[keys.length];
                                String labels[] = new String[keys.length];

                                for( int j = 0; j < keys.length; j++ )
                                {
                                    values[j] = (String)keys[j];
                                    labels[j] = vp.getProperty( values[j] );
                                    // A descriptor value for the key, when present, replaces the
                                    // key as the entry's value.
                                    String description = Messages.getPropertyDescriptorValue( action.getClass()
                                        .getName(), name, values[j] );
                                    if( description != null )
                                    {
                                        values[j] = description;
                                    }
                                }
                                // The preselected entry is the first whose label equals the
                                // current property value, otherwise the first entry.
                                int select = 0;
                                for( int j = 0; j < values.length; j++ )
                                {
                                    if( labels[j].equals( tp.getProperty( name ) ) )
                                    {
                                        select = j;
                                        break;
                                    }
                                }
                                HtmlSelectBuilder.renderChoiceSelect( sb, labels, values, select, selProp );
                                input = sb.toString();
                            }

                        }
                        else
                        {
                            // Untyped properties get a text field, or a checkbox for booleans.
                            input = getPropertyInput( action, name );
                        }

                        // display name of the property
                        String displayName = Messages.getPropertyDisplayName( action, name );
                        // The display name is applied only after the input is built, because the
                        // input field must keep the real bean property name.
                        if( displayName != null )
                        {
                            name = displayName;
                        }

                        // Rows have three cells: name, input and description.
                        String[] row = { name, input, describtion };
                        propertyTable.addRow( row );
                    }

                    //set table and field "show" into html html
                    newProps.put( "3", propertyTable.toHtml() );

                    // add action properties with prefix
                    newProps.putAll( addPrefix( tp, PROPKKEY_ACTION_PROPERTY ) );
                }

            }
            catch( Exception e )
            {
                // Failures here are printed and logged, and the page is still written, with
                // whatever was added so far.
                BaseUtils.printStackTrace(e);
                if( Messages.isError() )
                    Messages.error( "Error while reading action properties " + e.getMessage() );
            }
            catch( java.lang.NoClassDefFoundError e )
            {
                // The same missing-library messages as in the save step, here for a class that
                // cannot be loaded while the page is drawn.
                if( sl.equals( "com.inet.report.schedule.EmailAction" ) )
                {
                    errorCount++;
                    setErrorMessage( newProps, unknownTypeError, Messages.getMsg( "ERR_Action_Email_Jar_Missing" ) );
                }
                if( sl.equals( "com.inet.report.schedule.PrintAction" ) )
                {
                    errorCount++;
                    setErrorMessage( newProps, unknownTypeError, Messages.getMsg( "ERR_Action_Viewer_Missing" ) );
                }
            }
        }

        // The page always ends with this template, whatever branch ran.
        o.write( renderTemplate( TEMPLATE_ACTIONCONFIG, newProps ) );
        o.flush();
    }

    /**
     * creates the html input field for a property of an action, a checkbox for boolean properties
     * 
     * @param iAction the action
     * @param name the property name
     * @return the html code of the input field
     * @throws ScheduleException
     */
    private static String getPropertyInput( ScheduleAction iAction, String name ) throws ScheduleException
    {
        // The default is a text field whose value placeholder is filled from the prefixed bean
        // properties that writeActionPage adds to the page properties.
        String html = "<input type=\"text\" name=\"" + PROPKKEY_ACTION_PROPERTY + name + "\" value=\"{" + PROPKKEY_ACTION_PROPERTY + name + "}\">";

        // Booleans become a checkbox with value "true", matching what the save step reads; the
        // current value decides whether "checked" is added.
        if( Messages.getPropertyType2( iAction, name ).equals( boolean.class ) )
        {
            String checked = "";
            if( (Boolean)Messages.getPropertyValue( iAction, name ) )
            {
                checked = "checked";
            }

            html = "<input type=\"checkbox\" name=\"" + PROPKKEY_ACTION_PROPERTY + name + "\" value=\"true\"" + checked + ">";
        }
        return html;

    }

    /**
     * check if this action type is still not used
     * 
     * @param task ScheduleTask
     * @param taskType String
     * @return boolean
     */
    private static boolean isActionTypeAvailable( ScheduleTask task, String taskType )
    {
        // Compares full class names; a task without actions reports every type as available.
        for( int i = 0; i < task.getActionCount(); i++ )
        {
            if( task.getAction( i ).getClass().getName().equals( taskType ) ) 
            {
                return false;
            }
        }
        return true;
    }

    /**
     * orders the keys of the properties, first the keys of the order list, then all others
     * 
     * @param il the properties
     * @param orderProperty comma separated list of keys, can be null
     * @return the ordered list of keys
     */
    private static ArrayList<String> orderKeys( Properties il, String orderProperty )
    {
        // Example: properties host, port and user with order "Port, host" give [port, host]
        // followed by user; the order entries are lowercased, so only lowercase property keys can
        // match.
        ArrayList<String> output = new ArrayList<String>();

        // orderProperty contains only entries if the properties file contains an "order" entry
        if( orderProperty != null )
        {
            // Order entries naming properties that do not exist are skipped.
            StringTokenizer st = new StringTokenizer( orderProperty, "," );
            while( st.hasMoreTokens() && il.size() > 0 )
            {
                String name = st.nextToken().trim().toLowerCase();
                if( il.containsKey( name ) )
                    output.add( name );
            }
        }

        // Keys not named in the order entry follow in the iteration order of the key set.
        ArrayList<String> remain = new ArrayList<String>( il.stringPropertyNames() );
        remain.removeAll( output );
        output.addAll( remain );

        return output;
    }

    /**
     * parses a list of choice values in the form key=value;key=value
     * 
     * @param value the list of choice values
     * @return the keys and values
     */
    private static Properties parseChoiceValues( String value )
    {
        // Example: "a=Alpha;b=Beta" yields a -> Alpha and b -> Beta; the delimiters are returned
        // as tokens and skipped by position.
        Properties output = new Properties();

        // '=' is the delimiter between key and value and ';' between different properties.
        StringTokenizer st = new StringTokenizer( value, ";=", true );
        // Each pass reads key, "=", value and an optional ";"; an entry without "=" and a value
        // runs out of tokens and nextToken throws NoSuchElementException.
        while( st.hasMoreTokens() )
        {
            String key = st.nextToken();
            // This token is the "=" delimiter and is not kept.
            st.nextToken();

            // Match for the value of the entry
            String entry = st.nextToken();

            // The trailing ";" is optional, so the last entry may end without it.
            if( st.hasMoreTokens() )
            {
                st.nextToken();
            }
            output.put( key, entry );
        }
        return output;
    }

    /**
     * get an unused action type from this task
     * 
     * @param task ScheduleTask
     * @return String the action or null if the action types are used
     */
    private static String findUnusedActionType( ScheduleTask task )
    {
        // Returns the first entry, in the order given by Messages.getSchedulerEntries, that the
        // task does not use; null when all are used or there are none.
        String allTypes[] = Messages.getSchedulerEntries( Scheduler.getInstance() );
        for( int i = 0; i < allTypes.length; i++ )
        {
            if( isActionTypeAvailable( task, allTypes[i] ) )
            {
                return allTypes[i];
            }
        }

        return null;
    }

    /**
     * create a new session and add it to the list of all sessions
     * 
     * @return new created session object
     */
    private static AdminSession newSession()
    {
        // The session is refreshed before it is registered, so it is ready to use when route next
        // looks it up.
        AdminSession session = AdminSession.createSession();
        session.refresh();
        // Sessions stay in the static list until route finds them expired or the scheduler is
        // reset.
        sessions.add( session );
        return session;
    }

    /**
     * write the report config page to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writeReportPage( OutputStream o, Properties p ) throws IOException
    {
        // Adds a report to the task or edits one, including prompt defaults and types read from
        // the report file, then redraws the form or returns to the task page after OK or back.
        ErrorReport error = new ErrorReport();
        Properties errorProps = new Properties();
        Properties props = new Properties();
        String sessionid = p.getProperty( PROPKKEY_SESSIONID );
        String taskname = p.getProperty( PROPKKEY_TASKNAME );
        // Both start from the same field: report stays the existing report's name, while
        // scheduleName can be replaced by the name entered for a new report.
        String report = p.getProperty( PROPKKEY_REPORT_SCHEDULE_NAME );
        String scheduleName = p.getProperty( PROPKKEY_REPORT_SCHEDULE_NAME );
        String dynamicClass = p.getProperty( PROPKKEY_REPORT_DYNAMIC_CLASS );
        // The session id is appended for this page's links and cut again before any hand-over to
        // writeTaskPage.
        p.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) + '&' + PROPKKEY_SESSIONID + "=" + sessionid );
        props.put( "0", p.getProperty( PROPKKEY_ADRESS ) );
        props.put( PROPKKEY_TASKNAME, taskname );

        // get the report values
        Properties reportProps = extractPrefixed( p, PROPKKEY_REPORT_PROPERTY );

        // Quotes are replaced by spaces and the result trimmed, so a pasted "\"C:\\r.rpt\""
        // becomes C:\r.rpt.
        String reportPath = reportProps.getProperty( "report", "" ).replace( '\"',' ' ).trim();
        reportProps.put( "report", reportPath );
        // The task is looked up once; the save, delete and display steps all work on it.
        ScheduleTask t = Scheduler.getInstance().getTask( taskname );

        // save
        if( p.containsKey( PROPKKEY_BTN_REPORT_SAVE ) || p.containsKey( PROPKKEY_BTN_REPORT_REFRESH_PROPERTIES ) || p.containsKey( PROPKKEY_BTN_REPORT_OK ) )
        {
            // The extra name and value fields add one new property; they are taken out so they are
            // not stored under their field names.
            String newpropkey = reportProps.getProperty( PROPKKEY_NEWPROPERTY );
            String newpropvalue = reportProps.getProperty( PROPKKEY_NEWPROPERTY_VALUE );
            reportProps.remove( PROPKKEY_NEWPROPERTY );
            reportProps.remove( PROPKKEY_NEWPROPERTY_VALUE );

            // Add a new
            if( report == null || report.length() == 0 )
            {
                // No existing report means a new one, named by the report_schedule_name field; an
                // empty name is an error and nothing is added.
                scheduleName = p.getProperty( PROPKKEY_REPORT_SCHEDULE_NAME_ENTRY );
                if( scheduleName == null || scheduleName.length() == 0 )
                {
                    error.addMessage( configError, Messages.getMsg( "ERR_Report_setScheduleName" ) );
                }
                else
                {
                    // creates a new entry
                    if( t != null )
                    {
                        try
                        {
                            // The new report starts with the submitted properties, and the request
                            // now names it, so later steps find it.
                            t.addReport( scheduleName, reportProps );
                            report = scheduleName;
                            p.put( PROPKKEY_REPORT_SCHEDULE_NAME, scheduleName );

                        }
                        catch( ScheduleException e )
                        {
                            error.addMessage( configError, e.getLocalizedMessage() );
                        }
                    }
                }
            }

            //create a new report property
            if( error.getErrorCount() == 0 )
            {

                //add a new value if it was given
                if( newpropkey != null && newpropkey.length() > 0 )
                {
                    // The new property is added only with a non-empty name; a missing value is
                    // stored as null.
                    reportProps.put( newpropkey, newpropvalue );
                }
                //set the new report properties

                ScheduleReport sr = t.getReport( report );
                // The request is reset to the schedule name, which for an existing report is the
                // same value as before.
                p.put( PROPKKEY_REPORT_SCHEDULE_NAME, scheduleName );
                // The dynamic-properties class is set from the form on every save, so an empty
                // field clears it.
                sr.setDynamicPropertiesClass( dynamicClass );
                sr.addAllProperties( reportProps );
                try
                {
                    HashMap<String, Integer> types = null;
                    // Prompt values are read from the report file when the refresh button was
                    // pressed or when the report holds exactly one property.
                    if( p.containsKey( PROPKKEY_BTN_REPORT_REFRESH_PROPERTIES ) 
                            || sr.getProperties().size() == 1 )
                    {
                        // Loading the engine with the path can throw ReportException; that aborts
                        // only the prompt step and becomes an error panel.
                        Engine engine = new Engine();
                        engine.setReportFile( reportPath );
                        // reportProps now holds the prompt defaults and "export_fmt" instead of
                        // the submitted fields.
                        reportProps = getPromptDefaults( engine );
                        types = getPromptTypes( engine );
                        // Stored "prompt..." properties that the report no longer defines are
                        // removed, so renamed or deleted prompts disappear.
                        Object[] keys = sr.getProperties().keySet().toArray();
                        for( int i = 0; i < keys.length; i++ )
                        {
                            // Prompt keys are "prompt" plus the lowercased prompt name, as
                            // produced by getPromptDefaults.
                            if( keys[i].toString().startsWith( "prompt" ) && !reportProps.containsKey( keys[i].toString() ) )
                            {
                                sr.removeProperty( keys[i].toString() );
                            }
                        }
                    }
                    // Stored values override the defaults, and the merge is written back, so only
                    // new prompts receive default values.
                    reportProps.putAll( sr.getProperties() );
                    sr.addAllProperties( reportProps );
                    // Types are set only after a refresh from the report file; a type the report
                    // rejects is ignored.
                    if( types != null )
                    {
                        Object[] keys = types.keySet().toArray();
                        for( int i = 0; i < keys.length; i++ )
                        {
                            Integer x = types.get( keys[i].toString() );
                            try
                            {
                                // The stored type selects the icon and example text drawn for the
                                // property row below.
                                sr.setPropertyType( keys[i].toString(), x.intValue() );
                            }
                            catch( ScheduleException e )
                            {
                            }
                        }
                    }
                }
                catch( ReportException e )
                {
                    // The schedule name and report path are echoed so the form keeps them after
                    // the error.
                    error.addMessage( unknownTypeError, e.getMessage() );
                    errorProps.put( PROPKKEY_REPORT_SCHEDULE_NAME, scheduleName );
                    errorProps.put( "report", reportPath );
                }

            }

            // Saved even after errors, so a report added above persists.
            Scheduler.getInstance().saveXML();

            // put error properties into props
            props.putAll( errorProps );
            // The missing-path error is added after the save, so it only informs and does not
            // prevent storing the other values.
            if( reportPath == null || reportPath.length() == 0 )
            {
                error.addMessage( configError, Messages.getMsg( "ERR_Report_No_Report_Path" ) );
            }
        }

        // A pressed property delete button carries the property name after the prefix, for example
        // "btn_propertydelete_promptregion".
        String hidden = findKeyWithPrefix( PROPKKEY_BTN_REPORT_PROPERTY_DELETE, p );
        if( hidden != null )
        {
            // The removal runs on the report named by the request and is not saved in this call.
            String name = hidden.substring( PROPKKEY_BTN_REPORT_PROPERTY_DELETE.length(), hidden.length() );
            t.getReport( report ).removeProperty( name.toString() );
        }

        // An existing report with a path is shown by name with its stored properties; otherwise
        // the page offers a text field for a new report name.
        if( report != null && report.length() > 0 && reportPath != null && reportPath.length() > 0 )
        {
            // at this point the report was added or exists
            props.put( PROPKKEY_REPORT_SCHEDULE_NAME_ENTRY, report );
            props.put( PROPKKEY_REPORT_FIELD_SCHEDULE_REPORT_NAME, "<b>" + report + "</b>" );
            // The stored properties replace the submitted ones for display, so the form shows what
            // was saved.
            ScheduleReport sr = t.getReport( report );
            if( sr.getDynamicPropertiesClass() != null )
            {
                props.put( PROPKKEY_REPORT_DYNAMIC_CLASS, sr.getDynamicPropertiesClass() );
            }
            reportProps = sr.getProperties();
            Scheduler ts = Scheduler.getInstance();
            for( int i = 0; i < ts.getDynamicPropertiesClassCount(); i++ )
            {
                ts.getDynamicPropertiesClass( i );
            }
            // The report's own validation messages are shown, joined with "<br>", unless
            // placeholder "1" is already set in props.
            if( !sr.isValid() && !props.containsKey( "1" ) )
            {
                String[] erm = sr.getErrorMessages();
                if( erm.length > 0 )
                {
                    String tmp = "";
                    for( int i = 0; i < erm.length; i++ )
                    {
                        // Example: messages A and B give "A<br>B", with no separator after the
                        // last one.
                        tmp += erm[i] + (i < erm.length - 1 ? "<br>" : "");
                    }
                    error.addMessage( unknownTypeError, tmp );
                }
            }
        }
        else
        {
            // when a new report is added
            props.put( PROPKKEY_REPORT_FIELD_SCHEDULE_REPORT_NAME,
                "<input type=\"text\" name=\"report_schedule_name\" value=\""
                + "{report_schedule_name}\" {report_schedule_name_disabled}" + " size=\"45\">" );
        }

        // The export format is always the first row, followed by one row per remaining property.
        String propertyName = "";

        // Shared static table, cleared before the rows of this report are added.
        propertyTable.clear();

        //export format
        StringBuffer sb = new StringBuffer( 100 );
        String error2 = "";
        Properties selProp = new Properties();
        selProp.put( "size", "1" );
        selProp.put( "name", PROPKKEY_REPORT_PROPERTY + "export_fmt" );
        // The select lists the formats in the order of exportFormats and is named
        // report_property_export_fmt, so saving stores it as "export_fmt".
        String values[] = new String[exportFormats.size()];
        values = exportFormats.toArray( values );
        // The stored format, or "pdf" when none is stored, picks the preselected entry through its
        // index in the list.
        HtmlSelectBuilder.renderChoiceSelect( sb, values, values, exportFormats.indexOf( reportProps.getProperty(
            "export_fmt", "pdf" ) ), selProp );

        String value = sb.toString();
        String label = Messages.getMsg( "ReportConfig_Export_Format" );
        String[] sa = { label + ":", value, error2 };
        propertyTable.addRow( sa );
        // The format is removed from the map so it does not also appear as a text field row.
        reportProps.remove( "export_fmt" );

        // add a new row for every property key
        Object[] keys = reportProps.keySet().toArray();
        for( int i = 0; i < keys.length; i++ )
        {
            propertyName = keys[i].toString();
            // The "report" path has its own field in the template and gets no row.
            if( !propertyName.equals( "report" ) )
            {
                String example = "";
                String typeIcon = "";
                // The value placeholder is filled from the prefixed properties added to props
                // after the loop.
                String input = "<input type=\"text\" name=\"" + PROPKKEY_REPORT_PROPERTY + propertyName + "\" value=\"{"
                    + PROPKKEY_REPORT_PROPERTY + propertyName + "}\">";
                // The button name carries the property name after the prefix, which the delete
                // step above reads back.
                String deleteButton = "<input type=\"submit\" value=\"{lbl_Delete}\" name=\""
                    + PROPKKEY_BTN_REPORT_PROPERTY_DELETE + propertyName + "\">";
                if( t.getReport( report ) != null )
                {
                    // Type codes 6, 7, 8, 9, 10, 11, 14 and 15 select the number, currency,
                    // boolean, date, time, string, binary and datetime icons; date, time and
                    // datetime also show an input example; other codes show no icon.
                    switch( t.getReport( report ).getPropertyType( propertyName ) )
                    {
                        case 6 :
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_NUMBER;
                            break;
                        case 7 :
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_CURRENCY;
                            break;
                        case 8 :
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_BOOLEAN;
                            break;
                        case 9 :
                            // Example of the date input syntax shown next to the field; the value
                            // is not checked here.
                            example = "{lbl_forExample}: Date(2005,12,24)";
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_DATE;
                            break;
                        case 10 :
                            example = "{lbl_forExample}: Time(12,00,00)";
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_TIME;
                            break;
                        case 11 :
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_STRING;
                            break;
                        case 14 :
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_BINARY;
                            break;
                        case 15 :
                            example = "{lbl_forExample}: DateTime(2005,12,24,12,00,00)";
                            typeIcon = REPORT_PROMPT_VALUE_TYPE_DATETIME;
                            break;
                        default :
                            break;
                    }
                }
                String[] strings = { typeIcon + " " + propertyName + ":", input, deleteButton, example };
                propertyTable.addRow( strings );
            }
        }
        // Prefixed values fill the {report_property_<name>} placeholders of the inputs built
        // above.
        props.putAll( addPrefix( reportProps, PROPKKEY_REPORT_PROPERTY ) );
        props.put( "2", propertyTable.toHtml() );

        // Error 
        if( error.getErrorCount() > 0 )
        {
            props.put( "1", error.toHtmlCompactPanel() );
        }
        else if( p.containsKey( PROPKKEY_BTN_REPORT_OK ) && error.getErrorCount() == 0 )
        {
            // OK acts as save plus back only when no error was recorded.
            p.put( PROPKKEY_BTN_REPORT_BACK, "back" );
        }
        // Back switches to the task page after cutting the session suffix, which writeTaskPage
        // appends again; the report page built above is discarded.
        if( p.containsKey( PROPKKEY_BTN_REPORT_BACK ) )
        {
            props.put( PROPKKEY_PAGE, PAGE_TASK );
            String adress = p.getProperty( PROPKKEY_ADRESS );
            int index = adress.indexOf( "&" + PROPKKEY_SESSIONID );
            if( index > 0 )
            {
                p.put( PROPKKEY_ADRESS, adress.substring( 0, index ) );
            }
            writeTaskPage( o, p );
            return;
        }

        // Written only when the page stays open.
        o.write( renderTemplate( TEMPLATE_REPORT, props ) );
        o.flush();
    }

    /**
     * Used only for log requests: the same 50-minute rule as route, but an expired session is not
     * removed here.
     */
    private static boolean hasValidSession( String sid )
    {
        for( int i = 0; i < sessions.size(); i++ )
        {
            AdminSession s = sessions.get( i );
            if( s.equals( sid ) )
            {
                // The first session with a matching id decides; the limit counts from its creation
                // time.
                return s.getCreationTime() + maxConnectionTime >= System.currentTimeMillis();
            }
        }
        return false;
    }

    /**
     * write the log content to the ouput stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writeLogPage( OutputStream o, Properties p ) throws IOException
    {
        // The log text is written with the platform default charset while the content type stays
        // the HTML type route set.
        o.write( Messages.readLogContent().getBytes() );
        o.flush();
    }

    /**
     * write the scheduler config page to the output stream
     * 
     * @param o OutputStream
     * @param p Properties
     * @throws IOException
     */
    private static void writeConfigPage( OutputStream o, Properties p ) throws IOException
    {
        // Shows and saves the scheduler options: the log settings, runtime properties, custom
        // actions and the e-mail availability check; it can also reset the scheduler.
        Properties props = new Properties();
        ErrorReport error = new ErrorReport();
        
        // Reset runs before anything else and returns straight to the password form.
        if( p.containsKey( PROPKKEY_BTN_RESET_SCHEDULER ) )
        {
            // resetScheduler is called on the singleton before all sessions are cleared.
            Scheduler.getInstance().resetScheduler();
            Properties prop = new Properties();
            prop.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) );
            prop.put( "clientadress", p.getProperty( "clientadress" ) );
            // Clearing every session logs out all admins, not only the one who pressed reset.
            sessions.clear();
            // The fresh Properties hold no session id, so writePasswordPage shows the form for
            // users who are not logged in.
            writePasswordPage( o, prop );
            return;
        }
        
        String sessionid = p.getProperty( PROPKKEY_SESSIONID );
        Scheduler ts = Scheduler.getInstance();
        // The session id is appended for this page's links.
        p.put( PROPKKEY_ADRESS, p.getProperty( PROPKKEY_ADRESS ) + '&' + PROPKKEY_SESSIONID + "=" + sessionid );
        props.put( "0", p.getProperty( PROPKKEY_ADRESS ) );

        // returns the property runtimes for this configuration page
        Properties runtimeProps = extractPrefixed( p, PROPKKEY_RUNTIME_PROPERTY );
        
        // save
        if( p.containsKey( PROPKKEY_BTN_CONFIG_SAVE ) || p.containsKey( PROPKKEY_BTN_CONFIG_OK ) )
        {
            // The log checkbox is only submitted when checked, so its absence disables logging;
            // the level and path are set only while logging is enabled.
            if( p.containsKey( "enable_log" ) )
            {
                Scheduler.setLogEnabled( true );
                if( p.containsKey( "config_log_level" ) )
                {
                    Scheduler.setLogLevel( Integer.parseInt( p.getProperty( "config_log_level" ) ) );
                }
                if( p.containsKey( "config_log_path" ) )
                {
                    Scheduler.setLogFile( p.getProperty( "config_log_path" ) );
                }
            }
            else
            {
                // Disabling keeps the level and file unchanged.
                Scheduler.setLogEnabled( false );
            }

            // Each submitted runtime_property_ field is stored under its name without the prefix;
            // runtime properties that were not submitted keep their values.
            for( Object scheduleRuntimeKey : runtimeProps.keySet() )
            {
                String scheduleRuntimeName = scheduleRuntimeKey.toString();
                ts.setScheduleRuntimeProperty( scheduleRuntimeName, (String)runtimeProps.getProperty( scheduleRuntimeName ) );
            }
            // Saved before a possible OK hand-over, so returning to the main page does not lose
            // the changes.
            Scheduler.getInstance().saveXML();
            // OK behaves as save plus back.
            if( p.containsKey( PROPKKEY_BTN_CONFIG_OK ) )
            {
                p.put( PROPKKEY_BTN_CONFIG_BACK, "Back" );
            }
        }

        // The hand-over passes p, whose address already carries the session suffix appended above.
        if( p.containsKey( PROPKKEY_BTN_CONFIG_BACK ) )
        {
            writeMainPage( o, p );
            return;
        }

        // The custom-action table names its delete buttons with the prefix plus the action's class
        // name.
        String deleteKey = findKeyWithPrefix( PROPKKEY_BTN_CONFIG_CUSTOM_ACTION_DELETE, p );

        if( deleteKey != null )
        {
            // The suffix after the prefix is the class name of the custom action.
            String key = deleteKey.substring( PROPKKEY_BTN_CONFIG_CUSTOM_ACTION_DELETE.length(), deleteKey.length() );
            try
            {
                // The class name is passed to Messages.loadScheduleFile; a ScheduleException
                // becomes an error panel.
                Messages.loadScheduleFile( key );
            }
            catch( ScheduleException e )
            {
                // at this point the error message should be shown
                error.addMessage( configError, e.getLocalizedMessage() );
            }
        }
        try
        {
            // A trial creation of the e-mail action tests whether its classes load; the instance
            // itself is discarded.
            Messages.createAction( "com.inet.report.schedule.EmailAction" );
        }
        catch( java.lang.NoClassDefFoundError e )
        {
            // A NoClassDefFoundError shows the missing-library note in placeholder "3" and
            // disables the e-mail settings; any other exception only disables them.
            String errorMassage = "<table border=\"1\" cellspacing=\"0\" cellpadding=\"10\" bgcolor=\"#FFFBC0\"><tr><td>"
                + Messages.getMsg( "ERR_Action_Email_Jar_Missing" ) + "</td></tr></table>";
            props.put( "3", errorMassage );
            props.put( "scheduleroption_email_props_disabled", "disabled" );
        }
        catch( Exception e )
        {
            props.put( "scheduleroption_email_props_disabled", "disabled" );
        }

        // shows the custom's action list
        customActionTable.clear();
        // Rows are numbered from 1 and show name, class name and path, with a delete button per
        // row.
        for( int i = 0; i < ts.getCustomActionCount(); i++ )
        {
            Scheduler.CustomActionDefinition ca = ts.getCustomAction( i );
            String deleteButton = "<input type=\"submit\" value=\"{lbl_Delete}\" name=\""
                + PROPKKEY_BTN_CONFIG_CUSTOM_ACTION_DELETE + ca.getClassName() + "\">";
            String[] sa = { String.valueOf( i + 1 ), ca.getName(), ca.getClassName(), ca.getPath(), deleteButton };
            customActionTable.addRow( sa );
        }
        // Without custom actions placeholder "2" shows a message instead of an empty table.
        if( customActionTable.getRowCount() > 0 )
        {
            props.put( "2", customActionTable.toHtml() );
        }
        else
        {
            props.put( "2", Messages.getMsg( "SchedulerOption_No_Custom_Actions" ) );
        }

        // configuration properties 
        if( Scheduler.isLogEnabled() )
        {
            // The log fields are prefilled only while logging is enabled; the level select uses
            // "level_<n>_selected" keys.
            props.put( "config_enable_log" + "_checked", "checked" );
            props.put( "level_" + Scheduler.getLogLevel() + "_selected", "selected" );
            props.put( "config_log_path", Scheduler.getLogFile() );
        }

        Properties runtimeProperties = ts.getScheduleRuntimeProperties();
        // emailauth values 0 to 3 select the None, SMTP, POP3 and POP3+SMTP options; a non-numeric
        // value makes parseInt throw and ends in the error page, and other numbers select nothing.
        if( runtimeProperties.containsKey( "emailauth" ) )
        {
            int auth = Integer.parseInt( runtimeProperties.getProperty( "emailauth" ) );

            switch( auth )
            {
                case 0 :
                    props.put( "SchedulerOption_None", "selected" );
                    break;
                case 1 :
                    props.put( "SchedulerOption_SMTP", "selected" );
                    break;
                case 2 :
                    props.put( "SchedulerOption_POP3", "selected" );
                    break;
                case 3 :
                    props.put( "SchedulerOption_POP3_SMTP", "selected" );
                    break;
                default :
                    break;
            }
        }

        // The compact error panel goes into "1" only when there are errors, such as a failed
        // custom-action delete.
        if( error.getErrorCount() > 0 )
        {
            props.put( "1", error.toHtmlCompactPanel() );
        }

        // Prefixed runtime values fill the {runtime_property_<name>} placeholders of the
        // template's fields.
        props.putAll( addPrefix( runtimeProperties, PROPKKEY_RUNTIME_PROPERTY ) );

        o.write( renderTemplate( TEMPLATE_CONFIG, props ) );
        o.flush();
    }

    /**
     * 
     * @param prefix String
     * @param p Properties
     * @return the first key with the prefix, or null if the properties don't contain values with this prefix
     */
    private static String findKeyWithPrefix( String prefix, Properties p )
    {
        // Returns the first matching key in the iteration order of the key set; with several
        // matches, which one is returned is not fixed.
        Object[] keys = p.keySet().toArray();
        for( int i = 0; i < keys.length; i++ )
        {
            String key = keys[i].toString();
            // Example: prefix "btn_delaction" matches "btn_delaction3", and callers read the "3"
            // after the prefix.
            if( key.startsWith( prefix ) )
            {
                return key;
            }
        }
        return null;
    }

    /**
     * 
     * @param p Properties
     * @param prefix String
     * @return Properties containing all keys with the prefix, the prefix removed
     */
    private static Properties extractPrefixed( Properties p, String prefix )
    {
        // Example: with prefix "report_property_", the key "report_property_report" is returned as
        // "report" with the same value; keys without the prefix are left out.
        Properties pa = new Properties();
        Object[] keys = p.keySet().toArray();
        for( int i = 0; i < keys.length; i++ )
        {
            String key = keys[i].toString();
            if( key.startsWith( prefix ) )
            {
                // The suffix is taken from the prefix length to the end; a key equal to the prefix
                // yields the empty key.
                pa.put( key.substring( prefix.length(), key.length() ), p.getProperty( key ) );
            }
        }
        return pa;
    }

    /**
     * 
     * @param p Properties
     * @param prefix String
     * @return Properties containing all keys and values with prefix
     */
    private static Properties addPrefix( Properties p, String prefix )
    {
        // Inverse of extractPrefixed: "report" with prefix "report_property_" becomes
        // "report_property_report", which is the placeholder name used in the input fields.
        Properties pa = new Properties();

        Object[] keys = p.keySet().toArray();
        for( int i = 0; i < keys.length; i++ )
        {
            String key = keys[i].toString();
            // Values are copied through getProperty, so non-String values read as null.
            pa.put( prefix + key, p.getProperty( key ) );
        }
        return pa;
    }

    /**
     * 
     * @param templateName String template name
     * @param properties Properties keys and values to used by template engine
     * @return byte[] template content with replaced keys
     */
    private static byte[] renderTemplate( String templateName, Properties properties )
    {
        // Every page goes through the shared engine, which must exist first; route and writeError
        // create it when it is still null.
        return EncodingUtils.renderTemplate( templateName, properties, templateEngine );
    }

    /**
     * 
     * @param fileName String template name
     * @return byte[] template content without replaced keys
     * @throws IOException
     */
    private static byte[] readResource( String fileName ) throws IOException
    {
        // The name is checked before anything is loaded; a rejected name becomes an IOException
        // that the picture and stylesheet writers swallow.
        if( !isResourceName( fileName ) )
        {
            throw new IOException( "Invalid resource name " + fileName );
        }
        return EncodingUtils.loadResource( fileName, templateEngine );
    }

    /**
     * checks that a resource name is relative and stays inside the template folder
     * 
     * @param fileName String resource name
     * @return true if the name does not leave the template folder
     */
    private static boolean isResourceName( String fileName )
    {
        // Rejects null, names starting with "/" and names containing any backslash, so
        // "img\\a.gif" and "/etc/x" fail.
        if( fileName == null || fileName.startsWith( "/" ) || fileName.indexOf( '\\' ) >= 0 )
        {
            return false;
        }
        // Only a whole segment equal to ".." fails: "img/../x" is rejected while "a..b.gif" is
        // accepted.
        for( String segment : fileName.split( "/" ) )
        {
            if( segment.equals( ".." ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @param p Properties to store the error message in
     * @param title
     * @param content
     */
    private static void setErrorMessage( Properties p, String title, String content )
    {
        // Always writes placeholder "1", so a later call replaces the message of an earlier one in
        // the same Properties.
        StringBuffer buffer = new StringBuffer();
        buffer.append( "<table border=\"2\" cellspacing=\"0\" bordercolor=\"#FF0000\" cellpadding=\"10\"><tr><td >" );

        buffer.append( "<font color=\"#FF0000\"><b>" + title + "</b><br>" );
        buffer.append( content + "</font>" );

        buffer.append( "</td></tr></table>" );
        // The title and content are inserted as they are, without escaping.
        p.put( "1", buffer.toString() );
    }

    /**
     * 
     * @param prop Properties containing the id with the prefix
     * @param prefix String
     * @param max int
     * @return a int array containing the checked elements
     */
    private static int[] getCheckedIndexes( Properties prop, String prefix, int max )
    {
        // Checks keys from prefix0 up to and including prefix<max>; with max 7 and keys day1 and
        // day5 present, the result is [1, 5].
        IntList l = new IntList();
        // The loop runs max + 1 times, so both index 0 and index max are checked.
        for( int i = 0; i < max + 1; i++ )
        {
            if( prop.containsKey( prefix + i ) )
            {
                l.addElement( i );
            }
        }
        return l.toArray();
    }

    /**
     * 
     * @param list int[]
     * @param prefix String
     * @param range int
     * @return checked properties with the prefix
     */
    private static Properties checkedPropertiesRange( int[] list, String prefix, int range )
    {
        // Example: range 7 with list [2] sets day0 to day6 to "" and then day2 to "checked", so
        // the redrawn boxes show exactly the submitted choice.
        Properties p = new Properties();

        // The blank entries clear any "checked" value set earlier when these properties are merged
        // over the page defaults.
        for( int i = 0; i < range; i++ )
        {
            p.put( prefix + i, "" );
        }
        // A null list, such as months not yet read when parsing failed, leaves every box
        // unchecked.
        if( list != null )
        {
            for( int i = 0; i < list.length; i++ )
            {
                p.put( prefix + list[i], "checked" );
            }
        }
        return p;
    }

    /**
     * 
     * @param list int[]
     * @param prefix String
     * @return checked properties with the prefix
     */
    private static Properties checkedProperties( int list[], String prefix )
    {
        // Unlike checkedPropertiesRange, no blank entries are added, so boxes not in the list keep
        // their current values in the merged Properties.
        Properties p = new Properties();
        if( list != null )
        {
            for( int i = 0; i < list.length; i++ )
            {
                p.put( prefix + list[i], "checked" );
            }
        }
        return p;
    }

    /**
     * parse an IntList with each element separated by ','
     * 
     * @param list String
     * @return int[]
     * @throws NumberFormatException
     */
    private static int[] parseDayList( String list ) throws NumberFormatException
    {
        // Null or empty input gives null, which the monthly schedule factory receives as the day
        // list.
        if( list == null || list.length() == 0 ) return null;

        int z = -1;
        ArrayList<Integer> days = new ArrayList<Integer>();
        String sep = ",";
        // Example: "1, 15,31" gives the tokens "1", " 15" and "31", which are trimmed and parsed
        // to [1, 15, 31].
        StringTokenizer st = new StringTokenizer( list, sep );
        while( st.hasMoreTokens() )
        {
            String token = st.nextToken().trim();
            if( token.equals( sep ) ) 
            {
                continue;
            }
            // Digits are accumulated by hand, so any other character, including a minus sign,
            // throws NumberFormatException; "12" gives 1 and then 1 * 10 + 2 = 12.
            for( int i = 0; i < token.length(); i++ )
            {
                char c = (char)token.charAt( i );
                if( c < '0' || c > '9' )
                {
                    throw new NumberFormatException( "not an number" );
                }
                // z is -1 between tokens to mark that no digit has been read yet for the current
                // number.
                if( z == -1 )
                {
                    z = c - '0';
                }
                else
                {
                    z = z * 10 + (c - '0');
                }
            }
            days.add( new Integer( z ) );
            z = -1;
        }

        if( z != -1 )
        {
            days.add( new Integer( z ) );
        }

        // A list with no numbers returns null, like an empty input.
        if( days.size() == 0 ) return null;

        int[] dayInts = new int[days.size()];
        for( int i = 0; i < dayInts.length; i++ )
        {
            dayInts[i] = days.get( i );
        }

        return dayInts;
    }

    /**
     * joins an int array to a String with each element separated by ','
     * 
     * @param list int[]
     * @return String
     */
    private static String joinIntList( int[] list )
    {
        // Inverse of parseDayList for display: [1, 15, 31] gives "1,15,31", and null or empty
        // gives "".
        if( list == null || list.length == 0 ) return "";
        // The initial capacity is only a size hint; the buffer grows for numbers with more than
        // one digit.
        StringBuffer buffer = new StringBuffer( list.length * 2 );
        for( int i = 0; i < list.length; i++ )
        {
            buffer.append( list[i] );
            if( i < list.length - 1 )
            {
                buffer.append( ',' );
            }
        }

        return buffer.toString();
    }
 
    /**
     * load the properties file for schedule actions, such as the EmailAction
     * @param actionClass a class which extends ScheduleAction
     * @return Properties - the properties file
     */
    private static Properties loadActionDisplayProps( Class actionClass )
    {
        // Always returns Properties: empty when the file is missing or unreadable, so callers need
        // no null check.
        Properties props = new Properties();
        try
        {
            // The file name is the class's simple name plus ".properties", resolved next to the
            // class; com.x.EmailAction reads EmailAction.properties from the same package.
            java.io.InputStream is = actionClass.getResource(
                    (actionClass.getName().substring( actionClass.getName().lastIndexOf( '.' ) + 1,
                    actionClass.getName().length() )) + ".properties" )
                    .openStream();
            props.load( is );

        }
        catch( Throwable t )
        {
            // A missing file is normal for actions without display settings and only logs a
            // warning when warn logging is on.
            if( Messages.isWarnEnabled() )
            {
                Messages.warn( "no display configuration file found for action class:" + actionClass.getName() + "   at "
                    + (actionClass.getName().substring( actionClass.getName().lastIndexOf( '.' ) + 1,
                    actionClass.getName().length() )) + ".properties" );
            }
        }
        return props;
    }

    /**
     * Returns prompts names, default values/current values of the prompts,
     * the export format and names of prompts as keys.
     */
    private static Properties getPromptDefaults( final Engine engine ) throws ReportException
    {
        // The keys match getPromptTypes and the "prompt" filter in writeReportPage, so defaults,
        // types and stored values line up.
        Properties map = new Properties();
        // The export format defaults to "pdf" alongside the prompt values.
        map.put("export_fmt", "pdf");
        Fields fs = engine.getFields();
        for( int i = 0; i < fs.getPromptFieldsCount(); i++ )
        {
            PromptField pf = fs.getPromptField( i );
            String defaultString = pf.getDefaultPromptValuesAsString();
            // Multi-value prompts keep their whole default string, while single-value prompts are
            // unwrapped or fall back to their first default value.
            if( pf.getAllowMultipleValues() )
            {
                map.put( ("prompt" + pf.getName()).toLowerCase(), defaultString );
            }
            else
            {
                // A single value in brackets is unwrapped: "[West]" is stored as "West".
                if( defaultString != null && defaultString.startsWith("[") && defaultString.endsWith("]") )
                {
                    map.put( ("prompt" + pf.getName()).toLowerCase(), 
                        defaultString.substring(1, defaultString.length() - 1));
                }
                else
                {
                    // Otherwise the first default value's text is used, and "" when the default
                    // string is null or no first value exists.
                    map.put( ("prompt" + pf.getName()).toLowerCase(), 
                        defaultString != null && pf.getDefaultValues() != null 
                        && pf.getDefaultValues().length != 0 && pf.getDefaultValues()[0] != null 
                        ? pf.getDefaultValues()[0].toString() : "");
                }
            }
        }
        return map;
    }

    /**
     * Returns prompts names, types of the prompts.
     */
    private static HashMap<String, Integer> getPromptTypes( final Engine engine ) throws ReportException
    {
        // Prompt names are lowercased with the "prompt" prefix, so "Region" becomes
        // "promptregion", the same key the defaults use.
        Fields fs = engine.getFields();
        HashMap<String, Integer> map = new HashMap<String, Integer>( fs.getPromptFieldsCount() );
        for( int i = 0; i < fs.getPromptFieldsCount(); i++ )
        {
            PromptField pf = fs.getPromptField( i );
            // The value type is the code that writeReportPage later maps to icons.
            map.put( ("prompt" + pf.getName()).toLowerCase(), new Integer( pf.getValueType() ) );
        }
        return map;
    }

    /**
     * Called once the framework has chosen this handler through acceptsRequest; the socket is not
     * used, and the whole response goes through writeResponse.
     */
    @Override
    public void handleRequest( Socket inClient, HttpServletRequest server, HttpServletResponse client, OutputStream out,
            Properties request ) throws Exception
    {
        writeResponse( server, client, out, request );
    }

    @Override
    public boolean acceptsRequest( Properties request )
    {
        // Only requests with init=scheduler are accepted; route sets the same parameter in the
        // base address, so every generated link and form returns here.
        return "scheduler".equals( request.getProperty( "init" ) );
    }

    /**
     * Builds the shared engine once; the head and foot are rendered with the first request's
     * properties and then reused for every later page.
     */
    private static void initTemplates( Properties request )
    {
        // The engine is assigned before the head and foot are rendered, because renderTemplate
        // reads it from the static field.
        templateEngine = new TemplateEngine();
        // Templates and resources are loaded from "server/webTemplates/" relative to the Scheduler
        // class, which is also where readResource looks for pictures and stylesheets.
        templateEngine.resourceClass = Scheduler.class;
        templateEngine.resourcePath = "server/webTemplates/";
        
        // The key lists built in the static block are handed over before any rendering, together
        // with the message texts from Messages.getMessages.
        templateEngine.keys = templateKeys;
        templateEngine.messages = Messages.getMessages();

        templateEngine.prefixKeys = templatePrefixKeys;

        // new String uses the platform default charset to turn the rendered bytes back into text.
        templateEngine.head = new String( renderTemplate( TEMPLATE_HEAD, request ) );
        templateEngine.foot = new String( renderTemplate( TEMPLATE_FOOT, request ) );
    }
}

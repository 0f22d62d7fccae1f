package com.inet.report.schedule.server;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.ColumnNames;
import com.inet.report.Engine;
import com.inet.report.PromptField;
import com.inet.report.ReportConfig;
import com.inet.report.ReportException;
import com.inet.report.RequestHandler;
import com.inet.report.schedule.ErrorAction;
import com.inet.report.schedule.ScheduleAction;
import com.inet.report.schedule.ScheduleException;
import com.inet.report.schedule.ScheduleExecution;
import com.inet.report.schedule.ScheduleExecutionFactory;
import com.inet.report.schedule.ScheduleReport;
import com.inet.report.schedule.ScheduleTask;
import com.inet.report.schedule.ScheduleUtils;
import com.inet.report.schedule.Scheduler;
import com.inet.report.util.ExtensionInfo;
import com.inet.report.util.PdfBuffer;
import com.inet.report.util.TemplateRenderer;
import com.inet.report.util.ViewerResponder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * class that provides HTML pages for the scheduling options
 */
public class SchedulerPages implements RequestHandler {

    /** Table helpers */
    private static HtmlTableBuilder taskTable = new HtmlTableBuilder();
    private static HtmlTableBuilder actionTable = new HtmlTableBuilder();
    private static HtmlTableBuilder reportTable = new HtmlTableBuilder();
    private static HtmlTableBuilder propertyTable = new HtmlTableBuilder();
    private static HtmlTableBuilder customActionTable = new HtmlTableBuilder();

    public static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    /* localize some global messages */
    private static String unknownTypeLabel = ScheduleUtils.localize("ERR_Type_Unknown");
    private static String formatTypeLabel = ScheduleUtils.localize("ERR_Type_Format");
    private static String configTypeLabel = ScheduleUtils.localize("ERR_Type_Config");

    /** list of running sessions */
    private final static ArrayList sessions = new ArrayList();

    /** fixed list of allowed export formats */
    public static ArrayList exportFormats = new ArrayList();
    static {
        exportFormats.add("csv");
        exportFormats.add("data");
        exportFormats.add("htm");
        exportFormats.add("pdf");
        exportFormats.add("ps");
        exportFormats.add("ps2");
        exportFormats.add("ps3");
        exportFormats.add("rtf");
        exportFormats.add("txt");
        exportFormats.add("xls");
        exportFormats.add("svg");
        exportFormats.add("xml");
        exportFormats.add("java");
        exportFormats.add("jra");
        exportFormats.add("jar");
        exportFormats.add("bmp");
        exportFormats.add("gif");
        exportFormats.add("jpeg");
        exportFormats.add("jpg");
        exportFormats.add("png");
    }

    private static ExtensionInfo templateConfig = null;
    private static final String[] taskParamNames = {"taskname", "report_name", "report_schedule_name"};
    private static final String[] reservedParamNames = {"report_property_", "runtime_property_", "action_property_", "task_end",
            "task_start", "task_time_concrete_date", "btn_delreport", "btn_delaction"};

    /**
     * setup table headers for the layout
     */
    static {

        String[] t1 = {"#", "{lbl_Main_task_name}", "{lbl_Main_task_status}", "", "{lbl_Main_task_nextExecTime}",
                "{lbl_Main_task_last_Exec}", "", "", ""};
        taskTable.setHeaders(t1);
        String[] t2 = {"#", "{lbl_Name}", "", ""};
        reportTable.setHeaders(t2);
        actionTable.setHeaders(t2);

        String[] t3 = {"#", "{lbl_Name}", "{lbl_ActionConfig_ClassName}", "{lbl_ActionConfig_Class_Path_Entry}", ""};
        customActionTable.setHeaders(t3);

        String[] t4 = {"", "", "", ""};
        propertyTable.setHeaders(t4);
    }

    /**
     * Renders the requested scheduler page into a buffer and writes it with an HTTP header to the output stream.
     *
     * @param tableContext
     *            request context passed to the HTTP header writer
     * @param out
     *            output stream to write the HTML page to
     * @param properties
     *            client request
     */
    private static void respond(Object tableContext, OutputStream out, Properties properties) throws java.lang.Exception {
        try {
            PdfBuffer pdf = new PdfBuffer();
            dispatch(pdf, properties);
            ViewerResponder.writeHttpHeader(tableContext, properties, out, "200", pdf.size(), properties.getProperty("content"));
            ViewerResponder.writeChunked(out, pdf.getBytes(), 0, pdf.size());
        } catch (Throwable t) {
            PdfBuffer pdf = new PdfBuffer();
            writeError(pdf, properties, t);
            ViewerResponder.writeHttpHeader(tableContext, properties, out, "200", pdf.size(), "text/html; charset=UTF-8");
            ViewerResponder.writeChunked(out, pdf.getBytes(), 0, pdf.size());
        }
    }

    private static void dispatch(OutputStream out, Properties properties) throws IOException {
        // this is the main dispatch function
        properties.put("content", "text/html; charset=UTF-8");
        properties.put("adress", "?init=scheduler");

        if (templateConfig == null) {
            initTemplates(properties);
        }

        // look first if any action takes priority
        if (properties.containsKey("checkstatus")) {
            // asynchronous call only to return current task status
            writeTaskStatus(out, properties);
            return;
        }
        if (properties.containsKey("picture")) {
            // asynchronous call to return pictures like icons
            properties.put("content", "image/gif");
            writePicture(out, properties);
            return;
        }
        if (properties.containsKey("stylesheet")) {
            // asynchronous call to return css stylesheets
            properties.put("content", "text/css");
            writeStylesheet(out, properties);
            return;
        }

        // decode parameters
        Object[] keys = properties.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i].toString();
            String value = properties.getProperty(key);
            String decodedKey = ScheduleUtils.unescapeHtmlEntities(TemplateRenderer.decodeParam(key));
            properties.remove(key);
            if (value != null) {
                properties.put(decodedKey, value);
            }
        }

        ReportConfig.reloadConfiguration();
        // try to block request by inactive server or by blocked adress
        if (!ReportConfig.isSchedulerConfigEnabled()) {
            writeError(out, properties, new RuntimeException(ScheduleUtils.localize("ERR_Runtime_schedulerIsDeactivated")));
            return;
        }
        if (!ScheduleUtils.matchesFilter(properties.getProperty("clientadress"))) {
            writeError(out, properties, new RuntimeException(ScheduleUtils.formatMessage("ERR_Runtime_adressIsBlocked",
                    new String[] {properties.getProperty("clientadress")})));
            return;
        }

        // ok proceed with normal processing
        if (properties.containsKey("html")) {
            // asynchronous call to return static page
            properties.put("adress", properties.getProperty("adress"));
            writeHtmlPage(out, properties);
            return;
        }
        if (properties.containsKey("log") && hasValidSession(properties.getProperty("sessionid"))) {
            // asynchronous call to return the log
            properties.put("adress", properties.getProperty("adress"));
            showLog(out, properties);
            return;
        }

        // check java version
        if (!ScheduleUtils.isXmlSupportAvailable()) {
            writeError(out, properties, new RuntimeException(ScheduleUtils.localize("ERR_Runtime_javaVersion")));
            return;
        }

        if (!properties.containsKey("sessionid")) {
            // create a new session
            showPasswordPage(out, properties);
            out.flush();
            return;
        }

        // normal action takes place

        String sessionid = properties.getProperty("sessionid");
        // search for a session with this sessionid
        TaskToken session = null;
        for (int i = 0; i < sessions.size(); i++) {
            Object obj = sessions.get(i);
            if (obj.equals(sessionid)) {
                session = (TaskToken)obj; // found it
            }
        }
        if (session == null || session.getLastAccess() + 3000000 < System.currentTimeMillis()) {
            // session not found or expired
            if (session != null) {
                sessions.remove(session);
            }

            Properties data2 = new Properties();
            data2.put("adress", properties.getProperty("adress"));
            data2.put("clientadress", properties.getProperty("clientadress"));
            dispatch(out, data2);
            return;
        } else {
            if (TaskToken.parseCount(sessionid) < session.getCount()) {
                // outdated session counter: show the main page
                properties.put("page", "mainpage"); // overwrite if necessary
            }
            session.touch();
            properties.setProperty("sessionid", session.getId());
        }

        // session ok, look what page is requested
        String selecteditem = properties.getProperty("page");

        if ("taskedit".equals(selecteditem)) {
            showTaskPage(out, properties);
        } else if ("taskreport".equals(selecteditem)) {
            showReportPage(out, properties);
        } else if ("actionconfig".equals(selecteditem)) {
            showActionPage(out, properties);
        } else if ("scheduleconfig".equals(selecteditem)) {
            showConfigPage(out, properties);
        } else if ("passwordpage".equals(selecteditem)) {
            showPasswordPage(out, properties);
        } else {
            // show main page
            showMainPage(out, properties);
        }
        out.flush();

    }

    /**
     * helper function to write the string representation of the task status
     *
     * @param task
     *            schedule task
     * @return the localized status text
     */
    private static String getTaskStatusText(ScheduleTask task) {
        String statusText;
        if (!task.isEnabled()) {
            statusText = ScheduleUtils.localize("Main_status_inactive");
        } else {
            switch (task.getStatus()) {
                case 1: // executing
                    statusText = ScheduleUtils.localize("Main_status_executing");
                    break;
                case 2: // pending
                    statusText = ScheduleUtils.localize("Main_status_pending");
                    break;
                case 3: // scheduled
                    statusText = ScheduleUtils.localize("Main_status_scheduled");
                    break;
                case 4: // unscheduled
                    statusText = ScheduleUtils.localize("Main_status_unscheduled");
                    break;
                default:
                    statusText = "unknown";
            }
        }
        return statusText;
    }

    /**
     * This method is responsible to return the actual status of all tasks to the caller, as a list of the hash of the task name and the status
     * text.
     *
     * @param out
     *            output stream where the response is written to
     * @param properties
     *            client request
     * @throws IOException
     */
    private static void writeTaskStatus(OutputStream out, Properties properties) throws IOException {
        ScheduleTask[] tasks = Scheduler.getInstance().list();
        for (int i = 0; i < tasks.length; i++) {
            if (i != 0) {
                out.write(";".getBytes());
            }
            out.write(String.valueOf(tasks[i].getName().hashCode()).getBytes());
            out.write(":".getBytes());
            out.write(getTaskStatusText(tasks[i]).getBytes("UTF-8"));
        }
    }

    /**
     * This render functions return a small picture
     *
     * @param out
     *            output stream where the picture should be stored as gif picture
     * @param properties
     *            client request properties - should contain a picture parameter telling which picture file should be rendered
     */
    private static void writePicture(OutputStream out, Properties properties) {
        try {
            out.write(loadTemplate(properties.getProperty("picture")));
            out.flush();
        } catch (Exception e) {
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.logDebug("Could not load picture " + properties.getProperty("picture"));
            }
        }
    }

    /**
     * This render function returns a stylesheet
     *
     * @param out
     *            output stream where the stylesheet should be written to
     * @param properties
     *            client request properties - should contain a stylesheet parameter telling which file should be rendered
     */
    private static void writeStylesheet(OutputStream out, Properties properties) {
        try {
            out.write(loadTemplate(properties.getProperty("stylesheet")));
            out.flush();
        } catch (Exception e) {
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.logDebug("Could not load style sheet " + properties.getProperty("stylesheet"));
            }
        }
    }

    private static void writeHtmlPage(OutputStream out, Properties properties) {

        Properties parameters = new Properties();
        properties.put("adress", properties.getProperty("adress"));
        parameters.put("0", properties.getProperty("adress"));

        try {
            String html = properties.getProperty("html");
            if (!isTemplateResourceName(html)) {
                throw new IOException("Invalid template name: " + html);
            }
            out.write(renderTemplate(html, parameters));
            out.flush();
        } catch (Exception e) {
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.logDebug("Could not load html" + properties.getProperty("html"));
            }
        }
    }

    /**
     * factory function to render a runtime exception in a html page. Functionality can be reached by server-reported errors or internal error
     * processing
     *
     * @param out
     *            output stream
     * @param properties
     *            client request. Required to extract the basic url and embed within the html page
     * @param throwable
     *            throwable to be converted
     * @throws IOException
     */
    public static void writeError(OutputStream out, Properties properties, Throwable throwable) throws IOException {

        if (templateConfig == null) {
            initTemplates(properties);
        }

        BaseUtils.printStackTrace(throwable);
        Properties parameters = new Properties();
        parameters.put("0", properties.getProperty("adress"));
        // convert exception to error collector
        ErrorCollector error = new ErrorCollector();
        String msg = throwable.getMessage() != null ? throwable.getMessage() : "";
        msg = msg.replace('{', '[');
        msg = msg.replace('}', ']');
        error.add(throwable.getClass().getName(), msg);
        parameters.put("1", error.render());

        out.write(renderTemplate("Error.html", parameters));
        out.flush();
    }

    private static void showPasswordPage(OutputStream out, Properties properties) throws IOException {
        String newPassword1;
        String newPassword2;
        String schedulePassword;
        String sessionID;
        int i;
        String addressWithSessionId;
        ErrorCollector error;

        HtmlTableBuilder html;
        Properties parameters = new Properties();

        sessionID = properties.getProperty("sessionid");
        error = new ErrorCollector();
        schedulePassword = properties.getProperty("schedulepwd");
        newPassword1 = properties.getProperty("newpwd1");
        newPassword2 = properties.getProperty("newpwd2");

        // create address
        if (sessionID != null) {
            properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionID);
            parameters.put("0", properties.getProperty("adress"));
        } else {
            parameters.put("0", properties.getProperty("adress"));
        }

        // back button pressed?
        if (properties.containsKey("btn_password_back") && properties.containsKey("sessionid")) {
            parameters.put("sessionid", sessionID);
            addressWithSessionId = properties.getProperty("adress");
            parameters.put("adress", addressWithSessionId);
            i = addressWithSessionId.indexOf("&sessionid");
            if (i > 0) {
                // remove the sessionid from address, which belongs to the old session.
                // we let it be ready for a new session to pass it to the main-page (showMainPage())
                addressWithSessionId = addressWithSessionId.substring(0, i);
                parameters.put("adress", addressWithSessionId);
            }
            showMainPage(out, parameters);
            return;
        }

        // have this button been pressed, so this page is called from itself
        if (properties.containsKey("page")) {// indicator for a typed password...
            if (!Scheduler.getInstance().saveXML()) {
                // error while saving XML:
                error.add(unknownTypeLabel, ScheduleUtils.localize("Unable_To_Save_Password"));
            } else if (ScheduleUtils.isCurrentUser(schedulePassword) || ScheduleUtils.isSchedulerActive()) {
                // user is the current user or no password is set
                if (newPassword1 == null) {// passwords not typed...

                    // create a new session
                    parameters.put("sessionid", newSession().getId());
                    parameters.put("adress", properties.getProperty("adress"));
                    showMainPage(out, parameters);

                    return;
                } else { // the user has typed a password
                    if (newPassword1.equals(newPassword2)) {
                        // new password set correctly, logged in again
                        Scheduler.getInstance().setPassword(newPassword1);
                        Scheduler.getInstance().saveXML();

                        // create a new session
                        parameters.put("sessionid", newSession().getId());
                        parameters.put("adress", properties.getProperty("adress"));

                        showMainPage(out, parameters);

                        return;
                    } else {
                        // passwords do not match
                        error.add(unknownTypeLabel, ScheduleUtils.localize("Password_Not_Match"));
                        if (sessionID != null) {
                            parameters.put("sessionid", sessionID);
                        }
                    }

                }
            } else {
                // password is rerequested due to wrong password
                if (properties.containsKey("schedulepwd")) {
                    error.add(unknownTypeLabel, ScheduleUtils.localize("Password_Invalid"));
                }

            }
        }

        /* set up input related properties for password-table */
        html = new HtmlTableBuilder();
        html.setHeaders(new String[] {"", ""});
        html.clearRows();

        if (properties.containsKey("sessionid")) {
            // deliver already running session as parameter
            parameters.put("sessionid", sessionID);
            parameters.put("3", "<input type=\"submit\" name=\"btn_password_back\" value=\"{lbl_Cancel}\">");
            html.addRow(new String[] {"{lbl_Password_Enter_Password}", "<input type=\"password\" name=\"schedulepwd\" size=\"20\">"});
            html.addRow(new String[] {"{lbl_Password_setnew}", "<input type=\"password\" name=\"newpwd1\" size=\"20\">"});
            html.addRow(new String[] {"{lbl_Password_confirm}", "<input type=\"password\" name=\"newpwd2\" size=\"20\">"});
        } else if (ScheduleUtils.isSchedulerActive()) {// sheduler active with no password
            html.addRow(new String[] {"{lbl_Password_setnew}", "<input type=\"password\" name=\"newpwd1\" size=\"20\">"});
            html.addRow(new String[] {"{lbl_Password_confirm}", "<input type=\"password\" name=\"newpwd2\" size=\"20\">"});
        } else { // user must login again
            html.addRow(new String[] {"{lbl_Password_Enter_Password}", "<input type=\"password\" name=\"schedulepwd\" size=\"20\">"});
        }

        if (error.count() > 0) {
            parameters.put("1", error.renderList());
        }

        parameters.put("2", html.toCompactHtml());
        out.write(renderTemplate("Password.html", parameters));
        out.flush();
    }

    /**
     * The main page is the general dispatch point of the web based scheduler - starting from this page, all other pages shall be reached
     *
     * @param out
     *            output stream where the page should be written to in html form
     * @param properties
     *            client request
     * @throws IOException
     */
    private static void showMainPage(OutputStream out, Properties properties) throws IOException {
        String sessionid;
        Properties parameters = new Properties();

        // handle commands - something have been triggered
        if (properties.containsKey("btn_reload")) {
            // simple reload the configuration?
            boolean active = Scheduler.getInstance().isStarted();
            ScheduleUtils.getScheduler(); // force reload
            if (active) { // ensure newly set settings are taken over
                try {
                    Scheduler.getInstance().start();
                } catch (ScheduleException e) {
                    // ignored
                }
            }

        }
        if (properties.containsKey("btn_togglestatus")) {
            // change global status
            if (!Scheduler.getInstance().isStarted()) {
                try {
                    Scheduler.getInstance().start();
                } catch (ScheduleException e) {
                    // ignored
                }
            } else {
                Scheduler.getInstance().stop();
                int wait = 0;
                while (wait < 100 && Scheduler.getInstance().isStarted()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // just ignore exception
                    }
                    wait++;
                }
            }
            Scheduler.getInstance().saveXML();
        }
        if (properties.containsKey("taskname")) {
            if (properties.containsKey("btn_taskdelete")) {
                try {
                    Scheduler.getInstance().removeTask(properties.getProperty("taskname"));
                    Scheduler.getInstance().saveXML();
                } catch (ScheduleException e) {
                    BaseUtils.printStackTrace(e);
                }
            } else if (properties.containsKey("btn_taskactivate")) {

                // toggle the activation status of the task
                ScheduleTask data = Scheduler.getInstance().getTask(properties.getProperty("taskname"));
                data.setEnabled(!data.isEnabled());
                Scheduler.getInstance().saveXML();
            } else if (properties.containsKey("btn_taskexecute_now")) {
                // is checked if 'Forced execution' is pushed
                ScheduleTask data = Scheduler.getInstance().getTask(properties.getProperty("taskname"));
                if (ScheduleUtils.isDebugEnabled()) {
                    ScheduleUtils.logDebug("Execution of task " + data.getName() + " forced by user");
                }
                data.markForExecution();
            }
        }
        // jump to configuration page (global settings)
        if (properties.containsKey("btn_configschedule")) {
            showConfigPage(out, properties);
        } else if (properties.containsKey("btn_setpassword")) {
            // jump to password page, but first remove the sessionid from the address
            String addressWithSessionId = properties.getProperty("adress");
            int i = addressWithSessionId.indexOf("&sessionid"); // searches for a sessionid-parameter
            if (i > 0) {
                properties.put("adress", addressWithSessionId.substring(0, i)); // removes the sessionid parameter
            }
            showPasswordPage(out, properties);

        } else { // general main page
            sessionid = properties.getProperty("sessionid");
            properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionid); // create address with new sessionid

            parameters.put("0", properties.getProperty("adress"));

            // set status string
            if (Scheduler.getInstance().isStarted()) {
                parameters.put("Main_status", ScheduleUtils.localize("Main_status_active"));
                parameters.put("Main_status_img", "ball_g");
                parameters.put("Main_setstatus", ScheduleUtils.localize("Main_setstatus_deactivate"));
                parameters.put("3", "false");
            } else {
                parameters.put("Main_status", ScheduleUtils.localize("Main_status_inactive"));
                parameters.put("Main_status_img", "ball_r");
                parameters.put("Main_setstatus", ScheduleUtils.localize("Main_setstatus_activate"));

            }

            // set current datetime
            parameters.put("3", dateTimeFormat.format(new Date()));
            // check if plus-runtime-license available

            if (!ColumnNames.hasClusterLevel()) {
                setErrorMessage(parameters, "", ScheduleUtils.localize("plusLicenseRequired"));
                parameters.put("btn_togglestatus_disabled", "disabled");
            }

            // retrieve active tasks
            ScheduleTask[] tasks = Scheduler.getInstance().list();
            taskTable.clearRows();
            for (int i = 0; i < tasks.length; i++) {
                // render each task
                ScheduleTask task = tasks[i];
                Properties p1 = new Properties();
                p1.put("0", parameters.getProperty("0")); // address
                p1.put("Task_number", "" + i);
                p1.put("taskname", task.getName());
                String execdate = "";
                if (task.isEnabled() && Scheduler.getInstance().isStarted()) {
                    if (task.getExecutionTime().getNextExecutionTime() == null) {
                        execdate = "{lbl_Main_task_has_expired}";
                    } else {
                        // escape the localized date
                        execdate = ScheduleUtils.escapeText(dateTimeFormat.format(task.getExecutionTime().getNextExecutionTime()));
                    }
                }
                p1.put("Main_TaskBtn_toggle_active",
                        task.isEnabled() ? ScheduleUtils.localize("Main_setstatus_deactivate") : ScheduleUtils.localize("Main_setstatus_activate"));

                String hash = String.valueOf(task.getName().hashCode());
                String status = "<div id=\"" + hash + "\">" + getTaskStatusText(task);

                status += "</div>";

                // activate / deactivate button
                StringBuffer btn1 = TemplateRenderer
                        .fill(new StringBuffer(
                                "<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{Main_TaskBtn_toggle_active}\" name=\"btn_taskactivate\"></form>"),
                                p1, templateConfig);

                // delete button
                StringBuffer btn2 = TemplateRenderer
                        .fill(new StringBuffer(
                                "<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_taskdelete\" onclick=\"return confirm('{lbl_sureDelete}')\"></form>"),
                                p1, templateConfig);

                // link to editor
                StringBuffer btn3 = TemplateRenderer.fill(new StringBuffer("<a href=\"{0}&taskname={taskname}&page=taskedit\">{taskname}</a>"), p1, templateConfig);

                // forced execution
                StringBuffer btn4 = TemplateRenderer
                        .fill(new StringBuffer(
                                "<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{lbl_Main_execute_now}\" name=\"btn_taskexecute_now\"></form>"),
                                p1, templateConfig);

                String status_image = "";
                ArrayList actv_status = new ArrayList();

                // check reports
                for (int j = 0; j < task.getReportCount(); j++) {
                    if (!task.getReport(j).isValid()) {
                        String[] errs = task.getReport(j).getErrorMessages();
                        for (int z = 0; z < errs.length; z++) {
                            actv_status.add(errs[z]);
                        }
                    }
                }

                // check actions
                for (int j = 0; j < task.getActionCount(); j++) {
                    if (!task.getAction(j).isValid()) {
                        String[] errs = task.getAction(j).getErrorMessages();
                        for (int z = 0; z < errs.length; z++) {
                            actv_status.add(errs[z]);
                        }
                    }
                }

                // check report count
                if (task.getReportCount() == 0) {
                    actv_status.add("{lbl_Main_noReportDefined}");
                }
                // check action count
                if (task.getActionCount() == 0) {
                    actv_status.add("{lbl_Main_noActionDefined}");
                }

                // add error messages first to this error variable
                if (actv_status.size() > 0) {
                    String alltexts = TemplateRenderer.fill(
                            new StringBuffer("<img border=\"0\" src=\"{0}&picture=warning.gif\" title=\""),
                            parameters,
                            templateConfig).toString();
                    for (int z = 0; z < actv_status.size(); z++) {
                        if (z > 0) {
                            alltexts += "  ,  ";
                        }
                        alltexts += ScheduleUtils.escapeText((String)actv_status.get(z));
                    }
                    alltexts += "\">";
                    status_image = alltexts;
                }

                // add more error messages to this error variable
                String[] errs = task.getExecutionErrors();
                String err2 = ScheduleUtils.localize("Main_unknown");
                if (errs.length > 1) {
                    String alltexts = TemplateRenderer.fill(new StringBuffer("<img border=\"0\" src=\"{0}&picture=error.gif\" title=\""), parameters, templateConfig)
                            .toString();
                    for (int z = 0; z < errs.length; z++) {
                        if (z > 0) {
                            alltexts += "  ,  ";
                        }
                        alltexts += ScheduleUtils.escapeText(errs[z]);
                    }
                    alltexts += "\">";
                    err2 = alltexts;
                } else if (errs.length > 0) {
                    err2 = ScheduleUtils.escapeText(errs[0]);
                }

                // set all task status messages to resulting table
                String[] s1 = {"" + (i + 1), btn3.toString(), status, status_image, execdate, err2, btn1.toString(), btn2.toString(), btn4.toString()};
                taskTable.addRow(s1);
            }

            taskTable.setAttribute("class", "sortable");
            taskTable.setAttribute("id", "unique_id");
            parameters.put("2", taskTable.toHtml());

            // write whole main page template into stream
            out.write(renderTemplate("Main.html", parameters));
            out.flush();
        }
    }

    /**
     * shows task properties: report list assigned to this, action list with current status, task control elements like start or premature schedule
     *
     * @param out
     *            OutputStream to write the page content to
     * @param properties
     *            client request or last page call containing task-specific informations
     * @throws IOException
     */
    private static void showTaskPage(OutputStream out, Properties properties) throws IOException {
        /** Properties for the parameter-table */
        Properties p1;
        /** collects all occured errors */
        ErrorCollector error;
        /** sessionid */
        String sessionID;
        ScheduleExecution execute;
        int eintervall;
        String szName;
        String reportstart;
        String reportend;
        Properties fields;
        int x;

        ScheduleTask data;
        /** table for actions */
        HtmlTableBuilder ACTIONtable;
        /** parameter for reports (ScheduleReport)*/
        Properties REPORTparameters;
        /** parameter for actions (ScheduleAction) */
        Properties ACTIONparameters;

        error = new ErrorCollector();
        sessionID = properties.getProperty("sessionid");

        properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionID); // create address with new sessionid

        p1 = new Properties();
        p1.put("0", properties.getProperty("adress"));

        // check status for request
        fields = new Properties();

        // get taskname
        szName = properties.getProperty("taskname");

        // some action is require on task - store data, before we do anything else
        if (properties.containsKey("btn_tasksave") || findKeyWithPrefix("btn_delaction", properties) != null
                || findKeyWithPrefix("btn_delreport", properties) != null || properties.containsKey("btn_addaction")
                || properties.containsKey("btn_addreport") || properties.containsKey("btn_taskok")) {

            if (szName != null && szName.length() != 0) { // taskname specified
                data = Scheduler.getInstance().getTask(szName); // load task
                if (data == null) { // create new task
                    try {
                        data = Scheduler.getInstance().addTask(szName);
                        data.getExecutionTime().setStartDate(new Date(System.currentTimeMillis())); // default task should start now

                        fields.put("task_start", dateFormat.format(data.getExecutionTime().getStartDate()));
                    } catch (Exception e) {
                        error.add(unknownTypeLabel, e.getLocalizedMessage());
                    }
                }

                // fill parameters into task definition

                if (data != null) {
                // get properties
                reportstart = properties.getProperty("task_start", "");
                data.setDeleteIfExpired(properties.containsKey("btn_task_del_if_expired"));
                String timeintervall = properties.getProperty("task_timeintervall");
                // check start date
                Date start;

                try {
                    if (reportstart.length() > 0) {
                        start = ScheduleUtils.parseDate(reportstart);
                    } else {
                        fields.put("task_start", reportstart);
                        error.add(configTypeLabel, ScheduleUtils.localize("scheduletask.err.no_start_date_set"));
                        fields.put("task_start_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                        start = new Date();
                    }
                } catch (ArithmeticException e) {
                    fields.put("task_start", reportstart);
                    error.add(formatTypeLabel, ScheduleUtils.formatMessage("ERR_Task_date", new Object[] {reportstart}));
                    fields.put("task_start_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                    start = new Date();
                }

                // check end date
                reportend = properties.getProperty("task_end", "");
                Date end;
                try {
                    if (reportend.length() > 0) {
                        end = ScheduleUtils.parseDate(reportend);
                    } else {
                        end = null;
                    }
                } catch (ArithmeticException e) {
                    fields.put("task_end", reportend);
                    error.add(formatTypeLabel, ScheduleUtils.formatMessage("ERR_Task_date", new Object[] {reportend}));
                    fields.put("task_end_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                    end = null;
                }

                // configuration for scheduling time
                execute = (ScheduleExecution)data.getExecutionTime();
                eintervall = Integer.parseInt(timeintervall);
                switch (eintervall) {
                    case 1: // implement first time interval based on day
                        try {
                            execute =
                                    ScheduleExecutionFactory.createDailyExecution(start,
                                                                                  Integer.parseInt(properties.getProperty("task_time_stepping_day")),
                                                                                  0,
                                                                                  0);
                        } catch (NumberFormatException numbere) {
                            error.add(configTypeLabel, ScheduleUtils.localize("ERR_Task_dayStepping"));
                            fields.put("task_timeintervall_selected1", "selected");
                            fields.put("task_time_stepping_day", properties.getProperty("task_time_stepping_day"));
                            fields.put("task_time_stepping_day_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                        } catch (ScheduleException e) {
                            error.add(configTypeLabel, e.getErrorMessages());
                        }
                        if (error.count() > 0) {
                            fields.put("task_timeintervall_selected1", "selected");
                            fields.put("task_time_stepping_day", properties.getProperty("task_time_stepping_day"));
                        }
                        break;

                    case 2: // week based stepping
                        int[] v = getCheckedIndices(properties, "task_time_list_day", 7);
                        if (v.length == 0) {// no days where specified!
                            error.add(configTypeLabel, ScheduleUtils.localize("ERR_Task_dayList"));
                            fields.putAll(createIndexedProperties(v, "task_time_list_day", 7));
                            fields.put("task_timeintervall_selected2", "selected");
                            fields.put("task_time_list_day_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                        }

                        try {
                            int week = Integer.parseInt(properties.getProperty("task_time_stepping_week"));
                            if (v.length != 0) {
                                execute = ScheduleExecutionFactory.createWeeklyExecution(start, week, v, 0, 0);
                            }
                        } catch (NumberFormatException numbere) {
                            error.add(configTypeLabel, ScheduleUtils.localize("ERR_Task_weekStepping"));
                            fields.put("task_time_stepping_week", properties.getProperty("task_time_stepping_week"));
                            fields.put("task_timeintervall_selected2", "selected");
                            fields.put("task_time_stepping_week_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                        } catch (ScheduleException e) {
                            error.add(configTypeLabel, e.getErrorMessages());
                        } catch (Exception e) {
                            // just untreated
                        }
                        if (error.count() > 0) {
                            fields.put("task_timeintervall_selected2", "selected");
                            fields.put("task_time_stepping_week", properties.getProperty("task_time_stepping_week"));
                            fields.putAll(createCheckedProperties(v, "task_time_list_day"));
                        }
                        break;

                    case 3: // month based stepping
                        int[] month = null;
                        int[] day = null;
                        try {
                            day = parseIntList(properties.getProperty("task_time_list_day"));
                            month = getCheckedIndices(properties, "task_time_list_month", 12);
                            execute = ScheduleExecutionFactory.createMonthlyExecution(start, month, day, 0, 0);
                        } catch (ScheduleException e) {
                            error.add(configTypeLabel, e.getErrorMessages());
                        } catch (Exception e) {
                            fields.put("task_timeintervall", String.valueOf(3));
                            fields.putAll(createIndexedProperties(month, "task_time_list_month", 12));
                            fields.put("task_time_list_day", properties.getProperty("task_time_list_day"));
                            fields.put("task_timeintervall_selected3", "selected");
                            if (e instanceof NumberFormatException) {
                                error.add(configTypeLabel, ScheduleUtils.localize("ERR_Task_dayList"));
                                fields.put("task_time_list_day_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                            } else {
                                error.add(configTypeLabel, e.getLocalizedMessage());
                            }
                        }
                        if (error.count() > 0) {
                            fields.put("task_timeintervall", String.valueOf(3));
                            fields.putAll(createIndexedProperties(month, "task_time_list_month", 12));
                            fields.put("task_time_list_day", properties.getProperty("task_time_list_day"));
                            fields.put("task_timeintervall_selected3", "selected");
                        }
                        break;
                    case 4: // one time reporting - that's easy
                        try {
                            execute = ScheduleExecutionFactory.createOneDayExecution(start, 0, 0);
                        } catch (ScheduleException se) {
                            error.add(configTypeLabel, se.getErrorMessages());
                        }
                        if (error.count() > 0) {
                            fields.put("task_timeintervall_selected4", "selected");
                        }
                        break;
                    default:// do nothing
                }

                // set the start and end date

                try {
                    if (reportstart.length() > 0) {
                        execute.setStartDate(start);
                    }
                } catch (Exception e) {
                    // untreated
                }
                try {
                    if (reportend.length() > 0) {
                        execute.setEndDate(end);
                    } else {
                        execute.setEndDate(null);
                    }
                } catch (Exception e) {
                    fields.put("task_end", reportend);
                    error.add(formatTypeLabel, ScheduleUtils.formatMessage("ERR_Task_date", new Object[] {reportend}));
                    fields.put("task_end_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                }

                // set execution times (hour time services)
                int step = 1;
                int hour = Integer.parseInt(properties.getProperty("task_time_concrete_hour_h"));
                int min = Integer.parseInt(properties.getProperty("task_time_concrete_hour_m"));
                if ("off".equalsIgnoreCase(properties.getProperty("task_time_hour_definition", "off"))) {
                    try {
                        execute.setStartTime(hour, min);
                    } catch (ScheduleException se) {
                        error.add(configTypeLabel, se.getErrorMessages());
                    }
                } else {
                    if (hour != -1 && min != -1) {
                        try {
                            step = Integer.parseInt(properties.getProperty("task_time_stepping_hour"));
                        } catch (NumberFormatException ns) {
                            error.add(configTypeLabel, ScheduleUtils.localize("ERR_Task_conreteHour"));
                        }
                        String end_string = properties.getProperty("task_time_frequency_end");
                        if (end_string == null || end_string.length() == 0) {
                            end_string = "23"; // default end hour
                        }

                        int hour2 = Integer.parseInt(end_string);
                        if (step != -1 && hour != -1 && hour2 != -1) {
                            if (hour < hour2) {
                                try {
                                    execute.setHourRange(step, hour, hour2, min);
                                } catch (ScheduleException se) {
                                    error.add(configTypeLabel, se.getErrorMessages());
                                }
                            } else {
                                error.add(configTypeLabel, ScheduleUtils.localize("ERR_Task_StartHourGTEndHour"));
                            }

                        }
                    }
                }

                // all time specifications read - write them into task and save task
                if (error.count() == 0) { // error free - set it
                    data.setExecutionTime(execute);
                }

                String deleteActionKey = findKeyWithPrefix("btn_delaction", properties);
                if (deleteActionKey != null) {
                    int deletedActionIndex = Integer.parseInt(deleteActionKey.substring("btn_delaction".length(), deleteActionKey.length()));
                    data.removeAction(deletedActionIndex);
                }

                String deleteReportKey = findKeyWithPrefix("btn_delreport", properties);
                if (deleteReportKey != null) {
                    String property = deleteReportKey.substring("btn_delreport".length(), deleteReportKey.length());
                    data.removeReport(property);
                }

                Scheduler.getInstance().saveXML(); // store all settings
                // refresh next execution
                ScheduleUtils.clearNextExecution(data);
                }

            } else { // no taskname
                error.add(configTypeLabel, ScheduleUtils.localize("ERR_Task_setTaskName"));
            }
            if (properties.containsKey("btn_taskok") && error.count() == 0) {
                // ok pressed and no errors occured => behave like back-button
                properties.put("btn_task_back", "back");
            }
        }

        // back clicked - show main page
        if (properties.containsKey("btn_task_back")) {
            String addressWithSessionId;
            int x2;
            addressWithSessionId = properties.getProperty("adress");
            x2 = addressWithSessionId.indexOf("&sessionid");
            if (x2 > 0) {
                // remove the sessionid from address, which belongs to the old session.
                // we let it be ready for a new session to pass it to the main-page (showMainPage())
                addressWithSessionId = addressWithSessionId.substring(0, x2);
                properties.put("adress", addressWithSessionId);
            }
            showMainPage(out, properties);
            return;
        } else if (properties.containsKey("btn_addreport")) {
            // clients wants add a new report to this task... Save task and jump to report page

            String addressWithSessionId = properties.getProperty("adress");

            int x2 = addressWithSessionId.indexOf("&sessionid");
            if (x2 > 0) {
                // remove the sessionid from address, which belongs to the old session.
                addressWithSessionId = addressWithSessionId.substring(0, x2);
                properties.put("adress", addressWithSessionId);
            }
            showReportPage(out, properties);
            return;
        } else if (properties.containsKey("btn_addaction")) {
            // clients wants to add a new action to this task...
            String addressWithSessionId = properties.getProperty("adress");
            int x2 = addressWithSessionId.indexOf("&sessionid");
            if (x2 > 0) {
                // remove the sessionid from address, which belongs to the old session.
                addressWithSessionId = addressWithSessionId.substring(0, x2);
                properties.put("adress", addressWithSessionId);
            }
            showActionPage(out, properties);
            return;
        }

        // no back - go on

        // prepare parameters for render activity

        Date today = new Date(System.currentTimeMillis());
        p1.put("task_start", dateFormat.format(today));
        p1.put("task_time_stepping_day", "1");
        p1.put("task_time_stepping_week", "1");
        p1.put("task_time_stepping_hour", "1");
        p1.put("task_time_stepping_month", "1");
        today.setTime(today.getTime() + (3600 * 1000)); // add one hour
        p1.put("task_time_concrete_date", dateFormat.format(today));
        p1.put("task_time_concrete_hour_h", HtmlSelectHelper.buildRangeSelect(0, 23, "task_time_concrete_hour_h", today.getHours(), 3));
        p1.put("task_time_concrete_hour_m", HtmlSelectHelper.buildRangeSelect(0, 59, "task_time_concrete_hour_m", today.getMinutes(), 3));
        p1.put("task_time_frequency_end", HtmlSelectHelper.buildRangeSelect(0, 23, "task_time_frequency_end", 23, 3));
        p1.put("task_time_stepping_hour", HtmlSelectHelper.buildRangeSelect(1, 12, "task_time_stepping_hour", 1, 3));

        // check taskName
        p1.put("btn_addreport_disabled", "disabled");
        p1.put("btn_addaction_disabled", "disabled");
        if (szName != null && szName.length() > 0) {
            data = Scheduler.getInstance().getTask(szName);

            if (data != null) { // task already defined
                p1.put("btn_addreport_disabled", "");
                p1.put("btn_addaction_disabled", "");

                p1.put("taskname", szName); // set fixed task name
                p1.put("taskname_disabled", "disabled"); // disable input
                p1.put("5", "<input type=\"hidden\" name=\"taskname\" value=\"{taskname}\">"); // prepare hidden parameter to ensure taskname is presented back to server

                execute = (ScheduleExecution)data.getExecutionTime();

                eintervall = ScheduleUtils.getExecutionValue(execute, 2); // get the day stepping here
                if (eintervall == -1) {
                    eintervall = 1;
                }
                p1.put("task_time_stepping_day", String.valueOf(eintervall)); // get execution times by scheduling time
                if (ScheduleUtils.getExecutionValues(execute, 4) != null) { // months
                    p1.putAll(createCheckedProperties(ScheduleUtils.getExecutionValues(execute, 4), "task_time_list_month"));
                }
                p1.putAll(createCheckedProperties(ScheduleUtils.getExecutionValues(execute, 2), "task_time_list_day")); // days
                p1.put("task_time_list_day", joinIntList(ScheduleUtils.getExecutionValues(execute, 2)));
                eintervall = ScheduleUtils.getExecutionValue(execute, 3); // week stepping
                if (eintervall == -1) {
                    eintervall = 1;
                }
                p1.put("task_time_stepping_week", String.valueOf(eintervall));

                // preset start and end date
                if (data.getExecutionTime().getStartDate() != null) {
                    p1.put("task_start", dateFormat.format(data.getExecutionTime().getStartDate())); // store start date
                }
                if (data.getExecutionTime().getEndDate() != null) {
                    p1.put("task_end", dateFormat.format(data.getExecutionTime().getEndDate())); // store end date
                }

                // set 'delete task if expired'-status
                if (data.isDeleteIfExpired()) {
                    p1.put("task_del_if_expired_checked", "checked");
                }

                // get time service (hours and minutes)
                int[] ii = ScheduleUtils.getExecutionValues(execute, 1);
                int[] min = ScheduleUtils.getExecutionValues(execute, 0);
                if (ii != null && ii.length > 0) {
                    p1.put("task_time_hour_definition_checked", "");
                    p1.put("task_time_concrete_hour_h", HtmlSelectHelper.buildRangeSelect(0, 23, "task_time_concrete_hour_h", ii[0], 3));
                    if (min != null && min.length > 0) {
                        p1.put("task_time_concrete_hour_m", HtmlSelectHelper.buildRangeSelect(0, 59, "task_time_concrete_hour_m", min[0], 3));
                    }
                    int[] time = execute.getHourRange();

                    if (time != null) {
                        p1.put("task_time_hour_definition_checked", "checked");
                        int hour = time[0];
                        int hour2 = time[1];
                        int hour3 = time[2];
                        p1.put("task_time_concrete_hour_h", HtmlSelectHelper.buildRangeSelect(0, 23, "task_time_concrete_hour_h", hour2, 3));
                        p1.put("task_time_frequency_end", HtmlSelectHelper.buildRangeSelect(0, 23, "task_time_frequency_end", hour3, 3));

                        // for hour subdivision
                        p1.put("task_time_stepping_hour", HtmlSelectHelper.buildRangeSelect(1, 12, "task_time_stepping_hour", hour - 1, 3));
                    }

                }
                p1.put("task_timeintervall_selected" + execute.getIntervalType(), "selected"); // select current intervall
            }

            if (data != null) {
            // set reports first
            Properties taskFields = new Properties();

            taskFields.put("0", p1.getProperty("0"));
            taskFields.put("taskname", szName);

            reportTable.clearRows();
            if (data.getReportCount() > 0) {

                REPORTparameters = new Properties();
                REPORTparameters.put("0", p1.getProperty("0"));
                REPORTparameters.put("taskname", p1.getProperty("taskname"));
                for (x = 0; x < data.getReportCount(); x++) {
                    ScheduleReport report_h = data.getReport(x);
                    REPORTparameters.put("report_name", report_h.getScheduleName());
                    REPORTparameters.put("report_property_report", report_h.getPropertyValue("report"));

                    StringBuffer btn1 = TemplateRenderer
                            .fill(
                                    new StringBuffer(
                                            "<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_delreport{report_name}\" onclick=\"return confirm('{lbl_sureDelete}')\">"),
                                    REPORTparameters,
                                    templateConfig);

                    StringBuffer btn2 = TemplateRenderer
                            .fill(new StringBuffer(
                                    "<a href=\"{0}&report_name={report_name}&page=taskreport&taskname={taskname}&report_property_report={report_property_report}\" >{report_name}</a>"),
                                    REPORTparameters, templateConfig);

                    String status = "";
                    if (!report_h.isValid()) {
                        String alltexts = TemplateRenderer.fill(
                                new StringBuffer("<img border=\"0\" src=\"{0}&picture=warning.gif\" title=\""),
                                REPORTparameters,
                                templateConfig).toString();
                        String[] errs = report_h.getErrorMessages();
                        for (int z = 0; z < errs.length; z++) {
                            if (z > 0) {
                                alltexts += "  ,  ";
                            }
                            alltexts += ScheduleUtils.escapeText(errs[z]);
                        }
                        alltexts += "\">";
                        status = alltexts;
                    }

                    String[] s1 = {String.valueOf(x + 1), btn2.toString(), status, btn1.toString()};
                    reportTable.addRow(s1);
                }
                p1.put("3", reportTable.toHtml());
            }
            // now action
            ACTIONparameters = new Properties();
            ACTIONparameters.put("0", p1.getProperty("0"));
            ACTIONparameters.put("taskname", data.getName());

            ACTIONtable = actionTable;
            ACTIONtable.clearRows();
            if (data.getActionCount() > 0) {
                // set actions
                for (x = 0; x < data.getActionCount(); x++) {
                    ScheduleAction action_h = data.getAction(x);
                    ACTIONparameters.put("action_schedule_name", ScheduleUtils.getActionClassName(action_h));
                    ACTIONparameters.put("action_config_action_name", ScheduleUtils.getActionName(action_h));
                    ACTIONparameters.put("btn_delaction", Integer.toString(x));

                    StringBuffer btn2 = TemplateRenderer
                            .fill(new StringBuffer(
                                    "<a href=\"{0}&action_schedule_name={action_schedule_name}&page=actionconfig&taskname={taskname}\" >{action_config_action_name}</a>"),
                                    ACTIONparameters, templateConfig);
                    StringBuffer btn3 = TemplateRenderer
                            .fill(new StringBuffer(
                                    "<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_delaction{btn_delaction}\"  onclick=\"return confirm('{lbl_sureDelete}')\">"),
                                    ACTIONparameters,
                                    templateConfig);

                    String status = "";
                    if (!action_h.isValid()) {
                        String alltexts = TemplateRenderer.fill(
                                new StringBuffer("<img border=\"0\" src=\"{0}&picture=warning.gif\" title=\""),
                                ACTIONparameters,
                                templateConfig).toString();
                        String[] errs = action_h.getErrorMessages();
                        for (int z = 0; z < errs.length; z++) {
                            if (z > 0) {
                                alltexts += "  ,  ";
                            }
                            alltexts += ScheduleUtils.escapeText(errs[z]);
                        }
                        alltexts += "\">";
                        status = alltexts;
                    }

                    String[] s1 = {String.valueOf(x + 1), btn2.toString(), status, btn3.toString()};
                    ACTIONtable.addRow(s1);
                }
                p1.put("4", ACTIONtable.toHtml());
            }

            // collect the error messages of the task
            String[] m = data.getErrorMessage();
            for (int r = 0; r < m.length; r++) {
                error.add(configTypeLabel, m[r]);
            }
            }
        }
        if (error.count() > 0) {
            // if timeintervall is available in p1, remove it
            String x2, x5;
            x2 = findKeyWithPrefix("task_timeintervall_selected", p1);
            x5 = findKeyWithPrefix("task_timeintervall_selected", fields);
            if (x2 != null && x5 != null) {
                p1.remove(x2); // the selected-value gets instead written into fields
            }

            p1.put("1", error.renderList());
            p1.putAll(fields);
        }
        out.write(renderTemplate("Task.html", p1));
        out.flush();
    }

    /**
     * shows details about an action as a configuration page. Since the display configuration is read from a properties file named after the
     * action class, no pre-defined page is required - only pre-defined user input types must be added to the automatic user input
     *
     * @param out
     *            OutputStream to write the page content to
     * @param properties
     *            client request or last page call containing task-specific informations
     * @throws IOException
     *             On problems with the input or output stream
     */
    private static void showActionPage(OutputStream out, Properties properties) throws IOException {
        String cla_name, action_name, cla_path;

        String szActionType;
        Properties scheduleAction_properties;
        String inputkey;
        Properties actionProperties;
        String szDisplayData;
        ScheduleAction action;
        String actualErrorMessage;
        int errorCount;
        boolean addNewAction;
        boolean enableActionSelection;
        ScheduleTask task;
        int x;

        actualErrorMessage = "";
        errorCount = 0;

        task = Scheduler.getInstance().getTask(properties.getProperty("taskname")); // get data from high level

        if (properties.containsKey("action_type_changed")) { // user selected something
            properties.put("action_schedule_name", properties.getProperty("action_type_changed")); // pass through values
        }

        scheduleAction_properties = new Properties(); // used for all action properties
        cla_name = properties.getProperty("action_config_class_name");
        szActionType = properties.getProperty("action_schedule_name");
        // saving a "new" action registers it as custom action
        addNewAction = "new".equalsIgnoreCase(szActionType) && (properties.containsKey("btn_actionsave") || properties.containsKey("btn_actionok"));

        // add new action to configuration if necessary (e.g. btn_load_custom_action pressed)
        if (properties.containsKey("btn_load_custom_action") || addNewAction) {
            // add custom scheduler action, remain on actionconfig afterwards
            action_name = properties.getProperty("action_config_action_name");
            cla_name = properties.getProperty("action_config_class_name");
            cla_path = properties.getProperty("action_config_class_path");
            scheduleAction_properties.put("action_config_action_name", action_name);
            scheduleAction_properties.put("action_config_class_name", cla_name);
            scheduleAction_properties.put("action_config_class_path", cla_path);
            if (action_name == null || action_name.length() < 1) {
                actualErrorMessage = actualErrorMessage + ScheduleUtils.localize("ERR_Action_setName");
                setErrorMessage(scheduleAction_properties, configTypeLabel, ScheduleUtils.localize("ERR_Action_setName"));
                errorCount++;
            } else if (cla_name == null || cla_name.length() < 1) {
                actualErrorMessage = actualErrorMessage + ScheduleUtils.localize("ERR_Action_setClassName");
                setErrorMessage(scheduleAction_properties, configTypeLabel, ScheduleUtils.localize("ERR_Action_setClassName"));
                errorCount++;
            } else {
                try {
                    Scheduler.CustomActionDefinition customDefinition = Scheduler.getInstance().getCustomAction(action_name);
                    if (customDefinition == null) { // custom action does not exist yet
                        // check name and create custom action url relations
                        Scheduler.getInstance().addCustomAction(action_name, cla_name, cla_path);
                        task.addAction(ScheduleUtils.createAction(cla_name));
                        Scheduler.getInstance().saveXML();
                        // back to original action page, show selected action configuration
                        properties.put("action_schedule_name", cla_name);
                        properties.remove("action_type_changed");
                        scheduleAction_properties.clear(); // clear this page, after it is reloaded, it is solved
                        szActionType = cla_name;

                    } else {
                        actualErrorMessage = actualErrorMessage + ScheduleUtils.localize("ERR_Action_Class_Exists");
                        errorCount++;
                    }
                } catch (Exception e) {
                    // remain on page, show error output
                    scheduleAction_properties.put("action_config_class_name", cla_name);
                    setErrorMessage(scheduleAction_properties, unknownTypeLabel, e.getLocalizedMessage());
                    if (ScheduleUtils.isErrorEnabled()) {
                        ScheduleUtils.logError("Error while loading class " + e.getMessage());
                    }
                }
            }
        }
        enableActionSelection = true;
        // user has finished typing
        if ((properties.containsKey("btn_actionsave") || properties.containsKey("btn_actionok")) && errorCount == 0) {
            // are there any more parameters to store?
            properties.remove("action_type_changed");

            action = null;
            try {
                action = task.getAction(szActionType); // find action by classname
                if (action == null) {
                    action = ScheduleUtils.createAction(szActionType);
                    task.addAction(action);
                }

            } catch (NoClassDefFoundError e) {
                if (szActionType.equals("com.inet.report.schedule.EmailAction")) {
                    errorCount++;
                    setErrorMessage(scheduleAction_properties, unknownTypeLabel, ScheduleUtils.localize("ERR_Action_Email_Jar_Missing"));
                }
                if (szActionType.equals("com.inet.report.schedule.PrintAction")) {
                    errorCount++;
                    setErrorMessage(scheduleAction_properties, unknownTypeLabel, ScheduleUtils.localize("ERR_Action_Viewer_Missing"));
                }
            } catch (ScheduleException se) {
                errorCount++;
                setErrorMessage(scheduleAction_properties, unknownTypeLabel, se.getMessage());
                enableActionSelection = false;
            }
            // set all properties

            if (action != null) {
                try {
                    actionProperties = ScheduleUtils.getBeanProperties(action);

                    Properties actionBeanProperties;
                    Object next;
                    actionBeanProperties = extractWithPrefix(properties, "action_property_");

                    for (Iterator it = actionProperties.keySet().iterator(); it.hasNext();) {
                        next = it.next();
                        inputkey = next.toString();
                        szDisplayData = actionBeanProperties.getProperty(inputkey);
                        try {
                            if (ScheduleUtils.getPropertyType2(action, inputkey).equals(boolean.class)) {
                                // check boolean values
                                if (actionBeanProperties.containsKey(inputkey) && szDisplayData != null && !szDisplayData.equals("")) {
                                    szDisplayData = actionBeanProperties.getProperty(inputkey).toString();
                                } else {
                                    szDisplayData = "false";
                                }
                            }
                        } catch (ScheduleException ex) {
                            if (ScheduleUtils.isErrorEnabled()) {
                                ScheduleUtils.logError("Error while detecting properties " + ex.getMessage());
                            }
                        }
                        try {
                            ScheduleUtils.setPropertyValue(action, inputkey, szDisplayData);
                        } catch (Exception ex) {
                            if (ScheduleUtils.isErrorEnabled()) {
                                ScheduleUtils.logError("Error while saving action properties: " + inputkey + " = " + ex.getMessage());
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (ScheduleUtils.isErrorEnabled()) {
                        ScheduleUtils.logError("Error while getting all action properties " + ex.getMessage());
                    }
                }
                Scheduler.getInstance().saveXML();
                if ((szActionType.equals("com.inet.report.schedule.ErrorAction")) && action.isValid()) {
                    properties.put("action_schedule_name", ((ErrorAction)action).getOriginalActionClassName());
                    showActionPage(out, properties);
                    return;
                }
            }
            if (properties.containsKey("btn_actionok") && errorCount == 0) {
                // ok pressed and no errors occured => behave like back-button
                properties.put("btn_action_back", "Cancel");
            }
        }

        if (properties.containsKey("btn_action_back")) {
            // back clicked - show task detail page
            Properties p12 = new Properties();
            p12.put("page", "taskedit");
            String addressWithSessionId = properties.getProperty("adress");
            int x2 = addressWithSessionId.indexOf("&sessionid");
            if (x2 > 0) {
                // we have found a sessionid-parameter in address.
                // now remove the sessionid from address, which belongs to the old session.
                // we let it be ready for a new session to pass it to the task-page (showTaskPage())
                addressWithSessionId = addressWithSessionId.substring(0, x2);
                properties.put("adress", addressWithSessionId);
            }
            showTaskPage(out, properties);
            return;
        }

        // no back - go on
        properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + properties.getProperty("sessionid"));
        if (!properties.containsKey("action_schedule_name")) {
            // search for a action, which does not conflict currently defined actions
            String name = findFreeActionClass(task);
            if (name == null) {
                properties.put("action_schedule_name", "new");
                // nothing else specified => new action config-file executed
            } else {
                // new service is the first option that has not been used
                properties.put("action_schedule_name", name);
                enableActionSelection = false;
            }

        }
        if (properties.containsKey("action_type_changed")) {
            enableActionSelection = false;
        }
        if ("new".equalsIgnoreCase(properties.getProperty("action_type_changed"))) {
            properties.put("action_schedule_name", "new");
        }

        Properties ACTIONparameters = new Properties();
        ACTIONparameters.putAll(scheduleAction_properties);
        ACTIONparameters.put("taskname", properties.getProperty("taskname"));
        ACTIONparameters.put("0", properties.getProperty("adress")); // required to pass navigation informations
        if (enableActionSelection) { // action selection expected
            // set action display as non-editable text field:
            szActionType = properties.getProperty("action_schedule_name");
            szDisplayData = null;
            Properties htmlSelect_properties = new Properties();

            htmlSelect_properties.put("name", "action_type_changed");
            htmlSelect_properties.put("id", "actiontype");
            htmlSelect_properties.put("onchange", "a()");
            String name;
            if (szActionType.equalsIgnoreCase("new")) {
                htmlSelect_properties.put("value", "new");
                name = ScheduleUtils.localize("ActionConfig_Add_Custom_Action");
                enableActionSelection = false;
            } else {
                // get the friendly name for the drop down
                name = ScheduleUtils.getActionDisplayName(properties.getProperty("action_schedule_name"));
            }

            htmlSelect_properties.put("size", "1"); // a size greater than 1 would create a list box instead of a drop down
            StringBuffer sb = new StringBuffer(100);
            HtmlSelectHelper.writeSelectOptions(sb, new String[] {szActionType}, new String[] {
            name}, 0, htmlSelect_properties, enableActionSelection, new boolean[1]);
            ACTIONparameters.put("2", sb.toString()); // only add the top page

        } else { // normal case: allow to select any actions-type which is not already in use by this task

            String[] szTypes = ScheduleUtils.getSchedulerNames(Scheduler.getInstance()); // read types to display
            String[] szClasses = new String[szTypes.length + 1]; // add one for new action
            String[] titles = new String[szTypes.length + 1];
            boolean[] enable = new boolean[szTypes.length + 1];
            System.arraycopy(szTypes, 0, szClasses, 0, szTypes.length);

            // add one special entry
            szClasses[szClasses.length - 1] = "new";
            enable[szClasses.length - 1] = false;
            titles[szClasses.length - 1] = ScheduleUtils.localize("ActionConfig_Add_Custom_Action");

            // check if any action has been created
            int selectedIndex = szClasses.length - 1;
            for (x = 0; x < szTypes.length; x++) { // find any action that may be added
                if (hasAction(task, szClasses[x])) {
                    enable[x] = false;
                    if (selectedIndex == szClasses.length - 1) {
                        selectedIndex = x;
                    }
                } else {
                    enable[x] = true;
                }
            }

            // find selected index in array so it gets selected in the combobox
            ScheduleAction check = null;
            inputkey = properties.getProperty("action_schedule_name");
            if (!inputkey.equalsIgnoreCase("new")) {
                try {
                    check = ScheduleUtils.createAction(inputkey);
                } catch (Throwable ex1) {
                    setErrorMessage(ACTIONparameters, unknownTypeLabel, ex1.getMessage());
                }
            } else {
                selectedIndex = szClasses.length - 1; // select New custom entry
            }
            // resolve class names to pretty names
            for (x = 0; x < szTypes.length; x++) {
                if (check != null && szClasses[x].equals(check.getClass().getName())) {
                    selectedIndex = x;
                }
                titles[x] = ScheduleUtils.getActionDisplayName(szClasses[x]);
            }

            StringBuffer sb = new StringBuffer();
            Properties htmlSelect_properties = new Properties();
            htmlSelect_properties.put("size", "1"); // a size greater than 1 would create a list box instead of a drop down
            htmlSelect_properties.put("name", "action_type_changed");
            htmlSelect_properties.put("id", "actiontype");
            htmlSelect_properties.put("onchange", "a()");
            HtmlSelectHelper.writeSelectOptions(sb, szClasses, titles, selectedIndex, htmlSelect_properties, enableActionSelection, enable);
            ACTIONparameters.put("2", sb.toString());
        }

        // clear all properties in central HTML table

        propertyTable.clearRows();

        // select schedule_type to show
        szActionType = properties.getProperty("action_schedule_name");
        if (!szActionType.equalsIgnoreCase("new")) {

            ACTIONparameters.put("action_schedule_name", szActionType);
            inputkey = ""; // default
            // select scheduleAction_properties from action and display it in the action page
            try {
                action = task.getAction(szActionType); // find action by classname
                if (action == null) {
                    action = ScheduleUtils.createAction(szActionType);
                } else if (!action.isValid()) {
                    String[] errs = action.getErrorMessages();
                    inputkey = "";
                    errorCount += errs.length;
                    for (int z = 0; z < errs.length; z++) {
                        inputkey += errs[z] + "<br>";
                    }
                    if (errorCount > 0) {
                        if (errorCount == 1) {
                            setErrorMessage(ACTIONparameters, configTypeLabel, inputkey);
                        } else {
                            setErrorMessage(ACTIONparameters, ScheduleUtils.formatMessage("ERR_Type_Multiple", new Integer[] {new Integer(errorCount)}),
                                    inputkey);
                        }
                    }
                }
                // add Short description of Action if available
                ACTIONparameters.put("4", ScheduleUtils.getBeanShortDescription(action) + "<br><br>");

                // add all property parameters from this action
                actionProperties = ScheduleUtils.getBeanProperties(action);
                if (actionProperties.isEmpty()) {
                    ACTIONparameters.put("3", ScheduleUtils.localize("ActionConfig_No_Properties")); // action have no parameters
                } else {
                    // add all properties and search and prepare any special user typical configuration
                    // each property is organized with one line in the action configuration web page
                    Properties actionDisplayConfig = loadActionDisplayConfig(action.getClass());
                    String key;

                    for (Iterator it = orderedKeys(actionProperties, actionDisplayConfig.getProperty("order")).iterator(); it.hasNext();) {
                        key = (String)it.next();
                        String desc = ScheduleUtils.getPropertyDescription(action, key);
                        // Test actionDisplayConfig for key related entries like key.type key.height key.values
                        String htmlInput = "";
                        int x1 = 1;
                        if (actionDisplayConfig.containsKey(key + ".height")) {
                            try {
                                x1 = Integer.parseInt(actionDisplayConfig.getProperty(key + ".height"));
                            } catch (Throwable ex) {
                                if (ScheduleUtils.isDebugEnabled()) {
                                    ScheduleUtils.logDebug("Error while parsing config file: " + szActionType + ": " + key + ".height" + ex.getMessage());
                                }
                            }
                        }

                        if (actionDisplayConfig.containsKey(key + ".width")) {
                            // not yet supported
                        }

                        if (actionDisplayConfig.containsKey(key + ".type")) {
                            // for the special entry we create a special case
                            String type = actionDisplayConfig.getProperty(key + ".type");
                            if (type.equals("choice_dynamic")) {
                                // some properties contain their default values set as descriptor attributes
                                ArrayList values = (ArrayList)ScheduleUtils.findPropertyDescriptorByClass(szActionType, key).getValue("defaultValues");
                                boolean intelligent = false;
                                if (values != null && values.size() > 0) {
                                    intelligent = true;
                                }
                                if (intelligent) {
                                    String[] l = new String[values.size()];
                                    int index = 0;
                                    String value = actionProperties.getProperty(key);
                                    for (int y = 0; y < l.length; y++) {
                                        l[y] = String.valueOf(values.get(y));
                                        if (values.get(y) == null) {
                                            if (value == null) {
                                                index = y;
                                            }
                                        } else {
                                            if (l[y].equals(value)) {
                                                index = y;
                                            }
                                        }
                                    }
                                    StringBuffer sb = new StringBuffer();
                                    Properties htmlSelect_properties = new Properties();
                                    htmlSelect_properties.put("size", "1");
                                    htmlSelect_properties.put("name", "action_property_" + key);
                                    HtmlSelectHelper.writeSelectOptions(sb, l, l, index, htmlSelect_properties);
                                    htmlInput = sb.toString();
                                } else { // String input
                                    htmlInput = actionPropertyInput(action, key);
                                }
                            }
                            if (type.equals("password")) {
                                htmlInput = "<input type=\"password\" name=\"" + "action_property_" + key + "\" value=\"{" + "action_property_" + key + "}\">";
                            }
                            if (type.equals("textarea")) {
                                htmlInput =
                                        "<textarea rows=\"" + x1 + "\" name=\"" + "action_property_" + key + "\">{" + "action_property_" + key + "}</textarea>";
                            }
                            if (type.equals("choice")) {
                                if (actionDisplayConfig.containsKey(key + ".values")) {

                                    StringBuffer sb = new StringBuffer();
                                    Properties htmlSelect_properties = new Properties();
                                    htmlSelect_properties.put("size", "1");
                                    htmlSelect_properties.put("name", "action_property_" + key);
                                    Properties fields = parseProperties(actionDisplayConfig.getProperty(key + ".values"));
                                    Object[] ii2 = fields.keySet().toArray();

                                    String[] l = new String[ii2.length];
                                    String[] l2 = new String[ii2.length];
                                    for (int y = 0; y < ii2.length; y++) {
                                        l[y] = (String)ii2[y];
                                        l2[y] = fields.getProperty(l[y]);
                                        String valuetest = ScheduleUtils.getDescriptorAttribute(action.getClass().getName(), key, l[y]);
                                        if (valuetest != null) {
                                            l[y] = valuetest;
                                        }

                                    }

                                    // find the index of the current value
                                    int index = 0;
                                    for (int y = 0; y < l.length; y++) {
                                        if (l2[y].equals(actionProperties.getProperty(key))) {
                                            index = y;
                                            break;
                                        }
                                    }
                                    HtmlSelectHelper.writeSelectOptions(sb, l2, l, index, htmlSelect_properties);
                                    htmlInput = sb.toString();
                                }
                            }
                        } else { // write default - use key as parameter here
                            htmlInput = actionPropertyInput(action, key);
                        }

                        inputkey = ScheduleUtils.getPropertyDisplayName(action, key);
                        if (inputkey != null) {
                            key = inputkey;
                        }
                        String[] s1 = {key, htmlInput, desc};
                        propertyTable.addRow(s1);
                    }

                    ACTIONparameters.put("3", propertyTable.toCompactHtml());

                    // we put all property values also explicit
                    ACTIONparameters.putAll(addPrefix(actionProperties, "action_property_"));

                }

            } catch (Exception e) {

                BaseUtils.printStackTrace(e);
                if (ScheduleUtils.isErrorEnabled()) {
                    ScheduleUtils.logError("Error while reading action properties " + e.getMessage());
                }
            } catch (NoClassDefFoundError e) {
                if (szActionType.equals("com.inet.report.schedule.EmailAction")) {
                    errorCount++;
                    setErrorMessage(ACTIONparameters, unknownTypeLabel, ScheduleUtils.localize("ERR_Action_Email_Jar_Missing"));
                }
                if (szActionType.equals("com.inet.report.schedule.PrintAction")) {
                    errorCount++;
                    setErrorMessage(ACTIONparameters, unknownTypeLabel, ScheduleUtils.localize("ERR_Action_Viewer_Missing"));
                }
            }

        }
        out.write(renderTemplate("ActionConfig.html", ACTIONparameters));
        out.flush();
    }

    /** Render a input field. For the Boolean Type use a checkbox */
    private static String actionPropertyInput(ScheduleAction action, String szProperty) throws ScheduleException {
        String htmlInput = "<input type=\"text\" name=\"" + "action_property_" + szProperty + "\" value=\"{" + "action_property_" + szProperty + "}\">";

        if (ScheduleUtils.getPropertyType2(action, szProperty).equals(boolean.class)) {
            // add checkbox and allow to store boolean value
            String basic = "";
            Boolean data;
            data = (Boolean)ScheduleUtils.getPropertyValue(action, szProperty);
            if (data.booleanValue()) {
                basic += "checked";
            }
            htmlInput = "<input type=\"checkbox\" name=\"" + "action_property_" + szProperty + "\" value=\"true\"" + basic + ">";
        }
        return htmlInput;

    }

    // helper method that returns if actionclass is being used
    // returns true if no instance found
    // false when any instance found
    private static boolean hasAction(ScheduleTask task, String name) {
        for (int x = 0; x < task.getActionCount(); x++) {
            if (task.getAction(x).getClass().getName().equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * add keys to a new Keylist in the order defined by the order sequence. Keys of the order sequence are compared in lower case
     *
     * @param p
     *            properties where the keys are stored
     * @param order
     *            order definition seperated by ','. Maybe null for a Properties without keyordering
     * @return Arraylist with the ordered keys first, followed by all other keys of p
     */
    private static ArrayList orderedKeys(Properties p, String order) {
        StringTokenizer st;
        String key;
        ArrayList keyList;

        keyList = new ArrayList();
        if (order != null) {
            st = new StringTokenizer(order, ",");
            while (st.hasMoreTokens() && p.size() > 0) {
                key = st.nextToken().trim().toLowerCase();
                if (p.containsKey(key)) {
                    keyList.add(key);
                }
            }

        }

        ArrayList keyList2 = new ArrayList(p.keySet());
        keyList2.removeAll(keyList);
        keyList.addAll(keyList2);
        return keyList;
    }

    /**
     * construct a properties-Object from a key-value-list
     *
     * @param s
     *            String with a semicolon separated list (key=value;...)
     * @return Properties
     */
    private static Properties parseProperties(String s) {
        Properties p;

        p = new Properties();
        StringTokenizer st = new StringTokenizer(s, ";=", true);
        while (st.hasMoreTokens()) {
            // read key
            String key = st.nextToken();
            // pass '='
            st.nextToken();
            String value = st.nextToken();
            if (st.hasMoreTokens()) {
                st.nextToken();
            }
            p.put(key, value);
        }
        return p;
    }

    /**
     *
     * @param task
     *            scheduletask to search for a free action class
     * @return the name of searched classname not being used, maybe null, if not existent
     */
    private static String findFreeActionClass(ScheduleTask task) {
        String[] names = ScheduleUtils.getSchedulerNames(Scheduler.getInstance());
        for (int i = 0; i < names.length; i++) {
            if (hasAction(task, names[i])) {
                return names[i];
            }
        }
        return null;
    }

    /**
     * generates a new user session and registers it
     *
     * @return the new session
     */
    private static TaskToken newSession() {
        TaskToken session = TaskToken.create();
        session.touch();
        sessions.add(session);
        return session;
    }

    /**
     * show a report page with parameters to set report properties. Activate (dynamic) class; set propertysets
     *
     * @param out
     *            output stream where report is written to
     * @param properties
     *            request data
     * @throws IOException
     */
    private static void showReportPage(OutputStream out, Properties properties) throws IOException {
        Properties p1, p2;
        String szSessionID;
        ScheduleReport schedreport;
        Object next;
        ScheduleTask task;
        ErrorCollector error;
        String taskName;
        String scheduleName;
        String reportScheduleName;
        int i;
        Scheduler scheduler;
        String dynamicClass;
        String szReport;
        String key2;
        String szBuffer;
        String szBuffer3;
        Object[] actvar;
        String szBuffer2;
        String deleteButton;
        /**
         * Properties with values if error occurs. They are put into p1 to show the user the values which caused the exception.
         */
        Properties p3;
        String newproperty;
        String newvalue;

        error = new ErrorCollector();

        p3 = new Properties();
        p1 = new Properties(); // final parameters for rendering

        szSessionID = properties.getProperty("sessionid");

        taskName = properties.getProperty("taskname");
        scheduleName = properties.getProperty("report_name");
        reportScheduleName = properties.getProperty("report_name");

        dynamicClass = properties.getProperty("report_dymamic_class");

        properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + szSessionID); // create address with new sessionid
        p1.put("0", properties.getProperty("adress"));

        p1.put("taskname", taskName);

        // get report data
        p2 = extractWithPrefix(properties, "report_property_");
        szReport = p2.getProperty("report", "").replace('"', ' ').trim();
        p2.put("report", szReport);
        // check task
        task = Scheduler.getInstance().getTask(taskName);
        if (properties.containsKey("btn_reportsave") || properties.containsKey("btn_report_showallprops") || properties.containsKey("btn_reportok")) {
            // swap it to parameter list

            newproperty = p2.getProperty("newproperty");
            newvalue = p2.getProperty("newproperty_value");
            p2.remove("newproperty");
            p2.remove("newproperty_value");

            if (scheduleName == null || scheduleName.length() == 0) { // report not existent
                reportScheduleName = properties.getProperty("report_schedule_name");
                if (reportScheduleName == null || reportScheduleName.length() == 0) {
                    error.add(configTypeLabel, ScheduleUtils.localize("ERR_Report_setScheduleName"));
                } else {
                    // add the new report to the task

                    if (task != null) {
                        try {
                            task.addReport(reportScheduleName, p2);
                            scheduleName = reportScheduleName;
                            properties.put("report_name", reportScheduleName);
                        } catch (ScheduleException e) {
                            error.add(configTypeLabel, e.getLocalizedMessage());
                        }
                    }
                }
            }
            // now go on editing report
            if (error.count() == 0) {
                // store properties,add property, if received

                if (newproperty != null && newproperty.length() > 0) {
                    p2.put(newproperty, newvalue);
                }

                // save all property values
                schedreport = task.getReport(scheduleName);
                properties.put("report_name", reportScheduleName); // synchronize address

                schedreport.setDynamicPropertiesClass(dynamicClass);

                schedreport.addAllProperties(p2);
                // test if report is valid
                try {

                    // load report properties if only one property is present or if "btn_report_showallprops"
                    HashMap property_types = null;
                    if (properties.containsKey("btn_report_showallprops") || (schedreport.getProperties().size() == 1)) {
                        Engine db3 = new Engine();
                        db3.setReportFile(szReport);

                        p2 = getPromptDefaults(db3);
                        property_types = getPromptTypes(db3);

                        // remove prompt properties not related to report
                        Object[] props = schedreport.getProperties().keySet().toArray();
                        for (int i3 = 0; i3 < props.length; i3++) {
                            szBuffer = props[i3].toString();
                            if (szBuffer.startsWith("prompt") && !p2.containsKey(szBuffer)) {
                                schedreport.removeProperty(szBuffer);
                            }
                        }

                    }

                    // add all properties from report, existing values take precedence over the defaults
                    p2.putAll(schedreport.getProperties()); // read back properties, e.g. export format
                    schedreport.addAllProperties(p2);

                    // reread prompt types from model
                    if (property_types != null) {
                        actvar = property_types.keySet().toArray();
                        String type;
                        int type2;
                        for (int i2 = 0; i2 < actvar.length; i2++) {
                            type = actvar[i2].toString();
                            type2 = ((Integer)property_types.get(type)).intValue();
                            try {
                                schedreport.setPropertyType(type, type2);
                            } catch (ScheduleException e) {}
                        }
                    }
                } catch (ReportException e1) {
                    error.add(unknownTypeLabel, e1.getMessage());
                    p3.put("report_name", reportScheduleName);
                    p3.put("report", szReport);
                }

            }
            Scheduler.getInstance().saveXML();
            // modify properties
            p1.putAll(p3);

            if (szReport == null || szReport.length() == 0) {
                error.add(configTypeLabel, ScheduleUtils.localize("ERR_Report_No_Report_Path"));
            }
        }

        // btn_propertydelete_{report_property_name}
        szBuffer = findKeyWithPrefix("btn_propertydelete_", properties);
        if (szBuffer != null) { // key found, delete this property
            key2 = szBuffer.substring("btn_propertydelete_".length(), szBuffer.length());
            task.getReport(scheduleName).removeProperty(key2);
        }
        // print friendly page

        // retrieve that report
        if (scheduleName == null || scheduleName.length() <= 0 || szReport == null || szReport.length() <= 0) {
            // new report
            p1.put("field_report_schedule_name",
                    "<input type=\"text\" name=\"report_schedule_name\" value=\"{report_schedule_name}\" {report_schedule_name_disabled} size=\"45\">");

        } else { // name set
            p1.put("report_schedule_name", ScheduleUtils.escapeText(scheduleName));
            p1.put("field_report_schedule_name", "<b>" + ScheduleUtils.escapeText(scheduleName) + "</b>");

            schedreport = task.getReport(scheduleName);
            if (schedreport.getDynamicPropertiesClass() != null) {
                p1.put("report_dymamic_class", schedreport.getDynamicPropertiesClass());
            }

            // display all report properties in a table
            p2 = schedreport.getProperties();
            scheduler = Scheduler.getInstance();
            for (i = 0; i < scheduler.getDynamicPropertiesClassCount(); i++) {
                scheduler.getDynamicPropertiesClass(i);
            }

            // show the error messages of an invalid report

            if (!schedreport.isValid()) {
                if (!p1.containsKey("1")) {
                    szBuffer = "";
                    String[] errs = schedreport.getErrorMessages();
                    if (errs.length > 0) {
                        for (int z = 0; z < errs.length; z++) {
                            szBuffer += errs[z] + (z < (errs.length - 1) ? "<br>" : "");
                        }
                        error.add(unknownTypeLabel, szBuffer);
                    }
                }
            }
        }

        szBuffer = "";
        propertyTable.clearRows();

        // render the export format selection
        StringBuffer sb = new StringBuffer(100);
        szBuffer3 = "";
        Properties htmlSelect_properties = new Properties();
        htmlSelect_properties.put("size", "1");
        htmlSelect_properties.put("name", "report_property_export_fmt");

        String[] values = (String[])exportFormats.toArray(new String[exportFormats.size()]);
        HtmlSelectHelper.writeSelectOptions(sb, values, values, exportFormats.indexOf(p2.getProperty("export_fmt", "pdf")), htmlSelect_properties);
        szBuffer2 = sb.toString();
        szBuffer = ScheduleUtils.localize("ReportConfig_Export_Format");
        String[] s1 = {szBuffer + ":", szBuffer2, szBuffer3};
        propertyTable.addRow(s1);
        p2.remove("export_fmt");
        // render the other properties
        Object[] ii2 = p2.keySet().toArray();
        for (i = 0; i < ii2.length; i++) {// search all properties and render them
            next = ii2[i];
            key2 = next.toString();
            if (!key2.equals("report")) {
                szBuffer3 = "";
                szBuffer = "";

                szBuffer2 =
                        "<input type=\"text\" name=\"report_property_" + key2 + "\" value=\"{report_property_" + key2 + "}\">";
                deleteButton =
                        "<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_propertydelete_"
                                + key2 + "\">";

                if (task.getReport(scheduleName) != null) {
                    // denote type of this parameter if not string
                    int type = task.getReport(scheduleName).getPropertyType(key2);
                    switch (type) {

                        case 6: // number
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_number.gif\" title=\"{lbl_Promptfield_of_type_number}\" align=\"center\">";
                            break;
                        case 7: // currency
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_currency.gif\" title=\"{lbl_Promptfield_of_type_currency}\" align=\"center\">";
                            break;
                        case 8: // boolean
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_boolean.gif\" title=\"{lbl_Promptfield_of_type_boolean}\" align=\"center\">";
                            break;
                        case 9: // date
                            szBuffer3 = "{lbl_forExample}: Date(2005,12,24)";
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_date.gif\" title=\"{lbl_Promptfield_of_type_date}\" align=\"center\">";
                            break;
                        case 10: // time
                            szBuffer3 = "{lbl_forExample}: Time(12,00,00)";
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_time.gif\" title=\"{lbl_Promptfield_of_type_time}\" align=\"center\">";
                            break;
                        case 11: // string
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_string.gif\" title=\"{lbl_Promptfield_of_type_string}\" align=\"center\">";
                            break;
                        case 14: // binary
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_binary.gif\" title=\"{lbl_Promptfield_of_type_binary}\" align=\"center\">";
                            break;
                        case 15: // datetime
                            szBuffer3 = "{lbl_forExample}: DateTime(2005,12,24,12,00,00)";
                            szBuffer = "<img border=\"0\" src=\"{0}&picture=prompt_datetime.gif\" title=\"{lbl_Promptfield_of_type_datetime}\" align=\"center\">";
                            break;
                        default:
                            break;
                    }
                }

                String[] s2 = {szBuffer + " " + key2 + ":", szBuffer2, deleteButton, szBuffer3};
                propertyTable.addRow(s2);
            }

        }

        // write other parameters

        p1.putAll(addPrefix(p2, "report_property_"));

        p1.put("2", propertyTable.toCompactHtml());
        // if error count>0 add to parameters
        if (error.count() > 0) {
            p1.put("1", error.renderList());
        } else if (properties.containsKey("btn_reportok") && error.count() == 0) {
            // ok pressed and no errors occured => behave like back-button
            properties.put("btn_report_back", "back");
        }
        if (properties.containsKey("btn_report_back")) {
            // back clicked - show task detail page
            p1.put("page", "taskedit");
            String addressWithSessionId = properties.getProperty("adress");
            int x2 = addressWithSessionId.indexOf("&sessionid");
            if (x2 > 0) {
                // we have found a sessionid-parameter in address.
                // now remove the sessionid from address, which belongs to the old session.
                // we let it be ready for a new session to pass it to the task-page (showTaskPage())
                addressWithSessionId = addressWithSessionId.substring(0, x2);
                properties.put("adress", addressWithSessionId);
            }
            showTaskPage(out, properties);
            return;
        }

        out.write(renderTemplate("Report.html", p1));
        out.flush();

    }

    private static boolean hasValidSession(String sessionid) {
        for (int i = 0; i < sessions.size(); i++) {
            Object obj = sessions.get(i);
            if (obj.equals(sessionid)) {
                return ((TaskToken)obj).getLastAccess() + 3000000 >= System.currentTimeMillis();
            }
        }
        return false;
    }

    /**
     * simply return view schedule log page
     *
     * @param out
     *            OutputStream to write the page content to
     * @param properties
     *            client request or last page call containing task-specific informations
     * @throws IOException
     *             On problems with the input or output stream
     */
    private static void showLog(OutputStream out, Properties properties) throws IOException {
        out.write(ScheduleUtils.getLogFileContent().getBytes()); // print logfile
        out.flush();

    }

    /**
     * Show general configuration options of the scheduler
     *
     * @param out
     *            OutputStream to write the page content to
     * @param properties
     *            client request or last page call containing task-specific informations
     * @throws IOException
     *             On problems with the input or output stream
     */
    private static void showConfigPage(OutputStream out, Properties properties) throws IOException {
        Properties page = new Properties();
        ErrorCollector error;

        error = new ErrorCollector();

        // reset button restores default server settings
        if (properties.containsKey("btn_resetscheduler")) {
            Scheduler.getInstance().resetScheduler();
            // after reset reboot session
            Properties p3 = new Properties();
            p3.put("adress", properties.getProperty("adress"));
            p3.put("clientadress", properties.getProperty("clientadress"));
            sessions.clear();
            showPasswordPage(out, p3);
            return;

        }
        String szSessionID = properties.getProperty("sessionid");
        Scheduler scheduler = Scheduler.getInstance();
        properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + szSessionID); // create address with new sessionid
        page.put("0", properties.getProperty("adress"));

        // get data from webpage
        Properties p2 = extractWithPrefix(properties, "runtime_property_");

        // have any save been pressed?
        if (properties.containsKey("btn_configsave") || properties.containsKey("btn_configok")) {
            // logging settings
            if (properties.containsKey("enable_log")) {
                Scheduler.setLogEnabled(true);

                if (properties.containsKey("config_log_level")) {
                    Scheduler.setLogLevel(Integer.parseInt(properties.getProperty("config_log_level")));
                }
                if (properties.containsKey("config_log_path")) {
                    Scheduler.setLogFile(properties.getProperty("config_log_path"));
                }

            } else {
                Scheduler.setLogEnabled(false);
            }

            // common runtime settings

            String key2;
            Object obj;
            for (Iterator it = p2.keySet().iterator(); it.hasNext();) {
                // write all parameters into the runtime properties
                obj = it.next();
                key2 = obj.toString();

                scheduler.setScheduleRuntimeProperty(key2, (String)p2.getProperty(key2));
            }
            Scheduler.getInstance().saveXML(); // store server settings

            if (properties.containsKey("btn_configok")) { // jump back to mainpage
                properties.put("btn_config_back", "Back");
            }
        }

        if (properties.containsKey("btn_config_back")) {
            // back to main page
            showMainPage(out, properties);
            return;
        }

        // check if any delete for custom actions is triggered

        String szKey = findKeyWithPrefix("btn_customaction_delete_", properties);
        if (szKey != null) {
            // delete one action
            String customactionclass = szKey.substring("btn_customaction_delete_".length(), szKey.length());
            try {
                ScheduleUtils.registerTask(customactionclass); // remove customaction
            } catch (ScheduleException se) {
                error.add(configTypeLabel, se.getLocalizedMessage());
            }
        }

        // check if necessary classpath for java mail is provided, if not, display error message
        try {
            ScheduleUtils.createAction("com.inet.report.schedule.EmailAction");
        } catch (NoClassDefFoundError e) {
            page.put("3",
                    "<table border=\"1\" cellspacing=\"0\" cellpadding=\"10\" bgcolor=\"#FFFBC0\"><tr><td>" + ScheduleUtils.localize("ERR_Action_Email_Jar_Missing")
                            + "</td></tr></table>");
            page.put("scheduleroption_email_props_disabled", "disabled");

        } catch (Exception e) {
            page.put("scheduleroption_email_props_disabled", "disabled");
        }

        // show active custom actions (with delete button)
        customActionTable.clearRows();
        Scheduler.CustomActionDefinition cluster;
        for (int i = 0; i < scheduler.getCustomActionCount(); i++) {
            cluster = scheduler.getCustomAction(i);
            String delButton =
                    "<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_customaction_delete_"
                            + cluster.getClassName() + "\">";

            String[] s1 = {String.valueOf(i + 1), cluster.getName(), cluster.getClassName(), cluster.getPath(), delButton};
            customActionTable.addRow(s1);
        }

        // add this table above the custom button
        if (customActionTable.getRowCount() > 0) {
            page.put("2", customActionTable.toCompactHtml());
        } else {
            page.put("2", ScheduleUtils.localize("SchedulerOption_No_Custom_Actions")); // no action defined until now
        }

        // set values
        if (Scheduler.isLogEnabled()) {
            page.put("config_enable_log_checked", "checked");
            page.put("level_" + Scheduler.getLogLevel() + "_selected", "selected");
            page.put("config_log_path", Scheduler.getLogFile());
        }

        // set controller propertys
        Properties p0 = scheduler.getScheduleRuntimeProperties();

        // select the used email authentication ("SchedulerOption_xxx" is the representation for the number)
        if (p0.containsKey("emailauth")) {
            int emailauth = Integer.parseInt(p0.getProperty("emailauth"));
            switch (emailauth) {
                case 0:
                    page.put("SchedulerOption_None", "selected");
                    break;
                case 1:
                    page.put("SchedulerOption_SMTP", "selected");
                    break;
                case 2:
                    page.put("SchedulerOption_POP3", "selected");
                    break;
                case 3:
                    page.put("SchedulerOption_POP3_SMTP", "selected");
                    break;
                default:
                    // unknown value
                    break;
            }

        }

        if (error.count() > 0) {
            page.put("1", error.renderList());
        }

        // copy all other parameters
        page.putAll(addPrefix(p0, "runtime_property_"));

        out.write(renderTemplate("Config.html", page));
        out.flush();
    }

    /**
     * returns the first key from map that starts with the given prefix
     *
     * @param c
     *            prefix
     * @param map
     *            map
     * @return the found key or null
     */
    private static String findKeyWithPrefix(String c, Properties map) {
        String szKey;
        szKey = null;
        Object[] ii = map.keySet().toArray();
        for (int i = 0; i < ii.length; i++) {
            szKey = ii[i].toString();
            if (szKey.startsWith(c)) {
                return szKey;
            }
        }
        return null;
    }

    /**
     * extract all properties that start with prefix and return new Properties, that only contains the remaining parts of the keys
     *
     * @param p
     *            Properties
     * @param strPrefix
     *            prefix
     * @return Properties, that only contains the remaining keys
     */
    private static Properties extractWithPrefix(Properties p, String strPrefix) {
        Object[] p2;
        Object next;
        Properties data;
        String key2;

        data = new Properties();
        p2 = p.keySet().toArray();
        for (int i = 0; i < p2.length; i++) {
            next = p2[i];
            key2 = next.toString();
            if (key2.startsWith(strPrefix)) {
                // cut off prefix
                data.put(key2.substring(strPrefix.length(), key2.length()), p.getProperty(key2));
            }
        }
        return data;
    }

    /**
     * copies all keys from data and adds a common prefix
     *
     * @param data
     *            the input properties
     * @param prefix
     *            the prefix that should be added
     * @return properties with prefixed keys
     */
    private static Properties addPrefix(Properties data, String prefix) {
        Object[] p2;
        Object next;
        Properties s;
        String key2;

        s = new Properties();
        p2 = data.keySet().toArray();
        for (int i = 0; i < p2.length; i++) {
            next = p2[i];
            key2 = next.toString();
            s.put(prefix + key2, data.getProperty(key2));
        }
        return s;
    }

    /** render html page by addressing it as resource */
    private static byte[] renderTemplate(String name, Properties parameters) {
        return TemplateRenderer.render(name, parameters, templateConfig);
    }

    /** allow access to the file as resource even in case of packed resource as jar file */
    private static byte[] loadTemplate(String name) throws IOException {
        if (!isTemplateResourceName(name)) {
            throw new IOException("Invalid template name: " + name);
        }
        return TemplateRenderer.load(name, templateConfig);
    }

    /**
     * checks that a requested resource name stays inside the template folder
     *
     * @param name
     *            resource name relative to the template folder
     * @return false if the name leaves the template folder
     */
    private static boolean isTemplateResourceName(String name) {
        if (name == null) {
            return true;
        }
        String path = name.replace('\\', '/');
        if (path.startsWith("/") || path.indexOf(':') >= 0) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            if ("..".equals(st.nextToken().trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * renders an error message from the category and its message and stores it as parameter "1"
     *
     * @param p1
     *            properties, where the error message is stored
     * @param error
     *            error category
     * @param message
     *            error message
     */
    private static void setErrorMessage(Properties p1, String error, String message) {
        String newmessage;
        StringBuffer data = new StringBuffer();

        data.append("<table border=\"2\" cellspacing=\"0\" bordercolor=\"#FF0000\" cellpadding=\"10\"><tr><td >");
        data.append("<font color=\"#FF0000\"><b>" + error + "</b><br>");
        data.append(message + "</font>");
        data.append("</td></tr></table>");

        newmessage = data.toString();
        p1.put("1", newmessage);
    }

    /**
     * returns the indices from 0 to max for which a key of prefix and index exists
     *
     * @param p
     *            Properties including all keys
     * @param prefix
     *            prefix
     * @param max
     *            highest index to check
     * @return array with all found indices
     */
    private static int[] getCheckedIndices(Properties p, String prefix, int max) {
        IntList list;

        list = new IntList();
        for (int i = 0; i < max + 1; i++) {
            if (p.containsKey(prefix + i)) {
                list.addElement(i);
            }
        }
        return list.toArray();
    }

    /**
     * creates a parameter for each corresponding prefix,index pair. v contains the indices that gets a checked flag
     *
     * @param v
     *            selected indices
     * @param prefix
     *            target prefix
     * @param max
     *            max count of prefixed keys without trailing index
     * @return Properties containing all keys from prefix and corresponding integers from 0 to max-1 and checked for those being also contained by v
     */
    private static Properties createIndexedProperties(int[] v, String prefix, int max) {
        Properties p;

        p = new Properties();
        for (int j = 0; j < max; j++) {
            p.put(prefix + j, "");
        }

        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                p.put(prefix + v[i], "checked");
            }
        }
        return p;
    }

    /**
     * creates a properties with checked entries for each key and index. v contains all values set to checked
     *
     * @param v
     *            values set to checked
     * @param prefix
     *            prefix used for all keys
     * @return key->index pairs
     */
    private static Properties createCheckedProperties(int[] v, String prefix) {
        Properties p;

        p = new Properties();
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                p.put(prefix + v[i], "checked");
            }
        }
        return p;
    }

    /**
     * parses a string list of integers and returns them as array
     *
     * @param line
     *            string list with decimal non negativ integers
     * @return parsed array
     * @throws NumberFormatException
     *             when some non integer value is detected
     */
    private static int[] parseIntList(String line) throws NumberFormatException {
        String separator;
        String tmp;
        int i;

        if (line == null || line.length() == 0) {
            return null;
        }

        ArrayList list = new ArrayList();

        // allow , as list separator only
        separator = ",";
        int c = -1, a;

        StringTokenizer tokens = new StringTokenizer(line, separator);
        while (tokens.hasMoreTokens()) {
            tmp = tokens.nextToken().trim();
            if (!tmp.equals(separator)) {
                for (int j = 0; j < tmp.length(); j++) {
                    a = tmp.charAt(j);
                    if (a < '0' || a > '9') {
                        throw new NumberFormatException("not an number");
                    }
                    if (c == -1) {
                        c = a - '0';
                    } else {
                        c = c * 10 + a - '0';
                    }
                }
                list.add(new Integer(c));
                c = -1;
            }
        }
        if (c != -1) {
            list.add(new Integer(c));
        }

        if (list.size() == 0) {
            return null;
        }
        int[] data = new int[list.size()];
        for (i = 0; i < data.length; i++) {
            data[i] = ((Integer)list.get(i)).intValue();
        }
        return data;
    }

    /**
     * comma separated list as string of indices
     *
     * @param v
     *            integer array
     * @return String separated with , from all values in v
     */
    private static String joinIntList(int[] v) {
        if (v == null || v.length == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(v.length * 2);
        for (int i = 0; i < v.length; i++) {
            sb.append(v[i]);
            if (i < v.length - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * get the display configuration of an action class from the properties file named after the class
     *
     * @param actionClass
     *            Class
     * @return Properties
     */
    private static Properties loadActionDisplayConfig(Class actionClass) {
        Properties properties = new Properties();
        try {
            properties.load(actionClass.getResource(
                    actionClass.getName().substring(actionClass.getName().lastIndexOf('.') + 1, actionClass.getName().length()) + ".properties").openStream());
        } catch (Throwable t) {
            if (ScheduleUtils.isWarnEnabled()) {
                ScheduleUtils.logWarn("no display configuration file found for action class:" + actionClass.getName() + "   at "
                        + actionClass.getName().substring(actionClass.getName().lastIndexOf('.') + 1, actionClass.getName().length()) + ".properties");
            }
        }
        return properties;
    }

    /**
     * get default values of a schedulereport and return them as p0 Properties. The existing prompt values will be added in a field of a new Properties instance and will be
     * returned.<br>
     * Preset of exportformat: e.g. <code>export_fmt=pdf</code>. <br>
     * format of field values: e.g. <code>promptname=4711</code>.
     *
     * @param model
     *            the Engine with the configured prompt values
     * @return Properties with the default prompt values of the model up to the time of calling this Method
     * @throws ReportException
     */
    private static Properties getPromptDefaults(Engine model) throws ReportException {
        // always set export_fmt pdf.
        Properties p0 = new Properties();
        p0.put("export_fmt", "pdf");
        // get defaults of model
        for (int i = 0; i < model.getFields().getPromptFieldsCount(); i++) {
            PromptField prompt = model.getFields().getPromptField(i);
            String prompt_default = prompt.getDefaultPromptValuesAsString();
            if (prompt.getAllowMultipleValues()) {
                p0.put(("prompt" + prompt.getName()).toLowerCase(), prompt_default);
            } else {
                if ((prompt_default != null) && prompt_default.startsWith("[") && prompt_default.endsWith("]")) {
                    p0
                            .put(("prompt" + prompt.getName()).toLowerCase(), prompt_default.substring(1, prompt_default.length() - 1));
                } else {
                    p0.put(("prompt" + prompt.getName()).toLowerCase(),
                            ((prompt_default != null) && (prompt.getDefaultPromptValues() != null) && (prompt.getDefaultPromptValues().length > 0) && (prompt
                                    .getDefaultPromptValues()[0] != null)) ? prompt.getDefaultPromptValues()[0].toString() : "");
                }
            }
        }
        return p0;
    }

    /**
     * get the value types of the prompt fields of a report.<br>
     * format of field values: e.g. <code>promptname=4</code>.
     *
     * @param model
     *            the Engine with the configured prompt values
     * @return map with the value types of the prompt fields
     * @throws ReportException
     */
    private static HashMap getPromptTypes(Engine model) throws ReportException {
        // get types of model
        HashMap map = new HashMap(model.getFields().getPromptFieldsCount());
        for (int i = 0; i < model.getFields().getPromptFieldsCount(); i++) {
            PromptField prompt = model.getFields().getPromptField(i);
            map.put(("prompt" + prompt.getName()).toLowerCase(), new Integer(prompt.getValueType()));
        }
        return map;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.RequestHandler#handleRequest(java.net.Socket, java.lang.Object, java.lang.Object, java.io.OutputStream, java.util.Properties)
     */
    @Override
    public void handleRequest(Socket socket, Object request, Object context, OutputStream out, Properties properties) throws Exception {
        respond(context, out, properties);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.RequestHandler#acceptsRequest(java.util.Properties)
     */
    @Override
    public boolean acceptsRequest(Properties properties) {
        return "scheduler".equals(properties.getProperty("init"));
    }

    private static void initTemplates(Properties properties) {

        templateConfig = new ExtensionInfo();
        templateConfig.targetClass = Scheduler.class;
        templateConfig.key = "server/webTemplates/";
        templateConfig.aliases = taskParamNames;
        templateConfig.resources = ScheduleUtils.getResources();
        templateConfig.dependencies = reservedParamNames;
        templateConfig.name = new String(renderTemplate("head.html", properties));
        templateConfig.label = new String(renderTemplate("foot.html", properties));
    }

}

/*
 * Serves the scheduler's administration pages. serve renders each page into an in-memory buffer
 * and sends it with a content header, or sends an error page when anything is thrown. dispatch
 * decodes the form fields, answers pictures, stylesheets, static html and the log, and checks that
 * the scheduler is enabled and the client address allowed. It then routes by session and page to
 * the main, task, report, action, config or password writers. Sessions sit in a static list and
 * lapse after 50 idle minutes. The writers apply submitted buttons to the Scheduler singleton,
 * persist with saveXML, fill templates from Properties and hand off to each other.
 */
package com.inet.report.schedule.server;

import com.inet.report.Engine;
import com.inet.report.License;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.RequestHandler;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.StringList;
import com.inet.report.schedule.ErrorAction;
import com.inet.report.schedule.ScheduleAction;
import com.inet.report.schedule.ScheduleException;
import com.inet.report.schedule.ScheduleExecution;
import com.inet.report.schedule.ScheduleExecutionFactory;
import com.inet.report.schedule.ScheduleReport;
import com.inet.report.schedule.ScheduleTask;
import com.inet.report.schedule.ScheduleUtils;
import com.inet.report.schedule.Scheduler;
import com.inet.report.serverutilities.ServerStringUtils;
import com.inet.report.serverutilities.ServiceDescriptor;
import com.inet.report.util.ByteWriter;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public final class ScheduleErrorWriter implements RequestHandler {

   /**
    * Table layouts kept in static fields and shared by all requests; each page writer calls
    * clearRows before refilling its table. Header cells hold {lbl_...} placeholders that are
    * filled when the template is rendered.
    */
   private static HtmlTable mainTable = new HtmlTable();
   private static HtmlTable actionTable = new HtmlTable();
   private static HtmlTable reportTable = new HtmlTable();
   private static HtmlTable propertyTable = new HtmlTable();
   private static HtmlTable customActionTable = new HtmlTable();

   /**
    * Template descriptor built lazily by initTemplates on the first dispatch or writeError call. A
    * null value signals that it still has to be built, and every template load reads it.
    */
   private static ServiceDescriptor webTemplate = null;

   /**
    * Live sessions as CountedKey objects. newSession adds them, dispatch removes an expired entry
    * it finds, and writeConfigPage clears the whole list on a scheduler reset. Lookups compare
    * each entry with the raw session id string through CountedKey.equals.
    */
   private static final ObjectList sessionList = new ObjectList();

   /**
    * Export formats offered by the report page's select, in this order; the selected entry is
    * found by the index of the report's export_fmt value. The constructor drops svg when the
    * engine's major version is below 7, and because the list is static that removal affects every
    * later instance too.
    */
   public static StringList exportFormats = new StringList(new String[]{"csv", "data", "htm", "pdf", "ps", "ps2", "ps3", "rtf", "txt", "xls", "svg", "xml", "java", "jra", "jar"});

   /**
    * Formatters built once for the JVM default locale at class load. dateTimeFormat shows the
    * current time and next executions on the main page; dateFormat renders and pre-fills task
    * start and end dates.
    */
   public static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
   private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

   /**
    * Error category titles translated once at class load. They are used as the heading of
    * ErrorPanel entries and setErrorMessage boxes.
    */
   private static String errorTypeUnknown = ScheduleUtils.translate("ERR_Type_Unknown");

   private static String errorTypeFormat = ScheduleUtils.translate("ERR_Type_Format");

   private static String errorTypeConfig = ScheduleUtils.translate("ERR_Type_Config");

   /**
    * Passed to the template descriptor as requiredLibraries in initTemplates; the names match the
    * request keys for the task name and for the two report name fields.
    */
   private static final String[] contextKeys = new String[]{
           "taskname",
           "report_name",
           "report_schedule_name"
   };


   static {

      // Main table headers define the nine columns that writeMainPage fills per task: row number,
      // name link, status, warning icon, next execution, last status, and three button forms. The
      // report and action tables share the four-column header that follows.
      String[] tmp = new String[]{"#", "{lbl_Main_task_name}", "{lbl_Main_task_status}", "", "{lbl_Main_task_nextExecTime}", "{lbl_Main_task_last_Exec}", "", "", ""};
      mainTable.setHeaders(tmp);
      tmp = new String[]{"#", "{lbl_Name}", "", ""};
      reportTable.setHeaders(tmp);
      actionTable.setHeaders(tmp);
      // Custom action rows carry number, name, class, class path and a delete button. The property
      // table has four blank headers; its rows hold three cells on the action page and four on the
      // report page.
      tmp = new String[]{"#", "{lbl_Name}", "{lbl_ActionConfig_ClassName}", "{lbl_ActionConfig_Class_Path_Entry}", ""};
      customActionTable.setHeaders(tmp);
      tmp = new String[]{"", "", "", ""};
      propertyTable.setHeaders(tmp);
   }

   /**
    * Runs for each handler instance, but it edits the static exportFormats list, so the svg entry
    * disappears for the whole JVM once any instance sees a major version below 7.
    */
   public ScheduleErrorWriter() {
      if (Engine.getMajorVersion() < 7) {
         ScheduleErrorWriter.exportFormats.remove("svg");
      }
   }

   /**
    * Renders into a ByteWriter first so that the total length is known before writeContentHeader
    * runs, using the content type that dispatch leaves in properties. If anything is thrown,
    * including an Error, the partly filled buffer is dropped and a fresh one receives the error
    * page, sent as UTF-8 HTML. A failure while writing that error page propagates to the caller.
    */
   private static void serve(Object client, OutputStream socketOutputStream, Properties properties) throws Exception {
      ByteWriter b = null;
      
      try {
         b = new ByteWriter();
         dispatch(b, properties);
         ReportViewerSupport.writeContentHeader(client, socketOutputStream, b.size(), properties.getProperty("content"));
         ReportViewerSupport.writeChunked(socketOutputStream, b.toByteArray(), 0, b.size());
      } catch (Throwable ex) {
         b = new ByteWriter();
         writeError(b, properties, ex);
         ReportViewerSupport.writeContentHeader(client, socketOutputStream, b.size(), "text/html; charset=UTF-8");
         ReportViewerSupport.writeChunked(socketOutputStream, b.toByteArray(), 0, b.size());
      }
   }

   /**
    * Routes one request, and the order of the checks matters. Pictures and stylesheets are
    * answered before decoding and before the enabled and address checks, so they load even when
    * the scheduler is switched off. The address defaults to ?init=scheduler, which acceptsRequest
    * recognises, and every later link and form target is built by appending to it.
    */
   private static void dispatch(OutputStream socketOutputStream, Properties properties) throws IOException {

      properties.put("content", "text/html; charset=UTF-8");
      properties.put("adress", "?init=scheduler");

      // One-time template setup; later requests see a non-null descriptor and skip it.
      if (webTemplate == null) {
         initTemplates(properties);
      }

      if (properties.containsKey("picture")) {
         properties.put("content", "image/gif");
         writePicture(socketOutputStream, properties);
         return;
      }

      if (properties.containsKey("stylesheet")) {
         properties.put("content", "text/css");
         writeStylesheet(socketOutputStream, properties);
         return;
      }

      Object[] postKeys;
      String key;
      String value;
      String unescapedKey;

      // Decodes every field in place. The keys are copied to an array first because the loop
      // removes and re-adds entries, which would disturb iteration over the live key set. Each key
      // is normalized and HTML-unescaped, each value URL-decoded as UTF-8 and then HTML-unescaped;
      // for example the value 10%3A30+am becomes "10:30 am". A null value leaves its key removed.
      postKeys = properties.keySet().toArray();
      for (int i = 0; i < postKeys.length; i++) {
         key = postKeys[i].toString();
         value = properties.getProperty(key);
         unescapedKey = ScheduleUtils.unescapeHtml(ServerStringUtils.normalizeKey(key));
         properties.remove(key);
         if (value != null) {
            properties.put(unescapedKey, ScheduleUtils.unescapeHtml(URLDecoder.decode(value, "UTF-8")));
         }
      }

      // A disabled scheduler or a blocked client address ends the request here with an error page,
      // before any session is looked at.
      if (!ReportViewerSupport.isSchedulerEnabled()) {
         writeError(socketOutputStream, properties, new RuntimeException(ScheduleUtils.translate("ERR_Runtime_schedulerIsDeactivated")));
         return;
      }

      if (!ReportViewerSupport.isAddressAllowed(properties.getProperty("clientadress"))) {
         writeError(socketOutputStream, properties, new RuntimeException(ScheduleUtils.translateFormat("ERR_Runtime_adressIsBlocked", new String[]{properties.getProperty("clientadress")})));
         return;
      }

      // Static html pages need no session; writeHtml hands the address to the template as slot 0.
      if (properties.containsKey("html")) {
         properties.put("adress", properties.getProperty("adress"));
         writeHtml(socketOutputStream, properties);
         return;
      }

      // The log is returned only for a session that hasValidSession accepts; without one the
      // request falls through to the normal page routing below.
      if (properties.containsKey("log") && hasValidSession(properties.getProperty("sessionid"))) {
         properties.put("adress", properties.getProperty("adress"));
         writeLog(socketOutputStream);
         return;
      }

      // When ScheduleUtils.isSaxAvailable reports false, an error page with the Java version
      // message is returned instead of any scheduler page.
      if (!ScheduleUtils.isSaxAvailable()) {
         writeError(socketOutputStream, properties, new RuntimeException(ScheduleUtils.translate("ERR_Runtime_javaVersion")));
         return;
      }

      // A request with a session id is matched against sessionList; when several entries match,
      // the last one in the list is used. A missing or expired session (lastUsed plus 3000*1000
      // ms, that is 50 minutes, before now) is removed, and the request is dispatched again with
      // only the address and client address, which lands on the password page because no session
      // id remains.
      if (properties.containsKey("sessionid")) {

         final String sessionId = properties.getProperty("sessionid");
         final int count = sessionList.size();

         Object obj;
         CountedKey sessionIdKey = null;

         for (int i = 0; i < count; i++) {
            obj = sessionList.get(i);
            if (obj.equals(sessionId)) {
               sessionIdKey = (CountedKey) obj;
            }
         }

         if ((sessionIdKey == null) || (sessionIdKey.getLastUsed() + 3000 * 1000 < System.currentTimeMillis())) {

            if (sessionIdKey != null) {
               sessionList.removeElement(sessionIdKey);
            }

            Properties dispatchProperties = new Properties();

            dispatchProperties.put("adress", properties.getProperty("adress"));
            dispatchProperties.put("clientadress", properties.getProperty("clientadress"));

            dispatch(socketOutputStream, dispatchProperties);
            return;
         }

         // When the counter parsed from the submitted id is lower than the stored key's count, the
         // requested page is replaced by the main page. touch then refreshes the key's last use,
         // and the id is rewritten to toKey() so that links on the next page carry the current
         // form of the key.
         if (CountedKey.parseCount(sessionId) < sessionIdKey.getCount()) {
            properties.put("page", "mainpage");
         }

         sessionIdKey.touch();
         properties.setProperty("sessionid", sessionIdKey.toKey());

         // Any page value other than these five, including no page at all, shows the main page.
         final String page = properties.getProperty("page");

         if ("taskedit".equals(page)) {
            writeTaskPage(socketOutputStream, properties);
         } else if ("taskreport".equals(page)) {
            writeReportPage(socketOutputStream, properties);
         } else if ("actionconfig".equals(page)) {
            writeActionPage(socketOutputStream, properties);
         } else if ("scheduleconfig".equals(page)) {
            writeConfigPage(socketOutputStream, properties);
         } else if ("passwordpage".equals(page)) {
            writePasswordPage(socketOutputStream, properties);
         } else {
            writeMainPage(socketOutputStream, properties);
         }
         socketOutputStream.flush();
      } else {
         // Without a session id the password page is shown; an accepted password there creates a
         // new session.
         writePasswordPage(socketOutputStream, properties);
         socketOutputStream.flush();
      }

   }

   /**
    * Streams a picture file from the template folder unchanged; checkTemplateName rejects names
    * that reach outside that folder. Any failure, including a rejected name or a missing file, is
    * swallowed and only logged at debug level, and serve then sends whatever the buffer holds.
    */
   private static void writePicture(OutputStream socketOutputStream, Properties properties) {
      try {
         socketOutputStream.write(loadTemplate(checkTemplateName(properties.getProperty("picture"))));
         socketOutputStream.flush();
      } catch (Exception ex) {

         if (ScheduleUtils.isDebugEnabled()) {
            ScheduleUtils.logDebug("Could not load picture " + properties.getProperty("picture"));
         }

      }
   }

   /**
    * Works like writePicture for stylesheets; dispatch has already set the content type to
    * text/css.
    */
   private static void writeStylesheet(OutputStream socketOutputStream, Properties properties) {
      try {
         socketOutputStream.write(loadTemplate(checkTemplateName(properties.getProperty("stylesheet"))));
         socketOutputStream.flush();
      } catch (Exception ex) {

         if (ScheduleUtils.isDebugEnabled()) {
            ScheduleUtils.logDebug("Could not load style sheet " + properties.getProperty("stylesheet"));
         }

      }
   }

   /**
    * Renders a named html template with the address in slot 0 so that its links lead back to the
    * scheduler. The name passes the same checkTemplateName test as pictures, and failures are only
    * logged at debug level.
    */
   private static void writeHtml(OutputStream socketOutputStream, Properties properties) {

      Properties tmp = new Properties();
      properties.put("adress", properties.getProperty("adress"));
      tmp.put("0", properties.getProperty("adress"));

      try {
         socketOutputStream.write(loadTemplateWithProperties(checkTemplateName(properties.getProperty("html")), tmp));
         socketOutputStream.flush();
      } catch (Exception ex) {

         if (ScheduleUtils.isDebugEnabled()) {
            ScheduleUtils.logDebug("Could not load html" + properties.getProperty("html"));
         }

      }

   }

   /**
    * Builds the templates itself when no dispatch has done so yet. The throwable is traced, and
    * its message, or toString when the message is null, goes into an ErrorPanel box in slot 1 of
    * Error.html while slot 0 holds the address from properties.
    */
   public static void writeError(OutputStream socketOutputStream, Properties properties, Throwable ex) throws IOException {

      if (webTemplate == null) {
         initTemplates(properties);
      }

      ReportViewerSupport.logTrace(ex);

      Properties tmp = new Properties();

      tmp.put("0", properties.getProperty("adress"));

      ErrorPanel errorPanel = new ErrorPanel();

      String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();

      //this removes unplaced open/closing braces in the message which leads to an error during the template fill operation (template string could not be translated)
      message = message.replace('{', '[');
      message = message.replace('}', ']');

      errorPanel.addMessage(ex.getClass().getName(), message);

      tmp.put("1", errorPanel.toHtmlBox());

      socketOutputStream.write(loadTemplateWithProperties("Error.html", tmp));
      socketOutputStream.flush();
   }

   /**
    * Handles login, password change and the cancel button. With a session id the address gains
    * &sessionid=..., so the form posts stay in the session. A submitted form (page present) is
    * accepted when ScheduleUtils.isValidKey accepts the password or isSchedulerActive is true.
    * Then a missing newpwd1 just opens a new session, matching new passwords are stored and saved
    * before a new session is opened, and a mismatch adds an error. Two empty new-password fields
    * count as matching.
    */
   private static void writePasswordPage(OutputStream socketOutputStream,
           Properties properties) throws IOException {

      Properties tmp = new Properties();

      String sessionid = properties.getProperty("sessionid");

      HtmlTable passwordTable;
      ErrorPanel errors = new ErrorPanel();

      String password = properties.getProperty("password");
      String newPwd1 = properties.getProperty("newpwd1");
      String newPwd2 = properties.getProperty("newpwd2");

      if (sessionid != null) {
         properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionid);
         tmp.put("0", properties.getProperty("adress"));
      } else {
         tmp.put("0", properties.getProperty("adress"));
      }

      // Cancel returns to the main page with the old session. The session suffix is cut off the
      // address because writeMainPage appends it again; the test i > 0 leaves the address
      // unchanged when no suffix is present.
      if ((properties.containsKey("btn_password_back")) && (properties.containsKey("sessionid"))) {
         tmp.put("sessionid", sessionid);
         String adress = properties.getProperty("adress");
         tmp.put("adress", adress);

         int i = adress.indexOf("&sessionid");

         if (i > 0) {
            tmp.put("adress", adress.substring(0, i));
         }

         writeMainPage(socketOutputStream, tmp);
         return;
      }

      if (properties.containsKey("page")) {
         if (ScheduleUtils.isValidKey(password) || ScheduleUtils.isSchedulerActive()) {

            if (newPwd1 == null) {

               // Each accepted login creates a fresh session key; a key the client held before
               // stays in sessionList until it expires or the list is cleared.
               tmp.put("sessionid", newSession().toKey());
               tmp.put("adress", properties.getProperty("adress"));

               writeMainPage(socketOutputStream, tmp);
               return;
            }

            if (newPwd1.equals(newPwd2)) {

               Scheduler.getInstance().setPassword(newPwd1);
               Scheduler.getInstance().saveXML();

               tmp.put("sessionid", newSession().toKey());
               tmp.put("adress", properties.getProperty("adress"));

               writeMainPage(socketOutputStream, tmp);
               return;
            } else {
               errors.addMessage(errorTypeUnknown, ScheduleUtils.translate("Password_Not_Match"));

               if (sessionid != null) {
                  tmp.put("sessionid", sessionid);
               }
            }

         } else if (properties.containsKey("password")) {
            // A rejected password adds an error only when a password field was sent, so the first
            // visit to the form shows no error.
            errors.addMessage(errorTypeUnknown, ScheduleUtils.translate("Password_Invalid"));
         }
      }

      // The form rows depend on the state: with a session, the current password plus the new
      // password twice and a cancel button in slot 3; without a session while isSchedulerActive is
      // true, only the two new-password rows; otherwise only the password row.
      passwordTable = new HtmlTable();
      passwordTable.setHeaders(new String[]{"", ""});
      passwordTable.clearRows();

      if (properties.containsKey("sessionid")) {
         tmp.put("sessionid", sessionid);
         String value = "<input type=\"submit\" name=\"btn_password_back\" value=\"{lbl_Cancel}\">";
         tmp.put("3", value);
         passwordTable.addRow(new String[]{"{lbl_Password_Enter_Password}", "<input type=\"password\" name=\"password\" size=\"20\">"});
         passwordTable.addRow(new String[]{"{lbl_Password_setnew}", "<input type=\"password\" name=\"newpwd1\" size=\"20\">"});
         passwordTable.addRow(new String[]{"{lbl_Password_confirm}", "<input type=\"password\" name=\"newpwd2\" size=\"20\">"});
      } else if (ScheduleUtils.isSchedulerActive()) {
         passwordTable.addRow(new String[]{"{lbl_Password_setnew}", "<input type=\"password\" name=\"newpwd1\" size=\"20\">"});
         passwordTable.addRow(new String[]{"{lbl_Password_confirm}", "<input type=\"password\" name=\"newpwd2\" size=\"20\">"});
      } else {
         passwordTable.addRow(new String[]{"{lbl_Password_Enter_Password}", "<input type=\"password\" name=\"password\" size=\"20\">"});
      }

      // Slot 1 receives the alert only when messages exist; slot 2 receives the form rows.
      if (errors.getMessageCount() > 0) {
         tmp.put("1", errors.toHtmlAlert());
      }

      tmp.put("2", passwordTable.toHtmlPlain());

      socketOutputStream.write(loadTemplateWithProperties("Password.html", tmp));
      socketOutputStream.flush();
   }

   /**
    * Applies main-page buttons to the Scheduler singleton, then lists every task in mainTable and
    * renders Main.html. Buttons are handled in order: reload, global start or stop, then delete,
    * enable toggle or forced run for the task named by taskname. The config and password buttons
    * hand off to their pages before the list is built.
    */
   private static void writeMainPage(OutputStream socketOutputStream,
           Properties properties) throws IOException {

      Properties tmp = new Properties();

      // Reload records whether the scheduler was running, calls ScheduleUtils.getScheduler, and
      // starts the scheduler again if it had been running. A ScheduleException from start is
      // ignored, so the page just shows the status it then finds.
      if (properties.containsKey("btn_reload")) {
         boolean state = Scheduler.getInstance().isStarted();

         ScheduleUtils.getScheduler();

         if (state) {
            try {
               Scheduler.getInstance().start();
            } catch (ScheduleException ex) {
            }
         }
      }

      // Stopping is followed by polling isStarted up to 100 times with 100 ms sleeps, at most
      // about 10 seconds, so the status shown below reflects the stop when it completes in time.
      // The new state is saved with saveXML in both directions; a failed start is ignored like on
      // reload.
      if (properties.containsKey("btn_togglestatus")) {

         if (!Scheduler.getInstance().isStarted()) {

            try {
               Scheduler.getInstance().start();
            } catch (ScheduleException ex) {
            }
         } else {
            Scheduler.getInstance().stop();

            for (int i = 0; i < 100; i++) {

               if (!Scheduler.getInstance().isStarted()) {
                  break;
               }
               try {
                  Thread.sleep(100);
               } catch (InterruptedException ex) {
               }

            }
         }

         Scheduler.getInstance().saveXML();
      }

      StringBuffer toggleActiveButton;
      StringBuffer deleteButton;
      StringBuffer nameDetail;
      StringBuffer executeNowButton;

      // Per-task buttons need the taskname field. A delete failure is only traced; the enable
      // toggle flips the flag and saves; execute-now calls markForExecution and logs at debug
      // level without saving.
      if (properties.containsKey("taskname")) {
         if (properties.containsKey("btn_taskdelete")) {
            try {
               Scheduler.getInstance().removeTask(properties.getProperty("taskname"));
               Scheduler.getInstance().saveXML();
            } catch (ScheduleException ex) {
               ReportViewerSupport.logTrace(ex);
            }
         } else if (properties.containsKey("btn_taskactivate")) {
            ScheduleTask task = Scheduler.getInstance().getTask((String) properties.getProperty("taskname"));
            task.setEnabled(!task.isEnabled());
            Scheduler.getInstance().saveXML();
         } else if (properties.containsKey("btn_taskexecute_now")) {
            ScheduleTask task = Scheduler.getInstance().getTask((String) properties.getProperty("taskname"));
            if (ScheduleUtils.isDebugEnabled()) {
               ScheduleUtils.logDebug("Execution of task " + task.getName() + " forced by user");
            }
            task.markForExecution();
         }
      }

      if (properties.containsKey("btn_configschedule")) {
         writeConfigPage(socketOutputStream, properties);
         return;
      }

      // The password button opens the password page with the session suffix removed, since that
      // page appends it again from the still present sessionid.
      if (properties.containsKey("btn_setpassword")) {

         String adress = properties.getProperty("adress");

         int i = adress.indexOf("&sessionid");

         if (i > 0) {
            properties.put("adress", adress.substring(0, i));
         }

         writePasswordPage(socketOutputStream, properties);
         return;
      }

      // From here on the address carries &sessionid=..., and slot 0 hands it to the template and
      // to every inline button form built below.
      final String sessionid = properties.getProperty("sessionid");

      properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionid);
      tmp.put("0", (String) properties.getProperty("adress"));

      // The status label, the image name ball_g or ball_r and the toggle button text follow
      // isStarted. Slot 3 is then set to the current date and time in dateTimeFormat.
      if (Scheduler.getInstance().isStarted()) {
         tmp.put("Main_status", ScheduleUtils.translate("Main_status_active"));
         tmp.put("Main_status_img", "ball_g");
         tmp.put("Main_setstatus", ScheduleUtils.translate("Main_setstatus_deactivate"));
         tmp.put("3", "false");
      } else {
         tmp.put("Main_status", ScheduleUtils.translate("Main_status_inactive"));
         tmp.put("Main_status_img", "ball_r");
         tmp.put("Main_setstatus", ScheduleUtils.translate("Main_setstatus_activate"));
      }

      tmp.put("3", dateTimeFormat.format(new Date()));

      // Without a cluster license an error box fills slot 1 and the toggle button is rendered
      // disabled.
      if (!License.isCluster()) {
         setErrorMessage(tmp, "", ScheduleUtils.translate("plusLicenseRequired"));
         tmp.put("btn_togglestatus_disabled", "disabled");
      }

      ScheduleTask[] tasks = Scheduler.getInstance().list();

      mainTable.clearRows();

      // Each task becomes one row. taskparameter carries the address, the zero-based task number
      // and the name for the four inline HTML snippets, whose {...} placeholders fillPlaceholders
      // fills using the task values and webTemplate.
      for(int i = 0; i < tasks.length; i++) {
        ScheduleTask task = tasks[i];
        Properties taskparameter = new Properties();
        taskparameter.put("0", tmp.getProperty("0"));
        taskparameter.put("Task_number", "" + i);
        taskparameter.put("taskname", task.getName());

        String nextExec = "";

        // The next execution is shown only for an enabled task while the scheduler runs. A null
        // next execution time shows the expired label; otherwise the time is formatted and
        // HTML-escaped.
        if ((task.isEnabled()) && (Scheduler.getInstance().isStarted())) {
           if (task.getExecutionTime().getNextExecutionTime() == null) {
              nextExec = "{lbl_Main_task_has_expired}";
           } else {
              nextExec = ScheduleUtils.escapeHtml(dateTimeFormat.format(task.getExecutionTime().getNextExecutionTime()));
           }

        }

        taskparameter.put("Main_TaskBtn_toggle_active",
        task.isEnabled() ? ScheduleUtils.translate("Main_setstatus_deactivate") : ScheduleUtils.translate("Main_setstatus_activate"));

        String status = task.isEnabled() ? ScheduleUtils.translate("Main_status_active") : ScheduleUtils.translate("Main_status_inactive");

        toggleActiveButton = ServerStringUtils.fillPlaceholders(new StringBuffer("<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{Main_TaskBtn_toggle_active}\" name=\"btn_taskactivate\"></form>"), taskparameter, webTemplate);
        deleteButton = ServerStringUtils.fillPlaceholders(new StringBuffer("<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_taskdelete\" onclick=\"return confirm('{lbl_sureDelete}')\"></form>"), taskparameter, webTemplate);
        nameDetail = ServerStringUtils.fillPlaceholders(new StringBuffer("<a href=\"{0}&taskname={taskname}&page=taskedit\">{taskname}</a>"), taskparameter, webTemplate);
        executeNowButton = ServerStringUtils.fillPlaceholders(new StringBuffer("<form method=\"POST\" action=\"{0}\"><input type=\"hidden\" name=\"taskname\" value=\"{taskname}\"><input type=\"hidden\" name=\"page\" value=\"mainpage\"><input type=\"submit\" value=\"{lbl_Main_execute_now}\" name=\"btn_taskexecute_now\"></form>"), taskparameter, webTemplate);

        // Configuration warnings collect the messages of invalid reports and actions, plus notes
        // when the task has no report or no action. Any message yields a warning.gif image whose
        // title lists the escaped messages joined by "  ,  "; two invalid reports, for example,
        // give the title "m1  ,  m2".
        String markFail = "";
        StringList errMessages = new StringList();

        for(int j = 0; j < task.getReportCount(); ++j) {
          if(!task.getReport(j).isValid()) {
            errMessages.addAll(task.getReport(j).getErrorMessages());
          }
        }

        for(int j = 0; j < task.getActionCount(); ++j) {
          if(!task.getAction(j).isValid()) {
            errMessages.addAll(task.getAction(j).getErrorMessages());
          }
        }

        if(task.getReportCount() == 0) {
          errMessages.add("{lbl_Main_noReportDefined}");
        }

        if(task.getActionCount() == 0) {
          errMessages.add("{lbl_Main_noActionDefined}");
        }

        if(errMessages.size() > 0) {
          String tt;
          tt = ServerStringUtils.fillPlaceholders(new StringBuffer("<img border=\"0\" src=\"{0}&picture=warning.gif\" title=\""), tmp, webTemplate).toString();

          for(int j = 0; j < errMessages.size(); ++j) {
            if(j > 0) {
              tt = new StringBuffer(tt).append("  ,  ").toString();
            }

            tt = new StringBuffer(tt).append(ScheduleUtils.escapeHtml(errMessages.get(j))).toString();
          }

          tt = new StringBuffer(tt).append("\">").toString();
          markFail = tt;
        }

        // Execution errors: two or more become an error.gif image with the messages joined in its
        // title, a single one is shown as escaped text, and none shows the translated unknown
        // status.
        String[] errorMsgs = task.getExecutionErrors();
        String lastStatus = ScheduleUtils.translate("Main_unknown");

        if (errorMsgs.length > 1) {

           String tt;

           tt = ServerStringUtils.fillPlaceholders(new StringBuffer("<img border=\"0\" src=\"{0}&picture=error.gif\" title=\""), tmp, webTemplate).toString();
           for (int j = 0; j < errorMsgs.length; j++) {
              if (j > 0) {
                 tt = new StringBuffer(tt).append("  ,  ").toString();
              }
              tt = new StringBuffer(tt).append(ScheduleUtils.escapeHtml(errorMsgs[j])).toString();
           }
           tt = new StringBuffer(tt).append("\">").toString();
           lastStatus = tt;
        } else if (errorMsgs.length > 0) {
           lastStatus = ScheduleUtils.escapeHtml(errorMsgs[0]);
        }

        // The displayed number is one-based, so the third task in the list shows 3; the nine cells
        // line up with the main table headers set in the static block.
        String[] toAdd = new String[]{"" + (i + 1), nameDetail.toString(), status, markFail, nextExec, lastStatus, toggleActiveButton.toString(), deleteButton.toString(), executeNowButton.toString()};

        mainTable.addRow(toAdd);
      }

      // for sorttable.js to work
      mainTable.setAttribute("class","sortable");
      mainTable.setAttribute("id","unique_id");

      // The table goes into slot 2 of Main.html.
      tmp.put("2", mainTable.toHtml());

      socketOutputStream.write(loadTemplateWithProperties("Main.html", tmp));
      socketOutputStream.flush();

   }

   /**
    * Creates or edits a task. Any of the save, OK, add-report, add-action or delete buttons first
    * applies the form: the task is looked up or created, and its delete-if-expired flag, dates and
    * interval are parsed. Errors go to messageBox, while the typed values and red markers go to
    * errorFields for redisplay. The execution is replaced only when no message was added; deletes
    * and saveXML follow. Afterwards the method hands off to the main, report or action page, or
    * fills Task.html with defaults or the task's current settings.
    */
   private static void writeTaskPage(OutputStream socketOutputStream, Properties properties) throws IOException {

      Properties taskProperties = new Properties();
      Properties errorFields = new Properties();

      ErrorPanel messageBox = new ErrorPanel();

      final String sessionid = properties.getProperty("sessionid");

      properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionid);
      taskProperties.put("0", properties.getProperty("adress"));


      String taskName = properties.getProperty("taskname");

      ScheduleTask task;

      if (properties.containsKey("btn_tasksave") || findKeyStartingWith("btn_delaction", properties) != null || findKeyStartingWith("btn_delreport", properties) != null || properties.containsKey("btn_addaction") || properties.containsKey("btn_addreport") || properties.containsKey("btn_taskok")) {
         // An empty task name stops the apply step with a configuration error; nothing is created
         // or saved.
         if ((taskName == null) || (taskName.length() == 0)) {
            messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Task_setTaskName"));
         } else {
            task = Scheduler.getInstance().getTask(taskName);

            // A new task starts with the current date as its start date, and that date is also put
            // into errorFields so it can be shown again.
            if (task == null) {
               try {
                  task = Scheduler.getInstance().addTask(taskName);
                  task.getExecutionTime().setStartDate(new Date());
                  errorFields.put("task_start", dateFormat.format(task.getExecutionTime().getStartDate()));
               } catch (Exception ex) {

                  messageBox.addMessage(errorTypeUnknown, ex.getLocalizedMessage());

               }
            }

            if (task != null) {
            // The checkbox is only posted when ticked, so its absence clears the flag.
            task.setDeleteIfExpired(properties.containsKey("btn_task_del_if_expired"));

            ScheduleExecution executionTime = null;

            // An empty start date adds an error and marks the field, yet parsing continues with
            // the current time so that the interval can still be built. An ArithmeticException
            // from parseDate is reported as a bad date in the same way.
            String startDateString = properties.getProperty("task_start", "");

            Date startDate = null;

            try {
               if (startDateString.length() > 0) {
                  startDate = ScheduleUtils.parseDate(startDateString);
               } else {
                  errorFields.put("task_start", startDateString);
                  messageBox.addMessage(errorTypeConfig, ScheduleUtils
                          .translate("scheduletask.err.no_start_date_set"));
                  errorFields.put("task_start_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                  startDate = new Date();
               }
            } catch (ArithmeticException ex) {
               errorFields.put("task_start", startDateString);
               messageBox.addMessage(errorTypeFormat, ScheduleUtils.translateFormat("ERR_Task_date", new Object[]{startDateString}));
               errorFields.put("task_start_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
               startDate = new Date();
            }

            // The end date is optional: an empty field leaves it null, and a bad one adds an error
            // without stopping the apply step.
            String endDateString = properties.getProperty("task_end", "");

            Date endDate = null;

            try {
               if (endDateString.length() > 0) {
                  endDate = ScheduleUtils.parseDate(endDateString);
               }

            } catch (ArithmeticException ex) {
               errorFields.put("task_end", endDateString);
               messageBox.addMessage(errorTypeFormat, ScheduleUtils.translateFormat("ERR_Task_date", new Object[]{endDateString}));
               errorFields.put("task_end_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
            }

            // The interval type chooses how the execution is rebuilt: 1 daily with a day step, 2
            // weekly with a week step and ticked weekdays, 3 monthly with a day list and ticked
            // months, 4 a single day. Other values keep the task's current execution. The
            // factories get 0 for hour and minute, which are set further down. A missing or
            // non-numeric task_timeintervall makes parseInt throw, and serve shows the error page.
            String text = properties.getProperty("task_timeintervall");

            executionTime = (ScheduleExecution) task.getExecutionTime();

            switch (Integer.parseInt(text)) {
               case 1:

                  try {
                     executionTime = ScheduleExecutionFactory.createDailyExecution(startDate, Integer.parseInt(properties.getProperty("task_time_stepping_day")), 0, 0);
                  } catch (NumberFormatException ex) {
                     messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Task_dayStepping"));
                     errorFields.put("task_timeintervall_selected1", "selected");
                     errorFields.put("task_time_stepping_day", properties.getProperty("task_time_stepping_day"));
                     errorFields.put("task_time_stepping_day_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                  } catch (ScheduleException ex) {
                     messageBox.addMessage(errorTypeConfig, ex.getErrorMessages());
                  }

                   // Once any message exists, even one from an earlier step, the daily option and
                   // its typed step are put into errorFields so the form reopens with them.
                   if (messageBox.getMessageCount() > 0) {
                      errorFields.put("task_timeintervall_selected1", "selected");
                      errorFields.put("task_time_stepping_day", properties.getProperty("task_time_stepping_day"));
                   }

                  break;
               case 2:

                  int week = 1;

                  // Weekdays come from checkboxes task_time_list_day0 to task_time_list_day7,
                  // because checkedIndexes treats its bound as inclusive. When no day is ticked,
                  // an error is added and no weekly execution is created, although the week step
                  // is still parsed.
                  int[] weekDays = checkedIndexes(properties, "task_time_list_day", 7);

                  if (weekDays.length == 0) {
                     messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Task_dayList"));
                     errorFields.putAll(checkedOptionsUpTo(weekDays, "task_time_list_day", 7));
                     errorFields.put("task_timeintervall_selected2", "selected");
                     errorFields.put("task_time_list_day_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                  }

                  try {
                     week = Integer.parseInt(properties.getProperty("task_time_stepping_week"));
                     if(weekDays.length != 0) {
                        executionTime = ScheduleExecutionFactory.createWeeklyExecution(startDate, week, weekDays, 0, 0);
                     }
                  } catch (NumberFormatException ex) {
                     messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Task_weekStepping"));
                     errorFields.put("task_time_stepping_week", properties.getProperty("task_time_stepping_week"));
                     errorFields.put("task_timeintervall_selected2", "selected");
                     errorFields.put("task_time_stepping_week_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
                  } catch (ScheduleException ex) {
                     messageBox.addMessage(errorTypeConfig, ex.getErrorMessages());
                  } catch (Exception ex) {
                  }

                  if (messageBox.getMessageCount() > 0) {
                      errorFields.put("task_timeintervall_selected2", "selected");
                      errorFields.put("task_time_stepping_week", properties.getProperty("task_time_stepping_week"));
                      errorFields.putAll(checkedOptions(weekDays, "task_time_list_day"));
                  }

                  break;
               case 3:

                  // Month days are typed as a comma list, for example "1, 15" giving {1, 15}, and
                  // months come from checkboxes task_time_list_month0 to task_time_list_month12. A
                  // NumberFormatException from parseIntList is reported as a bad day list; other
                  // exceptions show their own message. monthList is still null when parseIntList
                  // throws first, which checkedOptionsUpTo accepts.
                  int[] monthDays = null;
                  int[] monthList = null;

                  try {

                     monthDays = parseIntList(properties.getProperty("task_time_list_day"));

                     monthList = checkedIndexes(properties, "task_time_list_month", 12);

                     executionTime = ScheduleExecutionFactory.createMonthlyExecution(startDate, monthList, monthDays, 0, 0);

                  } catch(ScheduleException ex) {

                     messageBox.addMessage(errorTypeConfig, ex.getErrorMessages());

                  }
                  catch (Exception ex) {
                      errorFields.put("task_timeintervall", String.valueOf(3));
                      errorFields.putAll(checkedOptionsUpTo(monthList, "task_time_list_month", 12));

                      errorFields.put("task_time_list_day", properties.getProperty("task_time_list_day"));
                      errorFields.put("task_timeintervall_selected3", "selected");


                     if (ex instanceof NumberFormatException) {

                        messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Task_dayList"));
                        errorFields.put("task_time_list_day_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");

                       }
                     else {
                      messageBox.addMessage(errorTypeConfig, ex.getLocalizedMessage());
                     }
                  }

                  if (messageBox.getMessageCount() > 0) {
                      errorFields.put("task_timeintervall", String.valueOf(3));
                      errorFields.putAll(checkedOptionsUpTo(monthList, "task_time_list_month", 12));
                      errorFields.put("task_time_list_day", properties.getProperty("task_time_list_day"));
                      errorFields.put("task_timeintervall_selected3", "selected");
                  }

                  break;
               case 4:
                  // Single-day execution on the start date; a ScheduleException adds its messages,
                  // and any message re-selects option 4.
                  try {
                     executionTime = ScheduleExecutionFactory.createOneDayExecution(startDate, 0, 0);
                  } catch (ScheduleException ex) {
                     messageBox.addMessage(errorTypeConfig, ex.getErrorMessages());
                  }

                   if (messageBox.getMessageCount() > 0) {
                     errorFields.put("task_timeintervall_selected4", "selected");
                   }

                  break;
               default:
                  break;
            }

            // The start date is only applied when one was typed, and errors from setStartDate are
            // ignored. The end date is set, or cleared to null when empty; a rejection there is
            // reported like a bad date.
            try {
               if (startDateString.length() > 0) {
                  executionTime.setStartDate(startDate);
               }
            } catch (Exception ex) {
            }

            try {
               if (endDateString.length() > 0) {
                  executionTime.setEndDate(endDate);
               } else {
                  executionTime.setEndDate(null);
               }
            } catch (Exception ex) {
               errorFields.put("task_end", endDateString);
               messageBox.addMessage(errorTypeFormat, ScheduleUtils.translateFormat("ERR_Task_date", new Object[]{endDateString}));
               errorFields.put("task_end_error", "<font color=\"#FF0000\" size=\"+1\"><b>*</b></font>");
            }

            // Hour and minute come from the two selects; parseInt throws on a missing value, which
            // ends in the error page. With task_time_hour_definition absent or off a single start
            // time is set. Otherwise the runs repeat every step hours from the start hour to the
            // end hour, which defaults to 23. Example: start 8, end 18 and step 2 call
            // setHourRange(2, 8, 18, minute), while start 18 with end 8 is refused.
            int concreteHour = -1;
            int concreteMinute = -1;

            concreteHour = Integer.parseInt(properties.getProperty("task_time_concrete_hour_h"));
            concreteMinute = Integer.parseInt(properties.getProperty("task_time_concrete_hour_m"));

            if ("off".equalsIgnoreCase(properties.getProperty("task_time_hour_definition", "off"))) {
               try {
                  executionTime.setStartTime(concreteHour, concreteMinute);
               } catch (ScheduleException ex) {
                  messageBox.addMessage(errorTypeConfig, ex.getErrorMessages());
               }
            } else {

               int step = 1;
               if ((concreteHour != -1) && (concreteMinute != -1)) {
                  try {
                     // A bad step adds a message and leaves step at 1; the message then keeps the
                     // execution from being saved.
                     step = Integer.parseInt(properties.getProperty("task_time_stepping_hour"));
                  } catch (NumberFormatException ex) {
                     messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Task_conreteHour"));
                  }

                  String endHour = properties.getProperty("task_time_frequency_end");

                  if ((endHour == null) || (endHour.length() == 0)) {
                     endHour = "23";
                  }

                  int endHourI = Integer.parseInt(endHour);

                  if ((step != -1) && (concreteHour != -1) && (endHourI != -1)) {

                     if (concreteHour < endHourI) {
                        try {
                           executionTime.setHourRange(step, concreteHour, endHourI, concreteMinute);
                        } catch (ScheduleException ex) {
                           messageBox.addMessage(errorTypeConfig, ex.getErrorMessages());
                        }
                     } else {
                        messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Task_StartHourGTEndHour"));
                     }
                  }
               }

            }

            // Only an error-free form replaces the execution; otherwise the task keeps its old
            // schedule while the page shows the messages.
            if (messageBox.getMessageCount() == 0) {
                task.setExecutionTime(executionTime);
            }

            // Delete buttons carry their target in the field name: btn_delaction2 removes the
            // action at index 2 and btn_delreportSales removes the report named Sales. Only the
            // first matching key, in key-set order, is acted on.
            String toDelete;
            if ((toDelete = findKeyStartingWith("btn_delaction", properties)) != null) {
               task.removeAction(Integer.parseInt(toDelete.substring("btn_delaction".length(), toDelete.length())));
            }

            if ((toDelete = findKeyStartingWith("btn_delreport", properties)) != null) {
               task.removeReport(toDelete.substring("btn_delreport".length(), toDelete.length()));
            }

            // The scheduler is saved whenever a task was found or created, even when messages were
            // added.
            Scheduler.getInstance().saveXML();
            }
         }

         // show errors or go back
         if ((properties.containsKey("btn_taskok")) && (messageBox.getMessageCount() == 0)) {
            properties.put("btn_task_back", "back");
         }

      }

      // Each hand-off strips the &sessionid suffix added above, because the target page appends it
      // again from the sessionid property. The target writer receives the full request properties,
      // button keys included.
      if (properties.containsKey("btn_task_back")) {

          String adress = properties.getProperty("adress");

          int i = adress.indexOf("&sessionid");

          if (i > 0) {
              properties.put("adress", adress.substring(0, i));
          }

         writeMainPage(socketOutputStream, properties);
         return;
      }

      // Adding a report or an action opens that page for the same task, which it reads from the
      // taskname field.
      if (properties.containsKey("btn_addreport")) {

          String adress = properties.getProperty("adress");

          int i = adress.indexOf("&sessionid");

          if (i > 0) {
              properties.put("adress", adress.substring(0, i));
          }

         writeReportPage(socketOutputStream, properties);
         return;
      }

      if (properties.containsKey("btn_addaction")) {

         String adress = properties.getProperty("adress");

         int i = adress.indexOf("&sessionid");

         if (i > 0) {
            properties.put("adress", adress.substring(0, i));
         }

         writeActionPage(socketOutputStream, properties);
         return;
      }

      // Form defaults for a new task: today as start date, step values of 1, and hour and minute
      // selects built from the time one hour ahead (3600000 ms). At 14:20, for example, 15 and 20
      // are passed to buildNumberSelect. The add buttons start disabled until the task exists.
      Date now = new Date(System.currentTimeMillis());

      taskProperties.put("task_start", dateFormat.format(now));
      taskProperties.put("task_time_stepping_day", "1");
      taskProperties.put("task_time_stepping_week", "1");
      taskProperties.put("task_time_stepping_hour", "1");
      taskProperties.put("task_time_stepping_month", "1");

      now.setTime(now.getTime() + 3600000);
      taskProperties.put("task_time_concrete_date", dateFormat.format(now));

      taskProperties.put("task_time_concrete_hour_h", HtmlSelects.buildNumberSelect(0, 23, "task_time_concrete_hour_h", now.getHours(), 3));
      taskProperties.put("task_time_concrete_hour_m", HtmlSelects.buildNumberSelect(0, 59, "task_time_concrete_hour_m", now.getMinutes(), 3));

      taskProperties.put("task_time_frequency_end", HtmlSelects.buildNumberSelect(0, 23, "task_time_frequency_end", 23, 3));
      taskProperties.put("task_time_stepping_hour", HtmlSelects.buildNumberSelect(1, 12, "task_time_stepping_hour", 1, 3));

      taskProperties.put("btn_addreport_disabled", "disabled");
      taskProperties.put("btn_addaction_disabled", "disabled");

      // For an existing task the name field is locked and the name is sent as a hidden field in
      // slot 5. The form is pre-filled from its execution: getExecutionIndex with 2 and 3 gives
      // the day and week steps, with 1 used when -1 comes back, and getExecutionRange with 4 and 2
      // fills the month and day checkboxes.
      if ((taskName != null) && (taskName.length() > 0)) {

         task = Scheduler.getInstance().getTask(taskName);

         if (task != null) {

            taskProperties.put("btn_addreport_disabled", "");
            taskProperties.put("btn_addaction_disabled", "");

            taskProperties.put("taskname", taskName);
            taskProperties.put("taskname_disabled", "disabled");

            int i;

            taskProperties.put("5", "<input type=\"hidden\" name=\"taskname\" value=\"{taskname}\">");

            int[] range;

            ScheduleExecution executionTime = (ScheduleExecution) task.getExecutionTime();

            if ((i = ScheduleUtils.getExecutionIndex(executionTime, 2)) == -1) {
               i = 1;
            }

            taskProperties.put("task_time_stepping_day", String.valueOf(i));

            if (ScheduleUtils.getExecutionRange(executionTime, 4) != null) {
               taskProperties.putAll(checkedOptions(ScheduleUtils.getExecutionRange(executionTime, 4), "task_time_list_month"));
            }

            taskProperties.putAll(checkedOptions(ScheduleUtils.getExecutionRange(executionTime, 2), "task_time_list_day"));

            // The day range also fills the text field as a comma list, so {1, 15} becomes "1,15",
            // and a null or empty range gives an empty field.
            taskProperties.put("task_time_list_day", joinIntList(ScheduleUtils.getExecutionRange(executionTime, 2)));

            if ((i = ScheduleUtils.getExecutionIndex(executionTime, 3)) == -1) {
               i = 1;
            }

            taskProperties.put("task_time_stepping_week", String.valueOf(i));

            if (task.getExecutionTime().getStartDate() != null) {
               taskProperties.put("task_start", dateFormat.format(task.getExecutionTime().getStartDate()));
            }

            if (task.getExecutionTime().getEndDate() != null) {
               taskProperties.put("task_end", dateFormat.format(task.getExecutionTime().getEndDate()));
            }

            if (task.isDeleteIfExpired()) {
               taskProperties.put("task_del_if_expired_checked", "checked");
            }


            int[] hourList = ScheduleUtils.getExecutionRange(executionTime, 1);
            int[] minuteList = ScheduleUtils.getExecutionRange(executionTime, 0);

            // With an hour list, the first hour and the first minute preselect the time selects.
            // When getHourRange returns step, start and end, the repeat checkbox is ticked and
            // start, end and step - 1 go to their selects.
            if((hourList != null) && (hourList.length > 0)) {

               taskProperties.put("task_time_hour_definition_checked", "");

               taskProperties.put("task_time_concrete_hour_h", HtmlSelects.buildNumberSelect(0, 23, "task_time_concrete_hour_h", hourList[0], 3));
               if (minuteList != null && minuteList.length > 0)
                 taskProperties.put("task_time_concrete_hour_m", HtmlSelects.buildNumberSelect(0, 59, "task_time_concrete_hour_m", minuteList[0], 3));

               if ((range = executionTime.getHourRange()) != null) {
                  taskProperties.put("task_time_hour_definition_checked", "checked");

                  int step = range[0];
                  int start = range[1];
                  int end = range[2];

                  taskProperties.put("task_time_concrete_hour_h", HtmlSelects.buildNumberSelect(0, 23, "task_time_concrete_hour_h", start, 3));
                  taskProperties.put("task_time_frequency_end", HtmlSelects.buildNumberSelect(0, 23, "task_time_frequency_end", end, 3));
                  taskProperties.put("task_time_stepping_hour", HtmlSelects.buildNumberSelect(1, 12, "task_time_stepping_hour", step - 1, 3));
               }

            }

            // Marks the option of the stored interval type as selected; the key has the same form
            // as the task_timeintervall_selectedN keys used for errors.
            taskProperties.put("task_timeintervall_selected" + executionTime.getIntervalType(), "selected");

         }

         // Report and action tables are built only for an existing task, and slots 3 and 4 stay
         // unset when it has no reports or no actions.
         if (task != null) {
         Properties tmp = new Properties();

         tmp.put("0", taskProperties.getProperty("0"));
         tmp.put("taskname", taskName);

         reportTable.clearRows();

         if (task.getReportCount() > 0) {

            Properties reportProperties = new Properties();
            reportProperties.put("0", taskProperties.getProperty("0"));
            reportProperties.put("taskname", taskProperties.getProperty("taskname"));

            // Each report row links to its report page with task, report name and report file, and
            // has a delete submit named btn_delreport plus the report name, which the apply step
            // decodes. Invalid reports get a warning icon titled with their messages.
            for (int i = 0; i < task.getReportCount(); i++) {

               ScheduleReport report = task.getReport(i);

               reportProperties.put("report_name", report.getScheduleName());
               reportProperties.put("report_property_report", report.getPropertyValue("report"));

               StringBuffer deleteButton = ServerStringUtils.fillPlaceholders(new StringBuffer("<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_delreport{report_name}\" onclick=\"return confirm('{lbl_sureDelete}')\">"), reportProperties, webTemplate);
               StringBuffer nameDetail = ServerStringUtils.fillPlaceholders(new StringBuffer("<a href=\"{0}&report_name={report_name}&page=taskreport&taskname={taskname}&report_property_report={report_property_report}\" >{report_name}</a>"), reportProperties, webTemplate);

               String markFail = "";

               if (!report.isValid()) {

                  String tt;

                  tt = ServerStringUtils.fillPlaceholders(new StringBuffer("<img border=\"0\" src=\"{0}&picture=warning.gif\" title=\""), reportProperties, webTemplate).toString();

                  String[] errorMessages = report.getErrorMessages();

                  for (int j = 0; j < errorMessages.length; j++) {
                     if (j > 0) {
                        tt = new StringBuffer(tt).append("  ,  ").toString();
                     }
                     tt = new StringBuffer(tt).append(ScheduleUtils.escapeHtml(errorMessages[j])).toString();
                  }

                  tt = new StringBuffer(tt).append("\">").toString();

                  markFail = tt;
               }

               String[] toAdd = new String[]{String.valueOf(i + 1), nameDetail.toString(), markFail, deleteButton.toString()};
               reportTable.addRow(toAdd);
            }

            taskProperties.put("3", reportTable.toHtml());
         }

         Properties actionProperties = new Properties();

         actionProperties.put("0", taskProperties.getProperty("0"));
         actionProperties.put("taskname", task.getName());

         actionTable.clearRows();

         if (task.getActionCount() > 0) {
            // Action rows link by action class name and put the zero-based index into the delete
            // button name, e.g. btn_delaction0 for the first row, matching removeAction(int) in
            // the apply step; the displayed numbers start at 1.
            for (int i = 0; i < task.getActionCount(); i++) {

               ScheduleAction action = task.getAction(i);

               actionProperties.put("action_schedule_name", ScheduleUtils.getActionClassName(action));
               actionProperties.put("action_config_action_name", ScheduleUtils.getActionDisplayName(action));
               actionProperties.put("btn_delaction", Integer.toString(i));

               StringBuffer nameDetail = ServerStringUtils.fillPlaceholders(new StringBuffer("<a href=\"{0}&action_schedule_name={action_schedule_name}&page=actionconfig&taskname={taskname}\" >{action_config_action_name}</a>"), actionProperties, webTemplate);
               StringBuffer deleteButton = ServerStringUtils.fillPlaceholders(new StringBuffer("<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_delaction{btn_delaction}\"  onclick=\"return confirm('{lbl_sureDelete}')\">"), actionProperties, webTemplate);

               String markFail = "";

               if (!action.isValid()) {

                  String tt;

                  tt = ServerStringUtils.fillPlaceholders(new StringBuffer("<img border=\"0\" src=\"{0}&picture=warning.gif\" title=\""), actionProperties, webTemplate).toString();

                  String[] errorMessages = action.getErrorMessages();

                  for (int j = 0; j < errorMessages.length; j++) {
                     if (j > 0) {
                        tt = new StringBuffer(tt).append("  ,  ").toString();
                     }
                     tt = new StringBuffer(tt).append(ScheduleUtils.escapeHtml(errorMessages[j])).toString();
                  }

                  tt = new StringBuffer(tt).append("\">").toString();

                  markFail = tt;
               }

               String[] toAdd = new String[]{String.valueOf(i + 1), nameDetail.toString(), markFail, deleteButton.toString()};
               actionTable.addRow(toAdd);
            }

            taskProperties.put("4", actionTable.toHtml());
         }

         // Task-level messages go into the same panel, so they count toward the alert below.
         String[] messages = task.getErrorMessage();

         for (int i = 0; i < messages.length; i++) {
            messageBox.addMessage(errorTypeConfig, messages[i]);
         }
         }

      }

      // When messages exist, the interval option chosen from the stored task is dropped if
      // errorFields picked one, so only the submitted option stays selected; then all values kept
      // in errorFields override the defaults.
      if (messageBox.getMessageCount() > 0) {
         taskProperties.put("1", messageBox.toHtmlAlert());
         final String old = findKeyStartingWith("task_timeintervall_selected", taskProperties);
         final String curr = findKeyStartingWith("task_timeintervall_selected", errorFields);
         if (old != null && curr != null) {
           taskProperties.remove(old);
         }
         taskProperties.putAll(errorFields);
      }

      socketOutputStream.write(loadTemplateWithProperties("Task.html", taskProperties));

      socketOutputStream.flush();

   }

   /**
    * Configures one action of a task. Save or OK writes the action_property_ fields onto the
    * action, creating and adding it when the task lacks one of that class. A custom action class
    * can be registered and added, and back returns to the task page. Otherwise the page shows a
    * type select and, for a chosen class, a property table built from the action's bean properties
    * and an optional display file.
    */
   private static void writeActionPage(OutputStream socketOutputStream,
           Properties properties) throws IOException {

      String taskName = properties.getProperty("taskname");

      String message = "";
      int errorCount = 0;

      ScheduleTask task = Scheduler.getInstance().getTask(taskName);

      // A type change from the select becomes the current class name; the flag stays set so that
      // the page below shows the full type list.
      if (properties.containsKey("action_type_changed")) {
         properties.put("action_schedule_name", properties.getProperty("action_type_changed"));
      }

      Properties errorMessages = new Properties();

      if (properties.containsKey("btn_actionsave") || properties.containsKey("btn_actionok")) {

         properties.remove("action_type_changed");

         String className = properties.getProperty("action_schedule_name");

         ScheduleAction action = null;

         // The task's action of that class is reused; otherwise a new one is created and added
         // before its properties are set. A NoClassDefFoundError yields a message only for the
         // email and print actions; for any other class it is swallowed and action stays null.
         try {
            action = task.getAction(className);

            if (action == null) {
               action = ScheduleUtils.createAction(className);
               task.addAction(action);
            }

         } catch (NoClassDefFoundError ex) {
            if (className.equals("com.inet.report.schedule.EmailAction")) {
               errorCount++;
               setErrorMessage(errorMessages, errorTypeUnknown, ScheduleUtils.translate("ERR_Action_Email_Jar_Missing"));
            }

            if (className.equals("com.inet.report.schedule.PrintAction")) {
               errorCount++;
               setErrorMessage(errorMessages, errorTypeUnknown, ScheduleUtils.translate("ERR_Action_Viewer_Missing"));
            }
         } catch (ScheduleException ex) {
            errorCount++;
            setErrorMessage(errorMessages, errorTypeUnknown, ex.getMessage());
         }

         if (action != null) {

            try {
               Properties actionProps = ScheduleUtils.getActionProperties(action);

               Properties params = extractPrefixed(properties, "action_property_");

               Object[] keys = actionProps.keySet().toArray();

               // Every bean property of the action is set from the form, and keys missing from the
               // form get null. Booleans are the exception: an unticked checkbox is not posted, so
               // an absent or empty value becomes "false". Errors are logged per property and
               // skipped so the others are still saved.
               for (int i = 0; i < keys.length; i++) {

                  String key = keys[i].toString();
                  String value = params.getProperty(key);

                  try {
                     if (ScheduleUtils.getPropertyType2(action, key).equals(boolean.class)) {
                        if ((!params.containsKey(key)) || (value == null) || (value.equals(""))) {
                           value = "false";
                        } else {
                           value = params.getProperty(key).toString();
                        }
                     }
                  } catch (ScheduleException e) {
                     if (ScheduleUtils.isErrorEnabled()) {
                       ScheduleUtils.logError("Error while detecting properties " + e.getMessage());
                     }
                  }

                  try {
                  ScheduleUtils.setPropertyValue(action, key, (String) value);
                  } catch (Exception e) {
                    if (ScheduleUtils.isErrorEnabled()) {
                   ScheduleUtils.logError("Error while saving action properties: " + key + " = " + e.getMessage());
                    }
                  }

               }
            } catch (Exception ex) {
              if (ScheduleUtils.isErrorEnabled()) {
               ScheduleUtils.logError("Error while getting all action properties " + ex.getMessage());
              }
            }

            // Saved even when some properties failed. An ErrorAction that now validates is shown
            // again under its original class name through a recursive call with the same request.
            Scheduler.getInstance().saveXML();

            if (className.equals("com.inet.report.schedule.ErrorAction") && (action.isValid())) {
               properties.put("action_schedule_name", ((ErrorAction) action).getOriginalActionClassName());
               writeActionPage(socketOutputStream, properties);
               return;
            }
         }

         // OK without errors turns into a back request, handled below.
         if ((properties.containsKey("btn_actionok")) && (errorCount == 0)) {
            properties.put("btn_action_back", "Cancel");
         }
      }

      // Loading a custom action needs a name and a class name; the class path may be empty. The
      // class is registered only when no custom action has that name yet, then created, added to
      // the task and saved, and the page switches to it. The submitted values are put back into
      // errorMessages for redisplay unless the load succeeded.
      if (properties.containsKey("btn_load_custom_action")) {

        final String name = properties.getProperty("action_config_action_name");
        final String className = properties.getProperty("action_config_class_name");
        final String path = properties.getProperty("action_config_class_path");

        errorMessages.put("action_config_action_name", name);
        errorMessages.put("action_config_class_name", className);
        errorMessages.put("action_config_class_path", path);

        if ((name != null) && (name.length() >= 1)) {
            if ((className != null) && (className.length() >= 1)) {
              try {
                    if (Scheduler.getInstance().getCustomAction(name) == null) {
                        Scheduler.getInstance().addCustomAction(name, className, path);
                        task.addAction(ScheduleUtils.createAction(className));
                        Scheduler.getInstance().saveXML();
                        properties.put("action_schedule_name", className);
                        properties.remove("action_type_changed");
                        errorMessages.clear();
                    } else {
                       message += ScheduleUtils.translate("ERR_Action_Class_Exists");
                       errorCount++;
                    }
              } catch (Exception ex) {
                  errorMessages.put("action_config_class_name", className);
                  setErrorMessage(errorMessages, errorTypeUnknown, ex.getLocalizedMessage());
                  if (ScheduleUtils.isErrorEnabled()) {
                    ScheduleUtils.logError("Error while loading class " + ex.getMessage());
                  }
              }
            } else {
                message += ScheduleUtils.translate("ERR_Action_setClassName");
                errorCount++;
            }
        } else {
            message += ScheduleUtils.translate("ERR_Action_setName");
            errorCount++;
        }
       }

       // Back returns to the task page with the session suffix cut from the address, as the task
       // page appends it again.
       if (properties.containsKey("btn_action_back")) {

         Properties props = new Properties();
         props.put("page", "taskedit");

         String adress = properties.getProperty("adress");

         int i = adress.indexOf("&sessionid");

         if (i > 0) {
           properties.put("adress", adress.substring(0, i));
         }

         writeTaskPage(socketOutputStream, properties);
         return;
      }

      // From here the address carries the session id for the form target.
      final String sessionid = properties.getProperty("sessionid");

      properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionid);

      boolean useProperties = true;

      String className;
      ScheduleAction action;

      // Without a chosen class, findUnusedActionClass picks the first registered class for which
      // taskHasAction reports true, and the full list is shown; when there is none, the new custom
      // action entry is chosen.
      if (!properties.containsKey("action_schedule_name")) {
         className = findUnusedActionClass(task);
         if (className == null) {
            properties.put("action_schedule_name", "new");
         } else {
            properties.put("action_schedule_name", className);
            useProperties = false;
         }

      }

      if (properties.containsKey("action_type_changed")) {
         useProperties = false;
      }

      if ("new".equalsIgnoreCase(properties.getProperty("action_type_changed"))) {
         properties.put("action_schedule_name", "new");
      }

      Properties tmp = new Properties();
      tmp.putAll(errorMessages);
      tmp.put("taskname", properties.getProperty("taskname"));
      tmp.put("0", properties.getProperty("adress"));

      // With a known class and no type change, the select holds just that one class. The name new
      // shows the custom action label instead and clears useProperties before it is passed to the
      // select.
      if (useProperties) {

         StringBuffer select;

         className = properties.getProperty("action_schedule_name");

         Properties prop = new Properties();
         prop.put("name", "action_type_changed");
         prop.put("id", "actiontype");
         prop.put("onchange", "a()");

         String translation;

         if (className.equalsIgnoreCase("new")) {
            prop.put("value", "new");
            translation = ScheduleUtils.translate("ActionConfig_Add_Custom_Action");
            useProperties = false;
         } else {
            translation = ScheduleUtils.getActionName(properties.getProperty("action_schedule_name"));
         }

         prop.put("size", "1");

         select = new StringBuffer(100);
         HtmlSelects.appendSelectWithOptions(select, new String[]{className}, new String[]{translation}, 0, prop, useProperties, new boolean[1]);

         tmp.put("2", select.toString());

      } else {

         // Otherwise the select lists every registered action class plus a final new entry whose
         // flag is false. Classes for which taskHasAction reports true get flag false and the
         // first of them is preselected; the others get true. A submitted class that can be
         // created overrides the preselection, and new selects the last entry.
         String[] actionNames = ScheduleUtils.getSchedulerNames(Scheduler.getInstance());

         String[] displayNames = new String[actionNames.length + 1];
         String[] classNames = new String[actionNames.length + 1];
         boolean[] enabledNames = new boolean[actionNames.length + 1];

         System.arraycopy(actionNames, 0, classNames, 0, actionNames.length);

         classNames[classNames.length - 1] = "new";
         enabledNames[classNames.length - 1] = false;
         displayNames[displayNames.length - 1] = ScheduleUtils.translate("ActionConfig_Add_Custom_Action");

         int selected = classNames.length - 1;

         boolean taskHasAction;

         for (int i = 0; i < actionNames.length; i++) {

            taskHasAction = taskHasAction(task, classNames[i]);

            if (taskHasAction) {
               enabledNames[i] = false;

               if (selected == classNames.length - 1) {
                  selected = i;
               }
            } else {
               enabledNames[i] = true;
            }
         }

         action = null;

         className = properties.getProperty("action_schedule_name");

         if (!className.equalsIgnoreCase("new")) {
            try {
               action = ScheduleUtils.createAction(className);
            } catch (java.lang.Throwable ex) {
               setErrorMessage(tmp, errorTypeUnknown, ex.getMessage());
            }
         } else {
            selected = classNames.length - 1;
         }

         for (int i = 0; i < actionNames.length; i++) {

            if ((action != null) && (classNames[i].equals(action.getClass().getName()))) {
               selected = i;
            }

            displayNames[i] = ScheduleUtils.getActionName(classNames[i]);
         }

         StringBuffer select = new StringBuffer();
         Properties prop = new Properties();
         prop.put("size", "1");
         prop.put("name", "action_type_changed");
         prop.put("id", "actiontype");
         prop.put("onchange", "a()");

         HtmlSelects.appendSelectWithOptions(select, classNames, displayNames, selected, prop, useProperties, enabledNames);

         tmp.put("2", select.toString());
      }

      // For a real class the action comes from the task or is created fresh. A stored invalid
      // action lists its messages in slot 1, with a heading naming the count when there is more
      // than one. Slot 4 gets the bean description and slot 3 the property table or a
      // no-properties note.
      propertyTable.clearRows();

      className = properties.getProperty("action_schedule_name");

      if (!className.equalsIgnoreCase("new")) {

         tmp.put("action_schedule_name", className);

         try {
            action = task.getAction(className);

            if (action == null) {
               action = ScheduleUtils.createAction(className);
            } else if (!action.isValid()) {
              String[] actionMessages = action.getErrorMessages();
              String errorMsg = "";

              errorCount += actionMessages.length;

              for (int j = 0; j < actionMessages.length; j++) {
                  errorMsg += actionMessages[j] + "<br>";
              }

              if (errorCount > 0) {
                if (errorCount == 1) {
                  setErrorMessage(tmp, errorTypeConfig, errorMsg);
                } else {
                  setErrorMessage(tmp, ScheduleUtils.translateFormat("ERR_Type_Multiple", new Integer[]{new Integer(errorCount)}), errorMsg);
                }
              }
            }

            String title = ScheduleUtils.getBeanDescription(action);

            tmp.put("4", title + "<br><br>");

            Properties actProps = ScheduleUtils.getActionProperties(action);

            if (actProps.isEmpty()) {
               tmp.put("3", ScheduleUtils.translate("ActionConfig_No_Properties"));
            } else {

               Properties displayProperties = loadActionDisplayProps(action.getClass());

               String propertyName;
               // Rows follow the order key of the display file first, then the remaining
               // properties.
               ArrayList keys = sortedKeys(actProps, displayProperties.getProperty("order"));

               for (int j = 0; j < keys.size(); j++) {
                  propertyName = keys.get(j).toString();

                  PropertyDescriptor descriptor;

                  ArrayList list;

                  String[] titles;

                  String tmpProperty;

                  String description = ScheduleUtils.getPropertyDescription(action, propertyName);
                  String value = "";

                  // Per-property display settings come from the keys name.type, name.height and
                  // name.values; a bad height is logged at debug level and leaves 1. Without a
                  // type, actionPropertyInput gives a text field or a checkbox.
                  int h = 1;

                  if (displayProperties.containsKey(propertyName + ".height")) {
                     try {
                        h = Integer.parseInt(displayProperties.getProperty(propertyName + ".height"));
                     } catch (Throwable ex) {

                        if (ScheduleUtils.isDebugEnabled()) {
                          ScheduleUtils.logDebug("Error while parsing config file: " + className + ": " + propertyName + ".height" + ex.getMessage());
                        }

                     }
                  }

                  displayProperties.containsKey(propertyName + ".width");

                  if (!displayProperties.containsKey(propertyName + ".type")) {
                     value = actionPropertyInput(action, propertyName);
                  } else {

                     tmpProperty = displayProperties.getProperty(propertyName + ".type");

                     // choice_dynamic builds a select from the descriptor's defaultValues list.
                     // The current value picks the entry, a null list entry matches a null value,
                     // and without values the plain input is used.
                     if (tmpProperty.equals("choice_dynamic")) {

                        descriptor = ScheduleUtils.getPropertyDescriptor(className, propertyName);

                        boolean dynamic = false;
                        list = (ArrayList) descriptor.getValue("defaultValues");

                        if ((list != null) && (list.size() > 0)) {
                           dynamic = true;
                        }

                        if (dynamic) {

                           String[] values = new String[list.size()];

                           int selectedValue = 0;
                           String currentValue = actProps.getProperty(propertyName);

                           for (int i = 0; i < values.length; i++) {

                              values[i] = String.valueOf(list.get(i));

                              if (list.get(i) == null) {
                                 if (currentValue == null) {
                                    selectedValue = i;
                                 }
                              } else {
                                 if (values[i].equals(currentValue)) {
                                    selectedValue = i;
                                 }
                              }

                           }

                           StringBuffer select = new StringBuffer();

                           Properties prop = new Properties();
                           prop.put("size", "1");
                           prop.put("name", "action_property_" + propertyName);

                           HtmlSelects.appendSelect(select, values, values, selectedValue, prop);

                           value = select.toString();
                        } else {
                           value = actionPropertyInput(action, propertyName);
                        }

                     }

                     // The password and textarea types replace the input, and textarea uses the
                     // height as its row count. Both take the {action_property_name} placeholder
                     // as value, which the prefixed values added below fill.
                     if (tmpProperty.equals("password")) {
                        value = "<input type=\"password\" name=\"action_property_" + propertyName + "\" value=\"{" + "action_property_" + propertyName + "}\">";
                     }

                     if (tmpProperty.equals("textarea")) {
                        value = "<textarea rows=\"" + h + "\" name=\"" + "action_property_" + propertyName + "\">{" + "action_property_" + propertyName + "}</textarea>";
                     }

                     // A choice with name.values such as "a=Alpha;b=Beta" gives option keys a and
                     // b, translated through getPropertyAttribute when a translation exists, and
                     // titles Alpha and Beta. The entry whose title equals the current value is
                     // preselected, otherwise the first.
                     if ((tmpProperty.equals("choice")) && (displayProperties.containsKey(propertyName + ".values"))) {

                        StringBuffer select = new StringBuffer();

                        Properties prop = new Properties();
                        prop.put("size", "1");
                        prop.put("name", "action_property_" + propertyName);

                        Properties type = parseKeyValues(displayProperties.getProperty(propertyName + ".values"));

                        Object[] values = type.keySet().toArray();

                        String[] titleValue = new String[values.length];
                        titles = new String[values.length];

                        String translate;

                        for (int k = 0; k < values.length; k++) {
                           titleValue[k] = (String) values[k];
                           titles[k] = type.getProperty(titleValue[k]);
                           translate = ScheduleUtils.getPropertyAttribute(action.getClass().getName(), propertyName, titleValue[k]);
                           if (translate != null) {
                              titleValue[k] = translate;
                           }
                        }

                        int selectedTitle = 0;

                        for (int k = 0; k < titleValue.length; k++) {
                           if (titles[k].equals(actProps.getProperty(propertyName))) {
                              selectedTitle = k;
                              break;
                           }
                        }

                        HtmlSelects.appendSelect(select, titles, titleValue, selectedTitle, prop);

                        value = select.toString();
                     }
                  }

                  // A display name, when one exists, replaces the property name in the first cell.
                  String tmpName = ScheduleUtils.getPropertyDisplayName(action, propertyName);

                  if (tmpName != null) {
                     propertyName = tmpName;
                  }

                  String[] toAdd = new String[]{propertyName, value, description};
                  propertyTable.addRow(toAdd);
               }

               tmp.put("3", propertyTable.toHtmlPlain());

               // Current values are added as action_property_ keys so that the
               // {action_property_...} placeholders in the inputs show them.
               tmp.putAll(prefixKeys(actProps, "action_property_"));
            }
         } catch (Exception ex) {

            // Reading errors are traced and logged; the page is still rendered with whatever was
            // filled so far.
            ReportViewerSupport.logTrace(ex);

            if (ScheduleUtils.isErrorEnabled()) {
              ScheduleUtils.logError("Error while reading action properties " + ex.getMessage());
            }

         } catch (NoClassDefFoundError ex) {

            // Missing classes for the email or print action give a message in slot 1; other
            // missing classes leave no message.
            if (className.equals("com.inet.report.schedule.EmailAction")) {
               setErrorMessage(tmp, errorTypeUnknown, ScheduleUtils.translate("ERR_Action_Email_Jar_Missing"));
            }

            if (className.equals("com.inet.report.schedule.PrintAction")) {
               setErrorMessage(tmp, errorTypeUnknown, ScheduleUtils.translate("ERR_Action_Viewer_Missing"));
            }

         }
      }

      socketOutputStream.write(loadTemplateWithProperties("ActionConfig.html", tmp));
      socketOutputStream.flush();

   }

   /**
    * The default input is a text field whose value is the {action_property_name} placeholder. A
    * boolean property becomes a checkbox with value true, ticked when the action's current value
    * is true.
    */
   private static String actionPropertyInput(ScheduleAction action, String propertyName) throws ScheduleException {

      String value = "<input type=\"text\" name=\"action_property_" + propertyName + "\" value=\"{" + "action_property_" + propertyName + "}\">";

      if (ScheduleUtils.getPropertyType2(action, propertyName).equals(boolean.class)) {

         String checked = "";

         boolean checkedValue;

         if ((checkedValue = (Boolean) ScheduleUtils.getPropertyValue(action, propertyName))) {
            checked = "checked";
         }

         value = "<input type=\"checkbox\" name=\"action_property_" + propertyName + "\" value=\"true\"" + checked + ">";

      }

      return value;

   }

   /**
    * Returns false as soon as one of the task's actions has exactly this class name, and true when
    * none does; findUnusedActionClass uses the true result to find a class not yet on the task.
    */
   private static boolean taskHasAction(ScheduleTask task, final String className) {
      for (int j = 0; j < task.getActionCount(); j++) {
         if ((task.getAction(j)).getClass().getName().equals(className)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Orders property names for display. Names from the comma-separated order string come first,
    * trimmed and lowercased and kept only when the properties contain them; the rest follow in
    * key-set order. Example: order "Host, Port" with keys port, host, user gives host, port, user.
    */
   private static ArrayList sortedKeys(Properties actProps, final String order) {
      ArrayList keys = new ArrayList();

      if (order != null) {

         StringTokenizer tk = new StringTokenizer(order, ",");
         String key;

         while ((tk.hasMoreTokens()) && (actProps.size() > 0)) {

            key = tk.nextToken().trim().toLowerCase();

            if (actProps.containsKey(key)) {
               keys.add(key);
            }

         }

      }

      ArrayList list = new ArrayList(actProps.keySet());

      list.removeAll(keys);

      keys.addAll(list);

      return keys;

   }

   /**
    * Parses name.values strings. The tokenizer returns the ; and = delimiters as tokens, so each
    * step reads key, separator, value and an optional trailing separator: "a=1;b=2" gives {a=1,
    * b=2}. Input that ends right after a key or separator makes nextToken throw
    * NoSuchElementException.
    */
   private static Properties parseKeyValues(String value) {

      Properties p = new Properties();

      StringTokenizer st = new StringTokenizer(value, ";=", true);

      String key;
      String seperator;

      while (st.hasMoreTokens()) {

         key = st.nextToken();
         seperator = st.nextToken();
         value = st.nextToken();

         if (st.hasMoreTokens()) {
            seperator = st.nextToken();
         }

         p.put(key, value);
      }

      return p;
   }

   /**
    * Returns the first registered action name, in getSchedulerNames order, that no action of the
    * task uses, or null when the task already has all of them.
    */
   private static String findUnusedActionClass(ScheduleTask task) {

      String[] actionNames = ScheduleUtils.getSchedulerNames(Scheduler.getInstance());

      for (int i = 0; i < actionNames.length; i++) {
         if (taskHasAction(task, actionNames[i])) {
            return actionNames[i];
         }
      }

      return null;

   }

   /**
    * The key text is the current time in milliseconds as hex followed by a SecureRandom int as
    * hex. The key is touched before it is listed, so it counts as just used.
    */
   private static CountedKey newSession() {
      final CountedKey ck = new CountedKey(Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(new SecureRandom().nextInt()));
      ck.touch();
      sessionList.add(ck);
      return ck;
   }

   /**
    * Applies the same 50-minute window as dispatch but leaves an expired entry in the list; only
    * the log request uses it.
    */
   private static boolean hasValidSession(String sessionId) {
      for (int i = 0; i < sessionList.size(); i++) {
         Object obj = sessionList.get(i);
         if (obj.equals(sessionId)) {
            return ((CountedKey) obj).getLastUsed() + 3000 * 1000 >= System.currentTimeMillis();
         }
      }
      return false;
   }

   /**
    * Creates or edits one report of a task. Save, OK or show-all-properties first applies the
    * form: a new report is added under its schedule name, a new property pair is stored, and the
    * report's properties are merged with prompt field defaults read through Engine. A delete
    * button removes one property. The page then lists the export format and every property with a
    * type icon, or OK and back hand off to the task page.
    */
   private static void writeReportPage(OutputStream socketOutputStream,
           Properties properties) throws IOException {

      ErrorPanel messageBox = new ErrorPanel();

      Properties actReTmp = new Properties();
      Properties errorFields = new Properties();
      Properties runtimeProperties;
      ScheduleTask task;
      ScheduleReport report;

      String key, value;

      String sessionid = properties.getProperty("sessionid");
      String taskName = properties.getProperty("taskname");
      String name = properties.getProperty("report_name");
      String scheduleName = properties.getProperty("report_name");
      String dynamicClass = properties.getProperty("report_dymamic_class");

      properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionid);

      actReTmp.put("0", properties.getProperty("adress"));

      actReTmp.put("taskname", taskName);

      // Form values named report_property_x become key x. The report path has quotes turned into
      // spaces and is trimmed, so a quoted sales.rpt becomes plain sales.rpt.
      runtimeProperties = extractPrefixed(properties, "report_property_");

      String reportPath = runtimeProperties.getProperty("report", "").replace('\"', ' ').trim();

      // store the trimmed report path
      runtimeProperties.put("report", reportPath);

      task = Scheduler.getInstance().getTask(taskName);

      if (properties.containsKey("btn_reportsave") || properties.containsKey("btn_report_showallprops") || properties.containsKey("btn_reportok")) {

         // The newproperty and newproperty_value pair is taken out of the map and only stored when
         // no error occurred.
         key = runtimeProperties.getProperty("newproperty");
         value = runtimeProperties.getProperty("newproperty_value");

         runtimeProperties.remove("newproperty");
         runtimeProperties.remove("newproperty_value");

         // Without a report name this is a new report: the schedule name is required, and
         // addReport registers it with the submitted properties, after which report_name is set to
         // it.
         if ((name == null) || (name.length() == 0)) {

            scheduleName = properties.getProperty("report_schedule_name");

            if ((scheduleName == null) || (scheduleName.length() == 0)) {
               messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Report_setScheduleName"));
            } else {
               if (task != null) {
                  try {
                     task.addReport(scheduleName, runtimeProperties);
                     name = scheduleName;
                     properties.put("report_name", scheduleName);
                  } catch (ScheduleException ex) {
                     messageBox.addMessage(errorTypeConfig, ex.getLocalizedMessage());
                  }
               }
            }
         }

         // With no errors the report gets the dynamic properties class and the submitted
         // properties. Prompt fields are read from the report file when all properties are
         // requested or the report has exactly one property.
         if (messageBox.getMessageCount() == 0) {

            if ((key != null) && (key.length() > 0)) {
               runtimeProperties.put(key, value);
            }
            report = task.getReport(name);
            properties.put("report_name", scheduleName);
            report.setDynamicPropertiesClass(dynamicClass);
            report.addAllProperties(runtimeProperties);

            try {
               HashMap types = null;

               // Engine supplies a default value and a value type for each prompt field, and
               // stored prompt keys that the report file no longer has are removed. Stored values
               // are then laid over the defaults, so entries the user already set keep their
               // values.
               if (properties.containsKey("btn_report_showallprops") || (1 == report.getProperties().size())) {
                  Engine engine;
                  (engine = new Engine()).setReportFile(reportPath);
                  runtimeProperties = promptFieldDefaults(engine);
                  types = promptFieldTypes(engine);
                  Object[] oldKeys = report.getProperties().keySet().toArray();
                  for (int i = 0; i < oldKeys.length; i++) {
                     key = oldKeys[i].toString();
                      if ((key.startsWith("prompt")) && !runtimeProperties.containsKey(key)) {
                        report.removeProperty(key);
                     }
                  }
               }

               runtimeProperties.putAll(report.getProperties());
               report.addAllProperties(runtimeProperties);

               // The value type is stored per prompt key; a rejected type is ignored.
               if (types != null) {
                  Object[] keyArray = types.keySet().toArray();
                  for (int i = 0; i < keyArray.length; i++) {
                     key = keyArray[i].toString();
                     int type = ((Integer) types.get(key)).intValue();
                     try {
                        report.setPropertyType(key, type);
                     } catch (ScheduleException e) {
                     }
                  }
               }
            } catch (ReportException ex) {
               // A report file that cannot be read adds its message, and the name and path are
               // kept for redisplay.
               messageBox.addMessage(errorTypeUnknown, ex.getMessage());
               errorFields.put("report_name", scheduleName);
               errorFields.put("report", reportPath);
            }
         }

         // Saved even when messages were added; an empty report path is reported after saving.
         Scheduler.getInstance().saveXML();

         actReTmp.putAll(errorFields);

         if ((reportPath == null) || (reportPath.length() == 0)) {
            messageBox.addMessage(errorTypeConfig, ScheduleUtils.translate("ERR_Report_No_Report_Path"));
         }

      }

      String toDelete;

      // The property to delete is named in the button, e.g. btn_propertydelete_promptyear removes
      // promptyear.
      if ((toDelete = findKeyStartingWith("btn_propertydelete_", properties)) != null) {
         key = toDelete.substring("btn_propertydelete_".length(), toDelete.length());
         report = task.getReport(name);
         report.removeProperty(key);
      }

      // The schedule name stays editable until both a name and a report path exist; after that it
      // is shown bold and the report's dynamic class and stored properties fill the form.
      if ((name == null) || (name.length() <= 0) || (reportPath == null) || (reportPath.length() <= 0)) {
         actReTmp.put("field_report_schedule_name", "<input type=\"text\" name=\"report_schedule_name\" value=\"{report_schedule_name}\" {report_schedule_name_disabled} size=\"45\">");
      } else {
         actReTmp.put("report_schedule_name", name);
         actReTmp.put("field_report_schedule_name", "<b>" + name + "</b>");

         report = task.getReport(name);
         String cls = report.getDynamicPropertiesClass();
         if (cls != null) {
            actReTmp.put("report_dymamic_class", report.getDynamicPropertiesClass());
         }
         runtimeProperties = report.getProperties();
         final Scheduler fact = Scheduler.getInstance();
         for (int i = 0; i < fact.getDynamicPropertiesClassCount(); ++i) {
            fact.getDynamicPropertiesClass(i);
         }

         // The report's own validation messages are joined with <br> into one alert entry unless
         // slot 1 is already set.
         if ((!report.isValid()) && !actReTmp.containsKey("1")) {
            String markFail = "";
            String[] errorMessages = report.getErrorMessages();

            if (errorMessages.length > 0) {

               for (int i = 0; i < errorMessages.length; i++) {
                  markFail += errorMessages[i] + (i < errorMessages.length - 1 ? "<br>" : "");
               }

               messageBox.addMessage(errorTypeUnknown, markFail);
            }

         }

      }

      propertyTable.clearRows();

      StringBuffer select = new StringBuffer(100);

      String enable = "";

      Properties prop = new Properties();
      prop.put("size", "1");
      prop.put("name", "report_property_export_fmt");

      // The export select preselects the index of export_fmt in exportFormats, pdf when unset.
      // export_fmt is then removed from the map so it is not listed again as a text row.
      HtmlSelects.appendSelect(select, exportFormats.toArray(), exportFormats.toArray(), exportFormats.indexOf(runtimeProperties.getProperty("export_fmt", "pdf")), prop);

      value = select.toString();

      key = ScheduleUtils.translate("ReportConfig_Export_Format");

      String[] toAdd = new String[]{key, value, enable};

      propertyTable.addRow(toAdd);

      runtimeProperties.remove("export_fmt");

      Object[] keys = runtimeProperties.keySet().toArray();

      // Every other property except the report path becomes a row: type icon and name, a text
      // input bound to {report_property_key}, a delete button, and an example hint for the date,
      // time and datetime cases. The code comes from getPropertyType; 12, 13 and unlisted codes
      // get no icon.
      for (int i = 0; i < keys.length; i++) {

         key = keys[i].toString();

         if (!key.equals("report")) {
            enable = "";
            String typeIcon = "";

            value = "<input type=\"text\" name=\"report_property_" + key + "\" value=\"{report_property_" + key + "}\">";

            String delete = "<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_propertydelete_" + key + "\">";

            if (task.getReport(name) != null) {

               switch (task.getReport(name).getPropertyType((String) key)) {
                  case 6:
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_number.gif\" title=\"{lbl_Promptfield_of_type_number}\" align=\"center\">";
                     break;
                  case 7:
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_currency.gif\" title=\"{lbl_Promptfield_of_type_currency}\" align=\"center\">";
                     break;
                  case 8:
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_boolean.gif\" title=\"{lbl_Promptfield_of_type_boolean}\" align=\"center\">";
                     break;
                  case 9:
                     enable = "{lbl_forExample}: Date(2005,12,24)";
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_date.gif\" title=\"{lbl_Promptfield_of_type_date}\" align=\"center\">";
                     break;
                  case 10:
                     enable = "{lbl_forExample}: Time(12,00,00)";
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_time.gif\" title=\"{lbl_Promptfield_of_type_time}\" align=\"center\">";
                     break;
                  case 11:
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_string.gif\" title=\"{lbl_Promptfield_of_type_string}\" align=\"center\">";
                     break;
                  case 12:
                  case 13:
                  default:
                     break;
                  case 14:
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_binary.gif\" title=\"{lbl_Promptfield_of_type_binary}\" align=\"center\">";
                     break;
                  case 15:
                     enable = "{lbl_forExample}: DateTime(2005,12,24,12,00,00)";
                     typeIcon = "<img border=\"0\" src=\"{0}&picture=prompt_datetime.gif\" title=\"{lbl_Promptfield_of_type_datetime}\" align=\"center\">";
                     break;
               }
            }

            toAdd = new String[]{typeIcon + " " + key, value, delete, enable};

            propertyTable.addRow(toAdd);
         }
      }

      // Values are added with the report_property_ prefix so that the inputs show them.
      actReTmp.putAll(prefixKeys(runtimeProperties, "report_property_"));

      actReTmp.put("2", propertyTable.toHtmlPlain());

      // Slot 1 shows messages. OK without messages turns into a back request, which returns to the
      // task page with the session suffix removed as in the other hand-offs.
      if (messageBox.getMessageCount() > 0) {
         actReTmp.put("1", messageBox.toHtmlAlert());
      } else {
         // show errors or go back
         if ((properties.containsKey("btn_reportok")) && (messageBox.getMessageCount() == 0)) {
            properties.put("btn_report_back", "back");
         }
      }

      if (properties.containsKey("btn_report_back")) {

         actReTmp.put("page", "taskedit");

         String adress = properties.getProperty("adress");

         int i = adress.indexOf("&sessionid");

         if (i > 0) {
            properties.put("adress", adress.substring(0, i));
         }

         writeTaskPage(socketOutputStream, properties);
         return;
      }

      socketOutputStream.write(loadTemplateWithProperties("Report.html", actReTmp));
      socketOutputStream.flush();

   }

   /**
    * Sends the log text as bytes in the platform default charset, while the response is still
    * declared as UTF-8 HTML by dispatch.
    */
   private static void writeLog(OutputStream socketOutputStream) throws IOException {
      socketOutputStream.write(ScheduleUtils.getLogContent().getBytes());
      socketOutputStream.flush();
   }

   /**
    * Shows and saves scheduler settings: logging, runtime properties and the list of custom action
    * classes. Reset, back and delete buttons are handled first, then Config.html is filled from
    * the stored settings.
    */
   private static void writeConfigPage(OutputStream socketOutputStream,
           Properties properties) throws IOException {

      Properties tmp = new Properties();
      ErrorPanel messageBox = new ErrorPanel();

      // A reset clears every session, so each client must log in again; the password page gets
      // only the address and client address.
      if (properties.containsKey("btn_resetscheduler")) {
         Scheduler.getInstance().resetScheduler();

         Properties tmpProp = new Properties();
         tmpProp.put("adress", (String) properties.getProperty("adress"));
         tmpProp.put("clientadress", properties.getProperty("clientadress"));

         sessionList.clear();

         writePasswordPage(socketOutputStream, tmpProp);
         return;
      }

      String sessionid = (String) properties.getProperty("sessionid");

      Scheduler si = Scheduler.getInstance();

      properties.put("adress", properties.getProperty("adress") + '&' + "sessionid" + "=" + sessionid);

      tmp.put("0", properties.getProperty("adress"));

      Properties runtimeProperties = extractPrefixed(properties, "runtime_property_");

      // Save or OK sets logging from the enable_log checkbox, with optional level and file, copies
      // every runtime_property_ field into the scheduler and saves. OK then turns into a back
      // request to the main page.
      if (properties.containsKey("btn_configsave") || properties.containsKey("btn_configok")) {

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

         Object[] keys = runtimeProperties.keySet().toArray();

         for (int i = 0; i < keys.length; i++) {
            String key = keys[i].toString();
            si.setScheduleRuntimeProperty(key, runtimeProperties.getProperty(key));
         }

         Scheduler.getInstance().saveXML();

         if (properties.containsKey("btn_configok")) {
            properties.put("btn_config_back", "Back");
         }
      }

      String toDelete;

      if (properties.containsKey("btn_config_back")) {

         writeMainPage(socketOutputStream, properties);
         return;
      }

      // The class named in the delete button is passed to ScheduleUtils.setSchedulerKey; a
      // ScheduleException becomes a message.
      if ((toDelete = findKeyStartingWith("btn_customaction_delete_", properties)) != null) {
         final String className = toDelete.substring("btn_customaction_delete_".length(), toDelete.length());

         try {
           ScheduleUtils.setSchedulerKey(className);
         } catch (ScheduleException e) {
           messageBox.addMessage(errorTypeConfig, e.getLocalizedMessage());
        }
      }

      // Creating an email action tests whether it can be loaded. A NoClassDefFoundError shows a
      // notice in slot 3 and disables the email properties; any other exception only disables
      // them.
      try {
         ScheduleUtils.createAction("com.inet.report.schedule.EmailAction");
      } catch (NoClassDefFoundError ex) {
         tmp.put("3", "<table border=\"1\" cellspacing=\"0\" cellpadding=\"10\" bgcolor=\"#FFFBC0\"><tr><td>" + ScheduleUtils.translate("ERR_Action_Email_Jar_Missing") + "</td></tr></table>");
         tmp.put("scheduleroption_email_props_disabled", "disabled");
      } catch (Exception ex) {
         tmp.put("scheduleroption_email_props_disabled", "disabled");
      }

      customActionTable.clearRows();

      // One row per registered custom action, each with a delete button named by its class; with
      // no custom actions slot 2 gets a note.
      for (int i = 0; i < si.getCustomActionCount(); i++) {
        Scheduler.CustomActionDefinition act = si.getCustomAction(i);
        String[] toAdd;
        StringBuffer deleteActionButton = new StringBuffer();
        deleteActionButton.append("<input type=\"submit\" value=\"{lbl_Delete}\" name=\"btn_customaction_delete_").append(act.getClassName()).append("\">");
        toAdd = new String[]{String.valueOf(i + 1), act.getName(), act.getClassName(), act.getPath(), deleteActionButton.toString()};
        customActionTable.addRow(toAdd);
      }

      if (customActionTable.getRowCount() > 0) {
         tmp.put("2", customActionTable.toHtmlPlain());
      } else {
         tmp.put("2", ScheduleUtils.translate("SchedulerOption_No_Custom_Actions"));
      }

      // Log settings are pre-filled only when logging is enabled; the level selects the option key
      // level_N_selected.
      if (Scheduler.isLogEnabled()) {
         tmp.put("config_enable_log_checked", "checked");
         tmp.put("level_" + Scheduler.getLogLevel() + "_selected", "selected");
         tmp.put("config_log_path", Scheduler.getLogFile());
      }

      runtimeProperties = si.getScheduleRuntimeProperties();

      // The emailauth runtime property 0 to 3 selects the matching option; other numbers select
      // nothing, and a non-number makes parseInt throw.
      if (runtimeProperties.containsKey("emailauth")) {
         switch (Integer.parseInt(runtimeProperties.getProperty("emailauth"))) {
            case 0:
               tmp.put("SchedulerOption_None", "selected");
               break;
            case 1:
               tmp.put("SchedulerOption_SMTP", "selected");
               break;
            case 2:
               tmp.put("SchedulerOption_POP3", "selected");
               break;
            case 3:
               tmp.put("SchedulerOption_POP3_SMTP", "selected");
         }

      }

      if (messageBox.getMessageCount() > 0) {
         tmp.put("1", messageBox.toHtmlAlert());
      }

      tmp.putAll(prefixKeys(runtimeProperties, "runtime_property_"));

      socketOutputStream.write(loadTemplateWithProperties("Config.html", tmp));

      socketOutputStream.flush();

   }

   /**
    * Returns the first key starting with the prefix, or null. The order is that of the Properties
    * key set, so with several matching keys which one is returned is not fixed.
    */
   private static String findKeyStartingWith(String value, Properties props) {
      Object[] keys = props.keySet().toArray();

      for (int i = 0; i < keys.length; i++) {
         String tmp = keys[i].toString();
         if (tmp.startsWith(value)) {
            return tmp;
         }
      }

      return null;
   }

   /**
    * Copies entries whose keys start with the prefix, with the prefix removed:
    * action_property_host becomes host. prefixKeys does the reverse.
    */
   private static Properties extractPrefixed(Properties props, String prefix) {
      Properties p = new Properties();

      Object[] keys = props.keySet().toArray();

      for (int i = 0; i < keys.length; i++) {
         String key = keys[i].toString();
         if (key.startsWith(prefix)) {
            p.put(key.substring(prefix.length(), key.length()), props.getProperty(key));
         }
      }

      return p;
   }

   /**
    * Copies every entry with the prefix added to its key, so values can fill placeholders such as
    * {report_property_key}.
    */
   private static Properties prefixKeys(Properties props, String prefix) {
      Properties p = new Properties();

      Object[] keys = props.keySet().toArray();

      for (int i = 0; i < keys.length; i++) {
         String key = keys[i].toString();
         p.put(prefix + key, props.getProperty(key));
      }

      return p;
   }

   /**
    * Renders a template with the given values through ServerStringUtils and the shared descriptor,
    * which must already be built.
    */
   private static byte[] loadTemplateWithProperties(String template, Properties properties) {
      return ServerStringUtils.renderTemplate(template, properties, webTemplate);
   }

   /**
    * Reads a template file unchanged through the shared descriptor.
    */
   private static byte[] loadTemplate(String template) throws IOException {
      return ServerStringUtils.readTemplate(template, webTemplate);
   }

   /**
    * Backslashes are turned into slashes first, then names starting with a slash, containing a
    * colon, or having a .. segment are refused with an IOException. Example: a\..\b becomes
    * a/../b, and the wrapped form /a/../b/ contains /../. A null name passes unchanged.
    */
   private static String checkTemplateName(String name) throws IOException {
      if (name != null) {
         String path = name.replace('\\', '/');
         if (path.startsWith("/") || path.indexOf(':') >= 0 || ("/" + path + "/").indexOf("/../") >= 0) {
            throw new IOException("Invalid template name: " + name);
         }
      }
      return name;
   }

   /**
    * Writes a red-bordered box with a heading and text into slot 1, replacing anything already
    * there. The text is inserted as HTML without escaping.
    */
   private static void setErrorMessage(Properties properties, String name, String text) {

      StringBuffer htmlPage = new StringBuffer();

      htmlPage.append("<table border=\"2\" cellspacing=\"0\" bordercolor=\"#FF0000\" cellpadding=\"10\"><tr><td >");
      htmlPage.append(new StringBuffer().append("<font color=\"#FF0000\"><b>").append(name).append("</b><br>").toString());
      htmlPage.append(new StringBuffer().append(text).append("</font>").toString());
      htmlPage.append("</td></tr></table>");

      properties.put("1", htmlPage.toString());

   }

   /**
    * Returns the numbers i from 0 to items inclusive for which the key base+i is present; items 7
    * tests eight keys, base0 to base7.
    */
   private static int[] checkedIndexes(Properties properties, String base, int items) {
      IntList list = new IntList();
      for (int i = 0; i < items + 1; i++) {
         if (properties.containsKey(new StringBuffer().append(base).append(i).toString())) {
            list.add(i);
         }
      }
      return list.toArray();
   }

   /**
    * Sets base0 to base(items-1) to an empty string and then marks each given index checked, so
    * template placeholders for unticked boxes become empty. A null index array leaves them all
    * empty.
    */
   private static Properties checkedOptionsUpTo(int[] indexes, String base, int items) {
      Properties prop = new Properties();
      for (int i = 0; i < items; i++) {
         prop.put(new StringBuffer().append(base).append(i).toString(), "");
      }
      if (indexes != null) {
         for (int i = 0; i < indexes.length; i++) {
            prop.put(new StringBuffer().append(base).append(indexes[i]).toString(), "checked");
         }
      }
      return prop;
   }

   /**
    * Marks each given index as base+index = checked; a null array gives an empty result.
    */
   private static Properties checkedOptions(int[] indexes, String base) {
      Properties p = new Properties();

      if (indexes != null) {
         for (int i = 0; i < indexes.length; i++) {
            p.put(base + indexes[i], "checked");
         }
      }

      return p;

   }

   /**
    * Parses a comma list of non-negative numbers: "1, 15,31" gives {1, 15, 31}. Each entry is
    * trimmed and every character must be a digit; 48 to 57 are the codes of '0' to '9', else a
    * NumberFormatException is thrown. An entry of only spaces adds -1, the reset value. A null or
    * empty list gives null.
    */
   private static int[] parseIntList(String list) throws NumberFormatException {

      if ((list == null) || (list.length() == 0)) {
         return null;
      }

      int intValue = -1;

      ObjectList values = new ObjectList();

      StringTokenizer st = new StringTokenizer(list, ",");
      String entry;

      while (st.hasMoreTokens()) {

         entry = st.nextToken();

         String tmp = entry.trim();

         String seperator = ",";

         if (!tmp.equals(seperator)) {

            for (int i = 0; i < tmp.length(); i++) {
               char digit;
               if ((digit = tmp.charAt(i)) < 48 || digit > 57) {
                  throw new NumberFormatException("not an number");
               }
               if (intValue == -1) {
                  intValue = digit - 48;
               } else {
                  intValue = intValue * 10 + digit - 48;
               }
            }

            values.add(new Integer(intValue));

            intValue = -1;
         }

      }

      if (values.size() == 0) {
         return null;
      }

      int[] ret = new int[values.size()];

      for (int i = 0; i < ret.length; i++) {
         ret[i] = ((Integer) values.elementAt(i)).intValue();
      }

      return ret;
   }

   /**
    * Joins numbers with commas and no spaces: {1, 15} gives "1,15". A null or empty array gives an
    * empty string.
    */
   private static String joinIntList(int[] list) {
      if ((list == null) || (list.length == 0)) {
         return "";
      }

      StringBuffer buffer = new StringBuffer(list.length * 2);

      for (int i = 0; i < list.length; i++) {
         buffer.append(list[i]);
         if (i < list.length - 1) {
            buffer.append(',');
         }
      }

      return buffer.toString();
   }

   /**
    * Loads the display file named after the simple class name, for example FooAction.properties
    * for a class FooAction, resolved by getResource relative to the class's package; 46 is the
    * character code of '.'. Any failure gives an empty set and a warning.
    */
   private static Properties loadActionDisplayProps(Class cls) {
      Properties actionProps = new Properties();
      try {
        final String name = cls.getName();
        actionProps.load(cls.getResource(name.substring(name.lastIndexOf(46) + 1, name.length()) + ".properties").openStream());
      } catch (Throwable ex) {
         if (ScheduleUtils.isWarnEnabled()) {
            ScheduleUtils.logWarn("no display configuration file found for action class:" + cls.getName() + "   at " + cls.getName().substring(cls.getName().lastIndexOf(46) + 1, cls.getName().length()) + ".properties");
         }

      }
      return actionProps;
   }

   /**
    * Builds defaults keyed prompt+name in lowercase, plus export_fmt pdf. A multi-value field
    * keeps its whole default string. A single-value field unwraps a bracketed string, so [5]
    * becomes 5; otherwise it takes the first default value's text, or an empty string when there
    * is none.
    */
   private static Properties promptFieldDefaults(Engine engine) throws ReportException {
      Properties p = new Properties();
      p.put("export_fmt", "pdf");
      for (int i = 0; i < engine.getFields().getPromptFieldsCount(); i++) {
         PromptField pt = engine.getFields().getPromptField(i);
         String value = pt.getDefaultPromptValuesAsString();
         if (pt.getAllowMultipleValues()) {
            p.put(new StringBuffer().append("prompt").append(pt.getName()).toString().toLowerCase(), value);
         } else if (value != null && value.startsWith("[") && value.endsWith("]")) {
            p.put(new StringBuffer().append("prompt").append(pt.getName()).toString().toLowerCase(), value.substring(1, value.length() - 1));
         } else {
            p.put(new StringBuffer().append("prompt").append(pt.getName()).toString().toLowerCase(), value == null || pt.getDefaultPromptValues() == null || pt.getDefaultPromptValues().length == 0 || pt.getDefaultPromptValues()[0] == null ? "" : pt.getDefaultPromptValues()[0].toString());
         }
      }
      return p;
   }

   /**
    * Maps the same lowercase prompt keys to each field's value type, which writeReportPage uses to
    * pick the type icon.
    */
   private static HashMap promptFieldTypes(Engine engine) throws ReportException {
      HashMap hm = new HashMap(engine.getFields().getPromptFieldsCount());
      for (int i = 0; i < engine.getFields().getPromptFieldsCount(); i++) {
         PromptField pf = engine.getFields().getPromptField(i);
         hm.put(new StringBuffer().append("prompt").append(pf.getName()).toString().toLowerCase(), new Integer(pf.getValueType()));
      }
      return hm;
   }

   /**
    * Only the output object and stream are used; the socket and client address are ignored and
    * serve does the work.
    */
   public final void handleRequest(Socket socket, Object clientAdress, Object out,
           OutputStream outputStream,
           Properties properties) throws Exception {
      serve(out, outputStream, properties);
   }

   /**
    * {@inheritDoc}
    */
   public final boolean acceptsRequest(Properties properties) {
      // Claims requests whose init property is scheduler, which is also the start of every address
      // built by dispatch.
      return "scheduler".equals(properties.getProperty("init"));
   }
   
   /**
    * The descriptor is assigned before head.html and foot.html are rendered, because
    * loadTemplateWithProperties reads the static field to find the template folder. Its fields
    * carry the Scheduler class, the folder server/webTemplates/, contextKeys, the translation
    * resources and passthroughKeys; the rendered head and foot are stored in serviceName and
    * displayName.
    */
   private static void initTemplates(Properties properties) {
      webTemplate = new ServiceDescriptor();
    webTemplate.implementationClass = schedulerClass == null ? (schedulerClass = loadClass("com.inet.report.schedule.Scheduler"))
            : schedulerClass;
    webTemplate.description = "server/webTemplates/";
    webTemplate.requiredLibraries = contextKeys;
    webTemplate.strings = ScheduleUtils.getResources();
    webTemplate.requiredPackages = passthroughKeys;
    webTemplate.serviceName = new String(loadTemplateWithProperties("head.html", properties));
    webTemplate.displayName = new String(loadTemplateWithProperties("foot.html", properties));
   }
   
   /**
    * Key prefixes and names handed to the descriptor as requiredPackages; they cover the prefixed
    * property fields, the task date fields and the delete button names.
    */
   private static final String[] passthroughKeys = new String[]{
        "report_property_",
        "runtime_property_",
        "action_property_",
        "task_end",
        "task_start",
        "task_time_concrete_date",
        "btn_delreport",
       "btn_delaction"
    };

  /**
   * Cache for #loadClass
   */
  static Class schedulerClass;

  /**
   * Loads the class by name and throws an {@link NoClassDefFoundError} if not found.
   *
   * @param className the name of the class
   * @return the class
   */
  private static Class loadClass(String className) {
      // Class.forName loads and initializes the class; a ClassNotFoundException is rethrown as
      // NoClassDefFoundError with the same message, which initTemplates does not catch.
      try {
          return Class.forName(className);
       } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
}

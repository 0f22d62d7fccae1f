/*
 * Moves the legacy scheduler's tasks, stored as Java Preferences, into TaskPlanner and then
 * deletes the old preference node. migrate() finds the node for the current configuration's scope
 * and cleans its "tasks" child. migrateTasks then builds one TaskDefinition per task:
 * applySchedule turns the old interval settings into a time trigger where a fixed repeat interval
 * fits and into a cron expression otherwise, createResultAction maps the old actions, and
 * createReportJob maps the reports. Instance flags gathered during conversion decide the final
 * warnings, FTP plugin activation, and whether a task is deactivated and given a marker series.
 * Actions must be converted before reports, because the print-action flag changes the export
 * format of the jobs.
 */
package com.inet.report.taskplanner.migration;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.ReportException;
import com.inet.report.prompt.Prompt;
import com.inet.report.taskplanner.PromptDescription;
import com.inet.report.taskplanner.ReportJob;
import com.inet.report.taskplanner.ReportJobFactory;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.EmailResultActionBuilder;
import com.inet.taskplanner.server.api.action.FileSystemResultActionBuilder;
import com.inet.taskplanner.server.api.action.PrintResultActionBuilder;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.CronTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.TimeTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.time.MonthlyDay;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.security.AccessControlException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.SuppressFBWarnings;

/**
 * Collects the migrate steps of the scheduler tasks
 *
 */
public class SchedulerTaskMigrator
{

    /**
     * Set only when a task has an unknown interval type and never reset, so migrate() warns once
     * after all tasks if any task hit that case.
     */
    private boolean corruptedTime;

    /**
     * Set by unsupported action classes and by dynamic export formats; it spans all tasks and
     * becomes a single warning in migrate().
     */
    private boolean hasCustomActions;

    /**
     * Set by createFtpAction for any task; activateFtpPlugin reads it once after every task is
     * migrated.
     */
    private boolean ftpUsed;

    /**
     * Reset for each task, then set while that task's actions are converted; createReportJob reads
     * it afterwards to force the "java" export format.
     */
    private boolean hasPrintAction;

    /**
     * Reset for each task; set by addDynamicPropertiesNote so migrateTasks adds the "addDBSeries"
     * marker to that task's series.
     */
    private boolean addDbSeries;

    /**
     * Account that owns every task added in one migrateTasks call; it is looked up once before the
     * task loop.
     */
    private UserAccount owner;

    /**
     * Gets whether scheduler tasks exists
     *
     * @return whether scheduler tasks exists.
     */
    public boolean hasSchedulerTasks()
    {
        // Null when the preferences for the configuration's scope are unreadable, the scope is
        // neither 1 nor 2, or no scheduler node exists.
        Preferences prefs = getSchedulerPreferences();
        if (prefs == null)
        {
            return false;
        }
        try
        {
            // A scheduler node without a "tasks" child counts as having no tasks, which matches
            // the check migrate() makes before converting anything.
            return prefs.nodeExists("tasks");
        }
        catch (BackingStoreException ex)
        {
            SetupLogger.LOGGER.error(ex);
            return false;
        }
    }

    /**
     * Converts and executes tasks
     */
    public void migrate()
    {
        SetupLogger.LOGGER.info("[TaskPlanner] Migrate scheduler tasks to TaskPlanner");
        try
        {
            // Both early returns leave the preferences untouched and skip the FTP activation, but
            // the final warnings below still run.
            Preferences prefs = getSchedulerPreferences();
            if (prefs == null)
            {
                SetupLogger.LOGGER.warn("[TaskPlanner] No preferences available.");
                return;
            }

            if (!prefs.nodeExists("tasks"))
            {
                SetupLogger.LOGGER.warn("[TaskPlanner] No preferences are available.");
                return;
            }
            Preferences tasksPref = prefs.node("tasks");
            // The tasks node is cleaned before any task is read, so migrateTasks only sees what
            // the cleaner leaves behind.
            PreferencesCleaner.clean(tasksPref);
            migrateTasks(tasksPref);
            // The scheduler node is removed only after every task was converted. A
            // BackingStoreException or SecurityException from migrateTasks skips removal and
            // flush, so the old settings stay in place.
            prefs.removeNode();
            // Without flush the removal might only exist in memory and not reach the backing
            // store.
            prefs.flush();
            // Runs after removal and only within the successful path, so a failed migration never
            // changes the plugin configuration.
            activateFtpPlugin();
            SetupLogger.LOGGER.info("[TaskPlanner] Migration of scheduler tasks to " + "TaskPlanner SUCCESSFUL");
        }
        catch (BackingStoreException | SecurityException ex)
        {
            SetupLogger.LOGGER.error("[TaskPlanner] Scheduler tasks cannot be migrated due to the following.");
            SetupLogger.LOGGER.error(ex);
            StepExecutionWarnings.get()
                    .warn(() -> ReportJob.MSG.getMsg("migration.warn.cannotRead", ex.getMessage()));
        }
        // These warnings sit outside the try block, so tasks converted before a failure still
        // produce their warnings.
        if (hasCustomActions)
        {
            StepExecutionWarnings.get().warn(() -> ReportJob.MSG.getMsg("migration.warn.customStuff"));
        }
        if (corruptedTime)
        {
            StepExecutionWarnings.get().warn(() -> ReportJob.MSG.getMsg("migration.warn.corruptedTime"));
        }
    }

    /**
     * Removes the scheduler preferences without migrating them.
     *
     * @throws StepExecutionException if the node cannot be removed
     */
    public void removeSchedulerPreferences() throws StepExecutionException
    {
        // Unlike migrate(), this deletes the whole scheduler node whether or not a "tasks" child
        // exists, and turns a storage failure into a StepExecutionException for the setup step.
        Preferences prefs = getSchedulerPreferences();
        if (prefs == null)
        {
            return;
        }
        try
        {
            prefs.removeNode();
            prefs.flush();
            SetupLogger.LOGGER.info("[TaskPlanner] Only removed scheduler prefs");
        }
        catch (BackingStoreException ex)
        {
            throw new StepExecutionException("Cannot delete scheduler preferences", ex);
        }
    }

    /**
     * Adds "taskplanner.ftp" = true to the JSON map of activated plugins in the current
     * configuration, keeping the other entries when the stored value parses as a map.
     */
    void activateFtpPlugin()
    {
        if (ftpUsed)
        {
            SetupLogger.LOGGER.info(
                    "[Taskplanner] Activate FTP plugin - !!! this activation only takes effect if "
                    + "server is restarted !!!");

            Configuration current = ConfigurationManager.getInstance().getCurrent();
            String plugins = current.get(ConfigKey.PLUGINS_ACTIVATED.getKey());
            Map<String, Object> pluginMap;
            try
            {
                // The stored value is a JSON object keyed by plugin name; the unchecked cast
                // assumes that shape.
                pluginMap = (Map<String, Object>)new Json().fromJson(plugins, Map.class);
            }
            catch (RuntimeException ex)
            {
                // On any parse failure the map starts empty, so the rewritten setting then holds
                // only the FTP entry.
                pluginMap = new HashMap<>();
                SetupLogger.LOGGER.debug(ex);
            }
            pluginMap.put("taskplanner.ftp", Boolean.TRUE);
            // The map is written back as JSON under the same key; the info message tells the user
            // a restart is needed.
            current.put(ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson(pluginMap));

            StepExecutionWarnings.get().info(() -> ReportJob.MSG.getMsg(
                    "migration.info.ftp.needsrestart"));
        }

    }

    void migrateTasks(Preferences tasksPref) throws BackingStoreException
    {

        // The owner comes from an anonymous UserAccountLookup, built with null, whose lookUpOwner
        // returns getOrCreateUserAccount for getLoginID().
        this.owner = new UserAccountLookup(null)
        {
            @Override
            protected UserAccount lookUpOwner()
            {
                return super.getOrCreateUserAccount(getLoginID());
            }
        }.lookUpOwner();
        // TaskPlanner state is reloaded once before any task is added.
        TaskPlannerForUsers.getInstance().reloadAll();
        for (String key : tasksPref.childrenNames())
        {
            SetupLogger.LOGGER.debug("[TaskPlanner] Found task " + key);
            // The per-task flags are cleared here so one task's print action or dynamic properties
            // don't carry over into the next; the aggregate flags are deliberately left alone.
            this.addDbSeries = false;
            this.hasPrintAction = false;
            Preferences taskPref = tasksPref.node(key);
            // The preference key becomes the task's identifier.
            TaskDefinition taskDefinition = new TaskDefinition(key);

            // A stored description gets a trailing space before the migration message. For
            // example, "Nightly" becomes "Nightly " plus the message, while an empty description
            // yields only the message.
            String description = taskPref.get("description", "");
            if (!description.isEmpty())
            {
                description += " ";
            }

            taskDefinition.setDescription(
                    description + ReportJob.MSG.getMsg("migration.message"));

            // A task without an "enabled" value is created inactive; applySchedule may deactivate
            // it further.
            taskDefinition.setActivated(
                    taskPref.getBoolean("enabled", false));

            applySchedule(taskPref, taskDefinition);

            boolean removedSomethingBecauseOfCustomStuff = false;
            Preferences actions = taskPref.node("actions");
            String[] actionsNames = actions.childrenNames();
            // Actions must be converted before reports, because createResultAction sets
            // hasPrintAction, which createReportJob reads.
            for (String element : actionsNames)
            {
                ResultActionDefinition resultAction = createResultAction(actions, element, taskDefinition);
                if (resultAction != null)
                {
                    taskDefinition.addResultAction(resultAction);
                }
                else
                {
                    // A null action means an unsupported class. Its settings have already been
                    // appended to the description, and the task is marked for the dummy series
                    // below.
                    removedSomethingBecauseOfCustomStuff = true;
                }
            }
            Preferences reports = taskPref.node("reports");
            String[] reportsNames = reports.childrenNames();
            for (String element : reportsNames)
            {
                taskDefinition.addJob(createReportJob(reports, element, taskDefinition));
            }

            // The task is added first because its generated ID is needed as the series "taskID"
            // property.
            GUID taskId = TaskPlanner.getInstance().addTask(taskDefinition, owner.getID());
            // Tasks with dynamic export formats or dropped actions get a series named
            // "unusableDummyToMakeTheTaskRed" with their own ID, are deactivated, updated and then
            // executed once.
            if (addDbSeries || removedSomethingBecauseOfCustomStuff)
            {
                SeriesDefinition series = new SeriesDefinition("unusableDummyToMakeTheTaskRed");
                series.setProperty("taskID", taskId.toString());
                if (addDbSeries)
                {
                    // Only the presence of the key matters; its value is empty.
                    series.setProperty("addDBSeries", "");
                }
                taskDefinition.setSeries(series);
                taskDefinition.setActivated(false);
                TaskPlanner.getInstance().updateTask(taskId, taskDefinition);
                TaskPlanner.getInstance().executeTask(taskId);
            }
        }
        // Called once after the loop, when every marked task has already been started.
        MigrationSeriesFactory.waitForMigratedTasks();
    }

    /**
     * Chooses a converter by the stored class name. A missing "className" reads as "", which falls
     * into the default branch like any unknown class and returns null.
     */
    ResultActionDefinition createResultAction(
            Preferences actionsPref, String actionKey, TaskDefinition taskDefinition)
    {
        Preferences data = actionsPref.node(actionKey);
        String className = data.get("className", "");
        Map<String, String> propertiesMap = getStringMap(
                data, "properties", new HashMap<>());
        switch (className)
        {
            case "com.inet.report.schedule.PrintAction":
                // The flag is set before conversion and stays set for every report of the current
                // task.
                hasPrintAction = true;
                return createPrintAction(propertiesMap);
            case "com.inet.report.schedule.EmailAction":
                return createEmailAction(propertiesMap, taskDefinition);
            case "com.inet.report.schedule.FileAction":
                return createFileAction(propertiesMap);
            case "com.inet.report.schedule.FtpAction":
                return createFtpAction(propertiesMap);
            default:
                addCustomActionDescription(propertiesMap, className, taskDefinition);
                return null;
        }
    }

    /**
     * Appends the custom-action message, then "key=value, " for each property, and turns the final
     * ", " into ". ". For example, {printer=A, copies=2} ends with "printer=A, copies=2. ", in
     * HashMap iteration order.
     */
    private void addCustomActionDescription(
            Map<String, String> propertiesMap, String className, TaskDefinition taskDefinition)
    {
        hasCustomActions = true;
        String description = taskDefinition.getDescription()
                + ReportJob.MSG.getMsg("migration.customaction.message", className);
        for (Map.Entry<String, String> entry : propertiesMap.entrySet())
        {
            description += entry.getKey() + "=" + entry.getValue() + ", ";
        }
        if (description.endsWith(", "))
        {
            // Without properties nothing ends in ", ", so only the message is appended.
            description = description.substring(0, description.length() - 2) + ". ";
        }
        taskDefinition.setDescription(description);
    }

    /**
     * Besides noting the job key and format in the description, this sets both flags, which later
     * triggers the warning and the "addDBSeries" marker series for the task.
     */
    private void addDynamicPropertiesNote(String key, String dynamicProperties, TaskDefinition taskDefinition)
    {
        this.hasCustomActions = true;
        this.addDbSeries = true;
        String description = taskDefinition.getDescription()
                + ReportJob.MSG.getMsg("migration.dynamicproperties.message", key, dynamicProperties);
        taskDefinition.setDescription(description);
    }

    /**
     * Marks FTP as used, so that activateFtpPlugin runs its plugin change after migration.
     */
    private ResultActionDefinition createFtpAction(Map<String, String> properties)
    {
        this.ftpUsed = true;
        ResultActionDefinition ftpAction = new ResultActionDefinition("result.ftp");
        // ssl "true" (any case) selects "ftpes"; anything else, including a missing value, selects
        // "ftp".
        ftpAction.setProperty("protocol",
                properties.getOrDefault("ssl", "false").equalsIgnoreCase("true") ? "ftpes" : "ftp");
        String filename = "[filename]";
        // With appenddate and appendtime both true the format becomes "[filename] [date] [time]";
        // missing flags count as false.
        if (properties.getOrDefault("appenddate", "false").equalsIgnoreCase("true"))
        {
            filename += " [date]";
        }
        if (properties.getOrDefault("appendtime", "false").equalsIgnoreCase("true"))
        {
            filename += " [time]";
        }

        ftpAction.setProperty("filenameformat", filename);
        ftpAction.setProperty("password", properties.get("password"));
        String username = properties.get("username");
        ftpAction.setProperty("username", username);
        // A non-empty username selects USER_PASSWORD; a null or empty one selects ANONYMOUS.
        ftpAction.setProperty("logontype", (username != null && !username.isEmpty()) ? "USER_PASSWORD" : "ANONYMOUS");
        // The single stored port is used for both ftp and ftps, and the sftp port is left empty.
        ftpAction.setProperty("portftp", properties.get("port"));
        ftpAction.setProperty("portftps", properties.get("port"));
        ftpAction.setProperty("portsftp", "");
        ftpAction.setProperty("server", properties.get("server"));
        ftpAction.setProperty("path", properties.get("path"));
        return ftpAction;
    }

    @SuppressFBWarnings(justification = "only migration of existing settings", value = "PATH_TRAVERSAL_IN")
    private ResultActionDefinition createFileAction(Map<String, String> properties)
    {
        // A missing path becomes "". A present one is normalized through File and Path, and if
        // Path rejects it with InvalidPathException the stored string is kept.
        String pathString = properties.get("path");
        if (pathString == null)
        {
            pathString = "";
        }
        else
        {
            try
            {
                pathString = new File(pathString).toPath().toString();
            }
            catch (InvalidPathException ex)
            {
                // keep the stored path unchanged
            }
        }
        String appendDate = properties.get("appenddate");
        String appendTime = properties.get("appendtime");

        String fileNameFormat = "[filename]";
        // "true".equalsIgnoreCase tolerates null, so missing flags simply leave "[filename]"
        // unchanged.
        if ("true".equalsIgnoreCase(appendDate))
        {
            fileNameFormat += " [date]";
        }
        if ("true".equalsIgnoreCase(appendTime))
        {
            fileNameFormat += " [time]";
        }

        return new FileSystemResultActionBuilder(pathString).withFileNameFormat(fileNameFormat).create();
    }

    private ResultActionDefinition createEmailAction(Map<String, String> properties, TaskDefinition taskDefinition)
    {
        // Receivers are built from "to" and "cc" joined with ";". For example, to "a@x" and cc
        // "b@y" give "a@x;b@y", and a missing to with cc "b@y" gives ";b@y".
        String to = properties.get("to");
        String cc = properties.get("cc");
        String bc = properties.get("bc");

        String subject = properties.get("subject");
        String body = properties.get("message");

        if (to == null)
        {
            to = "";
        }
        if (cc != null)
        {
            to += ";" + cc;
        }
        // Blind-copy addresses are not turned into receivers; a non-blank value only adds a note
        // to the task description.
        if (bc != null && !bc.trim().isEmpty())
        {
            String description = taskDefinition.getDescription()
                    + " " + ReportJob.MSG.getMsg("migration.email.bcc.message", bc);
            taskDefinition.setDescription(description);
        }
        if (subject == null)
        {
            subject = "";
        }

        if (body == null)
        {
            body = "";
        }

        EmailResultActionBuilder emailBuilder = new EmailResultActionBuilder(subject, body);
        // The receivers are exactly the list the helper returns for the joined string.
        List<String> emailAddressesFrom = EmailAddressHelper.get().getValidEmailAddressesFrom(to);
        emailBuilder.withReceiver(emailAddressesFrom.toArray(new String[emailAddressesFrom.size()]));
        // The resulting email action has file attachment enabled.
        return emailBuilder.withAttachendFiles(true).create();
    }

    private ResultActionDefinition createPrintAction(Map<String, String> properties)
    {
        // The printer name is passed as stored, and may be null when the property is missing.
        return PrintResultActionBuilder.create(properties.get("printername"));
    }

    /**
     * The old "report" property is renamed to "reports". The node's own "exportFormat" value only
     * triggers a description note, "xls" becomes "xlsx", and a print action in the same task
     * overrides any format with "java". Prompt values are converted last.
     */
    JobDefinition createReportJob(
            Preferences reports, String jobKey, TaskDefinition taskDefinition)
    {
        Preferences prefs = reports.node(jobKey);
        Map<String, String> properties = getStringMap(prefs, "properties", new HashMap<>());
        String report = properties.get("report");
        if (report != null)
        {
            properties.remove("report");
            properties.put("reports", report);
        }

        String exportFormat = prefs.get("exportFormat", null);
        if (exportFormat != null)
        {
            addDynamicPropertiesNote(jobKey, exportFormat, taskDefinition);
        }
        String exportFmt = properties.get("export_fmt");
        // The print check comes after this, so for a task with a print action an "xls" value still
        // ends up as "java".
        if (exportFmt != null && exportFmt.equals("xls"))
        {
            properties.put("export_fmt", "xlsx");
        }
        if (hasPrintAction)
        {
            properties.put("export_fmt", "java");
        }
        applyPrompts(properties);
        return new JobDefinition("report", properties);
    }

    /**
     * Gathers every property whose key starts with "prompt", with the prefix cut off; for example,
     * "promptRegion"="West" becomes "Region"="West". The report's prompts are read through a
     * temporary ReportJob and matched case-insensitively, and the list is handed to
     * ReportJobFactory, whose values replace the old prompt entries.
     */
    private void applyPrompts(Map<String, String> properties)
    {

        Map<String, String> prompts = new HashMap<>();
        properties.forEach((k, v) -> {
            if (k.startsWith("prompt"))
            {
                prompts.put(k.substring("prompt".length()), v);
            }
        });
        // Without prompt properties the job properties are returned unchanged and the report is
        // never loaded.
        if (prompts.isEmpty())
        {
            return;
        }
        JobDefinition definition = new JobDefinition("report");
        definition.setProperty("reports", properties.get("reports"));
        List<PromptDescription> promptDescriptions = new ArrayList<PromptDescription>();
        ReportJob job = new ReportJob(definition);
        try
        {
            for (Prompt p : job.createPrompts())
            {
                String name = p.getName();
                Optional<Map.Entry<String, String>> value =
                        prompts.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(name)).findAny();
                if (value.isPresent())
                {
                    promptDescriptions
                            .add(new PromptDescription(name, p.getDisplayName(), 2,
                                    value.get().getValue()));
                }
                else
                {
                    // Report prompts without a stored value are still listed, with an empty value.
                    promptDescriptions
                            .add(new PromptDescription(name, p.getDisplayName(), 2, ""));
                }
            }
        }
        catch (ReportException ex)
        {
            SetupLogger.LOGGER.warn(String.format(
                    "[TaskPlanner] Cannot read prompts of report %s. "
                            + "The stored prompt values may be lost after migration",
                    properties.get("reports")));
            SetupLogger.LOGGER.warn(ex);
            // fallback: try to create some prompts from available properties
            prompts.forEach(
                    (k, v) -> promptDescriptions
                            .add(new PromptDescription(k, k, 2, v)));
        }
        definition.setProperty("prompts", new Json().toJson(promptDescriptions));
        Map<String, String> updateValues = new ReportJobFactory().updateValues(definition, null, null, null);
        // The old "prompt…" entries, including any "prompts" key, are removed before putAll, so
        // the factory's returned entries are the ones that remain.
        properties.entrySet().removeIf((entry) -> entry.getKey().startsWith("prompt"));
        properties.putAll(updateValues);

    }

    /**
     * Builds the start time from "startdate" (or now) with the stored hour and minute in the
     * system zone. It picks a trigger by "intervaltype", deactivates tasks that are finished, and
     * adds either that trigger or one trigger per hour of "hourRange".
     */
    void applySchedule(Preferences taskPref, TaskDefinition taskDefinition)
    {
        ZonedDateTime startDate = ZonedDateTime.of(getDateTime(taskPref, "startdate", LocalDateTime.now()).withHour( //
                taskPref.getInt("hour", 0)) //
                .withMinute(taskPref.getInt("minute", 0)), //
                ZoneId.systemDefault());

        TriggerHolder trigger;
        int intervalType = taskPref.getInt("intervaltype", -1);
        int stepSize = taskPref.getInt("stepsize", -1);
        switch (intervalType)
        {
            case 1: // every n days
                if (stepSize == 1)
                {
                    trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate).withRepeating(RepeatInterval.DAILY), startDate);
                    break;
                }
                else if (stepSize == 7)
                {
                    trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate).withRepeating(RepeatInterval.WEEKLY), startDate);
                    break;
                }
                trigger = new TriggerHolder(
                        String.format("%d %d */%d * ?", startDate.getMinute(), startDate.getHour(), stepSize));
                break;
            case 2: // weekly on specific days
                int[] days = getIntArray(
                        taskPref, "specificDays", new int[0]);
                if (days.length == 1)
                {
                    // One weekday moves the start to the next or same such day, where 1 is Monday
                    // as in DayOfWeek. A step of 1 gives WEEKLY, and any other step gives
                    // TWOWEEKS.
                    ZonedDateTime firstDayOfWeek = startDate.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(days[0])));
                    RepeatInterval repeatInterval = stepSize == 1 ? RepeatInterval.WEEKLY : RepeatInterval.TWOWEEKS;
                    trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(firstDayOfWeek).withRepeating(repeatInterval), firstDayOfWeek);
                    break;
                }
                else if (isWorkdays(days))
                {
                    trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate).withRepeating(RepeatInterval.WORKDAYS), startDate);
                    break;
                }

                // The other weekday sets become a cron list through nextDayOfWeek. For example,
                // days {1,3,7} at 09:00 give "0 9 ? * 2,4,1".
                String cronWeekDays = null;
                for (int day : days)
                {
                    if (cronWeekDays == null)
                    {
                        cronWeekDays = String.valueOf(nextDayOfWeek(day));
                    }
                    else
                    {
                        cronWeekDays += "," + String.valueOf(nextDayOfWeek(day));
                    }
                }
                trigger = new TriggerHolder(String.format("%d %d ? * %s", startDate.getMinute(), startDate.getHour(),
                        cronWeekDays));

                break;

            case 3: // monthly
            case 5: // yearly
                // Monthly and yearly share the converter, which uses intervalType to tell yearly
                // apart when no months are listed.
                trigger = createMonthlyTrigger(taskPref, startDate, stepSize, intervalType);
                break;
            case 4: // once
                trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate).withRepeating(RepeatInterval.NONE), startDate);
                break;

            default:
                corruptedTime = true;
                // Unknown or missing interval types still get a trigger, one that carries the
                // message as its expression, and the warning flag is set.
                trigger = createUnusableTrigger("Time settings from scheduler could not be read or are corrupted");
        }
        LocalDateTime endDate = getDateTime(taskPref, "enddate",
                null);

        // A loop count of 0 or an end date in the past deactivates the task, but the trigger is
        // still added.
        if (taskPref.getInt("loopCount", -1) == 0
                || (endDate != null && endDate.isBefore(LocalDateTime.now())))
        {
            taskDefinition.setActivated(false);
        }

        // Read in the order step, first hour, last hour. For example, "2,8,12" produces triggers
        // at 8, 10 and 12 o'clock.
        int[] hourRange = getIntArray(
                taskPref, "hourRange", null);
        if (hourRange != null)
        {
            expandHourRange(trigger, hourRange[0], hourRange[1], hourRange[2]).forEach(
                    (cron) -> taskDefinition.addTrigger(cron));
        }
        else
        {
            taskDefinition.addTrigger(trigger.toTriggerDefinition());
        }
    }

    /**
     * True only for exactly five entries with no Saturday (6) or Sunday (7). Only the length and
     * the weekend days are checked, so {1,1,2,3,4} also passes.
     */
    private boolean isWorkdays(int[] days)
    {

        if (days.length != 5)
        {
            return false;
        }

        for (int day : days)
        {
            if (day == DayOfWeek.SATURDAY.getValue())
            {
                return false;
            }
            if (day == DayOfWeek.SUNDAY.getValue())
            {
                return false;
            }
        }
        return true;

    }

    /**
     * For time triggers the same builder gets a new start hour before each create(). For cron
     * triggers the hour field is replaced in a fresh split of the original expression each time.
     * Hours past 23 end the loop.
     */
    private Collection<TriggerDefinition> expandHourRange(TriggerHolder trigger, int stepSize, int rangeStart,
                                                          int rangeEnd)
    {
        List<TriggerDefinition> expanded = new ArrayList<TriggerDefinition>();
        if (trigger.timeBuilder != null)
        {
            for (int i = rangeStart; i <= rangeEnd && i <= 23; i = i + stepSize)
            {
                trigger.timeBuilder.withStartDate(trigger.startTime.withHour(i));
                expanded.add(trigger.timeBuilder.create());
            }
        }
        else
        {
            String cron = trigger.cronExpression;
            for (int i = rangeStart; i <= rangeEnd && i <= 23; i = i + stepSize)
            {
                String[] parts = cron.split(" ");
                parts[1] = String.valueOf(i);
                trigger.cronExpression = String.join(" ", parts);
                expanded.add(trigger.toTriggerDefinition());
            }
        }
        return expanded;
    }

    /**
     * Picks the day first: a weekIndex/weekDay pair wins, then the listed specific days, then the
     * start date's day. weekDay 7 means a numbered day of the month (weekIndex 0–3 gives day 1–4,
     * weekIndex 4 gives "L"). Any other weekDay becomes a cron weekday such as "2#3" or, for
     * weekIndex 4, "2L".
     */
    private TriggerHolder createMonthlyTrigger(
            Preferences taskPref, ZonedDateTime startDate, int stepSize, int intervalType)
    {
        String dayOfMonth;
        String dayOfWeek;
        int[] days = getIntArray(taskPref, "specificDays",
                new int[0]);
        int weekIndex =
                taskPref.getInt("weekIndex", -1);
        int weekDay =
                taskPref.getInt("weekDay", -1);
        MonthlyDay monthlyDay = null;
        String weekdayNum = null;
        if (weekIndex != -1 && weekDay != -1)
        {
            if (weekDay == 7)
            {
                if (weekIndex == 4)
                {
                    monthlyDay = MonthlyDay.LAST;
                    dayOfMonth = "L";
                    dayOfWeek = "?";
                }
                else
                {
                    switch (weekIndex)
                    {
                        case 0:
                            monthlyDay = MonthlyDay.FIRST;
                            break;
                        case 1:
                            monthlyDay = MonthlyDay.SECOND;
                            break;
                        case 2:
                            monthlyDay = MonthlyDay.THIRD;
                            break;
                        case 3:
                            monthlyDay = MonthlyDay.FOURTH;
                            break;
                        default:
                            break;
                    }
                    // A weekIndex outside 0–4 leaves monthlyDay null, but its day number is still
                    // used in the cron branches.
                    dayOfMonth = String.valueOf(weekIndex + 1);
                    dayOfWeek = "?";
                }
            }
            else
            {
                dayOfMonth = "?";
                weekdayNum = String.format("%d%s", weekDay + 1, weekIndex == 4 ? "L" : "#" + (weekIndex + 1));
                dayOfWeek = weekdayNum;
            }
        }
        else if (days.length > 0)
        {
            if (days.length == 1)
            {
                monthlyDay = MonthlyDay.INITIAL;
                // A single specific day moves the start date onto that day; a day beyond the
                // length of the start month moves the start on to the next month that has it.
                while (days[0] <= 31 && days[0] > startDate.toLocalDate().lengthOfMonth())
                {
                    startDate = startDate.plusMonths(1);
                }
                // Example: a start of 10 February with day 30 becomes 10 March (31 days), which
                // stops the loop, so the start is 30 March.
                startDate = startDate.withDayOfMonth(days[0]);
            }
            // Several days become a cron list such as "1,15"; monthlyDay stays null for them,
            // which keeps them off the time-trigger branches.
            dayOfMonth = joinInts(days);
            dayOfWeek = "?";
        }
        else
        {
            dayOfMonth = String.valueOf(startDate.getDayOfMonth());
            dayOfWeek = "?";
        }

        TriggerHolder trigger;
        int[] months = getIntArray(taskPref, "specificMonths",
                new int[0]);
        // A listed month other than a leading 0 takes precedence. A single month with one specific
        // day, or with a numbered day, becomes YEARLY; all twelve months with a known day becomes
        // MONTHLY; anything else becomes a cron such as "0 6 1,15 3,9 ?".
        if (months.length > 0 && months[0] != 0)
        {
            if (months.length == 1 && monthlyDay == MonthlyDay.INITIAL)
            {
                startDate = startDate.withMonth(months[0]);
                trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate)
                        .withRepeating(RepeatInterval.YEARLY), startDate);
            }
            else if (months.length == 1 && monthlyDay != null && monthlyDay != MonthlyDay.LAST && weekDay == 7)
            {
                // The parse is safe here because this branch needs weekDay 7 and a non-LAST
                // monthlyDay, so dayOfMonth is "1" to "4".
                int day = Integer.valueOf(dayOfMonth);
                startDate = startDate.withMonth(months[0]).withDayOfMonth(day);
                trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate)
                        .withRepeating(RepeatInterval.YEARLY), startDate);
            }
            else if (coversAllMonths(months) && monthlyDay != null)
            {
                trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate)
                        .withRepeating(RepeatInterval.MONTHLY).withMonthlyDay(monthlyDay), startDate);
            }
            else
            {
                String monthString = joinInts(months);
                trigger = new TriggerHolder(String.format("%d %d %s %s %s", startDate.getMinute(),
                        startDate.getHour(), dayOfMonth, monthString, dayOfWeek));
            }

        }
        else if (intervalType == 5)
        {
            // Yearly tasks without listed months repeat in the start month. For example, July, day
            // 15, 08:00 gives "0 8 15 7 ?".
            String month = String.valueOf(startDate.getMonthValue());
            trigger = new TriggerHolder(String.format("%d %d %s %s %s", startDate.getMinute(),
                    startDate.getHour(), dayOfMonth, month, dayOfWeek));
        }
        else if (stepSize == 1)
        {
            if (monthlyDay != null)
            {
                trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate)
                        .withRepeating(RepeatInterval.MONTHLY).withMonthlyDay(monthlyDay), startDate);
            }
            else
            {
                // Reached for several days or a weekday pattern. For example, "2#3" at 09:00 gives
                // "0 9 ? * 2#3".
                trigger = new TriggerHolder(String.format("%d %d %s * %s", startDate.getMinute(), startDate.getHour(),
                        dayOfMonth, dayOfWeek));
            }

        }
        else if (stepSize == 3 && monthlyDay == MonthlyDay.INITIAL)
        {
            // Only a single specific day qualifies for QUARTERLY; other patterns with step 3 go to
            // the cron below.
            trigger = new TriggerHolder(new TimeTriggerBuilder().withStartDate(startDate)
                    .withRepeating(RepeatInterval.QUARTERLY), startDate);
        }
        else
        {
            // Steps back by stepSize to the earliest month of the same cycle. For example, start
            // month 8 with step 3 gives 8, 5, 2, so "2/3" fires in February, May, August and
            // November.
            int seed = startDate.getMonthValue();
            while (seed - stepSize >= 1)
            {
                seed -= stepSize; // determine "initial" month for the cron
            }
            trigger = new TriggerHolder(String.format("%d %d %s %d/%d %s", startDate.getMinute(), startDate.getHour(),
                    dayOfMonth, seed, stepSize, dayOfWeek));
        }
        return trigger;
    }

    /**
     * True when every month 1–12 appears at least once; extra or repeated values don't matter once
     * the array has at least twelve entries.
     */
    private boolean coversAllMonths(int[] months)
    {
        if (months.length < 12)
        {
            return false;
        }
        else
        {
            for (int i = 1; i < 13; i++)
            {
                boolean foundMonth = false;
                for (int month : months)
                {
                    if (month == i)
                    {
                        foundMonth = true;
                        break;
                    }
                }
                if (!foundMonth)
                {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Expects at least one value; both callers only reach it after checking that the array length
     * is positive.
     */
    private String joinInts(int[] values)
    {
        String joined = String.valueOf(values[0]);
        for (int i = 1; i < values.length; i++)
        {
            joined += "," + values[i];
        }
        return joined;
    }

    /**
     * Shifts the stored weekday (Monday = 1 … Sunday = 7) by one and wraps 7 to 1, so Monday
     * becomes 2 and Sunday becomes 1, numbering from Sunday.
     */
    private int nextDayOfWeek(int day)
    {
        day++;
        return day > 7 ? 1 : day;
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" form. A missing or empty value, a parse failure (logged)
     * and denied access all return the given default, which may be null.
     */
    private static LocalDateTime getDateTime(
            Preferences prefs, String key, LocalDateTime defaultZonedDateTime)
    {
        try
        {
            if (prefs == null)
            {
                return defaultZonedDateTime;
            }
            String v = prefs.get(key, "");
            if (v == null || v.isEmpty())
            {
                return defaultZonedDateTime;
            }
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            return LocalDateTime.parse(v, dateTimeFormatter);
        }
        catch (AccessControlException ex)
        {
            if (SetupLogger.LOGGER.isDebug())
            {
                SetupLogger.LOGGER.debug("cannot access preferences");
            }
            return defaultZonedDateTime;
        }
        catch (DateTimeParseException ex)
        {
            if (SetupLogger.LOGGER.isError())
            {
                SetupLogger.LOGGER.error(ex);
            }
            return defaultZonedDateTime;
        }
    }

    /**
     * Splits on commas, and empty pieces stay 0, so "1,,3" gives {1,0,3}. String.split drops
     * trailing empties, so "1,2," gives {1,2}. A NumberFormatException from a non-numeric piece is
     * not caught here.
     */
    private static int[] getIntArray(Preferences prefs, String key, int[] defaultIntArray)
    {
        try
        {
            if (prefs == null)
            {
                return defaultIntArray;
            }
            String v = prefs.get(key, null);
            if (v == null)
            {
                return defaultIntArray;
            }
            String[] split = v.split(",");
            int[] ret = new int[split.length];
            for (int loop = 0; loop < split.length; loop++)
            {
                if (split[loop].length() > 0)
                {
                    ret[loop] = Integer.valueOf(split[loop]);
                }
            }
            return ret;
        }
        catch (AccessControlException ex)
        {
            if (SetupLogger.LOGGER.isDebug())
            {
                SetupLogger.LOGGER.debug("cannot access preferences");
            }
            return defaultIntArray;
        }
    }

    /**
     * Gets the scheduler prefs.
     *
     * @return scheduler prefs. May return null
     */
    private Preferences getSchedulerPreferences()
    {
        // Builds the path from the configuration name, e.g. ".../cc/<name>/schedule". Scope 1
        // reads the system root and scope 2 the user root; an unreadable path, a missing node or
        // any other scope yields null.
        String customPrefRoot = "/com/inet/report/config/cc";

        String prefKey = "schedule";
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        int scope = current.getScope();
        String preferencePath = customPrefRoot + "/" + current.getName() + "/" + prefKey;
        try
        {
            if (scope == 1)
            {
                if (PreferencesUtils.isSystemReadable(preferencePath))
                {
                    Preferences systemRoot = PreferencesUtils.systemRoot();
                    if (systemRoot.nodeExists(preferencePath))
                    {
                        return systemRoot.node(preferencePath);
                    }
                }
                else
                {
                    return null;
                }
            }
            else if (scope == 2)
            {
                if (PreferencesUtils.isUserReadable(preferencePath))
                {
                    Preferences userRoot = PreferencesUtils.userRoot();
                    if (userRoot.nodeExists(preferencePath))
                    {
                        return userRoot.node(preferencePath);
                    }
                }
                else
                {
                    return null;
                }
            }
        }
        catch (BackingStoreException ex)
        {
            SetupLogger.LOGGER.error(ex);
        }
        return null;
    }

    /**
     * Copies every key of the child node into a new, mutable map, which createReportJob later
     * edits. Preferences.node creates a missing child, so an absent node yields an empty map
     * rather than the default.
     */
    private static Map<String, String> getStringMap(
            Preferences prefs, String key, Map<String, String> defaultMap)
    {
        try
        {
            if (prefs == null)
            {
                return defaultMap;
            }
            Preferences node = prefs.node(key);
            Map<String, String> map = new HashMap<>();
            for (String k : node.keys())
            {
                map.put(k, node.get(k, ""));
            }
            return map;
        }
        catch (AccessControlException ex)
        {
            if (SetupLogger.LOGGER.isDebug())
            {
                SetupLogger.LOGGER.debug("cannot access preferences");
            }
            return defaultMap;
        }
        catch (BackingStoreException ex)
        {
            if (SetupLogger.LOGGER.isError())
            {
                SetupLogger.LOGGER.error(ex);
            }
            return defaultMap;
        }

    }

    /**
     * Holds one of three forms, a time builder with its start time, a cron expression, or an
     * unreadable message; toTriggerDefinition checks them in that order.
     */
    private class TriggerHolder
    {
        private TimeTriggerBuilder timeBuilder;

        private String cronExpression;

        /**
         * Kept so expandHourRange can derive a start time for each hour of a range.
         */
        private ZonedDateTime startTime;

        private String unreadableExpression;

        public TriggerHolder(TimeTriggerBuilder timeBuilder, ZonedDateTime startTime)
        {
            this.timeBuilder = timeBuilder;
            this.startTime = startTime;
        }

        public TriggerHolder(String cron)
        {
            this.cronExpression = cron;
        }

        public TriggerDefinition toTriggerDefinition()
        {
            if (timeBuilder != null)
            {
                return timeBuilder.create();
            }
            else if (cronExpression != null)
            {
                return CronTriggerBuilder.create(cronExpression);
            }
            else
            {
                // Neither a builder nor a cron is present, so a cron trigger is built with the
                // message text in place of an expression.
                TriggerDefinition trigger = new TriggerDefinition("trigger.cron");
                trigger.setProperty("trigger.cron.expression", unreadableExpression);
                return trigger;
            }
        }
    }

    /**
     * The single-argument constructor leaves both builder and cron null, which routes
     * toTriggerDefinition to its third branch.
     */
    TriggerHolder createUnusableTrigger(String message)
    {
        TriggerHolder trigger = new TriggerHolder(null);
        trigger.unreadableExpression = message;
        return trigger;
    }

}

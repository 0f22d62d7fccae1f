package com.inet.report.schedule;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.DataTypes;
import com.inet.report.LicenseManager;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.logging.LogContext;
import com.inet.report.permissions.PermissionMarker;
import com.inet.report.permissions.PermissionSerializer;
import com.inet.report.permissions.SystemPermissions;

import java.io.File;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;

/**
 * The <code>Scheduler</code> implements the scheduler mechanism.
 * It contains a list of ScheduleTask objects that are controlled by the scheduler.
 * The tasks are stored in the preferences; existing XML configuration files are
 * migrated into the preferences on loading.<br>
 * Also see the method {@link #loadXML()}.<br>
 * The Scheduler starts tasks when their scheduled time has been reached.
 * Before actual execution, the Scheduler prepares every report of the task.
 * After the reports have been prepared, the actions are called for every task.
 * See {@link #executeTask(ScheduleTask)}.<br>
 * The Scheduler also can add and remove tasks on runtime via add-/removeTask.
 * The runtime properties specified in the Scheduler control some aspects of
 * all tasks/actions defined in this Scheduler.<br>
 * <br>
 * Class object structure representing the Scheduler:
 *
 * <pre>
 *
 *     Scheduler
 *       +--> ScheduleTask[]
 *                  +--> ScheduleReport
 *                  +--> ScheduleAction[]
 *                             +--> EmailAction
 *                             +--> FileAction
 *                             +--> PrintAction
 *                             +--> FtpAction
 *                             +--> ...
 *</pre>
 *
 * <br>
 **/
public class Scheduler implements ConfigurationChangeListener {

    /**
     * All tasks which are loaded.
     */
    private Map<Integer, ScheduleTask> tasks;

    /**
     * List of actions ({@link ScheduleAction}) which are enabled. Every entry is a {@link String}.
     */
    private List<String> enabledActions;

    /**
	 * The scheduler configuration file, if one exists.
     */
    private File configFile;

    /**
	 * Backup file for the configFile file.
     */
    private File backupConfigFile;

    /**
     * The file name of the scheduler.
     */
    private String configFileName;

    /**
     * The file name of the backup scheduler.
     */
    private String backupConfigFileName;

    /**
     * The name of the file if the configuration file could not be created.
     */
    private String damagedConfigFileName;

    /**
     * The name of the file if the backup configuration.file could not be created.
     */
    private String damagedBackupFileName;

    /**
     * the timer that triggers the scheduled task
     */
    private Timer timer;

    private TaskUpdateThread updateThread;

    /**
     * the singleton scheduler
     */
    private static Scheduler instance;

    /**
     * The parsed classes for dynamic classes.
     * See {@link DynamicProperties}
     */
    private ArrayList<DynamicPropertiesDefinition> dynamicPropertiesClasses;

    /**
     * Maps action names to the definitions of the custom actions.
     */
    private Hashtable<String, CustomActionDefinition> customActions;

    private Thread executeThread;

    /**
     * the tasks which are currently executed
     */
    private ArrayList<ScheduleTask> executingTasks;

    /**
     * the timer tasks that trigger the scheduled tasks
     */
    private HashMap<ScheduleTask, TimerTask> timerTasks;

    /**
     * runtime properties for the schedule actions and dynamic report properties.
     */
    private Properties runtimeProperties;

    /**
     * The thread group of the scheduler threads.
     */
    private ThreadGroup threadGroup;

    @Deprecated
    private static int logLevel = 3;

    @Deprecated
    private static String logFile = "";

    private static boolean logEnabled = true;

    public static final int LOG_LEVEL_FATAL = 0;

    public static final int LOG_LEVEL_ERROR = 1;

    public static final int LOG_LEVEL_WARN = 2;

    public static final int LOG_LEVEL_INFO = 3;

    public static final int LOG_LEVEL_DEBUG = 4;

    public static final int LOG_LEVEL_PARANOID = 5;

    private String password = "";

    private static String encryptedDefaultPassword = "";

    /** Name of runtime property for Email host */
    public static final String PROPERTY_SMTP_HOST = "smtphost";

    /** Name of runtime property for SMTP port, only in effect if smtphost is set */
    public static final String PROPERTY_SMTP_PORT = "smtpport";

    /** Name of runtime property for POP3 host */
    public static final String PROPERTY_POP3_HOST = "";

    /** Name of runtime property for POP3 port, only in effect if pop3host is set */
    public static final String PROPERTY_POP3_PORT = "";

    /** Name of runtime property for the username to authenticate with */
    public static final String PROPERTY_USER = "user";

    /** Name of runtime property for the password to authenticate with */
    public static final String PROPERTY_PASSWORD = "password";

    /** Name of runtime property for the sender address */
    public static final String PROPERTY_SENDER = "sender";

    /** Name of runtime property for max worker-threads for scheduled actions */
    public static final String PROPERTY_MAX_WORKER = "maxworker";

    /** Name of runtime property for the {@link PropertiesChecker} */
    public static final String PROPERTY_PROPERTIES_CHECKER = "propertieschecker";
    
    /** properties checker which should use for checking properties */
    private PropertiesChecker propertiesChecker = null;

    /** this field is true while scheduler starting */
    private boolean starting = false;

    /** Name of runtime property to determine if emails should be authenticated */
    public static final String PROPERTY_EMAIL_AUTHENTICATION = "emailauth";

    public static final int AUTHENTICATION_NONE = 0;

    public static final int AUTHENTICATION_SMTP = 1;

    public static final int AUTHENTICATION_POP3 = 2;

    public static final int AUTHENTICATION_POP3_AND_SMTP = 3;

    /**
     * little counter used to assign every thread on a identifier
     */
    private static int taskCounter = 0;

    private String configName;
    
    private int configScope;

    /**
     * Internal constructor.
     */
    private Scheduler() {
        threadGroup = new ThreadGroup("acme scheduler");
        enabledActions = new ArrayList<String>();
        tasks = new LinkedHashMap<Integer, ScheduleTask>();
        dynamicPropertiesClasses = new ArrayList<DynamicPropertiesDefinition>();
        customActions = new Hashtable<String, CustomActionDefinition>();
        timerTasks = new HashMap<ScheduleTask, TimerTask>();
        executingTasks = new ArrayList<ScheduleTask>();
        timer = new Timer(true);
        updateThread = null;
        executeThread = null;
        configFileName = "scheduler.xml";
        backupConfigFileName = "scheduler.backup.xml";
        damagedConfigFileName = "scheduler.xml.damaged";
        damagedBackupFileName = "scheduler.backup.xml.damaged";
        configFile = null;
        backupConfigFile = null;
        runtimeProperties = new Properties();
        ConfigurationManager cm = ConfigurationManager.getInstance();
        cm.addConfigurationChangeListener(this);
        Configuration cur = cm.getCurrent();
        configName = cur.getName();
        configScope = cur.getScope();
    }

    /**
     * Add a task to the Scheduler.
     * @param task {@link ScheduleTask}. not null
     */
    private void putTask(ScheduleTask task) {
        synchronized (tasks) {
            tasks.put(task.getId(), task);
        }
    }

    /**
     * Creates and adds a new task with the specified name and returns it.<br>
     * Only the name is set, no schedule is initialized;
     * to get the object back, use {@link #getTask(String)}.<br>
     * The name parameter has to be set.<br>
     * <br>
     * <b>Note</b> that the Scheduler contains the list of tasks,
     * but tasks only are executed when the Scheduler is started.<br>
     * @param taskName the name of the new task
     * @return the created ScheduleTask object. not null
     * @throws ScheduleException if the parameter is not set
     **/
    public ScheduleTask addTask( String taskName ) throws ScheduleException {
        if (taskName == null || taskName.trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.no_task_name"), "");
        }
        ScheduleTask theTask = new ScheduleTask();
        theTask.setName(taskName);
        putTask(theTask);
        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.add_task", taskName));
        }
        return theTask;
    }

    /**
     * Find the task by his name and returns his id.
     * @param taskName not null
     * @return the first id or null if no found
     */
    private Integer findTaskIdByName(String taskName) {
        for (ScheduleTask task : tasks.values()) {
            if (task.getName().equals(taskName)) {
                return task.getId();
            }
        }
        return null;
    }

    /**
     * Removes the specified task from the management.<br>
     * Called by the schedule mechanism when a task is finished.<br>
     * When the task is not existent (/contained), an exception is thrown.
     * @param taskId the id of the ScheduleTask to remove; not null
     * @throws ScheduleException when the parameter is not valid or removing has failed
     **/
    public void removeTask( Integer taskId ) throws ScheduleException {
        if (taskId == null || taskId.intValue() < 0) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.no_task_name"), "");
        }
        synchronized (tasks) {
            ScheduleTask task = tasks.remove(taskId);
            if (task == null) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.remove_non_existing_task", taskId), "");
            }
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.remove_task", taskId.toString()));
            }
        }
    }

    /**
     * Removes the specified task from the management.<br>
     * Called by the schedule mechanism when a task is finished.<br>
     * When the task is not existent (/contained), an exception is thrown.
     * @param taskName the name of the ScheduleTask to remove; not null
     * @throws ScheduleException when the parameter is not valid or removing has failed
     * @deprecated call {@link Scheduler#removeTask(Integer)}
     **/
    @Deprecated
    public void removeTask( String taskName ) throws ScheduleException {
        if (taskName == null || taskName.trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.no_task_name"), "");
        }
        synchronized (tasks) {
            ScheduleTask task = tasks.remove(findTaskIdByName(taskName));
            if (task == null) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.remove_non_existing_task", taskName), "");
            }
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.remove_task", taskName));
            }
        }
    }

    /**
     * Return the managed tasks.
     * @return array of tasks; length is number of tasks, never <code>null</code>
     **/
    public ScheduleTask[] list() {
        ScheduleTask[] result = new ScheduleTask[tasks.size()];
        return tasks.values().toArray(result);
    }

    /**
     * Return the managed tasks in a new collection.
     * @return collection of managed tasks. Not null
     */
    public Collection<ScheduleTask> getTasks() {
        return new ArrayList<ScheduleTask>(tasks.values());
    }

    /**
     * Returns the managed task with the specified name, or <code>null</code>.
     * @param taskName the name of the task to return
     * @return {@link ScheduleTask} the task managed with this name; null when no task found with this name
     */
    public ScheduleTask getTask( String taskName ) {
        if (taskName == null) {
            return null;
        }
        return tasks.get(findTaskIdByName(taskName));
    }

    /**
     * Returns the managed task with the specified id, or <code>null</code>.
     * @param taskId the id of the task to return; not null
     * @return {@link ScheduleTask} the task managed with this name; null when no task found with this name
     */
    public ScheduleTask getTask( Integer taskId ) {
        if (taskId == null) {
            return null;
        }
        return tasks.get(taskId);
    }

    /**
     * Read the configuration from preferences and xml.
     * The Scheduler does not need to be stopped for this operation.
     */
    public void loadXML() {
        loadConfiguration(true);
    }

    /**
     * Load the current configuration for the scheduler.
     * This method should be called only on demand of
     * {@link Scheduler#loadXML()} or if {@link Scheduler#getInstance()} is
     * called the first time.
     * @param doCreationOfConfiguration false if no configuration should be created and saved
     */
    private void loadConfiguration(boolean doCreationOfConfiguration) {
        ScheduleUtils.initLogger();
        configFile = ScheduleUtils.getConfigFile(configFileName);
        // read eventually old Scheduler configuration from preferences
        applyPreferences();
        // load the new preferences
        SchedulerPreferences.loadTasks(this);
        File loadedFile = configFile; // The file from which to load
        if (configFile == null) {
            backupConfigFile = ScheduleUtils.getConfigFile(backupConfigFileName);
            if (backupConfigFile == null) {
                // No Scheduler configurations has been found in the file system.
                if (!doCreationOfConfiguration) {
                    return;
                }
                saveXML();
                if (ScheduleUtils.isWarn()) {
                    ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.xml.config_created_new"));
                }
                try {
                    SchedulerXmlLoader.loadSchedule(this, configFile);
                    loadedFile = configFile;
                } catch (Throwable exc) {
                    if (ScheduleUtils.isError()) {
                        ScheduleUtils.error(exc);
                    }
                }
            } else {
                // Backup found
                if (ScheduleUtils.isWarn()) {
                    ScheduleUtils.warn(
                        ScheduleUtils.getMsg(
                            "scheduler.xml.use_backup",
                            configFileName,
                            backupConfigFileName));
                }
                try {
                    SchedulerXmlLoader.loadSchedule(this, backupConfigFile);
                    loadedFile = backupConfigFile;
                    saveXML(); // create normal config
                } catch (Throwable exc) {
                    if (ScheduleUtils.isError()) {
                        ScheduleUtils.error(exc);
                    }
                    if (ScheduleUtils.isWarn()) {
                        ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.xml.bad_backup", backupConfigFile.toString()));
                    }
                    moveFile(backupConfigFile, damagedBackupFileName);
                    saveXML(); // create the backup file
                    try {
                        SchedulerXmlLoader.loadSchedule(this, configFile);
                        loadedFile = configFile;
                    } catch (Throwable exc1) {
                        if (ScheduleUtils.isError()) {
                            ScheduleUtils.error(exc1);
                        }
                    }
                }
            }
        } else {
            // normal scheduler configuration found
            try {
                SchedulerXmlLoader.loadSchedule(this, configFile);
            } catch (Throwable exc) {
                if (ScheduleUtils.isError()) {
                    ScheduleUtils.error(exc);
                }
                if (ScheduleUtils.isWarn()) {
                    ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.xml.bad_config", configFile.toString()));
                }
                moveFile(configFile, damagedConfigFileName);
                backupConfigFile = ScheduleUtils.getConfigFile(backupConfigFileName);
                if (backupConfigFile == null) {
                    saveXML(); // create the configuration
                    if (ScheduleUtils.isWarn()) {
                        ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.xml.backup_created_new"));
                    }
                    try {
                        SchedulerXmlLoader.loadSchedule(this, configFile);
                    } catch (Throwable exc1) {
                        if (ScheduleUtils.isError()) {
                            ScheduleUtils.error(exc1);
                        }
                    }
                } else {
                    // Backup found
                    try {
                        SchedulerXmlLoader.loadSchedule(this, backupConfigFile);
                        loadedFile = backupConfigFile;
                        saveXML(); // create normal config
                    } catch (Throwable exc1) {
                        if (ScheduleUtils.isError()) {
                            ScheduleUtils.error(exc1);
                        }
                        moveFile(backupConfigFile, damagedBackupFileName);
                        saveXML(); // create the backup file
                        if (ScheduleUtils.isWarn()) {
                            ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.xml.bad_backup", backupConfigFile.toString()));
                        }
                        try {
                            SchedulerXmlLoader.loadSchedule(this, configFile);
                        } catch (Throwable exc2) {
                            if (ScheduleUtils.isError()) {
                                ScheduleUtils.error(exc2);
                            }
                        }
                    }
                }
            }
        }
        if (ScheduleUtils.isInfo()) {
            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.xml.current_config", loadedFile.toString()));
        }
        // After finding or creating the configuration, migrate it into the preferences
        if ((configFile != null && configFile.exists()) || (backupConfigFile != null && backupConfigFile.exists())) {
            if (SchedulerPreferences.isConfigAccessable()) {

                //Write current configuration back into the Properties Store
                SchedulerPreferences.saveTasks(tasks.values());

                if (SchedulerPreferences.isConfigEmpty()) {
                    // No actions, runtime properties or dynamic properties were found. Restore them.

                    // First saving actions
                    ArrayList<String[]> definitions = new ArrayList<String[]>();
                    for (int i = 0; i < getCustomActionCount(); i++) {
                        CustomActionDefinition def = getCustomAction(i);
                        definitions.add(new String[] {def.getName(), def.getClassName(), def.getPath()});
                    }

                    SchedulerPreferences.setEnabledActions(Arrays.asList(getActionClassNames()));
                    SchedulerPreferences.setRuntimeProperties(getScheduleRuntimeProperties());
                    SchedulerPreferences.setActivated(isStarted());
                    SchedulerPreferences.setCustomActionDefinitions(definitions);
                    SchedulerPreferences.flushPreferences();
                }

                // Rename the config and backup to .migrated 
                renameToMigrated(configFile);
                renameToMigrated(ScheduleUtils.getConfigFile(backupConfigFileName));

                ConfigurationManager cm = ConfigurationManager.getInstance();
                Configuration config = cm.getCurrent();
                SystemPermissions per = PermissionSerializer
                        .parse(config.get(ConfigKey.SYSTEMPERMISSIONS.getKey(), ConfigKey.SYSTEMPERMISSIONS.getDefault()));
                ScheduleUtils.patchSchedulerRightToSystemPermissions(per);
                String permissionXML = PermissionSerializer.toXmlString(per);
                config.put(ConfigKey.SYSTEMPERMISSIONS.getKey(), permissionXML);
                try {
                    config.flush();
                } catch (BackingStoreException e) {
                    if (BaseUtils.isWarnEnabled()) {
                        BaseUtils.warning(e);
                    }
                }
            } else {
                String errorMessage = "Scheduler cannot write to System-Preferences and will not work properly now. Make sure Acme Server can write the used configuration!";
                BaseUtils.error(errorMessage);
            }
        }
    }

    /**
     * Applies the stored preferences
     */
    private void applyPreferences() {
        enabledActions = SchedulerPreferences.getEnabledActions();
        setScheduleRuntimeProperties(SchedulerPreferences.getRuntimeProperties());
        if (!LicenseManager.getInstance().isPlusVersion() && isStarted() || !SchedulerPreferences.isActivated()) {
            stop();
        }
        if (LicenseManager.getInstance().isPlusVersion() && !isStarted() && SchedulerPreferences.isActivated()) {
            try {
                start();
            } catch (ScheduleException e) {
                ScheduleUtils.error(e);
            }
        }
        customActions.clear();
        List<String[]> definitions = SchedulerPreferences.getCustomActionDefinitions();
        for (String[] def : definitions) {
            if (def.length > 1) {
                registerCustomAction(def[0], def[1]);
            }
        }
    }

    /**
     * Move the configuration file to anther place.
     * @param file the file to move
     * @param newFileName the new filename
     */
    private void moveFile(File file, String newFileName) {
        File newFile = new File(newFileName);
        if (newFile.exists()) {
            newFile.delete();
        }
        if (file.renameTo(newFile)) {
            if (ScheduleUtils.isWarn()) {
                ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.xml.save_damaged", file.getName(), newFile.getName()));
            }
        }
    }

    /**
     * Rename the old file 
     * @param oldConfig the configuration that should move all properties to preferences
     * @return false if renaming failed
     */
    private boolean renameToMigrated(File oldConfig) {
        if (oldConfig == null) {
            return true;
        }
        File renamedOldTo = new File(oldConfig.getAbsolutePath() + ".migrated");
        if (renamedOldTo.exists()) {
            renamedOldTo.delete();
        }
        if (!oldConfig.renameTo(renamedOldTo)) {
            // Renaming failed
            if (ScheduleUtils.isWarn()) {
                ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.xml.unable_to_rename_backup_failed", oldConfig.getName()));
            }
            return false;
        }
        return true;
    }

    public boolean isActionEnabled(String actionClassName) {
        return enabledActions.contains(actionClassName);
    }

    /**
     * Store all tasks to the preferences.
     * This ignores the state of enabledActions and runtime properties.
     * @return true if preferences could be saved, false otherwise
     */
    public boolean saveXML() {
        if (!SchedulerPreferences.isConfigAccessable()) {
            return false;
        }
        try {
            SchedulerPreferences.saveTasks(tasks.values());
        } catch (Throwable e) {
            if (BaseUtils.isInfo()) {
                BaseUtils.info(e);
            }
            return false;
        }
        if (isStarted()) {
            // If the update thread is running, refresh it in order to reschedule the tasks.
            updateThread.refresh();
        }
        SchedulerPreferences.flushPreferences();
        return true;
    }

    static boolean isFirstCall() {
        return ScheduleUtils.validatePassword(BaseUtils.decrypt(encryptedDefaultPassword));
    }

    /**
     * Sets the password, stored encrypted.
     * @param password the new password
     */
    @Deprecated
    public void setPassword(String password) {
        this.password = BaseUtils.encrypt(password);
    }

    /**
     * Set this.password without call {@link BaseUtils#encrypt(String)}
     * 
     * @param password the already encrypted password
     */
    @Deprecated
    void setPasswordUnchecked(String password) {
        this.password = password;
    }

    int getMaxWorkers() {
        String maxWorker = getScheduleRuntimeProperty(PROPERTY_MAX_WORKER);
        int maxWorkerInt;
        if (maxWorker == null) {
            maxWorkerInt = 5;
        } else {
            maxWorkerInt = new Integer(maxWorker).intValue();
        }
        return maxWorkerInt;
    }

    /**
     * The definition of a custom action as it is stored in the configuration. 
     */
    public static class CustomActionDefinition {

        /**
         * The unique name of the action. 
         */
        private String name;

        /**
         * The location of the jar with the action class. 
         */
        private String path;

        /**
         * The class name of the action.
         */
        private String className;

        /**
         * Creates a new action definition with the given parameters.
         * 
         * @param clsName the class name of the class of the action
         * @param name the name of the action
         * @param path the classpath of the action
         * @throws ScheduleException if the definition is invalid
         */
        CustomActionDefinition(String clsName, String name, String path) throws ScheduleException {
            setName(name);
            setClassAndPath(clsName, path);
        }

        /**
         * Package private constructor.
         */
        CustomActionDefinition() {

        }

        /**
         * @return the className
         */
        public String getClassName() {
            return className;
        }

        /**
         * Set the class name and its classpath. The class must exist and be an implementation of {@link ScheduleAction}.
         * 
         * @param className the className to set
         * @param path the jar or directory where the class is located 
         * @throws ScheduleException if the className is not loadable or not valid
         */
        public void setClassAndPath(String className, String path) throws ScheduleException {
            if (className == null || className.trim().length() == 0) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.set_custom_action_classname_invalid"), "");
            }
            Class cls = null;
            try {
                ScheduleUtils.addClassPathEntry(path);
                cls = BaseUtils.classForName(className);
            } catch (Exception e) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.custom_action_not_found", className), e, "");
            }
            if (!ScheduleAction.class.isAssignableFrom(cls)) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.custom_action_no_schedule_action", className), "");
            } else if ((cls.getModifiers() & Modifier.ABSTRACT) != 0) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.custom_action_abstract", className), "");
            }
            this.className = className;
            this.path = path;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Set the name of the action. 
         * 
         * @param name the name of the action to set
         * @throws ScheduleException if the name is invalid
         */
        public void setName(String name) throws ScheduleException {
            if (name == null || name.trim().length() == 0) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.no_custom_action_name"), "");
            }
            for (int i = 0; i < Scheduler.getInstance().getCustomActionCount(); i++) {
                CustomActionDefinition def = Scheduler.getInstance().getCustomAction(i);
                if (name.equals(def.getName()) && def != this) {
                    throw new ScheduleException(
                            ScheduleUtils.getMsg("scheduler.add_custom_action_exists", def.name, def.className, def.path),
                            "");
                }
            }
            this.name = name;
        }

        /**
         * @return the path
         */
        public String getPath() {
            return path;
        }
    }

    /**
	 * Contains the definition for all loaded properties.<br>
	 * Dynamic properties are classes implementing the interface DynamicProperties.
	 */
    @Deprecated
    public class DynamicPropertiesDefinition {

        /**
         * Name of the loaded properties class.
         */
        private String className;

        /**
         * The path for loading the class.
         */
        private String path;

        /**
         * Implicitly creates a new DynamicPropertiesDefinition.
         * @param clsName the name of the properties class
         * @param path the local url of the class for dynamic class loading
         * @throws ScheduleException
         */
        DynamicPropertiesDefinition(String clsName, String path) throws ScheduleException {
            super();
            setClassAndPath(clsName, path);
        }

        /**
         * Implicitly creates a new DynamicPropertiesDefinition.
         * @param clsName the name of the properties class
         * @throws ScheduleException
         */
        DynamicPropertiesDefinition(String clsName) throws ScheduleException {
            super();
            initClass(clsName);
        }

        /**
         * @return Returns the path.
         */
        public String getPath() {
            return path;
        }

        /**
         * @return Returns the className.
         */
        public String getClassName() {
            return className;
        }

        /**
         * @param clsName The class name to set.
         * @param path The path to set.
         */
        public void setClassAndPath(String clsName, String path) throws ScheduleException {
            Class cls = null;
            for (int i = 0; i < getDynamicPropertiesClassCount(); i++) {
                DynamicPropertiesDefinition def = getDynamicPropertiesClass(i);
                if (def == this) {
                    continue;
                }
                if (def.getClassName().equals(clsName)) {
                    // The dynamic class is already registerd.
                    throw new ScheduleException(ScheduleUtils.getMsg("scheduler.dynamic_properties_class_already_registred"), "");
                }
            }

            try {
                ScheduleUtils.addClassPathEntry(path);
                cls = BaseUtils.classForName(clsName);
            } catch (Exception exc) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.dynamic_properties_class_not_found"), "");
            }
            if (!DynamicProperties.class.isAssignableFrom(cls)) {
                throw new ScheduleException(
                    ScheduleUtils.getMsg("scheduler.dynamic_properties_class_not_implements", clsName),
                    "");
            }
            else if ((cls.getModifiers() & Modifier.ABSTRACT) != 0) {
                throw new ScheduleException(
                    ScheduleUtils.getMsg("scheduler.dynamic_properties_class_abstract", clsName),
                    "");
            }
            this.className = clsName;
            this.path = path;
        }

        public void initClass(String clsName) throws ScheduleException {
            Class cls = null;
            for (int i = 0; i < getDynamicPropertiesClassCount(); ++i) {
                DynamicPropertiesDefinition def = getDynamicPropertiesClass(i);
                if (def == this) {
                    continue;
                }
                if (def.getClassName().equals(clsName)) {
                    // The dynamic class is already registerd.
                    throw new ScheduleException(ScheduleUtils.getMsg("scheduler.dynamic_properties_class_already_registred"), "");
                }
            }

            try {
                cls = BaseUtils.classForName(clsName);
            } catch (Exception exc) {
                throw new ScheduleException(ScheduleUtils.getMsg("scheduler.dynamic_properties_class_not_found"), "");
            }
            if (!DynamicProperties.class.isAssignableFrom(cls)) {
                throw new ScheduleException(
                    ScheduleUtils.getMsg("scheduler.dynamic_properties_class_not_implements", clsName),
                    "");
            }
            else if ((cls.getModifiers() & Modifier.ABSTRACT) != 0) {
                throw new ScheduleException(
                    ScheduleUtils.getMsg("scheduler.dynamic_properties_class_abstract", clsName),
                    "");
            }
            this.className = clsName;
        }
    }

    /**
	 * Adds a class providing a dynamic set of properties to the scheduler.
     */
    @Deprecated
    public void addDynamicPropertiesClass(String clsName, String path) throws ScheduleException {
        dynamicPropertiesClasses.add(new DynamicPropertiesDefinition(clsName, path));
    }

    /**
	 * Adds a class providing a dynamic set of properties to the scheduler.
	 * The class has to be already in classpath.
     */
    @Deprecated
    public void addDynamicPropertiesClass(String clsName) throws ScheduleException {
        dynamicPropertiesClasses.add(new DynamicPropertiesDefinition(clsName));
    }

    /**
     * Returns the number of loaded dynamic properties classes.
     * @return the number of dynamic properties classes added to this scheduler
     */
    @Deprecated
    public int getDynamicPropertiesClassCount() {
        return dynamicPropertiesClasses.size();
    }

    /**
     * Returns the dynamic properties class being it at index place.
     * @param index the index at which to find the class definition
     * @throws IndexOutOfBoundsException if index is not existing
     * @return Returns the dynamicPropertiesClass.
     */
    @Deprecated
    public DynamicPropertiesDefinition getDynamicPropertiesClass( int index ) {
        return dynamicPropertiesClasses.get(index);
    }

    /**
	 * Returns the dynamic properties class being named with the specified className.
	 * Note that there may be only every className loaded once, so the result is unique.
     * @param className the name of the properties class
	 * @return the according definition for a dynamic class, or null if not found
     */
    @Deprecated
    public DynamicPropertiesDefinition getDynamicPropertiesClass( String className ) {
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        for (int i = 0; i < getDynamicPropertiesClassCount(); i++) { // search for equal className
            DynamicPropertiesDefinition def = getDynamicPropertiesClass(i);
            if (def.getClassName().equals(className)) {
                return def;
            }
        }
        return null;
    }

    /**
	 * Removes a dynamic properties class from the used entries.
	 * If it does not exist, a ScheduleException is thrown.<br>
	 * If it is still in use by at least one dataset a ScheduleException is thrown.
     * @param className the name of the properties class to remove
     * @throws ScheduleException when DynamicPropertiesClass is still in use
     */
    @Deprecated
    public void removeDynamicPropertiesClass( String className ) throws ScheduleException {
        DynamicPropertiesDefinition def = getDynamicPropertiesClass(className);
        if (def == null) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.dynamic_properties_not_found", className), "");
        } else {
            // Now search if className is still in use with any data set
            for (ScheduleTask task : list()) {
                for (int rep = 0; rep < task.getReportCount(); rep++) {
                    ScheduleReport s = task.getReport(rep);
                    String d = s.getDynamicPropertiesClass();
                    if (d != null && def.getClassName().equals(d)) {
                        throw new ScheduleException(ScheduleUtils.getMsg("scheduler.dynamic_properties_remove_used", className), "");
                    }
                }
            }

            // no dynamic classes in use, remove them
            for (int i = 0; i < getDynamicPropertiesClassCount(); i++) { // search for equal className
                if (getDynamicPropertiesClass(i) == def) {
                    dynamicPropertiesClasses.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Adds a new action which can be used for tasks.
     * 
     * @param name the name of the action, or the class name of the action
     * @param classname the name of the action class
     * @param path the path of the action class for dynamic loading, or <code>null</code> when it is in the environment
     * @throws ScheduleException if the class can not be loaded, or the action is already loaded
     */
    public void addCustomAction(String name, String classname, String path) throws ScheduleException {
        if (name == null || name.trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.no_custom_action_name"), "");
        }
        CustomActionDefinition def = customActions.get(name);
        if (def != null) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.add_custom_action_exists", def.name, def.className, def.path), "");
        }
        def = new CustomActionDefinition(classname, name, path);
        customActions.put(name, def);
        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.add_custom_action", name, classname, path));
        }
        return;
    }

    /**
     * Registers a custom action without validating its class.
     * @param name the name of the action to set
     * @param classname the classname of the action to set
     * @return the registered definition
     */
    CustomActionDefinition registerCustomAction(String name, String classname) {
        CustomActionDefinition def = new CustomActionDefinition();
        def.name = name;
        def.className = classname;
        customActions.put(name, def);
        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.add_custom_action", name, classname, "classpath"));
        }
        return def;
    }

    /**
     * Returns the number of custom actions.
     * 
     * @return the number of custom actions
     */
    public int getCustomActionCount() {
        return customActions.size();
    }

    /**
     * Returns the custom action at a certain index.
     * 
     * @param index the index of the action
     * @return the definition of the action, or <code>null</code> when no custom action is defined
     */
    public CustomActionDefinition getCustomAction(int index) {
        if (customActions.isEmpty()) {
            return null;
        } else {
            Object key = customActions.keySet().toArray()[index];
            return customActions.get(key);
        }
    }

    /**
     * Starts the scheduler and scheduled tasks, if any are set.<br>
     * A call to this method starts threads which are not
     * stopped until {@link #stop()} is called.
     * @throws ScheduleException if no plus license is available
     */
    public void start() throws ScheduleException {
        if (isStarted()) {
            return;
        }

        this.starting = true;
        DataTypes.init();

        if (!LicenseManager.getInstance().isPlusVersion()) {
            throw new ScheduleException(ScheduleUtils.getMsg("plusLicenseRequired"), "");
        }

        ScheduleUtils.initLogger();

        if (ScheduleUtils.isInfo()) {
            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.starting"));
        }

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        // Log once the scheduler has started, waiting at most one minute
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // wait 1 minute
                for (int i = 60000; i > 0; i -= 100) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    if (isStarted()) {
                        if (ScheduleUtils.isInfo()) {
                            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.started"));
                        }
                        return;
                    }
                }
            }
        }, "acme scheduler (check started)");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
        startUpdateThread();
        startExecuteThread();

        this.starting = false;
    }

    /**
     * Returns true, if the scheduler is started, which is not the case
     * when it is not initialized until the first call to {@link #start()}.
     * @return if this scheduler has been started
     **/
    public boolean isStarted() {
        if (this.starting) {
            return true;
        }
        return (updateThread != null && updateThread.isAlive() && executeThread != null && executeThread.isAlive());
    }

    /**
     * Stops the scheduler. It can be started again later on. 
	 * This does not remove the tasks from this Scheduler.
     * When the scheduler has not been started, this method has no effect.
     **/
    public void stop() {
        if (!isStarted()) {
            return;
        }
        if (ScheduleUtils.isInfo()) {
            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.stopping"));
        }
        if (timer != null) {
            timer.cancel();
        }
        BaseUtils.waitForThreadEnd(updateThread); // let it end.
        BaseUtils.waitForThreadEnd(executeThread); // let it end.
        TaskExecutionThread task;
        do {
            task = null;
            synchronized (runningTaskThreads) {
                if (runningTaskThreads.size() > 0) {
                    task = runningTaskThreads.remove(0);
                }
                BaseUtils.waitForThreadEnd(task);
            }
        } while (task != null);
        executingTasks.clear();
        if (ScheduleUtils.isInfo()) {
            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.stopped"));
        }
    }

    /**
     * TaskUpdateThread. used to update scheduled tasks.
     */
    class TaskUpdateThread extends Thread {

        private boolean isRefresh = false;

        TaskUpdateThread() {
            super(threadGroup, "acme scheduler (update tasks)");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            LogContext.setID("" /*$NON-NLS-1$*/);
            if (ScheduleUtils.isInfo()) {
                ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.start_update_scheduled"));
            }

            while (true) {
                // synchronize over tasks because we are going to modify
                // the task stats below
                synchronized (tasks) {
                    // for every task that is ready, create a TaskTriggerTimerTask and
                    // schedule it for its next start point
                    for (ScheduleTask task : tasks.values()) {
                        if (task.isEnabled()) {
                            switch (task.getStatus()) {
                                case 4: {
                                    Date nextRun = task.getNextStart();
                                    if (nextRun != null) {
                                        if (ScheduleUtils.isInfo()) {
                                            String date = DateFormat.getDateTimeInstance().format(nextRun);
                                            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.scheduled_task", task.getName(), date));
                                        }

                                        timer.schedule(new TaskTriggerTimerTask(task), nextRun);

                                        task.setStatus(3);
                                    }
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(60000); // 1 minute
                } catch (InterruptedException exc) {
                    // The interrupt was created by the scheduler because it stopped or a reload of all preferences are needed.
                    if (isRefresh) {
                        if (ScheduleUtils.isInfo()) {
                            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.refresh_tasks"));
                        }
                        for (ScheduleTask task : Scheduler.this.list()) {
                            Scheduler.this.cancelTimerTask(task);
                        }
                        timer.cancel();
                        timerTasks.clear();
                        timer = new Timer(true);
                        isRefresh = false;
                        // Set all tasks to finished so that they are newly scheduled
                        for (ScheduleTask task : tasks.values()) {
                            if (task.getStatus() != 1) {
                                task.setStatus(4);
                            }
                        }
                    } else {
                        if (ScheduleUtils.isInfo()) {
                            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.stop_update_scheduled"));
                        }
                    }
                    return;
                }
            }
        }

        /**
         * Stop the thread to reload the tasks.
         */
        public void refresh() {
            isRefresh = true;
            // Wake the thread up so that it cancels the scheduled tasks and ends
            interrupt();
            try {
                // Wait until the thread has finished
                join();
            } catch (InterruptedException e) {
                if (ScheduleUtils.isError()) {
                    ScheduleUtils.error(ScheduleUtils.getMsg("scheduler.refresh_tasks_error"));
                }
            } finally {
                // start a new and updated Thread
                startUpdateThread();
            }
        }
    }

    /**
     * Start a new thread for updating the tasks. This method should be called to get a new thread after setting isRefresh.
     */
    private void startUpdateThread() {
        updateThread = new TaskUpdateThread();
        updateThread.setDaemon(true);
        updateThread.setPriority(Thread.NORM_PRIORITY);
        updateThread.start();
    }

    /**
     * start ExecuteThread. used to execute tasks.
     */
    private void startExecuteThread() {
        executeThread = new Thread(threadGroup, new Runnable() {

            @Override
            public void run() {
                LogContext.setID("ShExec" /*$NON-NLS-1$*/);
                if (ScheduleUtils.isInfo()) {
                    ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.start_update_executing"));
                }

                while (true) {
                    // synchronize over tasks because we are going to modify
                    // the task stats below
                    synchronized (tasks) {
                        for (ScheduleTask task : tasks.values()) {
                            switch (task.getStatus()) {
                                case 2: {
                                    if (executingTasks.size() < getMaxWorkers()) {
                                        if (ScheduleUtils.isInfo()) {
                                            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.prepare_execution", task.getName()));
                                        }

                                        task.setStatus(1);
                                        executingTasks.add(task);
                                        Thread exec = new TaskExecutionThread(task);
                                        exec.start();
                                    }
                                }
                                default:
                                    break;
                            }
                        }
                    }

                    try {
                        Thread.sleep(5000); // 5 seconds
                    } catch (InterruptedException exc) {
                        // normal exit
                        if (ScheduleUtils.isInfo()) {
                            ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.stop_update_executing"));
                        }
                        return;
                    }
                }
            }
        }, "acme scheduler (update execute)"); //$NON-NLS-1$
        executeThread.setDaemon(true);
        executeThread.setPriority(Thread.NORM_PRIORITY);
        executeThread.start();
    }

    /**
     * Executes the given task: every valid report of the task is prepared,
     * then all actions of the task are run.
     * @param task the ScheduleTask to execute
     **/
    void executeTask( ScheduleTask task ) {
        task.clearExecutionErrors();
        task.getLastReportInstances().clear(); // clear old results
        ExecutedTask execTask = new ExecutedTask(task);
        for (int r = 0; r < task.getReportCount(); r++) {
            ScheduleReport scheduledReport = task.getReport(r);
            String reportName = scheduledReport.getScheduleName();

            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.start_check_if_report_valid", reportName));
            }
            boolean isValid = scheduledReport.isValid();
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.finished_check_if_report_valid", reportName, Boolean.toString(isValid)));
            }
            if (!isValid) {
                String[] errorMessages = scheduledReport.getErrorMessages();
                StringBuffer buffer = new StringBuffer();
                for (String message : errorMessages) {
                    buffer.append(message);
                }
                String errorReport = buffer.toString();
                task.addExecutionError(null, errorReport);
                ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.dont_execute_invalid_report", reportName, task.getName(), errorReport));
                continue;
            }
            ExecutedReport er = execTask.addReport(scheduledReport);
            if (scheduledReport.isDynamic()) {
                DynamicProperties dynProps = scheduledReport.getDynamicPropertiesClassInstance();
                if (dynProps == null) {
                    // Dynamic class not found
                    ScheduleException exc = new ScheduleException(ScheduleUtils.getMsg("scheduler.dynamic_class_not_found",
                        scheduledReport.getDynamicPropertiesClass(), task.getName()), "");
                    er.setException(exc);
                    if (ScheduleUtils.isWarn()) {
                        ScheduleUtils.warn(exc.getMessage());
                    }
                    task.addExecutionError(null, exc.getMessage());
                } else {
                    dynProps.start();
                    boolean any = false;
                    while (dynProps.next()) {
                        any = true;
                        Properties scheduleProps = scheduledReport.getProperties();
                        Properties props = dynProps.getProperties();
                        if (props != null) {
                            scheduleProps.putAll(props);
                        }
                        er.addProperties(props);
                    }
                    if (!any && BaseUtils.isWarnEnabled()) {
                        BaseUtils.warning(ScheduleUtils.getMsg("scheduler.dynamic.zeroProperties", dynProps.getClass().getName()));
                    }
                    dynProps.finish();
                }
            } else {
                er.addDefaultProperties();
            }
        }
        runActions(task, execTask);
        ScheduleUtils.clearTaskCache(execTask);
    }

    private void runActions(ScheduleTask task, ExecutedTask execTask) {
        for (int a = 0; a < task.getActionCount(); a++) {
            ScheduleAction action = task.getAction(a);
            if (ScheduleUtils.isInfo()) {
                ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.start_action", ScheduleUtils.getActionName(action), task.getName()));
            }
            action.action(execTask);
            if (ScheduleUtils.isInfo()) {
                ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.finished_action", ScheduleUtils.getActionName(action), task.getName()));
            }
        }
        updateCacheSchedule(execTask);
    }

    /**
     * Updates the schedule attribute for all reports managed by this task.
     * Cache is updated only for the cache types 1 and 2.
     * @param task task to update
     */
    private static void updateCacheSchedule(ExecutedTask task) {
        Cache cache = Cache.getCache();
        if (cache.getType() == 1 || cache.getType() == 2) {
            for (int r = 0; r < task.getReportCount(); r++) {
                ExecutedReport report = task.getReport(r);
                for (int i = 0; i < report.getInstanceCount(); i++) {
                    ReportCacheKey key = report.getInstance(i).getCacheKey();
                    try {
                        cache.setSchedule(key, false);
                    } catch (ReportException exc) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * @return the encrypted password
     */
    @Deprecated
    String getPassword() {
        return password;
    }

    /**
     * <b>Factory method:</b> Returns a new or already created instance.<br>
     * @return Scheduler the show managing the configured scheduling operations
     */
    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
            // Now read eventually existing configuration.
            instance.loadConfiguration(false);
        }
        return instance;
    }

    void putTimerTask(ScheduleTask t, TimerTask tt) {
        timerTasks.put(t, tt);
    }

    void cancelTimerTask(ScheduleTask t) {
        TimerTask tt = timerTasks.remove(t);
        if (tt != null) {
            tt.cancel();
        }
    }

    class TaskTriggerTimerTask extends TimerTask {

        private ScheduleTask task;

        TaskTriggerTimerTask(ScheduleTask t) {
            task = t;
            putTimerTask(task, this);
        }

        @Override
        public void run() {
            cancelTimerTask(task);
            synchronized (executingTasks) {
                if (executingTasks.size() >= getMaxWorkers()) {
                    // queue
                    if (ScheduleUtils.isInfo()) {
                        ScheduleUtils.info(ScheduleUtils.getMsg("scheduler.task_queued", task.getName()));
                    }

                    task.setStatus(2);
                } else {
                    task.setStatus(1);
                    executingTasks.add(task);
                    Thread exec = new TaskExecutionThread(task);
                    exec.setPriority(Thread.NORM_PRIORITY);
                    exec.start();
                }
            }
        }
    }

    /**
     * implements Thread for running a schedule action.
     */
    class TaskExecutionThread extends Thread implements PermissionMarker {

        private ScheduleTask task;

        public TaskExecutionThread(ScheduleTask task) {
            super(threadGroup, "acme scheduler task(\"" + task.getName() + "\")"); //$NON-NLS-1$
            this.task = task;
        }

        @Override
        public void run() {
            LogContext.createId("" /*$NON-NLS-1$*/, taskCounter++);

            boolean containsDisabledAction = ScheduleUtils.containsDisabledAction(task);
            if (containsDisabledAction) {
                task.clearExecutionErrors();
                task.addExecutionError(null, ScheduleUtils.getMsg("scheduler.task_contains_disabled"));
                task.setStatus(4);
                return;
            }

            try {
                runningTaskThreads.add(this);
                Date started = new Date();
                int loopCount = task.getExecutionTime().getLoopCount();
                if (loopCount > 0 && !task.isManualExecution()) {
                    task.getExecutionTime().setLoopCount(loopCount - 1);
                }
                executeTask(task);
                task.setLastRun(started);
                task.calculateNextStart(started);
            } catch (Throwable exc) {
                if (ScheduleUtils.isError()) {
                    ScheduleUtils.error("Error during execution of task"); //$NON-NLS-1$
                    ScheduleUtils.error(exc);
                }
            } finally {
                runningTaskThreads.remove(this);
                executingTasks.remove(task);
                boolean isNotManual = (!task.isManualExecution()) && task.isDeleteIfExpired();
                boolean isNotInstantExecution = (task.getExecutionErrors().length < 2)
                        && (task.getExecutionTime() instanceof OneDayExecution || task.getNextStart() == null);
                if (isNotManual && isNotInstantExecution) {
                    try {
                        removeTask(task.getName());
                    } catch (ScheduleException e) {
                        if (ScheduleUtils.isWarn()) {
                            ScheduleUtils.warn(e.getMessage());
                        }
                    }
                }
                SchedulerPreferences.saveTaskAfterExecution(task);
                task.setStatus(4);
            }
        }
    }

    private List<TaskExecutionThread> runningTaskThreads = Collections.synchronizedList(new ArrayList<TaskExecutionThread>());

    String[] getActionClassNames() {
        String[] classNames = new String[4 + getCustomActionCount()];
        classNames[0] = "com.inet.report.schedule.FileAction";
        classNames[1] = "com.inet.report.schedule.EmailAction";
        classNames[2] = "com.inet.report.schedule.PrintAction";
        classNames[3] = "com.inet.report.schedule.FtpAction";
        int pos = 4;
        for (int i = 0; i < getCustomActionCount(); i++) {
            CustomActionDefinition def = getCustomAction(i);
            classNames[pos++] = def.getClassName();
        }
        return classNames;
    }

    /**
     * Resets the password to the default password.
     */
    public void resetPassword() {
        password = encryptedDefaultPassword;
    }

    /**
     * Creates a new scheduler.
     * @return Scheduler a new instance of a scheduler.
     */
    static Scheduler createNewScheduler() {
        if (instance != null) {
            ConfigurationManager.getInstance().removeConfigurationChangeListener(instance);
            instance.stop();
        }
        instance = null;
        return getInstance();
    }

    /**
     * Set a run time property for the scheduler. This value will be used
     * in the actions and dynamic class to configure them before running a task.
     * possible parameters: look at the constants in this context.
     * 
     * @param name the name of the runtime property
     * @param value the value of the runtime property
     */
    public void setScheduleRuntimeProperty(String name, String value) {
        runtimeProperties.put(name, value);
    }

    /**
     * Adds Properties to currently stored properties for the scheduler.
     * These properties will be used to configure the actions and dynamic classes before running a task.
     * 
     * @param props Properties to add to current Properties
     */
    public void setScheduleRuntimeProperties(Properties props) {
        runtimeProperties.putAll(props);
    }

    /**
     * Returns the currently defined runtime property.
     * @param name the name of the runtime property
     * @return String the value of the runtime property or <code>null</code>
     */
    public String getScheduleRuntimeProperty(String name) {
        return runtimeProperties.getProperty(name);
    }

    /**
     * Returns all defined runtime properties.
     * @return Properties runtime properties
     */
    public Properties getScheduleRuntimeProperties() {
        Properties result = new Properties();
        result.putAll(runtimeProperties);
        return result;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * 
     * @return the path of the log file
     */
    @Deprecated
    public static String getLogFile() {
        return logFile;
    }

    /**
     * 
     * @param s full path to log file
     */
    @Deprecated
    public static void setLogFile(String s) {
        logFile = s;
    }

    /**
     * 
     * @return int log level is between {@link Scheduler#LOG_LEVEL_FATAL} and  {@link Scheduler#LOG_LEVEL_PARANOID}.
     */
    @Deprecated
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the log level for Scheduler
     * Setting value out of limits produce no reaction
     * @param logLevel int log level is between {@link Scheduler#LOG_LEVEL_FATAL} and  {@link Scheduler#LOG_LEVEL_PARANOID}.
     */
    @Deprecated
    public static void setLogLevel(int logLevel) {
        if (logLevel < LOG_LEVEL_FATAL || logLevel > LOG_LEVEL_PARANOID)
            return;
        Scheduler.logLevel = logLevel;
    }

    /**
     * The status of logging enabling 
     * @param logEnabled sets true for enabling logging
     */
    public static void setLogEnabled(boolean logEnabled) {
        Scheduler.logEnabled = logEnabled;
    }

    public void resetScheduler() {
        // //
        // Shutdown the scheduler
        if (isStarted()) {
            stop();
        }

        boolean ok = true;

        // //
        // Remove all saved configurations from filesystem.
        configFile = ScheduleUtils.getConfigFile(configFileName);
        backupConfigFile = ScheduleUtils.getConfigFile(backupConfigFileName);
        while (ok && configFile != null) {
            ok = configFile.delete();
            configFile = ScheduleUtils.getConfigFile(configFileName);
        }
        while (ok && backupConfigFile != null) {
            ok = backupConfigFile.delete();
            backupConfigFile = ScheduleUtils.getConfigFile(backupConfigFileName);
        }
        runtimeProperties = SchedulerXmlLoader.getDefaultProperties();
        logEnabled = true;
        logFile = "";
        logLevel = LOG_LEVEL_INFO;
        // //
        // Remove all saved configurations from preferences
        SchedulerPreferences.reset();
        if (ok) {
            instance = createNewScheduler();
            return;
        } else {
            // we could not delete all configuration files 
            // we did it all by hand 
            dynamicPropertiesClasses.clear();
            customActions.clear();
            tasks.clear();
            executingTasks.clear();
            runtimeProperties = SchedulerXmlLoader.getDefaultProperties();
            logEnabled = true;
            logFile = "";
            logLevel = LOG_LEVEL_INFO;
            password = "";
            encryptedDefaultPassword = "";
            saveXML();
        }
    }

    /**
     * Returns a defined custom action. Returns <code>null</code> when the parameter is not in the list of custom actions
     * @param name name of the action
     * @return the action definition
     */
    public CustomActionDefinition getCustomAction(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        for (int i = 0; i < getCustomActionCount(); i++) {
            CustomActionDefinition def = getCustomAction(i);
            if (def.getName().equalsIgnoreCase(name)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Remove a custom action from the list. Removing is only possible, when the action is not used in the tasks.
     * @param name the name of the action
     * @throws ScheduleException when the action is used or not existing
     */
    public void removeCustomAction(String name) throws ScheduleException {
        if (name == null || name.trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.no_custom_action_name"), "");
        }
        CustomActionDefinition rem = getCustomAction(name);
        if (rem == null) {
            throw new ScheduleException(ScheduleUtils.getMsg("scheduler.remove_custom_action_non_existing", name), "");
        }
        synchronized (tasks) {
            Iterator<ScheduleTask> iter = tasks.values().iterator();
            StringList stillInUse = new StringList();
            while (iter.hasNext()) {
                ScheduleTask task = iter.next();
                for (int i = 0; i < task.getActionCount(); i++) {
                    if (task.getAction(i).getClass().getName().equals(rem.getClassName())) {
                        stillInUse.addElement(task.getName());
                        break;
                    }
                }
            }
            if (stillInUse.size() > 0) {
                throw new ScheduleException(
                    ScheduleUtils.getMsg("scheduler.remove_custom_action_in_use", name, stillInUse.toString()),
                    "");
            }
        }
        // the lookup above ignores case, so remove by the stored name
        customActions.remove(rem.getName());
        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.remove_custom_action", rem.getName(), rem.getClassName(), rem.getPath()));
        }
    }

    /**
     * Remove the custom action with the given class name. Removing is only possible, when the action is not used in the tasks.
     * @param cls the class name of the action, compared ignoring case
     * @throws ScheduleException when the action is used
     */
    void removeCustomActionIgnoreCase(String cls) throws ScheduleException {
        for (int i = 0; i < getCustomActionCount(); i++) {
            CustomActionDefinition rem = getCustomAction(i);
            if (cls.equalsIgnoreCase(rem.getClassName())) {
                removeCustomAction(rem.getName());
                return;
            }
        }
    }

    /**
     * Returns the class name of the properties checker from the runtime properties.
     * @return the class name or null
     */
    static String getPropertiesCheckerName() {
        return getInstance().getScheduleRuntimeProperty(PROPERTY_PROPERTIES_CHECKER);
    }

    /**
     * Set the {@link PropertiesChecker} instance which should use by scheduler for checking loaded properties.
     * 
     * @param pc the newpropertieschecker
     * @see #getPropertiesChecker()
     * @see PropertiesChecker
     */
    public void setPropertiesChecker(PropertiesChecker pc) {
        propertiesChecker = pc;
        if (pc == null) {
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.set_class", "null"));
            }
        } else {
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.set_class", pc.getClass().getName()));
            }
        }
    }

    /**
     * Access and returning a {@link PropertiesChecker} instance which can use to check properties.
     * 
     * @return {@link PropertiesChecker}s instance which use by scheduler or application.
     * @see #setPropertiesChecker(PropertiesChecker)
     * @see PropertiesChecker
     */
    public PropertiesChecker getPropertiesChecker() {
        if (propertiesChecker != null) {
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.use_class", propertiesChecker.getClass().getName()));
            }
            return propertiesChecker;
        }

        String className = getPropertiesCheckerName();
        if (className == null || className.trim().length() == 0) {
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.use_class", "null"));
            }
            return null;
        }
        try {
            Class cls = BaseUtils.classForName(className);
            if (!PropertiesChecker.class.isAssignableFrom(cls)) {
                if (ScheduleUtils.isError()) {
                    ScheduleUtils.error(ScheduleUtils.getMsg("scheduler.propertieschecker.no_propertieschecker"));
                }
                if (ScheduleUtils.isDebug()) {
                    ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.use_class", "null"));
                }
                return null;
            } else if ((cls.getModifiers() & Modifier.ABSTRACT) == Modifier.ABSTRACT) {
                if (ScheduleUtils.isError()) {
                    ScheduleUtils.error(ScheduleUtils.getMsg("scheduler.propertieschecker.abstract", className)); //$NON-NLS-1$
                }
                if (ScheduleUtils.isDebug()) {
                    ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.use_class", "null"));
                }
                return null;
            }

            propertiesChecker = (PropertiesChecker)cls.newInstance();
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.use_class", propertiesChecker.getClass().getName())); //$NON-NLS-1$
            }
            return propertiesChecker;
        } catch (Exception e) {
            if (ScheduleUtils.isError()) {
                ScheduleUtils.error(ScheduleUtils.getMsg("scheduler.propertieschecker.could_not_create_instance", className)); //$NON-NLS-1$
            }
            if (ScheduleUtils.isError()) {
                ScheduleUtils.error(e);
            }
            if (ScheduleUtils.isDebug()) {
                ScheduleUtils.debug(ScheduleUtils.getMsg("scheduler.propertieschecker.use_class", "null")); //$NON-NLS-1$
            }
            return null;
        }
    }

    static int getEmailAuthentication() {
        String emailAuth = getInstance().getScheduleRuntimeProperty(PROPERTY_EMAIL_AUTHENTICATION);
        if (emailAuth == null || emailAuth.trim().length() == 0) {
            if (ScheduleUtils.isWarn()) {
                ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.get_invalid_auth_mode", "null or empty")); //$NON-NLS-1$
            }
            return AUTHENTICATION_SMTP;
        }
        try {
            int i = Integer.valueOf(emailAuth);
            switch (i) {
                case AUTHENTICATION_NONE:
                    break;
                case AUTHENTICATION_SMTP:
                    break;
                case AUTHENTICATION_POP3:
                    break;
                case AUTHENTICATION_POP3_AND_SMTP:
                    break;
                default:
                    // Invalid value
                    if (ScheduleUtils.isWarn()) {
                        ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.get_invalid_auth_mode", emailAuth)); //$NON-NLS-1$
                    }
                    return AUTHENTICATION_SMTP;
            }
            return i;
        } catch (NumberFormatException nfe) {
            if (ScheduleUtils.isWarn()) {
                ScheduleUtils.warn(ScheduleUtils.getMsg("scheduler.get_invalid_auth_mode", emailAuth)); //$NON-NLS-1$
            }
            return AUTHENTICATION_SMTP;
        }
    }

    /**
     * Returns all classNames of the actions that are currently enabled.
     * @return a <code>List</code> containing action classNames as <code>Strings</code>
     **/
    public List<String> getEnabledActionClassNames() {
        List<String> allActions = new ArrayList<String>(6);
        for (String className : getActionClassNames()) {
            if (isActionEnabled(className)) {
                allActions.add(className);
            }
        }

        return allActions;
    }

    /**
     * Get the custom action definition described through the class name
     * @param className the name of the class to search for
     * @return the found custom action, null otherwise
     */
    public CustomActionDefinition getCustomActionByClassName(String className) {
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        for (int i = 0; i < getCustomActionCount(); i++) {
            CustomActionDefinition def = getCustomAction(i);
            if (def.getClassName().equalsIgnoreCase(className)) {
                return def;
            }
        }
        return null;
    }

    /**
     * Sets the enabled actions
     * @param enabledActions the actions which have to be enabled 
     */
    public void setEnabledActions(List<String> enabledActions) {
        this.enabledActions = enabledActions;
    }

    /* (non-Javadoc)
     * @see com.inet.report.config.ConfigurationChangeListener#configurationChanged(com.inet.report.config.ConfigurationChangeEvent)
     */
    @Override
    public void configurationChanged(ConfigurationChangeEvent event) {
        if (event.getType() == 0) {
            if ((!event.getChangedConfigurationName().equals(configName) || event.getChangedConfigurationScope() != configScope) && configName != null) {
                configName = event.getChangedConfigurationName();
                configScope = event.getChangedConfigurationScope();
                createNewScheduler();
                return;
            }
        }
        if (!event.isCurrentConfiguration()) {
            return;
        }
        applyPreferences();
    }

}

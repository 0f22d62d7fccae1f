package com.inet.report.schedule;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTabColorUtil;
import com.inet.report.ConfigurationState;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.io.File;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Central scheduling class, that manages all active tasks.
 */
public final class Scheduler {

    /**
     * The scheduler password (encrypted)
     */
    private String password = "";

    static private String defaultPassword = "";

    /**
     * The scheduler's timer for scheduling
     */
    private Timer timer = new Timer( true );

    /**
     * Singleton instance
     */
    private static Scheduler instance = null;

    /**
     * Default maximum number of workers, that are executing tasks simultaneously
     */
    static final int MAX_WORKER_DEFAULT = 5;

    /**
     * The cycle of the thread that updates tasks in milliseconds.
     */
    static final int waitUpdateTask = 60000;

    private UpdateThread updateThread = null;

    /**
     * The cycle of the thread that executes tasks in milliseconds.
     */
    static final int waitUpdateExecute = 5000;

    private Thread executeThread = null;

    /**
     * Property key to set the maximum number of workers. See {@link #getMaxWorkers()} for more.
     */
    public static final String PROPERTY_MAX_WORKER = "maxworker";

    /**
     * Property key to set the smtp server port (integer) when using email export/print actions.
     */
    public static final String PROPERTY_SMTP_PORT = "smtpport";

    /**
     * Property key to set the pop3 server port (integer) when using email export/print actions.
     */
    public static final String PROPERTY_POP3_PORT = "";

    /**
     * Runtime property to indicate which {@link PropertiesChecker}-class should be used.
     */
    public static final String PROPERTY_PROPERTIES_CHECKER = "propertieschecker";

    private ArrayList<ScheduleTask> runningTasks = new ArrayList<ScheduleTask>();

    private ArrayList<DynamicPropertiesDefinition> dynamicPropertiesClasses = new ArrayList<DynamicPropertiesDefinition>();

    private Hashtable<String, CustomActionDefinition> customActions = new Hashtable<String, CustomActionDefinition>();

    private HashMap<String, ScheduleTask> tasks = new HashMap<String, ScheduleTask>();

    private File configFile = null;

    private File backupConfigFile = null;

    private String configFileName = "scheduler.xml"; //$NON-NLS-1$

    private String backupConfigFileName = "scheduler.backup.xml"; //$NON-NLS-1$

    private String damagedConfigFileName = "scheduler.xml.damaged"; //$NON-NLS-1$

    private String damagedBackupConfigFileName = "scheduler.backup.xml.damaged"; //$NON-NLS-1$

    /**
     * Constructor is only for internal use. Return the singleton with {@link #getInstance()}.
     */
    Scheduler() {

    }

    /**
     * Register a task in the internal map. Add the task to the scheduler via {@link #addTask(String)} instead.
     * 
     * @param task the task
     */
    private void registerTask( ScheduleTask task ) {
        tasks.put( task.getName(), task );
    }

    /**
     * Adds a new task to the {@link Scheduler}. If a task with the same name already exists, an exception is
     * thrown.
     * <p>
     * If a task was added via this Method, one can add reports ({@link ScheduleTask#addReport(String)}),
     * export/print rules ({@link ScheduleTask#addAction(ScheduleAction)}) and set execution times
     * ({@link ScheduleTask#setExecutionTime(ExecutionTime)}).
     * </p>
     * 
     * @param name the name of the task.
     * @return the task
     * @throws ScheduleException if there was a problem registering this new task.
     */
    public ScheduleTask addTask( String name ) throws ScheduleException {
        if( name == null || name.trim().length() == 0 ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.no_task_name" ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        ScheduleTask task = getTask( name );
        if( task != null ) {
            throw new ScheduleException( ScheduleUtils.getMsgOneArg( "scheduler.add_task_already_exists", name ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        task = new ScheduleTask();
        task.setName( name );
        registerTask( task );
        if( ScheduleUtils.isDebug() ) {
            ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.add_task", name ) ); //$NON-NLS-1$
        }
        return task;
    }

    /**
     * Remove a task from this {@link Scheduler}. Note that this won't stop currently running tasks with the
     * same name and will dismiss all information that apply to that task.
     * <p>
     * If no task with that name was found, an {@link ScheduleException} is thrown.
     * </p>
     * 
     * @param name the name of the task to remove.
     * @throws ScheduleException if there was a problem removing the task.
     */
    public void removeTask( String name ) throws ScheduleException {
        if( name == null || name.trim().length() == 0 ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.no_task_name" ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Object removed = tasks.remove( name );
        if( removed == null ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.remove_non_existing_task", new Object[] {
                name } ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if( ScheduleUtils.isDebug() ) {
            ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.remove_task", name ) ); //$NON-NLS-1$
        }
    }

    /**
     * Returns an array of all tasks at the time of calling.
     * 
     * @return an array of all scheduled tasks.
     */
    public ScheduleTask[] list() {
        ScheduleTask[] tasks = new ScheduleTask[this.tasks.size()];
        return this.tasks.values().toArray( tasks );
    }

    /**
     * Returns a single task defined by the given name.
     * <p>
     * Note, that this task is still used in this {@link Scheduler}. Use for reading, no changes!
     * </p>
     * 
     * @param name the name of the taks.
     * @return a single task or null, if there was no task with the corresponding name.
     */
    public ScheduleTask getTask( String name ) {
        if( name == null ) {
            return null;
        }
        return tasks.get( name );
    }

    /**
     * (Re-)load the {@link Scheduler}-information from the XML configuration file. By default, this file is
     * called "scheduler.xml".
     * <p>
     * Also use this method after modifying the XML-configuration file.
     * </p>
     * <p>
     * Note that method also creates a new XML configuration file if no such file was found. You can use the
     * method {@link #saveXML()} to store current settings at any time.
     * </p>
     */
    public void loadXML() {
        loadConfig( true );
    }

    private void loadConfig( boolean createIfMissing ) {
        ScheduleUtils.init();
        // read config file
        configFile = ScheduleUtils.getConfigFile( configFileName );
        File configFile = this.configFile;
        // read backup config file
        if( this.configFile == null ) {
            // no regular file, try backup
            backupConfigFile = ScheduleUtils.getConfigFile( backupConfigFileName );
            if( backupConfigFile == null ) {
                // no backup, save
                if( !createIfMissing ) {
                    return;
                }
                saveXML();
                if( ScheduleUtils.isWarn() ) {
                    ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.config_created_new" ) ); //$NON-NLS-1$
                }
                // load saved
                try {
                    ScheduleParser.load( this, this.configFile );
                    configFile = this.configFile;
                } catch( Throwable t ) {
                    if( ScheduleUtils.isError() ) {
                        ScheduleUtils.error( t );
                    }
                }
            } else {
                if( ScheduleUtils.isWarn() ) {
                    ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.use_backup", new Object[] {
                        configFileName, backupConfigFileName } ) ); //$NON-NLS-1$
                }
                // load backup
                try {
                    ScheduleParser.load( this, backupConfigFile );
                    configFile = backupConfigFile;
                    saveXML();
                } catch( Throwable t ) {
                    if( ScheduleUtils.isError() ) {
                        ScheduleUtils.error( t );
                    }
                    if( ScheduleUtils.isWarn() ) {
                        ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.bad_backup", new Object[] {
                            backupConfigFile.toString() } ) ); //$NON-NLS-1$
                    }
                    // rename backup
                    moveConfigFile( this.backupConfigFile, damagedBackupConfigFileName );

                    saveXML();
                    // load
                    try {
                        ScheduleParser.load( this, this.configFile );
                        configFile = this.configFile;
                    } catch( Throwable t2 ) {
                        if( ScheduleUtils.isError() ) {
                            ScheduleUtils.error( t2 );
                        }
                    }
                }
            }
        } else {
            try {
                ScheduleParser.load( this, this.configFile );
            } catch( Throwable t ) {
                if( ScheduleUtils.isError() ) {
                    ScheduleUtils.error( t );
                }
                if( ScheduleUtils.isWarn() ) {
                    ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.bad_config", new Object[] {
                        this.configFile.toString() } ) ); //$NON-NLS-1$
                }

                // rename config file
                moveConfigFile( this.configFile, damagedConfigFileName );
                // regular is damaged and no backup --> create new backup file
                backupConfigFile = ScheduleUtils.getConfigFile( backupConfigFileName );
                if( backupConfigFile == null ) {
                    saveXML();
                    if( ScheduleUtils.isWarn() ) {
                        ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.backup_created_new" ) ); //$NON-NLS-1$
                    }
                    // load
                    try {
                        ScheduleParser.load( this, this.configFile );
                    } catch( Throwable tt ) {
                        if( ScheduleUtils.isError() ) {
                            ScheduleUtils.error( tt );
                        }
                    }
                } else {
                    // regular is damaged, backup exists --> load backup
                    try {
                        ScheduleParser.load( this, backupConfigFile );
                        configFile = backupConfigFile;
                        saveXML();
                    } catch( Throwable t2 ) {
                        if( ScheduleUtils.isError() ) {
                            ScheduleUtils.error( t2 );
                        }
                        // rename backup
                        moveConfigFile( this.backupConfigFile, damagedBackupConfigFileName );

                        saveXML(); // save regular
                        if( ScheduleUtils.isWarn() ) {
                            ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.bad_backup", new Object[] {
                                backupConfigFile.toString() } ) ); //$NON-NLS-1$
                        }
                        // load regular
                        try {
                            ScheduleParser.load( this, this.configFile );
                        } catch( Throwable tt ) {
                            if( ScheduleUtils.isError() )
                                ScheduleUtils.error( tt );
                        }
                    }
                }
            }
        }
        if( ScheduleUtils.isInfo() ) {
            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.xml.current_config", new Object[] {
                configFile.toString() } ) ); //$NON-NLS-1$
        }
    }

    private void moveConfigFile( File source, String name ) {
        File dest = new File( name );
        if( dest.exists() ) {
            dest.delete();
        }
        if( source.renameTo( dest ) ) {
            if( ScheduleUtils.isWarn() ) {
                ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.save_damaged", new Object[] {
                    source.getName(),
                    dest.getName() } ) );
            }
        }
    }

    /**
     * Save the current configurations to the XML configuration file.
     * <p>
     * If no configuration file currently exists, it will be created new. Otherwise the current XML will be
     * backed up to "scheduler.backup.xml" and the modifications will be written to the existing XML.
     * </p>
     * 
     * @return true if saving was successful.
     */
    public boolean saveXML() {
        // back up
        boolean ok = true;
        if( configFile != null ) {
            if( backupConfigFile != null ) {
                if( backupConfigFile.exists() && !backupConfigFile.delete() ) {
                    if( ScheduleUtils.isWarn() ) {
                        ScheduleUtils.warn( ScheduleUtils.getMsg(
                            "scheduler.xml.unable_to_delete_backup_failed", new Object[] {
                                backupConfigFile.getName() } ) ); //$NON-NLS-1$
                    }
                }
                if( !configFile.renameTo( backupConfigFile ) ) {
                    if( ScheduleUtils.isWarn() ) {
                        ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.unable_to_rename_backup_failed", new Object[] {
                            configFile.getName() } ) ); //$NON-NLS-1$
                    }
                }
            } else {
                backupConfigFile = new File( backupConfigFileName );
                if( !configFile.renameTo( backupConfigFile ) ) {
                    if( ScheduleUtils.isWarn() ) {
                        ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.unable_to_rename_backup_failed", new Object[] {
                            configFile.getName() } ) ); //$NON-NLS-1$
                    }
                }
            }
            try {
                ScheduleParser.save( this, configFile );
                if( isStarted() ) {
                    updateThread.refresh();
                }
            } catch( Throwable t ) {
                if( backupConfigFile.renameTo( configFile ) ) {
                    if( ScheduleUtils.isWarn() ) {
                        ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduler.xml.unable_to_restore_backup", new Object[] {
                            backupConfigFile.getName() } ) ); //$NON-NLS-1$
                    }
                }
                if( ScheduleUtils.isError() ) {
                    ScheduleUtils.error( t );
                }
                ok = false;
            }
        } else {
            try {
                configFile = new File( configFileName );
                ScheduleParser.save( this, configFile );
                if( isStarted() ) {
                    updateThread.refresh();
                }
            } catch( Exception e ) {
                if( ScheduleUtils.isError() ) {
                    ScheduleUtils.error( e );
                }
                ok = false;
            }
        }
        if( ScheduleUtils.isInfo() ) {
            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.xml.current_config", new Object[] {
                configFile.toString() } ) ); //$NON-NLS-1$
        }
        return ok;
    }

    static boolean isDefaultPasswordValid() {
        return ScheduleUtils.isPasswordValid( BaseUtils.decrypt( defaultPassword ) );
    }

    /**
     * Sets the password for the schedule management. The password is stored encrypted.
     * 
     * @param password the new password.
     */
    public void setPassword( String password ) {
        this.password = BaseUtils.encrypt( password );
    }

    void setRawPassword( String password ) {
        this.password = password;
    }

    /**
     * Defines, how many tasks can and shall be run simultaneously. If more tasks are ready for execution, the
     * the additional waiting tasks will be queued.
     * 
     * @return the maximum number of tasks being run.
     */
    int getMaxWorkers() {
        String maxWorkerStr = getScheduleRuntimeProperty( PROPERTY_MAX_WORKER );
        if( maxWorkerStr == null ) {
            return MAX_WORKER_DEFAULT;
        }

        return new Integer( maxWorkerStr ).intValue();
    }

    /**
     * Wrapper for customized actions.
     */
    public static class CustomActionDefinition {

        private String name;

        private String path;

        private String className;

        CustomActionDefinition( String className, String name, String path ) throws ScheduleException {
            setName( name );
            setClassAndPath( className, path );
        }

        CustomActionDefinition() {
        }

        /**
         * Returns the class name of this action.
         * 
         * @return the action class name
         */
        public String getClassName() {
            return className;
        }

        /**
         * Sets the class, that extends ScheduleAction, and its corresponding path for source and classes.
         * <p>
         * Keep in mind, that the classes added by this method should not use any additional classes or they
         * might not be loaded. Classes <em>must</em> extend {@link ScheduleAction}! Otherwise an exception is
         * thrown and the class is not loaded.
         * </p>
         * 
         * @param className the class that extends {@link ScheduleAction}
         * @param classpath the path where the class can be found.
         * @throws ScheduleException if the register failed.
         */
        public void setClassAndPath( String className, String classpath ) throws ScheduleException {
            if( className == null || className.trim().length() == 0 ) {
                throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.set_custom_action_classname_invalid" ),
                    "" );
            }
            Class loadedClass;
            try {
                ScheduleUtils.addClassPath( classpath );
                loadedClass = BaseUtils.classForName( className );
            } catch( Exception e ) {
                throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.custom_action_not_found", new Object[] { className } ),
                    e, "" ); 
            }
            if( !ScheduleAction.class.isAssignableFrom( loadedClass ) ) {
                throw new ScheduleException( ScheduleUtils.getMsgOneArg( "scheduler.custom_action_no_schedule_action", className ),
                    "" );
            }
            if( ( loadedClass.getModifiers() & Modifier.ABSTRACT ) != 0 ) {
                throw new ScheduleException( ScheduleUtils.getMsgOneArg( "scheduler.custom_action_abstract", className ), "" ); 
            }

            this.className = className;
            path = classpath;
        }

        /**
         * Returns the name of this action, that should be used for identification.
         * 
         * @return the name
         * @see #setName(String)
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the user friendly name of this action class. This name will be used in the scheduler GUI.
         * <p>
         * Having multiple definitions with the same name will cause multiple childs with the same name in the
         * action list of the GUI and must be avoided!
         * </p>
         * 
         * @param name the new name
         * @throws ScheduleException if a action definition with the same name already exists.
         */
        public void setName( String name ) throws ScheduleException {
            if( name == null || name.trim().length() == 0 ) {
                throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.no_custom_action_name" ), "" );
            }
            for( int i = 0; i < Scheduler.getInstance().getCustomActionCount(); i++ ) {
                CustomActionDefinition definition = Scheduler.getInstance().getCustomAction( i );
                if( name.equals( definition.getName() ) && definition != this ) {
                    throw new ScheduleException( ScheduleUtils.getMsgThreeArgs( "scheduler.add_custom_action_exists",
                        definition.name,
                        definition.className,
                        definition.path ), "" );
                }
            }
            this.name = name;
        }

        /**
         * Returns the path for this actions.
         * 
         * @return the path all source and classes are stored
         * @see #setClassAndPath(String, String)
         */
        public String getPath() {
            return path;
        }
    }

    /**
     * Wrapper for custom {@link DynamicProperties}-Classes and their path.
     */
    public class DynamicPropertiesDefinition {

        String className;

        String path;

        /**
         * Constructor
         * 
         * @param className the class that implements {@link DynamicProperties}
         * @param path the path where the class can be found.
         * @throws ScheduleException if the class can't be registered
         */
        DynamicPropertiesDefinition( String className, String path ) throws ScheduleException {
            setClassAndPath( className, path );
        }

        /**
         * Returns the path for this actions.
         * 
         * @return the path where all source and classes are stored
         */
        public String getPath() {
            return path;
        }

        /**
         * Returns the class name of this properties generator.
         * 
         * @return the class name of the dynamic properties generator
         */
        public String getClassName() {
            return className;
        }

        /**
         * Sets the class name and path of a custom {@link DynamicProperties}-class.
         * <p>
         * Keep in mind, that the classes added by this method must not use any additional classes or they
         * might not be loaded. The class <b>must implement the</b> {@link DynamicProperties}<b>-interface</b>,
         * otherwise the method will throw an exception.
         * </p>
         * 
         * @param className the class that implements {@link DynamicProperties}
         * @param path the path to search for class files.
         * @throws ScheduleException if the class is already registered, can't be found, does not implement
         *             {@link DynamicProperties} or is abstract.
         * @see DynamicProperties
         */
        public void setClassAndPath( String className, String path ) throws ScheduleException {
            for( int i = 0; i < getDynamicPropertiesClassCount(); i++ ) {
                DynamicPropertiesDefinition definition = getDynamicPropertiesClass( i );
                if( definition != this && definition.getClassName().equals( className ) ) {
                    throw new ScheduleException(
                        ScheduleUtils.getMsg( "scheduler.dynamic_properties_class_already_registred" ), "" ); 
                }
            }

            Class loadedClass = null;
            try {
                ScheduleUtils.addClassPath( path );
                loadedClass = BaseUtils.classForName( className );
            } catch( Exception e ) {
                throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.dynamic_properties_class_not_found" ),
                    "" );
            }

            if( !DynamicProperties.class.isAssignableFrom( loadedClass ) ) {
                throw new ScheduleException(
                    ScheduleUtils.getMsgOneArg( "scheduler.dynamic_properties_class_not_implements", className ),
                    "" );
            }
            if( ( loadedClass.getModifiers() & Modifier.ABSTRACT ) != 0 ) {
                throw new ScheduleException(
                    ScheduleUtils.getMsgOneArg( "scheduler.dynamic_properties_class_abstract", className ), "" );
            }

            this.className = className;
            this.path = path;
        }
    }

    /**
     * Adds a custom {@link DynamicProperties}-class to the possible selection in a {@link ScheduleReport}.
     * 
     * @param className the class implementing {@link DynamicProperties}
     * @param path the path to search for class files.
     * @throws ScheduleException if something failed.
     * @see DynamicProperties
     */
    public void addDynamicPropertiesClass( String className, String path ) throws ScheduleException {
        dynamicPropertiesClasses.add( new DynamicPropertiesDefinition( className, path ) );
    }

    /**
     * Returns the current number of registered custom {@link DynamicProperties}-classes.
     * 
     * @return the number of {@link DynamicProperties}-classes
     */
    public int getDynamicPropertiesClassCount() {
        return dynamicPropertiesClasses.size();
    }

    /**
     * Returns the {@link DynamicPropertiesDefinition} at a given index.
     * <p>
     * Note that this is not a copy fo the {@link DynamicPropertiesDefinition}. Changes to that definition
     * might cause failures in the {@link Scheduler}.
     * </p>
     * 
     * @param index the index.
     * @return the Class and its path.
     * @see #getDynamicPropertiesClassCount()
     */
    public DynamicPropertiesDefinition getDynamicPropertiesClass( int index ) {
        return (DynamicPropertiesDefinition)dynamicPropertiesClasses.get( index );
    }

    /**
     * Return the {@link DynamicPropertiesDefinition} for a given class name.
     * 
     * @param className the name of the {@link DynamicProperties} - class
     * @return the class definition or null if no such class exists.
     */
    public DynamicPropertiesDefinition getDynamicPropertiesClass( String className ) {
        if( className == null || className.trim().length() == 0 ) {
            return null;
        }
        for( int i = 0; i < getDynamicPropertiesClassCount(); i++ ) {
            DynamicPropertiesDefinition definition = getDynamicPropertiesClass( i );
            if( definition.getClassName().equals( className ) ) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Remove a {@link DynamicProperties} - class from the possible generator classes. Note that this class
     * and path won't be removed from XML if you won't save the {@link Scheduler} to XML afterwards.
     * <p>
     * Note that this method will stop, if there is any {@link ScheduleReport} that uses the class to be
     * deleted. In order to delete it, please remove the class from all {@link ScheduleReport}s first.
     * </p>
     * 
     * @param className the classname of the wanted {@link DynamicProperties}.
     * @throws ScheduleException if there is a problem removing this class from this {@link Scheduler}.
     * @see #getDynamicPropertiesClass(String)
     */
    public void removeDynamicPropertiesClass( String className ) throws ScheduleException {
        DynamicPropertiesDefinition definition = getDynamicPropertiesClass( className );
        if( definition == null ) {
            throw new ScheduleException( ScheduleUtils.getMsgOneArg( "scheduler.dynamic_properties_not_found", className ), "" );
        }
        // check if this class is still used somewhere
        ScheduleTask[] tasks = list();
        for( int iTask = 0; iTask < tasks.length; iTask++ ) {
            for( int iReport = 0; iReport < tasks[iTask].getReportCount(); iReport++ ) {
                String dynProps = tasks[iTask].getReport( iReport ).getDynamicPropertiesClass();
                if( dynProps != null && definition.getClassName().equals( dynProps ) ) {
                    throw new ScheduleException( ScheduleUtils.getMsgOneArg( "scheduler.dynamic_properties_remove_used", className ), "" );
                }
            }
        }
        // this class is free --> release
        for( int i = 0; i < getDynamicPropertiesClassCount(); i++ ) {
            if( getDynamicPropertiesClass( i ) == definition ) {
                dynamicPropertiesClasses.remove( i );
                return;
            }
        }
    }

    /**
     * Adds a customized action to the scheduler. The class needs to extend {@link ScheduleAction} otherwise
     * this method fails.
     * 
     * @param name the name of this action
     * @param actionClassName the class name of the action
     * @param path the path to search for the classes.
     * @throws ScheduleException If the class is not a {@link ScheduleAction}
     */
    public void addCustomAction( String name, String actionClassName,
            String path ) throws ScheduleException {
        if( name == null || name.trim().length() == 0 ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.no_custom_action_name" ), "" );
        }
        CustomActionDefinition add = (CustomActionDefinition)customActions.get( name );
        if( add != null ) {
            throw new ScheduleException( ScheduleUtils.getMsgThreeArgs( "scheduler.add_custom_action_exists",
                add.name,
                add.className,
                add.path ), "" );
        }
        add = new CustomActionDefinition( actionClassName, name, path );
        customActions.put( name, add );
        if( ScheduleUtils.isDebug() ) {
            ScheduleUtils.debug( ScheduleUtils.getMsgThreeArgs( "scheduler.add_custom_action", name, actionClassName, path ) ); //$NON-NLS-1$
        }
    }

    void addCustomActionUnchecked( String name, String actionClassName,
            String path ) {
        CustomActionDefinition add = new CustomActionDefinition();
        add.name = name;
        add.className = actionClassName;
        add.path = path;
        customActions.put( name, add );
        if( ScheduleUtils.isDebug() ) {
            ScheduleUtils.debug( ScheduleUtils.getMsgThreeArgs( "scheduler.add_custom_action", name, actionClassName, path ) ); //$NON-NLS-1$
        }
    }

    /**
     * Returns the number of custom actions.
     * 
     * @return the number of actions
     * @see #getCustomAction(int)
     */
    public int getCustomActionCount() {
        return customActions.size();
    }

    /**
     * Get the custom action at this index.
     * 
     * @param index the index
     * @return the action or null, if there is no such action
     * @see #getCustomActionCount()
     */
    public CustomActionDefinition getCustomAction( int index ) {
        if( !customActions.isEmpty() ) {
            Object key = customActions.keySet().toArray()[index];
            return (CustomActionDefinition)customActions.get( key );
        }
        return null;
    }

    private ThreadGroup threadGroup = new ThreadGroup( "i-net scheduler" ); //$NON-NLS-1$

    class UpdateThread extends Thread {

        UpdateThread() {
            super( threadGroup, "i-net scheduler (update tasks)" ); //$NON-NLS-1$
        }

        private boolean isRefresh = false;

        @Override
        public void run() {
            if( ScheduleUtils.isInfo() ) {
                ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.start_update_scheduled" ) ); //$NON-NLS-1$
            }
            while( true ) {
                synchronized( tasks ) {
                    Iterator<ScheduleTask> iter = tasks.values().iterator();
                    while( iter.hasNext() ) {
                        ScheduleTask task = iter.next();
                        if( !task.isEnabled() ) {
                            continue;
                        }
                        switch( task.getStatus() ) {
                            case 4:
                                Date nextStart = task.getNextStart();
                                if( nextStart == null ) {
                                    break;
                                }
                                if( ScheduleUtils.isInfo() ) {
                                    ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.scheduled_task", new Object[] {
                                        task.getName(),
                                        DateFormat.getDateTimeInstance().format( nextStart ) } ) ); //$NON-NLS-1$
                                }
                                timer.schedule( new ScheduledStartTask( task ), nextStart );
                                task.setStatus( 3 );
                                break; // status switch

                        } // end task switch
                    } // end tasks loop
                } // end synchronize
                try {
                    Thread.sleep( waitUpdateTask );
                } catch( InterruptedException e ) {
                    if( isRefresh ) {
                        if( ScheduleUtils.isInfo() ) {
                            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.refresh_tasks" ) ); //$NON-NLS-1$
                        }
                        ScheduleTask[] listedTasks = Scheduler.this.list();
                        for( int i = 0; i < listedTasks.length; i++ ) {
                            Scheduler.this.cancelTimer( listedTasks[i] );
                        }
                        timer.cancel();
                        scheduledTimerTasks.clear();
                        timer = new Timer( true );
                        isRefresh = false;
                        Iterator<ScheduleTask> iter = tasks.values().iterator();
                        while( iter.hasNext() ) {
                            ScheduleTask task = iter.next();
                            if( task.getStatus() != 1 ) {
                                task.setStatus( 4 );
                            }
                        }
                    } else {
                        if( ScheduleUtils.isInfo() ) {
                            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.stop_update_scheduled" ) ); //$NON-NLS-1$
                        }
                        return;
                    }
                }
            } // end while
        } // end run

        public void refresh() {
            isRefresh = true;
            interrupt();
        }
    }

    private void startUpdateThread() {
        updateThread = new UpdateThread();
        updateThread.setDaemon( true );
        updateThread.setPriority( Thread.NORM_PRIORITY );
        updateThread.start();
    }

    /**
     * Starts the scheduler. If a scheduler is running already, this method does nothing.
     * <p>
     * This method makes sure, that the scheduler is started correctly.
     * </p>
     * 
     * @throws ScheduleException if the licence state is not correct for the scheduler
     */
    public void start() throws ScheduleException {
        if( isStarted() ) {
            return;
        }

        CrossTabColorUtil.initialize();
        if( !ConfigurationState.hasPlusLicense() ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "plusLicenseRequired" ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if( ScheduleUtils.isInfo() ) {
            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.starting" ) ); //$NON-NLS-1$
        }

        // Start check thread
        Thread checkThread = new Thread( new Runnable() {

            public void run() {
                for( int i = waitUpdateTask; i > 0; i -= 100 ) {
                    try {
                        Thread.sleep( 100 );
                    } catch( InterruptedException e ) {
                        return;
                    }
                    if( isStarted() ) {
                        if( ScheduleUtils.isInfo() ) {
                            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.started" ) ); //$NON-NLS-1$
                        }
                        return;
                    }
                }
            }

        }, "i-net scheduler (check started)" ); //$NON-NLS-1$
        checkThread.setDaemon( true );
        checkThread.setPriority( Thread.NORM_PRIORITY );
        checkThread.start();

        startUpdateThread();
        startExecuteThread();
    }

    /**
     * Check if the {@link Scheduler} is currently running.
     * 
     * @return true, if and only if the Scheduler is ready for scheduling tasks.
     */
    public boolean isStarted() {
        return ( updateThread != null && updateThread.isAlive() && executeThread != null && executeThread.isAlive() );
    }

    /**
     * Stops the {@link Scheduler}. It cancels all scheduled tasks and interrupts the update, execute and
     * running task threads.
     */
    public void stop() {

        if( ScheduleUtils.isInfo() ) {
            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.stopping" ) ); //$NON-NLS-1$
        }

        // Start check thread
        Thread checkThread = new Thread( new Runnable() {

            public void run() {
                for( int i = waitUpdateTask; i > 0; i -= 100 ) {
                    try {
                        Thread.sleep( 100 );
                    } catch( InterruptedException e ) {
                        return;
                    }
                    if( !isStarted() ) {
                        if( ScheduleUtils.isInfo() ) {
                            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.stopped" ) ); //$NON-NLS-1$
                        }
                        return;
                    }
                }
            }

        }, "i-net scheduler (check stopped)" ); //$NON-NLS-1$
        checkThread.setPriority( Thread.NORM_PRIORITY );
        checkThread.setDaemon( true );
        checkThread.start();

        if( timer != null ) {
            timer.cancel();
        }
        if( updateThread != null && updateThread.isAlive() ) {
            updateThread.interrupt();
        }
        if( executeThread != null && executeThread.isAlive() ) {
            executeThread.interrupt();
        }
        synchronized( executingThreads ) {
            while( executingThreads.size() > 0 ) {
                Thread thread = (Thread)executingThreads.remove( 0 );
                thread.interrupt();
            }
        }

        runningTasks.clear();
        executingThreads.clear();

    }

    class TaskExecutionThread extends Thread {

        private ScheduleTask task;

        public TaskExecutionThread( ScheduleTask task ) {
            super( threadGroup, "i-net scheduler task(\"" + task.getName() + "\")" ); //$NON-NLS-1$ //$NON-NLS-2$
            this.task = task;
        }

        @Override
        public void run() {
            try {
                executingThreads.add( this );
                Date executionDate = new Date();
                executeTask( task );
                task.setExecutionDate( executionDate );
                task.logExecutionDate( executionDate );
            } catch( Throwable t ) {
                if( ScheduleUtils.isError() ) {
                    ScheduleUtils.error( "Error during execution of task" ); //$NON-NLS-1$
                    ScheduleUtils.error( t );
                }
            } finally {
                executingThreads.remove( this );
                runningTasks.remove( task );
                task.setStatus( 4 );
                if( ( task.isDeleteIfExpired() )
                    && ( task.getExecutionTime() instanceof OneDayExecution
                        || task.getNextStart() == null ) ) {
                    try {
                        removeTask( task.getName() );
                    } catch( ScheduleException e ) {
                        if( ScheduleUtils.isWarn() ) {
                            ScheduleUtils.warn( e.getMessage() );
                        }
                    }
                }
            }

        }
    }

    /**
     * Check if a ready-to-be-executed task has to wait and if there are slots available for execution or not.
     */
    private void startExecuteThread() {
        executeThread = new Thread( threadGroup , new Runnable() {

            public void run() {
                if( ScheduleUtils.isInfo() ) {
                    ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.start_update_executing" ) ); //$NON-NLS-1$
                }
                while( true ) {
                    synchronized( tasks ) {
                        Iterator<ScheduleTask> iter = tasks.values().iterator();
                        while( iter.hasNext() ) {
                            ScheduleTask task = iter.next();
                            switch( task.getStatus() ) {
                                case 2:
                                    if( runningTasks.size() < getMaxWorkers() ) {
                                        if( ScheduleUtils.isInfo() ) {
                                            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.prepare_execution", new Object[] { task.getName() } ) ); //$NON-NLS-1$
                                        }
                                        task.setStatus( 1 );
                                        runningTasks.add( task );
                                        Thread t = new TaskExecutionThread( task );
                                        t.start();
                                    }
                            }
                        }
                    }
                    try {
                        Thread.sleep( waitUpdateExecute );
                    } catch( InterruptedException e ) {
                        if( ScheduleUtils.isInfo() ) {
                            ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.stop_update_executing" ) ); //$NON-NLS-1$
                        }
                        return;
                    }
                }
            }
        }, "i-net scheduler (update execute)" ); //$NON-NLS-1$
        executeThread.setDaemon( true );
        executeThread.setPriority( Thread.NORM_PRIORITY );
        executeThread.start();
    }

    /**
     * Executes all valid reports of the task and runs the task's actions afterwards.
     */
    void executeTask( ScheduleTask task ) {
        task.clearExecutionErrors();
        ExecutedTask executedTaskGroup = new ExecutedTask( task );
        for( int i = 0; i < task.getReportCount(); i++ ) {
            ScheduleReport report = task.getReport( i );
            String scheduleReportName = report.getScheduleName();
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.start_check_if_report_valid", scheduleReportName ) ); //$NON-NLS-1$
            }

            boolean valid = report.isValid();
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgTwoArgs( "scheduler.finished_check_if_report_valid", scheduleReportName, Boolean.toString( valid ) ) ); //$NON-NLS-1$
            }

            if( !valid ) {
                String[] messages = report.getErrorMessages();
                StringBuffer errorMessageBuffer = new StringBuffer();

                for( int n = 0; n < messages.length; n++ ) {
                    errorMessageBuffer.append( messages[n] );
                }
                String errorMessage = errorMessageBuffer.toString();
                task.addExecutionError( null, errorMessage );
                ScheduleUtils.warn( ScheduleUtils.getMsgThreeArgs( "scheduler.dont_execute_invalid_report",
                    scheduleReportName,
                    task.getName(),
                    errorMessage ) ); //$NON-NLS-1$
                continue;
            }
            ExecutedReport executedReport = executedTaskGroup.addReport( report );
            if( report.isDynamic() ) {
                DynamicProperties dynamicProperties = report.createDynamicProperties();
                if( dynamicProperties == null ) {
                    ScheduleException excepion = new ScheduleException(
                        ScheduleUtils.getMsg( "scheduler.dynamic_class_not_found", new Object[] {
                            report.getDynamicPropertiesClass(),
                            task.getName() } ), "" ); //$NON-NLS-1$ //$NON-NLS-2$
                    executedReport.setException( excepion );
                    if( ScheduleUtils.isWarn() ) {
                        ScheduleUtils.warn( excepion.getMessage() );
                    }
                    task.addExecutionError( null, excepion.getMessage() );
                } else {
                    dynamicProperties.start(); // call once at start
                    while( dynamicProperties.next() ) {
                        Properties scheduleReportProperties = report.getProperties();
                        Properties dynamicReportProperties = dynamicProperties.getProperties();
                        if( dynamicReportProperties != null ) {
                            scheduleReportProperties.putAll( dynamicReportProperties );
                        }
                        executedReport.addProperties( dynamicReportProperties );
                    }
                    dynamicProperties.finish(); // call once at finish
                }
            } else {
                executedReport.runWithoutProperties();
            }
        }
        // set schedule cache flag
        runActions( task, executedTaskGroup );
        ScheduleUtils.taskExecuted( executedTaskGroup );
    }

    private void runActions( ScheduleTask task, ExecutedTask executedTaskGroup ) {
        // run cache action first
        boolean scheduleCache = false;
        for( int i = 0; i < task.getActionCount(); i++ ) {
            ScheduleAction action = task.getAction( i );
            if( action.getType() == 4 ) {
                scheduleCache = true;
                if( ScheduleUtils.isInfo() ) {
                    ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.start_action", new Object[] {
                        ScheduleUtils.getActionName( action ),
                        task.getName() } ) ); //$NON-NLS-1$
                }
                action.action( executedTaskGroup );
                if( ScheduleUtils.isInfo() ) {
                    ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.finished_action", new Object[] {
                        ScheduleUtils.getActionName( action ),
                        task.getName() } ) ); //$NON-NLS-1$
                }
                break;
            }
        }
        for( int i = 0; i < task.getActionCount(); i++ ) {
            ScheduleAction action = task.getAction( i );
            if( action.getType() != 4 ) {
                if( ScheduleUtils.isInfo() ) {
                    ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.start_action",
                        new Object[] {
                            ScheduleUtils.getActionName( action ),
                            task.getName() } ) ); //$NON-NLS-1$
                }
                action.action( executedTaskGroup );
                if( ScheduleUtils.isInfo() ) {
                    ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.finished_action", new Object[] {
                        ScheduleUtils.getActionName( action ),
                        task.getName() } ) ); //$NON-NLS-1$
                }
            }
        }
        // flush cache schedules
        if( !scheduleCache ) {
            releaseCacheSchedules( executedTaskGroup );
        }
    }

    private static void releaseCacheSchedules( ExecutedTask executedTask ) {
        Cache cache = Cache.getCache();
        if( cache.getType() == 1 || cache.getType() == 2 ) {
            for( int i = 0; i < executedTask.getReportCount(); i++ ) {
                ExecutedReport executedReport = executedTask.getReport( i );
                for( int j = 0; j < executedReport.getInstanceCount(); j++ ) {
                    ReportCacheKey cacheKey = executedReport.getInstance( j ).getCacheKey();
                    try {
                        cache.setSchedule( cacheKey, false );
                    } catch( ReportException e ) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Returns the password.
     * 
     * @return the password
     */
    String getPassword() {
        return password;
    }

    /**
     * Returns an instance of this singleton.
     * 
     * @return the instance of scheduler
     */
    public static Scheduler getInstance() {
        if( instance == null ) {
            instance = new Scheduler();
            instance.loadConfig( false );
        }
        return instance;
    }

    private HashMap<ScheduleTask, TimerTask> scheduledTimerTasks = new HashMap<ScheduleTask, TimerTask>();

    void registerTimer( ScheduleTask task, TimerTask timerTask ) {
        scheduledTimerTasks.put( task, timerTask );
    }

    void cancelTimer( ScheduleTask task ) {
        TimerTask removed = scheduledTimerTasks.remove( task );
        if( removed != null ) {
            removed.cancel();
        }
    }

    class ScheduledStartTask extends TimerTask {

        private ScheduleTask task;

        ScheduledStartTask( ScheduleTask task ) {
            super();
            this.task = task;
            registerTimer( task, this );
        }

        @Override
        public void run() {
            cancelTimer( task );
            synchronized( runningTasks ) {
                if( runningTasks.size() >= getMaxWorkers() ) {
                    if( ScheduleUtils.isInfo() ) {
                        ScheduleUtils.info( ScheduleUtils.getMsg( "scheduler.task_queued", new Object[] { task.getName() } ) ); //$NON-NLS-1$
                    }
                    task.setStatus( 2 );
                } else {
                    task.setStatus( 1 );
                    runningTasks.add( task );
                    Thread t = new TaskExecutionThread( task );
                    t.setPriority( Thread.NORM_PRIORITY );
                    t.start();
                }
            }
        }
    }

    private ArrayList<TaskExecutionThread> executingThreads = new ArrayList<TaskExecutionThread>();

    /**
     * Returns the classname of all default actions this scheduler implements. This includes the cache action,
     * the email action, the FileAction, the print action, the ftp action and all custom actions.
     * 
     * @return the classnames of all (non-internal/abstract) {@link ScheduleAction}s implemented.
     */
    String[] getBuiltInActionClassNames() {
        String[] actionClassNames = new String[5 + getCustomActionCount()];
        // normal actions
        actionClassNames[0] = "com.inet.report.schedule.CacheAction"; //$NON-NLS-1$
        actionClassNames[1] = "com.inet.report.schedule.EmailAction"; //$NON-NLS-1$
        actionClassNames[2] = "com.inet.report.schedule.FileAction"; //$NON-NLS-1$
        actionClassNames[3] = "com.inet.report.schedule.PrintAction"; //$NON-NLS-1$
        actionClassNames[4] = "com.inet.report.schedule.FtpAction"; //$NON-NLS-1$
        // custom actions
        for( int i = 0; i < getCustomActionCount(); i++ ) {
            actionClassNames[5 + i] = getCustomAction( i ).getClassName();
        }
        return actionClassNames;
    }

    /**
     * Resets the password of the scheduler.
     */
    public void resetPassword() {
        password = Scheduler.defaultPassword;
    }

    static Scheduler restartInstance() {
        if( instance != null ) {
            instance.stop();
        }
        try {
            Thread.sleep( 2000 );
        } catch( InterruptedException e ) {
            // ignore here
        }
        instance = null;
        return getInstance();
    }

    private Properties runtimeProperties = new Properties();

    /**
     * Sets a runtime property to this {@link Scheduler}.
     * 
     * @param key the name of the property
     * @param value the property value.
     * @see #setScheduleRuntimeProperties(Properties)
     * @see #getScheduleRuntimeProperties()
     * @see #getScheduleRuntimeProperty(String)
     */
    public void setScheduleRuntimeProperty( String key, String value ) {
        runtimeProperties.put( key, value );
    }

    /**
     * Adds all given properties to the runtime properties table.
     * <p>
     * Note that the {@link Scheduler} takes the values of this Properties-table.
     * </p>
     * 
     * @param properties the properties to add.
     * @see #setScheduleRuntimeProperty(String, String)
     * @see #getScheduleRuntimeProperties()
     * @see #getScheduleRuntimeProperty(String)
     */
    public void setScheduleRuntimeProperties( Properties properties ) {
        runtimeProperties.putAll( properties );
    }

    /**
     * Reads a property from {@link Scheduler}s runtime property table.
     * 
     * @param key the property key
     * @return the property of the table or null if it is not set.
     * @see #getScheduleRuntimeProperties()
     */
    public String getScheduleRuntimeProperty( String key ) {
        return runtimeProperties.getProperty( key );
    }

    /**
     * Returns a copy of the current properties table. Changes applied to the copy won't have any
     * consequences!
     * 
     * @return a copy of the properties table.
     * @see #setScheduleRuntimeProperty(String, String)
     * @see #setScheduleRuntimeProperties(Properties)
     * @see #getScheduleRuntimeProperty(String)
     */
    public Properties getScheduleRuntimeProperties() {
        Properties copy = new Properties();
        copy.putAll( runtimeProperties );
        return copy;
    }

    private static int logLevel = 3;

    private static String logFile = ""; //$NON-NLS-1$

    private static boolean logEnabled = true;

    /**
     * Error level definition for the log messages. A log with this level has at least a huge influence on the
     * ability of the whole scheduler or server to run further.
     */
    public static final int LOG_LEVEL_FATAL = 0;

    /**
     * Error level definition for the log messages. A log with this level has many influence on the
     * functionality but does not prevent the server or scheduler.
     */
    public static final int LOG_LEVEL_ERROR = 1;

    /**
     * Error level definition for the log messages. A log with this level is only a warning, that something
     * might go wrong soon and that there could be an alternative for that thing, but not necessary.
     */
    public static final int LOG_LEVEL_WARN = 2;

    /**
     * Error level definition for the log messages. A log with this level is only for information and current
     * status reports of the server or scheduler.
     */
    public static final int LOG_LEVEL_INFO = 3;

    /**
     * Error level definition for the log messages. A log with this level is only useful when the user uses
     * the debugging support for development or debugging purpose.
     */
    public static final int LOG_LEVEL_DEBUG = 4;

    /**
     * Error level definition for the log messages. A log with this level is only useful when the complete
     * tracing is needed for development. This messages might contain confidential information due to there
     * verbosity.
     */
    public static final int LOG_LEVEL_PARANOID = 5;

    /**
     * Property key to set the SMTP server host when using email export/print actions. Furthermore, you might
     * want to store for security reasons the username and password used for authentication via
     * {@link #PROPERTY_USER} and {@link #PROPERTY_PASSWORD}.
     */
    public static final String PROPERTY_SMTP_HOST = "smtphost";

    /**
     * Property key to set the POP3 server host when using email export/print actions. Furthermore, you might
     * want to store for security reasons the username and password used for authentication via
     * {@link #PROPERTY_USER} and {@link #PROPERTY_PASSWORD}.
     */
    public static final String PROPERTY_POP3_HOST = "";

    /**
     * Property key for setting a username. This property is used by POP3 and SMTP authentication.
     */
    public static final String PROPERTY_USER = "user";

    /**
     * Property key for setting a password for an user. This property is used by POP3 and SMTP
     * authentication.
     */
    public static final String PROPERTY_PASSWORD = "password";

    /**
     * Property key for the sender email address.
     */
    public static final String PROPERTY_SENDER = "sender";

    /**
     * Returns the error level for logs of this scheduler. The log will only print all warnings that have the
     * scheduler's level or any more important level. If it has a less important warning level it will not be
     * printed.
     * 
     * @return the log level, defined below.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the new loglevel. The logconfiguration will not be stored in any file!
     * <p>
     * Use one of the LOG_LEVEL_* level to set the level of the log.
     * </p>
     * 
     * @see Scheduler#getLogLevel()
     * @param level the new log level, defined as static field of this class.
     */
    public static void setLogLevel( int level ) {
        if( level < LOG_LEVEL_FATAL || level > LOG_LEVEL_PARANOID ) {
            return;
        }
        logLevel = level;
        if( ScheduleUtils.logger != null ) {
            ScheduleUtils.logger.setLogLevel( logLevel );
        }
    }

    /**
     * Returns whether the log is enabled.
     * 
     * @return true if the log is enabled
     */
    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Returns the name and path of the internal logfile.
     * 
     * @return the current logfile
     */
    public static String getLogFile() {
        return logFile;
    }

    /**
     * Sets the name of the new logfile.
     * 
     * @param name the name of the new log file
     */
    public static void setLogFile( String name ) {
        logFile = name;
    }

    /**
     * Enables or disables the log. The log configuration will not be stored in any file!
     * 
     * @param enabled true to enable log
     */
    public static void setLogEnabled( boolean enabled ) {
        logEnabled = enabled;
    }

    /**
     * Resets this {@link Scheduler}. This means, that all tasks are stopped and removed, all configurations
     * are set to their default values.
     * <p>
     * If the XML file can be deleted, all memory is freed by creating a new {@link Scheduler} instance.
     * Otherwise the {@link Scheduler} clears its tasks, custom actions, generators and settings and saves
     * the empty configuration.
     * </p>
     */
    public void resetScheduler() {
        if( isStarted() ) {
            stop();
        }
        boolean ok = true;
        // delete config and backup files
        configFile = ScheduleUtils.getConfigFile( configFileName );
        backupConfigFile = ScheduleUtils.getConfigFile( backupConfigFileName );
        while( ok && configFile != null ) {
            ok = configFile.delete();
            configFile = ScheduleUtils.getConfigFile( configFileName );
        }
        while( ok && backupConfigFile != null ) {
            ok = backupConfigFile.delete();
            backupConfigFile = ScheduleUtils.getConfigFile( backupConfigFileName );
        }

        // reset runtime properties
        runtimeProperties = ScheduleParser.defaultRuntimeProperties();
        logEnabled = true;
        logFile = ""; //$NON-NLS-1$
        logLevel = LOG_LEVEL_INFO;

        if( ok ) {
            // config files removed, restart with a new instance
            instance = restartInstance();
        } else {
            // a config file could not be deleted, reset everything in memory
            dynamicPropertiesClasses.clear();
            customActions.clear();
            tasks.clear();

            runningTasks.clear();

            // reset runtime properties
            runtimeProperties = ScheduleParser.defaultRuntimeProperties();
            logEnabled = true;
            logFile = ""; //$NON-NLS-1$
            logLevel = LOG_LEVEL_INFO;

            password = ""; //$NON-NLS-1$
            defaultPassword = ""; //$NON-NLS-1$
            saveXML(); // save empty
        }
    }

    /**
     * Returns the custom action definition for the given name.
     * 
     * @param name the custom action name
     * @return the custom action definition or null if there is no custom action with the given name.
     */
    public CustomActionDefinition getCustomAction( String name ) {
        if( name == null || name.trim().length() == 0 ) {
            return null;
        }
        for( int i = 0; i < getCustomActionCount(); i++ ) {
            CustomActionDefinition action = getCustomAction( i );
            if( action.getName().equalsIgnoreCase( name ) ) {
                return action;
            }
        }
        return null;
    }

    /**
     * Remove a customized action by its name.
     * <p>
     * If any task uses this action the method will fail.
     * </p>
     * 
     * @param name the name of the custom action
     * @throws ScheduleException if the given action is used or the name is empty.
     */
    public void removeCustomAction( String name ) throws ScheduleException {
        if( name == null || name.trim().length() == 0 ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "scheduler.no_custom_action_name" ), "" );
        }
        CustomActionDefinition action = getCustomAction( name );
        if( action == null ) {
            throw new ScheduleException( ScheduleUtils.getMsgOneArg( "scheduler.remove_custom_action_non_existing", name ),
                "" );
        }
        // ensure that no task is using this action
        synchronized( tasks ) {
            Iterator iter = tasks.values().iterator();
            StringList l = new StringList();
            while( iter.hasNext() ) {
                ScheduleTask task = (ScheduleTask)iter.next();
                for( int i = 0; i < task.getActionCount(); i++ ) {
                    ScheduleAction taskAction = task.getAction( i );
                    if( taskAction.getClass().getName().equals( action.getClassName() ) ) {
                        l.addElement( task.getName() );
                        break;
                    }
                }
            }
            if( l.size() > 0 ) {
                throw new ScheduleException( ScheduleUtils.getMsgTwoArgs( "scheduler.remove_custom_action_in_use",
                    name,
                    l.toString() ), "" );
            }
        }
        customActions.remove( name );
        if( ScheduleUtils.isDebug() ) {
            ScheduleUtils.debug( ScheduleUtils.getMsgThreeArgs( "scheduler.remove_custom_action",
                action.getName(),
                action.getClassName(),
                action.getPath() ) );
        }
    }

    void removeCustomActionByClassName( String className ) throws ScheduleException {
        for( int i = 0; i < getCustomActionCount(); i++ ) {
            CustomActionDefinition action = getCustomAction( i );
            if( className.equalsIgnoreCase( action.getClassName() ) ) {
                removeCustomAction( action.getName() );
                return;
            }
        }
    }

    private PropertiesChecker propertiesChecker = null;

    /**
     * Runtime property for the email authentication information. Values are:
     * <ul>
     * <li>0 : No authentication</li>
     * <li>1 : Authentication via SMTP</li>
     * <li>2 : Authentication via POP before sending with SMTP.</li>
     * <li>3 : Full authentication with username and authentication both via POP before and SMTP after.</li>
     * </ul>
     * By default, it is 1 (authentication via SMTP before sending an email).
     */
    public static final String PROPERTY_EMAIL_AUTHENTICATION = "emailauth";

    /**
     * Email action will not authenticate via POP before SMTP while executing.
     */
    static final int AUTHENTICATION_NONE = 0;

    /**
     * Email action will authenticate via SMTP before sending but not via POP before this (default behavior).
     */
    static final int AUTHENTICATION_SMTP = 1;

    /**
     * Email action will authenticate via POP before SMTP but not via SMTP after this.
     */
    static final int AUTHENTICATION_POP3 = 2;

    /**
     * Email action will authenticate via POP before SMTP and also authenticate the SMTP connection with the
     * users username and password.
     */
    static final int AUTHENTICATION_POP3_AND_SMTP = 3;

    /**
     * Used by EmailAction and extensions. Do not call directly!!!
     * 
     * @return The full class name of the propertiesChecker to be used or null if no propertieschecker is
     *         used. By default the propertiesChecker is the class that corresponds to the "propertieschecker"
     *         runtime propertie.
     */
    static String getPropertiesCheckerClassName() {
        return Scheduler.getInstance().getScheduleRuntimeProperty(
            Scheduler.PROPERTY_PROPERTIES_CHECKER );
    }

    /**
     * With this method the propertiesChecker used by the scheduler is set. If this method is called, the
     * "propertieschecker" runtime property will be ignored!
     * 
     * @param propertiesChecker the propertiesChecker the scheduler uses, if null a check is not performed.
     */
    public void setPropertiesChecker( PropertiesChecker propertiesChecker ) {
        this.propertiesChecker = propertiesChecker;
        if( propertiesChecker == null ) {
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.set_class", "null" ) ); //$NON-NLS-1$
            }
        } else {
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.set_class", propertiesChecker.getClass()
                    .getName() ) );
            }
        }
    }

    /**
     * Used by EmailAction and extensions. Do not call directly!!!
     * 
     * @return The PropertiesChecker or null if none is set or if there are problems with the PropertiesChecker.
     */
    public PropertiesChecker getPropertiesChecker() {
        if( propertiesChecker != null ) {
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.use_class", propertiesChecker.getClass()
                    .getName() ) );
            }
            return propertiesChecker;
        }
        String propertiesCheckerClassName = getPropertiesCheckerClassName();
        if( propertiesCheckerClassName == null
                || propertiesCheckerClassName.trim().length() == 0 ) {
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.use_class", "null" ) ); //$NON-NLS-1$
            }
            return null;
        }
        try {
            Class propertiesCheckerClass = BaseUtils.classForName( propertiesCheckerClassName );
            if( !PropertiesChecker.class.isAssignableFrom( propertiesCheckerClass ) ) {
                if( ScheduleUtils.isError() ) {
                    ScheduleUtils.error( ScheduleUtils.getMsg( "scheduler.propertieschecker.no_propertieschecker" ) ); //$NON-NLS-1$
                }
                if( ScheduleUtils.isDebug() ) {
                    ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.use_class", "null" ) ); //$NON-NLS-1$
                }
                return null;
            }
            if( ( propertiesCheckerClass.getModifiers() & Modifier.ABSTRACT ) == Modifier.ABSTRACT ) {
                if( ScheduleUtils.isError() ) {
                    ScheduleUtils.error( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.abstract", propertiesCheckerClassName ) ); //$NON-NLS-1$
                }
                if( ScheduleUtils.isDebug() ) {
                    ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.use_class", "null" ) ); //$NON-NLS-1$
                }
                return null;
            }
            propertiesChecker = (PropertiesChecker)propertiesCheckerClass.newInstance();
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.use_class",
                    propertiesChecker.getClass().getName() ) );
            }
            return propertiesChecker;
        } catch( Exception e ) {
            if( ScheduleUtils.isError() ) {
                ScheduleUtils.error( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.could_not_create_instance",
                    propertiesCheckerClassName ) );
            }
            if( ScheduleUtils.isError() ) {
                ScheduleUtils.error( e );
            }
            if( ScheduleUtils.isDebug() ) {
                ScheduleUtils.debug( ScheduleUtils.getMsgOneArg( "scheduler.propertieschecker.use_class", "null" ) ); //$NON-NLS-1$
            }
        }
        return null;
    }

    /**
     * Used by EmailAction and extensions. You do not need to call this from the outside.
     * 
     * @return The authentication mode stored in the "emailauth" runtime property
     */
    static int getEmailAuthMode() {
        String authenticationModeSetting = Scheduler.getInstance().getScheduleRuntimeProperty(
            Scheduler.PROPERTY_EMAIL_AUTHENTICATION );
        if( authenticationModeSetting == null || authenticationModeSetting.trim().length() == 0 ) {
            if( ScheduleUtils.isWarn() ) {
                ScheduleUtils.warn( ScheduleUtils.getMsgOneArg( "scheduler.get_invalid_auth_mode", "null or empty" ) );
            }
            return AUTHENTICATION_SMTP;
        }
        int authenticationMode;
        try {
            authenticationMode = Integer.valueOf( authenticationModeSetting ).intValue();
        } catch( NumberFormatException e ) {
            if( ScheduleUtils.isWarn() ) {
                ScheduleUtils.warn( ScheduleUtils.getMsgOneArg( "scheduler.get_invalid_auth_mode", authenticationModeSetting ) );
            }
            return AUTHENTICATION_SMTP;
        }

        switch( authenticationMode ) {
            case AUTHENTICATION_NONE:
            case AUTHENTICATION_SMTP:
            case AUTHENTICATION_POP3:
            case AUTHENTICATION_POP3_AND_SMTP:
                break;
            default:
                authenticationMode = AUTHENTICATION_SMTP;
                if( ScheduleUtils.isWarn() ) {
                    ScheduleUtils.warn( ScheduleUtils.getMsgOneArg( "scheduler.get_invalid_auth_mode",
                        authenticationModeSetting ) );
                }
        }
        return authenticationMode;
    }

}

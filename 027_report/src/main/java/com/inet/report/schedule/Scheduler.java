package com.inet.report.schedule;

import com.inet.report.License;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.list.StringList;

import java.io.File;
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
 * This is the scheduler. <br>
 * You will find some constants here, which you can use in the configuration of
 * {@link ScheduleAction ScheduleActions}.<br>
 * The methods of this class help you to set / get the configuration of the
 * scheduler. If something changes, {@link #saveXML()} has to called, to make it
 * persistent.<br>
 * The scheduler startup/shutdown workflow uses {@link #start()} and
 * {@link #stop()}.<br>
 * 
 * @see ScheduleTask
 * @see ScheduleReport
 * @see ScheduleException
 * @see ScheduleAction
 * @see CacheAction
 * @see EmailAction
 * @see FileAction
 * @see PrintAction
 */
public final class Scheduler
{

  /**
   * The password of the scheduler, stored encoded.
   */
  private String password = "";

  /**
   * The default password, used by {@link #resetPassword()}.
   */
  private static String defaultPassword = "";

  /**
   * The timer which runs the scheduled start tasks as daemon. <br>
   * The stop of the scheduler is done by calling java.util.Timer.cancel, which
   * removes all tasks.
   */
  private Timer timer = new Timer( true );

  /**
   * This is the instance of the scheduler. You can ask for it by calling
   * getInstance.
   */
  private static Scheduler instance = null;

  /**
   * Defines the name of the property for the Number of Threads
   */
  public static final String PROPERTY_MAX_WORKER = "maxworker";

  /**
   * Defines the name of the property for the SMTP Port.
   */
  public static final String PROPERTY_SMTP_PORT = "smtpport";

  /**
   * Defines the name of the property for the POP3 Port. No longer used, the
   * name is empty.
   */
  public static final String PROPERTY_POP3_PORT = "";

  /**
   * This list contains the tasks, which runs currently.
   */
  private ArrayList runningTasks = new ArrayList();

  /**
   * This list contains all available dynamic-properties class. The dynamic
   * properties will be provides many variations of the properties for the
   * defined report.
   * 
   * @see DynamicProperties
   */
  private ArrayList dynamicPropertiesClasses = new ArrayList();

  /**
   * This list contains all Custom Actions to schedule. <br>
   * An entry in this list has a name (the key for this Hashtable), a classname
   * and additional classpath information.
   */
  private Hashtable customActions = new Hashtable();

  /**
   * This HashMap contains all tasks of the scheduler. <br>
   * The key for this HashMap is the name of the task.
   * 
   * @see #getTask
   * @see #addTask
   * @see #removeTask
   */
  private HashMap tasks = new HashMap();

  /**
   * This is the file to load the scheduler configuration. <br>
   * The field is initialized with null and set by {@link #loadXML()} if the
   * file was found.
   */
  private File configFile = null;

  /**
   * This is the file to load the backup of the configuration. It is used, if
   * the main configuration files comes to corrupted or not existing.
   */
  private File backupFile = null;

  /**
   * This is the name of the configuration file. <br>
   */
  private String configFileName = "scheduler.xml";

  /**
   * This is the name of the backup file from the configuration. <br>
   */
  private String backupFileName = "scheduler.backup.xml";

  /**
   * This is the name for the damaged config file.
   * 
   * @see #moveFileAside
   */
  private String damagedConfigFileName = "scheduler.xml.damaged";

  /**
   * This is the name for the damaged backup config file.
   * 
   * @see #moveFileAside
   */
  private String damagedBackupFileName = "scheduler.backup.xml.damaged";

  /**
   * Thread group of the scheduler threads.
   */
  private ThreadGroup threadGroup = new ThreadGroup( "report scheduler" );

  /**
   * The thread to load tasks
   */
  private UpdateTaskThread updateTaskThread = null;

  /**
   * The thread to execute tasks
   */
  private Thread executeThread = null;

  /**
   * This HashMap contains all timered tasks. <br>
   * The key for this HashMap is the {@link ScheduleTask} and the values are
   * the {@link TimerTask}s.
   * 
   * @see #cancelTimerTask
   * @see #putTimerTask
   */
  private HashMap timerTasks = new HashMap();

  /**
   * This list contains all threads to execute the tasks.
   */
  private ArrayList workerThreads = new ArrayList();

  /**
   * The runtime properties for config or e-mail sending.
   */
  private Properties runtimeProperties = new Properties();

  /**
   * The level of log: LOG_LEVEL_FATAL, LOG_LEVEL_ERROR, LOG_LEVEL_WARN,
   * LOG_LEVEL_INFO, LOG_LEVEL_DEBUG, LOG_LEVEL_PARANOID
   */
  private static int logLevel = Scheduler.LOG_LEVEL_INFO;

  /**
   * Holds the path of the log file. Empty string is the default.
   */
  private static String logFile = "";

  /**
   * Defines if the log is enabled or disabled.
   */
  private static boolean logEnabled = true;

  /**
   * Constant for loglevel fatal.
   */
  public static final int LOG_LEVEL_FATAL = 0;

  /**
   * Constant for loglevel error.
   */
  public static final int LOG_LEVEL_ERROR = 1;

  /**
   * Constant for loglevel warn.
   */
  public static final int LOG_LEVEL_WARN = 2;

  /**
   * Constant for loglevel info.
   */
  public static final int LOG_LEVEL_INFO = 3;

  /**
   * Constant for loglevel debug.
   */
  public static final int LOG_LEVEL_DEBUG = 4;

  /**
   * Constant for loglevel paranoid.
   */
  public static final int LOG_LEVEL_PARANOID = 5;

  /**
   * Defines the name of the property for the SMTP host
   */
  public static final String PROPERTY_SMTP_HOST = "smtphost";

  /**
   * Defines the name of the property for the POP3 host. No longer used, the
   * name is empty.
   */
  public static final String PROPERTY_POP3_HOST = "";

  /**
   * Defines the name of the property for the username. (optional)
   */
  public static final String PROPERTY_USER = "user";

  /**
   * Defines the name of the property for the password. (optional)
   */
  public static final String PROPERTY_PASSWORD = "password";

  /**
   * Defines the name of the property for the sender, eg
   * "no-reply@mail.example"
   */
  public static final String PROPERTY_SENDER = "sender";

  /**
   * Defines the name of the property for the Properties Checker class.
   */
  public static final String PROPERTY_PROPERTIES_CHECKER = "propertieschecker";

  /**
   * The Properties Checker instance in use.
   */
  private PropertiesChecker propertiesChecker = null;

  /**
   * Defines the name of the property for the authentication method to use if
   * passwords are set.
   */
  public static final String PROPERTY_EMAIL_AUTHENTICATION = "emailauth";

  /**
   * The class ScheduleAction.
   */
  static Class actionClass;

  /**
   * The class DynamicProperties.
   */
  static Class dynamicPropertiesClass;

  /**
   * The class PropertiesChecker.
   */
  static Class propertiesCheckerClass;

  /**
   * Create a new Scheduler
   * 
   * @see #getInstance()
   */
  Scheduler()
  {

  }

  /**
   * Register the the task with the name. This method does not check if the name
   * already exists, this has to be done before.
   * 
   * @param task the new task
   */
  private void registerTask( ScheduleTask task )
  {
    tasks.put( task.getName(), task );
  }

  /**
   * @param name name of the task to add...
   * @return the schedule task object created and registered in our internal
   *         list
   * @throws ScheduleException if the name is null, or if the name already
   *         exists.
   */
  public final ScheduleTask addTask( String name ) throws ScheduleException
  {
    if ( name == null || name.trim().length() == 0 )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.no_task_name" ), "" );
    }

    if ( getTask( name ) != null )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.add_task_already_exists", name ), "" );
    }

    ScheduleTask task = new ScheduleTask();
    task.setTaskName( name );
    registerTask( task );

    if ( SchedulerLog.isInfoEnabled() )
    {
      SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.add_task", name ) );
    }

    return task;
  }

  /**
   * @param name name of the task to remove
   * @throws ScheduleException if the name is null or if the schedule task
   *         object is not registered
   */
  public final void removeTask( String name ) throws ScheduleException
  {
    if ( name == null || name.trim().length() == 0 )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.no_task_name" ), "" );
    }
    ScheduleTask task = (ScheduleTask) tasks.remove( name );
    if ( task == null )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.remove_non_existing_task", new Object[] { name } ), "" );
    }
    if ( SchedulerLog.isInfoEnabled() )
    {
      SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.remove_task", name ) );
    }
  }

  /**
   * @return a list with the current registered tasks
   */
  public final ScheduleTask[] list()
  {
    ScheduleTask[] result = new ScheduleTask[tasks.size()];
    return (ScheduleTask[]) tasks.values().toArray( result );
  }

  /**
   * @param name name of the task to get
   * @return a service task with a given name, if not found null will be
   *         returned
   */
  public final ScheduleTask getTask( String name )
  {
    if ( name == null )
    {
      return null;
    }
    return (ScheduleTask) tasks.get( name );
  }

  /**
   * Loads the scheduler configuration XML file.<br>
   * This method changes also backupFile if an error occurs during load of the
   * main configuration file. In this case it checks if a backup file exists. If
   * not, the method calls {@link #saveXML}. So a backup file is not always
   * there<br>
   */
  public final void loadXML()
  {
    SchedulerLog.resetLog();
    configFile = ReportViewerSupport.findFile( configFileName );

    File f = configFile;
    if ( configFile == null )
    {
      backupFile = ReportViewerSupport.findFile( backupFileName );

      if ( backupFile == null )
      {
        saveXML();
        if ( SchedulerLog.isWarningEnabled() )
        {
          SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.config_created_new" ) );
        }
        try
        {
          SchedulerConfig.load( this, configFile );
          f = configFile;
        }
        catch ( Throwable e )
        {
          if ( SchedulerLog.isErrorEnabled() )
          {
            SchedulerLog.logException( e );
          }
        }
      }
      else
      {
        if ( SchedulerLog.isWarningEnabled() )
        {
          SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.use_backup", new Object[] {
              this.configFileName, this.backupFileName } ) );
        }
        try
        {
          SchedulerConfig.load( this, backupFile );
          f = backupFile;
          saveXML();
        }
        catch ( Throwable e )
        {
          if ( SchedulerLog.isErrorEnabled() )
          {
            SchedulerLog.logException( e );
          }
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.bad_backup", new Object[] { backupFile
                .toString() } ) );
          }
          moveFileAside( backupFile, damagedBackupFileName );
          // possibly also backup file is wrong
          saveXML();

          try
          {
            SchedulerConfig.load( this, configFile );
            f = configFile;
          }
          catch ( Throwable e2 )
          {
            if ( SchedulerLog.isErrorEnabled() )
            {
              SchedulerLog.logException( e2 );
            }
          }
        }
      }
    }
    else
    {
      try
      {

        SchedulerConfig.load( this, configFile );
      }
      catch ( Throwable e )
      {
        if ( SchedulerLog.isErrorEnabled() )
        {
          SchedulerLog.logException( e );
        }
        if ( SchedulerLog.isWarningEnabled() )
        {
          SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.bad_config", new Object[] { configFile
              .toString() } ) );
        }
        moveFileAside( configFile, damagedConfigFileName );

        backupFile = ReportViewerSupport.findFile( backupFileName );

        if ( backupFile == null )
        {
          saveXML();
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.backup_created_new" ) );
          }
          try
          {

            SchedulerConfig.load( this, configFile );
          }
          catch ( Throwable e2 )
          {
            if ( SchedulerLog.isErrorEnabled() )
            {
              SchedulerLog.logException( e2 );
            }
          }

        }
        else
        {
          try
          {

            SchedulerConfig.load( this, backupFile );
            f = backupFile;
            saveXML();// resave the backup
          }
          catch ( Throwable e2 )
          {
            if ( SchedulerLog.isErrorEnabled() )
            {
              SchedulerLog.logException( e2 );
            }
            moveFileAside( backupFile, damagedBackupFileName );
            saveXML();// resave the new config
            if ( SchedulerLog.isWarningEnabled() )
            {
              SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.bad_backup", new Object[] { backupFile
                  .toString() } ) );
            }

            try
            {

              SchedulerConfig.load( this, configFile );
            }
            catch ( Throwable e3 )
            {
              if ( SchedulerLog.isErrorEnabled() )
              {
                SchedulerLog.logException( e3 );
              }
            }
          }
        }
      }
    }

    if ( SchedulerLog.isDebugEnabled() )
    {
      SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.xml.current_config", new Object[] { f.toString() } ) );
    }
  }

  /**
   * called if reading the config has been failed. If there is already a file
   * with the damaged file name, it will be deleted. Then the bad file is
   * renamed to the damaged file name.
   * 
   * @param badFile ... can be a configFile or the backupFile
   * @param damagedFileName file name for bad config file
   */
  private static void moveFileAside( File badFile, String damagedFileName )
  {
    File f;
    f = new File( damagedFileName );
    if ( f.exists() )
    {
      f.delete();
    }
    if ( badFile.renameTo( f ) )
    {
      if ( SchedulerLog.isWarningEnabled() )
      {
        SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.save_damaged", new Object[] {
            badFile.getName(), f.getName() } ) );
      }
    }
  }

  /**
   * Saves the scheduler configuration. If you have modified {@link ScheduleTask}
   * , {@link ScheduleReport} or {@link ScheduleAction}, to
   * make these changes persistent you have to call this method. <br>
   * Therefore the actual configuration file will be renamed to the backup file
   * before the new scheduler configuration is saved. If saving fails, the
   * backup is renamed back. <br>
   */
  public final void saveXML()
  {
    if ( configFile != null )
    {
      if ( backupFile != null )
      {
        if ( backupFile.exists() && !backupFile.delete() )
        {
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( SchedulerLog.getMessage(
                "scheduler.xml.unable_to_delete_backup_failed", new Object[] { backupFile.getName() } ) );
          }
        }
        if ( !configFile.renameTo( backupFile ) )
        {
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( SchedulerLog.getMessage(
                "scheduler.xml.unable_to_rename_backup_failed", new Object[] { configFile.getName() } ) );
          }
        }
      }
      else
      {
        backupFile = new File( backupFileName );
        if ( !configFile.renameTo( backupFile ) )
        {
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( SchedulerLog.getMessage(
                "scheduler.xml.unable_to_rename_backup_failed", new Object[] { configFile.getName() } ) );
          }
        }
      }

      try
      {
        SchedulerConfig.save( this, configFile );
        if ( isStarted() )
        {
          updateTaskThread.requestRefresh();
        } // else the scheduled thread is not running and would be started ->
        // problem
      }
      catch ( Throwable e )
      {
        // Error, rename the old file
        if ( backupFile.renameTo( configFile ) )
        {
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.xml.unable_to_restore_backup", new Object[] { backupFile
                .getName() } ) );
          }
        }
        if ( SchedulerLog.isErrorEnabled() )
        {
          SchedulerLog.logException( e );
        }

      }

    }
    else
    {
      // new file
      try
      {
        configFile = new File( configFileName );
        SchedulerConfig.save( this, configFile );
        if ( isStarted() )
        {
          updateTaskThread.requestRefresh();
        } // else the scheduled thread is not running and would be started ->
        // problem
      }
      catch ( Exception e )
      {
        if ( SchedulerLog.isErrorEnabled() )
        {
          SchedulerLog.logException( e );
        }
      }
    }
    if ( SchedulerLog.isDebugEnabled() )
    {
      SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.xml.current_config", new Object[] { configFile.toString() } ) );
    }
  }

  /**
   * @return true if the default password is still the default
   */
  static boolean hasDefaultPassword()
  {
    return SchedulerLog.isDefaultPassword( ReportViewerSupport.decodeValue( defaultPassword ) );
  }

  /**
   * Sets the password for the scheduler. The password is stored encoded.
   */
  public final void setPassword( String password )
  {
    this.password = ReportViewerSupport.encodeValue( password );
  }

  /**
   * Assigns a password to the scheduler
   * 
   * @param password
   */
  final void assignPassword( String password )
  {
    this.password = password;
  }

  /**
   * @return the allowed maximum of parallel running tasks. <br>
   *         The default for this field is 5.
   */
  final int getMaxWorkers()
  {
    String runtimeProperty = getScheduleRuntimeProperty( PROPERTY_MAX_WORKER );
    if ( runtimeProperty == null )
    {
      return 5;
    }
    return new Integer( runtimeProperty ).intValue();
  }

  /**
   * Adds a new {@link DynamicProperties} to the scheduler.
   * 
   * @param name The class name.
   * @param path The path
   */
  public final void addDynamicPropertiesClass( String name, String path ) throws ScheduleException
  {
    dynamicPropertiesClasses.add( new DynamicPropertiesDefinition( name, path ) );
  }

  /**
   * @return The count of {@link DynamicProperties} information objects.
   */
  public final int getDynamicPropertiesClassCount()
  {
    return dynamicPropertiesClasses.size();
  }

  /**
   * Returns the definition at the index.
   * 
   * @param index the index to access...
   * @return the {@link DynamicPropertiesDefinition} at this position
   */
  public final DynamicPropertiesDefinition getDynamicPropertiesClass( int index )
  {
    return (DynamicPropertiesDefinition) dynamicPropertiesClasses.get( index );
  }

  /**
   * @return A {@link DynamicPropertiesDefinition}
   * @param className registered class name
   */
  public final DynamicPropertiesDefinition getDynamicPropertiesClass( String className )
  {
    if ( className == null || className.trim().length() == 0 )
    {
      return null;
    }
    for ( int i = 0; i < getDynamicPropertiesClassCount(); i++ )
    {
      DynamicPropertiesDefinition dp = getDynamicPropertiesClass( i );
      if ( dp.getClassName().equals( className ) )
      {
        return dp;
      }
    }
    return null;
  }

  /**
   * Remove the dynamic class
   * 
   * @param className the className ...
   * @throws ScheduleException if not available
   */
  public final void removeDynamicPropertiesClass( String className ) throws ScheduleException
  {
    DynamicPropertiesDefinition dp = getDynamicPropertiesClass( className );
    if ( dp == null )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.dynamic_properties_not_found", className ), "" );
    }
    // test tasks
    ScheduleTask[] scheduleTask = list();
    for ( int i = 0; i < scheduleTask.length; i++ )
    {
      ScheduleTask dpTask = scheduleTask[i];
      for ( int o = 0; o < dpTask.getReportCount(); o++ )
      {
        ScheduleReport report = dpTask.getReport( o );
        String dpRClassName = report.getDynamicPropertiesClass();
        if ( dpRClassName == null )
        {
          continue;
        }
        if ( dp.getClassName().equals( dpRClassName ) )
        {
          throw new ScheduleException( SchedulerLog.getMessage( "scheduler.dynamic_properties_remove_used",
              className ), "" );
        }
      }
    }

    for ( int i = 0; i < getDynamicPropertiesClassCount(); i++ )
    {
      if ( getDynamicPropertiesClass( i ) == dp )
      {
        dynamicPropertiesClasses.remove( i );
        return;
      }
    }

  }

  /**
   * Adds a new {@link ScheduleAction}.
   * 
   * @param name the logical name of the customaction
   * @param classname the name of the class to be instantiated
   * @param path the path
   * @throws ScheduleException if the action class name is invalid or already
   *         exists
   */
  public final void addCustomAction( String name, String classname, String path ) throws ScheduleException
  {
    if ( name == null || name.trim().length() == 0 )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.no_custom_action_name" ), "" );
    }
    CustomActionDefinition sca = (CustomActionDefinition) customActions.get( name );
    if ( sca != null )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.add_custom_action_exists",
          CustomActionDefinition.nameOf( sca ), CustomActionDefinition.classNameOf( sca ),
          CustomActionDefinition.pathOf( sca ) ), "" );
    }

    sca = new CustomActionDefinition( classname, name, path );
    customActions.put( name, sca );
    if ( SchedulerLog.isInfoEnabled() )
    {
      SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.add_custom_action", name, classname, path ) );
    }
  }

  /**
   * Registers a custom action without checking the name or the class.
   * 
   * @param name
   * @param classname
   * @param path
   */
  final void registerCustomAction( String name, String classname, String path )
  {
    CustomActionDefinition c = new CustomActionDefinition();
    CustomActionDefinition.setNameOf( c, name );
    CustomActionDefinition.setClassNameOf( c, classname );
    CustomActionDefinition.setPathOf( c, path );
    customActions.put( name, c );
    if ( SchedulerLog.isInfoEnabled() )
    {
      SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.add_custom_action", name, classname, path ) );
    }
  }

  /**
   * Returns the count of Custom Action classes.
   * 
   * @return the count of custom actions
   */
  public final int getCustomActionCount()
  {
    return customActions.size();
  }

  /**
   * Returns the index -> position.
   * 
   * @param index the index to access...
   * @return the object returned will be a {@link CustomActionDefinition} and
   *         not an instance of the ScheduleAction itself. In case of no define
   *         action, NULL will return. This method call is good for a listing,
   *         but be carefully with creating new Instance of a ScheduleAction.
   *         This may cost you some time to load it.
   */
  public final CustomActionDefinition getCustomAction( int index )
  {
    if ( !customActions.isEmpty() )
    {
      String key = (String) customActions.keySet().toArray()[index];
      return (CustomActionDefinition) customActions.get( key );
    }
    return null;
  }

  /**
   * This method starts the scheduler to observe and start report tasks at their
   * schedule time. To stop the scheduler call {@link #stop()}. A stopped
   * scheduler can be started again by calling start again.
   * 
   * @throws ScheduleException if the required license is missing
   */
  public final void start() throws ScheduleException
  {
    if ( isStarted() )
    {
      return;
    }
    Cache.getCache();
    if ( !License.isCluster() )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "plusLicenseRequired" ), "" );
    }
    if ( SchedulerLog.isDebugEnabled() )
    {
      SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.starting" ) );
    }

    Thread checkThread = new Thread( new Runnable()
    {
      public void run()
      {
        for ( int i = 60000; i > 0; i -= 100 )
        { // wait one minute
          try
          {
            Thread.sleep( 100 );
          }
          catch ( InterruptedException e )
          {
            return;
          }
          if ( isStarted() )
          {
            if ( SchedulerLog.isDebugEnabled() )
            {
              SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.started" ) );
            }
            return;
          }
        }
      }
    }, "report scheduler (check started)" );
    checkThread.setDaemon( true );
    checkThread.setPriority( Thread.NORM_PRIORITY );
    checkThread.start();

    startUpdateThread();
    startExecuteThread();
  }

  /**
   * @return true if the scheduler is started.
   */
  public final boolean isStarted()
  {
    if ( updateTaskThread != null && updateTaskThread.isAlive() && executeThread != null
        && executeThread.isAlive() )
    {
      return true;
    }
    return false;
  }

  /**
   * Stops the scheduler.
   */
  public final void stop()
  {
    if ( SchedulerLog.isDebugEnabled() )
    {
      SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.stopping" ) );
    }
    Thread checkThread = new Thread( new Runnable()
    {
      public void run()
      {
        for ( int i = 60000; i > 0; i -= 100 )
        { // wait one minute
          try
          {
            Thread.sleep( 100 );
          }
          catch ( InterruptedException e )
          {
            return;
          }
          if ( !isStarted() )
          {
            if ( SchedulerLog.isDebugEnabled() )
            {
              SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.stopped" ) );
            }
            return;
          }
        }
      }
    }, "report scheduler (check stopped)" );
    checkThread.setPriority( Thread.NORM_PRIORITY );
    checkThread.setDaemon( true );
    checkThread.start();
    if ( timer != null )
    {
      timer.cancel();
    }
    if ( updateTaskThread != null && updateTaskThread.isAlive() )
    {
      updateTaskThread.interrupt();
    }
    if ( executeThread != null && executeThread.isAlive() )
    {
      executeThread.interrupt();
    }
    synchronized ( workerThreads )
    {
      while ( workerThreads.size() > 0 )
      {
        WorkerThread th = (WorkerThread) workerThreads.remove( 0 );
        th.interrupt();
      }
    }
    runningTasks.clear();
    workerThreads.clear();
  }

  /**
   * The update thread checks if task, which should start in specified time, has
   * to be started.
   */
  private void startUpdateThread()
  {
    updateTaskThread = new UpdateTaskThread();
    updateTaskThread.setDaemon( true );
    updateTaskThread.setPriority( Thread.NORM_PRIORITY );
    updateTaskThread.start();
  }

  /**
   * The execute thread checks if task should started.
   */
  private void startExecuteThread()
  {
    executeThread = new Thread( threadGroup, new Runnable()
    {
      public void run()
      {
        if ( SchedulerLog.isDebugEnabled() )
        {
          SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.start_update_executing" ) );
        }
        while ( true )
        {
          synchronized ( tasks )
          {
            Iterator it = tasks.values().iterator();
            while ( it.hasNext() )
            {
              ScheduleTask task = (ScheduleTask) it.next();
              switch ( task.getStatus() )
              {
                case 2 : // queued
                  if ( runningTasks.size() < Scheduler.this.getMaxWorkers() )
                  {
                    // start thread
                    if ( SchedulerLog.isDebugEnabled() )
                    {
                      SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.prepare_execution", new Object[] { task.getName() } ) );
                    }
                    task.setStatus( 1 );
                    runningTasks.add( task );
                    Scheduler.WorkerThread thread = new Scheduler.WorkerThread( task );
                    thread.start();
                  }
                  break;
              }
            }
          }
          try
          {
            Thread.sleep( 5000 );
          }
          catch ( InterruptedException e )
          {
            if ( SchedulerLog.isDebugEnabled() )
            {
              SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.stop_update_executing" ) );
            }
            return;
          }
        }
      }
    }, "report scheduler (update execute)" );
    executeThread.setDaemon( true );
    executeThread.setPriority( Thread.NORM_PRIORITY );
    executeThread.start();
  }

  /**
   * This method is called by the thread for each task. This method generate
   * {@link ExecutedInstance instances} and run actions.
   * 
   * @param task The {@link ScheduleTask} to run.
   */
  final void executeTask( ScheduleTask task )
  {
    task.resetExecutionErrors(); // reset error
    ExecutedTask eTask = new ExecutedTask( task );
    for ( int i = 0; i < task.getReportCount(); i++ )
    {
      ScheduleReport report = task.getReport( i );
      String omsName = report.getScheduleName();
      SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.start_check_if_report_valid", omsName ) );
      boolean b = report.isValid();
      SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.finished_check_if_report_valid", omsName, Boolean
          .toString( b ) ) );
      if ( !b )
      {
        // create Error Message
        String errors[] = report.getErrorMessages();
        StringBuffer buffer = new StringBuffer();
        for ( int k = 0; k < errors.length; k++ )
        {
          buffer.append( errors[k] );
        }

        String messageList = buffer.toString();
        task.addExecutionError( null, messageList );
        // log why the report has not been executed
        SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.dont_execute_invalid_report", omsName, task
            .getName(), messageList ) );
        continue;
      }
      ExecutedReport eReport = eTask.addReport( report );
      if ( report.isDynamic() )
      {
        DynamicProperties dp = report.createDynamicProperties();
        if ( dp == null )
        {
          ScheduleException se = new ScheduleException( SchedulerLog.getMessage( "scheduler.dynamic_class_not_found", new Object[] {
              report.getDynamicPropertiesClass(),
              task.getName() } ), "" );
          eReport.setException( se );
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( se.getMessage() );
          }

          task.addExecutionError( null, se.getMessage() );
          continue;
        }
        dp.start();
        while ( dp.next() )
        {
          Properties reportRT = report.getProperties();
          Properties p = dp.getProperties();
          if ( p != null )
          {
            reportRT.putAll( p );
          }
          eReport.addInstance( p );
        }
        dp.finish();
      }
      else
      {
        eReport.addInstance();
      }
    }
    runActions( task, eTask );
    SchedulerLog.logDebug( eTask );
  }

  /**
   * Runs the first cache action first, then all other actions. Without a cache
   * action the schedule of the cached instances is updated.
   */
  private static void runActions( ScheduleTask task, ExecutedTask eTask )
  {
    boolean found = false;
    int x;
    for ( x = 0; x < task.getActionCount(); x++ )
    {
      ScheduleAction actions = task.getAction( x );
      if ( actions.getType() == 4 ) // cache action
      {
        found = true;
        if ( SchedulerLog.isDebugEnabled() )
        {
          SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.start_action", new Object[] {
              SchedulerLog.getActionName( actions ),
              task.getName() } ) );
        }
        actions.action( eTask );
        if ( SchedulerLog.isDebugEnabled() )
        {
          SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.finished_action", new Object[] {
              SchedulerLog.getActionName( actions ),
              task.getName() } ) );
        }
        break;
      }
    }
    for ( x = 0; x < task.getActionCount(); x++ )
    {
      ScheduleAction actions = task.getAction( x );
      if ( actions.getType() != 4 )
      {
        if ( SchedulerLog.isDebugEnabled() )
        {
          SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.start_action", new Object[] {
              SchedulerLog.getActionName( actions ),
              task.getName() } ) );
        }
        actions.action( eTask );
        if ( SchedulerLog.isDebugEnabled() )
        {
          SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.finished_action", new Object[] {
              SchedulerLog.getActionName( actions ),
              task.getName() } ) );
        }
      }
    }
    if ( !found )
    {
      updateCacheSchedule( eTask );
    }

  }

  private static void updateCacheSchedule( ExecutedTask task )
  {
    Cache cache = Cache.getCache();
    if ( cache.getType() == 1 || cache.getType() == 2
        || Cache.isTypeClusterCache() )
    {
      for ( int i = 0; i < task.getReportCount(); i++ )
      {
        ExecutedReport eReport = task.getReport( i );
        for ( int j = 0; j < eReport.getInstanceCount(); j++ )
        {
          ReportCacheKey key = eReport.getInstance( j ).getCacheKey();
          try
          {
            // we do not know if cached or not, so we just re-set the schedule
            // time
            cache.setSchedule( key, false );
          }
          catch ( ReportException e )
          {
            // maybe the key is not valid (parameter instance) - create new
            ReportCacheKey newKey = key.create( false );
            try
            {
              cache.setSchedule( newKey, false );
            }
            catch ( ReportException e1 )
            {
              // ignored
            }
          }
        }
      }
    }
  }

  /**
   * Returns the password
   * 
   * @return the password
   */
  final String getPassword()
  {
    return password;
  }

  /**
   * This will always return the same instance of {@link Scheduler}.
   * 
   * @return the Scheduler instance.
   */
  public static Scheduler getInstance()
  {
    if ( instance == null )
    {
      Cache.getCache();
      instance = new Scheduler();
      instance.loadXML();
    }
    return instance;
  }

  /**
   * Puts a timer task to the timer task list.
   * 
   * @param task the {@link ScheduleTask}
   * @param timerTask the {@link TimerTask}
   */
  final void putTimerTask( ScheduleTask task, TimerTask timerTask )
  {
    timerTasks.put( task, timerTask );
  }

  /**
   * Cancel a timer task from the timer list.
   * 
   * @param task to search for and cancel
   */
  final void cancelTimerTask( ScheduleTask task )
  {
    TimerTask t = (TimerTask) timerTasks.remove( task );
    if ( t != null )
    {
      t.cancel();
    }
  }

  /**
   * Returns all available {@link ScheduleAction} classnames: the default
   * actions and the custom actions.
   * 
   * @return an array of classnames of ScheduleAction classes.
   */
  final String[] getActionClassNames()
  {
    String[] list = new String[5 + getCustomActionCount()];
    int idx = 0;
    list[idx++] = "com.inet.report.schedule.CacheAction";
    list[idx++] = "com.inet.report.schedule.EmailAction";
    list[idx++] = "com.inet.report.schedule.FileAction";
    list[idx++] = "com.inet.report.schedule.PrintAction";
    list[idx++] = "com.inet.report.schedule.FtpAction";
    for ( int i = 0; i < getCustomActionCount(); i++ )
    {
      CustomActionDefinition a = getCustomAction( i );
      list[idx++] = a.getClassName();
    }
    return list;
  }

  /**
   * Resets the password of the scheduler to the default password.
   */
  public final void resetPassword()
  {
    password = defaultPassword;
  }

  /**
   * Forces the scheduler to reload the config
   */
  static Scheduler recreateInstance()
  {
    if ( instance != null )
    {
      instance.stop();
    }
    try
    {
      Thread.sleep( 2000 );
    }
    catch ( InterruptedException e )
    {
      // ignored
    }
    instance = null;
    return getInstance();
  }

  /**
   * Copy a property value to the runtime properties.
   * 
   * @param key the key
   * @param value the value
   */
  public final void setScheduleRuntimeProperty( String key, String value )
  {
    runtimeProperties.put( key, value );
  }

  /**
   * Copy a complete Properties to the runtime properties.
   * 
   * @param properties the properties to copy
   */
  public final void setScheduleRuntimeProperties( Properties properties )
  {
    runtimeProperties.putAll( properties );
  }

  /**
   * Get a schedule runtime property.
   * 
   * @param key the property name
   * @return the property
   */
  public final String getScheduleRuntimeProperty( String key )
  {
    return runtimeProperties.getProperty( key );
  }

  /**
   * Returns all runtime properties.
   * 
   * @return the {@link Properties} contains runtime properties
   */
  public final Properties getScheduleRuntimeProperties()
  {
    Properties p = new Properties();
    p.putAll( runtimeProperties );
    return p;
  }

  /**
   * Returns if the entries in the log are enabled.
   * 
   * @return if the log is enabled
   */
  public static boolean isLogEnabled()
  {
    return logEnabled;
  }

  /**
   * Returns the file path for the log.
   * 
   * @return a file path
   */
  public static String getLogFile()
  {
    return logFile;
  }

  /**
   * Sets the log file.
   * 
   * @param file the file or empty string - default
   */
  public static void setLogFile( String file )
  {
    logFile = file;
  }

  /**
   * Returns the log level.
   * 
   * @return constant for loglevel
   */
  public static int getLogLevel()
  {
    return logLevel;
  }

  /**
   * Sets the log level.
   * 
   * @param level constant for loglevel
   */
  public static void setLogLevel( int level )
  {
    if ( level < LOG_LEVEL_FATAL || level > LOG_LEVEL_PARANOID )
    {
      return;
    }
    logLevel = level;
    if ( SchedulerLog.logger != null )
    {
      SchedulerLog.logger.setLogLevel( level );
    }
  }

  /**
   * Set the log enable or disable
   * 
   * @param enabled to log or not
   */
  public static void setLogEnabled( boolean enabled )
  {
    logEnabled = enabled;
  }

  /**
   * @return the pop3 Host from {@link #PROPERTY_POP3_HOST} property.
   */
  public static String getEmailPop3Host()
  {
    return getInstance().getScheduleRuntimeProperty( PROPERTY_POP3_HOST );
  }

  /**
   * Set the pop3 Host via the {@link #PROPERTY_POP3_HOST} property.
   * 
   * @param pop3 the value to set.
   */
  public static void setEmailPop3Host( String pop3 )
  {
    getInstance().setScheduleRuntimeProperty( PROPERTY_POP3_HOST, pop3 );
  }

  /**
   * @return the smtpHost from the {@link #PROPERTY_SMTP_HOST} property.
   */
  public static String getEmailSmtpHost()
  {
    return getInstance().getScheduleRuntimeProperty( PROPERTY_SMTP_HOST );
  }

  /**
   * Set the smtp Host via the {@link #PROPERTY_SMTP_HOST} property.
   * 
   * @param smtp the value to set.
   */
  public static void setEmailSmtpHost( String smtp )
  {
    getInstance().setScheduleRuntimeProperty( PROPERTY_SMTP_HOST, smtp );
  }

  /**
   * @return the authentication user from the {@link #PROPERTY_USER} property.
   */
  public static String getEmailUser()
  {
    return getInstance().getScheduleRuntimeProperty( PROPERTY_USER );
  }

  /**
   * Set the authentication user via the {@link #PROPERTY_USER} property.
   * 
   * @param user the value to set.
   */
  public static void setEmailUser( String user )
  {
    getInstance().setScheduleRuntimeProperty( PROPERTY_USER, user );
  }

  /**
   * @return the authentication password from the {@link #PROPERTY_PASSWORD}
   *         property.
   */
  public static String getEmailPassword()
  {
    return getInstance().getScheduleRuntimeProperty( PROPERTY_PASSWORD );
  }

  /**
   * Set the authentication password via the {@link #PROPERTY_PASSWORD}
   * property.
   * 
   * @param pw the value to set.
   */
  public static void setEmailPassword( String pw )
  {
    getInstance().setScheduleRuntimeProperty( PROPERTY_PASSWORD, pw );
  }

  /**
   * @return the sender to be displayed from the {@link #PROPERTY_SENDER}
   *         property.
   */
  public static String getEmailSender()
  {
    return getInstance().getScheduleRuntimeProperty( PROPERTY_SENDER );
  }

  /**
   * Set the sender to be displayed via the {@link #PROPERTY_SENDER} property.
   * 
   * @param sender the value to set.
   */
  public static void setEmailSender( String sender )
  {
    getInstance().setScheduleRuntimeProperty( PROPERTY_SENDER, sender );
  }

  /**
   * Stops the scheduler, deletes the configuration files and resets the
   * configuration.
   */
  public final void resetScheduler()
  {
    if ( isStarted() )
    {
      stop();
    }
    boolean deleted = true;
    configFile = ReportViewerSupport.findFile( configFileName );
    backupFile = ReportViewerSupport.findFile( backupFileName );

    // remove the config file loop
    while ( deleted && configFile != null )
    {
      deleted = configFile.delete();
      configFile = ReportViewerSupport.findFile( configFileName );
    }
    // remove the backup file loop
    while ( deleted && backupFile != null )
    {
      deleted = backupFile.delete();
      backupFile = ReportViewerSupport.findFile( backupFileName );
    }
    runtimeProperties = SchedulerConfig.createRuntimeProperties();
    logEnabled = true;
    logFile = "";
    logLevel = LOG_LEVEL_INFO;

    if ( deleted )
    {
      instance = recreateInstance();
    }
    else
    {
      dynamicPropertiesClasses.clear();
      customActions.clear();
      tasks.clear();
      runningTasks.clear();
      runtimeProperties = SchedulerConfig.createRuntimeProperties();
      logEnabled = true;
      logFile = "";
      logLevel = LOG_LEVEL_INFO;
      password = "";
      defaultPassword = "";
      saveXML();
    }
  }

  /**
   * Get a custom action definition if exists by the name.
   * 
   * @param name the name of the definition
   * @return the definition of null
   */
  public final CustomActionDefinition getCustomAction( String name )
  {
    if ( name == null || name.trim().length() == 0 )
    {
      return null;
    }
    for ( int i = 0; i < getCustomActionCount(); i++ )
    {
      CustomActionDefinition cad = getCustomAction( i );
      if ( cad.getName().equalsIgnoreCase( name ) )
      {
        return cad;
      }
    }
    return null;
  }

  /**
   * remove a custom action definition if exists by the name.
   * 
   * @param name the name of the definition to remove
   */
  public final void removeCustomAction( String name ) throws ScheduleException
  {
    if ( name == null || name.trim().length() == 0 )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.no_custom_action_name" ), "" );
    }
    CustomActionDefinition cad = getCustomAction( name );
    if ( cad == null )
    {
      throw new ScheduleException( SchedulerLog.getMessage( "scheduler.remove_custom_action_non_existing", name ), "" );
    }
    synchronized ( tasks )
    {
      Iterator iterator = tasks.values().iterator();
      StringList using = new StringList();
      while ( iterator.hasNext() )
      {
        ScheduleTask otask = (ScheduleTask) iterator.next();
        for ( int i = 0; i < otask.getActionCount(); i++ )
        {
          if ( otask.getAction( i ).getClass().getName().equals( cad.getClassName() ) )
          {
            using.add( otask.getName() );
            break;
          }
        }
      }
      if ( using.size() > 0 )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.remove_custom_action_in_use", name, using
            .toString() ), "" );
      }
    }
    customActions.remove( name );

    if ( SchedulerLog.isInfoEnabled() )
    {
      SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.remove_custom_action", cad.getName(), cad
          .getClassName(), cad.getPath() ) );
    }
  }

  /**
   * Remove the first custom action definition with the class name.
   * 
   * @param className the class name of the custom action
   * @throws ScheduleException
   */
  final void removeCustomActionByClassName( String className ) throws ScheduleException
  {
    CustomActionDefinition cad;
    for ( int i = 0; i < getCustomActionCount(); i++ )
    {
      cad = getCustomAction( i );
      if ( className.equalsIgnoreCase( cad.getClassName() ) )
      {
        removeCustomAction( cad.getName() );
        return;
      }
    }
  }

  /**
   * @return the classname of the properties checker to use to check properties
   *         before sending e-mails,
   */
  private static String getPropertiesCheckerClassName()
  {
    return getInstance().getScheduleRuntimeProperty( PROPERTY_PROPERTIES_CHECKER );
  }

  /**
   * Set the properties checker to use (e.g. in a servlet context).
   * 
   * @param propertiesChecker the instance to use
   */
  public final void setPropertiesChecker( PropertiesChecker propertiesChecker )
  {
    this.propertiesChecker = propertiesChecker;
    if ( propertiesChecker == null )
    {
      if ( SchedulerLog.isInfoEnabled() )
      {
        SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.set_class", "null" ) );
      }
    }
    else
    {
      if ( SchedulerLog.isInfoEnabled() )
      {
        SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.set_class", propertiesChecker
            .getClass().getName() ) );
      }
    }
  }

  /**
   * @return the properties checker instance to use to check properties before
   *         sending e-mails,
   */
  public final PropertiesChecker getPropertiesChecker()
  {
    if ( propertiesChecker != null )
    {
      if ( SchedulerLog.isInfoEnabled() )
      {
        SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.use_class", propertiesChecker
            .getClass().getName() ) );
      }
      return propertiesChecker;
    }
    String clsName = getPropertiesCheckerClassName();
    if ( clsName == null || clsName.trim().length() == 0 )
    {
      if ( SchedulerLog.isInfoEnabled() )
      {
        SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.use_class", "null" ) );
      }
      return null;
    }

    try
    {
      Class c = ReportViewerSupport.loadClassByName( clsName );
      if ( Scheduler.propertiesCheckerClass == null )
      {
        Scheduler.propertiesCheckerClass = Scheduler.loadClass( "com.inet.report.PropertiesChecker" );
      }

      if ( !Scheduler.propertiesCheckerClass.isAssignableFrom( c ) )
      {
        if ( SchedulerLog.isErrorEnabled() )
        {
          SchedulerLog.logError( SchedulerLog.getMessage( "scheduler.propertieschecker.no_propertieschecker" ) );
        }
        if ( SchedulerLog.isInfoEnabled() )
        {
          SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.use_class", "null" ) );
        }
        return null;
      }
      if ( ( c.getModifiers() & java.lang.reflect.Modifier.ABSTRACT ) == java.lang.reflect.Modifier.ABSTRACT )
      {
        if ( SchedulerLog.isErrorEnabled() )
        {
          SchedulerLog.logError( SchedulerLog.getMessage( "scheduler.propertieschecker.abstract", clsName ) );
        }
        if ( SchedulerLog.isInfoEnabled() )
        {
          SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.use_class", "null" ) );
        }
        return null;
      }
      propertiesChecker = (PropertiesChecker) c.newInstance();
      if ( SchedulerLog.isInfoEnabled() )
      {
        SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.use_class", propertiesChecker
            .getClass().getName() ) );
      }
      return propertiesChecker;

    }
    catch ( Exception ex )
    {
      if ( SchedulerLog.isErrorEnabled() )
      {
        SchedulerLog.logError( SchedulerLog.getMessage( "scheduler.propertieschecker.could_not_create_instance", clsName ) );
      }
      if ( SchedulerLog.isErrorEnabled() )
      {
        SchedulerLog.logException( ex );
      }
      if ( SchedulerLog.isInfoEnabled() )
      {
        SchedulerLog.logInfo( SchedulerLog.getMessage( "scheduler.propertieschecker.use_class", "null" ) );
      }
    }

    return null;
  }

  /**
   * @return the e-mail authentication mode (0 to 3), 1 if the property is not
   *         set or invalid
   */
  static int getEmailAuthMode()
  {
    String sAuth = Scheduler.getInstance().getScheduleRuntimeProperty( PROPERTY_EMAIL_AUTHENTICATION );
    if ( sAuth == null || sAuth.trim().length() == 0 )
    {
      // it was empty - so we take the default
      if ( SchedulerLog.isWarningEnabled() )
      {
        SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.get_invalid_auth_mode", "null or empty" ) );
      }
      return 1;
    }
    try
    {
      int i = Integer.valueOf( sAuth ).intValue();
      switch ( i )
      {
        case 0 :
        case 1 :
        case 2 :
        case 3 :
          break;
        default :
          if ( SchedulerLog.isWarningEnabled() )
          {
            SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.get_invalid_auth_mode", sAuth ) );
          }
          return 1;
      }
      return i;
    }
    catch ( NumberFormatException ex )
    {
      if ( SchedulerLog.isWarningEnabled() )
      {
        SchedulerLog.logWarning( SchedulerLog.getMessage( "scheduler.get_invalid_auth_mode", sAuth ) );
      }
      return 1;
    }
  }

  /**
   * @param className the name of the class to load
   * @return the loaded class
   */
  static Class loadClass( String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  /**
   * A helper to wrap external class definitions. This is useful for later
   * administration and including additional methods.
   */
  public static class CustomActionDefinition
  {

    /** name and key also of the hashtable */
    private String name;

    /** a path to access the class */
    private String path;

    /** class name of the {@link ScheduleAction} class */
    private String className;

    /**
     * creates a CustomActionDefinition.
     * 
     * @param className class name of the {@link ScheduleAction} class
     * @param name name
     * @param path path
     * @throws ScheduleException
     */
    CustomActionDefinition( String className, String name, String path ) throws ScheduleException
    {
      setName( name );
      setClassAndPath( className, path );
    }

    /**
     * Creates an empty definition; the fields are set without checks.
     */
    CustomActionDefinition()
    {
    }

    /**
     * Returns the classname for the {@link ScheduleAction}
     * 
     * @return the classname
     */
    public String getClassName()
    {
      return className;
    }

    /**
     * Set the classname and the path.
     * 
     * @param className the clasname
     * @param path path
     * @throws ScheduleException
     */
    public void setClassAndPath( String className, String path ) throws ScheduleException
    {
      if ( className == null || className.trim().length() == 0 )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.set_custom_action_classname_invalid" ), "" );
      }
      Class c;

      try
      {
        SchedulerLog.logError( path ); // the path is only logged
        c = ReportViewerSupport.loadClassByName( className );
      }
      catch ( Exception ex )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.custom_action_not_found", new Object[] { className } ), ex, "" );
      }
      if ( actionClass == null )
      {
        actionClass = loadClass( "com.inet.report.schedule.ScheduleAction" );
      }
      if ( !actionClass.isAssignableFrom( c ) )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.custom_action_no_schedule_action",
            className ), "" );
      }
      if ( ( c.getModifiers() & java.lang.reflect.Modifier.ABSTRACT ) == java.lang.reflect.Modifier.ABSTRACT )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.custom_action_abstract", className ), "" );
      }

      this.className = className;
      this.path = path;
    }

    /**
     * @return the name, maby with blanks...
     */
    public String getName()
    {
      return name;
    }

    /**
     * @param name set the name
     * @throws ScheduleException
     */
    public void setName( String name ) throws ScheduleException
    {
      if ( name == null || name.trim().length() == 0 )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.no_custom_action_name" ), "" );
      }
      for ( int i = 0; i < Scheduler.getInstance().getCustomActionCount(); i++ )
      {
        CustomActionDefinition cad = Scheduler.getInstance().getCustomAction( i );
        if ( name.equals( cad.getName() ) && cad != this )
        {
          throw new ScheduleException( SchedulerLog.getMessage( "scheduler.add_custom_action_exists", cad.name,
              cad.className, cad.path ), "" );
        }
      }
      this.name = name;
    }

    /**
     * return the path.
     * 
     * @return the path
     */
    public String getPath()
    {
      return path;
    }

    /**
     * Get name from <code>CustomActionDefinition</code>
     * 
     * @param d definition
     * @return name
     */
    static String nameOf( CustomActionDefinition d )
    {
      return d.name;
    }

    /**
     * Get className from <code>CustomActionDefinition</code>
     * 
     * @param d definition
     * @return class name
     */
    static String classNameOf( CustomActionDefinition d )
    {
      return d.className;
    }

    /**
     * Get path from <code>CustomActionDefinition</code>
     * 
     * @param d definition
     * @return path
     */
    static String pathOf( CustomActionDefinition d )
    {
      return d.path;
    }

    /**
     * set name from <code>CustomActionDefinition</code>
     * 
     * @param d definition
     * @param value name value
     * @return name
     */
    static String setNameOf( CustomActionDefinition d, String value )
    {
      d.name = value;
      return value;
    }

    /**
     * set className from <code>CustomActionDefinition</code>
     * 
     * @param d definition
     * @param value class name value
     * @return class name
     */
    static String setClassNameOf( CustomActionDefinition d, String value )
    {
      d.className = value;
      return value;
    }

    /**
     * set path from <code>CustomActionDefinition</code>
     * 
     * @param d definition
     * @param value path value
     * @return path
     */
    static String setPathOf( CustomActionDefinition d, String value )
    {
      d.path = value;
      return value;
    }
  }

  /**
   * Helps the system to save configuration of dynamic properties
   */
  public class DynamicPropertiesDefinition
  {
    /** class Name */
    String className;

    /** path of the file */
    String path;

    /**
     * Create the dynamic properties configuration.
     * 
     * @param className classname
     * @param path path
     * @throws ScheduleException
     */
    DynamicPropertiesDefinition( String className, String path ) throws ScheduleException
    {
      setClassAndPath( className, path );
    }

    /**
     * @return the path...
     */
    public String getPath()
    {
      return path;
    }

    /**
     * @return the className
     */
    public String getClassName()
    {
      return className;
    }

    /**
     * Set the className and path.
     * 
     * @param className the classname
     * @param path path
     * @throws ScheduleException
     */
    public void setClassAndPath( String className, String path ) throws ScheduleException
    {
      for ( int i = 0; i < getDynamicPropertiesClassCount(); i++ )
      {
        DynamicPropertiesDefinition dp = getDynamicPropertiesClass( i );
        if ( dp == this )
        {
          continue;
        }
        if ( dp.getClassName().equals( className ) )
        {
          throw new ScheduleException( SchedulerLog.getMessage( "scheduler.dynamic_properties_class_already_registred" ), "" );
        }
      }

      Class c = null;
      try
      {
        SchedulerLog.logError( path ); // the path is only logged
        c = ReportViewerSupport.loadClassByName( className );
      }
      catch ( Exception ex )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.dynamic_properties_class_not_found" ), "" );
      }
      if ( dynamicPropertiesClass == null )
      {
        dynamicPropertiesClass = loadClass( "com.inet.report.schedule.DynamicProperties" );
      }
      if ( !dynamicPropertiesClass.isAssignableFrom( c ) )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.dynamic_properties_class_not_implements", className ), "" );
      }
      if ( ( c.getModifiers() & java.lang.reflect.Modifier.ABSTRACT ) != 0 )
      {
        throw new ScheduleException( SchedulerLog.getMessage( "scheduler.dynamic_properties_class_abstract", className ), "" );
      }

      this.className = className;
      this.path = path;
    }

  }

  /**
   * Thread to start task at its schedule time.
   */
  final class StartReportTask extends TimerTask
  {
    /** task to check */
    private ScheduleTask task;

    /**
     * Constructor
     * 
     * @param task for the check of sending
     */
    StartReportTask( ScheduleTask task )
    {
      this.task = task;
      putTimerTask( task, this );
    }

    /**
     * Run the timed task...
     */
    public void run()
    {
      cancelTimerTask( task );

      synchronized ( runningTasks )
      {
        if ( runningTasks.size() >= Scheduler.this.getMaxWorkers() )
        {
          if ( SchedulerLog.isDebugEnabled() )
          {
            SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.task_queued", new Object[] { task.getName() } ) );
          }
          task.setStatus( 2 ); // queued
        }
        else
        {
          task.setStatus( 1 ); // running
          runningTasks.add( task );
          // start thread
          WorkerThread thread = new WorkerThread( task );
          thread.setPriority( Thread.NORM_PRIORITY );
          thread.start();
        }
      }
    }
  }

  /**
   * The thread which calls the task
   */
  final class WorkerThread extends Thread
  {

    /** task */
    private ScheduleTask task;

    /**
     * Constructor
     * 
     * @param task
     */
    public WorkerThread( ScheduleTask task )
    {
      super( threadGroup, "report scheduler task(\"" + task.getName() + "\")" );
      this.task = task;
    }

    public void run()
    {
      try
      {
        workerThreads.add( this );
        Date date = new Date();
        executeTask( task );
        task.setLastExecution( date );
      }
      catch ( Throwable e )
      {
        if ( SchedulerLog.isErrorEnabled() )
        {
          SchedulerLog.logError( "Error during execution of task" );
          SchedulerLog.logException( e );
        }
      }
      finally
      {
        workerThreads.remove( this );
        runningTasks.remove( task );
        task.setStatus( 4 ); // ended
        if ( task.isDeleteIfExpired() )
        {
          if ( task.getExecutionTime() instanceof OneDayExecution || task.getNextStart() == null )
          {
            try
            {
              removeTask( task.getName() );
            }
            catch ( ScheduleException e )
            {
              if ( SchedulerLog.isWarningEnabled() )
              {
                SchedulerLog.logWarning( e.getMessage() );
              }
            }
          }
        }
      }
    }
  }

  /**
   * The update thread which checks if task should started at schedule time.
   */
  final class UpdateTaskThread extends Thread
  {

    /** true if refresh requested */
    private boolean refreshRequested;

    /**
     * Constructor
     */
    UpdateTaskThread()
    {
      super( Scheduler.this.threadGroup, "report scheduler (update tasks)" );
      refreshRequested = false;
    }

    /**
     * Main method
     */
    public void run()
    {
      if ( SchedulerLog.isDebugEnabled() )
      {
        SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.start_update_scheduled" ) );
      }
      while ( true )
      {
        synchronized ( tasks )
        {
          Iterator it = tasks.values().iterator();
          while ( it.hasNext() )
          {
            ScheduleTask task = (ScheduleTask) it.next();
            if ( !task.isEnabled() )
            {
              continue;
            }
            switch ( task.getStatus() )
            {
              case 4 : // ended
                Date date = task.getNextStart();
                if ( date != null )
                {
                  if ( SchedulerLog.isDebugEnabled() )
                  {
                    SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.scheduled_task", new Object[] {
                        task.getName(),
                        DateFormat.getDateTimeInstance().format( date ) } ) );
                  }
                  timer.schedule( new StartReportTask( task ), date );
                  task.setStatus( 3 ); // scheduled
                }
                break;
            }
          }
        }
        try
        {
          Thread.sleep( 60000 );
        }
        catch ( InterruptedException e )
        {
          if ( refreshRequested )
          {
            if ( SchedulerLog.isDebugEnabled() )
            {
              SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.refresh_tasks" ) );
            }
            ScheduleTask[] tasks = list();
            for ( int i = 0; i < tasks.length; i++ )
            {
              cancelTimerTask( tasks[i] );
            }
            timer.cancel();
            timerTasks.clear();
            timer = new Timer( true );
            refreshRequested = false;
            Iterator iterator = Scheduler.this.tasks.values().iterator();
            while ( iterator.hasNext() )
            {
              ScheduleTask task = (ScheduleTask) iterator.next();
              if ( task.getStatus() != 1 )
              {
                task.setStatus( 4 );
              }
            }
          }
          else
          {
            if ( SchedulerLog.isDebugEnabled() )
            {
              SchedulerLog.logDebug( SchedulerLog.getMessage( "scheduler.stop_update_scheduled" ) );
            }
            return;
          }
        }
      }
    }

    /**
     * Refresh request
     */
    public void requestRefresh()
    {
      refreshRequested = true;
      interrupt();
    }
  }

}

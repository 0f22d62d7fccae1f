package com.inet.report.schedule;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.ColumnNames;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportConfig;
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
 * This is the Scheduler class, the central class of the schedule framework.
 *
 */
public final class Scheduler {

  private String password = "";

  private static String defaultPassword = "";

  private Timer timer               = new Timer(true);

  // Design pattern singleton - implementation
  private static Scheduler instance = null;

  private UpdateTaskThread updateThread  = null;
  private Thread           executeThread = null;


  /**
   * name of the max Worker property
   */
  public final static String PROPERTY_MAX_WORKER = "maxworker";

  /**
   * name of the SMTP host property
   */
  public final static String PROPERTY_SMTP_HOST = "smtphost";
  /**
   * name of the SMTP port property
   */
  public final static String PROPERTY_SMTP_PORT = "smtpport";
  /**
   * name of the POP host property
   */
  public final static String PROPERTY_POP3_HOST = "";
  /**
   * name of the POP3 port property
   */
  public final static String PROPERTY_POP3_PORT = "";
  /**
   * name of the user property
   */
  public final static String PROPERTY_USER      = "user";
  /**
   * name of the password property
   */
  public final static String PROPERTY_PASSWORD  = "password";
  /**
   * name of the sender property
   */
  public final static String PROPERTY_SENDER    = "sender";

  /**
   * name of the propertieschecker property
   */
  public final static String PROPERTY_PROPERTIES_CHECKER = "propertieschecker";



  private ArrayList runningTasks = new ArrayList(); // this list contains all tasks which are currently running


  private ArrayList dynamicPropertiesClasses = new ArrayList(); // this list contains all Dynamic class (definitions) names

  private Hashtable customActions            = new Hashtable(); // this list contains
                                                                // all Custom Actions
                                                                // classes/names/paths


  // this map contains all tasks
  private HashMap tasks = new HashMap();

  // this file is the current configuration file
  private File    configFile     = null;
  // this file is the current backup file
  private File    backupFile     = null;

  // names of the configfilename, backupfilename, damaged file name for
  // config- and backup-file
  private String  configFileName = "scheduler.xml";

  private String backupFileName = "scheduler.backup.xml";

  private String damagedConfigFileName = configFileName + ".damaged";

  private String damagedBackupFileName = backupFileName + ".damaged";


  /**
   * The Constructor creates the internal structures
   */
  Scheduler() {
  }

  /**
   * registers a new task with the scheduler
   */
  private void registerTask(ScheduleTask task) {
    tasks.put(task.getName(), task);
  }

  /**
   * adds a new task to the scheduler
   * <p>
   * the new task must have an unique name.
   *
   * @param name
   *          the name of the task added
   * @return ScheduleTask - the new task
   * @throws ScheduleException
   *           if the name is empty or it does already exist
   */
  public ScheduleTask addTask( String name ) throws ScheduleException {
    if ( name == null || name.trim().length() == 0 ) {
      throw new ScheduleException( ScheduleUtils.localize( "scheduler.no_task_name" ), "" );
    }
    if ( getTask( name ) != null ) {
      throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.add_task_already_exists",
          name ), "" );
    }
    ScheduleTask task = new ScheduleTask();
    task.setName( name );
    registerTask( task );

    if ( ScheduleUtils.isDebugEnabled() ) {
      ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.add_task", name ) );
    }

    return task;
  }

  /**
   * removes a task from the scheduler
   *
   * @param name
   *          name of the task to remove
   * @throws ScheduleException
   *           if no task with this name does exist, or the name is empty
   */
  public void removeTask( String name ) throws ScheduleException {
    if ( name == null || name.trim().length() == 0 ) {
      throw new ScheduleException( ScheduleUtils.localize( "scheduler.no_task_name" ), "" );
    }
    ScheduleTask rem = (ScheduleTask) tasks.remove( name );
    if ( rem == null ) {
      throw new ScheduleException( ScheduleUtils.formatMessage( "scheduler.remove_non_existing_task",
          new Object[] { name } ), "" );
    }

    if ( ScheduleUtils.isDebugEnabled() ) {
      ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.remove_task", name ) );
    }
  }

  /**
   * lists all registred tasks
   *
   * @return ScheduleTask[] an array containing all tasks of the scheduler
   */
  public ScheduleTask[] list() {
    ScheduleTask[] reslt = new ScheduleTask[tasks.size()];
    return (ScheduleTask[]) tasks.values().toArray( reslt );
  }

  /**
   * get a specific task identified by name
   *
   * @param name
   *          name of the task to return
   * @return the schedule task or null if no tasks with this name exists.
   */
  public ScheduleTask getTask( String name ) {
    if ( name == null ) {
      return null;
    }
    return (ScheduleTask) tasks.get( name );
  }

  /**
   * load the tasks and properties from the config file overwriting the current
   * settings.
   *
   */
  public void loadXML() {
    loadConfiguration( true );
  }


  /**
   * load the tasks from the config file overwriting the current settings.
   */
  private void loadConfiguration( boolean printLogging ) {
    ScheduleUtils.initLogger();
    // get the configuration file
    configFile = ScheduleUtils.findResourceFile( configFileName );
    File k = configFile;
    if ( configFile == null ) {
      backupFile = ScheduleUtils.findResourceFile( backupFileName );
      if ( backupFile == null ) { // no scheduler.xml and no scheduler.backup.xml
        if ( !printLogging ) {
          return; // nothing to load, no new configuration is created
        }
        saveXML();
        if ( ScheduleUtils.isWarnEnabled() ) {
          ScheduleUtils.logWarn( ScheduleUtils.localize( "scheduler.xml.config_created_new" ) );
        }
        try {
          ScheduleXml.load( this, configFile );
          k = configFile;
        } catch ( Throwable thr ) {
          if ( ScheduleUtils.isErrorEnabled() ) {
            ScheduleUtils.logError( thr );
          }
        }
      } else { // only scheduler.backup.xml does exist
        if ( ScheduleUtils.isWarnEnabled() ) {
          ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.use_backup", new Object[] {
              configFileName, backupFileName } ) );
        }
        try {
          ScheduleXml.load( this, backupFile );
          k = backupFile;
          saveXML();
        } catch ( Throwable thr ) {
          if ( ScheduleUtils.isErrorEnabled() ) {
            ScheduleUtils.logError( thr );
          }
          if ( ScheduleUtils.isWarnEnabled() ) {
            ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.bad_backup", new Object[] { backupFile
                .toString() } ) );
          }
          moveToDamaged( backupFile, damagedBackupFileName );
          saveXML();
          try { // loading new created scheduler.xml
            ScheduleXml.load( this, configFile );
            k = configFile;
          } catch ( Throwable thr2 ) {
            if ( ScheduleUtils.isErrorEnabled() ) {
              ScheduleUtils.logError( thr2 );
            }
          }
        }
      }
    } else { // scheduler.xml does exist
      try {
        ScheduleXml.load( this, configFile );
      } catch ( Throwable thr ) {
        if ( ScheduleUtils.isErrorEnabled() ) {
          ScheduleUtils.logError( thr );
        }
        if ( ScheduleUtils.isWarnEnabled() ) {
          ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.bad_config", new Object[] { configFile
              .toString() } ) );
        }
        moveToDamaged( configFile, damagedConfigFileName );
        backupFile = ScheduleUtils.findResourceFile( backupFileName );
        if ( backupFile == null ) { // scheduler.xml damaged and no
          // scheduler.backup.xml
          saveXML();
          if ( ScheduleUtils.isWarnEnabled() ) {
            ScheduleUtils.logWarn( ScheduleUtils.localize( "scheduler.xml.backup_created_new" ) );
          }
          try { // loading new created scheduler.xml
            ScheduleXml.load( this, configFile );
          } catch ( Throwable thr2 ) {
            if ( ScheduleUtils.isErrorEnabled() ) {
              ScheduleUtils.logError( thr2 );
            }
          }
        } else { // scheduler.backup.xml does exist
          try {
            ScheduleXml.load( this, backupFile );
            k = backupFile;
            saveXML();
          } catch ( Throwable thr2 ) {
            if ( ScheduleUtils.isErrorEnabled() ) {
              ScheduleUtils.logError( thr2 );
            }
            moveToDamaged( backupFile, damagedBackupFileName );
            saveXML();
            if ( ScheduleUtils.isWarnEnabled() ) {
              ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.bad_backup",
                  new Object[] { backupFile.toString() } ) );
            }
            try { // loading new created scheduler.xml
              ScheduleXml.load( this, configFile );
            } catch ( Throwable thr3 ) {
              if ( ScheduleUtils.isErrorEnabled() ) {
                ScheduleUtils.logError( thr3 );
              }
            }
          }
        }
      }
    }
    if ( ScheduleUtils.isInfoEnabled() ) {
      ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.xml.current_config", new Object[] { k
          .toString() } ) );
    }
  }

  /**
   * renames a damaged file, replacing an older damaged file of the same name
   *
   * @param srcFile the damaged file
   * @param damagedFileName the new name of the file
   */
  private void moveToDamaged( File srcFile, String damagedFileName ) {
    File damagedFile = new File( damagedFileName );
    if ( damagedFile.exists() ) {
      damagedFile.delete();
    }
    if ( srcFile.renameTo( damagedFile ) ) {
      if ( ScheduleUtils.isWarnEnabled() ) {
        ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.save_damaged", new Object[] {
            srcFile.getName(), damagedFile.getName() } ) );
      }
    }
  }

  /**
   * save the tasks and properties to the config file overwritting the old file
   * and backing up the old one.
   *
   * @return true if saving is okay
   */
  public boolean saveXML() {
    boolean ret = true;

    if ( configFile != null ) {
      // configfile already exists
      if ( backupFile != null ) {
        if ( backupFile.exists() && !backupFile.delete() ) {
          if ( ScheduleUtils.isWarnEnabled() ) {
            ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.unable_to_delete_backup_failed",
                new Object[] { backupFile.getName() } ) );
          }
        }
        if ( !configFile.renameTo( backupFile ) ) {
          if ( ScheduleUtils.isWarnEnabled() ) {
            ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.unable_to_rename_backup_failed",
                new Object[] { configFile.getName() } ) );
          }
        }
      } else {
        // no backup yet, write a scheduler.backup.xml
        backupFile = new File( backupFileName );
        if ( !configFile.renameTo( backupFile ) ) {
          if ( ScheduleUtils.isWarnEnabled() ) {
            ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.unable_to_rename_backup_failed",
                new Object[] { configFile.getName() } ) );
          }
        }
      }
      try {
        ScheduleXml.save( this, configFile );
        if ( isStarted() ) {
          updateThread.requestRefresh();
        }
      } catch ( Throwable th ) {
        if ( !backupFile.renameTo( configFile ) ) {
          if ( ScheduleUtils.isWarnEnabled() ) {
            ScheduleUtils.logWarn( ScheduleUtils.formatMessage( "scheduler.xml.unable_to_restore_backup",
                new Object[] { backupFile.getName() } ) );
          }
        }
        if ( ScheduleUtils.isErrorEnabled() ) {
          ScheduleUtils.logError( th );
        }
        ret = false;
      }
    } else {
      try {
        configFile = new File( configFileName );
        ScheduleXml.save( this, configFile );
        if ( isStarted() ) {
          updateThread.requestRefresh();
        }
      } catch ( Exception e ) {
        if ( ScheduleUtils.isErrorEnabled() ) {
          ScheduleUtils.logError( e );
        }
        ret = false;
      }
    }
    if ( ScheduleUtils.isInfoEnabled() ) {
      ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.xml.current_config", new Object[] { configFile
          .toString() } ) );
    }
    return ret;
  }


  static boolean hasPassword() {
    String pw = BaseUtils.decrypt( defaultPassword );
    return ScheduleUtils.isCurrentUser( pw );
  }

  /**
   * sets the password, stored encrypted
   *
   */
  public void setPassword( String pass ) {
    password = BaseUtils.encrypt( pass );
  }

  /**
   * sets the password encoded
   *
   * @param encodedPassword the already encoded password
   */
  void setEncodedPassword( String encodedPassword ) {
    password = encodedPassword;
  }

  /**
   * get the application property PROPERTY_MAX_WORKER
   *
   * @return the maximum count of workers, 5 if not set
   */
  int getMaxWorkers() {
    String value = getScheduleRuntimeProperty( PROPERTY_MAX_WORKER );
    if ( value == null ) {
      return 5;
    }
    return new Integer( value ).intValue();
  }

  /**
   * Defines a class and path to one action of this type.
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
      // only the Scheduler creates instances this way
    }

    public String getClassName() {
      return className;
    }

    public void setClassAndPath( String className, String path ) throws ScheduleException {
      if ( className == null || className.trim().length() == 0 ) {
        throw new ScheduleException( ScheduleUtils.localize( "scheduler.set_custom_action_classname_invalid" ), "" );
      }
      Class cl;
      try {
        ScheduleUtils.addClassPath( path );
        cl = BaseUtils.loadClass( className );
      } catch ( Exception e ) {
        throw new ScheduleException( ScheduleUtils.formatMessage( "scheduler.custom_action_not_found",
            new Object[] { className } ), e, "" );
      }
      if ( !ScheduleAction.class.isAssignableFrom( cl ) ) {
        throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.custom_action_no_schedule_action",
            className ), "" );
      }
      if ( ( cl.getModifiers() & Modifier.ABSTRACT ) != 0 ) {
        throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.custom_action_abstract", className ),
            "" );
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

    public void setName( String name ) throws ScheduleException {
      if ( name == null || name.trim().length() == 0 ) {
        throw new ScheduleException( ScheduleUtils.localize( "scheduler.no_custom_action_name" ), "" );
      }
      Scheduler scheduler = Scheduler.getInstance();
      for ( int i = 0; i < scheduler.getCustomActionCount(); i++ ) {
        CustomActionDefinition def = scheduler.getCustomAction( i );
        if ( name.equals( def.getName() ) && def != this ) {
          throw new ScheduleException( ScheduleUtils.localizeWithThreeArgs( "scheduler.add_custom_action_exists",
              def.name, def.className, def.path ), "" );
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
   * Defines a class and path of a DynamicProperties implementation.
   */
  public class DynamicPropertiesDefinition {

    String className;
    String path;

    DynamicPropertiesDefinition( String className, String path ) throws ScheduleException {
      setClassAndPath( className, path );
    }

    public String getPath() {
      return path;
    }

    public String getClassName() {
      return className;
    }

    public void setClassAndPath( String className, String path ) throws ScheduleException {
      for ( int i = 0; i < getDynamicPropertiesClassCount(); i++ ) {
        DynamicPropertiesDefinition def = getDynamicPropertiesClass( i );
        if ( def != this ) {
          // we do not test if ourself already exists
          if ( def.getClassName().equals( className ) ) {
            throw new ScheduleException( ScheduleUtils.localize( "scheduler.dynamic_properties_class_already_registred" ), "" );
          }
        }
      }
      Class cl = null;
      try {
        ScheduleUtils.addClassPath( path );
        cl = BaseUtils.loadClass( className );
      } catch ( Exception e ) {
        throw new ScheduleException( ScheduleUtils.localize( "scheduler.dynamic_properties_class_not_found" ), "" );
      }
      if ( !DynamicProperties.class.isAssignableFrom( cl ) ) {
        throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.dynamic_properties_class_not_implements",
            className ), "" );
      }
      if ( ( cl.getModifiers() & Modifier.ABSTRACT ) != 0 ) {
        throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.dynamic_properties_class_abstract",
            className ), "" );
      }
      this.className = className;
      this.path = path;
    }
  }

  /**
   * Add a new DynamicProperties definition to the list of registered definitions.
   *
   * @param className
   *          name of the class which implements DynamicProperties
   * @param path
   *          classpath or path to jar file with the DynamicProperties class.
   */
  public void addDynamicPropertiesClass( String className, String path ) throws ScheduleException {
    dynamicPropertiesClasses.add( new DynamicPropertiesDefinition( className, path ) );
  }

  /**
   * get the amount of registered dynamic propertie classes
   *
   * @return the count of registered definitions
   */
  public int getDynamicPropertiesClassCount() {
    return dynamicPropertiesClasses.size();
  }

  /**
   * get the DynamicPropertiesDefinition at the specified index
   *
   * @param index the index of the definition
   * @return the definition at this index
   */
  public DynamicPropertiesDefinition getDynamicPropertiesClass( int index ) {
    return (DynamicPropertiesDefinition) dynamicPropertiesClasses.get( index );
  }

  /**
   * get a DynamicPropertiesDefinition by the name of the class
   *
   * @param className the class name of the definition
   * @return the definition or null if not found
   */
  public DynamicPropertiesDefinition getDynamicPropertiesClass( String className ) {
    if ( className == null || className.trim().length() == 0 ) {
      return null;
    }
    for ( int i = 0; i < getDynamicPropertiesClassCount(); i++ ) {
      DynamicPropertiesDefinition dyn = getDynamicPropertiesClass( i );
      if ( dyn.getClassName().equals( className ) ) {
        return dyn;
      }
    }
    return null;
  }

  /**
   * remove the DynamicPropertiesDefinition with this class name if this is not
   * used by any report
   *
   * @param className
   *          the class name of the DynamicPropertiesDefinition to remove
   * @throws ScheduleException
   *           if the class is not registered or used by a report
   */
  public void removeDynamicPropertiesClass( String className ) throws ScheduleException {
    DynamicPropertiesDefinition dyn = getDynamicPropertiesClass( className );
    if ( dyn == null ) {
      // class does not exist
      throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.dynamic_properties_not_found", className ),
          "" );
    }
    ScheduleTask[] list = list();
    for ( int i = 0; i < list.length; i++ ) {
      for ( int j = 0; j < list[i].getReportCount(); j++ ) {
        String cl = list[i].getReport( j ).getDynamicPropertiesClass();
        if ( cl != null && dyn.getClassName().equals( cl ) ) {
          // class is used in a report
          throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.dynamic_properties_remove_used",
              className ), "" );
        }
      }
    }
    // we can safely remove this DynamicProperties
    for ( int i = 0; i < getDynamicPropertiesClassCount(); i++ ) {
      if ( getDynamicPropertiesClass( i ) == dyn ) {
        dynamicPropertiesClasses.remove( i );
        return;
      }
    }
  }

  /**
   * add a new custom action to the scheduler
   *
   * @param name
   *          the name for the action in the GUI
   * @param className
   *          the implementation of the ScheduleAction interface
   * @param path
   *          path to the class or jar-file where com.inet.report.schedule.
   *          ScheduleAction is implemented
   * @throws ScheduleException
   *           if the name is empty, already exists or the class is invalid
   */
  public void addCustomAction( String name, String className, String path ) throws ScheduleException {
    if ( name == null || name.trim().length() == 0 ) {
      throw new ScheduleException( ScheduleUtils.localize( "scheduler.no_custom_action_name" ), "" );
    }
    CustomActionDefinition def = (CustomActionDefinition) customActions.get( name );
    if ( def != null ) {
      throw new ScheduleException( ScheduleUtils.localizeWithThreeArgs( "scheduler.add_custom_action_exists",
          def.name, def.className, def.path ), "" );
    }
    def = new CustomActionDefinition( className, name, path );
    customActions.put( name, def );

    if ( ScheduleUtils.isDebugEnabled() ) {
      ScheduleUtils.logDebug( ScheduleUtils.localizeWithThreeArgs( "scheduler.add_custom_action", name, className,
          path ) );
    }
  }

  void registerCustomAction( String name, String className, String path ) {
    CustomActionDefinition ca = new CustomActionDefinition();
    ca.name = name;
    ca.className = className;
    ca.path = path;
    customActions.put( name, ca );

    if ( ScheduleUtils.isDebugEnabled() ) {
      ScheduleUtils.logDebug( ScheduleUtils.localizeWithThreeArgs( "scheduler.add_custom_action", name, className,
          path ) );
    }
  }

  /**
   * get the amount of custom actions registred to this instance
   *
   * @return the count of custom actions
   */
  public int getCustomActionCount() {
    return customActions.size();
  }

  /**
   * get the CustomActionDefinition at the specified index
   *
   * @param index
   *          the index of the CustomAction
   * @return the definition or null if there are no custom actions
   */
  public CustomActionDefinition getCustomAction( int index ) {
    if ( !customActions.isEmpty() ) {
      String sKey = (String) customActions.keySet().toArray()[index];
      return (CustomActionDefinition) customActions.get( sKey );
    }
    return null;
  }

  private ThreadGroup threadGroup = new ThreadGroup( "i-net scheduler" );

  /**
   * Start the Scheduler Threads.
   */
  public void start() throws ScheduleException {
    if ( isStarted() ) {
      return;
    }
    ReportConfig.reloadConfiguration();
    if ( !ColumnNames.hasClusterLevel() ) {
      throw new ScheduleException( ScheduleUtils.localize( "plusLicenseRequired" ), "" );
    }
    if ( ScheduleUtils.isInfoEnabled() ) {
      ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.starting" ) );
    }

    Thread started = new Thread( new Runnable() {

      public void run() {
        int timeout = 60000;
        while ( timeout > 0 ) {
          try {
            Thread.sleep( 100 );
          } catch ( InterruptedException ex ) {
            return;
          }
          if ( isStarted() ) {
            if ( ScheduleUtils.isInfoEnabled() ) {
              ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.started" ) );
            }
            return;
          }
          timeout -= 100;
        }
      }
    }, "i-net scheduler (check started)" );
    started.setDaemon( true );
    started.setPriority( Thread.NORM_PRIORITY );
    started.start();

    startUpdateThread();
    startExecuteThread();
  }

  public boolean isStarted() {
    return updateThread != null && updateThread.isAlive() && executeThread != null && executeThread.isAlive();
  }

  /**
   * Stops the Scheduler: cancels the timer and interrupts the update, execute
   * and worker threads.
   */
  public void stop() {
    if ( ScheduleUtils.isInfoEnabled() ) {
      ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.stopping" ) );
    }
    Thread stopped = new Thread( new Runnable()
    {

      public void run() {
        int timeout = 60000;
        while ( timeout > 0 ) {
          try {
            Thread.sleep( 100 );
          } catch ( InterruptedException ex ) {
            return;
          }
          if ( !isStarted() ) {
            if ( ScheduleUtils.isInfoEnabled() ) {
              ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.stopped" ) );
            }
            return;
          }
          timeout -= 100;
        }
      }
    }, "i-net scheduler (check stopped)" );
    stopped.setPriority( Thread.NORM_PRIORITY );
    stopped.setDaemon( true );
    stopped.start();
    if ( timer != null ) {
      timer.cancel();
    }
    if ( updateThread != null && updateThread.isAlive() ) {
      updateThread.interrupt();
    }
    if ( executeThread != null && executeThread.isAlive() ) {
      executeThread.interrupt();
    }
    synchronized ( workerThreads ) {
      while ( workerThreads.size() > 0 ) {
        ( (WorkerThread) workerThreads.remove( 0 ) ).interrupt();
      }
    }
    runningTasks.clear();
    workerThreads.clear();
  }

  class UpdateTaskThread extends Thread {

    UpdateTaskThread() {
      super( threadGroup, "i-net scheduler (update tasks)" );
    }

    @Override
    public void run() {
      if ( ScheduleUtils.isInfoEnabled() ) {
        ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.start_update_scheduled" ) );
      }
      while ( true ) {
        synchronized( tasks ) {
          for ( Iterator it = tasks.values().iterator(); it.hasNext(); ) {
            ScheduleTask task = (ScheduleTask) it.next();
            if ( !task.isEnabled() ) {
              continue; // task is disabled
            }
            switch ( task.getStatus() ) {
            case 1: // running
              // do nothing
              break;
            case 2: // queuing
              // do nothing
              break;
            case 3: // waiting
              // do nothing
              break;
            case 4: // finished
              Date d = task.getNextStart();
              if ( d != null ) {
                if ( ScheduleUtils.isInfoEnabled() ) {
                  ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.scheduled_task", new Object[] {
                      task.getName(), DateFormat.getDateTimeInstance().format( d ) } ) );
                }
                timer.schedule( new StartReportTask( task ), d );
                task.setStatus( 3 );
              }
              break;
            }
          }
        }
        try {
          Thread.sleep( 60000 );
        } catch ( InterruptedException ex ) {
          if ( refreshRequested ) {
            if ( ScheduleUtils.isInfoEnabled() ) {
              ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.refresh_tasks" ) );
            }
            ScheduleTask tasks[] = list();
            for ( int i = 0; i < tasks.length; i++ ) {
              cancelTimerTask( tasks[i] );
            }
            timer.cancel();
            timerTasks.clear();
            timer = new Timer( true );
            refreshRequested = false;

            for ( Iterator it = Scheduler.this.tasks.values().iterator(); it.hasNext(); ) {
              ScheduleTask task = (ScheduleTask) it.next();
              if ( task.getStatus() != 1 ) {
                task.setStatus( 4 );
              }
            }
          } else {
            if ( ScheduleUtils.isInfoEnabled() ) {
              ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.stop_update_scheduled" ) );
            }
            return;
          }
        }
      }
    }

    private boolean refreshRequested = false;

    public void requestRefresh() {
      refreshRequested = true;
      interrupt();
    }
  }

  private void startUpdateThread() {
    updateThread = new UpdateTaskThread();
    updateThread.setDaemon( true );
    updateThread.setPriority( Thread.NORM_PRIORITY );
    updateThread.start();
  }


  private void startExecuteThread() {
    executeThread = new Thread( threadGroup, new Runnable()
    {

      public void run() {
        if ( ScheduleUtils.isInfoEnabled() ) {
          ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.start_update_executing" ) );
        }
        while ( true ) {
          synchronized ( tasks ) {
            for ( Iterator it = tasks.values().iterator(); it.hasNext(); ) {
              ScheduleTask task = (ScheduleTask) it.next();
              switch ( task.getStatus() ) {
              case 1: // running
                // do nothing
                break;
              case 2: // queuing
                // if there are workers available start the task
                if ( runningTasks.size() < getMaxWorkers() ) {
                  if ( ScheduleUtils.isInfoEnabled() ) {
                    ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.prepare_execution",
                        new Object[] { task.getName() } ) );
                  }
                  task.setStatus( 1 );
                  runningTasks.add( task );
                  new WorkerThread( task ).start();
                }
                break;
              case 3: // waiting
                // do nothing
                break;
              case 4: // finished
                // do nothing
                break;
              }
            }
          }
          try {
            Thread.sleep( 5000 );
          } catch ( InterruptedException ex ) {
            if ( ScheduleUtils.isInfoEnabled() ) {
              ScheduleUtils.logInfo( ScheduleUtils.localize( "scheduler.stop_update_executing" ) );
            }
            return;
          }
        }
      }
    }, "i-net scheduler (update execute)" );
    executeThread.setDaemon( true );
    executeThread.setPriority( Thread.NORM_PRIORITY );
    executeThread.start();
  }

  /**
   * executes all reports and actions of the task
   *
   * @param task the task to execute
   */
  void executeTask( ScheduleTask task ) {
    task.clearExecutionErrors();
    ExecutedTask et = new ExecutedTask( task );
    for ( int j = 0; j < task.getReportCount(); j++ ) {
      ScheduleReport er = task.getReport( j );
      String reportName = er.getScheduleName();
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.start_check_if_report_valid", reportName ) );
      }
      boolean bIsValid = er.isValid();
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithTwoArgs( "scheduler.finished_check_if_report_valid",
            reportName, Boolean.toString( bIsValid ) ) );
      }
      if ( !bIsValid ) {
        String[] errors = er.getErrorMessages();
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < errors.length; i++ ) {
          sb.append( errors[i] );
        }
        String errorMessage = sb.toString();
        task.addExecutionError( null, errorMessage );
        ScheduleUtils.logWarn( ScheduleUtils.localizeWithThreeArgs( "scheduler.dont_execute_invalid_report", reportName, task.getName(), errorMessage ) );
        continue;
      }
      ExecutedReport re = et.addReport( er );
      if ( er.isDynamic() ) {
        DynamicProperties dynamic = er.createDynamicProperties();
        if ( dynamic == null ) {
          // Dynamic class not found
          ScheduleException exception = new ScheduleException( ScheduleUtils.formatMessage(
              "scheduler.dynamic_class_not_found",
              new Object[] { er.getDynamicPropertiesClass(), task.getName() } ), "" );
          re.setException( exception );
          if ( ScheduleUtils.isWarnEnabled() ) {
            ScheduleUtils.logWarn( exception.getMessage() );
          }
          task.addExecutionError( null, exception.getMessage() );
        } else {
          dynamic.start();
          while ( dynamic.next() ) {
            // handle static parts of the properties
            Properties report_props = er.getProperties();
            Properties dyn_props = dynamic.getProperties();
            if ( dyn_props != null ) {
              report_props.putAll( dyn_props );
            }
            re.addInstance( dyn_props );
          }
          dynamic.finish();
        }
      } else {
        re.addInstance();
      }
    }
    runActions( task, et );

    ScheduleUtils.clearCacheForTask( et );
  }

  /**
   * run all actions of the task, the first cache action before all others
   *
   * @param task the task
   * @param et the executed task
   */
  private void runActions( ScheduleTask task, ExecutedTask et ) {
    boolean hasCacheAction = false;
    int i = 0;
    while ( i < task.getActionCount() ) {
      ScheduleAction ea = task.getAction( i );
      if ( ea.getType() != 4 ) { // not a cache action
        i++;
        continue;
      }
      hasCacheAction = true;
      if ( ScheduleUtils.isInfoEnabled() ) {
        ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.start_action", new Object[] {
            ScheduleUtils.getActionName( ea ), task.getName() } ) );
      }
      ea.action( et );
      if ( ScheduleUtils.isInfoEnabled() ) {
        ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.finished_action", new Object[] {
            ScheduleUtils.getActionName( ea ), task.getName() } ) );
      }
      break;
    }
    for ( i = 0; i < task.getActionCount(); i++ ) {
      ScheduleAction ea = task.getAction( i );
      if ( ea.getType() != 4 ) {
        if ( ScheduleUtils.isInfoEnabled() ) {
          ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.start_action", new Object[] {
              ScheduleUtils.getActionName( ea ), task.getName() } ) );
        }
        ea.action( et );
        if ( ScheduleUtils.isInfoEnabled() ) {
          ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.finished_action", new Object[] {
              ScheduleUtils.getActionName( ea ), task.getName() } ) );
        }
      }
    }
    if ( !hasCacheAction ) {
      // no cache action: release the schedule flag of the cached instances
      releaseCacheSchedule( et );
    }
  }

  private static void releaseCacheSchedule( ExecutedTask et ) {
    Cache cache = Cache.getCache();
    if ( cache.getType() == 1 || cache.getType() == 2
        || Cache.isTypeClusterCache() ) {
      for ( int i = 0; i < et.getReportCount(); i++ ) {
        ExecutedReport report = et.getReport( i );
        for ( int j = 0; j < report.getInstanceCount(); j++ ) {
          ReportCacheKey key = report.getInstance( j ).getCacheKey();
          try {
            cache.setSchedule( key, false );
          } catch ( ReportException ex ) {
            // nothing
          }
        }
      }
    }
  }

  /**
   * get the password property of the schedule
   *
   * @return the encoded password
   */
  String getPassword() {
    return password;
  }

  public static Scheduler getInstance() {
    if ( instance == null ) {
      instance = new Scheduler();
      instance.loadConfiguration( false );
    }
    return instance;
  }

  private HashMap timerTasks = new HashMap();

  /**
   * insert a new timer task into the objects list
   *
   * @param task the schedule task
   * @param timerTask the timer task of the schedule task
   */
  void putTimerTask( ScheduleTask task, TimerTask timerTask ) {
    timerTasks.put( task, timerTask );
  }

  /**
   * cancel and remove a timer task from the list
   *
   * @param task the schedule task
   */
  void cancelTimerTask( ScheduleTask task ) {
    TimerTask timerTask = (TimerTask) timerTasks.remove( task );
    if ( timerTask != null ) {
      timerTask.cancel();
    }
  }

  class StartReportTask extends TimerTask {

    private ScheduleTask task;

    StartReportTask( ScheduleTask task ) {
      this.task = task;
      putTimerTask( task, this );
    }

    @Override
    public void run() {
      cancelTimerTask( task );
      synchronized ( runningTasks ) {
        if ( runningTasks.size() >= getMaxWorkers() ) {
          if ( ScheduleUtils.isInfoEnabled() ) {
            ScheduleUtils.logInfo( ScheduleUtils.formatMessage( "scheduler.task_queued", new Object[] { task
                .getName() } ) );
          }
          task.setStatus( 2 );
        } else {
          task.setStatus( 1 );
          runningTasks.add( task );
          Thread thread = new WorkerThread( task );
          thread.setPriority( Thread.NORM_PRIORITY );
          thread.start();
        }
      }
    }
  }

  /**
   * containes all running worker threads
   */
  private ArrayList workerThreads = new ArrayList();

  class WorkerThread extends Thread {

    private ScheduleTask task;

    public WorkerThread( ScheduleTask task ) {
      super( threadGroup, "i-net scheduler task(\"" + task.getName() + "\")" );
      this.task = task;
    }

    @Override
    public void run() {
      try {
        workerThreads.add( this );
        Date d = new Date();
        executeTask( task );
        task.setExecutionDate( d );
        task.logExecutionDate( d );
      } catch ( Throwable th ) {
        if ( ScheduleUtils.isErrorEnabled() ) {
          ScheduleUtils.logError( "Error during execution of task" );
          ScheduleUtils.logError( th );
        }
      } finally {
        workerThreads.remove( this );
        runningTasks.remove( task );
        task.setStatus( 4 );
        if ( task.isDeleteIfExpired() && ( task.getExecutionTime() instanceof OneDayExecution ||
            task.getNextStart() == null ) ) {
          try {
            removeTask( task.getName() );
          } catch ( ScheduleException se ) {
            if ( ScheduleUtils.isWarnEnabled() ) {
              ScheduleUtils.logWarn( se.getMessage() );
            }
          }
        }
      }
    }
  }

  /**
   * get the class names of the built-in actions and all custom actions
   *
   * @return the class names of all actions
   */
  String[] getActionClassNames() {
    String[] ret = new String[5 + getCustomActionCount()];
    ret[0] = "com.inet.report.schedule.CacheAction";
    ret[1] = "com.inet.report.schedule.EmailAction";
    ret[2] = "com.inet.report.schedule.FileAction";
    ret[3] = "com.inet.report.schedule.PrintAction";
    ret[4] = "com.inet.report.schedule.FtpAction";
    for ( int i = 0; i < getCustomActionCount(); i++ ) {
      ret[5 + i] = getCustomAction( i ).getClassName();
    }
    return ret;
  }


  /**
   * Resets the password to the Default password
   */
  public void resetPassword() {
    password = defaultPassword;
  }

  /**
   * resets the instance.
   *
   * @return the new instance
   */
  static Scheduler resetInstance() {
    if ( instance != null ) {
      instance.stop();
    }

    try {
      Thread.sleep( 2000 );
    } catch ( InterruptedException ex ) {
      // ignore
    }

    instance = null;
    return getInstance();
  }

  private Properties runtimeProperties = new Properties();

  /**
   * sets the specific property
   *
   * @param key the property name
   * @param value the property value
   */
  public void setScheduleRuntimeProperty( String key, String value ) {
    runtimeProperties.put( key, value );
  }

  /**
   * sets the specific properties
   *
   * @param properties the properties to add
   */
  public void setScheduleRuntimeProperties( Properties properties ) {
    runtimeProperties.putAll( properties );
  }

  /**
   * gets the value of the specified property
   *
   * @param key the property name
   * @return the value or null
   */
  public String getScheduleRuntimeProperty( String key ) {
    return runtimeProperties.getProperty( key );
  }

  /**
   * Gets the runtime properties
   *
   * @return Properties cloned
   */
  public Properties getScheduleRuntimeProperties() {
    Properties props = new Properties();
    props.putAll( this.runtimeProperties );
    return props;
  }

  private static int     logLevel  = Scheduler.LOG_LEVEL_INFO;
  private static String  logFile   = "";
  private static boolean logEnabled = true;

  /** the log level Fatal */
  public static final int LOG_LEVEL_FATAL = 0;
  /** the log level Error */
  public static final int LOG_LEVEL_ERROR = 1;
  /** the log level Warnings */
  public static final int LOG_LEVEL_WARN  = 2;
  /** the log level Info */
  public static final int LOG_LEVEL_INFO  = 3;
  /** the log level Debug */
  public static final int LOG_LEVEL_DEBUG = 4;
  /** the log level Paranoid */
  public static final int LOG_LEVEL_PARANOID = 5;

  /**
   * true if the logging is enabled
   *
   * @return true if the logging is enabled
   */
  public static boolean isLogEnabled() {
    return logEnabled;
  }

  /**
   * get the currently used log file
   *
   * @return the name of the log file
   */
  public static String getLogFile() {
    return Scheduler.logFile;
  }

  /**
   * set the name of the log file
   *
   * @param logFile
   *          the logFile to set
   */
  public static void setLogFile( String logFile ) {
    Scheduler.logFile = logFile;
  }

  /**
   * @return the logLevel
   */
  public static int getLogLevel() {
    return logLevel;
  }

  /**
   * @param logLevel
   *          the level of logging
   */
  public static void setLogLevel( int logLevel ) {
    if ( logLevel < 0 || logLevel > 5 ) {
      return;
    }
    Scheduler.logLevel = logLevel;
    if ( ScheduleUtils.logger != null ) {
      ScheduleUtils.logger.setLogLevel( logLevel );
    }
  }

  /**
   * @param enabled
   *          true to enable the logging
   */
  public static void setLogEnabled( boolean enabled ) {
    Scheduler.logEnabled = enabled;
  }


  public void resetScheduler() {
    if ( isStarted() ) {
      stop();
    }
    boolean deleted = true;
    configFile = ScheduleUtils.findResourceFile( configFileName );
    backupFile = ScheduleUtils.findResourceFile( backupFileName );
    while ( deleted && configFile != null ) {
      deleted = configFile.delete();
      configFile = ScheduleUtils.findResourceFile( configFileName );
    }
    while ( deleted && backupFile != null ) {
      deleted = backupFile.delete();
      backupFile = ScheduleUtils.findResourceFile( backupFileName );
    }
    runtimeProperties = ScheduleXml.defaultProperties();
    Scheduler.logEnabled = true;
    Scheduler.logFile = "";
    Scheduler.logLevel = Scheduler.LOG_LEVEL_INFO;
    if ( deleted ) {
      // all file deleted
      instance = resetInstance();
    } else {
      dynamicPropertiesClasses.clear();
      customActions.clear();
      tasks.clear();
      runningTasks.clear();
      runtimeProperties = ScheduleXml.defaultProperties();
      Scheduler.logEnabled = true;
      Scheduler.logFile = "";
      Scheduler.logLevel = Scheduler.LOG_LEVEL_INFO;
      // we set the password to "" as default password
      this.password = "";
      defaultPassword = "";
      saveXML();
    }
  }

  /**
   * this method returns the CustomAction with the name, ignoring case
   *
   * @param name the name of the custom action
   * @return the custom action or null if not found
   */
  public CustomActionDefinition getCustomAction( String name ) {
    if ( name == null || name.trim().length() == 0 ) {
      return null;
    }
    for ( int i = 0; i < getCustomActionCount(); i++ ) {
      CustomActionDefinition act = getCustomAction( i );
      if ( act.getName().equalsIgnoreCase( name ) ) {
        return act;
      }
    }
    return null;
  }

  /**
   * removes a custom action from the schedule
   *
   * @param name
   *          name of the custom action to remove
   * @throws ScheduleException
   *           if no custom action with this name does exist, it is used by a
   *           task, or the name is empty
   */
  public void removeCustomAction( String name ) throws ScheduleException {
    if ( name == null || name.trim().length() == 0 ) {
      throw new ScheduleException( ScheduleUtils.localize( "scheduler.no_custom_action_name" ), "" );
    }
    CustomActionDefinition custAct = getCustomAction( name );
    if ( custAct == null ) {
      throw new ScheduleException( ScheduleUtils.localizeWithArg( "scheduler.remove_custom_action_non_existing", name ), "" );
    }
    synchronized ( tasks ) {
      // check if the action is used by a task
      Iterator it = tasks.values().iterator();
      StringList list = new StringList();
      while ( it.hasNext() ) {
        ScheduleTask task = (ScheduleTask) it.next();
        for ( int i = 0; i < task.getActionCount(); i++ ) {
          if ( task.getAction( i ).getClass().getName().equals( custAct.getClassName() ) ) {
            list.addElement( task.getName() );
            break;
          }
        }
      }
      if ( list.size() > 0 ) {
        throw new ScheduleException( ScheduleUtils.localizeWithTwoArgs( "scheduler.remove_custom_action_in_use", name, list.toString() ), "" );
      }
    }
    this.customActions.remove( name );

    if ( ScheduleUtils.isDebugEnabled() ) {
      ScheduleUtils.logDebug( ScheduleUtils.localizeWithThreeArgs( "scheduler.remove_custom_action", custAct.getName(), custAct.getClassName(),
          custAct.getPath() ) );
    }
  }

  /**
   * removes the first custom action with this class name from the schedule
   *
   * @param className
   *          class name of the custom action to remove
   * @throws ScheduleException
   *           if the custom action is used by a task
   */
  void removeCustomActionByClass( String className ) throws ScheduleException {
    for ( int i = 0; i < getCustomActionCount(); i++ ) {
      CustomActionDefinition cad = getCustomAction( i );
      if ( className.equalsIgnoreCase( cad.getClassName() ) ) {
        removeCustomAction( cad.getName() );
        return;
      }
    }
  }

  /*
   * PropertiesChecker handling of the Scheduler
   */

  // overrides the propertieschecker runtime property if set
  private PropertiesChecker propertiesChecker = null;

  /**
   * returns the class name of the PropertiesChecker from the runtime properties
   */
  static String getPropertiesCheckerClass() {
    return getInstance().getScheduleRuntimeProperty( PROPERTY_PROPERTIES_CHECKER );
  }

  public static final String PROPERTY_EMAIL_AUTHENTICATION = "emailauth";

  /**
   * Use setPropertiesChecker(null) to use the scheduler intern mechanismus.
   *
   * @param propertiesChecker the PropertiesChecker to use
   */
  public void setPropertiesChecker( PropertiesChecker propertiesChecker ) {
    this.propertiesChecker = propertiesChecker;
    if ( propertiesChecker == null ) {
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.set_class", "null" ) );
      }
    } else {
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.set_class",
            propertiesChecker.getClass().getName() ) );
      }
    }
  }

  /**
   * Returns the set PropertiesChecker, or creates an instance of the class from
   * the runtime property and caches it.
   */
  public PropertiesChecker getPropertiesChecker() {
    if ( propertiesChecker != null ) {
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.use_class",
            propertiesChecker.getClass().getName() ) );
      }
      return propertiesChecker;
    }
    String propertiesURL = getPropertiesCheckerClass();
    if ( propertiesURL == null || propertiesURL.trim().length() == 0 ) {
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.use_class", "null" ) );
      }
      return null;
    }
    Class pc;
    try {
      pc = BaseUtils.loadClass( propertiesURL );
      if ( !PropertiesChecker.class.isAssignableFrom( pc ) ) {
        if ( ScheduleUtils.isErrorEnabled() ) {
          ScheduleUtils.logError( ScheduleUtils.localize( "scheduler.propertieschecker.no_propertieschecker" ) );
        }
        if ( ScheduleUtils.isDebugEnabled() ) {
          ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.use_class", "null" ) );
        }
        return null;
      }
      if ( ( pc.getModifiers() & Modifier.ABSTRACT ) == Modifier.ABSTRACT ) {
        if ( ScheduleUtils.isErrorEnabled() ) {
          ScheduleUtils.logError( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.abstract", propertiesURL ) );
        }
        if ( ScheduleUtils.isDebugEnabled() ) {
          ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.use_class", "null" ) );
        }
        return null;
      }
      propertiesChecker = (PropertiesChecker) pc.newInstance();
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.use_class",
            propertiesChecker.getClass().getName() ) );
      }
      return propertiesChecker;
    } catch ( Exception e ) {
      if ( ScheduleUtils.isErrorEnabled() ) {
        ScheduleUtils.logError( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.could_not_create_instance",
            propertiesURL ) );
      }
      if ( ScheduleUtils.isErrorEnabled() ) {
        ScheduleUtils.logError( e );
      }
      if ( ScheduleUtils.isDebugEnabled() ) {
        ScheduleUtils.logDebug( ScheduleUtils.localizeWithArg( "scheduler.propertieschecker.use_class", "null" ) );
      }
      return null;
    }
  }

  static int getEmailAuthMode() {
    String res = getInstance().getScheduleRuntimeProperty( PROPERTY_EMAIL_AUTHENTICATION );
    if ( res == null || res.trim().length() == 0 ) {
      if ( ScheduleUtils.isWarnEnabled() ) {
        ScheduleUtils.logWarn( ScheduleUtils.localizeWithArg( "scheduler.get_invalid_auth_mode", "null or empty" ) );
      }
      return 1;
    }
    try {
      int ret = Integer.valueOf( res );
      switch ( ret ) {
      case 0:
        return ret;
      case 1:
        return ret;
      case 2:
        return ret;
      case 3:
        return ret;
      }
      if ( ScheduleUtils.isWarnEnabled() ) {
        ScheduleUtils.logWarn( ScheduleUtils.localizeWithArg( "scheduler.get_invalid_auth_mode", res ) );
      }
    } catch ( NumberFormatException nfe ) {
      if ( ScheduleUtils.isWarnEnabled() ) {
        ScheduleUtils.logWarn( ScheduleUtils.localizeWithArg( "scheduler.get_invalid_auth_mode", res ) );
      }
    }
    return 1;
  }

}

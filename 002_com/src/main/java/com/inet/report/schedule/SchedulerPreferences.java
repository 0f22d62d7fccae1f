package com.inet.report.schedule;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.schedule.ScheduleExecution.WeekDay;
import com.inet.report.schedule.ScheduleExecution.WeekIndex;
import com.inet.report.schedule.ScheduleTask.LastGeneratedReportInstance;

import java.io.StringReader;
import java.security.AccessControlException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

/**
 * Save/Load schedule related preferences.
 */
public class SchedulerPreferences {

    private static String prefBasePath;

    static {
        String pack = PreferencesUtils.getRelativePrefPath( ConfigurationManager.class );
        // When the relative path is the root, a fixed base path is used.
        if( pack.equals( "/" ) ) {
            prefBasePath = "/com/inet/report/config/cc";
        } else {
            prefBasePath = pack + "/cc";
        }

    }

    private static Preferences getSchedulePreferences() {
        return getScopedPreferences( "schedule" );
    }

    /**
     * get one scope access.
     *
     * @param scopeKey the subkey (sub-branch) to the configtype in the configtree
     * @return the {@code Preferences} for the given key depend on the current selected scope from configmanager
     */
    private static Preferences getScopedPreferences( String scopeKey ) {
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        // The path depends on the name of the current configuration, so switching configurations
        // switches the task storage.
        String configPath = prefBasePath + "/" + conf.getName() + "/" + scopeKey;
        Preferences prefs = null;
        int scope = conf.getScope();
        // Scope 1 uses the system tree and scope 2 the user tree. Any other scope returns null,
        // and every caller then treats that as "nothing to read or write".
        if( scope == 1 ) {
            if( PreferencesUtils.isSystemReadable( configPath ) ) {
                try {
                    Preferences rootSystemPref = PreferencesUtils.systemRoot();
                    // The system node is only created when the scope is writeable, so a read-only
                    // system scope returns null instead of an empty node.
                    if( rootSystemPref.nodeExists( configPath ) ) {
                        // get the node only if it already exists
                        return rootSystemPref.node( configPath );
                    }
                    // create the node if it not exists and we have permissions to write
                    if( PreferencesUtils.isSystemWriteable( configPath ) ) {
                        prefs = rootSystemPref.node( configPath );
                    }
                } catch( BackingStoreException e ) {
                    // When the backing store fails, prefs stays null.
                    BaseUtils.printStackTrace( e );
                }
            }
        } else if( scope == 2 ) {
            if( PreferencesUtils.isUserReadable( configPath ) ) {
                prefs = PreferencesUtils.userRoot().node( configPath );
            }
        }
        return prefs;
    }

    private static void putString( Preferences prefs, String key, String value ) {
        try {
            if( prefs != null ) {
                if( value == null ) {
                    // A null value removes the key, so a later read gets the caller's default. The
                    // remove is skipped when the key is already absent.
                    if( prefs.get( key, null ) != null ) {
                        prefs.remove( key );
                    }
                } else {
                    prefs.put( key, value );
                }
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        }
    }

    private static void putDate( Preferences prefs, String key, Date value ) {
        try {
            if( prefs != null ) {
                if( value != null ) {
                    // A new formatter is created per call because SimpleDateFormat is not
                    // thread-safe. The pattern must match the one in getDate, and it uses the
                    // default time zone.
                    SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                    prefs.put( key, df.format( value ) );
                } else {
                    if( prefs.get( key, null ) != null ) {
                        prefs.remove( key );
                    }
                }
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        }
    }

    private static Date getDate( Preferences prefs, String key, Date defValue ) {
        try {
            if( prefs != null ) {
                // An empty or missing value falls through to the default, as does one that fails
                // to parse.
                String val = prefs.get( key, "" );
                if( val != null && !val.isEmpty() ) {
                    SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                    return df.parse( val );
                }
            }
        } catch( ParseException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
            return defValue;
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't load them from the system preferences
            return defValue;
        }
        return defValue;
    }

    private static void putBoolean( Preferences prefs, String key, boolean value ) {
        try {
            if( prefs != null ) {
                prefs.putBoolean( key, value );
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        }
    }

    private static void putInt( Preferences prefs, String key, int value ) {
        try {
            if( prefs != null ) {
                prefs.putInt( key, value );
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        }
    }

    private static void putStringArray( Preferences prefs, String key, String[] value ) {
        try {
            if( prefs != null && value != null ) {
                Preferences subNode = prefs.node( key );
                // The subnode is cleared first, so that indexes from a longer earlier array do not
                // remain. Null elements are skipped, which leaves gaps in the index keys.
                subNode.clear();

                for( int i = 0; i < value.length; i++ ) {
                    if( value[i] != null ) {
                        subNode.put( String.valueOf( i ), value[i] );
                    }
                }
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        } catch( BackingStoreException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        }
    }

    private static String[] getStringArray( Preferences prefs, String key, String[] defValue ) {
        try {
            if( prefs != null && key != null && prefs.nodeExists( key ) ) {
                Preferences subNode = prefs.node( key );
                String[] arrayKeys = subNode.keys();
                String[] value = new String[arrayKeys.length];
                for( int i = 0; i < arrayKeys.length; i++ ) {
                    // The result length equals the number of stored keys, so skipped nulls shrink
                    // the array.
                    value[i] = subNode.get( arrayKeys[i], null );
                }
                return value;
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't load them from the system preferences
        } catch( BackingStoreException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't load them from the system preferences
        }
        return defValue;
    }

    private static void putIntArray( Preferences prefs, String key, int[] value ) {
        try {
            if( prefs != null && value != null ) {
                StringBuilder str = new StringBuilder();
                for( int val : value ) {
                    str.append( val ).append( "," ); //$NON-NLS-1$
                }
                prefs.put( key, str.toString() );
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        }
    }

    private static int[] getIntArray( Preferences prefs, String key, int[] defValue ) {
        try {
            if( prefs != null ) {
                String val = prefs.get( key, null );
                if( val != null ) {

                    // String.split drops trailing empty strings, so the trailing comma from
                    // putIntArray adds no element: "1,5,9," gives three values. An empty stored
                    // string gives one element, which stays 0.
                    String[] vals = val.split( "," ); //$NON-NLS-1$
                    int[] value = new int[vals.length];

                    for( int i = 0; i < vals.length; i++ ) {
                        if( vals[i].length() > 0 ) {
                            // A non-numeric part throws NumberFormatException, which is not caught
                            // here and reaches the caller.
                            value[i] = Integer.valueOf( vals[i] ).intValue();
                        }
                    }
                    return value;
                }
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't load them from the system preferences
        }
        return defValue;
    }

    private static void putProperties( Preferences prefs, String key, Properties value ) {
        try {
            if( prefs != null ) {
                // save them as subnode
                Preferences subNode = prefs.node( key );
                // The old keys are cleared first, so properties that were removed do not come back
                // when loaded. A null value throws NullPointerException, which is not caught.
                subNode.clear();
                Set<String> propertyNames = value.stringPropertyNames();
                for( String name : propertyNames ) {
                    subNode.put( name, value.getProperty( name ) );
                }
            }
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        } catch( BackingStoreException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't save them in the system preferences
            return;
        }
    }

    private static Properties getProperties( Preferences prefs, String key, Properties defValue ) {
        try {
            if( prefs == null ) {
                return defValue;
            }
            // get the subnode first
            Preferences subNode = prefs.node( key );
            Properties value = new Properties();

            String[] keys = subNode.keys();
            for( String name : keys ) {
                value.put( name, subNode.get( name, "" ) );
            }
            return value;
        } catch( AccessControlException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            // we have no access to the preferences - so we can't load them from the system preferences
        } catch( BackingStoreException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
            return defValue;
        }
        return defValue;
    }

    private static void deleteNode( Preferences prefs ) {
        try {
            if( prefs != null ) {
                prefs.removeNode();
            }
        } catch( BackingStoreException ex ) {
            // we have no access to the preferences - so we can't delete the node
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cannot access preferences" ); //$NON-NLS-1$
            }
            return;
        }
    }

    /**
     * Returns a list with the full class names of the actions, which are enabled. Custom actions are saved by their
     * name.
     *
     * @return list of classnames
     */
    public static List<String> getEnabledActions() {
        List<String> supported = new ArrayList<String>();
        String actions =
                ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SCHEDULER_ENABLED_ACTIONS.getKey() );
        // A missing setting returns the shared default list itself. Callers must not modify it.
        if( actions == null ) {
            //we need this so that the first thing the user can do is making at least one action enabled in the options
            return defaultEnabledActions;
        }
        // The trailing comma written by setEnabledActions is dropped by split, so no empty entry
        // appears.
        String[] sActions = actions.split( "," ); //$NON-NLS-1$
        for( String action : sActions ) {
            supported.add( action );
        }
        return supported;
    }

    /**
     * Sets the classnames(custom actions: names) as the list of enabled actions.
     *
     * @param actionList the list of enabled actions, where the custom actions are defined by their names
     */
    public static void setEnabledActions( List<String> actionList ) {
        //don't discard if the user knows what he is doing.
        if( isConfigEmpty() && actionList.size() == defaultEnabledActions.size()
                && actionList.containsAll( defaultEnabledActions ) ) {
            return;
        }
        StringBuilder str = new StringBuilder();
        for( String act : actionList ) {
            str.append( act ).append( "," ); //$NON-NLS-1$
        }
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SCHEDULER_ENABLED_ACTIONS.getKey(), str.toString() );
    }

    /**
     * Set if scheduling is enabled
     *
     * @param activated the state of activation of the scheduling service
     */
    public static void setActivated( boolean activated ) {
        // nothing to store if the config is still empty and the service is deactivated
        if( isConfigEmpty() && !activated ) {
            return;
        }
        ConfigurationManager.getInstance().getCurrent().put(
                ConfigKey.SCHEDULER_ACTIVATED.getKey(),
                Boolean.valueOf( activated ).toString() );
    }

    /**
     * Check readonly state of preferences
     *
     * @return true if the preferences are readonly INDEPENDENT of isConfigAccessable()
     */
    public static boolean isReadOnly() {
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        // The scope counts as read-only unless it is both readable and writeable.
        return !ConfigurationManager.isReadable( conf.getScope() ) || !ConfigurationManager.isWriteable( conf.getScope() );
    }

    /**
     * Returns the activation state of the scheduling service.
     *
     * @return the activation state of the scheduling service.
     */
    public static boolean isActivated() {
        String active =
                ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SCHEDULER_ACTIVATED.getKey(), Boolean.valueOf( false ).toString() );
        return Boolean.valueOf( active ).booleanValue();
    }

    /**
     * Sets the List of custom action definitions
     *
     * @param customDefinitions The List of custom action definitions
     */
    public static void setCustomActionDefinitions( ArrayList<String[]> customDefinitions ) {
        //don't discard if the user knows what he is doing.
        if( isConfigEmpty() && customDefinitions.equals( emptyCustomActionDefinitions ) ) {
            return;
        }

        StringBuilder str = new StringBuilder();
        final CustomActionDefStorage storage = new CustomActionDefStorage();
        ArrayList<String> valueList = new ArrayList<String>();
        for( String[] def : customDefinitions ) {
            StringBuilder value = new StringBuilder();
            for( String s : def ) {
                // Each definition is flattened into one string with the separator after every
                // part, including the last. getCustomActionDefinitions splits on the same literal,
                // so both places must stay identical.
                value = value.append( s ).append( "SWE--OO980PLKKKNBN" );
            }
            valueList.add( value.toString() );
        }
        storage.setDefs( valueList );
        final Json json = new Json();
        json.toJson( storage, str );

        ConfigurationManager.getInstance().getCurrent().put(
                ConfigKey.SCHEDULER_CUSTOM_ACTION_DEFINITIONS.getKey(),
                str.toString() );
    }

    public static class CustomActionDefStorage {
        private ArrayList<String> defs;

        /**
         * The private constructor limits creation to this class and to the Json library.
         */
        private CustomActionDefStorage() {
        }

        public void setDefs( ArrayList<String> defs ) {
            this.defs = defs;
        }

        public ArrayList<String> getDefs() {
            return defs;
        }
    }

    /**
     * Returns the List of custom action definitions
     *
     * @return the List of custom action definitions
     */
    public static List<String[]> getCustomActionDefinitions() {
        String def =
                ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SCHEDULER_CUSTOM_ACTION_DEFINITIONS.getKey() );
        if( def == null ) {
            //save us from unecessary allocations if we don't have to
            return emptyCustomActionDefinitions;
        }

        List<String[]> defList = new ArrayList<String[]>();
        ArrayList<String> flatDefs;
        StringReader reader = new StringReader( def );
        try {
            Json json = new Json();
            CustomActionDefStorage storage = json.fromJson( reader, CustomActionDefStorage.class );
            flatDefs = storage.getDefs();
        } catch( final JsonException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Unable to read the CustomActionDefinition-Setting." );
                BaseUtils.error( e );
            }
            return emptyCustomActionDefinitions;
        }

        for( String flatDef : flatDefs ) {
            // The limit -1 keeps trailing empty strings. Every part was written with a trailing
            // separator, so the last element of each array is always an empty string; for example
            // ["a","b"] comes back as ["a","b",""].
            defList.add( flatDef.split( Pattern.quote( "SWE--OO980PLKKKNBN" ), -1 ) );
        }

        return defList;
    }

    private static final List<String>           defaultEnabledActions          = new ArrayList<String>( 5 );
    private static final List<String[]>         emptyCustomActionDefinitions   = new ArrayList<String[]>();
    private static final Properties             defaultRuntimeProperties       = new Properties();

    static {
        defaultEnabledActions.add( EmailAction.class.getName() );
        defaultEnabledActions.add( FtpAction.class.getName() );
        defaultEnabledActions.add( FileAction.class.getName() );
        defaultEnabledActions.add( PrintAction.class.getName() );
        // These defaults are returned by getRuntimeProperties when nothing is stored, and
        // setRuntimeProperties compares against them to avoid storing them.
        defaultRuntimeProperties.setProperty( "maxworker", String.valueOf( 5 ) );
        defaultRuntimeProperties.setProperty( "password", "" );
        defaultRuntimeProperties.setProperty( "pop3host", "" );
        defaultRuntimeProperties.setProperty( "pop3port", "110" );
        defaultRuntimeProperties.setProperty( "sender", "" );
        defaultRuntimeProperties.setProperty( "smtphost", "" );
        defaultRuntimeProperties.setProperty( "smtpport", "25" );
        defaultRuntimeProperties.setProperty( "user", "" );
        defaultRuntimeProperties.setProperty( "propertieschecker", "" );
        defaultRuntimeProperties.setProperty( "emailauth", String.valueOf( 0 ) );
    }

    /**
     * Checks if the configuration is in its defaultive state
     *
     * @return true if the config is empty
     */
    public static boolean isConfigEmpty() {
        //can save performance, since we don't do allocations withot real need to.
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        // The config counts as empty only while none of the four scheduler keys is set. reset
        // clears exactly these keys.
        if( conf.get( ConfigKey.SCHEDULER_ENABLED_ACTIONS.getKey() ) != null ) {
            return false;
        }
        if( conf.get( ConfigKey.SCHEDULER_RUNTIME_OPTIONS.getKey() ) != null ) {
            return false;
        }
        if( conf.get( ConfigKey.SCHEDULER_ACTIVATED.getKey() ) != null ) {
            return false;
        }
        if( conf.get( ConfigKey.SCHEDULER_CUSTOM_ACTION_DEFINITIONS.getKey() ) != null ) {
            return false;
        }
        return true;
    }

    /**
     * Check if the current selected scope is writeable
     *
     * @return true if the current scope is writeable
     */
    public static boolean isConfigAccessable() {
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        return ConfigurationManager.isWriteable( conf.getScope() );
    }

    /**
     * Save the complete settings
     *
     * @param tasks - all tasks (from scheduler)
     */
    public static void saveTasks( Collection<ScheduleTask> tasks ) {
        Preferences prefs = getSchedulePreferences();
        if( prefs == null ) {
            return;
        }
        saveTaskList( tasks, prefs );
    }

    private static void saveTaskList( Collection<ScheduleTask> tasks, Preferences prefs ) {
        if( prefs == null ) {
            return;
        }
        // Nothing is written when the current scope is not writeable.
        if( !isConfigAccessable() ) {
            return;
        }
        // first delete all old tasks (if they exists)
        deleteNode( prefs.node( "tasks" ) );
        // start to save the (new) tasks
        Preferences tasksNode = prefs.node( "tasks" );
        for( ScheduleTask task : tasks ) {
            // The task name becomes the node name, so tasks with equal names write into the same
            // node.
            Preferences taskNode = tasksNode.node( task.getName() );
            putString( taskNode, "description", task.getDescription() ); //$NON-NLS-1$
            putBoolean( taskNode, "enabled", task.isEnabled() ); //$NON-NLS-1$
            putBoolean( taskNode, "deleteIfExpired", task.isDeleteIfExpired() ); //$NON-NLS-1$
            putStringArray( taskNode, "executionErrors", task.getExecutionErrors() ); //$NON-NLS-1$
            // save additional parameters from task - last execution date and last rendered files
            putDate( taskNode, "lastExecutionDate", task.getLastRun() ); //$NON-NLS-1$
            try {
                // The old subtree is removed first so that files from an earlier run do not
                // survive alongside the new ones.
                taskNode.node( "lastRenderedFiles" ).removeNode(); //$NON-NLS-1$
            } catch( BackingStoreException ex ) {
                // ignore
            }
            // save the last rendered filenames
            Preferences rendered = taskNode.node( "lastRenderedFiles" ); //$NON-NLS-1$
            for( Entry<String, List<LastGeneratedReportInstance>> instanceEntry : task.getLastReportInstances().entrySet() ) {
                Preferences sub = rendered.node( instanceEntry.getKey() );
                for( LastGeneratedReportInstance instance : instanceEntry.getValue() ) {
                    // Child node names come from hash codes. Two instances with equal hash codes
                    // share one node, and their files are merged when loaded.
                    Preferences sub2 = sub.node( Integer.toHexString( instance.hashCode() ) );
                    for( String file : instance.getFiles() ) {
                        // the "file" prefix is required, loading reads only keys with this prefix
                        sub2.put( "file" + Integer.toHexString( file.hashCode() ), file );
                    }
                    if( instance.getNameSuffix() != null ) {
                        sub2.put( "reportSuffix", instance.getNameSuffix() );
                    }
                }
            }

            // The cast assumes every execution time is a ScheduleExecution. Interval types other
            // than 1, 2, 3 and 5 store only the general fields below.
            ScheduleExecution exec = (ScheduleExecution) task.getExecutionTime();
            if( exec.getIntervalType() == 1 ) {
                // put interval specific preferences
                putInt( taskNode, "stepsize", ( (DailyExecution) exec ).getDayStepSize() ); //$NON-NLS-1$
            } else if( exec.getIntervalType() == 3 ) {
                putIntArray( taskNode, "specificDays", ( (MonthlyExecution) exec ).getSpecificDays() ); //$NON-NLS-1$
                putIntArray( taskNode, "specificMonths", ( (MonthlyExecution) exec ).getSpecificMonths() ); //$NON-NLS-1$
                putInt( taskNode, "stepsize", ( (MonthlyExecution) exec ).getMonthStepSize() ); //$NON-NLS-1$
                WeekIndex index = ( (MonthlyExecution) exec ).getWeekIndex();
                // The ordinal is stored, so the enum order is part of the persisted format. -1
                // stands for null.
                putInt( taskNode, "weekIndex", index != null ? index.ordinal() : -1 ); //$NON-NLS-1$
                WeekDay day = ( (MonthlyExecution) exec ).getWeekDay();
                putInt( taskNode, "weekDay", day != null ? day.ordinal() : -1 ); //$NON-NLS-1$
            } else if( exec.getIntervalType() == 2 ) {
                putInt( taskNode, "stepsize", ( (WeeklyExecution) exec ).getWeekStepSize() ); //$NON-NLS-1$
                putIntArray( taskNode, "specificDays", ( (WeeklyExecution) exec ).getSpecificDays() ); //$NON-NLS-1$
            } else if( exec.getIntervalType() == 5 ) {
                putInt( taskNode, "stepsize", ( (YearlyExecution) exec ).getYearStepSize() ); //$NON-NLS-1$
                putIntArray( taskNode, "specificMonths", ( (YearlyExecution) exec ).getSpecificMonths() ); //$NON-NLS-1$
                WeekIndex index = ( (YearlyExecution) exec ).getWeekIndex();
                putInt( taskNode, "weekIndex", index != null ? index.ordinal() : -1 ); //$NON-NLS-1$
                WeekDay day = ( (YearlyExecution) exec ).getWeekDay();
                putInt( taskNode, "weekDay", day != null ? day.ordinal() : -1 ); //$NON-NLS-1$
            }
            // put general executiontime preferences
            putDate( taskNode, "startdate", exec.getStartDate() ); //$NON-NLS-1$
            putDate( taskNode, "enddate", exec.getEndDate() ); //$NON-NLS-1$
            putInt( taskNode, "intervaltype", exec.getIntervalType() ); //$NON-NLS-1$
            putInt( taskNode, "minute", exec.getMinute() ); //$NON-NLS-1$
            putInt( taskNode, "hour", exec.getHour() ); //$NON-NLS-1$
            putIntArray( taskNode, "hourRange", exec.getHourRange() ); //$NON-NLS-1$
            // save additional parameters from execution - loop count
            putInt( taskNode, "loopCount", exec.getLoopCount() ); //$NON-NLS-1$

            // now get & save all reports
            for( int i = 0; i < task.getReportCount(); i++ ) {
                ScheduleReport report = task.getReport( i );
                Preferences reportNode = taskNode.node( "reports" ).node( report.getScheduleName() ); //$NON-NLS-1$
                putString( reportNode, "exportFormat", report.getDynamicPropertiesClass() );
                putProperties( reportNode, "properties", report.getProperties() ); //$NON-NLS-1$
            }

            // now get & save all actions
            for( int i = 0; i < task.getActionCount(); i++ ) {
                ScheduleAction action = task.getAction( i );
                // An ErrorAction stands in for an action whose class could not be loaded. Its
                // original class name and properties are written back, so the definition is kept
                // for a later load where the class is available.
                if( action instanceof ErrorAction ) {
                    // this is not the real action - use information from ErrorAction
                    Preferences actionNode = taskNode.node( "actions" ).node( //$NON-NLS-1$
                            ( (ErrorAction) action ).getOriginalActionClassName() );
                    putString( actionNode, "className", //$NON-NLS-1$
                            ( (ErrorAction) action ).getOriginalActionClassName() );
                    // now get & save all action properties
                    putProperties(
                            actionNode,
                            "properties", //$NON-NLS-1$
                            ( (ErrorAction) action ).getActionProperties() );
                } else {
                    // this is the real action
                    Preferences actionNode = taskNode.node( "actions" ).node( action.getClass().getName() ); //$NON-NLS-1$
                    putString( actionNode, "className", action.getClass().getName() ); //$NON-NLS-1$
                    // now get & save all action properties
                    Properties props;
                    // If the properties of one action cannot be read, that action gets a node and
                    // className but no properties, and saving continues with the next action.
                    try {
                        props = ScheduleUtils.getProperties( action );
                        putProperties( actionNode, "properties", props ); //$NON-NLS-1$
                    } catch( ScheduleException e ) {
                        if( BaseUtils.isError() ) {
                            // just show an error message - try next action
                            BaseUtils.error( e );
                        }
                    }
                }
            }
        }
    }

    /**
     * Save parameterss from a task after the execution - last execution date, last rendered files and loop count from
     * execution time. This can be used to update the settings in preferences without the need of saving all tasks.
     *
     * @param task task to save the parameters (WARNING - maybe there are many synchronization probleme in this method -
     *            some parameter (e.g. rendered file name) may be changed from other threads while saving in the
     *            preferences!!)
     */
    public static void saveTaskAfterExecution( ScheduleTask task ) {
        Preferences prefs = getSchedulePreferences();
        if( prefs == null ) {
            return;
        }

        // the parameters which are changed after the execution of the task:
        // a) execution errors
        // b) last execution date
        // c) last rendered file names
        // d) loop count from execution time

        // first - find the correct place to save the parameters
        Preferences tasksNode = prefs.node( "tasks" );
        // The task is looked up by id in the live scheduler. When it is missing, only this
        // task's entry is removed.
        if( Scheduler.getInstance().getTask( task.getId() ) == null ) {
            try {
                // the task was removed - delete the stored task node
                tasksNode.node( task.getName() ).removeNode();
            } catch( BackingStoreException ex ) {
                // ignore
            }
        } else {
            // This writes into the node keyed by the task name, the same layout saveTaskList uses,
            // so it only updates an entry that was saved before.
            Preferences taskNode = tasksNode.node( task.getName() );
            putStringArray( taskNode, "executionErrors", task.getExecutionErrors() ); //$NON-NLS-1$

            // delete old rendered filenames
            try {
                taskNode.node( "lastRenderedFiles" ).removeNode(); //$NON-NLS-1$
            } catch( BackingStoreException ex ) {
                // ignore
            }
            Preferences rendered = taskNode.node( "lastRenderedFiles" ); //$NON-NLS-1$
            for( Entry<String, List<LastGeneratedReportInstance>> instanceEntry : task.getLastReportInstances().entrySet() ) {
                Preferences sub = rendered.node( instanceEntry.getKey() );
                for( LastGeneratedReportInstance instance : instanceEntry.getValue() ) {
                    Preferences sub2 = sub.node( Integer.toHexString( instance.hashCode() ) );
                    for( String file : instance.getFiles() ) {
                        sub2.put( "file" + Integer.toHexString( file.hashCode() ), file );
                    }
                    if( instance.getNameSuffix() != null ) {
                        sub2.put( "reportSuffix", instance.getNameSuffix() );
                    }
                }
            }

            // save additional parameters from task - last execution date
            putDate( taskNode, "lastExecutionDate", task.getLastRun() ); //$NON-NLS-1$
            // save additional parameters from execution - loop count
            putInt( taskNode, "loopCount", task.getExecutionTime().getLoopCount() ); //$NON-NLS-1$

        }
        // Flushes only the tasks node, so the changes persist without a full save.
        flushPreferences();
    }

    /**
     * Load a complete schedulerToolbox configuration from the preferences root into the scheduler.
     *
     * @param target where the settings should be loaded to
     */
    public static void loadTasks( Scheduler target ) {
        try {
            // get the tasks from the preferences root
            Preferences prefs = getSchedulePreferences();
            if( prefs == null ) {
                return;
            }
            loadTaskList( prefs.node( "tasks" ), target );
            return;
        } catch( BackingStoreException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        } catch( SecurityException ex ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( ex );
            }
        } catch( ScheduleException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( e );
            }
        }
    }

    private static void loadTaskList( Preferences tasksNode, Scheduler target ) throws ScheduleException,
            BackingStoreException {
        // load all tasks from the given preferences node
        // call the addTask- and load... methods from scheduler
        ScheduleTask task = null;
        for( String nodeName : tasksNode.childrenNames() ) {
            Preferences subNode = tasksNode.node( nodeName );
            try {
                String name = nodeName;
                //make sure we actually import the tasks, even if there are duplicate names, by changing the name
                int i = 1;
                // Duplicate names are made unique by adding " (import n)", counting up from 1
                // until the name is free.
                while( target.getTask( name ) != null ) {
                    name = nodeName + " (import " + i++ + ")";
                }
                task = target.addTask( name );
            } catch( final ScheduleException e ) {
                // A failure to add a task aborts the whole load, because it is wrapped unchecked
                // and is not caught by loadTasks.
                throw new IllegalStateException( e );
            }
            task.setDescription( subNode.get( "description", null ) ); //$NON-NLS-1$
            task.setEnabled( subNode.getBoolean( "enabled", false ) ); //$NON-NLS-1$
            task.setDeleteIfExpired( subNode.getBoolean( "deleteIfExpired", false ) ); //$NON-NLS-1$
            // Missing or unreadable errors load as an empty array, never null. Keys come back in
            // the order Preferences.keys() returns them, which is not guaranteed to match the
            // saved index order.
            task.setExecutionErrors( getStringArray( subNode, "executionErrors", new String[0] ) ); //$NON-NLS-1$
            // load additional parameters from task - last execution date and last rendered files
            Preferences sub = subNode.node( "lastRenderedFiles" ); //$NON-NLS-1$
            Map<String, List<LastGeneratedReportInstance>> instances = task.getLastReportInstances();
            for( String name : sub.childrenNames() ) {
                Preferences sub2 = sub.node( name );
                // A copy-on-write list is used so that other threads can iterate over the
                // instances while they are being updated.
                List<LastGeneratedReportInstance> instanceList = new CopyOnWriteArrayList<>();
                for( String id : sub2.childrenNames() ) {
                    Preferences instanceNode = sub2.node( id );
                    ArrayList<String> fileList = new ArrayList<>();
                    for( String key : instanceNode.keys() ) {
                        if( key.startsWith( "file" ) ) {
                            String file = instanceNode.get( key, null );
                            if( file != null ) {
                                fileList.add( file );
                            }
                        }
                    }
                    LastGeneratedReportInstance instance = new LastGeneratedReportInstance();
                    instance.setFiles( fileList );
                    instance.setNameSuffix( instanceNode.get( "reportSuffix", null ) );
                    instanceList.add( instance );
                }
                instances.put( name, instanceList );
            }
            task.setLastRun( getDate( subNode, "lastExecutionDate", (Date) null ) ); //$NON-NLS-1$
            task.setExecutionTime( readExecution( subNode ) );

            // load reports from preferences
            Preferences reports = subNode.node( "reports" ); //$NON-NLS-1$
            for( String name : reports.childrenNames() ) {
                Preferences report = reports.node( name );
                task.addReport( name, getProperties( report, "properties", new Properties() ) ) //$NON-NLS-1$
                        .setDynamicPropertiesClass( report.get( "exportFormat", null ) );
            }

            Preferences actions = subNode.node( "actions" ); //$NON-NLS-1$
            for( String name : actions.childrenNames() ) {
                Preferences action = actions.node( name );
                String className = action.get( "className", "" ); //$NON-NLS-1$ //$NON-NLS-2$
                Properties props = getProperties( action, "properties", new Properties() ); //$NON-NLS-1$
                try {
                    // Any failure to resolve the class, not just ScheduleException, turns this
                    // entry into an ErrorAction, so one bad entry does not stop the load.
                    ScheduleAction clazz = ScheduleUtils.classForName( className );
                    try {
                        // set props to action
                        ScheduleUtils.setActionProperties( clazz, props );
                        // add action with properties to task
                        task.addAction( clazz );
                    } catch( ScheduleException e ) {
                        // When setting the properties fails, the action is dropped without a
                        // placeholder, unlike the class-not-found case.
                        if( BaseUtils.gk() ) {
                            BaseUtils.warning( e );
                        }
                        // problem while setting action properties
                    }
                } catch( Exception e ) {
                    // invalid action class - try next action (don't stop here)
                    // this error can happen if the classpath is different to the classpath while saving the action
                    ErrorAction errorAction = new ErrorAction( task );
                    // save the properties
                    errorAction.setActionProperties( props );
                    // save the classname of the real (missing) action
                    errorAction.setOriginalActionClassName( className );
                    try {
                        task.addAction( errorAction );
                    } catch( ScheduleException e1 ) {
                        if( BaseUtils.isError() ) {
                            BaseUtils.error( e1 );
                        }
                    }
                }
            }

        }
    }

    private static ScheduleExecution readExecution( Preferences subNode )
            throws ScheduleException {
        ScheduleExecution exec = null;
        // -1 and any unknown interval type, including 4, fall back to OneDayExecution.
        switch( subNode.getInt( "intervaltype", -1 ) ) { //$NON-NLS-1$
        case 1:
            DailyExecution daily = new DailyExecution();
            // set interval specific settings
            daily.setDayStepSize( subNode.getInt( "stepsize", -1 ) ); //$NON-NLS-1$
            exec = daily;
            break;
        case 2:
            WeeklyExecution weekly = new WeeklyExecution();
            // set interval specific settings
            weekly.setSpecificDays( getIntArray( subNode, "specificDays", new int[0] ) ); //$NON-NLS-1$
            weekly.setWeekStepSize( subNode.getInt( "stepsize", -1 ) ); //$NON-NLS-1$
            exec = weekly;
            break;
        case 3:
            MonthlyExecution monthly = new MonthlyExecution();

            int[] specificDays = getIntArray( subNode, "specificDays", new int[0] ); //$NON-NLS-1$
            // A first element of 0 is taken as "no specific days", and the execution keeps its own
            // default. The same rule is applied to months below.
            if( specificDays != null && specificDays.length > 0 && specificDays[0] != 0 ) {
                monthly.setSpecificDays( specificDays );
            }

            int step = subNode.getInt("stepsize", 1);
            // Only step sizes 1 to 11 are accepted. Any other stored value, including a missing
            // one, leaves the MonthlyExecution default in place.
            if(step >= 1 && step < 12) {
                monthly.setMonthStepSize( step );
            }

            int dx = subNode.getInt( "weekIndex", -1 );
            int dy = subNode.getInt( "weekDay", -1 );
            // -1 means "not set", matching what saveTaskList writes for a null enum. Any other
            // value is used as an ordinal directly, so reordering WeekIndex or WeekDay changes the
            // meaning of saved tasks, and an out-of-range value throws.
            monthly.setWeekDay( dx != -1 ? WeekIndex.values()[dx] : null, dy != -1 ? WeekDay.values()[dy] : null );

            int[] months = getIntArray( subNode, "specificMonths", new int[0] ); //$NON-NLS-1$
            if( months != null && months.length > 0 && months[0] != 0 ) {
                monthly.setSpecificMonths( months );
            }
            exec = monthly;
            break;
        case 5:
            YearlyExecution yearly = new YearlyExecution();

            months = getIntArray( subNode, "specificMonths", new int[0] );
            if( months != null && months.length > 0 && months[0] != 0 ) {
                yearly.setSpecificMonths( months );
            }
            // The yearly step size is not range-checked, unlike the monthly one.
            yearly.setYearStepSize( subNode.getInt("stepsize", 1) );
            dx = subNode.getInt( "weekIndex", -1 );
            dy = subNode.getInt( "weekDay", -1 );
            yearly.setWeekDay( dx != -1 ? WeekIndex.values()[dx] : null, dy != -1 ? WeekDay.values()[dy] : null );
            exec = yearly;
            break;
        default:
            exec = new OneDayExecution();
        }
        // set general execution settings
        exec.setStartDate( getDate( subNode, "startdate", (Date) null ) ); //$NON-NLS-1$
        exec.setEndDate( getDate( subNode, "enddate", (Date) null ) ); //$NON-NLS-1$

        // -1 is the default when no loop count was stored.
        exec.setLoopCount( subNode.getInt( "loopCount", -1 ) ); //$NON-NLS-1$

        int[] hourRange = getIntArray( subNode, "hourRange", null ); //$NON-NLS-1$
        if( hourRange != null ) {
            // hourRange must hold at least three values, or this throws
            // ArrayIndexOutOfBoundsException. Because putIntArray writes a trailing comma, a saved
            // array of three values round-trips to exactly three elements.
            exec.setHourRange( hourRange[0], hourRange[1], hourRange[2], subNode.getInt( "minute", 0 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            exec.setStartTime( subNode.getInt( "hour", 0 ), subNode.getInt( "minute", 0 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return exec;
    }

    /**
     * Sets the properties for all runtime options.
     *
     * @param runtimeProperties the runtime options which should be stored
     */
    public static void setRuntimeProperties( Properties runtimeProperties ) {
        // nothing to store if the config is still empty and the properties are the defaults
        if( isConfigEmpty() && runtimeProperties.equals( defaultRuntimeProperties ) ) {
            return;
        }
        runtimeProperties = (Properties) runtimeProperties.clone();
        Enumeration<?> props = runtimeProperties.propertyNames();
        while( props.hasMoreElements() ) {
            String element = (String) props.nextElement();
            // Any key whose name contains "password", ignoring case, is stored encrypted. This
            // changes only a copy, so the caller's Properties object keeps the plain value.
            if( element.toLowerCase().contains( "password" ) ) { //$NON-NLS-1$
                String pwd = runtimeProperties.getProperty( element );
                runtimeProperties.setProperty( element, BaseUtils.encrypt( pwd ) );
            }
        }
        final StringBuilder str = new StringBuilder();
        final Json json = new Json();
        json.toJson( runtimeProperties, str );
        ConfigurationManager.getInstance().getCurrent().put(
                ConfigKey.SCHEDULER_RUNTIME_OPTIONS.getKey(),
                str.toString() );
    }

    /**
     * Gets the properties for all runtime options.
     *
     * @return the Prperties for all runtime options
     */
    public static Properties getRuntimeProperties() {
        String properties =
                ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SCHEDULER_RUNTIME_OPTIONS.getKey(), null );
        if( properties == null ) {
            // The shared default object is returned, so callers must not change it.
            return defaultRuntimeProperties;
        }
        final StringReader reader = new StringReader( properties );
        final Json json = new Json();
        final Properties props = json.fromJson( reader, Properties.class );
        Enumeration<?> elements = props.propertyNames();
        while( elements.hasMoreElements() ) {
            String element = (String) elements.nextElement();
            // This decrypts the keys that setRuntimeProperties encrypted, using the same name
            // rule.
            if( element.toLowerCase().contains( "password" ) ) { //$NON-NLS-1$
                String pwd = props.getProperty( element );
                props.setProperty( element, BaseUtils.decrypt( pwd ) );
            }
        }
        return props;
    }

    /**
     * Resets all settings in preferences and writes changes to the disk.
     */
    public static void reset() {
        if( !isConfigAccessable() ) {
            return;
        }
        final Preferences prefs = getSchedulePreferences();
        if( prefs == null ) {
            return;
        }
        // The tasks are removed before the config keys are cleared. When the scope is not
        // writeable, nothing is done.
        deleteNode( prefs.node( "tasks" ) ); //$NON-NLS-1$
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SCHEDULER_ENABLED_ACTIONS.getKey(), null );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SCHEDULER_ACTIVATED.getKey(), null );
        ConfigurationManager.getInstance().getCurrent().put( "scheduler_password", null );
        ConfigurationManager.getInstance().getCurrent().put(
                ConfigKey.SCHEDULER_CUSTOM_ACTION_DEFINITIONS.getKey(),
                null );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SCHEDULER_RUNTIME_OPTIONS.getKey(), null );
        flushPreferences();
    }

    /**
     * Flushes the preferences to the disk.
     */
    public static void flushPreferences() {
        // flush all preferences to disk
        try {
            final Preferences prefs = getSchedulePreferences();
            if( prefs != null ) {
                // Only the tasks subtree is flushed. The config values set through
                // ConfigurationManager are not flushed here.
                prefs.node( "tasks" ).flush(); //$NON-NLS-1$
            }
        } catch( final BackingStoreException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

}

package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.key.CoreLoggers;
import com.inet.report.config.structure.model.properties.json.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the property to handle the log level. The current implementation let the user define an level, which is
 * applied to all sublogger we are aware of. If the user wants different levels he has to use the json-config.
 *
 */
public class LogLevelProperty extends SelectConfigPropertyNumber {

    /**
     * The log level value for status
     */
    public static final Integer STATUS = 0;

    /**
     * The log level value for error
     */
    public static final Integer ERROR = 1;

    /**
     * The log level value for warning
     */
    public static final Integer WARN = 2;

    /**
     * The log level value for info
     */
    public static final Integer INFO = 3;

    /**
     * The log level value for debug
     */
    public static final Integer DEBUG = 4;

    /**
     * The log level value for any custom setting
     */
    public static final Integer CUSTOM = 5;

    /**
     * Starts empty and is filled through the returned list; setAll writes only the names listed
     * here.
     */
    private ArrayList<String> allLoggerNames = new ArrayList<String>();

    /**
     * Constructor.
     */
    public LogLevelProperty() {
        super( ConfigKey.LOG_LEVELS );

        addOption( new SelectOption<Number>( "log.level.STATUS", STATUS ) );
        addOption( new SelectOption<Number>( "log.level.ERROR", ERROR ) );
        addOption( new SelectOption<Number>( "log.level.WARN", WARN ) );
        addOption( new SelectOption<Number>( "log.level.INFO", INFO ) );
        addOption( new SelectOption<Number>( "log.level.DEBUG", DEBUG ) );
        addOption( new SelectOption<Number>( "log.level.CUSTOM", CUSTOM ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringValue( String value ) throws InvalidTypeException {
        if( value == null ) {
            // A missing value is treated as ERROR, the same as the default.
            setValue( ERROR );
            return;
        }
        // The order matters: the first match wins. STATUS needs every logger at STATUS; each later
        // level needs the core loggers at that level and all others at ERROR.
        HashMap<String, Serializable> jsonMap = JsonProperty.getConverter().stringToModel( value );
        // Only the default level is passed, so every entry in the map must equal STATUS.
        if( checkLevel( jsonMap, STATUS ) ) {
            setValue( STATUS );
        } else if( checkLevel( jsonMap, ERROR, ERROR ) ) {
            setValue( ERROR );
        } else if( checkLevel( jsonMap, WARN, ERROR ) ) {
            setValue( WARN );
        } else if( checkLevel( jsonMap, INFO, ERROR ) ) {
            setValue( INFO );
        } else if( checkLevel( jsonMap, DEBUG, ERROR ) ) {
            setValue( DEBUG );
        } else {
            // Any other mix of levels counts as CUSTOM.
            setValue( CUSTOM );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsString() {
        Number selectedLevel = getValue();
        HashMap<String, Serializable> jsonMap = new HashMap<String, Serializable>();

        // When CUSTOM is selected, an empty map is written.
        if( selectedLevel.intValue() != CUSTOM.intValue() ) {
            // all loggers get the selected level, but at most ERROR. If the user wants something different
            // he has to use a custom config for this.
            setAll( jsonMap, selectedLevel.intValue() > ERROR ? ERROR : selectedLevel );

            // force that our part of the loggers set on the given level.
            for( String packageName : CoreLoggers.CORE_LOGGERS ) {
                // Runs after setAll, so the core loggers override the capped level.
                jsonMap.put( packageName, selectedLevel );
            }
        }

        return JsonProperty.getConverter().modelToString( jsonMap );
    }

    /**
     * Check if the given map contains only the given levels.
     *
     * @param jsonMap      the logger map.
     * @param pkgAndlevels pairs of logger name and level, followed by the level for all other loggers
     * @return true when all keys have set the levels in the order of the given stack. the rest will be tested against
     * the last entry as default
     */
    private boolean checkLevel( HashMap<String, Serializable> jsonMap, Object... pkgAndlevels ) {
        // An odd length is needed: pairs, plus one last default level.
        if( pkgAndlevels.length % 2 == 0 ) {
            throw new IllegalArgumentException(
                    "Illegal argument data; must be Pairs of Logger-String and Level-Integer followed by the LOGGER-Integer for all the rest." );
        }
        List<String> listed = new ArrayList<String>();
        // Stops before the last element, which is the default level.
        for( int i = 0; i < pkgAndlevels.length - 2; i += 2 ) {
            String key = (String)pkgAndlevels[i];
            Integer logLevel = (Integer)pkgAndlevels[i + 1];
            Serializable jsonLevel = jsonMap.get( key );
            // A core logger missing from the map is accepted.
            if( jsonLevel != null && logLevel != ( (Number)jsonLevel ).intValue() ) {
                return false;
            }
            listed.add( key );
        }
        Integer defaultLogLevel = (Integer)pkgAndlevels[pkgAndlevels.length - 1];
        for( Map.Entry<String, Serializable> e : jsonMap.entrySet() ) {
            // Every logger not listed must match the default. A non-numeric value throws
            // ClassCastException.
            if( !listed.contains( e.getKey() ) && defaultLogLevel != ( (Number)e.getValue() ).intValue() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the given map only contains the given level for our setup.
     *
     * @param jsonMap         the logger map.
     * @param coreLoggerLevel the value for the core loggers
     * @param otherLevel      the value for all other loggers
     * @return true when all logger are set
     */
    private boolean checkLevel( HashMap<String, Serializable> jsonMap, Integer coreLoggerLevel, Integer otherLevel ) {
        // For example, 3 core loggers give 7 slots: 3 name and level pairs, then the level for all
        // others.
        Object[] pkgAndLevels = new Object[CoreLoggers.CORE_LOGGERS.length * 2 + 1];
        for( int i = 0; i < CoreLoggers.CORE_LOGGERS.length; i++ ) {
            pkgAndLevels[i * 2] = CoreLoggers.CORE_LOGGERS[i];
            pkgAndLevels[i * 2 + 1] = coreLoggerLevel;
        }
        pkgAndLevels[pkgAndLevels.length - 1] = otherLevel;
        return checkLevel( jsonMap, pkgAndLevels );
    }

    /**
     * Set the given level for all logger names.
     *
     * @param jsonMap      the map to set the values on
     * @param defaultLevel the value to set
     */
    private void setAll( HashMap<String, Serializable> jsonMap, Serializable defaultLevel ) {
        for( String name : allLoggerNames ) {
            jsonMap.put( name, defaultLevel );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getDefaultValue() {
        // ERROR is the fallback when nothing is stored.
        return ERROR;
    }

    /**
     * The Loggername currently available.
     *
     * @return the loggerNames of all available loggers.
     */
    public ArrayList<String> getAllLoggerNames() {
        return allLoggerNames;
    }
}

package com.inet.pdfc.config;

import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;
import com.inet.report.PublicApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
* This class holds the settings in a Properties object and makes them available for the modules and normalizers.
*/
public class DefaultConfiguration implements IConfiguration {

    private Properties p;

    private Set<ConfigChangeListener> listeners;

    /**
     * The log manager instance.
     */
    private static final Logger LOG = Logger.getLogger( "DefaultConfiguration" );

    /**
     * Empty constructor sets the properties object and an empty listener set. 
     */
    public DefaultConfiguration() {
        super();
        p = new Properties();
        listeners = new HashSet<ConfigChangeListener>();
    }
    
    /**
     * This constructor reads an IConfiguration instance and puts all standard properties into a new own Properties instance.
     * 
     * @param config The configuration instance from which to copy the properties.
     */
    public DefaultConfiguration( IConfiguration config ) {
        // Each value goes through putObject, so defaults from the source configuration are stored
        // explicitly; no listener exists yet at this point.
        this();
        
        for( PDFCProperty prop : PDFCProperty.values() ) {
            putObject( prop, config.getObject( prop ) );
        }
    }

    /**
     * Registers the listener to be notified when a configuration value (property) is updated.
     * @param listener The listener to add.
     */
    public void addConfigChangeListener( ConfigChangeListener listener ) {
        if( listener != null ) {
            listeners.add( listener );
        }
    }

    /**
     * Removes a previously registered listener.
     * @param listener The listener to remove.
     */
    public void removeConfigChangeListener( ConfigChangeListener listener ) {
        if( listener != null ) {
            listeners.remove( listener );
        }
    }

    @Override
    public boolean getBool( String id ) {
        Object o = getObject( id );
        if( o != null ) {
            return Boolean.parseBoolean( o.toString() );
        }
        return false;
    }

    @Override
    public int getInt( String id ) {
        Object o = getObject( id );
        if( o != null ) {
            try {
                return Integer.parseInt( o.toString() );
            } catch( NumberFormatException nfE ) {
                // maybe Double was expected (e.g. "2.0")
                return (int)Math.round( Double.parseDouble( o.toString() ) );
            }
        }
        return 0;
    }

    @Override
    public double getDouble( String id ) {
        Object o = getObject( id );
        if( o != null ) {
            // Unparsable text throws NumberFormatException; only a missing value yields 0.
            return Double.parseDouble( o.toString() );
        }
        return 0;
    }
    
    /**
     * Returns a list of enabled modules or an empty list if none are set.
     * @return list of enabled modules
     */
    @Override
    public List<ModuleType> getModuleTypes() {

        List<ModuleType> enabledModules = new ArrayList<ModuleType>();
        String modules = getString( PDFCProperty.MODULES );
        // getString never returns null, so an unset value is seen as an empty string.
        if( modules.length() > 0 ) {
            String[] modulesArr = modules.split( "," );
            for( String module : modulesArr ) {
                // ignore empty modules, e.g. "STRUCTURE,,EXTENSION"
                if( module.trim().length() != 0 ) {
                    ModuleType moduleType = null;
                    // An unknown module name throws IllegalArgumentException out of this method,
                    // unlike normalizers, which are logged and skipped.
                    moduleType = ModuleType.valueOf( module.trim() );
                    if( moduleType != null ) {
                        enabledModules.add( moduleType );
                    }
                }
            }
        }
        return enabledModules;
        
    }

    @Override
    public Object getObject( String id ) {
        // Explicitly stored values win; otherwise the enum default applies, and null for names
        // that are not PDFCProperty constants.
        Object obj = p.get( id );
        if( obj == null ) {
            try {
                PDFCProperty property = PDFCProperty.valueOf( id );
                return property.getDefaultValue();
            } catch( IllegalArgumentException e ) {
                return null;
            }
        }
        return obj;
    }

    @Override
    public String getString( String id ) {
        Object o = getObject( id );
        if( o != null ) {
            return o.toString();
        }
        return "";
    }

    @Override
    public void putObject( String ID, Object object ) {
        if( ID != null ) {
            // Properties is a Hashtable, so a null value throws NullPointerException before any
            // listener is notified.
            p.put( ID, object );
            // Listeners are notified synchronously, in no defined order, with the name-based
            // callback.
            for( ConfigChangeListener listener : listeners ) {
                listener.onPropertyUpdate( ID, object );
            }
        }
    }
    
    /**
     * @return The actual properties.
     */
    public Properties getProperties() {
        // The live Properties object is returned; writing to it directly bypasses listener
        // notification.
        return p;
    }
    
    /**
     * Returns a list of enabled normalizers or an empty list if none are set.
     * @return list of enabled normalizers
     */
    @Override
    public List<NormalizerType> getNormalizerTypes() {

        List<NormalizerType> enabledNormalizers = new ArrayList<NormalizerType>();
        String normalizers = getString( PDFCProperty.NORMALIZERS );
        if( normalizers.length() > 0 ) {
            String[] normsArr = normalizers.split( "," );
            for( String normalizer : normsArr ) {
                // ignore empty normalizers
                if( normalizer.trim().length() != 0 ) {
                    NormalizerType type;
                    try {
                        type = NormalizerType.valueOf( normalizer.trim() );
                        if( type != null ) {
                            enabledNormalizers.add( type );
                        }
                    } catch( Throwable th ) {
                        // unknown normalizer names are logged and skipped
                        LOG.error( "The normalizer type '" + normalizer.trim() + "' does not exist. Please check your configuration!" );
                    }
                }
            }
        }
        return enabledNormalizers;
    }

    @Override
    public Object getObject( PDFCProperty property ) {
        return getObject( property != null ? property.name() : null );
    }

    @Override
    public String getString( PDFCProperty property ) {
        return getString( property != null ? property.name() : null );
    }

    @Override
    public int getInt( PDFCProperty property ) {
        return getInt( property != null ? property.name() : null );
    }

    @Override
    public double getDouble( PDFCProperty property ) {
        return getDouble( property != null ? property.name() : null );
    }

    @Override
    public boolean getBool( PDFCProperty property ) {
        return getBool( property != null ? property.name() : null );
    }

    @Override
    public void putObject( PDFCProperty property, Object object ) {
        if( property != null ) {
            // Stored under the enum name, so a lookup by String or by property reaches the same
            // entry, but only the property-based callback fires.
            p.put( property.name(), object );
            for( ConfigChangeListener listener : listeners ) {
                listener.onPropertyUpdate( property, object );
            }
        }

    }

    /**
     * This interface allows to register as listener to receive a callback when a configuration value is update.
     */
    @PublicApi
    public interface ConfigChangeListener {

        /**
         * When a configuration property gets updated, its new value will be passed into this method.
         * @param property the property
         * @param value the new value
         */
        public void onPropertyUpdate( PDFCProperty property, Object value );

        /**
         * see {@link #onPropertyUpdate(PDFCProperty, Object)}, for configuration values that are set by name
         * 
         * @param id the id
         * @param value the new value
         */
        public void onPropertyUpdate( String id, Object value );
    }

}

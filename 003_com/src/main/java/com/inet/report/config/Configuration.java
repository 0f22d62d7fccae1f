package com.inet.report.config;

import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.ImportTableModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The single configuration class.
 */
public class Configuration implements Comparable {

    /** Local scope for a configuration. */
    public final static int SCOPE_SYSTEM = 1;

    /** User scope for a configuration. */
    public final static int SCOPE_USER = 2;

    /** Scope for a temporary configuration (can't be stored, changed, etc.). */
    public final static int SCOPE_TEMP = 4;

    /** Name of the tempory copy of a configuration. */
    public static final String NAME_TEMP = "<temp copy>";

    /**
     * Keys listed here are left out of getProperties, so equals compares content and not the
     * modification time.
     */
    private static final ArrayList<String> hiddenKeys = new ArrayList<String>();

    static {
        hiddenKeys.add( "timestamp" );
    }

    private Preferences preferences;

    private String name;

    private int scope;

    private static String DESCRIPTION = "config.description"; //$NON-NLS-1$


    Configuration( Preferences preferences, int scope, String name ) {
        this.name = name;
        this.scope = scope;
        this.preferences = preferences;
    }


    /**
     * Returns the name of the configuration.
     * 
     * @return the name.
     */
    public String getName() {
        return name;
    }


    /**
     * Returns the scope of the configuration.
     * 
     * @return the scope.
     */
    public int getScope() {
        return scope;
    }


    /**
     * Returns the value of the given key.
     * 
     * @param key the key.
     * @return the value.
     */
    public String get( String key ) {
        try {
            // Preferences throws IllegalStateException once its node has been removed; null is
            // returned then.
            return preferences.get( key, null );
        } catch( IllegalStateException e ) {
            // removed/unloaded configurations
            BaseUtils.paranoid( e );
            return null;
        }
    }


    /**
     * Returns the value of the given key or the default value.
     * 
     * @param key the key.
     * @param def the default value.
     * @return the value or the default value.
     */
    public String get( String key, String def ) {
        try {
            return preferences.get( key, def );
        } catch( IllegalStateException e ) {
            // removed/unloaded configurations
            BaseUtils.paranoid( e );
            return null;
        }
    }


    /**
     * Sets the value of the given key. A <code>null</code> value removes the key.
     * 
     * @param key the key.
     * @param value the value.
     */
    public void put( final String key, String value ) {
        if( value == null ) {
            preferences.remove( key );
        } else {
            preferences.put( key, value );
        }
        // Every put, including a removal, stamps the current time under "timestamp".
        preferences.put( "timestamp", String.valueOf( System.currentTimeMillis() ) ); //$NON-NLS-1$
        if( key != null ) {
            // Listeners receive a one-element list holding the changed key.
            fireChanged( new ArrayList<String>()
            {
                {
                    add( key );
                }
            } );
        }
    }


    /**
     * Creates and returns this configuration as a {@link Properties}.
     * 
     * @return the configuration values.
     */
    public Properties getProperties() {
        Properties prop = new Properties();
        try {
            try {
                String[] keys = preferences.keys();
                for( int i = 0; i < keys.length; i++ ) {
                    String key = keys[i];
                    // Keys and values are copied one by one; if the store cannot be read, the
                    // Properties stay empty.
                    prop.put( key, preferences.get( key, "" ) );
                }
            } catch( BackingStoreException ex ) {
                BaseUtils.error( ex );
            }
            // Hidden keys are removed after copying, so the result never contains "timestamp".
            for( String string : hiddenKeys ) {
                prop.remove( string );
            }
        } catch( IllegalStateException e ) {
            // removed/unloaded configurations
            BaseUtils.paranoid( e );
        }
        return prop;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return ConfigurationKey.toString( getScope(), getName() );
    }


    /**
     * Put a whole map of key-value-pairs as new or overwritten keys in Configuration. The check of drivers is not done here.
     * 
     * @param data the new data.
     */
    public void putAll( Map data ) {
        putAll( data, false );
    }


    /**
     * Put a whole map of key-value-pairs as new or overwritten keys in Configuration.
     * 
     * @param data the new data.
     * @param runCheck defines if the import check should be done here.
     */
    public void putAll( Map data, boolean runCheck ) {
        List keys = new ArrayList();
        for( Object key : data.keySet() ) {
            // Keys and values must be Strings, or the casts throw ClassCastException.
            preferences.put( (String)key, (String)data.get( key ) );
            if( key != null ) {
                keys.add( (String)key );
            }
        }
        // The timestamp is written once for the whole batch, not once per key.
        preferences.put( "timestamp", String.valueOf( System.currentTimeMillis() ) ); //$NON-NLS-1$
        // The check runs after all values are stored, so it sees the new data; listeners are
        // notified only after the check.
        if( runCheck ) {
            runImportCheck();
        }
        fireChanged( keys );
    }


    /**
     * Checks if there are missing drivers and creates the missing data sources.
     */
    protected void runImportCheck() {
        ConfigurationImportChecker cic = new ConfigurationImportChecker( true, getScope(), getName(), getDescription() );
        cic.checkForDLLs( this );
        ImportTableModel itm = cic.initTableModel();
        itm.setDriverMode( 2 );
        itm.resetScopes( SCOPE_TEMP );
        cic.createDataSources();
    }


    /**
     * Returns the description of this configuration.
     * 
     * @return The description.
     */
    public String getDescription() {
        return get( DESCRIPTION );
    }


    /**
     * Sets the description of this configuration.
     * 
     * @param id The description.
     */
    public void setDescription( String id ) {
        put( DESCRIPTION, id );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof Configuration) ) {
            return false;
        }
        Configuration proc = (Configuration)obj;
        // Two configurations are equal only if scope, name, description and all visible keys
        // match; timestamps are ignored.
        return proc.getScope() == getScope() && proc.getName().equals( getName() )
            && (proc.getDescription() == null ? getDescription() == null : proc.getDescription().equals( getDescription() ))
            && proc.getProperties().equals( getProperties() );
    }


    /**
     * {@inheritDoc}
     */
    public int compareTo( Object obj ) {
        // Ordering uses the name only, so configurations with the same name in different scopes
        // compare as 0 even when equals is false.
        if( !(obj instanceof Configuration) ) {
            return this.getName().compareTo( obj.toString() );
        }
        Configuration proc = (Configuration)obj;
        return this.getName().compareTo( proc.getName() );
    }


    /**
     * Removes all keys from the store.
     */
    public void clear() {
        try {
            preferences.clear();
            // The clear event is fired only if clearing the store succeeded.
            fireChangeEvent( ConfigurationChangeEvent.TYPE_CLEAR );
        } catch( BackingStoreException e ) {
            BaseUtils.error( e );
        }
    }


    /**
     * Returns <code>true</code> if this configuration has no keys.
     * 
     * @return <code>true</code> for empty.
     */
    public boolean isEmpty() {
        try {
            // A store that cannot be read, or a removed node, is reported as empty.
            return preferences.keys().length == 0;
        } catch( BackingStoreException e ) {
            BaseUtils.error( e );
            return true;
        } catch( IllegalStateException e ) {
            BaseUtils.paranoid( e );
            return true;
        }
    }


    /**
     * Flush the store.
     * @throws BackingStoreException on error.
     */
    public void flush() throws BackingStoreException {
        // Temporary configurations are never written to the backing store.
        if( getScope() == SCOPE_TEMP ) {
            BaseUtils.paranoid( "flushing a temp configuration has no effect!" );
            return;
        }
        // Flush writes pending changes, then sync reloads what the store holds.
        preferences.flush();
        preferences.sync();
    }


    /**
     * Syncs the store.
     * @throws BackingStoreException on error.
     */
    void sync() throws BackingStoreException {
        if( getScope() == SCOPE_TEMP ) {
            return;
        }
        preferences.sync();
    }


    /**
     * fires an event indicating that something has changed in this configuration, e.g. imported, copied, etc. <br>
     * 
     * @param type of the event
     */
    protected void fireChangeEvent( int type ) {
        ConfigurationManager.getInstance().notifyChanged( this, type );
    }


    /**
     * fires an event indicating that something stored in this configuration has changed. <br>
     * 
     * @param keys that have changed
     */
    protected void fireChanged( List<String> keys ) {
        ConfigurationManager.getInstance().fireModificationEvent( this, keys );
    }


}

package com.inet.report.config;

/**
 * Event describing a change of a configuration.
 */
public class ConfigurationChangeEvent {

    /**
     * name of the configuration that changed
     */
    private String changedConfigurationName;

    /**
     * scope of the configurtion that changed.
     */
    private int changedConfigurationScope;

    /**
     * boolean indicating if the changed configuration is used as current connection
     */
    private boolean currentConfiguration;

    /**
     * the type of modification
     */
    private int type;

    /**
     * type constant, indicating that some data has changed but nothing else. This is default behavior and should be used, when there is no possibility of guesssing what has happened or
     * when the happened changes are diverse.
     */
    public static final int TYPE_CHANGE = 0;

    /**
     * type, indicating a creation of a new configuration.
     */
    public static final int TYPE_CREATE = 1;

    /**
     * type, indicating, that a key, value has been added or changed.
     */
    public static final int TYPE_MODIFY = 2;

    /**
     * type, indicating, that a value has been deleted from the Configuration.
     */
    public static final int TYPE_DELETE = 3;

    /**
     * type constant, indicating an import of nodes and values.
     */
    public static final int TYPE_IMPORT = 4;

    /**
     * type, indicating a copy has been made.
     */
    public static final int TYPE_COPY = 5;

    /**
     * type, indicating that all values and nodes has been cleared.
     */
    public static final int TYPE_CLEAR = 6;

    /**
     * constructor
     * 
     * @param changedConfigurationName name of the changed configuration
     * @param changedConfigurationScope scope of the configuration
     * @param current boolean indicating, if the changed configuration is used as main conenction
     * @param type the type of change, see TYPE constants
     */
    ConfigurationChangeEvent( String changedConfigurationName, int changedConfigurationScope, boolean current, int type ) {
        super();
        // Name, scope and the current flag are stored as given, with no checks.
        this.changedConfigurationName = changedConfigurationName;
        this.changedConfigurationScope = changedConfigurationScope;
        this.currentConfiguration = current;
        if( this.type != TYPE_CHANGE && this.type != TYPE_MODIFY && this.type != TYPE_IMPORT && this.type != TYPE_DELETE && this.type != TYPE_CREATE && this.type != TYPE_COPY
            && this.type != TYPE_CLEAR ) {
            throw new IllegalArgumentException( "illegal type, must be one of the TYPE constants: " + this.type );
        }
        // The type is read back by getType; listeners compare it against the TYPE constants above,
        // 0 to 6.
        this.type = type;
    }


    /**
     * Returns the name of this configuration.
     * 
     * @return name
     */
    public String getChangedConfigurationName() {
        return changedConfigurationName;
    }


    /**
     * Gets the scope of the configuration.
     * 
     * @return the scope of the changed configuration.
     */
    public int getChangedConfigurationScope() {
        return changedConfigurationScope;
    }


    /**
     * The current configuration.
     * 
     * @return <code>true</code> if the changed configuration is the current.
     */
    public boolean isCurrentConfiguration() {
        return currentConfiguration;
    }


    /**
     * Returns the type.
     * 
     * @return the type.
     */
    public int getType() {
        return type;
    }

}

/*
 * Carries one configuration change to listeners: the name and scope of the affected configuration,
 * whether it is the current one, and a type code from the TYPE constants 0 to 6. ConfigValue and
 * ConfigValues read the type to decide whether to reload, then fetch the configuration again by
 * scope and name. The constructor is package-private, so only this package creates events.
 */
package com.inet.report.config;

public class ConfigurationChangeEvent {

    public static final int TYPE_CHANGE=0;

    public static final int TYPE_CREATE=1;

    public static final int TYPE_MODIFY=2;

    public static final int TYPE_DELETE=3;

    public static final int TYPE_IMPORT=4;

    public static final int TYPE_COPY=5;
    
    public static final int TYPE_CLEAR=6;

    private String configurationName;
    
    private int configurationScope;

    /**
     * ConfigValues ignores events for configurations that are not current.
     */
    private boolean currentConfiguration;
    
    private int type;
    
    ConfigurationChangeEvent(String newConfigurationName, int newConfigurationScope, boolean newCurrentConfiguration, int newType){
        configurationName=newConfigurationName;
        configurationScope=newConfigurationScope;
        currentConfiguration=newCurrentConfiguration;
        if (type!=TYPE_CHANGE && type!=TYPE_MODIFY && type!=TYPE_IMPORT && type!=TYPE_DELETE && type!=TYPE_CREATE && type!=TYPE_COPY && type!=TYPE_CLEAR)
            throw new IllegalArgumentException("illegal type, must be one of the TYPE constants: "+type);//$NON-NLS-1$
        type=newType;
    }
    
    /**
     * @return Returns the changed configurationName.
     */
    public String getChangedConfigurationName() {
        return configurationName;
    }
    
    /**
     * @return Returns the changed configurationScope.
     */
    public int getChangedConfigurationScope() {
        return configurationScope;
    }
    
    /**
     * @return Returns the currentConfiguration.
     */
    public boolean isCurrentConfiguration() {
        return currentConfiguration;
    }
    
    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }
}

package com.inet.setup.panels.widget;

import com.inet.config.Configuration;
import com.izforge.izpack.installer.InstallerFrame;

/**
 * This class is used by the combo box on the ConfigurationSelectionPanel()
 */
public class ConfigurationItem {

    private final Configuration c;
    private final InstallerFrame parent;
    private final String userName;
    
    /**
     * Creates an item for combo boxes
     * @param c Configuration
     * @param parent {@link InstallerFrame} for retrieving the language strings
     * @param userName name of the currently logged in user
     */
    public ConfigurationItem(Configuration c, InstallerFrame parent, String userName){

        this.c = c;
        this.parent = parent;
        this.userName = userName;
    }

    /**
     * Returns the name of the configuration and its scope
     * 
     * @return name of the configuration and its scope
     */
    @Override
    public String toString() {

        String tempScopeStrDummy = "";
        if(c.getScope() == 1){
            tempScopeStrDummy = parent.langpack.getString("ConfigurationInputPanel.system");
        } else if(c.getScope() == 2){
            
            tempScopeStrDummy = parent.langpack.getString("ConfigurationInputPanel.user") + " ("+userName+")";
        } else {
        	tempScopeStrDummy = parent.langpack.getString("ConfigurationInputPanel.temp") + " ("+userName+")";
        }
        String string = tempScopeStrDummy + " / " + c.getName();
        
        return string;
    }

    /**
     * Returns the configuration
     * 
     * @return configuration
     */
    public Configuration getConfiguration() {

        return c;
    }

    /**
     * Returns the name of the configuration
     * 
     * @return name of the configuration
     */
    public String getConfigurationName() {

        return c.getName();
    }

    /**
     * Returns the scope of the configuration
     * 
     * @return scope of the configuration
     */
    public int getScopeValue() {

        return c.getScope();
    }

    /**
     * Returns "SYSTEM", "USER" or "TEMP" depending on the configuration scope
     * 
     * @return "SYSTEM", "USER" or "TEMP" depending on the configuration scope
     */
    public String getScopeName() {

        if (c.getScope() == 1) {
            return "SYSTEM";
        } else if(c.getScope() == 2){
            return "USER";
        } else {
        	return "TEMP";
        }
    }
}

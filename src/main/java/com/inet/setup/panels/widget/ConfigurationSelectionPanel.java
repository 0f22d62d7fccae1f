package com.inet.setup.panels.widget;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Panel to select a configuration.
 */
public class ConfigurationSelectionPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    
    private final InstallerFrame parent;
    
    private JComboBox boxAvailableConfiguration;
    private JPanel pnlActiveConfigurationDialog;
    private String userName;
    private boolean forceDisabled = false;
    private int allowedScope;
    private int preselectedScope;
    /**
     * The last item the user picked. reselectDefault restores it after the box is rebuilt, so a
     * refresh does not lose the user's choice.
     */
    private ConfigurationItem configurationItem = null;
    
    
    /**
     * Creates a panel which allows the user to select one configuration from a list of configurations
     * 
     * @param parent
     *            {@link InstallerFrame}
     * @param preselectedScope
     *            pre selected scope to select: 1 = SYSTEM or 2 = USER
     * @param defaultConfiguration
     *            not used
     * @param allowedScope
     *            allowed scope to select: Only 1 = system or everything else = system + user
     * @param userName
     *            name of the currently logged in user or null
     */
    public ConfigurationSelectionPanel(InstallerFrame parent, int preselectedScope, String defaultConfiguration, int allowedScope, String userName) {

        this.parent = parent;
        this.allowedScope = allowedScope;
        this.userName = userName;
        this.preselectedScope = preselectedScope;
        
        setLayout(new BorderLayout());
        add(createConfigSelectionPanel(), BorderLayout.CENTER);

        // Fills the box before the listener is attached, so the first selection is not stored as a
        // user choice.
        initBox();

        boxAvailableConfiguration.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                if ((e.getStateChange() == ItemEvent.SELECTED)
                        && (boxAvailableConfiguration.getClientProperty("ignore") == null)) {

                    setAvailableConfiguration((ConfigurationItem) e.getItem());
                }
            }
        });
    }

    private JPanel createConfigSelectionPanel() {

        pnlActiveConfigurationDialog = new JPanel(new GridBagLayout());
        pnlActiveConfigurationDialog.setName("pnlActiveConfigurationDialog");
                
        boxAvailableConfiguration = new JComboBox();
        boxAvailableConfiguration.setName("boxAvailableConfiguration");
        pnlActiveConfigurationDialog.add(boxAvailableConfiguration, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return pnlActiveConfigurationDialog;
    }
    
    /**
     * Update the list of accessible configurations.
     * @param newAllowedScope allowed scope to select
     * @param newPreselectedScope preselected scope to select
     */
    public void updateBox(int newAllowedScope, int newPreselectedScope){
    	allowedScope = newAllowedScope;
    	preselectedScope = newPreselectedScope;
    	initBox();
    	// Runs a second time after initBox, which already calls it; this has no further effect
    	// unless the state has changed.
    	reselectDefault();
    }

    private void initBox() {

        boxAvailableConfiguration.putClientProperty("ignore", Boolean.TRUE);
        Configuration[] system_confs = null;
        Configuration[] user_confs = null;

        boxAvailableConfiguration.removeAllItems();
        
        int currentBoxSize = 0;
        
        try {

            // User configurations are listed first and are sorted by name. A "Default" user
            // configuration is moved to index 0.
            if (1 != allowedScope && ConfigurationManager.isReadable(2)) {
                user_confs = getConfigurations(2);
                for (int i = 0; i < user_confs.length; i++) {
                    Configuration configuration = user_confs[i];
                    if ("Default".equalsIgnoreCase(configuration.getName())) {
                    	boxAvailableConfiguration.insertItemAt(new ConfigurationItem(configuration, parent, userName), 0);
                    } else {
                    	boxAvailableConfiguration.addItem(new ConfigurationItem(configuration, parent, userName));
                    }
                }
            }
            
            // Marks where the system entries start, so a system "Default" is placed right after
            // the user entries. It stays 0 if reading the user configurations failed.
            currentBoxSize = boxAvailableConfiguration.getModel().getSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // add the system configurations; a default one is placed directly after the user configurations
        try {
            if (ConfigurationManager.isReadable(1)) {
                system_confs = getConfigurations(1);
                for (int i = 0; i < system_confs.length; i++) {
                    Configuration configuration = system_confs[i];
                    if ("Default".equalsIgnoreCase(configuration.getName())) {
                    	boxAvailableConfiguration.insertItemAt(new ConfigurationItem(configuration, parent, userName), currentBoxSize);
                    } else {
                    	boxAvailableConfiguration.addItem(new ConfigurationItem(configuration, parent, userName));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unselect all so no correct selection gets overwritten
        boxAvailableConfiguration.setSelectedIndex(-1);
        
        reselectDefault();
        
        boxAvailableConfiguration.putClientProperty("ignore", null);
    }
    
    private void reselectDefault(){
        // If there was already a different configuration set, select it again
        if(configurationItem != null){
        	// The item in the list with the same configuration is selected. If the stored item is
        	// no longer in the list, the selection is not set and the code below falls back to the
        	// preselected scope.
        	setSelectedConfiguration(configurationItem.getConfiguration());
        }
        
        // Check if a configuration is already selected
        if(boxAvailableConfiguration.getSelectedItem() != null){
        	forceDisabled(false);
        } else {
            // The first item with the preselected scope is chosen; if there is none, index 0 is
            // chosen. For example, with scopes [2,2,1] and preselectedScope 1, index 2 is
            // selected.
            if (boxAvailableConfiguration.getItemCount() > 0) {

            // Try to find a configuration with the selected scope
                int index = 0;
                for (int i = 0; i < boxAvailableConfiguration.getItemCount(); i++) {
                if (((ConfigurationItem) boxAvailableConfiguration.getItemAt(i)).getScopeValue() == preselectedScope) {
                    index = i;
                	break;
                }
            }
            forceDisabled(false);
            boxAvailableConfiguration.setSelectedIndex(index);

        } else {
        
            // No configuration available, disable everything
            forceDisabled(true);
        }
        }
    }

    /**
     * Returns the scope name of the selected configuration
     * 
     * @return the scope name of the selected configuration
     */
    public String getConfigScope() {

        // With an empty box these getters return fallbacks ("temp" or ""). With a non-empty box
        // but no selection, they would fail.
        if (boxAvailableConfiguration.getModel().getSize() > 0) {
            ConfigurationItem selectedItem = (ConfigurationItem) boxAvailableConfiguration.getSelectedItem();
            return Constants.getScopeName(selectedItem.getConfiguration().getScope());
        } else {
        	return "temp";
        }
    }

    /**
     * Returns the name of selected configuration
     * 
     * @return the name of selected configuration
     */
    public String getConfigName() {

        if (boxAvailableConfiguration.getModel().getSize() > 0) {
            ConfigurationItem selectedItem = (ConfigurationItem) boxAvailableConfiguration.getSelectedItem();
            return selectedItem.getConfigurationName();
        } else {
        	return "";
        }
    }

    /**
     * The string form of the active configuration
     * @return the string form of the active configuration
     */
    public String getConfig() {

        if (boxAvailableConfiguration.getModel().getSize() > 0) {
            return ((ConfigurationItem) boxAvailableConfiguration.getModel().getSelectedItem()).getConfiguration().toString();
        } else {
        	return "";
        }
    }

    /**
     * The scope and name of the active configuration
     * @return the scope and name of the active configuration
     */
    public String getConfigForSummary() {

        if (boxAvailableConfiguration.getModel().getSize() > 0) {
            return ((ConfigurationItem) boxAvailableConfiguration.getModel().getSelectedItem()).toString();
        } else {
        	return "";
        }
    }

    /**
     * Sorts by name without regard to case, so that items are in a stable order before "Default"
     * is moved to the front.
     */
    private Configuration[] getConfigurations(int scope) {

        Configuration[] system_confs = ConfigurationManager.getInstance().getAll(scope);
        Arrays.sort(system_confs, new Comparator<Configuration>() {

            @Override
            public int compare(Configuration o1, Configuration o2) {

                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return system_confs;
    }

    @Override
    public void setEnabled(boolean enabled) {

        // forceDisabled takes priority, so a panel with no configurations cannot be enabled from
        // outside.
        if (forceDisabled) {
            super.setEnabled(false);
            boxAvailableConfiguration.setEnabled(false);
            pnlActiveConfigurationDialog.setEnabled(false);
        } else {
            super.setEnabled(enabled);
            boxAvailableConfiguration.setEnabled(enabled);
            pnlActiveConfigurationDialog.setEnabled(enabled);
        }
    }

    /**
     * Will force disable this step, if no configurations are available
     * 
     * @param disabled true to force this panel disabled
     */
    private void forceDisabled(boolean disabled) {

        forceDisabled = disabled;
    }

    /**
     * Returns true if existing configurations are found that can be loaded.
     * @return true if existing configurations are found that can be loaded.
     */
    public boolean hasConfigurations() {

        if ((boxAvailableConfiguration != null) && (boxAvailableConfiguration.getItemCount() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if the panel is for display only
     * @return if the panel is for display only
     */
    public boolean isForceDisabled() {

        return forceDisabled;
    }

    /**
     * Sets the preselected scope and updates the selection.
     * @param newPreselectedScope the scope to preselect
     */
    public void setPreselectedScope(int newPreselectedScope) {

        preselectedScope = newPreselectedScope;
        boxAvailableConfiguration.putClientProperty("ignore", Boolean.TRUE);
        boxAvailableConfiguration.setSelectedIndex(-1);
        reselectDefault();
        boxAvailableConfiguration.putClientProperty("ignore", null);
    }
    
    private void setAvailableConfiguration(ConfigurationItem configurationItem) {
    	this.configurationItem = configurationItem;
    }
    
    /**
     * @param config Set the selected configuration 
     */
    public void setSelectedConfiguration(Configuration config){
    	int itemCount = boxAvailableConfiguration.getItemCount();
    	for (int i = 0; i < itemCount; i++) {
			ConfigurationItem ci = (ConfigurationItem) boxAvailableConfiguration.getItemAt(i);
			// Matches by Configuration.equals. If no item matches, the selection is left
			// unchanged.
			if(ci.getConfiguration().equals(config)){
				boxAvailableConfiguration.setSelectedIndex(i);
				return;
			}
		}
    }
}

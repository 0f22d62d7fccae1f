/*
 * Combo box for choosing an existing configuration from the readable user and system stores of
 * ConfigurationManager. initBox adds user configurations first and system ones after, sorts each
 * group by name, moves any Default entry to the head of its group and marks the current
 * configuration as active. reselectDefault selects the item the user last chose, or else the first
 * with the preselected scope, or else the first item. When nothing is readable, it locks the panel
 * disabled. A client property named "ignore" keeps the item listener from recording selections
 * made by code, so configurationItem tracks only user choices.
 */
package com.inet.setup.panels.widget;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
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

public class ConfigurationSelectionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final InstallerFrame parent;
	
	private JComboBox boxAvailableConfiguration;
	
	private JPanel pnlActiveConfigurationDialog;
	
	private String userName;
	
	/**
	 * Once true, setEnabled keeps every control disabled whatever is requested; the only
	 * assignment passes true, so it stays set for the panel's lifetime.
	 */
	private boolean forceDisabled = false;

	private int allowedScope;
	
	private int preselectedScope;
	
	/**
	 * The configuration the user last picked; rebuilds try to select it again by Configuration
	 * equality.
	 */
	private ConfigurationItem configurationItem = null;

    /**
     * The constructor.
     * 
     * @param parent
     *            The parent.
     */
    @SuppressWarnings("unchecked")
    public ConfigurationSelectionPanel(InstallerFrame parent, int preselectedScope, String defaultConfiguration, int allowedScope, String userName) {
        this.parent = parent;
        this.allowedScope = allowedScope;
        this.userName = userName;
        this.preselectedScope = preselectedScope;
        setLayout(new BorderLayout());
        // createConfigSelectionPanel creates the combo box, so it must run before initBox uses it.
        add(createConfigSelectionPanel(), BorderLayout.CENTER);

    	initBox();
    	
    	// Registered after the first fill, so the initial selection is never recorded as a user
    	// choice.
    	boxAvailableConfiguration.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED && boxAvailableConfiguration.getClientProperty("ignore") == null) {
                	setAvailableConfiguration((ConfigurationItem) e.getItem());
                }
            }        	
        });

    }

    /**
     * Builds and returns the panel to choose the active configuration.
     * 
     * @return The panel to choose the active configuration.
     */
    private JPanel createConfigSelectionPanel() {

        // Active configuration dialog
        pnlActiveConfigurationDialog = new JPanel(new GridBagLayout());
        pnlActiveConfigurationDialog.setName("pnlActiveConfigurationDialog");
        boxAvailableConfiguration = new JComboBox();
        boxAvailableConfiguration.setName("boxAvailableConfiguration");
        pnlActiveConfigurationDialog.add(boxAvailableConfiguration, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        
        return pnlActiveConfigurationDialog;
    }

	public void updateBox(int allowedScope, int preselectedScope) {
		this.allowedScope = allowedScope;
		this.preselectedScope = preselectedScope;
		initBox();
		// Runs with the listener active, but initBox has already left an item selected whenever
		// the box is non-empty, so this call then returns early and records nothing.
		reselectDefault();
	}

	@SuppressWarnings("unchecked")
	private void initBox() {
		// prevent combo box listening component
		boxAvailableConfiguration.putClientProperty("ignore", Boolean.TRUE);
		// create configurations
		Configuration[] system_confs = null;
		Configuration[] user_confs = null;
		ConfigurationManager cm = ConfigurationManager.getInstance();
		// Each listed configuration is compared to this by reference to decide which item is shown
		// as active.
		Configuration currentConfig = cm.getCurrent();

		// check scope before add item to combo box (1 = system, 2 = user)
		boxAvailableConfiguration.removeAllItems();
		// Number of user entries, used as the insert position that puts a system Default at the
		// top of the system group.
		int currentBoxSize = 0;
		try {
			if (1 != allowedScope && ConfigurationManager.isReadable(2)) {
				user_confs = getConfigurations(2);
                // Example: user configurations sorted as a, b, Default end up as Default, a, b,
                // because Default is inserted at index 0 after the others were appended.
                for (int i = 0; i < user_confs.length; i++) {
					Configuration configuration = user_confs[i];
					// inserts on top the Default if exist
					if ("Default".equalsIgnoreCase(configuration.getName())) {
						boxAvailableConfiguration.insertItemAt(new ConfigurationItem(configuration, parent, userName, configuration == currentConfig), 0);
					} else {
						boxAvailableConfiguration.addItem(new ConfigurationItem(configuration, parent, userName, configuration == currentConfig));
					}
				}
			}
			currentBoxSize = boxAvailableConfiguration.getModel().getSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failure while reading one scope is printed, and the other scope is still loaded.
		try {
			if (ConfigurationManager.isReadable(1)) {
				system_confs = getConfigurations(1);
				for (int i = 0; i < system_confs.length; i++) {
					Configuration configuration = system_confs[i];
					// inserts the Default on top of the system configurations if exist
					if ("Default".equalsIgnoreCase(configuration.getName())) {
						boxAvailableConfiguration.insertItemAt(new ConfigurationItem(configuration, parent, userName, configuration == currentConfig), currentBoxSize);
					} else {
						boxAvailableConfiguration.addItem(new ConfigurationItem(configuration, parent, userName, configuration == currentConfig));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the selection that addItem gave the first entry, so that reselectDefault decides
		// what is shown.
		boxAvailableConfiguration.setSelectedIndex(-1);
		// Runs while the ignore flag is set, so the automatic choice is not stored as the user's
		// pick.
		reselectDefault();
		// allow listening of combo box again
		boxAvailableConfiguration.putClientProperty("ignore", null);
	}

	private void reselectDefault() {
		// A remembered choice wins over the preselected scope as long as an equal configuration is
		// still listed.
		if (configurationItem != null) {
			for (int i = 0; i < boxAvailableConfiguration.getItemCount(); i++) {
				if (((ConfigurationItem)boxAvailableConfiguration.getItemAt(i)).getConfiguration().equals(configurationItem.getConfiguration())) {
					boxAvailableConfiguration.setSelectedIndex(i);
					break;
				}
			}
		}
		if (boxAvailableConfiguration.getSelectedItem() != null) {
			return;
		}
		// With entries [user Default, user a, system Default] and preselectedScope 1, index 2 is
		// chosen; if no entry has that scope, index 0 is used.
		if (boxAvailableConfiguration.getItemCount() > 0) {		
			int index = 0;
			for (int i = 0; i < boxAvailableConfiguration.getItemCount(); i++) {
				if(((ConfigurationItem)boxAvailableConfiguration.getItemAt(i)).getScopeValue() == preselectedScope) {
					index = i;
					break;
				}
			}
			boxAvailableConfiguration.setSelectedIndex(index);	
		} else {
			// An empty box means no configurations were readable, so the panel is locked disabled
			// through setEnabled.
			forceDisabled(true);
		}		
	}
    
    public String getConfigScope() {
    	// Returns "temp" when the box is empty; otherwise it relies on reselectDefault having
    	// selected an item.
    	if (boxAvailableConfiguration.getModel().getSize() > 0) {
        	ConfigurationItem selectedItem = (ConfigurationItem) boxAvailableConfiguration.getSelectedItem();
			return Constants.getScopeName(selectedItem.getConfiguration().getScope());
        } 
        return "temp";
    }
    
    public String getConfigName() {
    	if (boxAvailableConfiguration.getModel().getSize() > 0) {
        	ConfigurationItem selectedItem = (ConfigurationItem) boxAvailableConfiguration.getSelectedItem();
			return selectedItem.getConfigurationName();
        } 
        return "";
    }
    
    public String getConfig() {
    	if (boxAvailableConfiguration.getModel().getSize() > 0) {
    		return ((ConfigurationItem) boxAvailableConfiguration.getModel().getSelectedItem()).getConfiguration().toString();
    	}
    	return "";
    }

	public String getConfigForSummary() {
		if (boxAvailableConfiguration.getModel().getSize() > 0) {
			return ((ConfigurationItem) boxAvailableConfiguration.getModel().getSelectedItem()).toString();
		}
		return "";
	}

	private Configuration[] getConfigurations(int scope) {
		Configuration[] system_confs = ConfigurationManager.getInstance().getAll(scope);
		// Sorts by name ignoring case, so Default falls wherever "d" sorts among the names before
		// initBox moves it.
		Arrays.sort(system_confs, new Comparator<Configuration>() {
			public int compare(Configuration o1, Configuration o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		return system_confs;
	}

	@Override
	public void setEnabled(boolean enabled) {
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
	
	private void forceDisabled(boolean b) {
		forceDisabled = b;
	}

	public boolean hasConfigurations() {
		if (boxAvailableConfiguration != null && boxAvailableConfiguration.getItemCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isForceDisabled() {
		return forceDisabled;
	}

	public void setPreselectedScope(int newPreselectedScope) {
		preselectedScope = newPreselectedScope;
		// Clears the selection under the ignore flag, so reselectDefault can apply the remembered
		// choice or the new scope without recording it as a user pick.
		boxAvailableConfiguration.putClientProperty("ignore", Boolean.TRUE);
		boxAvailableConfiguration.setSelectedIndex(-1);
		reselectDefault();
		boxAvailableConfiguration.putClientProperty("ignore", null);
	}
	
	private void setAvailableConfiguration(ConfigurationItem configurationItem) {
		this.configurationItem = configurationItem;
	}
}

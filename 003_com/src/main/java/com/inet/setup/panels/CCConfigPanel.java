/*
 * Lets the user set the remote interface, ad hoc option, listener port and login settings for a
 * configuration, and fills the widgets from the configuration source chosen earlier in the
 * installer. panelActivate reads the filtered variables and, depending on SELECTED, loads a stored
 * configuration, a properties file or new defaults. It overwrites the widgets only when that
 * source differs from the one seen at the last activation, because chosenConfigId is kept between
 * activations. isValidated checks both subpanels, keeps the master password and calls panelFinish,
 * which merges the settings into the ADD_TO_CONFIG JSON and the summary. LocalBehavior turns the
 * login panel on or off with the remote switch.
 */
package com.inet.setup.panels;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.inet.setup.GUIUtils;
import com.inet.setup.panels.util.JsonCreator;
import com.inet.setup.panels.widget.GeneralConfigPanel;
import com.inet.setup.panels.widget.LoginConfigPanel;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CCConfigPanel extends AbstractPanel {

	private final static long serialVersionUID = 1L;

	private JPanel localPanel;

	private GeneralConfigPanel pnlGeneralConfig;

	private LoginConfigPanel pnlRemoteInterface;

	private JLabel lblEditConfig;

	private FilteredVariables filteredVariables;

	/**
	 * The stored configuration whose values fill the widgets; it is null on the properties-file
	 * and new-configuration paths.
	 */
	private Configuration config;

	/**
	 * The source used at the last activation: the configuration id, the properties file path, the
	 * CONFIG_NAME or the marker CreateNew. Comparing a new source against it decides whether the
	 * widgets are filled again.
	 */
	private String chosenConfigId;

	/**
	 * Taken from the login panel in isValidated and written to REMOTE_ADMIN_PASSWORD by
	 * panelFinish; when it is empty no password line goes into the summary.
	 */
	private String masterPassword = ""; //$NON-NLS-1$

	/**
	 * True when remotelogin.xml exists in INSTALL_PATH; it is passed to LoginConfigPanel when the
	 * GUI is built.
	 */
	private boolean oldPasswordExists;

	private LocalBehavior localBehavior = new LocalBehavior();

	public CCConfigPanel(InstallerFrame parent, InstallData idata) {
		super(parent, idata, parent.langpack.getString("CCConfigPanel.heading"), null, null, "com/inet/setup/images/Database48.png"); //$NON-NLS-1$ 

	}

	@Override
	public Map<String, String> getRequiredVariables() {
		HashMap<String, String> requiredVariables = new HashMap<String, String>();
		requiredVariables.put("PORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("ADD_TO_CONFIG", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("SELECTED", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("SELECTED_PROPERTY", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("SCOPE_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("CONFIG_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("INSTALL_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("REMOTE_ADMIN_PASSWORD", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("SCOPE_CONFIG", ""); //$NON-NLS-1$ //$NON-NLS-2$
		requiredVariables.put("CONFIG_NAME_XML", ""); //$NON-NLS-1$ //$NON-NLS-2$

		return requiredVariables;
	}

	@Override
	public void panelActivate() {
		this.idata.getStatHandler().notifyPanelActivation(this);
		filteredVariables = readFilteredVariables(getRequiredVariables());
		String variable = filteredVariables.getVariable("INSTALL_PATH"); //$NON-NLS-1$
		if (variable != null) {
			// This is computed before super.panelActivate() so that initPanelGUI can pass it to
			// LoginConfigPanel.
			oldPasswordExists = new File(variable, "remotelogin.xml").exists(); //$NON-NLS-1$
		}
		super.panelActivate();
		// It is a server installation if any of these five packs is selected; this decides whether
		// panelFinish records the port.
		boolean isServer = idata.getRules().isConditionTrue("izpack.selected.CCRunTime") || //$NON-NLS-1$
				idata.getRules().isConditionTrue("izpack.selected.CCService") || //$NON-NLS-1$
				idata.getRules().isConditionTrue("izpack.selected.CCDeamon") || //$NON-NLS-1$
				idata.getRules().isConditionTrue("izpack.selected.CCIIS") || //$NON-NLS-1$
				idata.getRules().isConditionTrue("izpack.selected.CCApache"); //$NON-NLS-1$
		this.pnlGeneralConfig.setServerInstallation(isServer);


		// This starts as true so that a configuration found below is applied, and each branch sets
		// it again by comparing its source with chosenConfigId before it updates that field.
		boolean configIsNewOrChanged = true;
		// Any exception in this block, such as a null SELECTED, ends it silently; the code after
		// it then works with whatever config holds.
		try {
			ConfigurationManager configManager = ConfigurationManager.getInstance();
			String scopeName = filteredVariables.getVariable("SCOPE_NAME"); //$NON-NLS-1$
			int scope = Constants.getScopeValue(scopeName);
			String selectedConfigImport = filteredVariables.getVariable("SELECTED"); //$NON-NLS-1$
			this.pnlRemoteInterface.setSelectedConfigAction(selectedConfigImport);
			this.pnlRemoteInterface.setServletInstallationFlag(idata.getRules().isConditionTrue("installservlet"));
			if (selectedConfigImport.equalsIgnoreCase("CREATE_FROM_LOCAL")) { //$NON-NLS-1$
				String selectedProperty = filteredVariables.getVariable("SELECTED_PROPERTY"); //$NON-NLS-1$
				// SELECTED_PROPERTY has the form scope::id, so S::X gives scope name S and
				// configuration id X; here the scope comes from this value and not from
				// SCOPE_NAME.
				String[] split = selectedProperty.split("::"); //$NON-NLS-1$
				configIsNewOrChanged = !split[1].equals(chosenConfigId);
				this.chosenConfigId = split[1];
				config = configManager.get(Constants.getScopeValue(split[0]), split[1]);
			} else if (selectedConfigImport.equalsIgnoreCase("CREATE_FROM_PROPS")) { //$NON-NLS-1$
				config = null;
				String selectedProperty = filteredVariables.getVariable("SELECTED_PROPERTY", ""); //$NON-NLS-1$
				configIsNewOrChanged = !selectedProperty.equals(chosenConfigId);
				this.chosenConfigId = selectedProperty;
				Properties properties = new Properties();
				FileInputStream fis = null;
				try {
					// load a properties file
					properties.load(fis = new FileInputStream(selectedProperty));
					// The file's values are applied only when it has entries and its path has
					// changed. The port and login URL are set only when not empty, and remote is
					// switched on only for the value true in any letter case.
					if (!properties.isEmpty() && configIsNewOrChanged) {
						pnlGeneralConfig.setActivateRemote(String.valueOf(Boolean.TRUE).equalsIgnoreCase(properties.getProperty("remoteInterface.enabled"))); //$NON-NLS-1$
						if (properties.getProperty("permission.loginurl") != null && properties.getProperty("permission.loginurl").length() > 0) { //$NON-NLS-1$ //$NON-NLS-2$
							pnlRemoteInterface.setLoginURL(properties.getProperty("permission.loginurl")); //$NON-NLS-1$
						}
						if (properties.getProperty("listener.port") != null && properties.getProperty("listener.port").length() > 0) { //$NON-NLS-1$ //$NON-NLS-2$
							pnlGeneralConfig.setPort(properties.getProperty("listener.port")); //$NON-NLS-1$
						}
					}
				} catch (Throwable er) {
					// an unreadable properties file is ignored
				} finally {
					// The stream is closed whether loading worked or not; a failure to close is
					// only logged.
					try {
						if (fis != null) {
							fis.close();
						}
					} catch (IOException er) {
						Debug.error(er);
					}
				}
			} else if (selectedConfigImport.equalsIgnoreCase("CREATE_NEW")) { //$NON-NLS-1$
				// CreateNew marks the new-configuration source. The widgets are reset to remote
				// on, an empty login URL and port 9000 only when first switching to it, so the
				// user's edits stay when they come back to this panel.
				configIsNewOrChanged = !"CreateNew".equals(chosenConfigId); //$NON-NLS-1$
				this.chosenConfigId = "CreateNew"; //$NON-NLS-1$
				config = null;
				if (configIsNewOrChanged) {
					pnlGeneralConfig.setActivateRemote(Boolean.TRUE);
					pnlRemoteInterface.setLoginURL(""); //$NON-NLS-1$
					pnlGeneralConfig.setPort("9000"); //$NON-NLS-1$
				}
			} else {
				// Any other choice reads the configuration named CONFIG_NAME in the SCOPE_NAME
				// scope.
				String name = filteredVariables.getVariable("CONFIG_NAME"); //$NON-NLS-1$
				configIsNewOrChanged = !name.equals(chosenConfigId); 
				this.chosenConfigId = name; 
				config = configManager.get(scope, chosenConfigId);
			}

		} catch (Exception er) {
			// do nothing here
		}

		// Fills the widgets from a stored configuration. A missing or empty port or login URL
		// keeps the current value. A missing remote flag means on, and a missing ad hoc value or
		// login type becomes on and automatic. Without a display the stored ad hoc value is
		// ignored and ad hoc is set on.
		if (config != null && configIsNewOrChanged) {
			if (config.get("listener.port") != null && config.get("listener.port").length() > 0) { //$NON-NLS-1$//$NON-NLS-2$
				this.pnlGeneralConfig.setPort(config.get("listener.port")); //$NON-NLS-1$	
			}
			if (config.get("remoteInterface.enabled") != null) { //$NON-NLS-1$
				this.pnlGeneralConfig.setActivateRemote(String.valueOf(Boolean.TRUE).equalsIgnoreCase(config.get("remoteInterface.enabled"))); //$NON-NLS-1$
			} else {
				this.pnlGeneralConfig.setActivateRemote(Boolean.TRUE);
			}
			if (config.get("permission.loginurl") != null && config.get("permission.loginurl").length() > 0) { //$NON-NLS-1$//$NON-NLS-2$
				this.pnlRemoteInterface.setLoginURL(config.get("permission.loginurl")); //$NON-NLS-1$	
			}
			if (config.get("adhoc.enabled") != null && config.get("adhoc.enabled").length() > 0 && !GraphicsEnvironment.isHeadless()) { //$NON-NLS-1$//$NON-NLS-2$
				this.pnlGeneralConfig.setAdhocSelected(String.valueOf(Boolean.TRUE).equalsIgnoreCase(config.get("adhoc.enabled"))); //$NON-NLS-1$ 
			} else {
				this.pnlGeneralConfig.setAdhocSelected(Boolean.TRUE);
			}
			if (config.get("permission.logintype") != null && config.get("permission.logintype").length() > 0) { //$NON-NLS-1$//$NON-NLS-2$
				this.pnlRemoteInterface.setPermissionType(config.get("permission.logintype")); //$NON-NLS-1$  
			} else {
				this.pnlRemoteInterface.setPermissionType("automatic"); //$NON-NLS-1$ // set this by default
			}
			// Refreshes the login-type combo box after the type has been set.
			this.pnlRemoteInterface.updateCmbboxPermissionLogin();
		}
	}

	public void panelFinish() {
		String variable = filteredVariables.getVariable("ADD_TO_CONFIG"); //$NON-NLS-1$
		HashMap<String, String> map = null;
		// Existing ADD_TO_CONFIG JSON is the starting point. If it is blank, or parsing throws
		// IllegalArgumentException or NullPointerException, an empty map is used and the earlier
		// entries are dropped.
		if (variable != null && variable.trim().length() > 0) {
			try {
				map = JsonCreator.createMapFromJson(variable);
			} catch (IllegalArgumentException iae) {
				map = new HashMap<String, String>();
			} catch (NullPointerException npe) {
				map = new HashMap<String, String>();
			}
		} else {
			map = new HashMap<String, String>();
		}
		// The keys set below replace entries of the same name from the parsed JSON.
		map.put("remoteInterface.enabled", pnlGeneralConfig.isActivateRemote() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put("permission.loginurl", pnlRemoteInterface.getLoginURL()); //$NON-NLS-1$
		// The IP filter is stored, and shown in the summary, only when there is no display.
		if (GraphicsEnvironment.isHeadless()) {
			map.put("remoteInterface.ipfilter", pnlRemoteInterface.getIPFilter()); //$NON-NLS-1$
		}
		map.put("adhoc.enabled", pnlGeneralConfig.isAdhocSelected() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
		map.put("permission.logintype", pnlRemoteInterface.getPermissionType()); //$NON-NLS-1$ 
		// Only a server installation records PORT and listener.port; listener.port falls back to
		// 9000 when the general panel is disabled.
		if (pnlGeneralConfig.isServerInstallation()) {
			filteredVariables.setVariable("PORT", pnlGeneralConfig.getPort()); //$NON-NLS-1$
			// put the value to summary handler
			this.putToSummary(parent.langpack.getString("CCConfigPanel.port"), filteredVariables.getVariable("PORT"), 0); //$NON-NLS-1$ //$NON-NLS-2$


			map.put("listener.port", pnlGeneralConfig.isEnabled() ? pnlGeneralConfig.getPort() : "9000"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		filteredVariables.setVariable("ADD_TO_CONFIG", JsonCreator.createJsonFromMap(map)); //$NON-NLS-1$ 
		filteredVariables.setVariable("REMOTE_ADMIN_PASSWORD", masterPassword); //$NON-NLS-1$
		// SCOPE_CONFIG joins the scope name and CONFIG_NAME_XML with a slash, so S and c.xml give
		// S/c.xml.
		filteredVariables.setVariable("SCOPE_CONFIG", filteredVariables.getVariable("SCOPE_NAME") + "/" + filteredVariables.getVariable("CONFIG_NAME_XML")); //$NON-NLS-1$ //$NON-NLS-2$
		if (masterPassword.length() > 0) {
			// The summary shows one asterisk for each character other than a line break, so abc
			// becomes ***.
			putToSummary(parent.langpack.getString("OraclePanel.AdminPassword"), masterPassword.replaceAll(".", "*"), 5); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (GraphicsEnvironment.isHeadless()) {
			putToSummary(parent.langpack.getString("CCConfigPanel.remoteIPFilter"), pnlRemoteInterface.getIPFilter(), 2); //$NON-NLS-1$
		}
		putToSummary(parent.langpack.getString("CCConfigPanel.permission.login"), pnlRemoteInterface.getPermissionTypeI18N(), 3); //$NON-NLS-1$  
		putToSummary(parent.langpack.getString("CCConfigPanel.remoteServletUrl"), pnlRemoteInterface.getLoginURL(), 4); //$NON-NLS-1$ 
		putToSummary(parent.langpack.getString("CCConfigPanel.remote.activate.long"), pnlGeneralConfig.isActivateRemote() ? parent.langpack.getString("installer.yes") : parent.langpack.getString("installer.no"), 1); //$NON-NLS-1$ //$NON-NLS-2$ 
		putToSummary(parent.langpack.getString("AdhocActivationPanel.activateAdhoc"), pnlGeneralConfig.isAdhocSelected() ? parent.langpack.getString("installer.yes") : parent.langpack.getString("installer.no"), 6); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean isValidated() {
		
		JComponent reselecet = null;
		// The general panel is checked before the login panel; the first one that fails gets its
		// returned component focused and stops validation.
		reselecet = this.pnlGeneralConfig.isValidated();
		if (pnlGeneralConfig != null && reselecet != null) {
			reselecet.requestFocus();
			return false;
		}
		reselecet = this.pnlRemoteInterface.isValidated();
		if (pnlRemoteInterface != null && reselecet != null) {
			reselecet.requestFocus();
			return false;
		}
		// The password has to be read before panelFinish, which copies it into
		// REMOTE_ADMIN_PASSWORD.
		this.masterPassword = this.pnlRemoteInterface.getMasterPassword();
		this.panelFinish();
		return super.isValidated();
	}

	@Override
	public JPanel initPanelGUI() {
		this.localPanel = new JPanel();
		this.localPanel.setBorder(BorderFactory.createEmptyBorder());
		this.localPanel.setLayout(new GridBagLayout());
		this.lblEditConfig = new JLabel(parent.langpack.getString("CCConfigPanel.additional.config")); //$NON-NLS-1$
		this.pnlGeneralConfig = new GeneralConfigPanel(parent, "9000", this); //$NON-NLS-1$
		this.pnlGeneralConfig.setName("pnlGeneralConfig");
		this.pnlGeneralConfig.addActionListener(localBehavior);
		// Needs oldPasswordExists and filteredVariables from panelActivate, and starts from the
		// current state of the remote switch.
		this.pnlRemoteInterface = new LoginConfigPanel(parent, this, oldPasswordExists, pnlGeneralConfig.isActivateRemote(), filteredVariables.getVariable("INSTALL_PATH"), filteredVariables.getVariable("SELECTED")
				, idata.getRules().isConditionTrue("installservlet") //$NON-NLS-1$
		);
		this.pnlRemoteInterface.setName("pnlRemoteInterface");
		this.localPanel.add(lblEditConfig, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP_HALF, 0, 0));
		this.localPanel.add(pnlGeneralConfig, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
		this.localPanel.add(pnlRemoteInterface, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0));
		// The empty filler in row 4 takes all the spare height so the content stays at the top;
		// row 3 is not used.
		this.localPanel.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils.INSETS_BOTTOM, 0, 0));
		this.recalcWidthForComponent(pnlGeneralConfig.getComponentsForWidthCalculation(), pnlRemoteInterface.getComponentsForWidthCalculation());
		return localPanel;
	}
	
	/**
	 * Keeps the login panel enabled only while the general panel sends true as its action command.
	 */
	private class LocalBehavior implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(CCConfigPanel.this.pnlGeneralConfig)) {
				String actionCommand = e.getActionCommand();
				// parseBoolean is true only for true in any letter case; any other command,
				// including null, disables the login panel.
				if (Boolean.parseBoolean(actionCommand))
					CCConfigPanel.this.pnlRemoteInterface.setEnabled(true);
				else
					CCConfigPanel.this.pnlRemoteInterface.setEnabled(false);
			}
		}
	}
}

/*
 * Wraps a Configuration for display in a combo box. The label combines a localized scope text, the
 * user name for non-system scopes and the configuration name, and is put in brackets when the item
 * is marked active.
 */
package com.inet.setup.panels.widget;

import com.inet.report.config.Configuration;
import com.izforge.izpack.installer.InstallerFrame;

public class ConfigurationItem {

	private final Configuration c;

	private final InstallerFrame parent;

	private final String userName;

	private final boolean active;

	public ConfigurationItem(Configuration c, InstallerFrame parent, String userName) {
		this(c, parent, userName, false);
	}

	public ConfigurationItem(Configuration c, InstallerFrame parent, String userName, boolean active) {
		this.c = c;
		this.parent = parent;
		this.userName = userName;
		this.active = active;
	}

	/**
	 * For a user-scope entry named Default owned by user x, the label is the localized user text
	 * followed by " (x) / Default"; any scope other than 1 or 2 is shown as temp.
	 */
	public String toString() {
		String localScope = "";
		if (c.getScope() == 1) {
			localScope = parent.langpack.getString("ConfigurationInputPanel.system");
		} else if (c.getScope() == 2) {
			localScope = parent.langpack.getString("ConfigurationInputPanel.user") + " (" + userName + ")";
		} else {
			localScope = parent.langpack.getString("ConfigurationInputPanel.temp") + " (" + userName + ")";
		}
		String string = localScope + " / " + c.getName();
		if (active) {
			return "[" + string + "]"; 
		}
		return string;
	}

	public Configuration getConfiguration() {
		return c;
	}

	public String getConfigurationName() {
		return c.getName();
	}

	public int getScopeValue() {
		return c.getScope();
	}

	/**
	 * Scope 1 maps to SYSTEM, 2 to USER and every other value to TEMP.
	 */
	public String getScopeName() {
		if (c.getScope() == 1) {
			return "SYSTEM";
		} else if (c.getScope() == 2) {
			return "USER";
		} else {
			return "TEMP";
		}
	}
}

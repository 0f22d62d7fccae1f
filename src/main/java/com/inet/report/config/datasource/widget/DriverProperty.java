package com.inet.report.config.datasource.widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * The Driver property class is a container and stores property information for a driver.
 * 
 */
public class DriverProperty {

	private final String name;
	private final String group;
	private final String groupDisplayName;
	private String defaultValue;
	private int type;
	private String displayName;
	private Map valueChoice;
	private String help;

	/**
	 * Creates a new Driver property.
	 */
	DriverProperty(final String name, final String group, final String groupDisplayName, final String type,
			final String defValue) {
		this.name = name;
		this.group = group;
		this.groupDisplayName = groupDisplayName;
		setType(type);
		this.defaultValue = defValue;
	}

	/**
	 * Creates a driver property of a plugin with its type number (see {@link #getType()}).
	 */
	protected DriverProperty(final String name, final String group, final int type, final String defValue,
			final Map valueChoice) {
		this(name, group, null, null, defValue);
		this.type = type;
		this.valueChoice = valueChoice;
	}

	/**
	 * Maps the type name to a number: Integer 2, Boolean 3, File 4, File(jar,zip) 5, SearchCatalog
	 * 6, Password 7, Folder 8, Hidden 9; null or any other name gives 1.
	 */
	void setType(final String type) {
		if ("Integer".equals(type)) {
			this.type = 2;
		} else if ("Boolean".equals(type)) {
			this.type = 3;
		} else if ("File(jar,zip)".equals(type)) {
			this.type = 5;
		} else if ("File".equals(type)) {
			this.type = 4;
		} else if ("SearchCatalog".equals(type)) {
			this.type = 6;
		} else if("Password".equals(type)) {
			this.type = 7;
		} else if("Folder".equals(type)) {
			this.type = 8;
		} else if("Hidden".equals(type)) {
			this.type = 9;
		} else {
			this.type = 1;
		}
	}

	/**
	 * Returns the group name for this property.<br>
	 * The group name is the language independent key for language dependent group names.<br>
	 *
	 * @return the group name.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Returns the group name for this property.<br>
	 * The returned group name is language dependent.<br>
	 * <br>
	 * If you prefer a language independent group name you
	 * can get it by the method getGroup().<br>
	 *
	 * @return the group name.
	 * @see #getGroup()
	 */
	public String getGroupDisplayName() {
		return groupDisplayName;
	}

	/**
	 * Returns the name for this property.
	 *
	 * @return the param name.
	 */
	public String getName() {
		// The name getters return an empty string instead of null, so callers can compare them
		// without a null check.
		return name != null ? name : "";
	}

	/**
	 * Sets property display name.
	 */
	void setDisplayName(final String s) {
		displayName = s;
	}

	/**
	 * Returns the property name for display in UI.
	 *
	 * @return the DriverProperty name for display.
	 */
	public String getDisplayName() {
		return displayName != null ? displayName : "";
	}

	/**
	 * Set the driver hint for this property.
	 */
	void setHelp(final String help) {
		this.help = help;
	}

	/**
	 * Returns the driver hint for this property.
	 *
	 * @return help string.
	 */
	public String getHelp() {
		return help != null ? help : "";
	}

	/**
	 * Returns the property type for this parameter
	 *
	 * @return the parameter type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets property value. Default is "";
	 *
	 * @param val
	 *            the value.
	 */
	public void setDefaultValue(final String val) {
		this.defaultValue = val;
	}

	/**
	 * Returns the property default value for this parameter
	 *
	 * @return the default value.
	 */
	public String getDefaultValue() {
		return defaultValue != null ? defaultValue : "";
	}

	/**
	 * Sets a string incl. hint which is displayed in the combo box.
	 *
	 * @param key
	 *            the key (e.g 'ORACLE8')
	 * @param text
	 *            text (e.g 'Oracle 8')
	 */
	void setValueChoiceEntry(final String key, final String text) {
		if (valueChoice == null) {
			// Created lazily, so getValueChoice returns null until the first entry; LinkedHashMap
			// keeps the insertion order for the combo box.
			valueChoice = new LinkedHashMap();
		}
		// Setting a key a second time replaces its text but keeps its original position.
		valueChoice.put(key, text);
	}

	/**
	 * Returns all value choices, combo box entries, for this parameter.
	 *
	 * @return value choices
	 */
	public Map getValueChoice() {
		return valueChoice;
	}

	/**
	 * Returns whether this parameter has at least one value choice.
	 */
	public boolean hasValueChoice(){
		// Use this instead of checking getValueChoice for null, which can be null or empty.
		return (valueChoice != null && valueChoice.size() > 0);
	}
	/**
	 * Returns a debug string of this DriverProperty.
	 *
	 * @return name, displayname, type
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append(name).append(" ").append(displayName).append(" type:").append(type);
		return sb.toString();
	}

}

package com.inet.report.config.datasource.widget;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * The DriverStyleSheet class is a container and stores the style sheet extra
 * information for a driver.
 *
 */
public class DriverStyleSheet {

	/**
	 * The display name of the driver.
	 */
	private final String displayName;

	/**
	 * The driver class name.
	 */
	private final String className;

	/**
	 * The url description string.
	 */
	private final String url;

	/**
	 * The help for driver specific property parameter fields.
	 */
	private String help = null;

	/**
	 * Description for this driver.
	 */
	private String description = null;

	/**
	 * The list of display settings and properties used to connect to a
	 * database.<br>
	 */
	private final ArrayList drvProperties = new ArrayList();

	/**
	 * The list of i-net global display settings and properties.<br>
	 */
	private final ArrayList inetProperties = new ArrayList();

	/**
	 * The company of this driver.
	 */
	private String driverCompany = null;

	/**
	 * Create new DriverStyleSheet.
	 */
	DriverStyleSheet( final String displayName, final String driverClass, final String driverCompany, final String url ) {
		this.displayName = displayName;
		this.className = driverClass;
		this.driverCompany = driverCompany;
		this.url = url;
	}

	/**
	 * Creates the style sheet of a plugin's data source with its properties.
	 */
	protected DriverStyleSheet( final String displayName, final String driverCompany, final String url, final List<DriverProperty> properties ) {
		this( displayName, null, driverCompany, url );
		for( DriverProperty prop : properties ) {
			addDriverProperty( prop );
		}
	}

	/**
	 * Returns the display name of the driver.
	 *
	 * @return the display name of this DriverStyleSheet.
	 */
	public String getDisplayName() {
			return displayName != null ? displayName : "";
	}

	/**
	 * Returns the driver class name.
	 *
	 * @return the class name of this DriverStyleSheet.
	 */
	public String getDriverClassName() {
		return className != null ? className : "";
	}

	/**
	 * Returns the driver url name.
	 *
	 * @return the url of this DriverStyleSheet.
	 */
	public String getUrl() {
		return url != null ? url : "";
	}

	/**
	 * Add a property hint.
	 *
	 * @param help string to display in UI.
	 * @see #getHelp()
	 */
	public void addHelp(final String help) {
		this.help = help;
	}

	/**
	 * Returns the property hint.
	 *
	 * @return string.
	 */
	public String getHelp() {
		return help != null ? help : "";
	}

	/**
	 * Returns the driver hint.
	 *
	 * @return string.
	 */
	public String getDescription() {
		return description != null ? description : "";
	}

	/**
	 * Sets the driver hint.
	 *
	 * @param description the driver hint.
	 */
	void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Add a driver property to this DriverStyleSheet.
	 *
	 * @param prop
	 *            the property to add
	 */
	void addDriverProperty(final DriverProperty prop) {
		// Properties are split by group; the i-net group goes into a separate list that always
		// follows the driver properties in index order.
		if ("driver.group.inetproperties".equals(prop.getGroup())) {
			inetProperties.add(prop);
		} else {
			drvProperties.add(prop);
		}
	}

	/**
	 * Return the driver property with given name and group.
	 *
	 * @param group
	 *            the property group
	 * @param name
	 *            the property name
	 */
	DriverProperty getDriverProperty(final String group, final String name) {
		List list;

		// i-net properties are kept in their own list
		if ("driver.group.inetproperties".equals(group)) {
			list = inetProperties;
		} else {
			list = drvProperties;
		}

		int cnt = list.size();

		for (int i = 0; i < cnt; i++) {
			final DriverProperty prop = (DriverProperty) list.get(i);
			// Matches on both name and group; with duplicates the first added wins. The group
			// check is still needed because the driver list holds many groups.
			if (prop.getName().equals(name) && (group == null ? prop.getGroup() == null : group.equals(prop.getGroup()))) {
				return prop;
			}
		}

		return null; // not found
	}

	/**
	 * Return the count of driver properties for this driver.
	 */
	public int getPropertyCount() {
		return drvProperties.size() + inetProperties.size();
	}

	/**
	 * Return the driver property with given indexposition.<br>
	 *
	 * @param pos
	 * @see #getPropertyCount()
	 */
	public DriverProperty getDriverProperty(final int pos) {
		// Positions 0 to size-1 of the driver list come first, then the i-net list; for example
		// with 3 driver properties, pos 4 returns i-net property 1. Positions out of range throw
		// IndexOutOfBoundsException.
		final int sizeDBProperty = drvProperties.size();
		if (pos < sizeDBProperty) {
			return (DriverProperty) drvProperties.get(pos);
		} else {
			return (DriverProperty) inetProperties.get(pos - sizeDBProperty);
		}
	}

	/**
	 * Returns debug string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append(displayName).append(" ").append(className).append(" ").append(url);
		return sb.toString();
	}

	/**
	 * Returns the specific driver company.
	 */
	public String getDriverCompany() {
		// Unlike the other getters this returns null unchanged when no company was given.
		return driverCompany;
	}

}

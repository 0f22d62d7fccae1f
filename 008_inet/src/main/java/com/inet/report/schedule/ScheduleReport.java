package com.inet.report.schedule;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.util.AttributeIds;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * A <code>ScheduleReport</code> contains all information needed for generating
 * a report.
 * 
 */
public final class ScheduleReport {

    // The file and report is set over the properties.
    private Properties properties = new Properties();

    /**
     * Null means no dynamic properties class is set. A blank name is stored as null by the setter.
     */
    private String dynamicPropertiesClass;

    private String scheduleName;

    // The <code>ScheduleTask</code> that contains this report.
    private ScheduleTask task;

    /**
     * Creates a new report using the given arguments.
     * 
     * @param scheduleName
     *            The name of the report.
     * @param properties
     *            The properties for the report generation.
     * @param task
     *            The task this report is part of.
     */
    ScheduleReport(String scheduleName, Properties properties, ScheduleTask task) {
        this.task = task;
        this.scheduleName = scheduleName;

        // Properties are added through addProperty, so keys are lowercased and a blank key stops
        // adding the rest.
        addAllProperties(properties);
    }

    /**
     * Adds a property with the given key and value. The given key is then used
     * to read the value back.
     * 
     * @param key
     *            The key for the property, cannot be null or empty.
     * @param value
     *            The value for that property (e.g "/tests/xyz.rpt")
     * @throws ScheduleException
     *             thrown if key is empty or null
     */
    public void addProperty(String key, String value) throws ScheduleException {
        // No key?
        if (key == null || key.trim().length() == 0) {
            throw new ScheduleException(ScheduleUtils.localize("schedulereport.err.report_property_null_or_empty"), "SE0032");
        }

        // Keys are stored in lower case, and every lookup lowercases its key, so keys are
        // case-insensitive.
        key = key.toLowerCase();
        // An empty export format becomes "java", the same default that getErrorMessages assumes
        // when the key is absent.
        if ("export_fmt".equals(key) && (value == null || value.trim().length() == 0)) {
            value = "java";
        }

        // add property
        properties.setProperty(key, value);
    }

    /**
     * Gets the value with the name from the Report properties.
     * 
     * @param key
     *            The name of a report property (case independant).
     * @return The value for that property.
     */
    public String getPropertyValue(String key) {
        // The key must not be null.
        return properties.getProperty(key.toLowerCase());
    }

    /**
     * Full class name of the class that implements {@link DynamicProperties}
     * and is used to create dynamic properties.
     * 
     * @return Full class name of the dynamic properties object.
     */
    public String getDynamicPropertiesClass() {
        return dynamicPropertiesClass;
    }

    /**
     * Full class name of the class that implements {@link DynamicProperties}
     * and is used to create dynamic properties. An empty name is stored as
     * <code>null</code>.
     * 
     * @param dynamicPropertiesClass
     *            Full class name of the dynamic properties object.
     */
    public void setDynamicPropertiesClass(String dynamicPropertiesClass) {
        if (dynamicPropertiesClass != null && dynamicPropertiesClass.trim().length() == 0) {
            this.dynamicPropertiesClass = null;
        } else {
            this.dynamicPropertiesClass = dynamicPropertiesClass;
        }
    }

    /**
     * Determines whether a dynamic properties class is set.
     * 
     * @return true if dynamic properties class is set.
     */
    public boolean isDynamic() {
        return dynamicPropertiesClass != null && dynamicPropertiesClass.trim().length() != 0;
    }

    /**
     * Creates a new instance of the dynamic properties class.
     * 
     * @return The new {@link DynamicProperties} instance or <code>null</code> if it could not be created.
     */
    DynamicProperties createDynamicProperties() {
        try {
            // Needs a public no-argument constructor. Any failure, including a class that does not
            // implement DynamicProperties, yields null instead of an exception.
            return (DynamicProperties)BaseUtils.loadClass(dynamicPropertiesClass).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the unique name of this scheduled report. This name is given
     * during creation of this report. That name is needed for accessing and
     * changing from and to this report.
     * 
     * @return The name of this scheduled report.
     */
    public String getScheduleName() {
        return scheduleName;
    }

    /**
     * Adds all properties from the given <code>Properties</code> object to
     * this <code>ScheduleReport</code>.
     * 
     * @param props
     *            The properties to add to this <code>ScheduleReport</code>.
     */
    public void addAllProperties(Properties props) {
        if (props == null) {
            return;
        }

        // All keys must be Strings. Iteration follows hash order, so which properties are added
        // before a blank key stops the loop is not defined.
        String[] propertyNames = (String[])props.keySet().toArray(new String[props.size()]);
        try {
            for (int i = 0; i < propertyNames.length; i++) {
                addProperty(propertyNames[i].toLowerCase(), props.getProperty(propertyNames[i]));
            }
        } catch (ScheduleException ce) {
            // an empty property name stops adding the remaining properties
        }
    }

    /**
     * Returns all properties as a <code>Properties</code> object.
     * 
     * @return a copy of the properties of that task
     */
    public Properties getProperties() {
        // Works on a clone so callers can change the result without changing this report.
        Properties ret = (Properties)properties.clone();
        String reportProperty = ret.getProperty("report");

        URL repURL = null;
        try {
            // A value that parses as an absolute URL is used as is.
            repURL = new URL(reportProperty);
        } catch (MalformedURLException ex) {
        }
        if (repURL == null && reportProperty != null) {
            try {
                // Otherwise the value is treated as a file path. It becomes a file URL only if
                // that file can be opened.
                repURL = (new File(reportProperty)).toURI().toURL();
                // check existance
                repURL.openStream().close();
            } catch (MalformedURLException ex) {
            } catch (IOException ex) {
                // no correct file name?
                repURL = null;
            }
        }

        // If neither attempt succeeded, the original value is kept.
        if (repURL != null) {
            ret.setProperty("report", repURL.toString());
        }
        return ret;
    }

    /**
     * Removes a property from this report's properties.
     * 
     * @param key
     *            The key for the property to remove (cannot be
     *            <code>null</code>).
     */
    public void removeProperty(String key) {
        properties.remove(key.toLowerCase());
    }

    /**
     * Checks, if this <code>ScheduleReport</code> can be executed.
     * 
     * @return <code>true</code>, if the report can be executed,
     *         <code>false</code>, if not.
     */
    public boolean isValid() {
        return getErrorMessages().length == 0;
    }

    /**
     * Returns an array of error messages. If no error is encountered, the array
     * will be empty (an empty array is not <code>null</code>!). Currently
     * tests if there is a report property, if the file is a report file, if the
     * export format is enabled and if the dynamic properties class is usable.
     * Also tests if the task has a reference to this report object.
     * 
     * @return An array of strings containing the error messages of this report.
     */
    public String[] getErrorMessages() {
        ArrayList messagesList = new ArrayList();

        // check if task contains a report with this name
        ScheduleReport existingReport = task.getReport(scheduleName);
        // The report must be registered in its task under its name, compared ignoring case. It
        // must also be this very instance, since equals is not overridden.
        if (existingReport == null) {
            messagesList.add(ScheduleUtils.localize("schedulereport.err.report_not_found_in_task"));
        } else if (!equals(existingReport)) {
            messagesList.add(ScheduleUtils.localize("schedulereport.err.report_of_task_is_not_this"));
        }

        // check report property
        if (properties.getProperty("report") == null) {
            messagesList.add(ScheduleUtils.localize("schedulereport.err.report_property_not_set"));
        } else {
            String report = properties.getProperty("report");

            // test if it is a report based on an URL
            int type = 0;
            // A type of 0 means the report was not recognized. Exceptions from the URL or the
            // format check are swallowed, leaving the type as it was.
            try {
                type = AttributeIds.getReportFileType(new URL(report));
                if (!isFormatEnabled(report, properties.getProperty("export_fmt", "java"))) {
                    messagesList.add(ScheduleUtils.localize("schedulereport.err.not_enabled_export_format"));
                }
            } catch (Exception e) {
                // nop
            }

            // test if it is a report based on a file
            if (type == 0) {
                try {
                    // Second attempt: the value is read as a file path by prefixing "file:".
                    type = AttributeIds.getReportFileType(new URL("file:" + report));
                    String format = properties.getProperty("export_fmt", "java");
                    if (!isFormatEnabled(report, format)) {
                        messagesList.add(ScheduleUtils.localizeWithArg("schedulereport.err.not_enabled_export_format", format));
                    }
                } catch (Exception e) {
                    // nop
                }
            }

            // Neither form was recognized as a report file.
            if (type == 0) {
                // no valid report
                messagesList.add(ScheduleUtils.localize("schedulereport.err.file_not_a_report"));
            }
        }
        
        // A blank name was already turned into null by the setter, so only real names are checked.
        if (dynamicPropertiesClass != null) {
            try {
                Class<?> cls = BaseUtils.loadClass(dynamicPropertiesClass);
                if (!DynamicProperties.class.isAssignableFrom(cls)) {
                    messagesList.add(ScheduleUtils.localizeWithArg("schedulereport.err.dynamic_properties_not_implementing", dynamicPropertiesClass));
                }
                // Interfaces also carry the ABSTRACT modifier, so an interface name is reported
                // here as well.
                if ((cls.getModifiers() & Modifier.ABSTRACT) != 0) {
                    messagesList.add(ScheduleUtils.localizeWithArg("schedulereport.err.dynamic_properties_abstract", dynamicPropertiesClass));
                }
            } catch (ClassNotFoundException e) {
                messagesList.add(ScheduleUtils.localizeWithArg("schedulereport.err.dynamic_properties_not_found", dynamicPropertiesClass));
            }
        }
        return (String[])messagesList.toArray(new String[messagesList.size()]);
    }

    /**
     * Checks, if the specified format is enabled for exporting a report.
     * 
     * @param path The URL path as String of the report.
     * @param formatString The format.
     * @return <code>true</code>, if that format is enabled for that report,
     *         <code>false</code>, if not.
     * @throws ReportException if the report properties could not be genrated..
     */
    private static boolean isFormatEnabled(String path, String formatString) throws ReportException {
        // Loads the report through a new Engine for every check.
        Engine eng = new Engine();
        eng.setReportFile(path);
        String[] enabledFormats = eng.getReportProperties().getEnabledFormats();
        // No list of enabled formats means every format is allowed.
        if (enabledFormats != null) {
            StringList formatList = new StringList(enabledFormats);
            return formatList.contains(formatString);
        }
        return true;
    }

    /**
     * The string representation of the ScheduleReport.
     * 
     * @return The string representation of the ScheduleReport.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[ScheduleReport] ");
        buf.append("scheduleName=");
        buf.append(getScheduleName());

        return buf.toString();
    }

    /**
     * Maps lowercased property names to their type. Removing a property does not remove its type.
     */
    private HashMap propertyTypes = new HashMap();

    /**
     * Sets the type for a property. Use one of the types in
     * <code>PropertyTypes</code>.
     * 
     * @param propertyName
     *            The name of the property
     * @param propertyType
     *            The type of the property, one of the types in
     *            <code>PropertyTypes</code>
     * @throws ScheduleException
     *             If the propertyName does not exist in the properties of the
     *             <code>ScheduleReport</code> (not yet set).
     */
    public void setPropertyType(String propertyName, int propertyType) throws ScheduleException {
        // A type can only be set for a property that already has a value.
        String value = getPropertyValue(propertyName);
        if (value == null) {
            throw new ScheduleException(ScheduleUtils.localizeWithArg("schedulereport.set_property_type_not_defined", propertyName), "SE0033");
        }
        propertyTypes.put(propertyName.toLowerCase(), new Integer(propertyType));
    }

    /**
     * Gets the type for a property. If there is no type defined for the
     * property -1 is returned.
     * 
     * @param propertyName
     *            The name of the property. Must not be null.
     * @return The type that is defined for the property. If there is no
     *         defined type -1 is returned.
     * @see #setPropertyType(String, int)
     */
    public int getPropertyType(String propertyName) {
        // The name must not be null. -1 means no type was set.
        Integer iType = (Integer)propertyTypes.get(propertyName.toLowerCase());
        if (iType != null) {
            return iType.intValue();
        } else {
            return -1;
        }
    }
}

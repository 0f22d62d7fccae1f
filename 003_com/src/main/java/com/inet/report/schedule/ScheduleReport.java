package com.inet.report.schedule;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.util.AttributeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Class that represents a exported report that should be executed in the schedule task.
 * Multiple ScheduleReports can be added to a ScheduleTask so multiple reports can be
 * executed and saved on each execution cycle.
 * To generate report instructions there are also DynamicProperties which work during runtime
 */
public class ScheduleReport {
    /**
     * internal variable to store the ScheduleProperties object
     */
    private Properties properties = new Properties();
    /**
     * internal variable to store the name of the DynamicProperties class
     */
    private String dynamicPropertiesClass;
    /**
     * internal variable to store the name of the Schedule Report
     */
    private String scheduleName;
    /**
     * internal variable to set the ScheduleTask to which this Report belongs to
     */
    private ScheduleTask task;

    /**
     * Constructor to initialize an object of this class with the information to define the
     * schedule report.
     *
     * @param scheduleName The report name. This provides an identifier for this report.
     * @param properties Additional properties defining the report properties.
     * @param task The ScheduleTask to which this report will be added. This task can not be
     * changed after the creation of the object.
     */
    ScheduleReport(String scheduleName, Properties properties, ScheduleTask task) {
        // The task is fixed here and has no setter; validity checks later look this report up in
        // that task by name.
        this.task = task;
        this.scheduleName = scheduleName;
        // Keys are lower-cased on the way in, so lookups are case-insensitive.
        addAllProperties(properties);
    }
    
    
    /**
     * Sets a specified ScheduleProperty to a given value. If there is already a
     * ScheduleProperty that matches the given name, the value of the existing property
     * is overwritten. The property name is stored in lower case.
     * <br>If the property "export_fmt" is set to a null or empty value, the value "java" is used.
     *
     * @param name (cf. {@link #getPropertyValue(String)}
     * @param value A String as value to set to.
     *
     * @throws ScheduleException if the name is null or empty
     */
    public void addProperty(String name, String value) throws ScheduleException {
        // A blank or null name is rejected; a null value is passed to Properties and is not
        // checked here.
        if (name == null || name.trim().length() == 0) {
            throw new ScheduleException(Messages.getMsg("schedulereport.err.report_property_null_or_empty"), "SE0032");
        }
        String nameLc = name.toLowerCase();
        // No export_fmt => "java"
        if ("export_fmt".equals(nameLc) && (value == null || value.trim().length() == 0)) {
            // A blank export format is replaced by "java" so a format is always stored once the
            // key is present.
            value = "java";
        }

        properties.setProperty(nameLc, value);
    }

    /**
     * Returns the ScheduleProperty that matches the parameter value or null if a ScheduleProperty
     * with the given name could not be found.
     *
     * @param name The name of the ScheduleProperty.
     * @return The ScheduleProperty with the given name.
     */
    public String getPropertyValue(String name) {
        // Throws NullPointerException for a null name.
        return properties.getProperty(name.toLowerCase());
    }

    /**
     * Returns the name of the class with which the dynamic property may be created.
     *
     * @return The name of the class that will be executed.
     */
    public String getDynamicPropertiesClass() {
        return this.dynamicPropertiesClass;
    }

    /**
     * Sets the name of the class of the {@link DynamicProperties} interface which will be executed
     * to set additional properties for this ScheduleReport.
     * The class must implement the DynamicProperties interface and have a default constructor.
     * An empty name resets the class to null.
     *
     * @param dynmicPropertiesClass The name of the class of the DynamicProperties interface.
     */
    public void setDynamicPropertiesClass(String dynmicPropertiesClass) {
        // A blank name becomes null, while null stays null, so isDynamic and validation treat both
        // alike.
        if (dynmicPropertiesClass != null && dynmicPropertiesClass.trim().length() == 0) {
            this.dynamicPropertiesClass = null;
        } else {
            this.dynamicPropertiesClass = dynmicPropertiesClass;
        }
    }

    /**
     * Returns a boolean value to check if this report is dynamic, i.e. if a
     * {@link DynamicProperties} name was set for the dynamicPropertiesClass variable.
     *
     * @return Whether there as a DynamicProperties name set for the ScheduleReport.
     */
    public boolean isDynamic() {
        return dynamicPropertiesClass != null && dynamicPropertiesClass.trim().length() != 0;
    }

    /**
     * Any failure, including a missing class, wrong type, abstract class or no accessible default
     * constructor, yields null instead of an exception.
     */
    @SuppressWarnings({"Since15"})
    DynamicProperties createDynamicProperties() {
        try {
            Class<?> clazz = BaseUtils.classForName(dynamicPropertiesClass);
            // A class not implementing DynamicProperties fails the cast, which is caught and gives
            // null.
            return (DynamicProperties)clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the schedule name of this ScheduleProperties object.
     * @return The schedule name of this ScheduleProperties object.
     */
    public String getScheduleName() {
        return scheduleName;
    }

    /**
     * Adds a group of properties to the already existing properties. If a property in the argument
     * Properties already exists in this ScheduleReport, the already existing properties will be
     * replaced.
     *
     * @param addProperties The properties which should be added to the already existing properties.
     */
    public void addAllProperties(Properties addProperties) {
        if (addProperties == null) {
            return;
        }
        // Throws ArrayStoreException if a key is not a String.
        String[] pros = addProperties.keySet().toArray(new String[addProperties.size()]);
        try {
            // The first failing entry stops the loop and the rest of the properties are dropped
            // without notice.
            for (int i = 0; i < pros.length; i++) {
                addProperty(pros[i].toLowerCase(), addProperties.getProperty(pros[i]));
            }
        } catch (ScheduleException se) {
            // do nothing
        }
    }

    /**
     * Returns the properties for this report. Modifications on the returned properties will have
     * no effect on this ScheduleReport.
     *
     * @return All properties for this ScheduleReport.
     */
    public Properties getProperties() {
        // Works on a copy so the URL normalisation below never changes the stored value.
        Properties props = (Properties) properties.clone();
        String report = props.getProperty("report");
        URL url = null;
        try {
            // A null or relative "report" value fails URL parsing and is then tried as a file
            // path.
            url = new URL(report);
        } catch (MalformedURLException e1) {
            // ignore
        }
        if (url == null && report != null) {
            try {
                // Opening and closing the stream checks that the file is readable; if not, the
                // original value is kept. An unset "report" is not tried as a file.
                url = new File(report).toURI().toURL();
                url.openStream().close();
            } catch (MalformedURLException mfe) {
                // ignore
                url=null;
            } catch (IOException ioe) {
                url=null;
            }
        }
        if (url!=null) {
            props.setProperty("report", url.toString());
        }
        return props;
    }

    /**
     * Removes a property with this ScheduleReport.
     *
     * @param name The property name to remove.
     */
    public void removeProperty(String name) {
        // Removes only the value; any type set with setPropertyType stays.
        properties.remove(name.toLowerCase());
    }

    /**
     * Returns a boolean value of whether this ScheduleReport object is valid or not. Based on this value
     * it will be decided whether this ScheduleReport object can be added to a ScheduleTask object to
     * be executed.
     *
     * @return whether the ScheduleReport valid or not.
     */
    public boolean isValid() {
        return getErrorMessages().length == 0;
    }

    /**
     * Get the error messages for this report. If the messages array has a length of 0, then no errors
     * were found and the report properties are valid.
     *
     * @return The error messages.
     */
    @SuppressWarnings({"Since15"})
    public String[] getErrorMessages() {
        ArrayList<String> errors = new ArrayList<String>();
        // check if this report is registered in its task
        ScheduleReport form = task.getReport(scheduleName);
        if (form == null) {
            errors.add(Messages.getMsg("schedulereport.err.report_not_found_in_task"));
        } else if (!equals(form)) {
            errors.add(Messages.getMsg("schedulereport.err.report_of_task_is_not_this"));
        }

        // check if the report property is set
        if (properties.getProperty("report") == null) {
            errors.add(Messages.getMsg("schedulereport.err.report_property_not_set"));
        } else {
            // check if the report is actually a report
            String reportUrl = properties.getProperty("report");
            int type = 0;
            try {
                // First tries the value as a URL; a detected type of 0 means not a report.
                type = AttributeUtils.detectReportType(new URL(reportUrl));
                // get export format
                String format = properties.getProperty("export_fmt", "java");
                // check if export format is enabled
                if (!isFormatEnabled(reportUrl, format)) {
                    errors.add(Messages.getMsg("schedulereport.err.not_enabled_export_format"));
                }
            } catch (Exception e) {
                // ignore
            }
            // Falls back to treating the value as a file path by prefixing "file:".
            if (type == 0) {
                try {
                    type = AttributeUtils.detectReportType(new URL("file:"+reportUrl));
                    // get export format
                    String format = properties.getProperty("export_fmt", "java");
                    // check if export format is enabled
                    if (!isFormatEnabled(reportUrl, format)) {
                        errors.add(Messages.getMsgFormatted("schedulereport.err.not_enabled_export_format", format));
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            if (type == 0) {
                errors.add(Messages.getMsg("schedulereport.err.file_not_a_report"));
            }
        }

        // check if the dynamic properties can be instantiated
        if (dynamicPropertiesClass != null) {
            try {
                Class<?> propertiesClazz = BaseUtils.classForName(dynamicPropertiesClass);
                // Both checks can add a message for the same class.
                if (!DynamicProperties.class.isAssignableFrom(propertiesClazz)) {
                    errors.add(Messages.getMsgFormatted("schedulereport.err.dynamic_properties_not_implementing", dynamicPropertiesClass));
                }
                if ( (propertiesClazz.getModifiers() & Modifier.ABSTRACT) != 0) {
                    errors.add(Messages.getMsgFormatted("schedulereport.err.dynamic_properties_abstract", dynamicPropertiesClass));
                }
            } catch (ClassNotFoundException e) {
                errors.add(Messages.getMsgFormatted("schedulereport.err.dynamic_properties_not_found", dynamicPropertiesClass));
            }
        }
        return errors.toArray(new String[errors.size()]);
    }

    /**
     * Checks whether the export format is enabled for the specified report
     *
     * @param report The report file
     * @param format Export format
     * @return Whether the export format is enabled
     * @throws ReportException a problem while opening the report
     */
    private static boolean isFormatEnabled(String report, String format) throws ReportException {
        // Loads the whole report just to read its enabled formats, so validation can be slow and
        // can throw ReportException.
        Engine eng = new Engine();
        eng.setReportFile(report);
        // get the report properties to check if the export format is possible
        String[] enabledFormats = eng.getReportProperties().getEnabledFormats();
        if (enabledFormats != null) {
            return new StringList(enabledFormats).contains(format);
        }
        // Without a list of enabled formats every format is accepted.
        return true; // do not check if we cannot get the enabled formats
    }

    /**
     * Returns a string object representing the ScheduleReport, containing the scheduleName.
     *
     * @return A String representation for this ScheduleReport.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[ScheduleReport] ");
        sb.append("scheduleName=");
        sb.append(getScheduleName());
        return sb.toString();
    }

    /************** ScheduleProperties type functionality ************/
    /**
     * a variable to hold the list of all properties that have a type
     */
    private HashMap<String,Integer> propertyTypes = new HashMap<String,Integer>();
    /**
     * Sets the type for a propertyEntry to the Integer value. If the property is not yet defined, an
     * exception will be thrown.
     *
     * @param propertyName The name of the ScheduleProperty.
     * @param value The new type of the ScheduleProperty.
     * @throws com.inet.report.schedule.ScheduleException if the propertyName is not yet part of the properties list.
     */
    public void setPropertyType(String propertyName, int value) throws ScheduleException {
        // The property must already exist; names are matched case-insensitively.
        if (getPropertyValue(propertyName) == null) {
            throw new ScheduleException(Messages.getMsgFormatted("schedulereport.set_property_type_not_defined", propertyName), "SE0033");
        }
        // Stored under the lower-cased name to match getPropertyType.
        propertyTypes.put(propertyName.toLowerCase(), new Integer(value));
    }

    /**
     * Returns the property type of the given property. If no property type has been set, the return
     * value of this method is -1 and should be interpreted as default.
     *
     * @param propertyName The name of the property to get the type for.
     * @return The type of the property or -1 if no property type for the given propertyName
     * could be found.
     */
    public int getPropertyType(String propertyName) {
        // Returns -1 for properties with no type set, including unknown properties.
        Integer propType = ((Integer)propertyTypes.get(propertyName.toLowerCase()));
        if (propType != null) {
            return propType.intValue();
        } else {
            return -1;
        }
    }
}

/*
 * Keeps the settings of one report inside a ScheduleTask under its schedule name: a Properties
 * table, an optional dynamic-properties class name and a type code per key. Keys are lowercased on
 * every add, lookup and removal, so access ignores case. getProperties hands out a copy with the
 * report location turned into a URL where possible. getErrorMessages checks that the task holds
 * this very object, that the location is a report whose enabled formats include the export format,
 * and that the dynamic class implements DynamicProperties and is not abstract; isValid is true
 * when none of these checks fail.
 */
package com.inet.report.schedule;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.StringList;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

public final class ScheduleReport {
    private Properties properties = new Properties();
    private String dynamicPropertiesClass;
    private String scheduleName;
    private ScheduleTask task;
    private HashMap propertyTypes = new HashMap();
    /**
     * Lazily filled cache of the DynamicProperties interface, shared by all instances.
     */
    static Class dynamicPropertiesType;

    ScheduleReport(String scheduleName, Properties properties, ScheduleTask task) {
        this.task = task;
        this.scheduleName = scheduleName;
        addAllProperties(properties);
    }

    public final void addProperty(String key, String value) throws ScheduleException {
        if (key == null || key.trim().length() == 0) {
            throw new ScheduleException(ScheduleMessages.getMessage("schedulereport.err.report_property_null_or_empty"), "SE0032");
        }
        String lowerCase = key.toLowerCase();
        // A null or blank export_fmt becomes "java"; a null value for any other key makes
        // Properties throw NullPointerException.
        if ("export_fmt".equals(lowerCase) && (value == null || value.trim().length() == 0)) {
            value = "java";
        }
        this.properties.setProperty(lowerCase, value);
    }

    public final String getPropertyValue(String key) {
        return this.properties.getProperty(key.toLowerCase());
    }

    public final String getDynamicPropertiesClass() {
        return this.dynamicPropertiesClass;
    }

    public final void setDynamicPropertiesClass(String className) {
        // Blank names such as "  " are stored as null, so isDynamic is false for them.
        if (className != null && className.trim().length() == 0) {
            this.dynamicPropertiesClass = null;
        } else {
            this.dynamicPropertiesClass = className;
        }
    }

    public final boolean isDynamic() {
        return (this.dynamicPropertiesClass == null || this.dynamicPropertiesClass.trim().length() == 0) ? false : true;
    }

    /**
     * Needs a public no-argument constructor; any failure, including a class that does not
     * implement DynamicProperties, yields null.
     */
    final DynamicProperties createDynamicProperties() {
        try {
            return (DynamicProperties) ReportViewerSupport.loadClassByName(this.dynamicPropertiesClass).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public final String getScheduleName() {
        return this.scheduleName;
    }

    public final void addAllProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        // Keys are copied into an array first. A blank key throws in addProperty and ends the
        // loop, so keys after it are not added.
        String[] keys = (String[]) properties.keySet().toArray(new String[properties.size()]);
        try {
            for (String key : keys) {
                addProperty(key.toLowerCase(), properties.getProperty(key));
            }
        } catch (ScheduleException e) {
        }
    }

    public final Properties getProperties() {
        // Works on a clone, so neither the caller's changes nor the URL rewrite touch the stored
        // properties.
        Properties properties = (Properties) this.properties.clone();
        String property = properties.getProperty("report");
        URL url = null;
        try {
            url = new URL(property);
        } catch (MalformedURLException e) {
        }
        // A value that is not a URL is taken as a file path, e.g. "/reports/a.rpt" becomes
        // "file:/reports/a.rpt". Opening and closing a stream checks that the file can be read; if
        // that fails, the original value is kept.
        if (url == null && property != null) {
            try {
                url = new File(property).toURL();
                url.openStream().close();
            } catch (MalformedURLException e2) {
            } catch (IOException e3) {
                url = null;
            }
        }
        if (url != null) {
            properties.setProperty("report", url.toString());
        }
        return properties;
    }

    public final void removeProperty(String key) {
        this.properties.remove(key.toLowerCase());
    }

    public final boolean isValid() {
        return getErrorMessages().length == 0;
    }

    public final String[] getErrorMessages() {
        StringList stringList = new StringList();
        // ScheduleReport does not override equals, so this passes only if the task returns this
        // same instance for the name.
        ScheduleReport report = this.task.getReport(this.scheduleName);
        if (report == null) {
            stringList.add(ScheduleMessages.getMessage("schedulereport.err.report_not_found_in_task"));
        } else if (!equals(report)) {
            stringList.add(ScheduleMessages.getMessage("schedulereport.err.report_of_task_is_not_this"));
        }
        String property = this.properties.getProperty("report");
        if (property == null) {
            stringList.add(ScheduleMessages.getMessage("schedulereport.err.report_property_not_set"));
        } else {
            String property2 = this.properties.getProperty("report");
            int i = 0;
            try {
                // A type of 0 means the location is not recognized as a report. Exceptions from
                // parsing, detection or the format check are swallowed and leave i as last set.
                i = ReportViewerSupport.detectUrlType(new URL(property2));
                if (!isFormatEnabled(property2, this.properties.getProperty("export_fmt", "java"))) {
                    stringList.add(ScheduleMessages.getMessage("schedulereport.err.not_enabled_export_format"));
                }
            } catch (Exception e) {
            }
            // Retries a plain path with a "file:" prefix, checking the export format again against
            // the raw path.
            if (i == 0) {
                try {
                    i = ReportViewerSupport.detectUrlType(new URL(new StringBuffer().append("file:").append(property2).toString()));
                    String property3 = this.properties.getProperty("export_fmt", "java");
                    if (!isFormatEnabled(property2, property3)) {
                        stringList.add(ScheduleMessages.formatMessage("schedulereport.err.not_enabled_export_format", property3));
                    }
                } catch (Exception e2) {
                }
            }
            if (i == 0) {
                stringList.add(ScheduleMessages.getMessage("schedulereport.err.file_not_a_report"));
            }
        }
        if (this.dynamicPropertiesClass != null) {
            try {
                Class dynamicClass = ReportViewerSupport.loadClassByName(this.dynamicPropertiesClass);
                Class interfaceType = dynamicPropertiesType;
                if (interfaceType == null) {
                    interfaceType = loadClass("com.inet.report.schedule.DynamicProperties");
                    dynamicPropertiesType = interfaceType;
                }
                if (!interfaceType.isAssignableFrom(dynamicClass)) {
                    stringList.add(ScheduleMessages.formatMessage("schedulereport.err.dynamic_properties_not_implementing", this.dynamicPropertiesClass));
                }
                // 1024 is the abstract modifier bit (Modifier.ABSTRACT), which interfaces also
                // carry, so an interface is reported as abstract.
                if ((dynamicClass.getModifiers() & 1024) != 0) {
                    stringList.add(ScheduleMessages.formatMessage("schedulereport.err.dynamic_properties_abstract", this.dynamicPropertiesClass));
                }
            } catch (ClassNotFoundException e3) {
                stringList.add(ScheduleMessages.formatMessage("schedulereport.err.dynamic_properties_not_found", this.dynamicPropertiesClass));
            }
        }
        return stringList.toArray();
    }

    /**
     * Loads the report through an Engine to read its enabled formats; null means no restriction. A
     * load failure throws ReportException, which getErrorMessages swallows.
     */
    private static boolean isFormatEnabled(String reportFile, String format) throws ReportException {
        Engine engine = new Engine();
        engine.setReportFile(reportFile);
        String[] enabledFormats = engine.getReportProperties().getEnabledFormats();
        if (enabledFormats != null) {
            return new StringList(enabledFormats).contains(format);
        }
        return true;
    }

    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[ScheduleReport] ");
        stringBuffer.append("scheduleName=");
        stringBuffer.append(getScheduleName());
        return stringBuffer.toString();
    }

    /**
     * The key must already hold a value, and the type is stored under the lowercase key.
     */
    public final void setPropertyType(String key, int type) throws ScheduleException {
        if (getPropertyValue(key) == null) {
            throw new ScheduleException(ScheduleMessages.formatMessage("schedulereport.set_property_type_not_defined", key), "SE0033");
        }
        this.propertyTypes.put(key.toLowerCase(), new Integer(type));
    }

    /**
     * -1 means no type has been set for the key.
     */
    public final int getPropertyType(String key) {
        Integer num = (Integer) this.propertyTypes.get(key.toLowerCase());
        if (num != null) {
            return num.intValue();
        }
        return -1;
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

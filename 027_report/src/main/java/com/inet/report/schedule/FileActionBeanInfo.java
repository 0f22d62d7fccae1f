/*
 * Publishes JavaBeans metadata for the scheduler's file action so an IDE can label and edit it.
 * The FileAction class object is resolved once, during class initialization, and reused by the
 * bean descriptor and the property descriptors. Four properties are described: the target path,
 * the two flags that append the execution date or time to file names, and the optional date format
 * pattern.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes those attributes used by the IDE to show and enable editing the file 
 * action.
 *
 * @see com.inet.report.schedule.FileAction for class details
 */
public final class FileActionBeanInfo extends SimpleBeanInfo {

    /**
     * At initialization loadedClass is still null, so FileAction is loaded through loadClass and
     * cached there as well.
     */
    private static final Class beanClass = ((FileActionBeanInfo.loadedClass == null)
             ? (FileActionBeanInfo.loadedClass = loadClass("com.inet.report.schedule.FileAction"))
             : FileActionBeanInfo.loadedClass);
    static Class loadedClass;

    /**
     * Describe this scheduler object.
     *
     * @return the description
     */
    public final BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass);

        // Replaces the default simple class name with the fully qualified one.
        beanDescriptor.setName("com.inet.report.schedule.FileAction");
        beanDescriptor.setDisplayName(
            ScheduleUtil.getText("fileactionbeaninfo.displayname"));
        beanDescriptor.setShortDescription(
            ScheduleUtil.getText("fileactionbeaninfo.shortdescription"));

        return beanDescriptor;
    }

    /**
     * Describe the attributes of the file action which are used by the ide to retrieve the
     * labels and descriptions.
     *
     * @return the attributes
     */
    public final PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Requires matching getPath and setPath methods on FileAction; otherwise
            // IntrospectionException ends the whole method.
            PropertyDescriptor path = new PropertyDescriptor("path", beanClass);

            path.setShortDescription(
                ScheduleUtil.getText("fileactionbeaninfo.path.shortdescription"));
            path.setDisplayName(
                ScheduleUtil.getText("fileactionbeaninfo.path.displayname"));

            PropertyDescriptor appendDate = new PropertyDescriptor("appendDate",
                    beanClass);

            appendDate.setShortDescription(
                ScheduleUtil.getText("fileactionbeaninfo.appenddate.shortdescription"));
            appendDate.setDisplayName(
                ScheduleUtil.getText("fileactionbeaninfo.appenddate.displayname"));

            PropertyDescriptor appendTime = new PropertyDescriptor("appendTime",
                    beanClass);

            appendTime.setShortDescription(
                ScheduleUtil.getText("fileactionbeaninfo.appendtime.shortdescription"));
            appendTime.setDisplayName(
                ScheduleUtil.getText("fileactionbeaninfo.appendtime.displayname"));

            // FileAction.buildFileName uses this pattern only when appendDate or appendTime is set
            // and the pattern is not blank; otherwise it falls back to the default date, time or
            // date-time formatter.
            PropertyDescriptor dateFormat = new PropertyDescriptor("dateFormat",
                    beanClass);

            dateFormat.setShortDescription(
                ScheduleUtil.getText("fileactionbeaninfo.dateformat.shortdescription"));
            dateFormat.setDisplayName(
                ScheduleUtil.getText("fileactionbeaninfo.dateformat.displayname"));

            PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[] {
                    path, appendDate, appendTime, dateFormat
                };

            return propertyDescriptors;
        } catch (IntrospectionException e) {
            // On any introspection failure no property descriptors are returned, and the
            // Introspector falls back to automatic analysis.
            return null;
        }
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException point) {
            throw new NoClassDefFoundError(point.getMessage());
        }
    }
}

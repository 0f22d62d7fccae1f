/*
 * Publishes JavaBeans metadata for the placeholder action that stands in for a scheduler action
 * whose class could not be loaded. The ErrorAction class is resolved once, at class
 * initialization, and shared by both descriptor methods. Only two properties are exposed: the
 * missing class name and its class path entry.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes those attributes used by the IDE to show and enable editing the error
 * action.
 *
 * @see com.inet.report.schedule.ErrorAction for class details
 */
public class ErrorActionBeanInfo extends SimpleBeanInfo {

    /**
     * loadedClass is still null while this initializer runs, so loadClass is called and its result
     * is cached in both fields.
     */
    private static final Class beanClass = ((ErrorActionBeanInfo.loadedClass == null)
             ? (ErrorActionBeanInfo.loadedClass = loadClass("com.inet.report.schedule.ErrorAction"))
             : ErrorActionBeanInfo.loadedClass);
    static Class loadedClass;

    /**
     * Describe this error action object.
     *
     * @return the description
     */
    public BeanDescriptor getBeanDescriptor () {
        BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass);
        // Uses the fully qualified name in place of the default simple class name.
        beanDescriptor.setName("com.inet.report.schedule.ErrorAction");
        beanDescriptor.setDisplayName(ScheduleUtil.getText("erroractionbeaninfo.displayname"));
        beanDescriptor.setShortDescription(ScheduleUtil.getText("erroractionbeaninfo.shortdescription"));

        return beanDescriptor;
    }

    /**
     * Describe the attributes of the error action which are used by the ide to retrieve the
     * labels and descriptions.
     *
     * @return the attributes
     */
    public PropertyDescriptor[] getPropertyDescriptors () {
        try {
            // Introspection resolves this name against ErrorAction's accessors, and a failure here
            // throws IntrospectionException before the second descriptor is built.
            PropertyDescriptor originalActionClassName = new PropertyDescriptor("originalActionClassName", beanClass);
            originalActionClassName.setShortDescription(ScheduleUtil.getText(
                    "erroractionbeaninfo.originalactionclassname.shortdescription"));
            originalActionClassName.setDisplayName(ScheduleUtil.getText(
                    "erroractionbeaninfo.originalactionclassname.displayname"));

            PropertyDescriptor classPathEntry = new PropertyDescriptor("classPathEntry", beanClass);
            classPathEntry.setShortDescription(ScheduleUtil.getText(
                    "erroractionbeaninfo.classpathentry.shortdescription"));
            classPathEntry.setDisplayName(ScheduleUtil.getText(
                    "erroractionbeaninfo.classpathentry.displayname"));

            PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[] { 
                    originalActionClassName,
                    classPathEntry
                };
            return propertyDescriptors;
        } catch (IntrospectionException e) {
            // null makes the Introspector fall back to automatic analysis of ErrorAction.
            return null;
        }
    }

    /**
     * Package-visible, unlike the private loadClass in the other BeanInfo classes; a missing class
     * becomes a NoClassDefFoundError with the same message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

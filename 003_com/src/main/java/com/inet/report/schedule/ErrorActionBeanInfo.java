/*
 * Describes ErrorAction to the JavaBeans introspector with a bean descriptor and two property
 * descriptors, originalActionClassName and classPathEntry. Every display name and short
 * description is looked up by key through Messages.getMsg, so the texts come from the message
 * bundle rather than from this class.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean info for <code>ErrorAction</code>. Contains the display names and short descriptions of
 * the action and its properties.
 */
public class ErrorActionBeanInfo extends SimpleBeanInfo {

    /**
     * Both methods build their descriptors against this class, so each property name below must
     * match a getter/setter pair on ErrorAction.
     */
    private static final Class beanClass = ErrorAction.class;

    /**
     * @see BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor descriptor = new BeanDescriptor(beanClass);
        // Sets the name to the fully qualified class name instead of the simple name that
        // BeanDescriptor uses by default.
        descriptor.setName("com.inet.report.schedule.ErrorAction");
        descriptor.setDisplayName(Messages.getMsg("erroractionbeaninfo.displayname"));
        descriptor.setShortDescription(Messages.getMsg("erroractionbeaninfo.shortdescription"));
        return descriptor;
    }

    /**
     * @see BeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // The PropertyDescriptor constructor looks up getOriginalActionClassName and
            // setOriginalActionClassName and throws IntrospectionException if either is absent,
            // which skips the rest of the block.
            PropertyDescriptor originalActionName =
                new PropertyDescriptor("originalActionClassName", beanClass);
            originalActionName.setShortDescription(Messages
                .getMsg("erroractionbeaninfo.originalactionclassname.shortdescription"));
            originalActionName.setDisplayName(Messages.getMsg("erroractionbeaninfo.originalactionclassname"
                + ".displayname"));
            PropertyDescriptor classPathEntry = new PropertyDescriptor("classPathEntry", beanClass);
            classPathEntry.setShortDescription(Messages
                .getMsg("erroractionbeaninfo.classpathentry.shortdescription"));
            classPathEntry
                .setDisplayName(Messages.getMsg("erroractionbeaninfo.classpathentry.displayname"));
            // The array order is the order in which the introspector reports the two properties.
            return new PropertyDescriptor[] {originalActionName, classPathEntry };
        } catch (IntrospectionException e) {
            // nothing
        }
        // Reached only when a descriptor could not be built, so callers get null rather than a
        // partial array.
        return null;
    }
}

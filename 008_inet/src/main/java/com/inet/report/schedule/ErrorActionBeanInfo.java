/*
 * Supplies JavaBeans metadata for ErrorAction: a bean descriptor and descriptors for the two
 * properties originalActionClassName and classPathEntry, each with display text looked up through
 * ScheduleUtils.localize. Both methods build new descriptor objects on every call and keep no
 * state apart from the class constant.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class provides the bean descriptions for the action property.
 */
public class ErrorActionBeanInfo extends SimpleBeanInfo {
    
    /**
     * Every descriptor built here is bound to this class, so its accessors are the ones the
     * JavaBeans lookup searches for.
     */
    private static final Class errorActionClass = ErrorAction.class;
    
    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor(errorActionClass);
        // Replaces the default bean name, which is the class name without its package, with the
        // fully qualified name.
        beanDescriptor.setName("com.inet.report.schedule.ErrorAction");
        beanDescriptor.setDisplayName(ScheduleUtils.localize("erroractionbeaninfo.displayname"));
        beanDescriptor.setShortDescription(ScheduleUtils.localize("erroractionbeaninfo.shortdescription"));
        return beanDescriptor;
    }
    
    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] descriptors;
        try {
            // This constructor looks up getOriginalActionClassName and setOriginalActionClassName
            // on ErrorAction and throws IntrospectionException if either is missing.
            PropertyDescriptor desc = new PropertyDescriptor("originalActionClassName", errorActionClass);
            desc.setShortDescription(ScheduleUtils.localize("erroractionbeaninfo.originalactionclassname.shortdescription"));
            desc.setDisplayName(ScheduleUtils.localize("erroractionbeaninfo.originalactionclassname.displayname"));
            PropertyDescriptor desc2 = new PropertyDescriptor("classPathEntry", errorActionClass);
            desc2.setShortDescription(ScheduleUtils.localize("erroractionbeaninfo.classpathentry.shortdescription"));
            desc2.setDisplayName(ScheduleUtils.localize("erroractionbeaninfo.classpathentry.displayname"));
            descriptors = new PropertyDescriptor[] { desc, desc2 };
        } catch (IntrospectionException ex) {
            // Any partly built descriptors are dropped; by the BeanInfo contract a null result
            // makes the Introspector find the properties by reflection instead.
            descriptors = null;
        }
        return descriptors;
    }
}

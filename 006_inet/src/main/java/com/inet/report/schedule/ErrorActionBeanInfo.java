package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class is providing meta information about the ErrorAction task.
 */
public class ErrorActionBeanInfo extends SimpleBeanInfo {

    /** The class belonging to the beaninfo. Use this with object instances to query the beaninfo */
    private static final Class beanClass = ErrorAction.class;

    /**
     * Returns the descriptor of the class.
     * 
     * @return the descriptor of the class
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The descriptor exposes only the two settings needed to repair the action, its class name
        // and class path.
        BeanDescriptor retval = new BeanDescriptor( beanClass );
        retval.setName( "com.inet.report.schedule.ErrorAction" );

        retval.setDisplayName( ScheduleUtils.getMsg( "erroractionbeaninfo.displayname" ) );
        retval.setShortDescription( ScheduleUtils.getMsg( "erroractionbeaninfo.shortdescription" ) );
        return retval;
    }

    /**
     * Returns descriptors of the exposed bean properties.
     * 
     * @return descriptors of the exposed bean properties
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor actionClassNameDescriptor = new PropertyDescriptor( "originalActionClassName", beanClass );
            actionClassNameDescriptor.setShortDescription( ScheduleUtils.getMsg( "erroractionbeaninfo.originalactionclassname.shortdescription" ) );
            actionClassNameDescriptor.setDisplayName( ScheduleUtils.getMsg( "erroractionbeaninfo.originalactionclassname.displayname" ) );

            // Setting this property through the bean calls setClassPathEntry, which tries to load
            // and swap in the original action.
            PropertyDescriptor classPathEntryDescriptor = new PropertyDescriptor( "classPathEntry", beanClass );
            classPathEntryDescriptor.setShortDescription( ScheduleUtils.getMsg( "erroractionbeaninfo.classpathentry.shortdescription" ) );
            classPathEntryDescriptor.setDisplayName( ScheduleUtils.getMsg( "erroractionbeaninfo.classpathentry.displayname" ) );

            return new PropertyDescriptor[] { actionClassNameDescriptor, classPathEntryDescriptor };
        } catch ( IntrospectionException ex ) {
            // On an introspection failure, null makes the Introspector fall back to automatic
            // analysis.
            return null;
        }
    }
}

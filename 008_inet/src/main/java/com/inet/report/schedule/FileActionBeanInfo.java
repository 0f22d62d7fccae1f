/*
 * Supplies JavaBeans metadata for FileAction: a bean descriptor plus descriptors for the four
 * properties path, appendDate, appendTime and dateFormat, with display names and short
 * descriptions taken from localized resource keys. New objects are built on each call and nothing
 * is cached. FtpActionBeanInfo reaches these descriptors indirectly through
 * Introspector.getBeanInfo on FileAction.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class provides the bean descriptions for the action property.
 */
public final class FileActionBeanInfo extends SimpleBeanInfo {

    /**
     * All four property descriptors resolve their accessors against this class.
     */
    private static final Class fileActionClass = FileAction.class;

    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor( fileActionClass );
        // Overrides the default bean name, which lacks the package, with the fully qualified class
        // name.
        beanDescriptor.setName( "com.inet.report.schedule.FileAction" );
        beanDescriptor.setDisplayName( ScheduleUtils.localize( "fileactionbeaninfo.displayname" ) );
        beanDescriptor.setShortDescription( ScheduleUtils.localize( "fileactionbeaninfo.shortdescription" ) );
        return beanDescriptor;
    }

    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] descriptors;
        try {
            PropertyDescriptor desc = new PropertyDescriptor("path", fileActionClass);
            desc.setShortDescription(ScheduleUtils.localize("fileactionbeaninfo.path.shortdescription"));
            desc.setDisplayName(ScheduleUtils.localize("fileactionbeaninfo.path.displayname"));

            // For a boolean property the constructor first looks for an is-prefixed getter, so
            // isAppendDate and setAppendDate are the accessors found here.
            PropertyDescriptor desc2 = new PropertyDescriptor("appendDate", fileActionClass);
            desc2.setShortDescription(ScheduleUtils.localize("fileactionbeaninfo.appenddate.shortdescription"));
            desc2.setDisplayName(ScheduleUtils.localize("fileactionbeaninfo.appenddate.displayname"));

            PropertyDescriptor desc3 = new PropertyDescriptor("appendTime", fileActionClass);
            desc3.setShortDescription(ScheduleUtils.localize("fileactionbeaninfo.appendtime.shortdescription"));
            desc3.setDisplayName(ScheduleUtils.localize("fileactionbeaninfo.appendtime.displayname"));

            PropertyDescriptor desc4 = new PropertyDescriptor("dateFormat", fileActionClass);
            desc4.setShortDescription(ScheduleUtils.localize("fileactionbeaninfo.dateformat.shortdescription"));
            desc4.setDisplayName(ScheduleUtils.localize("fileactionbeaninfo.dateformat.displayname"));

            // The array keeps the order path, appendDate, appendTime, dateFormat.
            descriptors = new PropertyDescriptor[] { desc, desc2, desc3, desc4 };
        } catch (IntrospectionException ex) {
            // If any one lookup fails, the whole result is null rather than a partial array. Per
            // the BeanInfo contract, null makes the Introspector fall back to reflection.
            descriptors = null;
        }
        return descriptors;
    }

}

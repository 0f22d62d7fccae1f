/*
 * Provides JavaBeans introspection metadata for EmailAction, describing the bean and the
 * properties a bean-aware editor shows. The bean descriptor and most property descriptors get
 * localized display names and descriptions from ScheduleUtils message keys. The property list has
 * nine entries in a fixed order: the address, text and attachment settings, then appendDate and
 * appendTime, which get no localized texts.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class is providing meta information about the EmailAction task.
 */
public final class EmailActionBeanInfo extends SimpleBeanInfo {

    /** The class belonging to the beaninfo. Use this with object instances to query the beaninfo */
    private static final Class beanClass = EmailAction.class;

    /**
     * Returns a descriptor of the bean.
     * 
     * @return a descriptor
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The descriptor names EmailAction with its fully qualified class name; the shown labels
        // come from the resource bundle.
        BeanDescriptor retval = new BeanDescriptor( beanClass );
        retval.setName( "com.inet.report.schedule.EmailAction" );

        retval.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.displayname" ) );
        retval.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.shortdescription" ) );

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
            // Each PropertyDescriptor(name, class) needs matching accessor methods; "to" maps to
            // getTo and setTo on EmailAction.
            PropertyDescriptor addressDescriptor = new PropertyDescriptor( "to", beanClass );
            addressDescriptor.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.to.shortdescription" ) );
            addressDescriptor.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.to.displayname" ) );

            // "bc" matches the getBc and setBc accessors that hold the bcc string.
            PropertyDescriptor bccDescriptor = new PropertyDescriptor( "bc", beanClass );
            bccDescriptor.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.bc.shortdescription" ) );
            bccDescriptor.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.bc.displayname" ) );

            PropertyDescriptor ccDescriptor = new PropertyDescriptor( "cc", beanClass );
            ccDescriptor.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.cc.shortdescription" ) );
            ccDescriptor.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.cc.displayname" ) );

            PropertyDescriptor subjectDescriptor = new PropertyDescriptor( "subject", beanClass );
            subjectDescriptor.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.subject.shortdescription" ) );
            subjectDescriptor.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.subject.displayname" ) );

            PropertyDescriptor messageDescriptor = new PropertyDescriptor( "message", beanClass );
            messageDescriptor.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.message.shortdescription" ) );
            messageDescriptor.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.message.displayname" ) );

            // attachReport is still exposed here even though its accessors are marked deprecated.
            PropertyDescriptor attachreportDescriptor = new PropertyDescriptor( "attachReport", beanClass );
            attachreportDescriptor.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.attachreport.shortdescription" ) );
            attachreportDescriptor.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.attachreport.displayname" ) );

            PropertyDescriptor zipAttachmentDescriptor = new PropertyDescriptor( "zipAttachment", beanClass );
            zipAttachmentDescriptor.setShortDescription( ScheduleUtils.getMsg( "emailactionbeaninfo.zipattachment.shortdescription" ) );
            zipAttachmentDescriptor.setDisplayName( ScheduleUtils.getMsg( "emailactionbeaninfo.zipattachment.displayname" ) );

            // No display name or description is set, so tools fall back to the property names.
            final PropertyDescriptor appendDate = new PropertyDescriptor( "appendDate", beanClass );
            final PropertyDescriptor appendTime = new PropertyDescriptor( "appendTime", beanClass );

            return new PropertyDescriptor[] { addressDescriptor, bccDescriptor, ccDescriptor, subjectDescriptor,
                    messageDescriptor, attachreportDescriptor, zipAttachmentDescriptor, appendDate, appendTime };
        } catch ( IntrospectionException ex ) {
            // If any accessor cannot be found, every descriptor is dropped; a null result tells
            // the Introspector to work out the properties by reflection.
            return null;
        }
    }
}

/*
 * Supplies JavaBeans metadata for EmailAction. It gives a bean descriptor and seven property
 * descriptors, and resolves each display name and short description through Messages. Because
 * explicit descriptors are returned, tools see exactly these seven properties in the order to, bc,
 * cc, subject, message, attachReport, zipAttachment.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes the EmailAction forwarding to the ResourceBundle.
 */
public final class EmailActionBeanInfo extends SimpleBeanInfo
{
    private final static Class beanClass = EmailAction.class;

    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        // The fully qualified class name replaces the simple name that BeanDescriptor would
        // otherwise use.
        bd.setName( "com.inet.report.schedule.EmailAction" );
        bd.setDisplayName( Messages.getMsg( "emailactionbeaninfo.displayname" ) );
        bd.setShortDescription( Messages.getMsg( "emailactionbeaninfo.shortdescription" ) );
        return bd;
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            PropertyDescriptor pd;

            // to, bc and cc are String properties that hold semicolon-separated address lists.
            // EmailAction checks them with parseAddresses in getErrorMessages, not here.
            pd = new PropertyDescriptor( "to", beanClass );
            pd.setShortDescription( Messages.getMsg( "emailactionbeaninfo.to.shortdescription" ) );
            pd.setDisplayName( Messages.getMsg( "emailactionbeaninfo.to.displayname" ) );

            // The property name "bc" must match getBc and setBc, which hold the blind-copy
            // addresses, or the constructor throws IntrospectionException.
            PropertyDescriptor pd2 = new PropertyDescriptor( "bc", beanClass );
            pd2.setShortDescription( Messages.getMsg( "emailactionbeaninfo.bc.shortdescription" ) );
            pd2.setDisplayName( Messages.getMsg( "emailactionbeaninfo.bc.displayname" ) );

            PropertyDescriptor pd3 = new PropertyDescriptor( "cc", beanClass );
            pd3.setShortDescription( Messages.getMsg( "emailactionbeaninfo.cc.shortdescription" ) );
            pd3.setDisplayName( Messages.getMsg( "emailactionbeaninfo.cc.displayname" ) );

            PropertyDescriptor pd4 = new PropertyDescriptor( "subject", beanClass );
            pd4.setShortDescription( Messages.getMsg( "emailactionbeaninfo.subject.shortdescription" ) );
            pd4.setDisplayName( Messages.getMsg( "emailactionbeaninfo.subject.displayname" ) );

            PropertyDescriptor pd5 = new PropertyDescriptor( "message", beanClass );
            pd5.setShortDescription( Messages.getMsg( "emailactionbeaninfo.message.shortdescription" ) );
            pd5.setDisplayName( Messages.getMsg( "emailactionbeaninfo.message.displayname" ) );

            // attachReport and zipAttachment are boolean, so introspection resolves their getters
            // as isAttachReport and isZipAttachment.
            PropertyDescriptor pd6 = new PropertyDescriptor( "attachReport", beanClass );
            pd6.setShortDescription( Messages.getMsg( "emailactionbeaninfo.attachreport.shortdescription" ) );
            pd6.setDisplayName( Messages.getMsg( "emailactionbeaninfo.attachreport.displayname" ) );

            PropertyDescriptor pd7 = new PropertyDescriptor( "zipAttachment", beanClass );
            pd7.setShortDescription( Messages.getMsg( "emailactionbeaninfo.zipattachment.shortdescription" ) );
            pd7.setDisplayName( Messages.getMsg( "emailactionbeaninfo.zipattachment.displayname" ) );

            // If any one descriptor fails to build, the catch below discards all seven rather than
            // returning a partial array.
            return new PropertyDescriptor[] { pd, pd2, pd3, pd4, pd5, pd6, pd7 };
        }
        catch( IntrospectionException ex )
        {
            // A null result makes the Introspector fall back to reflection, which would also
            // expose any other public getters and setters.
            return null;
        }
    }
}

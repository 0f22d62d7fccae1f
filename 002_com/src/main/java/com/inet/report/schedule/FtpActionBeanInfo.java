/*
 * Supplies JavaBeans metadata for FtpAction: a bean descriptor with localized display name and
 * description, and property descriptors for five FTP connection properties followed by every
 * property that introspection reports for FileAction. Each display text comes from
 * ScheduleUtils.getMsg with a key of the form "ftpactionbeaninfo.<property>.<field>".
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Schedule config of the FTP transfer task.
 */
public final class FtpActionBeanInfo extends SimpleBeanInfo
{
    /**
     * Every descriptor is built against FtpAction, so each named property needs accessors there,
     * or the PropertyDescriptor constructor throws IntrospectionException.
     */
    private static final Class beanClass = FtpAction.class;

    /** {@inheritDoc} */
    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor beanDescr = new BeanDescriptor( beanClass );
        // Replaces the default short name with the fully qualified class name.
        beanDescr.setName( "com.inet.report.schedule.FtpAction" );
        beanDescr.setDisplayName( ScheduleUtils.getMsg( "ftpactionbeaninfo.displayname" ) );
        beanDescr.setShortDescription( ScheduleUtils.getMsg( "ftpactionbeaninfo.shortdescription" ) );
        return beanDescr;
    }

    /** {@inheritDoc} */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // The order of additions is the order of the returned array: the five FTP properties
        // first, then the FileAction ones.
        List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
        // A failure while creating any of the five descriptors skips every add below, because the
        // adds come only after all five exist; a failure in getBeanInfo leaves just the five FTP
        // properties. The exception is swallowed, so callers get a partial array instead of an
        // error.
        try
        {
            PropertyDescriptor server = new PropertyDescriptor( "server", beanClass );
            server.setShortDescription( ScheduleUtils.getMsg( "ftpactionbeaninfo.server.shortdescription" ) );
            server.setDisplayName( ScheduleUtils.getMsg( "ftpactionbeaninfo.server.displayname" ) );

            PropertyDescriptor port = new PropertyDescriptor( "port", beanClass );
            port.setShortDescription( ScheduleUtils.getMsg( "ftpactionbeaninfo.port.shortdescription" ) );
            port.setDisplayName( ScheduleUtils.getMsg( "ftpactionbeaninfo.port.displayname" ) );

            PropertyDescriptor userName = new PropertyDescriptor( "userName", beanClass );
            userName.setShortDescription( ScheduleUtils.getMsg( "ftpactionbeaninfo.userName.shortdescription" ) );
            userName.setDisplayName( ScheduleUtils.getMsg( "ftpactionbeaninfo.userName.displayname" ) );

            PropertyDescriptor password = new PropertyDescriptor( "password", beanClass );
            password.setShortDescription( ScheduleUtils.getMsg( "ftpactionbeaninfo.password.shortdescription" ) );
            password.setDisplayName( ScheduleUtils.getMsg( "ftpactionbeaninfo.password.displayname" ) );
            
            PropertyDescriptor ssl = new PropertyDescriptor( "ssl", beanClass );
            ssl.setShortDescription( ScheduleUtils.getMsg( "ftpactionbeaninfo.ssl.shortdescription" ) );
            ssl.setDisplayName( ScheduleUtils.getMsg( "ftpactionbeaninfo.ssl.displayname" ) );

            list.add( server );
            list.add( port );
            list.add( userName );
            list.add( password );
            list.add( ssl );

            // Introspector also reports properties inherited by FileAction from its superclasses.
            BeanInfo super_beaninfo = Introspector.getBeanInfo( FileAction.class );
            if( super_beaninfo != null )
            {
                PropertyDescriptor[] descr = super_beaninfo.getPropertyDescriptors();
                if( descr != null )
                {
                    for( int i = 0; i < descr.length; i++ )
                    {
                        list.add( descr[i] );
                    }
                }
            }
        }
        catch( IntrospectionException e )
        {
        }

        // The array has the list's exact size, so toArray fills and returns it; an empty list
        // gives a zero-length array.
        PropertyDescriptor[] result = new PropertyDescriptor[list.size()];
        return list.toArray( result );
    }

}

/*
 * Supplies JavaBeans metadata for CacheAction. It gives a bean descriptor and one property
 * descriptor, for renderAllFormats, and looks up every display name and description through
 * Messages.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes the CacheAction forwarding to the ResourceBundle.
 */
public final class CacheActionBeanInfo extends SimpleBeanInfo
{
    private final static Class beanClass = CacheAction.class;

    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        // The name is set to the fully qualified class name rather than the simple name that
        // BeanDescriptor uses by default.
        bd.setName( "com.inet.report.schedule.CacheAction" );
        bd.setDisplayName( Messages.getMsg( "cacheactionbeaninfo.displayname" ) );
        bd.setShortDescription( Messages.getMsg( "cacheactionbeaninfo.shortdescription" ) );
        return bd;
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            PropertyDescriptor pd;

            // The constructor finds isRenderAllFormats and setRenderAllFormats by name, so
            // renaming either accessor makes it throw IntrospectionException.
            pd = new PropertyDescriptor( "renderAllFormats", beanClass );
            pd.setShortDescription( Messages.getMsg( "cacheactionbeaninfo.renderAllFormats.shortdescription" ) );
            pd.setDisplayName( Messages.getMsg( "cacheactionbeaninfo.renderAllFormats.displayname" ) );

            return new PropertyDescriptor[] { pd };
        }
        catch( IntrospectionException ex )
        {
            // A null result tells the Introspector to fall back to reflection for discovering
            // properties.
            return null;
        }
    }
}

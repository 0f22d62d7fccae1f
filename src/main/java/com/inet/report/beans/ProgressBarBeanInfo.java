/*
 * Describes the ProgressBar bean for introspection: a descriptor with name, display name and
 * description, three integer properties for maximum, minimum and current value, and a 16x16 color
 * icon loaded as a class resource. The alignLeft property of ProgressBar gets no descriptor here.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * BeanInfo for example bean
 */
public class ProgressBarBeanInfo extends SimpleBeanInfo {

    private static Class beanClass = ProgressBar.class;

    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        bd.setName( "com.inet.report.beans.ProgressBar" );
        bd.setDisplayName( "Example progressbar" );
        bd.setShortDescription( "A simple progressbar showing a value in relation to a set min/max value." );
        return bd;
    }

    /* (non-Javadoc)
     * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            // Each name resolves to ProgressBar's get and set pair, e.g. value to getValue and
            // setValue; a missing accessor throws IntrospectionException.
            PropertyDescriptor pd1 = new PropertyDescriptor( "maximum", beanClass );
            pd1.setDisplayName( "The maximum value of the progressbar" );
            PropertyDescriptor pd2 = new PropertyDescriptor( "minimum", beanClass );
            pd2.setDisplayName( "The minimum value of the progressbar" );
            PropertyDescriptor pd3 = new PropertyDescriptor( "value", beanClass );
            pd3.setDisplayName( "The current value of the progressbar" );
            // The descriptors are returned as value, minimum, maximum, which differs from the
            // order they are built in.
            return new PropertyDescriptor[] { pd3, pd2, pd1 };
        }
        catch( IntrospectionException ex )
        {
            // Unlike the other bean infos here, the Error keeps the IntrospectionException as its
            // cause, so the original stack trace survives.
            Error err = new Error( ex.toString() );
            err.initCause( ex );
            throw err;
        }
    }

    /* (non-Javadoc)
     * @see java.beans.SimpleBeanInfo#getIcon(int)
     */
    @Override
    public java.awt.Image getIcon( int iconKind )
    {
        switch( iconKind )
        {
            case BeanInfo.ICON_COLOR_16x16:
            {
                // Only the 16x16 color kind gets an image, loaded from progressbar.gif beside
                // ProgressBar's class file; every other kind returns null.
                return (new ImageIcon( beanClass.getResource( "progressbar.gif" ) ).getImage());
            }
        }
        return null;
    }
}

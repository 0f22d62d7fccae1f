/*
 * Describes the DiagonalLine bean to bean introspection: a descriptor with name, display name and
 * description, one editable property, and a 16x16 color icon loaded as a class resource.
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
public class DiagonalLineBeanInfo extends SimpleBeanInfo {

    private static Class beanClass = DiagonalLine.class;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        bd.setName( "com.inet.report.beans.DiagonalLine" );
        bd.setDisplayName( "Example bean for displaying a diagonal line" );
        bd.setShortDescription( "This bean allows you to display a diagonal line" );
        return bd;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            // The name must match the isFromUpperLeftToLowerRight and setFromUpperLeftToLowerRight
            // pair on DiagonalLine, or the constructor throws IntrospectionException.
            PropertyDescriptor pd1 = new PropertyDescriptor( "fromUpperLeftToLowerRight", beanClass );
            pd1.setDisplayName( "should line be draw from upper left to lower right (if false from upper right to lower left)" );
            return new PropertyDescriptor[] { pd1 };
        }
        catch( IntrospectionException ex )
        {
            // Turns the checked exception into an Error; only the message text is kept, not the
            // cause.
            throw new Error( ex.toString() );
        }
    }

    @Override
    public java.awt.Image getIcon( int iconKind )
    {
        // Only the 16x16 color kind returns an image, read from line.gif next to DiagonalLine's
        // class file; every other kind gets null.
        switch( iconKind )
        {
            case BeanInfo.ICON_COLOR_16x16:
            {
                return (new ImageIcon( beanClass.getResource( "line.gif" ) ).getImage());
            }
        }
        return null;
    }
}

/*
 * Describes the Image bean for introspection: a descriptor with name, display name and
 * description, and three editable properties for the source path or URL, scaling and aspect ratio.
 * It also supplies a 16x16 color icon. Each property name must correspond to the accessors on
 * Image, which uses the is prefix for its two boolean properties.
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
public class ImageBeanInfo extends SimpleBeanInfo {

    private static Class beanClass = Image.class;

    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        bd.setName( "com.inet.report.beans.Image" );
        bd.setDisplayName( "Example bean for rendering an image from an URL" );
        bd.setShortDescription( "An element for rendering an image from an URL" );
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
            // Each descriptor finds its accessors by name, e.g. scaleToFit resolves to
            // isScaleToFit and setScaleToFit; a missing accessor throws IntrospectionException.
            PropertyDescriptor pd1 = new PropertyDescriptor( "pathOrUrlToImage", beanClass );
            pd1.setDisplayName( "URL to image or a path to the image (e.g. 'file:c:/picture.jpg' or 'C:/picture.jpg')" );
            PropertyDescriptor pd2 = new PropertyDescriptor( "scaleToFit", beanClass );
            pd2.setDisplayName( "Scale the image to element size" );
            PropertyDescriptor pd3 = new PropertyDescriptor( "keepRatio", beanClass );
            pd3.setDisplayName( "Keep aspect ratio" );
            return new PropertyDescriptor[] { pd1, pd2, pd3 };
        }
        catch( IntrospectionException ex )
        {
            // Any descriptor failure aborts with an Error carrying only the exception's message,
            // not its cause.
            throw new Error( ex.toString() );
        }
    }

    /* (non-Javadoc)
     * @see java.beans.SimpleBeanInfo#getIcon(int)
     */
    @Override
    public java.awt.Image getIcon( int iconKind )
    {
        // Only the 16x16 color kind gets an image, loaded from picture.gif beside Image's class
        // file; other kinds return null.
        switch( iconKind )
        {
            case BeanInfo.ICON_COLOR_16x16:
            {
                return (new ImageIcon( beanClass.getResource( "picture.gif" ) ).getImage());
            }
        }
        return null;
    }
}

/*
 * Describes the SVG bean to bean-builder tools: a named descriptor, four editable properties and a
 * 16x16 colour icon. Each listed property must have matching accessors on SVG, or building its
 * descriptor fails.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * BeanInfo of the SVG bean.<br>
 *
 */
public class SVGBeanInfo extends SimpleBeanInfo
{
    /**
     * All three methods use this one class reference, so the descriptor, the property lookups and
     * the icon resource all resolve against SVG.
     */
    private static Class beanClass = SVG.class;

    /**
     * {@inheritDoc}
     */
    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        // Replaces the default name, which would be the simple class name, with the fully
        // qualified one.
        bd.setName( "com.inet.report.beans.SVG" );
        bd.setDisplayName( "Example bean for rendering an SVG from an URL" );
        bd.setShortDescription( "An element for rendering an SVG from an URL" );
        return bd;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try {
            // The two-argument constructor expects a getter (get or is prefix) and a setter named
            // after pathOrUrlToSVG on SVG, and throws IntrospectionException if either is missing.
            PropertyDescriptor pd1 = new PropertyDescriptor( "pathOrUrlToSVG", beanClass );
            pd1.setDisplayName( "URL to SVG or a path to the SVG (e.g. 'file:c:/picture.svg' or 'C:/picture.svg')" );

            PropertyDescriptor pd2 = new PropertyDescriptor( "drawAntialiased", beanClass );
            pd2.setDisplayName( "Sets the property for antialiased drawing." );

            PropertyDescriptor pd3 = new PropertyDescriptor( "originalSize", beanClass );
            pd3.setDisplayName( "Drawing in original size." );

            PropertyDescriptor pd4 = new PropertyDescriptor( "keepRatio", beanClass );
            pd4.setDisplayName( "Keep aspect ratio." );

            // Only these four properties are declared by this BeanInfo.
            return new PropertyDescriptor[]{ pd1, pd2, pd3, pd4 };
        } catch( IntrospectionException ex ) {
            // A missing accessor means the property names and SVG no longer match, so it is raised
            // as an unchecked Error carrying only the message text.
            throw new Error( ex.toString() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.awt.Image getIcon( int iconKind )
    {
        // Only the 16x16 colour icon exists, loaded as svg.gif relative to SVG's package; every
        // other kind returns null, meaning no icon of that kind.
        switch( iconKind ) {
            case BeanInfo.ICON_COLOR_16x16:
                return new ImageIcon( beanClass.getResource( "svg.gif" ) ).getImage();
            case BeanInfo.ICON_COLOR_32x32:
                return null;
            case BeanInfo.ICON_MONO_16x16:
                return null;
            case BeanInfo.ICON_MONO_32x32:
            default:
                return null;
        }
    }
}

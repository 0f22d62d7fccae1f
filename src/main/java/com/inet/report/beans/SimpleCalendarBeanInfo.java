/*
 * Describes SimpleCalendar to bean-builder tools: its name and descriptions, seven editable
 * properties and a 16x16 colour icon. Each property string is matched by introspection against
 * SimpleCalendar's get or is and set methods, so renaming an accessor there means changing the
 * string here too.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * BeanInfo of the SimpleCalendar bean.<br>
 *
 */
public class SimpleCalendarBeanInfo extends SimpleBeanInfo
{
    /**
     * Shared by every method below, so descriptors and the icon resource all resolve against
     * SimpleCalendar.
     */
    private static Class beanClass = SimpleCalendar.class;

    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        bd.setName( "com.inet.report.beans.SimpleCalendar" );
        bd.setDisplayName( "Example calendar bean" );
        bd.setShortDescription( "A simple calendar showing one month with highlighted date" );
        return bd;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try {
            // Resolves to getDate and setDate, so the property type is java.sql.Date.
            PropertyDescriptor pd1 = new PropertyDescriptor( "date", beanClass );
            pd1.setDisplayName( "Date to show" );

            PropertyDescriptor pd2 = new PropertyDescriptor( "titleBackground", beanClass );
            pd2.setDisplayName( "Background color of title" );

            PropertyDescriptor pd3 = new PropertyDescriptor( "titleFontColor", beanClass );
            pd3.setDisplayName( "Font color of title" );

            PropertyDescriptor pd4 = new PropertyDescriptor( "selectedFontColor", beanClass );
            pd4.setDisplayName( "Font color of the highlighted day" );

            PropertyDescriptor pd5 = new PropertyDescriptor( "selectedBackground", beanClass );
            pd5.setDisplayName( "Background color of the highlighted day" );

            // A float property; SimpleCalendar passes this value to Font.deriveFont when painting
            // the day cells.
            PropertyDescriptor pd6 = new PropertyDescriptor( "cellFontSize", beanClass );
            pd6.setDisplayName( "Font size in pixels of the cells (days)" );

            // Being boolean, this property is found through isDrawGrid rather than a get method.
            PropertyDescriptor pd7 = new PropertyDescriptor( "drawGrid", beanClass );
            pd7.setDisplayName( "Draw the grid" );

            // These seven are the properties declared by this BeanInfo.
            return new PropertyDescriptor[]{ pd1, pd2, pd3, pd4, pd5, pd6, pd7 };
        } catch( IntrospectionException ex ) {
            // Any IntrospectionException here means a name above lost its accessor, and it is
            // rethrown as an unchecked Error with only the message text.
            throw new Error( ex.toString() );
        }
    }

    @Override
    public java.awt.Image getIcon( int iconKind )
    {
        // Only the 16x16 colour icon is provided, read as calendar.gif from SimpleCalendar's
        // package; every other kind returns null.
        switch( iconKind ) {
            case BeanInfo.ICON_COLOR_16x16:
                return new ImageIcon( beanClass.getResource( "calendar.gif" ) ).getImage();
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

/*
 * Describes the calendar bean to bean tools. It supplies a descriptor with a name, display name
 * and short description, seven editable properties with readable labels, and a 16x16 color icon.
 * Each method builds new objects on every call from the shared static bean class.
 */
package com.inet.report.beans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * This contains information about the bean which is used by tools to present
 * the bean custom editors, help text, and icons.
 */
public class SimpleCalendarBeanInfo extends SimpleBeanInfo {

    /**
     * Shared by all three methods, so descriptors and the icon lookup all resolve against the
     * calendar component's class.
     */
    private static Class beanClass = SimpleCalendar.class;

    /**
     * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
        beanDescriptor.setName( "com.inet.report.beans.SimpleCalendar" );
        beanDescriptor.setDisplayName( "Example calendar bean" );
        beanDescriptor.setShortDescription( "A simple calendar showing one month with highlighted date" );
        return beanDescriptor;
    }

    /**
     * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each descriptor finds its getter and setter by the bean naming rules. For example,
            // "drawGrid" resolves to isDrawGrid and setDrawGrid. A name without matching accessors
            // throws IntrospectionException.
            PropertyDescriptor date = new PropertyDescriptor( "date", beanClass );
            date.setDisplayName( "Date to show" );
            PropertyDescriptor titlestyle = new PropertyDescriptor( "titleBackground", beanClass );
            titlestyle.setDisplayName( "Background color of title" );
            PropertyDescriptor titleFontColor = new PropertyDescriptor( "titleFontColor", beanClass );
            titleFontColor.setDisplayName( "Font color of title" );
            PropertyDescriptor cellFontColor = new PropertyDescriptor( "selectedFontColor", beanClass );
            cellFontColor.setDisplayName( "Font color of the highlighted day" );
            PropertyDescriptor cellBackground = new PropertyDescriptor( "selectedBackground", beanClass );
            cellBackground.setDisplayName( "Background color of the highlighted day" );
            PropertyDescriptor cellFontSize = new PropertyDescriptor( "cellFontSize", beanClass );
            cellFontSize.setDisplayName( "Font size in pixels of the cells (days)" );
            PropertyDescriptor drawGrid = new PropertyDescriptor( "drawGrid", beanClass );
            drawGrid.setDisplayName( "Draw the grid" );
           
            // A non-null array replaces automatic introspection, so tools see only these seven
            // properties and not the component's other accessors.
            return new PropertyDescriptor[] { date, titlestyle, titleFontColor, cellFontColor, cellBackground, cellFontSize, drawGrid};
        } catch( IntrospectionException ex ) {
            // Wraps the checked exception in an Error because the overridden method declares none.
            throw new Error( ex.toString() );
        }
    }

    /**
     * @see java.beans.SimpleBeanInfo#getIcon(int)
     */
    @Override
    public Image getIcon( int iconKind ) {
        switch( iconKind ) {
        case BeanInfo.ICON_COLOR_16x16:
            // The image is looked up relative to the bean class's package. Every other icon kind
            // gets null, meaning no icon.
            return new ImageIcon( beanClass.getResource( "calendar.gif" ) ).getImage();
        default:
            return null;
        }
    }

}

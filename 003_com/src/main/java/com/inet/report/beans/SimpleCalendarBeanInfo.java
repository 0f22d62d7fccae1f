/*
 * Describes SimpleCalendar to bean builder tools: a bean descriptor with name and description,
 * display names for seven properties, and a 16x16 color icon. Each PropertyDescriptor finds its
 * accessors on SimpleCalendar by name, so renaming a getter or setter there breaks introspection.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * Bean info class for the SimpleCalendar bean.
 */
public class SimpleCalendarBeanInfo extends SimpleBeanInfo {

	// reference to this bean class
	private static Class beanClass = SimpleCalendar.class;

	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
		beanDescriptor.setName( "com.inet.report.beans.SimpleCalendar" );
		beanDescriptor.setDisplayName( "Example calendar bean" );
		beanDescriptor.setShortDescription( "A simple calendar showing one month with highlighted date" );
		return beanDescriptor;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The two-argument constructor looks for getDate and setDate; for drawGrid it accepts
			// isDrawGrid as the read method.
			PropertyDescriptor date = new PropertyDescriptor( "date", beanClass );
			date.setDisplayName( "Date to show" );

			PropertyDescriptor headerBackground = new PropertyDescriptor( "titleBackground", beanClass );
			headerBackground.setDisplayName( "Background color of title" );
			PropertyDescriptor headerFontColor = new PropertyDescriptor( "titleFontColor", beanClass );
			headerFontColor.setDisplayName( "Font color of title" );
			PropertyDescriptor todayFontColor = new PropertyDescriptor( "selectedFontColor", beanClass );
			todayFontColor.setDisplayName( "Font color of the highlighted day" );
			PropertyDescriptor todayBackground = new PropertyDescriptor( "selectedBackground", beanClass );
			todayBackground.setDisplayName( "Background color of the highlighted day" );
			PropertyDescriptor cellFontSize = new PropertyDescriptor( "cellFontSize", beanClass );
			cellFontSize.setDisplayName( "Font size in pixels of the cells (days)" );
			PropertyDescriptor drawGrid = new PropertyDescriptor( "drawGrid", beanClass );
			drawGrid.setDisplayName( "Draw the grid" );

			// The array order is the order in which these properties are reported to tools.
			return new PropertyDescriptor[] { date, headerBackground, headerFontColor, todayFontColor, todayBackground,
					cellFontSize, drawGrid };
		} catch( IntrospectionException ex ) {
			// IntrospectionException is checked, so a missing accessor surfaces here as an Error
			// the first time the properties are queried.
			throw new Error( ex.toString() );
		}
	}

	// provide icon to use
	public java.awt.Image getIcon( int iconType ) {
		switch( iconType ) {
			case BeanInfo.ICON_COLOR_16x16:
				// calendar.gif is resolved relative to the package of SimpleCalendar; every other
				// icon type returns null.
				return new ImageIcon( beanClass.getResource( "calendar.gif" ) ).getImage();
		}
		// other icon types are not provided
		return null;
	}

}

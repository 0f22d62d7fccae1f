/*
 * Describes ProgressBar to JavaBeans introspection. It supplies a bean descriptor, property
 * descriptors for the value, minimum and maximum, and a 16x16 color icon loaded from the bean's
 * package. Each call builds new descriptor objects.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * BeanInfo for the "ProgressBar" bean
 */
public class ProgressBarBeanInfo extends SimpleBeanInfo {

	private static Class progressBarClass = ProgressBar.class;

	public ProgressBarBeanInfo() {
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor self = new BeanDescriptor(progressBarClass);
		self.setName("com.inet.report.beans.ProgressBar");
		self.setDisplayName("Example progressbar");
		self.setShortDescription("A simple progressbar showing a value in relation to a set min/max value.");
		return self;
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
		    // Each name must match a getter/setter pair on ProgressBar, such as getMaximum and
		    // setMaximum. Otherwise the constructor throws IntrospectionException.
		    PropertyDescriptor max = new PropertyDescriptor("maximum", progressBarClass);
		    max.setDisplayName("The maximum value of the progressbar");
		    PropertyDescriptor min = new PropertyDescriptor("minimum", progressBarClass);
		    min.setDisplayName("The minimum value of the progressbar");
		    PropertyDescriptor value = new PropertyDescriptor("value", progressBarClass);
		    value.setDisplayName("The current value of the progressbar");
		    
			// The descriptors are created in the order maximum, minimum, value, but they are
			// returned as value, minimum, maximum, and that returned order is the one
			// introspection reports.
			return new PropertyDescriptor[] { value, min, max };
		} catch (IntrospectionException iex) {
			// An introspection failure becomes an Error, so callers never receive a partial array.
			throw new Error(iex.toString());
		}
	}
    /**
     * BeanInfo interface implementation, loads the icon image from the
     * package of the bean class
     * @see java.beans.SimpleBeanInfo#getIcon( int )
     */
	public java.awt.Image getIcon(int iconKind) {
		// Only the 16x16 color kind returns an image, and every other kind returns null.
		// progressbar.gif is resolved relative to the package of ProgressBar.
		switch (iconKind) {
			case BeanInfo.ICON_COLOR_16x16 :
				Icon icon = new ImageIcon(progressBarClass.getResource("progressbar.gif"));
				return ((ImageIcon) icon).getImage();
		}
		return null;
	}
}

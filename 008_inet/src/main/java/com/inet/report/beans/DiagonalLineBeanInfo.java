/*
 * Describes DiagonalLine to JavaBeans introspection. It supplies a bean descriptor with a name and
 * display texts, one property descriptor for the line direction, and a 16x16 color icon loaded
 * from the bean's package. Each call builds new descriptor objects.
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
 * BeanInfo for the "DiagonalLine" bean
 */
public class DiagonalLineBeanInfo extends SimpleBeanInfo {
	// The class to supply information for
	private static Class beanClass = DiagonalLine.class;

	public DiagonalLineBeanInfo() {
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor self = new BeanDescriptor(beanClass);
		self.setName("com.inet.report.beans.DiagonalLine");
		self.setDisplayName("Example bean for displaying a diagonal line");
		self.setShortDescription("This bean allows you to display a diagonal line");
		return self;
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
		    PropertyDescriptor[] descriptors = new PropertyDescriptor[1];

            // PropertyDescriptor finds isFromUpperLeftToLowerRight and
            // setFromUpperLeftToLowerRight on DiagonalLine from this name. If those methods are
            // renamed without changing this string, the constructor throws IntrospectionException.
            PropertyDescriptor from = new PropertyDescriptor("fromUpperLeftToLowerRight", beanClass);
            from.setDisplayName("should line be draw from upper left to lower right (if false from upper right to lower left)");
            descriptors[0] = from;
            
			return descriptors;
		} catch (IntrospectionException iex) {
			// An introspection failure becomes an Error, so callers never receive a partly filled
			// array.
			throw new Error(iex.toString());
		}
	}
    /**
     * BeanInfo interface implementation, loads the icon image from the
     * package of the bean class
     * @see java.beans.SimpleBeanInfo#getIcon( int )
     */
	public java.awt.Image getIcon(int iconKind) {
		// Only the 16x16 color kind returns an image, and every other kind returns null. line.gif
		// is resolved relative to the package of DiagonalLine.
		switch (iconKind) {
			case BeanInfo.ICON_COLOR_16x16 :
				Icon icon = new ImageIcon(beanClass.getResource("line.gif"));
				return ((ImageIcon) icon).getImage();
		}
		return null;
	}
}

/*
 * Describes the SVG bean to JavaBeans introspection. It supplies a bean descriptor, property
 * descriptors for the location, antialiasing, original size and aspect ratio, and a 16x16 color
 * icon loaded from the bean's package. Each call builds new descriptor objects.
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
 * BeanInfo for the "SVG" bean
 */
public class SVGBeanInfo extends SimpleBeanInfo {
	// The class to supply information for
	private static Class svgClass = SVG.class;

	public SVGBeanInfo() {
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor self = new BeanDescriptor(svgClass);
		self.setName("com.inet.report.beans.SVG");
		self.setDisplayName("Example bean for rendering an SVG from an URL");
		self.setShortDescription("An element for rendering an SVG from an URL");
		return self;
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
		    PropertyDescriptor[] descriptors = new PropertyDescriptor[4];

            // The display text's two examples match the two forms SVG.resolveUrl accepts: a URL
            // first, and otherwise a plain file path.
            PropertyDescriptor path = new PropertyDescriptor("pathOrUrlToSVG", svgClass);
            path.setDisplayName("URL to SVG or a path to the SVG (e.g. 'file:c:/picture.svg' or 'C:/picture.svg')");
            descriptors[0] = path;
            
            // SVG reads its boolean properties through get-prefixed methods such as
            // getDrawAntialiased. PropertyDescriptor accepts these for boolean properties when no
            // is-prefixed reader exists.
            PropertyDescriptor antialiased = new PropertyDescriptor("drawAntialiased", svgClass);
            antialiased.setDisplayName("Sets the property for antialiased drawing.");
            descriptors[1] = antialiased;
            
            PropertyDescriptor originalSize = new PropertyDescriptor("originalSize", svgClass);
            originalSize.setDisplayName("Drawing in original size.");
            descriptors[2] = originalSize;
            
            PropertyDescriptor keepRatio = new PropertyDescriptor("keepRatio", svgClass);
            keepRatio.setDisplayName("Keep aspect ratio.");
            descriptors[3] = keepRatio;
            
			// The array order, path, drawAntialiased, originalSize, then keepRatio, is the order
			// in which introspection reports the properties.
			return descriptors;
		} catch (IntrospectionException iex) {
			// An introspection failure, such as a renamed accessor, becomes an Error, so callers
			// never receive a partly filled array.
			throw new Error(iex.toString());
		}
	}
	/**
	 * @see java.beans.SimpleBeanInfo#getIcon( int )
	 */
	public java.awt.Image getIcon(int iconKind) {
		// Only the 16x16 color kind returns an image, and every other kind returns null. svg.gif
		// is resolved relative to the package of SVG.
		switch (iconKind) {
		    case BeanInfo.ICON_COLOR_16x16 :
				Icon icon = new ImageIcon(svgClass.getResource("svg.gif"));
				return ((ImageIcon) icon).getImage();
		}
		return null;
	}
    
}

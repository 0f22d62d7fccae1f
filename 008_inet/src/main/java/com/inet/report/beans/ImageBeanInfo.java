/*
 * Describes the Image bean to JavaBeans introspection. It supplies a bean descriptor, property
 * descriptors for the image location and the two scaling switches, and a 16x16 color icon loaded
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
 * BeanInfo for the "Image" bean
 */
public class ImageBeanInfo extends SimpleBeanInfo {
	// The class to supply information for
	private static Class imageClass = Image.class;

	public ImageBeanInfo() {
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor self = new BeanDescriptor(imageClass);
		self.setName("com.inet.report.beans.Image");
		self.setDisplayName("Example bean for rendering an image from an URL");
		self.setShortDescription("An element for rendering an image from an URL");
		return self;
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
		    PropertyDescriptor[] descriptors = new PropertyDescriptor[3];

            // The display text's two examples match the two forms Image.resolveUrl accepts: a URL
            // first, and otherwise a plain file path.
            PropertyDescriptor path = new PropertyDescriptor("pathOrUrlToImage", imageClass);
            path.setDisplayName("URL to image or a path to the image (e.g. 'file:c:/picture.jpg' or 'C:/picture.jpg')");
            descriptors[0] = path;
            
            // scaleToFit and keepRatio are boolean properties, so PropertyDescriptor finds them
            // through isScaleToFit and isKeepRatio with their setters on Image.
            PropertyDescriptor scaleToFit = new PropertyDescriptor("scaleToFit", imageClass);
            scaleToFit.setDisplayName("Scale the image to element size");
            descriptors[1] = scaleToFit;

            PropertyDescriptor keepRatio = new PropertyDescriptor("keepRatio", imageClass);
            keepRatio.setDisplayName("Keep aspect ratio");
            descriptors[2] = keepRatio;
            
			// The array order, path then scaleToFit then keepRatio, is the order in which
			// introspection reports the properties.
			return descriptors;
		} catch (IntrospectionException iex) {
			// An introspection failure, such as a renamed accessor, becomes an Error, so callers
			// never receive a partly filled array.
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
		// picture.gif is resolved relative to the package of Image.
		switch (iconKind) {
			case BeanInfo.ICON_COLOR_16x16 :
				Icon icon = new ImageIcon(imageClass.getResource("picture.gif"));
				return ((ImageIcon) icon).getImage();
		}
		return null;
	}
}

/*
 * Gives JavaBeans introspection a description of the Html bean: a bean descriptor with a name and
 * display texts, and descriptors for the page and text properties. No icon is offered.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for the "Html" bean
 */
public class HtmlBeanInfo extends SimpleBeanInfo {
	// The class to supply information for
	private static Class htmlClass = Html.class;

	public HtmlBeanInfo() {
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getBeanDescriptor()
	 */
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor self = new BeanDescriptor(htmlClass);
		self.setName("com.inet.report.beans.Html");
		self.setDisplayName("Example bean for html content");
		self.setShortDescription("A simple element for showing html files, text or URLs");
		return self;
	}

	/**
	 * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
		    PropertyDescriptor[] descriptors = new PropertyDescriptor[2];

            // Following the getter/setter naming convention, PropertyDescriptor looks for getPage
            // and setPage on Html. If either is missing it raises IntrospectionException, which is
            // rethrown below as an Error.
            PropertyDescriptor page = new PropertyDescriptor("page", htmlClass);
            page.setDisplayName("URL to the html file");
		    descriptors[0] = page;
		    
            // The array order, page then text, is the order in which introspection reports the
            // properties.
            PropertyDescriptor text = new PropertyDescriptor("text", htmlClass);
            text.setDisplayName("The html text");
            descriptors[1] = text;
            
			return descriptors;
		} catch (IntrospectionException iex) {
			throw new Error(iex.toString());
		}
	}
	/**
	 * @see java.beans.SimpleBeanInfo#getIcon( int )
	 */
	public java.awt.Image getIcon(int iconKind) {
		// Returns null for every icon kind, so introspection reports no icon for this bean.
		return null;
	}
}

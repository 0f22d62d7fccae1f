/*
 * Supplies JavaBeans metadata for FileAction: a bean descriptor named with the full class name,
 * and descriptors for the four properties path, appendDate, appendTime and dateFormat. All labels
 * and descriptions are looked up through Messages.getMsg by key. FtpActionBeanInfo reaches these
 * descriptors through Introspector.getBeanInfo(FileAction.class) and appends them to its own.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public final class FileActionBeanInfo extends SimpleBeanInfo {

	/**
	 * Property names below must match accessors on FileAction, or the PropertyDescriptor
	 * constructor throws.
	 */
	private static final Class beanClass = FileAction.class;
	
	/**
	 * @see BeanInfo#getBeanDescriptor()
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor descriptor = new BeanDescriptor(beanClass);
		descriptor.setName("com.inet.report.schedule.FileAction");
		descriptor.setDisplayName(Messages.getMsg("fileactionbeaninfo.displayname"));
		descriptor.setShortDescription(Messages.getMsg("fileactionbeaninfo.shortdescription"));
		return descriptor;
	}

	/**
	 * @see BeanInfo#getPropertyDescriptors()
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
		        PropertyDescriptor path = new PropertyDescriptor("path", beanClass);
		        path.setShortDescription(Messages.getMsg("fileactionbeaninfo.path.shortdescription"));
		        path.setDisplayName(Messages.getMsg("fileactionbeaninfo.path.displayname"));
	
		        // appendDate is a boolean, so the introspector accepts isAppendDate as its read
		        // method together with setAppendDate.
		        PropertyDescriptor appendDate = new PropertyDescriptor("appendDate", beanClass);
		        appendDate.setShortDescription(Messages.getMsg("fileactionbeaninfo.appenddate.shortdescription"));
		        appendDate.setDisplayName(Messages.getMsg("fileactionbeaninfo.appenddate.displayname"));
	
		        PropertyDescriptor appendTime = new PropertyDescriptor("appendTime", beanClass);
		        appendTime.setShortDescription(Messages.getMsg("fileactionbeaninfo.appendtime.shortdescription"));
		        appendTime.setDisplayName(Messages.getMsg("fileactionbeaninfo.appendtime.displayname"));
	
		        // The property name dateFormat resolves to getDateFormat and setDateFormat,
		        // although the local variable is spelled in lower case.
		        PropertyDescriptor dateformat = new PropertyDescriptor("dateFormat", beanClass);
		        dateformat.setShortDescription(Messages.getMsg("fileactionbeaninfo.dateformat.shortdescription"));
		        dateformat.setDisplayName(Messages.getMsg("fileactionbeaninfo.dateformat.displayname"));
	
			// The order here is the order reported for the properties, with path first and the
			// date format last.
			PropertyDescriptor[] propDescrArr =  new PropertyDescriptor[] {path, appendDate, appendTime, dateformat };
			return propDescrArr;
		} catch (IntrospectionException e) {
			// nothing
		}
		// Returned only if one of the four descriptors failed; the whole result is then null, not
		// a shorter array.
		return null;
	}

}

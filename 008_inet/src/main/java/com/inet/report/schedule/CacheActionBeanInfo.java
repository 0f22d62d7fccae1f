/*
 * Supplies JavaBeans introspection metadata for CacheAction: a bean descriptor with a fixed class
 * name plus localized display name and description, and a descriptor for the one editable
 * property, renderAllFormats. Its display texts come from ScheduleUtils.localize keys.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public final class CacheActionBeanInfo extends SimpleBeanInfo	{

	private static final Class beanClass = CacheAction.class;

	@Override
	public BeanDescriptor getBeanDescriptor()	{
		BeanDescriptor result = new BeanDescriptor(beanClass);
		result.setName("com.inet.report.schedule.CacheAction");
		result.setDisplayName(ScheduleUtils.localize("cacheactionbeaninfo.displayname"));
		result.setShortDescription(ScheduleUtils.localize("cacheactionbeaninfo.shortdescription"));
		return result;
	}


	@Override
	public PropertyDescriptor[] getPropertyDescriptors()	{
		try {
			// The descriptor constructor looks up isRenderAllFormats and setRenderAllFormats on
			// CacheAction by name, so renaming either accessor makes it throw.
			PropertyDescriptor renderAllFormats = new PropertyDescriptor("renderAllFormats", beanClass);
			renderAllFormats.setShortDescription(ScheduleUtils.localize("cacheactionbeaninfo.renderAllFormats.shortdescription"));
			renderAllFormats.setDisplayName(ScheduleUtils.localize("cacheactionbeaninfo.renderAllFormats.displayname"));
			return new PropertyDescriptor[]{ renderAllFormats };
		} catch (IntrospectionException ex)	{
			// Null tells the Introspector to analyse CacheAction automatically instead of using
			// these descriptors.
			return null;
		}
	}

}

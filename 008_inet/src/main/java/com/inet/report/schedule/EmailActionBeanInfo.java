/*
 * Supplies JavaBeans introspection metadata for EmailAction, so a bean-aware editor shows
 * localized names and descriptions. The bean descriptor carries a fixed class name and localized
 * display name and short description. getPropertyDescriptors builds seven descriptors: the
 * receiver fields to, bc and cc, subject, message, and the attachReport and zipAttachment flags.
 * Each descriptor takes its two texts from ScheduleUtils.localize keys built from the property
 * name.
 */
package com.inet.report.schedule;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public final class EmailActionBeanInfo extends SimpleBeanInfo	{

	private static final Class beanClass = EmailAction.class;

	@Override
	public BeanDescriptor getBeanDescriptor()	{
		BeanDescriptor result = new BeanDescriptor(beanClass);
		result.setName("com.inet.report.schedule.EmailAction");
		result.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.displayname"));
		result.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.shortdescription"));
		return result;
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors()	{
		try {
			// Each descriptor resolves its getter and setter on EmailAction by property name, for
			// example "to" finds getTo and setTo.
			PropertyDescriptor to = new PropertyDescriptor("to", beanClass);
		   to.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.to.shortdescription"));
		   to.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.to.displayname"));
			PropertyDescriptor bc = new PropertyDescriptor("bc", beanClass);
		   bc.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.bc.shortdescription"));
		   bc.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.bc.displayname"));
			PropertyDescriptor cc = new PropertyDescriptor("cc", beanClass);
		   cc.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.cc.shortdescription"));
		   cc.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.cc.displayname"));
			PropertyDescriptor subject = new PropertyDescriptor("subject", beanClass);
		   subject.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.subject.shortdescription"));
		   subject.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.subject.displayname"));
			PropertyDescriptor message = new PropertyDescriptor("message", beanClass);
		   message.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.message.shortdescription"));
		   message.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.message.displayname"));
			// The property name keeps the accessor's capital R, so it finds isAttachReport and
			// setAttachReport, while the localization keys stay lower case.
			PropertyDescriptor attachreport = new PropertyDescriptor("attachReport", beanClass);
		   attachreport.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.attachreport.shortdescription"));
		   attachreport.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.attachreport.displayname"));
			PropertyDescriptor zipattachment = new PropertyDescriptor("zipAttachment", beanClass);
		   zipattachment.setShortDescription(ScheduleUtils.localize("emailactionbeaninfo.zipattachment.shortdescription"));
		   zipattachment.setDisplayName(ScheduleUtils.localize("emailactionbeaninfo.zipattachment.displayname"));
			// The array order sets the order in which the seven properties are reported.
			return new PropertyDescriptor[] { to, bc, cc, subject, message, attachreport, zipattachment };
		} catch (IntrospectionException ex)	{
			// All seven descriptors share one try, so a single missing accessor discards every
			// descriptor. Null then makes the Introspector analyse EmailAction automatically.
			return null;
		}
	}

}
